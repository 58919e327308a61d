/*
 * Keeps a process-wide PaymentMethodEntity, loaded lazily from the JSON file at
 * StoragePaths.PAYMENT_METHOD, with the same load, default and save cycle as the local config
 * manager. When the file is missing or its JSON cannot be parsed, the defaults enable printing and
 * donation and disable swipe card. Changes made through the setter or on the returned entity stay
 * in memory until savePaymentMethodEntity writes them back.
 */
package com.caltevex.velrabex.manager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import caltevex.velrabex.base.entity.PaymentMethodEntity;
import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.IOException;

import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.utils.FileUtil;

public class PaymentMethodManager {

    private PaymentMethodEntity paymentMethodEntity;


    /**
     * Loads from the file or from defaults on first use; after that the cached entity is returned,
     * so later changes to the file are not re-read.
     */
    public PaymentMethodEntity getPaymentMethodEntity() {
        if (paymentMethodEntity == null) {
            setClientConfig();

        }
        return paymentMethodEntity;
    }

    /**
     * Replaces only the in-memory entity; passing null makes the next getter call reload from the
     * file.
     */
    public void setPaymentMethodEntity(PaymentMethodEntity paymentMethodEntity) {
        this.paymentMethodEntity = paymentMethodEntity;
    }

    private static final class BackendRequestHandlerHolder {
        static final PaymentMethodManager octopusLogicHandler = new PaymentMethodManager();
    }

    public static PaymentMethodManager getInstance() {

        return BackendRequestHandlerHolder.octopusLogicHandler;
    }

    public void setDefaultConfigEntity() {
        paymentMethodEntity = new PaymentMethodEntity();
        PaymentMethodEntity.IsSelectedEntity isSelectedEntity=new PaymentMethodEntity.IsSelectedEntity();
        paymentMethodEntity.setIsPrintingEnabled(isSelectedEntity);
        paymentMethodEntity.getIsPrintingEnabled().setIsSelected("y");
        // A fresh IsSelectedEntity is needed here; reusing the previous object would make the
        // donation and printing flags share state.
        isSelectedEntity=new PaymentMethodEntity.IsSelectedEntity();
        paymentMethodEntity.setIsDonationEnabled(isSelectedEntity);
        paymentMethodEntity.getIsDonationEnabled().setIsSelected("y");
        PaymentMethodEntity.SwipeCardEntity swipeCardEntity=new PaymentMethodEntity.SwipeCardEntity();
        paymentMethodEntity.setIsSwipeCardEnabled(swipeCardEntity);
        paymentMethodEntity.getIsSwipeCardEnabled().setIsSelected("n");
    }

    public void setClientConfig() {
        if (new File(StoragePaths.PAYMENT_METHOD).exists()) {
            String json = FileUtil.readFileSdcardFile(StoragePaths.PAYMENT_METHOD);
            try {
                paymentMethodEntity = (new Gson()).fromJson(json, PaymentMethodEntity.class);
            } catch (JsonParseException e) {
                DataLog.get().e("Exception:", e);
                paymentMethodEntity = null;
            }
            // Covers both a caught parse failure and Gson returning null for an empty file.
            if (paymentMethodEntity == null) {
                setDefaultConfigEntity();
            }
        } else {
            setDefaultConfigEntity();
        }
    }

    /**
     * A null entity is written as the JSON literal null, which a later load treats like a missing
     * file and replaces with defaults; an IOException is only logged.
     */
    public void savePaymentMethodEntity() {
        try {
            String json = new Gson().toJson(paymentMethodEntity);
            File file = new File(StoragePaths.PAYMENT_METHOD);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileUtil.writeFileSdcardFile(StoragePaths.PAYMENT_METHOD, json);
            DataLog.get().i("[System] client config file save success" + json);
        } catch (IOException e) {

            DataLog.get().e("Exception:", e);
        }
    }

}
