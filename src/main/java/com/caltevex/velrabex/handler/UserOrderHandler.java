/*
 * Runs one recycling deposit session on the device. The shared instance keeps deposit entries
 * keyed by box code, stores each update, saves captured photos and queues them for upload under a
 * session order id. At the end it builds a printable ticket with totals, a write-off code and a QR
 * payload, and hands it to a callback. The order id is created on first use by getOrderId, the two
 * update methods or the photo savers, and clearUserData ends the session. Reprints rebuild a
 * ticket from stored voucher data through VoucherReprintData without touching session state. A
 * signed carbon-wallet URL can also be built from the bottle and can counts.
 */
package com.caltevex.velrabex.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.IotAes;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.fragment.UserDepositFragment;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.voucherid.Ov001VoucherIdHandler;
import com.caltevex.velrabex.handler.logic.voucherid.Ov002VoucherIdHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.AIBottlePrintEntity;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DeliveryRecordEntity;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.entity.PostingToTomRobotsEntity;
import caltevex.velrabex.base.entity.RubbishPostEntity;
import caltevex.velrabex.base.entity.RubbishType;
import caltevex.velrabex.base.entity.WriteOffEntity;
import caltevex.velrabex.base.http.HttpUrls;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.CalcUtil;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.HMACSHA256;
import caltevex.velrabex.base.utils.Md5Util;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;
import caltevex.velrabex.pocvideo.ipcutil.MonitorDisplayManager;
import caltevex.velrabex.pocvideo.ipcutil.OnvifUtil;

public class UserOrderHandler {
    /**
     * getInstance creates this single instance on its first call. Every instance field below is
     * session state shared by all callers of that instance.
     */
    private static UserOrderHandler userOrderHandler;
    /**
     * Empty means no session is open. getOrderId, both update methods and both photo savers create
     * an id on first use, and clearUserData empties it again.
     */
    private String orderId = "";
    /**
     * Set from DateUtil.timestamp together with a new order id by getOrderId and the two update
     * methods. clearUserData does not reset it.
     */
    private String recordId = "";
    /**
     * Full ticket code, built in produceDeliveryResult as the six-digit yyMMdd date followed by
     * seven random digits. It is also appended to the delivery record's order id.
     */
    private String writeOffCode;
    /**
     * Ticket time, formatted in the date order chosen by the print configuration.
     */
    private String printTime;
    /**
     * Deposit entries keyed by the integer value of a box's first box code. Repeated reports for
     * the same box therefore overwrite one entry instead of adding new ones.
     */
    private Map<Integer, RubbishPostEntity> rubbishPostEntityMap = new HashMap<>();

    /**
     * Box types in box-index order. Both update methods return early while this list is null or
     * empty, and with a single element every box index maps to it.
     */
    List<RubbishType> rubbishTypeList;

    private String typeOneName = "plastic";
    private String typeTwoName = "Cans";
    /**
     * Sequence number put into sorter picture file names so that pictures of the same box and
     * order get distinct names. It rises after each saved picture, and clearUserData leaves it
     * unchanged.
     */
    private int detectIndex = 0;

    /**
     * One generator is reused for every seven-digit write-off code, in both normal tickets and
     * reprints.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns exactly length decimal digits, each drawn independently from 0 to 9, so leading
     * zeros are kept: length 7 may give 0483920, and length 0 gives an empty string.
     */
    private static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * Replaces the map reference itself, so later updates write into the caller's map instance.
     */
    public void setRubbishPostEntityMap(Map<Integer, RubbishPostEntity> rubbishPostEntityMap) {
        this.rubbishPostEntityMap = rubbishPostEntityMap;
    }

    public Map<Integer, RubbishPostEntity> getRubbishPostEntityMap() {
        return rubbishPostEntityMap;
    }

    public List<RubbishType> getRubbishTypeList() {
        return rubbishTypeList;
    }

