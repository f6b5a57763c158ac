// Stand-in for LitePal (org.litepal.crud.LitePalSupport): a model row; saveOrUpdate updates the rows
// the where clause matches, or inserts a new row when none does.
package org.litepal.crud;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class LitePalSupport {
    private transient long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    public void assignBaseObjId(long baseObjId) {
        this.baseObjId = baseObjId;
    }

    /**
     * With no conditions this stub always inserts a new row, even for a model that already has an
     * id, whereas LitePal updates the row of a model it has already saved.
     */
    public boolean saveOrUpdate(String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        List<Field> fields = LitePal.columns(getClass());
        String table = LitePal.table(getClass());
        StringBuilder sql = new StringBuilder();
        boolean update = false;
        if (conditions != null && conditions.length > 0) {
            String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
            try (Cursor c = db.rawQuery("SELECT id FROM " + table + " WHERE " + conditions[0], args)) {
                while (c.moveToNext()) {
                    baseObjId = c.getLong(0);
                    update = true;
                }
            }
        }
        if (update) {
            sql.append("UPDATE ").append(table).append(" SET ");
            for (int i = 0; i < fields.size(); i++) sql.append(i == 0 ? "\"" : ", \"").append(fields.get(i).getName()).append("\" = ?");
            sql.append(" WHERE ").append(conditions[0]);
        } else {
            sql.append("INSERT INTO ").append(table).append(" (");
            for (int i = 0; i < fields.size(); i++) sql.append(i == 0 ? "\"" : ", \"").append(fields.get(i).getName()).append("\"");
            sql.append(") VALUES (");
            for (int i = 0; i < fields.size(); i++) sql.append(i == 0 ? "?" : ", ?");
            sql.append(")");
        }
        try (SQLiteStatement statement = db.compileStatement(sql.toString())) {
            int index = 1;
            for (Field f : fields) DatabaseUtils.bindObjectToProgram(statement, index++, f.get(this));
            if (update) {
                for (int i = 1; i < conditions.length; i++) statement.bindString(index++, conditions[i]);
                return statement.executeUpdateDelete() > 0;
            }
            baseObjId = statement.executeInsert();
            return baseObjId != -1;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
