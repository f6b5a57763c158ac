// Stand-in for LitePal (org.litepal.LitePal): an SQLite database (android.database.sqlite) named in
// assets/litepal.xml, one table per mapped class with an `id` primary key and a column for each
// non-static, non-transient field of a simple type.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads only dbname and mapping from assets/litepal.xml and ignores version, so tables are created
 * when absent but never upgraded, unlike LitePal, which alters its tables when the version rises;
 * java.util.Date fields are not stored here, though LitePal maps them.
 */
public class LitePal {
    private static final List<Class<?>> SIMPLE_TYPES = Arrays.asList(String.class, int.class, Integer.class,
            long.class, Long.class, short.class, Short.class, boolean.class, Boolean.class,
            float.class, Float.class, double.class, Double.class);
    private static Context context;
    private static SQLiteDatabase database;

    public static void initialize(Context context) {
        LitePal.context = context;
        database = null;
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return getDatabase().delete(table(modelClass), conditions.length > 0 ? conditions[0] : null,
                conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database != null) return database;
        String dbName = null;
        List<String> classes = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("dbname")) dbName = parser.getAttributeValue(null, "value");
                if (parser.getName().equals("mapping")) classes.add(parser.getAttributeValue(null, "class"));
            }
            SQLiteDatabase db = context.openOrCreateDatabase(dbName.endsWith(".db") ? dbName : dbName + ".db", Context.MODE_PRIVATE, null);
            for (String name : classes) {
                Class<?> c = Class.forName(name);
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(c) + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field f : columns(c)) {
                    Class<?> t = f.getType();
                    sql.append(", \"").append(f.getName()).append(t == String.class ? "\" TEXT"
                            : t == float.class || t == Float.class || t == double.class || t == Double.class ? "\" REAL" : "\" INTEGER");
                }
                db.execSQL(sql.append(")").toString());
            }
            database = db;
        } catch (Exception e) {
            throw new RuntimeException("LitePal: cannot open the database of assets/litepal.xml", e);
        }
        return database;
    }

    /** The quoted table name of a model class. */
    public static String table(Class<?> c) {
        return "\"" + c.getSimpleName() + "\"";
    }

    /** The stored fields of a model class and its superclasses below LitePalSupport, made accessible. */
    public static List<Field> columns(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        for (; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || !SIMPLE_TYPES.contains(f.getType())) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
