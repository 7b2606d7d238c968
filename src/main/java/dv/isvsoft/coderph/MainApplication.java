/*
 * Reads the default shared preferences once, when the process starts, and hands them out
 * statically; getAppPreferences gives null if it is called before onCreate has run.
 */
package dv.isvsoft.coderph;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApplication extends Application {
    private static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static SharedPreferences getAppPreferences() {
        return preferences;
    }
}
