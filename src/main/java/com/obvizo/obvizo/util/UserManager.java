/*
 * Wraps the single SharedPreferences file used across the app and keeps the logged-in user in it.
 * SpHelper reads and writes keys, but its put and remove methods only return an Editor, so nothing
 * is stored until the caller calls commit or apply. UserSession caches the user in a static field
 * and loads it lazily from the JSON saved under Const.User.USER_INFO. save writes or removes that
 * JSON synchronously.
 */
package com.obvizo.obvizo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obvizo.obvizo.activity.user.LoginActivity;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.model.UserInfo;

import java.util.Set;

/**
 * The app's one preferences store (SpHelper) and the logged-in user kept in it (UserSession).
 */
public class UserManager {

    public static final String SP_NAME = "obvizo_sp";

    public static class SpHelper {

        /**
         * Created eagerly when the class loads. It holds no state of its own.
         */
        private static final SpHelper instance = new SpHelper();

        public static SpHelper getInstance() {
            return instance;
        }

        /** The application's preferences file, looked up each time so that it follows the application. */
        private SharedPreferences sp() {
            // MainApplication.appContext must be set before any preference is read or written.
            return MainApplication.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }

        public String getString(String key, String def) {
            return sp().getString(key, def);
        }

        /**
         * An alias of getString. The getValue, putValue and put overloads below only forward to
         * the matching methods.
         */
        public String getValue(String key, String def) {
            return getString(key, def);
        }

        public SharedPreferences.Editor putString(String key, String value) {
            // Returns a fresh Editor on each call. A change becomes visible and stored only after
            // commit or apply is called on the returned editor.
            return sp().edit().putString(key, value);
        }

        public Set<String> getStringSet(String key, Set<String> def) {
            return sp().getStringSet(key, def);
        }

        public Set<String> getValue(String key, Set<String> def) {
            return getStringSet(key, def);
        }

        public SharedPreferences.Editor putStringSet(String key, Set<String> value) {
            return sp().edit().putStringSet(key, value);
        }

        public SharedPreferences.Editor putValue(String key, Set<String> value) {
            return putStringSet(key, value);
        }

        public boolean getBoolean(String key, boolean def) {
            return sp().getBoolean(key, def);
        }

        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return sp().edit().putBoolean(key, value);
        }

        public SharedPreferences.Editor put(String key, boolean value) {
            return putBoolean(key, value);
        }

        public long getLong(String key, long def) {
            return sp().getLong(key, def);
        }

        public SharedPreferences.Editor put(String key, long value) {
            // The same as putLong on a new editor, and it likewise needs a commit or apply.
            return sp().edit().putLong(key, value);
        }

        public SharedPreferences.Editor remove(String key) {
            return sp().edit().remove(key);
        }
    }

    /**
     * The logged-in user, kept as JSON under Const.User.USER_INFO so that it survives a restart.
     */
    public static class UserSession {

        /**
         * The cached user. Assigning it persists nothing until save is called.
         */
        public static UserInfo userInfo;

        public static UserInfo getUser() {
            // The JSON is read only while the cache is empty. Once a user is loaded, the stored
            // JSON is not read again.
            if (userInfo == null) {
                String json = SpHelper.getInstance().getString(Const.User.USER_INFO, null);
                // With no stored JSON the user stays null, so the next call reads the preferences
                // again.
                if (json != null) userInfo = new Gson().fromJson(json, UserInfo.class);
            }
            return userInfo;
        }

        public static boolean isLogin() {
            return getUser() != null;
        }

        public static void save() {
            if (userInfo == null) {
                // commit writes synchronously, so the change is on disk when save returns.
                SpHelper.getInstance().remove(Const.User.USER_INFO).commit();
            } else {
                SpHelper.getInstance().putString(Const.User.USER_INFO, new Gson().toJson(userInfo)).commit();
            }
        }

        /** Clears the user and the session's cookies. */
        public static void logout() {
            userInfo = null;
            save();
            // The "cookie" key is removed in its own commit, after the user.
            SpHelper.getInstance().remove("cookie").commit();
        }

        /** True when the user is a guest; then the login screen is opened. */
        public static boolean needLogin(Activity activity) {
            // For a logged-in user this returns false and opens nothing. A null activity just gets
            // true back.
            if (isLogin()) return false;
            if (activity != null) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
            return true;
        }
    }
}
