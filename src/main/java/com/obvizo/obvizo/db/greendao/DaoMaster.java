/*
 * Defines the greenDAO schema. The static create and drop helpers cover the single LIVE_INFO
 * table. The constructor registers LiveInfoDao so its config enters daoConfigMap, and newSession
 * builds DaoSessions from that map. OpenHelper calls the helpers when the file is first created or
 * when its stored version is older than SCHEMA_VERSION.
 */
package com.obvizo.obvizo.db.greendao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The schema (greenDAO): creates the tables and opens sessions. Written by hand.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Raising this makes OpenHelper.onUpgrade drop every table, so all saved watch history is lost
     * on upgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        LiveInfoDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        LiveInfoDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO must be registered here, because DaoSession looks up its config in
        // daoConfigMap by class.
        registerDaoClass(LiveInfoDao.class);
    }

    public DaoSession newSession() {
        // Session scope: within one session, loading the same key returns the same cached LiveInfo
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on first open; an older schema is dropped and made anew. */
    public static class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // ifNotExists is false because the file is new, so the table cannot exist yet.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // The drop uses IF EXISTS, so an upgrade also completes when the table was never made.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
