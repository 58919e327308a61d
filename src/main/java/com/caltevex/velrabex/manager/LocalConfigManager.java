/*
 * Holds one process-wide LocalConfigEntity, loaded lazily from the JSON file at
 * StoragePaths.LOCAL_CONFIG and written back by saveClientConfigToLocal. A missing file,
 * unparseable JSON or a null parse result all fall back to a fresh default entity, so the getter
 * never returns null.
 */
package com.caltevex.velrabex.manager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.IOException;

import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.utils.FileUtil;

public class LocalConfigManager {
    private static LocalConfigManager configManager;
    private LocalConfigEntity localConfigEntity;


    public LocalConfigEntity getLocalConfigEntity() {
        if (localConfigEntity == null) {
            setClientConfig();

        }
        return localConfigEntity;
    }

     /**
      * The JVM initializes this holder on the first getInstance call, so the single instance is
      * created lazily and only once.
      */
     private static final class BackendRequestHandlerHolder {
     static final LocalConfigManager octopusLogicHandler = new LocalConfigManager();
     }

     public static LocalConfigManager getInstance() {

     return BackendRequestHandlerHolder.octopusLogicHandler;
    }

    public void setDefaultConfigEntity() {
        localConfigEntity = new LocalConfigEntity();
    }

    public void setClientConfig() {

        if (new File(StoragePaths.LOCAL_CONFIG).exists()) {
            String json = FileUtil.readFileSdcardFile(StoragePaths.LOCAL_CONFIG);
            try {
                localConfigEntity = (new Gson()).fromJson(json, LocalConfigEntity.class);
            } catch (JsonParseException e) {
                DataLog.get().e("Exception:", e);
                localConfigEntity = null;
            }
            // Gson returns null for empty input without throwing, so this check covers an empty
            // file as well as the caught parse failure.
            if (localConfigEntity == null) {
                setDefaultConfigEntity();

            }
        } else {
            setDefaultConfigEntity();
        }
    }

    /**
     * Serializes the current entity and replaces any existing file; an IOException is logged and
     * swallowed, and the in-memory entity stays unchanged.
     */
    public void saveClientConfigToLocal() {
        try {
            String json = new Gson().toJson(localConfigEntity);
            File file = new File(StoragePaths.LOCAL_CONFIG);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileUtil.writeFileSdcardFile(StoragePaths.LOCAL_CONFIG, json);
            DataLog.get().i("[System] client config file save success" + json);
        } catch (IOException e) {

            DataLog.get().e( "Exception:", e);
        }
    }

}