    public void setRubbishTypeList(List<RubbishType> rubbishManyTypeList) {
        this.rubbishTypeList = rubbishManyTypeList;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getWriteOffCode() {
        return writeOffCode;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public void setTypeOneName(String typeOneName) {
        this.typeOneName = typeOneName;
    }

    public void setTypeTwoName(String typeTwoName) {
        this.typeTwoName = typeTwoName;
    }

    public static UserOrderHandler getInstance() {
        if (userOrderHandler == null) {
            userOrderHandler = new UserOrderHandler();
        }
        return userOrderHandler;
    }


    /**
     * After a reset, the first call builds the id from 14 digits of local yyyyMMddHHmmss time
     * followed by the epoch-second count. It also sets recordId and asks the external camera for a
     * snapshot filed under the new id.
     */
    public String getOrderId() {
        if (TextUtils.isEmpty(orderId)) {
            orderId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000;
            recordId = "" + DateUtil.timestamp;
            snapExternalMonitorImg();
        }
        return orderId;
    }

    /**
     * Empties only the in-memory deposit map. The stored rows and the order id stay, which is not
     * the case with clearUserData.
     */
    public void init() {
        if (!rubbishPostEntityMap.isEmpty()) {
            rubbishPostEntityMap.clear();
        }
    }

    /**
     * 更新同一type投递数量
     */
    public void updateDepositObject(int boxIndex, int objectCount) {
        // Stores the latest reported count for the box at boxIndex, replacing any earlier count
        // rather than adding to it, and persists the entry on every call. With no configured
        // types, nothing changes.
        if (rubbishTypeList == null || rubbishTypeList.isEmpty()) {
            return;
        }
        // A zero count leaves any existing entry untouched, so this method never sets an entry's
        // count back to zero.
        if (objectCount == 0) {
            return;
        }

        // Opens the session lazily the same way getOrderId does, including the external camera
        // snapshot.
        if (TextUtils.isEmpty(orderId)) {
            orderId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000;
            recordId = "" + DateUtil.timestamp;
            snapExternalMonitorImg();
        }
        // With a single configured type, every box index is treated as 0. For example, index 1
        // still reads element 0 instead of going out of range.
        if (rubbishTypeList.size() == 1) {
            boxIndex = 0;
        }
        RubbishType rubbishType = rubbishTypeList.get(boxIndex);
        // Only the first box of the type is used. Its code must parse as an integer, otherwise
        // NumberFormatException reaches the caller.
        int boxCode = Integer.parseInt(rubbishType.getBox().get(0).getBoxCode());

        double price = rubbishType.getPrice();
        // When BUSINESS_DISPLAY is 0, configured prices are in cents: a price of 5 becomes 0.05
        // before the line total is computed.
        if (Constants.BUSINESS_DISPLAY == 0) {
            price = CalcUtil.divide(price, 100.0); // 按美元展示
        }
        RvmLogger.i("price" + price + "objectCount" + objectCount);
        // Localised display name chosen by setTypeName from the language configuration.
        String typeName = setTypeName(boxIndex, rubbishType);
        // Every report for a box stores objectCount * price, the line total, as the entry's
        // price.
        if (rubbishPostEntityMap.get(boxCode) == null) {
            // First report for this box: a full entry is built with an empty image array and
            // barcode, and both the start time and the open-door id come from the current
            // millisecond clock.
            RubbishPostEntity rubbishPostEntity = new RubbishPostEntity();
            rubbishPostEntity.setBoxCode(rubbishType.getBox().get(0).getBoxCode());
            rubbishPostEntity.setLockNO(rubbishType.getComNumber());
            rubbishPostEntity.setTypeCode(rubbishType.getCode());
            rubbishPostEntity.setCount(objectCount);
            rubbishPostEntity.setImages(new String[]{});
            rubbishPostEntity.setPrice(objectCount * price);
            rubbishPostEntity.setStartDeliveryTime(System.currentTimeMillis());
            rubbishPostEntity.setTypeName(typeName);
            rubbishPostEntity.setUnit(rubbishType.getUnit());
            rubbishPostEntity.setUnits(rubbishType.getUnit());
            rubbishPostEntity.setBarcode("");
            rubbishPostEntity.setOpenDoorId(System.currentTimeMillis());
            // Weighting is requested when the box's take-photo switch is y in either letter case.
            rubbishPostEntity.setNeedWeighting("y".equalsIgnoreCase(rubbishType.getBox().get(0).getTakePhotoSwitch()));
            rubbishPostEntityMap.put(boxCode, rubbishPostEntity);

            // Stored right away, so the entry stays in the database until clearUserData deletes
            // all rows.
            DataSourceOperator.getInstance().insertRubbishPostEntityToDb(rubbishPostEntity);
        } else {
            // On a later report only the count and line total change; type name, times and ids
            // keep their first values. For example, counts 2 then 5 at 0.05 leave count 5 and a
            // total of 5 times 0.05.
            rubbishPostEntityMap.get(boxCode).setCount(objectCount);
            rubbishPostEntityMap.get(boxCode).setPrice(objectCount * price);
            DataSourceOperator.getInstance().insertRubbishPostEntityToDb(Objects.requireNonNull(rubbishPostEntityMap.get(boxCode)));
        }

    }

    /**
     * Maps a material code from transaction attempts to a ticket label. A in either case picks the
     * second device box type and anything else picks the first. Index 1 falls back to 0 when only
     * one box type exists. The label is the default recycling-type text for that box type's first
     * type code, then that type's configured name, then the material code itself. The material
     * code is also returned when no box types are configured.
     */
    public static String resolveTypeNameForPrint(String materialCode) {
        List<DevConfigEntity.DeviceBoxType> boxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
        if (boxTypeS == null || boxTypeS.isEmpty())
            return materialCode;
        int index = "A".equalsIgnoreCase(materialCode) ? 1 : 0;
        if (index >= boxTypeS.size())
            index = 0;
        if (boxTypeS.get(index).getTypeList() != null
                && !boxTypeS.get(index).getTypeList().isEmpty()) {
            String typeCode = boxTypeS.get(index).getTypeList().get(0).getCode();
            String typeName = boxTypeS.get(index).getTypeList().get(0).getName();
            JsonObject typeObject = AppConfigHandler.getInstance().getDefaultRecyclingType();
            // 优先按 code 取名称
            if (typeObject != null && !TextUtils.isEmpty(typeCode)) {
                String name = UserDepositFragment.getStringSafely(typeObject, typeCode);
                if (!TextUtils.isEmpty(name)) return name;
            }

            if (!TextUtils.isEmpty(typeName)) return typeName;
        }
        return materialCode;
    }

    /**
     * Starts from the type's own name. When the language content has a recyclingType object, the
     * name is replaced by the text mapped to the first type code of box type 0 for boxIndex 0, or
     * of box type 1 for boxIndex 1 (box type 0 if only one exists). Any other index, or an empty
     * mapped text, keeps the type's own name.
     */
    public static String setTypeName(int boxIndex, RubbishType rubbishType) {
        // 配置参数 默认展示语言页面中recyclingType属性的值
        JsonObject typeObject = AppConfigHandler.getInstance().getViewLanguages().getLanguageContent()
                .getRecyclingType();
        List<DevConfigEntity.DeviceBoxType> boxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
        String typeName = rubbishType.getName();
        if (typeObject != null) {
            // Each box type is expected to have at least one entry in its type list, because
            // element 0 is read without a size check.
            if (boxIndex == 0 && !boxTypeS.isEmpty()) {
                String typeCode = boxTypeS.get(0).getTypeList().get(0).getCode();
                if (!TextUtils.isEmpty(UserDepositFragment.getStringSafely(typeObject, typeCode))) {
                    typeName = typeObject.get(typeCode).getAsString();
                }
            }
            if (boxIndex == 1 && !boxTypeS.isEmpty()) {
                if (boxTypeS.size() > 1) {
                    String typeCode = boxTypeS.get(1).getTypeList().get(0).getCode();
                    if (!TextUtils.isEmpty(UserDepositFragment.getStringSafely(typeObject, typeCode))) {
                        typeName = typeObject.get(typeCode).getAsString();
                    }
                } else {
                    String typeCode = boxTypeS.get(0).getTypeList().get(0).getCode();
                    if (!TextUtils.isEmpty(UserDepositFragment.getStringSafely(typeObject, typeCode))) {
                        typeName = typeObject.get(typeCode).getAsString();
                    }
                }
            }

        }
        return typeName;
    }

    /**
     * 结束投递
     */
    public void updateDepositFinish(int boxIndex, int objectCount) {
        // Same bookkeeping as updateDepositObject, called when the deposit ends: the final count
        // replaces any earlier one and the entry is persisted. The price is logged before the
        // cents conversion, so the log shows the raw configured value.
        if (rubbishTypeList == null || rubbishTypeList.size() == 0) {
            return;
        }

        if (objectCount == 0) {
            return;
        }

        if (TextUtils.isEmpty(orderId)) {
            orderId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000;
            recordId = DateUtil.timestamp + "";
            snapExternalMonitorImg();
        }
        if (rubbishTypeList.size() == 1) {
            boxIndex = 0;
        }
        RubbishType rubbishType = rubbishTypeList.get(boxIndex);
        int boxCode = Integer.parseInt(rubbishType.getBox().get(0).getBoxCode());
        double price = rubbishType.getPrice();
        LogHandler.i("price==" + price + "objectCount==" + objectCount);
        if (Constants.BUSINESS_DISPLAY == 0) {
            price = CalcUtil.divide(price, 100.0);// 按美元展示
        }
        String typeName = setTypeName(boxIndex, rubbishType);
        // The entry is built exactly as in updateDepositObject. Whichever of the two methods runs
        // first for a box creates it, and the other only updates the count and line total.
        if (rubbishPostEntityMap.get(boxCode) == null) {
            RubbishPostEntity rubbishPostEntity = new RubbishPostEntity();
            rubbishPostEntity.setBoxCode(rubbishType.getBox().get(0).getBoxCode());
            rubbishPostEntity.setLockNO(rubbishType.getComNumber());
            rubbishPostEntity.setTypeCode(rubbishType.getCode());
            rubbishPostEntity.setCount(objectCount);
            rubbishPostEntity.setImages(new String[]{});
            rubbishPostEntity.setPrice(objectCount * price);
            rubbishPostEntity.setStartDeliveryTime(System.currentTimeMillis());
            rubbishPostEntity.setTypeName(typeName);
            rubbishPostEntity.setUnit(rubbishType.getUnit());
            rubbishPostEntity.setUnits(rubbishType.getUnit());
            rubbishPostEntity.setBarcode("");
            rubbishPostEntity.setOpenDoorId(System.currentTimeMillis());
            rubbishPostEntity.setNeedWeighting("y".equalsIgnoreCase(rubbishType.getBox().get(0).getTakePhotoSwitch()));
            rubbishPostEntityMap.put(boxCode, rubbishPostEntity);
            DataSourceOperator.getInstance().insertRubbishPostEntityToDb(rubbishPostEntity);
        } else {
            rubbishPostEntityMap.get(boxCode).setCount(objectCount);
            rubbishPostEntityMap.get(boxCode).setPrice(objectCount * price);
            DataSourceOperator.getInstance().insertRubbishPostEntityToDb(Objects.requireNonNull(rubbishPostEntityMap.get(boxCode)));
        }
    }

    /**
     * Saves one captured bitmap for up to two consumers, each gated by its own check. The method
     * returns a remote URL only when the second branch runs with saveMonitor set, and null
     * otherwise. Creating an order id here sets neither recordId nor triggers a snapshot, which is
     * not the case with getOrderId.
     */
    public String saveBitmap(Bitmap image, int boxNo, boolean saveMonitor, String startOracleApk) {
        String imgBasePath = Constants.POC_COMPRESS_DIR;
        FileUtil.createDir(imgBasePath);
        if (TextUtils.isEmpty(orderId)) {
            orderId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000;
        }

        String monitorRemoteUrl = null;
        // First consumer: the file name is the startOracleApk prefix plus the current container
        // attempt id. The record is stored with toService 1 and the upload is posted to the UI
        // thread.
        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            String imgName = startOracleApk + L88LogicHandler.getInstance().getContainers().getAttemptId() + ".jpg";
            String photoPath = imgBasePath + File.separator + imgName;
            FileUtil.saveBitmapKR(photoPath, image);
            RvmLogger.i("[UserOrderHandler.saveBitmap] Photo Path---: " + photoPath);
            String ossObjectKey = "poc_video" + "/" + "picture" + "/" + imgName;
            MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
            monitorImgEntity.setOrderId(orderId);
            monitorImgEntity.setMonitorAddress("");
            monitorImgEntity.setOssObjectKey(ossObjectKey);
            monitorImgEntity.setImgLocalSavePath(photoPath);
            monitorImgEntity.setId(System.currentTimeMillis());
            monitorImgEntity.setToService(1);
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);
            // photoPath and ossObjectKey are effectively final, so the anonymous Runnable can
            // capture them for the upload it runs later on the UI thread.
            UIThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BackendRequestThrHandler.getInstance().uploadImage(photoPath, ossObjectKey);
                }
            });
        }

        if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
            // Second consumer: the name follows box0, box number, underscore, detectIndex,
            // underscore, order id. For example, box 2 and the fourth picture give box02_3_ plus
            // the order id and .jpg. The remote key groups pictures by device id and order id.
            String imgName = "box0" + boxNo + "_" + detectIndex + "_" + orderId + ".jpg";
            String photoPath = imgBasePath + File.separator + imgName;

            FileUtil.saveBitmapKR(photoPath, image);
            RvmLogger.i("[系统]拍照路径: " + photoPath);
            String ossObjectKey = "poc_video" + "/" + Constants.YYY_DEVICE_ID + "/" + orderId + "/" + "picture" + "/" + imgName;
            MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
            monitorImgEntity.setOrderId(orderId);
            monitorImgEntity.setMonitorAddress("");
            monitorImgEntity.setOssObjectKey(ossObjectKey);
            monitorImgEntity.setImgLocalSavePath(photoPath);
            monitorImgEntity.setId(System.currentTimeMillis());
            monitorImgEntity.setToService(0);
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);

            // The counter moves on only after the record is stored, so the next picture of the
            // same box and order gets a new name.
            detectIndex++;
            // Only monitored pictures are registered with L88LogicHandler as the attempt's non-AI
            // picture, uploaded, and sent over the websocket as a remote URL.
            if (saveMonitor) {
                L88LogicHandler.getInstance().addMonitorImg(imgName);
                L88LogicHandler.getInstance().getContainers().setNoAIPicture(imgName);
                BackendRequestHandler.uploadSorterPictureByOss(photoPath, ossObjectKey, true, false);
                //返回可访问OSS的URL 传递给websocket
                monitorRemoteUrl = OssUploadFile.getInstance().getRemoteUrl(ossObjectKey);
                WebSocketDataManager.getInstance().sendPictureData(monitorRemoteUrl);
            }
        }
        return monitorRemoteUrl;
    }


    /**
     * Uses the same naming, record and counter steps as the second branch of saveBitmap but
     * without any service check. When saveMonitor is set it uploads with the last flag true
     * instead of false. It always returns null and discards the remote URL it looks up.
     */
    public String saveBitmapBySorterPicture(Bitmap image, int boxNo, boolean saveMonitor) {
        String imgBasePath = Constants.POC_COMPRESS_DIR;
        FileUtil.createDir(imgBasePath);
        if (TextUtils.isEmpty(orderId)) {
            orderId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000;
        }
        String photoPath;
        String imgName = "box0" + boxNo + "_" + detectIndex + "_" + orderId + ".jpg";
        photoPath = imgBasePath + File.separator + imgName;

        FileUtil.saveBitmapKR(photoPath, image);
        RvmLogger.i("[系统]saveBitmapBySorterPicture拍照路径: " + photoPath);
        String ossObjectKey = "poc_video" + "/" + Constants.YYY_DEVICE_ID + "/" + orderId + "/" + "picture" + "/" + imgName;
        MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
        monitorImgEntity.setOrderId(orderId);
        monitorImgEntity.setMonitorAddress("");
        monitorImgEntity.setOssObjectKey(ossObjectKey);
        monitorImgEntity.setImgLocalSavePath(photoPath);
        monitorImgEntity.setId(System.currentTimeMillis());
        monitorImgEntity.setToService(0);
        DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);

        detectIndex++;
        if (saveMonitor) {
            BackendRequestHandler.uploadSorterPictureByOss(photoPath, ossObjectKey, true, true);
            OssUploadFile.getInstance().getRemoteUrl(ossObjectKey);
        }
        return null;
    }

    /**
     * Attaches one photo to the deposit entry for boxCode, replacing any earlier image with a
     * one-element array and recording the local path. A null image array on the entry leaves it
     * unchanged, and a missing entry is only logged.
     */
    private void addAndDisplayImg(String photoPath, String photoUrl, int boxCode) {
        RubbishPostEntity rubbishPostEntity = rubbishPostEntityMap.get(boxCode);
        if (null != rubbishPostEntity) {
            if (rubbishPostEntity.getImages() != null) {
                rubbishPostEntity.setLocalPath(photoPath);
                rubbishPostEntity.setImages(new String[]{photoUrl});
                RvmLogger.i("[系统] successful add image record to box No." + boxCode);
            }
        } else {
            RvmLogger.i("[系统] without deposit record when take photo");
        }
    }


    public void snapExternalMonitorImg() {
        // The snapshot is requested from external camera 0 only while its monitor status flag is
        // on.
        if (!MonitorDisplayManager.getInstance().MONITOR_STATUS[0]) {
            return;
        }
        // The callback files the image under the order id that is current when the callback runs
        // and uses the file's own name in the remote key. It then records the image with toService
        // 0 and uploads it.
        OnvifUtil.snapShot(0, orderId, "Camera", imgPath -> {
            RvmLogger.i("[系统]外部CCTV 截图路径: " + imgPath);
            // A failed snapshot reports a null path: nothing to store or upload.
            if (TextUtils.isEmpty(imgPath)) return;
            File photoFile = new File(imgPath);
            String photoPath = imgPath;
            String ossObjectKey = "poc_video" + "/" + Constants.YYY_DEVICE_ID + "/" + orderId + "/" + "picture" + "/" + photoFile.getName();
            MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
            monitorImgEntity.setOrderId(orderId);
            monitorImgEntity.setMonitorAddress("");
            monitorImgEntity.setOssObjectKey(ossObjectKey);
            monitorImgEntity.setImgLocalSavePath(photoPath);
            monitorImgEntity.setId(System.currentTimeMillis());
            monitorImgEntity.setToService(0);
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);
            BackendRequestHandler.getInstance().uploadMonitorImgByOss(photoPath, ossObjectKey, true);
        });
    }


    /**
     * Receives the finished ticket and, for a normal deposit, the JSON array of deposit entries as
     * a string. Reprints pass an empty string instead.
     */
    public interface OnDeliveryFinalResult {
        void onDeliveryResult(AIBottlePrintEntity aiBottlePrintEntity, String resultDataStr);
    }

    /**
     * Defaults to input mode, which persists both the write-off code and the delivery record.
     */
    public void produceDeliveryResult(OnDeliveryFinalResult onDeliveryFinalResult, Context context) {
        produceDeliveryResult(onDeliveryFinalResult, context, true);
    }

    /**
     * Builds the end-of-deposit ticket and always invokes the callback, even when building fails
     * part way. In that case the entity holds only the fields set before the exception, plus the
     * serial number and bitmap. The steps are: total the entries, fall back when none has a count,
     * draw a write-off code, store records in input mode, fix the voucher id, compute the QR
     * payload, then apply the print configuration.
     */
    public void produceDeliveryResult(OnDeliveryFinalResult onDeliveryFinalResult, Context context, boolean isInputMode) {
        // Barcode-based price counting runs first unless barcode detection is disabled.
        if (!HardwareSettingHandler.disabledBarcodeDetection())
            L88LogicHandler.getInstance().countPrintPrice();
        JsonArray resultDataArray = new JsonArray();
        JsonParser jsonParser = new JsonParser();
        Gson gson = new Gson();
        StringBuilder rvnContentSb = new StringBuilder();
        // One-element array used as a mutable running total for the whole method.
        final double[] totalAmount = {0};

        List<AIBottlePrintEntity.DepositItem> depositItems = new ArrayList<>();
        int count = 0;
        // Every entry goes into the JSON result, even with count 0. Only entries with a positive
        // count add to the total, the ticket items and the QR content.
        for (RubbishPostEntity rubbishPostEntity : rubbishPostEntityMap.values()) {
            // 无投递数量也要展示
            resultDataArray.add(jsonParser.parse(gson.toJson(rubbishPostEntity)));
            if (rubbishPostEntity.getCount() > 0) {
                if (rvnContentSb.length() > 0) {
                    rvnContentSb.append(",");
                }
                double price = rubbishPostEntity.getPrice();
                totalAmount[0] = CalcUtil.add(price, totalAmount[0]);

                depositItems.add(new AIBottlePrintEntity.DepositItem(rubbishPostEntity.getTypeName(), rubbishPostEntity.getCount(), rubbishPostEntity.getPrice(), price));
                // Each content entry is boxCode:typeCode:count:cents:0, joined by commas, where
                // cents is price times 100 truncated to int. For example, box 1, type T, 5 items
                // and a total of 0.25 give 1:T:5:25:0.
                rvnContentSb.append(rubbishPostEntity.getBoxCode())
                        .append(":")
                        .append(rubbishPostEntity.getTypeCode())
                        .append(":")
                        .append(rubbishPostEntity.getCount())
                        .append(":")
                        .append((int) (price * 100))
                        .append(":")
                        .append(0);
                count++;
            }

        }
        //如果没有投递记录，则强制赋值
        if (count == 0) {
            // With configured types, a placeholder for the first type, with count 0 and its unit
            // price, is added to the JSON only. It adds no ticket item, total or QR content, and
            // it is not put into the map.
            if (rubbishTypeList != null && !rubbishTypeList.isEmpty()) {
                RubbishType rubbishType = rubbishTypeList.get(0);
                int boxCode = Integer.parseInt(rubbishType.getBox().get(0).getBoxCode());
                double price = rubbishType.getPrice();
                if (Constants.BUSINESS_DISPLAY == 0) {
                    price = CalcUtil.divide(price, 100.0); // 按美元展示
                }
                int objectCount = 0;
                String typeName = setTypeName(0, rubbishType);
                RubbishPostEntity rubbishPostEntity = new RubbishPostEntity();
                rubbishPostEntity.setBoxCode(rubbishType.getBox().get(0).getBoxCode());
                rubbishPostEntity.setLockNO(rubbishType.getComNumber());
                rubbishPostEntity.setTypeCode(rubbishType.getCode());
                rubbishPostEntity.setCount(objectCount);
                rubbishPostEntity.setImages(new String[]{});
                rubbishPostEntity.setPrice(price);
                rubbishPostEntity.setStartDeliveryTime(System.currentTimeMillis());
                rubbishPostEntity.setTypeName(typeName);
                rubbishPostEntity.setUnit(rubbishType.getUnit());
                rubbishPostEntity.setUnits(rubbishType.getUnit());
                rubbishPostEntity.setBarcode("");
                rubbishPostEntity.setOpenDoorId(System.currentTimeMillis());
                rubbishPostEntity.setNeedWeighting("y".equalsIgnoreCase(rubbishType.getBox().get(0).getTakePhotoSwitch()));
                resultDataArray.add(jsonParser.parse(gson.toJson(rubbishPostEntity)));
            } else {
                // Without configured types, the items come from accepted transaction attempts,
                // grouped by material in first-seen order. A missing material counts as P and a
                // missing fee as 0.
                Map<String, double[]> groupAggregation = new LinkedHashMap<>();
                for (Containers attempt : TransactionHandler.getInstance().getAttempts().values()) {
                    if (!"Y".equals(attempt.getAccepted())) continue;
                    String material = attempt.getMaterial() != null ? attempt.getMaterial() : "P";
                    double depositFee = attempt.getDepositFee() != null ? attempt.getDepositFee() : 0.0;

                    // [0] = item count, [1] = total deposit fee
                    groupAggregation.computeIfAbsent(material, k -> new double[]{0.0, 0.0});
                    // For example, three accepted P attempts at 0.10 each give a count of 3 and a
                    // fee sum of 0.30.
                    groupAggregation.get(material)[0] += 1;
                    groupAggregation.get(material)[1] = CalcUtil.add(groupAggregation.get(material)[1], depositFee);
                }

                for (Map.Entry<String, double[]> entry : groupAggregation.entrySet()) {
                    double amount = entry.getValue()[1];
                    // Each group sum is rounded to cents before it is added to the total, so 1.234
                    // becomes 1.23. The unit price on the item is the unrounded sum divided by the
                    // count, for example 0.30 divided by 3.
                    amount = Math.round(amount * 100) / 100.0;
                    totalAmount[0] = CalcUtil.add(totalAmount[0], amount);

                    String displayName = resolveTypeNameForPrint(entry.getKey());
                    depositItems.add(new AIBottlePrintEntity.DepositItem(
                            displayName, (int) entry.getValue()[0], entry.getValue()[1] / entry.getValue()[0], amount));
                }

            }
        }
        // The final total is rounded to two decimals the same way, so the ticket, voucher
        // generator and QR payload all see the same value.
        totalAmount[0] = Math.round(totalAmount[0] * 100) / 100.0;
        RvmLogger.i("totalAmount" + totalAmount[0]);

        AIBottlePrintEntity aiBottlePrintEntity = new AIBottlePrintEntity();
        Bitmap bitmap = null;
        try {
            // Draws up to 100 seven-digit codes and stops at the first one not yet stored. If all
            // draws collide, the error is logged and the last draw is still used.
            int maxAttempts = 100;
            int attempts = 0;
            String tempWriteOffCode = "";
            boolean isExist = false;

            while (attempts < maxAttempts) {
                tempWriteOffCode = randomDigits(7);
                isExist = DataSourceOperator.getInstance().isWriteOffCodeExist(tempWriteOffCode);
                attempts++;

                // 如果不存在，跳出循环
                if (!isExist) {
                    break;
                }
            }

            // 生成的随机码仍存在或为空
            if (isExist || TextUtils.isEmpty(tempWriteOffCode)) {
                RvmLogger.e("Unable to generate unique write-off code after " + maxAttempts + " attempts");
            }
            // 配置参数
            PrintTicketConfigEntity printTicketConfigEntity = AppConfigHandler.getInstance().getPrintTicketConfigEntity();
            String formatTime = "dd/MM/yyyy HH:mm";
            // No print config or MDY gives month-first order, DMY gives day-first, and any other
            // value gives year-month-day.
            if (printTicketConfigEntity == null || "MDY".equals(printTicketConfigEntity.getDateFormat())) {
                formatTime = "MM/dd/yyyy HH:mm";
            } else {
                if ("DMY".equals(printTicketConfigEntity.getDateFormat())) {
                    formatTime = "dd/MM/yyyy HH:mm";
                } else {
                    // YMD
                    formatTime = "yyyy-MM-dd HH:mm";
                }
            }
            String curDate = DateUtil.getCurTime("yyMMdd");
            // The ticket code is 13 characters: six date digits followed by the seven drawn
            // digits. The WriteOffEntity keeps the date and the digits separately.
            writeOffCode = curDate + tempWriteOffCode;
            printTime = DateUtil.getTimeByFormat(formatTime);

            WriteOffEntity writeOffEntity = new WriteOffEntity();
            writeOffEntity.setTime(printTime);
            writeOffEntity.setDate(curDate);
            writeOffEntity.setCode(tempWriteOffCode);

            CommonUserEntity commonUserEntity = BackendRequestHandler.getInstance().getCommonUserEntity();
            // Only input mode stores the code, so codes from non-input calls are not seen by the
            // uniqueness check.
            if (isInputMode) {
                DataSourceOperator.getInstance().insertWriteOffCodeToDb(writeOffEntity);
            }

            // A copy of all transaction attempts and monitor images is serialised as the record's
            // detail JSON.
            PostingToTomRobotsEntity postingToTomRobotsEntity = new PostingToTomRobotsEntity();
            postingToTomRobotsEntity.setContainers(new ArrayList<>(TransactionHandler.getInstance()
                    .getAttempts().values()));
            postingToTomRobotsEntity.setMonitorImg(L88LogicHandler.getInstance().getMonitorImg());
            String json = gson.toJson(postingToTomRobotsEntity);

            DeliveryRecordEntity deliveryRecordEntity = new DeliveryRecordEntity();
            deliveryRecordEntity.setDelivery_content(resultDataArray.toString());
            // The record key joins the order id, an ampersand, the device id and the full
            // write-off code.
            deliveryRecordEntity.setOrder_id(orderId + "&" + Constants.YYY_DEVICE_ID + writeOffCode);
            deliveryRecordEntity.setDate_time(printTime);
            deliveryRecordEntity.setRvmDetail(json);
            deliveryRecordEntity.setTime_mills(DateUtil.getTimestamp());
            String loginType = (commonUserEntity != null) ? commonUserEntity.getLoginType() : "";
            String loginValue = (commonUserEntity != null) ? commonUserEntity.getLoginValue() : "";
            deliveryRecordEntity.setLoginType(loginType);
            deliveryRecordEntity.setLoginValue(loginValue);
            // The token is the MD5 of loginType, loginValue and orderId joined by colons. With no
            // user, both parts are empty and the hashed text is two colons followed by the order
            // id.
            deliveryRecordEntity.setUser_token(Md5Util.getMD5Code(loginType + ":" + loginValue + ":" + orderId));
            deliveryRecordEntity.setToPostService(0);
            if (isInputMode)
                DataSourceOperator.getInstance().insertDeliveryRecordToDb(deliveryRecordEntity);

            aiBottlePrintEntity.setTotalMoney(totalAmount[0]);
            aiBottlePrintEntity.setDepositItems(depositItems);
            aiBottlePrintEntity.setPrintTime(printTime);
            aiBottlePrintEntity.setWriteOffNumberMark(writeOffCode);


            // A voucher id is produced only while L88LogicHandler.voucherId is null, by the first
            // active generator in this order. Later calls reuse the stored id as long as the field
            // stays set.
            if (Ov001VoucherIdHandler.getInstance().isActive() && L88LogicHandler.voucherId == null) {
                L88LogicHandler.voucherId = Ov001VoucherIdHandler.getInstance().generateVoucherId(orderId, totalAmount[0]);
            } else if (Ov002VoucherIdHandler.getInstance().isActive() && L88LogicHandler.voucherId == null) {
                L88LogicHandler.voucherId = Ov002VoucherIdHandler.getInstance().generateVoucherId(orderId);
            }
            LogHandler.debug("[UserOrderHandler] voucherID: " + L88LogicHandler.voucherId);
            aiBottlePrintEntity.setVoucherId(L88LogicHandler.voucherId);

            // The QR payload comes from IotAes, using the content string, the rounded total and
            // the full write-off code.
            String aes = IotAes.getWriteOffCode(rvnContentSb.toString(), totalAmount[0], writeOffCode);
            LogHandler.debug("[UserOrderHandler] set QR-Code: " + aes);
            aiBottlePrintEntity.setQrCode(aes);
            // Without print config, the ticket uses the cached logo.jpg, built-in texts and a $
            // currency symbol.
            if (printTicketConfigEntity == null) {
                String logoStatePath = Constants.BASE_CACHE_DIR + File.separator + "logo.jpg";
                bitmap = BitmapFactory.decodeFile(logoStatePath);
                aiBottlePrintEntity.setDesc("Well Done!\nThank You for Your Effects to Saving \nThe Environment.");
                aiBottlePrintEntity.setCurrencySymbol("$");
                aiBottlePrintEntity.setDesc2("Thank you use Tomrobots service!\n");
            } else {
                // The file name after the last "/" joins "printer" with a slash. An empty top logo,
                // or one without "/", names no downloaded file, so the ticket is built without it.
                String fileName = File.separator + new File(String.valueOf(printTicketConfigEntity.getTopLogo())).getName();
                String logoStatePath = Constants.BASE_CACHE_DIR + File.separator + "printer" + fileName;
                RvmLogger.i("[系统]Header Logo: " + fileName);
                File file = new File(logoStatePath);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(logoStatePath);
                }
                aiBottlePrintEntity.setDesc(printTicketConfigEntity.getTitleText() + "\n" + printTicketConfigEntity.getWelcomeText());
                aiBottlePrintEntity.setDesc2(printTicketConfigEntity.getPerorationText() + "\n");
                aiBottlePrintEntity.setSite(printTicketConfigEntity.getStation());
                // Each optional text is shown only when its flag is exactly lowercase y. Otherwise
                // an empty string is set.
                if ("y".equals(printTicketConfigEntity.getShowAddress())) {
                    aiBottlePrintEntity.setAddress(printTicketConfigEntity.getAddress());
                } else {
                    aiBottlePrintEntity.setAddress("");
                }
                if ("y".equals(printTicketConfigEntity.getAdditionalExplanatoryStatus())) {
                    aiBottlePrintEntity.setRemark(printTicketConfigEntity.getAdditionalExplanatoryText());
                } else {
                    aiBottlePrintEntity.setRemark("");
                }
                if ("y".equals(printTicketConfigEntity.getAdditionalExplanatoryStatus02())) {
                    aiBottlePrintEntity.setAdditionalExplanatoryText(printTicketConfigEntity.getAdditionalExplanatoryText02());
                } else {
                    aiBottlePrintEntity.setAdditionalExplanatoryText("");
                }
                if ("y".equals(printTicketConfigEntity.getShowBottomLogo())) {
                    // The bottom image is resolved from the top-logo setting with the same
                    // file-name rule. It is set only when that cached file exists.
                    String logoFileName = File.separator + new File(String.valueOf(printTicketConfigEntity.getTopLogo())).getName();
                    String logoPath = Constants.BASE_CACHE_DIR + File.separator + "printer" + logoFileName;
                    RvmLogger.i("[系统]Bottom Logo: " + logoFileName);
                    file = new File(logoPath);
                    if (file.exists()) {
                        aiBottlePrintEntity.setBottomBitmap(BitmapFactory.decodeFile(logoPath));
                    }
                } else {
                    aiBottlePrintEntity.setBottomBitmap(null);
                }

                aiBottlePrintEntity.setDisplayDSR("y".equals(printTicketConfigEntity.getDSR()));
                aiBottlePrintEntity.setDisplayPoint("y".equals(printTicketConfigEntity.getPoints()));

                // The deposit column header switches to the alternate text only when DSR is n and
                // points is y, both compared case-insensitively.
                String price = printTicketConfigEntity.getDepositFeeText();
                if ("n".equalsIgnoreCase(printTicketConfigEntity.getDSR()) && "y".equalsIgnoreCase(printTicketConfigEntity.getPoints())) {
                    price = printTicketConfigEntity.getDepositFeeText1();
                }
                if (!TextUtils.isEmpty(printTicketConfigEntity.getItemText())) {
                    // The header pads the item text left in 28 columns, the quantity text left in
                    // 16, and the price header right in 9. Longer texts are not cut.
                    String priceStr = String.format("%-28s%-16s%9s", printTicketConfigEntity.getItemText(),
                            printTicketConfigEntity.getQtyText(), price);
                    aiBottlePrintEntity.setItemText(priceStr);
                }

                // When device amount-display settings exist, each of the points and DSR labels is
                // set only if its setting is y. Without those settings, both labels are set.
                if (AppConfigHandler.getInstance().getDevConfigEntity() != null
                        && AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType() != null
                ) {
                    if (AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType().getPoints().equals("y"))
                        aiBottlePrintEntity.setPointsText(printTicketConfigEntity.getPointsText());

                    if (AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType().getDSR().equals("y"))
                        aiBottlePrintEntity.setDSRText(printTicketConfigEntity.getDSRText());
                } else {
                    aiBottlePrintEntity.setPointsText(printTicketConfigEntity.getPointsText());
                    aiBottlePrintEntity.setDSRText(printTicketConfigEntity.getDSRText());
                }

            }
            // The configured currency replaces the default $ only when a print config exists.
            if (printTicketConfigEntity != null) {
                aiBottlePrintEntity.setCurrencySymbol(printTicketConfigEntity.getCurrency());
            }

        } catch (Exception e) {
            // Any failure while building the ticket is only logged here, and the method carries on
            // with the partial entity.
            RvmLogger.e("生成小票信息失败" + JSON.toJSONString(e));
        }
        // The video record for this order is saved whether or not the ticket was built.
        CCTVVideoRecorder.getInstance().saveUserPocRecord(orderId);

        aiBottlePrintEntity.setSn(Constants.DEVICE_CODE);
        aiBottlePrintEntity.setBitmap(bitmap);
        onDeliveryFinalResult.onDeliveryResult(aiBottlePrintEntity, resultDataArray.toString());
    }

    /**
     * 根据重印数据生成小票
     */
    public void produceReprintResult(VoucherReprintData reprintData,
                                     OnDeliveryFinalResult onDeliveryFinalResult) {
        // Rebuilds a ticket from stored voucher data without reading or changing session state or
        // the database. Unlike produceDeliveryResult, a failure returns without calling the
        // callback.
        AIBottlePrintEntity aiBottlePrintEntity = new AIBottlePrintEntity();
        Bitmap bitmap = null;
        try {
            PrintTicketConfigEntity printTicketConfigEntity =
                    AppConfigHandler.getInstance().getPrintTicketConfigEntity();
            JsonObject typeObject = AppConfigHandler.getInstance().getViewLanguages()
                    .getLanguageContent().getRecyclingType();

            List<AIBottlePrintEntity.DepositItem> depositItems = new ArrayList<>();
            StringBuilder rvnContentSb = new StringBuilder();
            // Item names come from the recyclingType language map by type code, or else the code
            // itself. The QR content places the type code in both of the first two fields.
            for (VoucherReprintData.ReprintItem item : reprintData.items) {
                String typeName = item.typeCode;
                if (typeObject != null && typeObject.has(item.typeCode)) {
                    typeName = typeObject.get(item.typeCode).getAsString();
                }
                depositItems.add(new AIBottlePrintEntity.DepositItem(
                        typeName, item.count, item.price, item.amount));
                if (rvnContentSb.length() > 0) rvnContentSb.append(",");
                rvnContentSb.append(item.typeCode).append(":").append(item.typeCode)
                        .append(":").append(item.count).append(":")
                        .append((int) (item.amount * 100)).append(":0");
            }

            String writeOffMark = reprintData.writeOffMark;
            String writeOffCodeQr = reprintData.writeOffCode;
            // If either stored code is missing, a new 13-character code and QR payload are
            // generated. They are not saved, so each such reprint shows a different code.
            if (TextUtils.isEmpty(writeOffMark) || TextUtils.isEmpty(writeOffCodeQr)) {
                // 缺少核销码时用随机码补齐一份
                RvmLogger.i("[UserOrderHandler.produceReprintResult] archive has no write-off code "
                        + "for voucher " + reprintData.voucherId + " — generating a fresh one");
                String randomTail = randomDigits(7);
                writeOffMark = DateUtil.getCurTime("yyMMdd") + randomTail;
                writeOffCodeQr = IotAes.getWriteOffCode(rvnContentSb.toString(),
                        reprintData.totalMoney, writeOffMark);
            }

            aiBottlePrintEntity.setTotalMoney(reprintData.totalMoney);
            aiBottlePrintEntity.setDepositItems(depositItems);
            aiBottlePrintEntity.setPrintTime(reprintData.printTime);
            aiBottlePrintEntity.setWriteOffNumberMark(writeOffMark);
            aiBottlePrintEntity.setVoucherId(reprintData.voucherId);
            aiBottlePrintEntity.setQrCode(writeOffCodeQr);

            // Ticket decoration follows the same rules as produceDeliveryResult, except that a
            // missing bottom logo leaves the bottom bitmap unset.
            if (printTicketConfigEntity == null) {
                String logoStatePath = Constants.BASE_CACHE_DIR + File.separator + "logo.jpg";
                bitmap = BitmapFactory.decodeFile(logoStatePath);
                aiBottlePrintEntity.setDesc("Well Done!\nThank You for Your Effects to Saving \nThe Environment.");
                aiBottlePrintEntity.setCurrencySymbol("$");
                aiBottlePrintEntity.setDesc2("Thank you use Tomrobots service!\n");
            } else {
                String fileName = File.separator
                        + new File(String.valueOf(printTicketConfigEntity.getTopLogo())).getName();
                String logoStatePath = Constants.BASE_CACHE_DIR + File.separator + "printer" + fileName;
                File file = new File(logoStatePath);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(logoStatePath);
                }
                aiBottlePrintEntity.setDesc(printTicketConfigEntity.getTitleText() + "\n"
                        + printTicketConfigEntity.getWelcomeText());
                aiBottlePrintEntity.setDesc2(printTicketConfigEntity.getPerorationText() + "\n");
                aiBottlePrintEntity.setSite(printTicketConfigEntity.getStation());
                aiBottlePrintEntity.setAddress("y".equals(printTicketConfigEntity.getShowAddress())
                        ? printTicketConfigEntity.getAddress() : "");
                aiBottlePrintEntity.setRemark("y".equals(printTicketConfigEntity.getAdditionalExplanatoryStatus())
                        ? printTicketConfigEntity.getAdditionalExplanatoryText() : "");
                aiBottlePrintEntity.setAdditionalExplanatoryText(
                        "y".equals(printTicketConfigEntity.getAdditionalExplanatoryStatus02())
                                ? printTicketConfigEntity.getAdditionalExplanatoryText02() : "");

                if ("y".equals(printTicketConfigEntity.getShowBottomLogo())) {
                    String logoFileName = File.separator
                            + new File(String.valueOf(printTicketConfigEntity.getTopLogo())).getName();
                    String logoPath = Constants.BASE_CACHE_DIR + File.separator + "printer" + logoFileName;
                    file = new File(logoPath);
                    if (file.exists()) {
                        aiBottlePrintEntity.setBottomBitmap(BitmapFactory.decodeFile(logoPath));
                    }
                }

                aiBottlePrintEntity.setDisplayDSR("y".equals(printTicketConfigEntity.getDSR()));
                aiBottlePrintEntity.setDisplayPoint("y".equals(printTicketConfigEntity.getPoints()));

                String price = printTicketConfigEntity.getDepositFeeText();
                if ("n".equalsIgnoreCase(printTicketConfigEntity.getDSR())
                        && "y".equalsIgnoreCase(printTicketConfigEntity.getPoints())) {
                    price = printTicketConfigEntity.getDepositFeeText1();
                }
                if (!TextUtils.isEmpty(printTicketConfigEntity.getItemText())) {
                    String priceStr = String.format("%-28s%-16s%9s",
                            printTicketConfigEntity.getItemText(),
                            printTicketConfigEntity.getQtyText(), price);
                    aiBottlePrintEntity.setItemText(priceStr);
                }

                if (AppConfigHandler.getInstance().getDevConfigEntity() != null
                        && AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType() != null) {
                    if (AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType()
                            .getPoints().equals("y")) {
                        aiBottlePrintEntity.setPointsText(printTicketConfigEntity.getPointsText());
                    }
                    if (AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType()
                            .getDSR().equals("y")) {
                        aiBottlePrintEntity.setDSRText(printTicketConfigEntity.getDSRText());
                    }
                } else {
                    aiBottlePrintEntity.setPointsText(printTicketConfigEntity.getPointsText());
                    aiBottlePrintEntity.setDSRText(printTicketConfigEntity.getDSRText());
                }

                aiBottlePrintEntity.setCurrencySymbol(printTicketConfigEntity.getCurrency());
            }
        } catch (Exception e) {
            RvmLogger.e("[UserOrderHandler] produceReprintResult failed: " + e.getMessage());
            return;
        }

        aiBottlePrintEntity.setSn(Constants.DEVICE_CODE);
        aiBottlePrintEntity.setBitmap(bitmap);

        // 重印场景结果数据传空字符串
        onDeliveryFinalResult.onDeliveryResult(aiBottlePrintEntity, "");
    }

    /**
     * 重印场景的凭证数据
     */
    public static class VoucherReprintData {
        /**
         * Plain holder filled by fromPostingEntity or by the caller. items defaults to an empty
         * list, so a reprint without items prints no item lines.
         */
        public String voucherId;
        public String printTime;
        public String writeOffCode;
        public String writeOffMark;
        public double totalMoney;
        public List<ReprintItem> items = new ArrayList<>();

        public static class ReprintItem {
            /**
             * One group of accepted containers: price is the fee of the first container in the
             * group, and amount is the sum of all fees in it.
             */
            public String typeCode;
            public int count;
            public double price;
            public double amount;
        }

        /** 从 PostingEntity 推导出 items，按 containers.typeCode 聚合已接收的容器。
         *
         *  @param timeFormat 打印时间格式
         */
        public static VoucherReprintData fromPostingEntity(PostingEntity postingEntity, String timeFormat) {
            // Copies the voucher id and amount (0 when missing), formats the print time, and
            // groups accepted containers by type code in first-seen order. Both write-off codes
            // stay null, so produceReprintResult generates fresh ones for data built here.
            VoucherReprintData data = new VoucherReprintData();
            data.voucherId = postingEntity.getVoucherId();
            data.totalMoney = postingEntity.getVoucherAmount() != null
                    ? postingEntity.getVoucherAmount() : 0.0;
            // 打印时间优先用 ReceiptIssuedTime（秒级时间戳）转换，缺失时回落到当前时间
            if (postingEntity.getReceiptIssuedTime() != null && postingEntity.getReceiptIssuedTime() > 0) {
                // The issued time is in seconds and is multiplied by 1000 to get the millisecond
                // value Date expects. A missing or non-positive time falls back to now.
                data.printTime = DateUtil.getTimeByFormat(timeFormat,
                        new Date(postingEntity.getReceiptIssuedTime() * 1000L));
            } else {
                data.printTime = DateUtil.getTimeByFormat(timeFormat);
            }
            Map<String, ReprintItem> grouped = new LinkedHashMap<>();
            if (postingEntity.getContainers() != null) {
                for (Containers container : postingEntity.getContainers()) {
                    if (!"Y".equals(container.getAccepted())) continue;
                    // Containers without a type code are grouped under UNKNOWN, and missing fees
                    // count as 0.
                    String key = container.getTypeCode() != null ? container.getTypeCode() : "UNKNOWN";
                    double unit = container.getDepositFee() != null ? container.getDepositFee() : 0.0;
                    ReprintItem item = grouped.computeIfAbsent(key, k -> {
                        ReprintItem r = new ReprintItem();
                        r.typeCode = k;
                        r.price = unit;
                        return r;
                    });
                    // For example, two accepted containers of type T with fees 0.10 and 0.15 give
                    // count 2, price 0.10 and amount 0.25.
                    item.count += 1;
                    item.amount = CalcUtil.add(item.amount, unit);
                }
            }
            data.items = new ArrayList<>(grouped.values());
            return data;
        }
    }

    /**
     * Ends the session: the next getOrderId call creates a new id, and both the in-memory entries
     * and all stored post-entity rows are removed. recordId, detectIndex and rubbishTypeList are
     * kept.
     */
    public void clearUserData() {
        orderId = "";
        rubbishPostEntityMap.clear();
        writeOffCode = "";
        DataSourceOperator.getInstance().getRubbishPostEntityDao().deleteAll();
    }

    /**
     * Builds a signed URL. The seven values formatted into the sigin_str resource are signed with
     * HMAC-SHA256 under the configured secret key. The signature then fills the last of nine
     * placeholders in the carbon_wallet resource.
     */
    public String getCarbonWalletQRCode(Context context) {
        Object params[] = new Object[9];
        Object values[] = new Object[7];
        // The item total is the bottle count plus the can count, and the same number goes into
        // both the signed string and the URL.
        int total = TransactionHandler.getInstance().getCountBottle() + TransactionHandler.getInstance().getCountCan();
        // The nonce always has six digits: Math.random in [0,1) scaled to [1,10) and multiplied by
        // 100000 gives 100000 to 999999.
        int nonce = (int) ((Math.random() * 9 + 1) * 100000);
        long bx_time = System.currentTimeMillis() / 1000;
        String sign_str = context.getString(R.string.sigin_str);
        values[0] = HttpUrls.campaignId;
        values[1] = HttpUrls.storeID;
        values[2] = HttpUrls.itemName;
        values[3] = total;
        values[4] = orderId;
        values[5] = nonce;
        values[6] = bx_time;
        // The order of values must match the placeholders in sigin_str, because String.format
        // fills them in sequence.
        String signParams = String.format(sign_str, values);
        RvmLogger.i("[系统]Carbon Wallet Raw params: " + signParams);
        String sign = HMACSHA256.hmacSha256(HttpUrls.secretKey, signParams);
        RvmLogger.i("[系统]Carbon Wallet Sign: " + sign);

        String carbon_wallet = context.getString(R.string.carbon_wallet);
        params[0] = HttpUrls.TR_HOST_ADDRESS;
        params[1] = HttpUrls.campaignId;
        params[2] = HttpUrls.storeID;
        params[3] = "Beverage Cartons";
        params[4] = total;
        params[5] = orderId;
        params[6] = nonce;
        params[7] = bx_time;
        params[8] = sign;
        // Nonce, time and order id must be the same values used in the signed string, or the
        // signature would not match them.
        String url = String.format(carbon_wallet, params);
        RvmLogger.i("[系统]Carbon Wallet QR: " + url);
        return url;
    }
}
