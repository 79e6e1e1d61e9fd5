package garvorio;

import android.content.SharedPreferences;

public class PrefsUtils {

    /** Writes the editor's changes in the background. */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
