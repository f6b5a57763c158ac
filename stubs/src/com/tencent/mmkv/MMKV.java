// Stand-in for MMKV (com.tencent.mmkv): a key-value file under the app's files dir, with the members
// UserManager and Preferences call; Parcelables are kept as marshalled Parcel bytes.
package com.tencent.mmkv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class MMKV {
    private static String rootDir;
    private static MMKV defaultInstance;

    public static String initialize(Context context) {
        rootDir = context.getFilesDir().getAbsolutePath() + "/mmkv";
        new File(rootDir).mkdirs();
        return rootDir;
    }

    public static synchronized MMKV defaultMMKV() {
        // Works without initialize here, and a null rootDir makes the file resolve relative to the
        // working directory; the library throws IllegalStateException when initialize has not been
        // called.
        if (defaultInstance == null) defaultInstance = new MMKV();
        return defaultInstance;
    }

    private File file() {
        return new File(rootDir, "mmkv.default");
    }

    private Properties load() {
        Properties values = new Properties();
        if (file().exists()) {
            try (FileInputStream in = new FileInputStream(file())) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    private boolean store(Properties values) {
        try (FileOutputStream out = new FileOutputStream(file())) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean put(String key, String value) {
        Properties values = load();
        values.setProperty(key, value);
        return store(values);
    }

    public synchronized boolean encode(String key, String value) {
        return put(key, "s:" + value);
    }

    public synchronized boolean encode(String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, value.describeContents());
        String bytes = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        parcel.recycle();
        return put(key, "p:" + bytes);
    }

    public synchronized void removeValueForKey(String key) {
        Properties values = load();
        values.remove(key);
        store(values);
    }

    public synchronized String decodeString(String key) {
        String value = load().getProperty(key);
        return value != null && value.startsWith("s:") ? value.substring(2) : null;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        String value = load().getProperty(key);
        if (value == null || !value.startsWith("p:")) return null;
        byte[] bytes = Base64.decode(value.substring(2), Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        try {
            return ((Parcelable.Creator<T>) tClass.getField("CREATOR").get(null)).createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        } finally {
            parcel.recycle();
        }
    }
}
