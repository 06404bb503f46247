/*
 * Opens the database file through DaoMaster.OpenHelper and keeps one DaoSession for the process,
 * created on the first getInstance call.
 */
package com.obvizo.obvizo.db.greendao;

import android.content.Context;

/**
 * The app's one greenDAO database ("obvizo.db") and its session.
 */
public class GreenDaoHelper {

    private static GreenDaoHelper instance;

    public DaoSession daoSession;
    private final Context context;

    private GreenDaoHelper(Context context) {
        this.context = context;
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, "obvizo.db");
        // The writable database is opened here, on the calling thread, which also creates or
        // upgrades the tables at that point.
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static synchronized GreenDaoHelper getInstance(Context context) {
        // A new helper and session are made only when none exists or the stored application
        // context differs from the one this call yields.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GreenDaoHelper(context.getApplicationContext());
        }
        return instance;
    }
}
