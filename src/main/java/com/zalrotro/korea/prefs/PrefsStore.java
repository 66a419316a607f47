/*
 * Wraps the app's default SharedPreferences in one eagerly built instance. It offers typed reads
 * and a single write method that chooses the editor call from the runtime type of the value.
 */
package com.zalrotro.korea.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrotro.korea.AppContext;

public class PrefsStore {

    private SharedPreferences       preferences;
    /**
     * Static, so concurrent put calls run one at a time.
     */
    private static final Object     lock = new Object();
    private static PrefsStore         instance;

    static {
        // Runs on class load and reads AppContext, so ZalrotroApplication.onCreate must set the
        // context first.
        PrefsStore.instance = new PrefsStore();
    }
    
    private PrefsStore() {
        preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    public static PrefsStore getInstance() {
        return PrefsStore.instance;
    }
    
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }
    
    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
    
    public boolean put(String key, Object value) {
    	boolean result;
    	synchronized (PrefsStore.lock) {
			SharedPreferences.Editor editor = preferences.edit();

			// A null value, or a type outside these five such as Double, matches no branch, so the
			// commit stores nothing new.
			if      (value instanceof Boolean)      editor.putBoolean(key, (Boolean) value); 
			else if (value instanceof Float)        editor.putFloat(key, (Float) value); 
			else if (value instanceof Integer)      editor.putInt(key, (Integer) value); 
			else if (value instanceof Long)         editor.putLong(key, (Long) value); 
			else if (value instanceof String)       editor.putString(key, (String) value); 
			
			// commit writes synchronously; its result is ignored, so put returns true even when
			// the write fails.
			editor.commit();
			
			result = true;
    	}
		return result;
    }
    
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

}
