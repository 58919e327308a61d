/*
 * Keeps the latest live state of the machine (picture, weight and barcode, deposit totals, status
 * and login texts, light-eye flags) and sends each change as a JSON UploadLiveData message tagged
 * with a LiveDataSubType name. Every send method first caches its arguments in fields, then builds
 * an entity from them plus related cached values, serialises it with JsonConvertUtil and passes it
 * to sendToServer. sendToServer writes to the WebSocket only while the heartbeat flag is normal,
 * but posts the same JSON on the EventBus either way. initSendToServer replays all cached values
 * so a receiver ends up with the full current state.
 */
package caltevex.velrabex.base.websocket.core;

import com.torlarex.data.entity.LightEyeEntity;
import com.torlarex.data.entity.LightEyeSensorEntity;
import com.torlarex.data.entity.PictureEntity;
import com.torlarex.data.entity.ReceiveItemEntity;
import com.torlarex.data.entity.ReceiveRejectPointEntity;
import com.torlarex.data.entity.StatusTextEntity;
import com.torlarex.data.entity.UploadLiveData;
import com.torlarex.data.entity.WeightBarcodeEntity;
import com.torlarex.data.log.DataLog;

import java.util.List;

import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.JsonConvertUtil;
import caltevex.velrabex.base.websocket.WebSocketHelper;

import org.greenrobot.eventbus.EventBus;

public class WebSocketDataManager {

    /**
     * Lazy-holder singleton: the JVM initialises Holder, and so creates the single instance, on
     * the first getInstance call.
     */
    private static final class Holder {
        static final WebSocketDataManager handler = new WebSocketDataManager();
    }

    public static WebSocketDataManager getInstance() {
        return Holder.handler;
    }

    /**
     * 直播数据分类 ----  子类型
     */
    public enum LiveDataSubType {
        /**
         * 图片
         */
        picture,

        /**称重及条码*/
        weightAndBarcode,

        /**投递信息*/
        depositInfo,

        /**灯眼状态*/
        lightEyeStatus,

        /**当前显示状态*/
        proccingStatusInfo
    }

    private List<LightEyeEntity> lightEyeSensor;

