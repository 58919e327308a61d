/*
 * Holds one DAO per entity type for a single unit of work over one database. The constructor
 * clones each DaoConfig from the master's map and attaches an identity scope of the requested type
 * to each clone. It then builds each DAO on its clone and registers it under its entity class.
 * Every DAO shares the session and its caches, and clear empties all thirteen caches together. The
 * getters return the same DAO instances for the life of the session.
 */
package caltevex.velrabex.base.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.DmCodeVersionEntity;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.RubbishPostEntity;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.entity.PocEntity;
import caltevex.velrabex.base.entity.DeliveryRecordEntity;
import caltevex.velrabex.base.entity.UploadRunningLogEntity;
import caltevex.velrabex.base.entity.WriteOffEntity;
import caltevex.velrabex.base.entity.UsedVoucherId;
import caltevex.velrabex.base.entity.BarCodeDmCodeInfo;
import caltevex.velrabex.base.entity.ThrTransactionArchiveEntity;
import caltevex.velrabex.base.entity.Containers;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Configs private to this session. Each holds the identity scope (entity cache) used by the
     * matching DAO.
     */
    private final DaoConfig barCodeInfoDaoConfig;
    private final DaoConfig dmCodeVersionEntityDaoConfig;
    private final DaoConfig commonUserEntityDaoConfig;
    private final DaoConfig rubbishPostEntityDaoConfig;
    private final DaoConfig monitorImgEntityDaoConfig;
    private final DaoConfig pocEntityDaoConfig;
    private final DaoConfig deliveryRecordEntityDaoConfig;
    private final DaoConfig uploadRunningLogEntityDaoConfig;
    private final DaoConfig writeOffEntityDaoConfig;
    private final DaoConfig usedVoucherIdDaoConfig;
    private final DaoConfig barCodeDmCodeInfoDaoConfig;
    private final DaoConfig thrTransactionArchiveEntityDaoConfig;
    private final DaoConfig containersDaoConfig;

    /**
     * Created once in the constructor and never replaced.
     */
    private final BarCodeInfoDao barCodeInfoDao;
    private final DmCodeVersionEntityDao dmCodeVersionEntityDao;
    private final CommonUserEntityDao commonUserEntityDao;
    private final RubbishPostEntityDao rubbishPostEntityDao;
    private final MonitorImgEntityDao monitorImgEntityDao;
    private final PocEntityDao pocEntityDao;
    private final DeliveryRecordEntityDao deliveryRecordEntityDao;
    private final UploadRunningLogEntityDao uploadRunningLogEntityDao;
    private final WriteOffEntityDao writeOffEntityDao;
    private final UsedVoucherIdDao usedVoucherIdDao;
    private final BarCodeDmCodeInfoDao barCodeDmCodeInfoDao;
    private final ThrTransactionArchiveEntityDao thrTransactionArchiveEntityDao;
    private final ContainersDao containersDao;

    /**
     * daoConfigMap must hold an entry for every DAO class below; a missing class makes get return
     * null and the clone call throw.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps this session's identity scope off the master's shared config, so two
        // sessions never share cached entities.
        barCodeInfoDaoConfig = daoConfigMap.get(BarCodeInfoDao.class).clone();
        // The scope type decides caching. Session, the default from DaoMaster.newSession, keeps
        // loaded entities by key, while None keeps none.
        barCodeInfoDaoConfig.initIdentityScope(type);

        dmCodeVersionEntityDaoConfig = daoConfigMap.get(DmCodeVersionEntityDao.class).clone();
        dmCodeVersionEntityDaoConfig.initIdentityScope(type);

        commonUserEntityDaoConfig = daoConfigMap.get(CommonUserEntityDao.class).clone();
        commonUserEntityDaoConfig.initIdentityScope(type);

        rubbishPostEntityDaoConfig = daoConfigMap.get(RubbishPostEntityDao.class).clone();
        rubbishPostEntityDaoConfig.initIdentityScope(type);

        monitorImgEntityDaoConfig = daoConfigMap.get(MonitorImgEntityDao.class).clone();
        monitorImgEntityDaoConfig.initIdentityScope(type);

        pocEntityDaoConfig = daoConfigMap.get(PocEntityDao.class).clone();
        pocEntityDaoConfig.initIdentityScope(type);

        deliveryRecordEntityDaoConfig = daoConfigMap.get(DeliveryRecordEntityDao.class).clone();
        deliveryRecordEntityDaoConfig.initIdentityScope(type);

        uploadRunningLogEntityDaoConfig = daoConfigMap.get(UploadRunningLogEntityDao.class).clone();
        uploadRunningLogEntityDaoConfig.initIdentityScope(type);

        writeOffEntityDaoConfig = daoConfigMap.get(WriteOffEntityDao.class).clone();
        writeOffEntityDaoConfig.initIdentityScope(type);

        usedVoucherIdDaoConfig = daoConfigMap.get(UsedVoucherIdDao.class).clone();
        usedVoucherIdDaoConfig.initIdentityScope(type);

        barCodeDmCodeInfoDaoConfig = daoConfigMap.get(BarCodeDmCodeInfoDao.class).clone();
        barCodeDmCodeInfoDaoConfig.initIdentityScope(type);

        thrTransactionArchiveEntityDaoConfig = daoConfigMap.get(ThrTransactionArchiveEntityDao.class).clone();
        thrTransactionArchiveEntityDaoConfig.initIdentityScope(type);

        containersDaoConfig = daoConfigMap.get(ContainersDao.class).clone();
        containersDaoConfig.initIdentityScope(type);

        // Each DAO gets its own cloned config plus a back reference to this session.
        barCodeInfoDao = new BarCodeInfoDao(barCodeInfoDaoConfig, this);
        dmCodeVersionEntityDao = new DmCodeVersionEntityDao(dmCodeVersionEntityDaoConfig, this);
        commonUserEntityDao = new CommonUserEntityDao(commonUserEntityDaoConfig, this);
        rubbishPostEntityDao = new RubbishPostEntityDao(rubbishPostEntityDaoConfig, this);
        monitorImgEntityDao = new MonitorImgEntityDao(monitorImgEntityDaoConfig, this);
        pocEntityDao = new PocEntityDao(pocEntityDaoConfig, this);
        deliveryRecordEntityDao = new DeliveryRecordEntityDao(deliveryRecordEntityDaoConfig, this);
        uploadRunningLogEntityDao = new UploadRunningLogEntityDao(uploadRunningLogEntityDaoConfig, this);
        writeOffEntityDao = new WriteOffEntityDao(writeOffEntityDaoConfig, this);
        usedVoucherIdDao = new UsedVoucherIdDao(usedVoucherIdDaoConfig, this);
        barCodeDmCodeInfoDao = new BarCodeDmCodeInfoDao(barCodeDmCodeInfoDaoConfig, this);
        thrTransactionArchiveEntityDao = new ThrTransactionArchiveEntityDao(thrTransactionArchiveEntityDaoConfig, this);
        containersDao = new ContainersDao(containersDaoConfig, this);

        // Links each entity class to its DAO, so session-level calls that take only an entity
        // object can find the right DAO by class.
        registerDao(BarCodeInfo.class, barCodeInfoDao);
        registerDao(DmCodeVersionEntity.class, dmCodeVersionEntityDao);
        registerDao(CommonUserEntity.class, commonUserEntityDao);
        registerDao(RubbishPostEntity.class, rubbishPostEntityDao);
        registerDao(MonitorImgEntity.class, monitorImgEntityDao);
        registerDao(PocEntity.class, pocEntityDao);
        registerDao(DeliveryRecordEntity.class, deliveryRecordEntityDao);
        registerDao(UploadRunningLogEntity.class, uploadRunningLogEntityDao);
        registerDao(WriteOffEntity.class, writeOffEntityDao);
        registerDao(UsedVoucherId.class, usedVoucherIdDao);
        registerDao(BarCodeDmCodeInfo.class, barCodeDmCodeInfoDao);
        registerDao(ThrTransactionArchiveEntity.class, thrTransactionArchiveEntityDao);
        registerDao(Containers.class, containersDao);
    }
    
    /**
     * Only empties the in-memory entity caches; no database row changes. Objects already handed
     * out stay as they are, and later loads build fresh objects from the database.
     */
    public void clear() {
        barCodeInfoDaoConfig.clearIdentityScope();
        dmCodeVersionEntityDaoConfig.clearIdentityScope();
        commonUserEntityDaoConfig.clearIdentityScope();
        rubbishPostEntityDaoConfig.clearIdentityScope();
        monitorImgEntityDaoConfig.clearIdentityScope();
        pocEntityDaoConfig.clearIdentityScope();
        deliveryRecordEntityDaoConfig.clearIdentityScope();
        uploadRunningLogEntityDaoConfig.clearIdentityScope();
        writeOffEntityDaoConfig.clearIdentityScope();
        usedVoucherIdDaoConfig.clearIdentityScope();
        barCodeDmCodeInfoDaoConfig.clearIdentityScope();
        thrTransactionArchiveEntityDaoConfig.clearIdentityScope();
        containersDaoConfig.clearIdentityScope();
    }

    /**
     * Getters return the same DAO instances built in the constructor, so their caches are the ones
     * clear empties.
     */
    public BarCodeInfoDao getBarCodeInfoDao() {
        return barCodeInfoDao;
    }

    public DmCodeVersionEntityDao getDmCodeVersionEntityDao() {
        return dmCodeVersionEntityDao;
    }

    public CommonUserEntityDao getCommonUserEntityDao() {
        return commonUserEntityDao;
    }

    public RubbishPostEntityDao getRubbishPostEntityDao() {
        return rubbishPostEntityDao;
    }

    public MonitorImgEntityDao getMonitorImgEntityDao() {
        return monitorImgEntityDao;
    }

    public PocEntityDao getPocEntityDao() {
        return pocEntityDao;
    }

    public DeliveryRecordEntityDao getDeliveryRecordEntityDao() {
        return deliveryRecordEntityDao;
    }

    public UploadRunningLogEntityDao getUploadRunningLogEntityDao() {
        return uploadRunningLogEntityDao;
    }

    public WriteOffEntityDao getWriteOffEntityDao() {
        return writeOffEntityDao;
    }

    public UsedVoucherIdDao getUsedVoucherIdDao() {
        return usedVoucherIdDao;
    }

    public BarCodeDmCodeInfoDao getBarCodeDmCodeInfoDao() {
        return barCodeDmCodeInfoDao;
    }

    public ThrTransactionArchiveEntityDao getThrTransactionArchiveEntityDao() {
        return thrTransactionArchiveEntityDao;
    }

    public ContainersDao getContainersDao() {
        return containersDao;
    }

}
