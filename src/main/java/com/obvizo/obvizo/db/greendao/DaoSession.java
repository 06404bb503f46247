/*
 * Builds a session's DAOs from DaoMaster's config map. Each config is cloned, given this session's
 * identity scope and wrapped in a DAO. The DAO is registered by entity class, so entity-level
 * calls on the session reach LiveInfoDao.
 */
package com.obvizo.obvizo.db.greendao;

import com.obvizo.obvizo.model.LiveInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The DAOs of one database session (greenDAO), written by hand.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig liveInfoDaoConfig;
    private final LiveInfoDao liveInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so each session has its own identity cache while the master's config stays
        // shared. If LiveInfoDao were not registered in DaoMaster, get would return null and this
        // line would throw.
        liveInfoDaoConfig = daoConfigMap.get(LiveInfoDao.class).clone();
        liveInfoDaoConfig.initIdentityScope(type);
        liveInfoDao = new LiveInfoDao(liveInfoDaoConfig, this);
        registerDao(LiveInfo.class, liveInfoDao);
    }

    public void clear() {
        // Empties only the identity cache; rows in the database stay.
        liveInfoDaoConfig.clearIdentityScope();
    }

    public LiveInfoDao getLiveInfoDao() {
        return liveInfoDao;
    }
}
