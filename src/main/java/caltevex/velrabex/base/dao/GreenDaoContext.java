/*
 * Redirects where the app's SQLite databases live: getDatabasePath builds a path of the form
 * SDCARD_DIR/greenDao/VelraBex/name, creating folders and an empty file as needed. Both
 * openOrCreateDatabase overloads then open whatever that method returns through
 * SQLiteDatabase.openOrCreateDatabase instead of going through the wrapped context. If the file
 * can be neither found nor created, the wrapped context's own default path is used. Every call
 * rebuilds the path and repeats the folder checks, so nothing is cached between calls.
 */
package caltevex.velrabex.base.dao;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.io.IOException;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.FileUtil;

/**
 * Context 封装类，用于设置数据库的创建路径等
 * 获取内置SD卡路径，创建数据库文件夹；
 */
public class GreenDaoContext extends ContextWrapper {
    /**
     * 操作数据库的Context
     **/
    private Context mContext;
    /**
     * 数据库所在的子目录名称
     **/
    private String currentUserId;

    public GreenDaoContext(Context context) {
        super(context);
        // The subfolder is fixed to this one value for every instance; the passed context does not
        // change it.
        currentUserId = "VelraBex";
        this.mContext = context;
    }

    /**
     * 获得数据库路径，如果不存在，则创建对象对象
     *
     * @param name 数据库名称
     */
    @Override
    public File getDatabasePath(String name) {
        String db = Constants.SDCARD_DIR + File.separator + "greenDao";
        FileUtil.createDir(db);
        String dir = db + File.separator;
        FileUtil.createDir(dir);
        Log.d("GreenDaoContext", "数据库地址：" + dir);
        String storageState = dir;
        if (TextUtils.isEmpty(storageState)) {
            Log.e("SD卡管理：", "SD卡不存在，请加载SD卡");
            return null;
        }
        File dirFile = new File(dir);

        if (!dirFile.exists()) {// 判断文件目录是否存在
            dirFile.mkdirs();
        }
        // The buffer is read twice: up to the user folder it gives the directory to create, and
        // with name appended it gives the file path, e.g. name rvm.db yields dir/VelraBex/rvm.db.
        StringBuffer buffer = new StringBuffer();
        buffer.append(dirFile.getPath()).append(File.separator).append(currentUserId);
        String userDirectory = buffer.toString();
        buffer.append(File.separator).append(name);

        File file = new File(userDirectory);
        if (!file.exists()) {// 判断文件目录是否存在
            file.mkdirs();
        }

        String dbfileconfig = buffer.toString();
        boolean isFileCreateSuccess;
        File dbFile = new File(dbfileconfig);

        // An existing file counts as success; otherwise an empty file is created, and an
        // IOException is logged and treated as failure.
        if (!dbFile.exists()) {
            try {
                isFileCreateSuccess = dbFile.createNewFile();
            } catch (IOException e) {
                isFileCreateSuccess = false;
                RvmLogger.e("Exception:", e);
            }
        } else isFileCreateSuccess = true;

        if (isFileCreateSuccess) {
            return dbFile;
        } else {
            return super.getDatabasePath(name);
        }
    }

    /**
     * 重载这个方法，是用来打开SD卡上的数据库的。
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory) {
        // mode is not passed on, since the two-argument static call is used, so open flags from
        // the caller have no effect.
        SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        return result;
    }

    /**
     * 打开SD卡上的数据库，errorHandler 不被使用。
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        return result;
    }
}
