/*
 * Maps LiveInfo objects to rows of LIVE_INFO for greenDAO. createTable and dropTable supply the
 * SQL, bindValues writes an entity into an insert or update statement, and readEntity rebuilds one
 * from a cursor. Both directions go by column position as listed in Properties. Fifteen text
 * fields are handled in loops; follow (position 8) and saveTime (position 15) are handled apart as
 * integers. The key is room_num, a text primary key, so SQLite's row id is never used as the key.
 */
package com.obvizo.obvizo.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvizo.obvizo.model.LiveInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO of the watch history (table "LIVE_INFO"), keyed by the room number. Written by hand in the form
 * greenDAO's generator gives.
 */
public class LiveInfoDao extends AbstractDao<LiveInfo, String> {

    public static final String TABLENAME = "LIVE_INFO";

    /** Columns of the table, in order. */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable and the indexes in bindValues and
         * readEntity. Room_num is flagged as the primary key.
         */
        public final static Property Room_num = new Property(0, String.class, "room_num", true, "ROOM_NUM");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        public final static Property Head_pic = new Property(3, String.class, "head_pic", false, "HEAD_PIC");
        public final static Property Img = new Property(4, String.class, "img", false, "IMG");
        public final static Property Url = new Property(5, String.class, "url", false, "URL");
        public final static Property Uuid = new Property(6, String.class, "uuid", false, "UUID");
        public final static Property Count = new Property(7, String.class, "count", false, "COUNT");
        public final static Property Follow = new Property(8, int.class, "follow", false, "FOLLOW");
        public final static Property Ticket = new Property(9, String.class, "ticket", false, "TICKET");
        public final static Property Live_type = new Property(10, String.class, "live_type", false, "LIVE_TYPE");
        public final static Property Match = new Property(11, String.class, "match", false, "MATCH");
        public final static Property Status = new Property(12, String.class, "status", false, "STATUS");
        public final static Property Flv_hd = new Property(13, String.class, "flv_hd", false, "FLV_HD");
        public final static Property Flv_sd = new Property(14, String.class, "flv_sd", false, "FLV_SD");
        public final static Property SaveTime = new Property(15, long.class, "saveTime", false, "SAVE_TIME");
    }

    public LiveInfoDao(DaoConfig config) {
        super(config);
    }

    public LiveInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Every column except ROOM_NUM, FOLLOW and SAVE_TIME may hold NULL. ROOM_NUM is the text
        // primary key, and the two integer columns are NOT NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"LIVE_INFO\" ("
                + "\"ROOM_NUM\" TEXT PRIMARY KEY NOT NULL ,\"TITLE\" TEXT,\"NICKNAME\" TEXT,\"HEAD_PIC\" TEXT,"
                + "\"IMG\" TEXT,\"URL\" TEXT,\"UUID\" TEXT,\"COUNT\" TEXT,\"FOLLOW\" INTEGER NOT NULL ,\"TICKET\" TEXT,"
                + "\"LIVE_TYPE\" TEXT,\"MATCH\" TEXT,\"STATUS\" TEXT,\"FLV_HD\" TEXT,\"FLV_SD\" TEXT,"
                + "\"SAVE_TIME\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LIVE_INFO\"");
    }

    /**
     * Text fields in column order. Slot 8 is null because FOLLOW is an integer bound separately,
     * and saveTime comes after the 15 slots.
     */
    private static String[] texts(LiveInfo e) {
        return new String[]{e.room_num, e.title, e.nickname, e.head_pic, e.img, e.url, e.uuid, e.count, null, e.ticket,
                e.live_type, e.match, e.status, e.flv_hd, e.flv_sd};
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LiveInfo entity) {
        // Bindings are cleared first because greenDAO reuses statements. A null text field then
        // stays unbound and is written as NULL rather than a leftover value.
        stmt.clearBindings();
        String[] texts = texts(entity);
        for (int i = 0; i < texts.length; i++) {
            // SQL parameters count from 1, so slot i binds parameter i+1. For example, slot 0
            // (room_num) binds parameter 1, and slot 8 binds follow to parameter 9.
            if (i == 8) stmt.bindLong(9, entity.follow);
            else if (texts[i] != null) stmt.bindString(i + 1, texts[i]);
        }
        // saveTime is parameter 16, the column after the 15 array slots.
        stmt.bindLong(16, entity.saveTime);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LiveInfo entity) {
        // Wraps the raw SQLite statement so both bind paths share one implementation.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column at offset; a NULL there gives a null key.
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    public LiveInfo readEntity(Cursor cursor, int offset) {
        LiveInfo entity = new LiveInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LiveInfo e, int offset) {
        // Mirrors bindValues: cursor column offset+i fills slot i. Slot 8 is skipped because
        // FOLLOW is read as an int below.
        String[] t = new String[15];
        for (int i = 0; i < t.length; i++) {
            if (i != 8) t[i] = cursor.isNull(offset + i) ? null : cursor.getString(offset + i);
        }
        e.room_num = t[0];
        e.title = t[1];
        e.nickname = t[2];
        e.head_pic = t[3];
        e.img = t[4];
        e.url = t[5];
        e.uuid = t[6];
        e.count = t[7];
        e.follow = cursor.getInt(offset + 8);
        e.ticket = t[9];
        e.live_type = t[10];
        e.match = t[11];
        e.status = t[12];
        e.flv_hd = t[13];
        e.flv_sd = t[14];
        // SAVE_TIME is at offset+15, the sixteenth column.
        e.saveTime = cursor.getLong(offset + 15);
    }

    @Override
    protected final String updateKeyAfterInsert(LiveInfo entity, long rowId) {
        // The key is the entity's own room_num; rowId is ignored because the table is keyed by
        // text.
        return entity.room_num;
    }

    @Override
    public String getKey(LiveInfo entity) {
        return entity != null ? entity.room_num : null;
    }

    @Override
    public boolean hasKey(LiveInfo entity) {
        // An entity with a null room_num counts as having no key.
        return entity.room_num != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO run update and refresh on these entities.
        return true;
    }
}