    private String picture;
    public void sendPictureData(String picture) {
        this.picture = picture;
        PictureEntity pictureEntity = new PictureEntity(picture);
        UploadLiveData<PictureEntity> data = new UploadLiveData<>(LiveDataSubType.picture.name(), pictureEntity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }
    /**
     * Last light-eye reading as four 0/1 flags; stays null until sendLightEyeSensorData runs,
     * which is how initSendToServer decides whether to resend it.
     */
    private int []lastLightSensors;

    /**
     * Packs the booleans in reverse order, right at index 0 up to front at index 3, so front=true
     * with the rest false gives [0,0,0,1]; a fresh array is allocated on each call.
     */
    public void sendLightEyeSensorData(boolean front,boolean back,boolean left,boolean right) {
        lastLightSensors = new int[4];
        lastLightSensors[3] = front ? 1:0;
        lastLightSensors[2] = back ? 1:0;
        lastLightSensors[1] = left ? 1:0;
        lastLightSensors[0] = right ? 1:0;
        LightEyeSensorEntity pictureEntity = new LightEyeSensorEntity(lastLightSensors);
        UploadLiveData<LightEyeSensorEntity> data = new UploadLiveData<>(LiveDataSubType.lightEyeStatus.name(), pictureEntity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }
    /**
     * Title, content, status and page are shared by the four status senders, and each of them
     * sends all of these together, so changing one resends the others unchanged.
     */
    private String title;
    private String content;
    private Integer status;
    private Integer currentPage;

    private String barcode;
    /**
     * Weight and barcode travel in one weightAndBarcode message, so the new weight is paired with
     * the last cached barcode: after sendBarcodeEntityData("A"), a call with 250 sends weight 250
     * and barcode A.
     */
    public void sendWeightEntityData(int weight) {
        this.weight = weight;
        WeightBarcodeEntity entity = new WeightBarcodeEntity(weight,barcode);
        UploadLiveData<WeightBarcodeEntity> data = new UploadLiveData<>(LiveDataSubType.weightAndBarcode.name(), entity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }

    private int weight;
    /**
     * Mirror of sendWeightEntityData: the new barcode goes out with the last cached weight, which
     * is 0 until a weight has been sent.
     */
    public void sendBarcodeEntityData(String barcode) {
        this.barcode = barcode;
        WeightBarcodeEntity entity = new WeightBarcodeEntity(weight,barcode);
        UploadLiveData<WeightBarcodeEntity> data = new UploadLiveData<>(LiveDataSubType.weightAndBarcode.name(), entity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }

    List<ReceiveItemEntity> receiveItems;
    int rejectCount;
    double point;
    String rejectName;
    double amount;
    String currencySymbol;
    public void sendReceiveRejectPointData(List<ReceiveItemEntity> receiveItems, int rejectCount, double point, String rejectName,String currencySymbol,double amount) {
        this.receiveItems = receiveItems;
        this.rejectCount = rejectCount;
        this.point = point;
        this.rejectName = rejectName;
        this.amount = amount;
        this.currencySymbol = currencySymbol;
        ReceiveRejectPointEntity entity = new ReceiveRejectPointEntity(receiveItems, rejectCount, point, rejectName,currencySymbol,amount);
        UploadLiveData<ReceiveRejectPointEntity> data = new UploadLiveData<>(LiveDataSubType.depositInfo.name(), entity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }

    /**
     * WebSocket 发送数据
     */

    private void sendToServer(String jsonStr) {
        // Socket sending needs both a non-empty payload and a normal heartbeat; when the heartbeat
        // is not normal the message is dropped, not queued.
        if (!jsonStr.isEmpty() && HeartbeatManager.isHeartbeatNormal) {
            DataLog.get().i("sendToServer" + jsonStr);
            WebSocketHelper.getInstance().send(jsonStr);
        }
        // Local listeners receive every non-empty payload as RVM_MACHINE_DATA even when the socket
        // send was skipped.
        if(!jsonStr.isEmpty()) EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.RVM_MACHINE_DATA, jsonStr));
    }

    /**
     * Resends the cached values in a fixed order; values never set go out with their defaults,
     * null for strings and 0 for numbers.
     */
    public void initSendToServer() {
        sendPictureData(picture);
        sendWeightEntityData(weight);
        sendBarcodeEntityData(barcode);
        sendReceiveRejectPointData(receiveItems,rejectCount,point,rejectName,currencySymbol,amount);
        // Content and then title each send a complete status entity, so the second message already
        // carries both.
        sendStatusContentData(content,status,currentPage);
        sendStatusTitleData(title,status,currentPage);
        // The light-eye message is rebuilt from the cached array because sendLightEyeSensorData
        // needs the four booleans; it is skipped when no reading has arrived yet.
        if (lastLightSensors!=null){
            LightEyeSensorEntity pictureEntity = new LightEyeSensorEntity(lastLightSensors);
            UploadLiveData<LightEyeSensorEntity> data = new UploadLiveData<>(LiveDataSubType.lightEyeStatus.name(), pictureEntity);
            String jsonStr = JsonConvertUtil.toJson(data);
            sendToServer(jsonStr);
        }
        sendLoginTextData(qrCodeText,mobileText,anonyouslyText,logo,donationModel,printReceipts,swipeCard);
    }


    public void sendStatusTitleData(String title, Integer status, Integer currentPage) {
        this.title = title;
        this.status = status;
        this.currentPage = currentPage;
        // The new title is combined with the cached content and login texts, so every
        // proccingStatusInfo message is a full snapshot.
        StatusTextEntity entity = new StatusTextEntity(title, content,status,currentPage,qrCodeText,mobileText,anonyouslyText,logo,donationModel,printReceipts,swipeCard);
        UploadLiveData<StatusTextEntity> data = new UploadLiveData<>(LiveDataSubType.proccingStatusInfo.name(), entity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }

    public void sendStatusContentData(String content, Integer status, Integer currentPage) {
        this.content = content;
        this.status = status;
        this.currentPage = currentPage;
        StatusTextEntity entity = new StatusTextEntity(title, content,status,currentPage,qrCodeText,mobileText,anonyouslyText,logo,donationModel,printReceipts,swipeCard);
        UploadLiveData<StatusTextEntity> data = new UploadLiveData<>(LiveDataSubType.proccingStatusInfo.name(), entity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }

    /**
     * Updates only status and page, keeping the cached title and content.
     */
    public void sendTextStatusData( Integer status, Integer currentPage) {
        this.status = status;
        this.currentPage = currentPage;
        StatusTextEntity entity = new StatusTextEntity(title, content,status,currentPage,qrCodeText,mobileText,anonyouslyText,logo,donationModel,printReceipts,swipeCard);
        UploadLiveData<StatusTextEntity> data = new UploadLiveData<>(LiveDataSubType.proccingStatusInfo.name(), entity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }

    private String qrCodeText;
    private String mobileText;
    private String anonyouslyText;
    private String logo;
    private String donationModel;
    private String printReceipts;
    private String swipeCard;
    /**
     * Login texts live in the same status snapshot, so they are also resent whenever title,
     * content or status changes.
     */
    public void sendLoginTextData(String qrCodeText, String mobileText, String anonyouslyText, String logo,String donationModel,String printReceipts,String swipeCard) {
        this.qrCodeText = qrCodeText;
        this.mobileText = mobileText;
        this.anonyouslyText = anonyouslyText;
        this.logo = logo;
        this.donationModel = donationModel;
        this.printReceipts = printReceipts;
        this.swipeCard = swipeCard;
        StatusTextEntity entity = new StatusTextEntity(title, content,status,currentPage,qrCodeText,mobileText,anonyouslyText,logo,donationModel,printReceipts,swipeCard);
        UploadLiveData<StatusTextEntity> data = new UploadLiveData<>(LiveDataSubType.proccingStatusInfo.name(), entity);
        String jsonStr = JsonConvertUtil.toJson(data);
        sendToServer(jsonStr);
    }
}
