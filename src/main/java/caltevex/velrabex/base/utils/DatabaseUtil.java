/*
 * Holds the single greenDAO session of the process. The first setDatabase call opens the database
 * file and builds the session, and later calls do nothing. Other threads read the session through
 * getDaoSession, or block in awaitDaoSession until that first open is done, which a one-shot latch
 * signals.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.dao.DaoMaster;
import caltevex.velrabex.base.dao.DaoSession;
import caltevex.velrabex.base.dao.GreenDaoContext;
import org.greenrobot.greendao.database.Database;
import eu.velrabex.base.logging.RvmLogger;

/**
 * Opens the local greenDAO database once per process and hands out its session.
 */
public class DatabaseUtil {

    private static final String DB_NAME = "velrabex.db";

    /**
     * volatile so that threads which never take the lock see the session as soon as open has set
     * it.
     */
    private volatile DaoSession daoSession;
    private SQLiteDatabase db;
    /**
     * Counted down once, after the session exists; later opens return before reaching it.
     */
    private final CountDownLatch opened = new CountDownLatch(1);

    public static DatabaseUtil getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        static final DatabaseUtil INSTANCE = new DatabaseUtil();
    }

    /**
     * Opens the database under external storage (see {@link GreenDaoContext}).
     */
    public synchronized void setDatabase(Context context) {
        // Both overloads synchronize on this object, so two first calls made at the same time open
        // only one database.
        open(new GreenDaoContext(context), DB_NAME);
    }

    /**
     * Opens the database in the folder of that name under external storage's greenDao folder
     * (where LocalDataWipe deletes the article database).
     */
    public synchronized void setDatabase(Context context, String folder) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "greenDao"), folder);
        dir.mkdirs();
        open(context, new File(dir, DB_NAME).getAbsolutePath());
    }

    private void open(Context context, String name) {
        // Whichever overload runs first fixes the database location; a later call with a different
        // folder is ignored.
        if (daoSession != null) {
            return;
        }
        // onUpgrade only creates missing tables (ifNotExists is true). A schema version bump
        // therefore keeps stored rows but never alters existing tables.
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, name, null) {
            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                // Keep existing rows; only add tables that do not exist yet.
                DaoMaster.createAllTables(db, true);
            }
        };
        // Creating or upgrading the file happens inside this call, so it blocks the caller until
        // it is done.
        db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
        RvmLogger.i("[DatabaseUtil.setDatabase] database open: " + db.getPath());
        // Released only after daoSession is set, so awaitDaoSession returns null only when it
        // timed out.
        opened.countDown();
    }

    /**
     * @return the session, or null before setDatabase has run
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Waits up to the given time for setDatabase (which runs on a worker thread at start).
     *
     * @return the session, or null when it is still not open
     */
    public DaoSession awaitDaoSession(long millis) throws InterruptedException {
        // The await result is ignored; a null return value is how the caller learns that the wait
        // timed out.
        opened.await(millis, TimeUnit.MILLISECONDS);
        return daoSession;
    }

    public SQLiteDatabase getDb() {
        // null before the first open.
        return db;
    }
}
