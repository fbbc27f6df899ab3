/*
 * Helpers that turn a file picker's result into one comma-separated path list, and read or write a
 * boolean in a private SharedPreferences file.
 */
package com.welnoren.kudesnik.Tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

public class Utils {
    /**
     * Each entry is the picker's path joined straight to a name with nothing added between them,
     * e.g. path /sdcard/ and names a.zip, b.rar give "/sdcard/a.zip,/sdcard/b.rar". A count of
     * zero gives an empty buffer.
     */
    public static StringBuffer getFileList(Intent data) {
        StringBuffer sb;
        ExFilePickerParcelObject object = data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
        if (object.count > 0) {
            sb = new StringBuffer();
            for (int i = 0; i < object.count; i++) {
                sb.append(object.path).append(object.names.get(i));
                if (i < object.count - 1) {
                    sb.append(",");
                }
            }
        } else {
            sb =  new StringBuffer();
        }
        return sb;
    }

    public static void prefWriteBool(Context context, String prefName, String key, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, val);
        // apply() writes to disk in the background and does not report failure.
        ed.apply();
    }

    public static boolean prefReadBool(Context context, String prefName, String key, boolean defVal) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defVal);
    }
}
