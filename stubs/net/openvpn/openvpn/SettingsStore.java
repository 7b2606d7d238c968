package net.openvpn.openvpn;

import android.content.SharedPreferences;

/**
 * Stand-in for the OpenVPN engine's profile settings store, which is not served: the settings
 * live in the SharedPreferences handed to the constructor.
 */
public class SettingsStore {
    private final SharedPreferences preferences;

    public SettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean hasSetting(String key) {
        return preferences.contains(key);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
