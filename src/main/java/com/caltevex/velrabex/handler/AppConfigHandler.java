/*
 * Holds the machine's active device configuration as a process-wide singleton and turns it into
 * the values the rest of the app reads: bin fill levels, check toggles, login styles, motor
 * speeds, printer and camera types, and the selected display language. setDevConfigEntity is the
 * entry point. It sorts the languages, caches the hardware, cleaner and carbon wallet sections,
 * copies derived values into shared constants and the local serial-port config, and starts the
 * conveyor setup, cleaner file downloads and audio downloads. Distance readings go through
 * calculateFillLevel, which stores a percentage per bin and then locks or unlocks the machine for
 * a full bin through the logic handler. The text helpers pick localised status titles and messages
 * from the selected language, fall back to caller-supplied or English text, play matching audio
 * and send every shown string over the websocket.
 */
package com.caltevex.velrabex.handler;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.RequestManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.logger.LoggerConfig;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.service.AudioPlayer;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.HttpUrls;
import caltevex.velrabex.base.http.glide.GlideApp;
import caltevex.velrabex.base.utils.Mp4Downloader;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.base.utils.Utils;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * APP配置文件
 */
public class AppConfigHandler {

    /**
     * Shared status value sent with every status title and content message that is mirrored over
     * the websocket; it is static and public, so every caller reads and changes the same value.
     */
    public static Integer textStatus=0;



    //初始化是否完成,在这里等待处理一些首页数据
    private Boolean isFinishInit = false;

    /**
     * Becomes true at the end of getAiStatus in both the AI and the non-AI branch, before any
     * background AI initialisation or barcode save has finished.
     */
    public Boolean getFinishInit() {
        return isFinishInit;
    }

    public void setFinishInit(Boolean finishInit) {
        isFinishInit = finishInit;
    }

    /**
     * Glide request manager bound to the context last passed to setDevConfigEntity;
     * displayLanSItems loads flag logos through it, so a config must have been set before icons
     * can be shown.
     */
    private RequestManager mGlideRequestManager;

    /**
     * Hardware section of the last loaded config; the getters below re-derive their cached values
     * from it on each call while it is non-null.
     */
    private DevConfigEntity.HardwareSetting hardwareSetting;

    private DevConfigEntity.CleanerSetting cleanerSetting;
    private PrintTicketConfigEntity printTicketConfigEntity;
    /**
     * Comma-joined language names, rebuilt only when setDevConfigEntity selects the first language
     * by default.
     */
    private String lanSConfig;
    /**
     * Only refreshed by getDeviceBoxTypeS; calculateFillLevel reads the box list from
     * devConfigEntity directly and logs this field as it was last refreshed, which may be null.
     */
    private List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS;//设置的多箱高度
    /**
     * Last non-null config passed to setDevConfigEntity; it stays null until then, and most
     * readers check for that before using it.
     */
    private DevConfigEntity devConfigEntity;
    private Context mContext;
    /**
     * Version string of the loaded config, replaced on every setDevConfigEntity call, including
     * language switches.
     */
    private String deviceAppConfigVersion;
    /**
     * Null until a config with at least one language is loaded; while it is null, setStatusText
     * and setMessageHint use built-in or caller-supplied text.
     */
    private DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages;//选中的语言
    /**
     * Index 0 holds the fill percentage of box position 1 and index 1 that of position 2; both
     * start at 0, so no bin counts as full before a reading arrives.
     */
    private int[] binFillLevelS = new int[]{0, 0};//容器满度


    /**
     * Carbon wallet section of the config; when present, setDevConfigEntity uses it to set the
     * campaign id and to request the wallet config.
     */
    private DevConfigEntity.CarbonWallet carbonWallet;

    /**
     * Sends the title over the websocket with the shared status value and current page before
     * putting it on the view, so the remote display and the local view get the same string.
     */
    private void textViewSetText(TextView textView,String text){
        WebSocketDataManager.getInstance().sendStatusTitleData(text,textStatus,ClientConstant.CUR_PAGE);
        textView.setText(text);
    }
    /**
     * Maps a status key to a localised title, and related keys share one title: reject1 to
     * reject11 all show the Reject title. An empty localised string falls back to the English word
     * written in each case, and an unknown key is shown exactly as passed.
     */
    public void setStatusText(TextView textView, String  statusKey){
        // Without a selected language the key itself is shown with its first letter upper-cased,
        // so wellDone becomes WellDone rather than Well Done.
        if(viewLanguages==null){
            String titleText = StringUtils.capitalize(statusKey);
            textViewSetText(textView,titleText);
            return;
        }
        // The selected language is expected to carry title texts; only the individual strings are
        // checked for emptiness.
        DevConfigEntity.AppViewConfig.ViewLanguages.LanguageContent.StatusTitleText statusTitleText = viewLanguages.getLanguageContent().getStatusTitleText();
        switch (statusKey) {
            case "welcome":
                if(TextUtils.isEmpty(statusTitleText.getWelcome())){
                    textViewSetText(textView,"Welcome");
                }else{
                    textViewSetText(textView,statusTitleText.getWelcome());
                }
                break;
            case "printing":
                if(TextUtils.isEmpty(statusTitleText.getPrinting())){
                    textViewSetText(textView,"Printing");
                }else{
                    textViewSetText(textView,statusTitleText.getPrinting());
                }
                break;
            case "wellDone":
                if(TextUtils.isEmpty(statusTitleText.getWellDone())){
                    textViewSetText(textView,"Well Done");
                }else{
                    textViewSetText(textView,statusTitleText.getWellDone());
                }
                break;
            case "ready":
                if(TextUtils.isEmpty(statusTitleText.getReady())){
                    textViewSetText(textView,"Ready");
                }else{
                    textViewSetText(textView,statusTitleText.getReady());
                }
                break;
            // Both danger keys share one Danger title, while setMessageHint gives each of them its
            // own message and audio.
            case "danger1":
            case "danger2":
                if(TextUtils.isEmpty(statusTitleText.getDanger())){
                    textViewSetText(textView,"Danger");
                }else{
                    textViewSetText(textView,statusTitleText.getDanger());
                }
                break;
            case "warning":
            case "warning4":
            case "warning5":
            case "warning6":
            case "warning7":
            case "warning8":
            case "warning9":
            // reject12 is grouped with the warnings here, not with the other reject keys.
            case "reject12":
                if(TextUtils.isEmpty(statusTitleText.getWarning())){
                    textViewSetText(textView,"Warning");
                }else{
                    textViewSetText(textView,statusTitleText.getWarning());
                }
                break;
            case "full":
                if(TextUtils.isEmpty(statusTitleText.getFull())){
                    textViewSetText(textView,"Full");
                }else{
                    textViewSetText(textView,statusTitleText.getFull());
                }
                break;
            // Loading steps and processing steps all show the same Processing title.
            case "loading1":
            case "loading2":
            case "loading3":
            case "loading4":
            case "loading5":
            case "processing":
            case "processing1":
            case "processing2":
                if(TextUtils.isEmpty(statusTitleText.getProcessing())){
                    textViewSetText(textView,"Processing");
                }else{
                    textViewSetText(textView,statusTitleText.getProcessing());
                }
                break;
            case "reject1":
            case "reject2":
            case "reject3":
            case "reject4":
            case "reject5":
            case "reject6":
            case "reject7":
            case "reject8":
            case "reject9":
            case "reject10":
            case "reject11":
                if(TextUtils.isEmpty(statusTitleText.getReject())){
                    textViewSetText(textView,"Reject");
                }else{
                    textViewSetText(textView,statusTitleText.getReject());
                }
                break;
            // The English fallback for disabled is Disable, not Disabled.
            case "disabled":
                if(TextUtils.isEmpty(statusTitleText.getDisabled())){
                    textViewSetText(textView,"Disable");
                }else{
                    textViewSetText(textView,statusTitleText.getDisabled());
                }
                break;
            case "maintenance":
                if(TextUtils.isEmpty(statusTitleText.getMaintenance())){
                    textViewSetText(textView,"Maintenance");
                }else{
                    textViewSetText(textView,statusTitleText.getMaintenance());
                }
                break;
            case "fault":
            case "fault2":
            case "fault3":
            case "fault4":
            case "fault5":
                if(TextUtils.isEmpty(statusTitleText.getFault())){
                    textViewSetText(textView,"Fault");
                }else{
                    textViewSetText(textView,statusTitleText.getFault());
                }
                break;
            // Any key not listed above is shown as the raw key string, even when a language is
            // selected.
            default:
                textViewSetText(textView,statusKey);
                break;
        }
    }
    /**
     * 计算装满百分比
     *
     * @param height 探头到箱内物体的距离 单位mm
     */
    public void calculateFillLevel(int boxPosition, int height) {

        // Logs the raw reading and the number of configured boxes, using 0 when no config is
        // loaded yet.
        RvmLogger.i("[AppConfigHandler.calculateFillLevel] boxPosition："+boxPosition+" height："+height+" devConfigEntity.size："+(devConfigEntity == null ? 0 : devConfigEntity.getDeviceBoxType().size()));
        // Marks the left distance check (position 1) or the right one (any other position) as
        // answered before any config check, so the init sequence counts the sensor as replied even
        // if the reading is then dropped.
        if(boxPosition==1) {
            L88InitHandler.getInstance().setCheckLeftDistanceStatus(true);
        }else{
            L88InitHandler.getInstance().setCheckRightDistanceStatus(true);
        }
        // Without a config there are no probe or bin heights, so the reading is dropped and the
        // stored fill levels stay unchanged.
        if (devConfigEntity == null) {
            return;
        }

        // Positions are 1-based; a reading for a box that is not configured, such as position 2
        // with a single-box config, is ignored.
        if(devConfigEntity.getDeviceBoxType().size() < boxPosition){
            return;
        }
        int showHeight = devConfigEntity.getDeviceBoxType().get(boxPosition - 1).getProbeHeight();//设置上传的探头安装的高度
        int binHeight = devConfigEntity.getDeviceBoxType().get(boxPosition - 1).getBoxHeight();//箱子的高度，展示满度用
        // Config heights are multiplied by 10 to match the millimetre reading. Fill = (probe
        // height − reading) × 100 / bin height, clamped at 0 and truncated by integer division.
        // Example: probe height 120, bin height 100 and reading 700 give (1200 − 700) × 100 / 1000
        // = 50 %. A reading above 1200 gives 0 %, and a reading of 100 gives 110 %, so values
        // above 100 can occur.
        int fill = Math.max((showHeight*10-height)*100, 0)/(binHeight*10);//计算满度
        binFillLevelS[boxPosition - 1] = fill;
        RvmLogger.i("[AppConfigHandler.calculateFillLevel] Overflow: "+fill+"%"+" Installation height："+showHeight+" Bin height："+binHeight+" set height:"+JSON.toJSONString(deviceBoxTypeS));

        // Uploads the reading divided by 10 and truncated, so 705 is sent as 70; the box position
        // is sent as text.
        HttpMethods.getInstance().uploadBoxDistance(boxPosition+"",height/10);

        // This local list shadows the field of the same name; the field itself is not updated
        // here.
        List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS = devConfigEntity.getDeviceBoxType();

        // With one box only box 1 decides, and with two boxes either full box is enough. Any other
        // box count leaves the lock state, fault code and device status untouched.
        if (deviceBoxTypeS.size() == 1) {
            // Full: sets the FULL fault code, reports other-device status 8 as false, and then
            // locks or defers as lockMachineForFull decides.
            if (isBin1Full()) {
                L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.FULL);
                L88CheckStatusHandler.getInstance().setOtherDevStatus(8,false);

                lockMachineForFull();
            } else {
                // Not full: reports status 8 as true and releases only a lock that was taken for a
                // full bin; the fault code is not reset here.
                L88CheckStatusHandler.getInstance().setOtherDevStatus(8,true);

                unlockMachineForFull();
            }
        } else if (deviceBoxTypeS.size() == 2) {
            if (isBin1Full()|| isBin2Full()) {
                L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.FULL);
                L88CheckStatusHandler.getInstance().setOtherDevStatus(8,false);
                lockMachineForFull();
            } else {
                L88CheckStatusHandler.getInstance().setOtherDevStatus(8,true);
                unlockMachineForFull();
            }

        }

    }

    // Bin full: the distance poll is always (re)started. While a receipt is
    // still pending the lock is deferred; during a running deposit the
    // transaction is ended instead of locking; otherwise the machine is locked.
    private void lockMachineForFull() {
        // Polling starts before the deferral checks, so fill readings keep arriving even when no
        // lock is applied right now.
        L88CheckStatusHandler.getInstance().startDistancePolling();
        // Order matters: the pending-receipt case is tested first and applies only when no bottle
        // is being detected, so a running deposit always reaches the next branch.
        if (!L88LogicHandler.getInstance().isBottleDetecting() && L88LogicHandler.getInstance().isFinishingDeposit()) {
            RvmLogger.i("[AppConfigHandler.lockMachineForFull] bin full while the receipt is still pending (workflow "
                    + ClientConstant.currentWorkFlow + ") — lock deferred until the start screen returns");
            return;
        }
        if (L88LogicHandler.getInstance().isBottleDetecting()) {
            RvmLogger.i("[AppConfigHandler.lockMachineForFull] bin full during a running deposit — lock deferred, ending the transaction instead (locking here would freeze the state machine)");
            // Returns without locking; ending the transaction is left to the logic handler.
            L88LogicHandler.getInstance().endTransactionOnFullBin();
            return;
        }
        // Locks with the FULL_BIN reason, which unlockMachineForFull later removes by the same
        // reason without touching other lock reasons.
        L88LogicHandler.getInstance().lockMachine(com.caltevex.velrabex.handler.logic.MachineLockState.Reason.FULL_BIN);
    }

    private void unlockMachineForFull() {
        // Does nothing unless a FULL_BIN lock exists, so repeated non-full readings cause no
        // events and no workflow changes.
        if (!L88LogicHandler.getInstance().hasLockReason(MachineLockState.Reason.FULL_BIN)) return;
        L88LogicHandler.getInstance().unlockMachine(MachineLockState.Reason.FULL_BIN);
        if (L88LogicHandler.getInstance().isLockMachine()) {
            // Another lock reason is still active: show the fault belonging to it.
            ClientConstant.MACHINE_FAULT_CODE = L88LogicHandler.getInstance().faultForActiveLock();
            return;
        }
        // The unlock event, with argument 0, is posted and the workflow reset to WELCOME only when
        // no lock reason remains after removing FULL_BIN.
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 0));
        L88LogicHandler.getInstance().setWorkFlow("[AppConfigHandler.unlockMachineForFull]", ClientConstant.WorkFlow.WELCOME);
    }

    /**
     * Higher of the two stored percentages, used as the format argument of the full-bin message;
     * for 85 and 40 it returns 85.
     */
    public int maxBinFull() {
        return Math.max(binFillLevelS[0], binFillLevelS[1]);
    }

    /**
     * boxIndex is 0-based, unlike the 1-based box position passed to calculateFillLevel.
     */
    public int getBinFillLevelS(int boxIndex) {
        return binFillLevelS[boxIndex];
    }

    /**
     * An ignored left bin never counts as full. Otherwise the first box's fill value is the
     * threshold, with 100 % used when no boxes are configured or no device config is loaded yet.
     */
    public boolean isBin1Full(){
        // Reads only the stored percentage and takes no new reading. The test is inclusive: with a
        // fill value of 90, a stored 90 already counts as full.
        if(ThrMachineInfo.ignoreBinLeft)return false;
        if (devConfigEntity != null && devConfigEntity.getDeviceBoxType().size()>0){
            return binFillLevelS[0] >= devConfigEntity.getDeviceBoxType().get(0).getFillValue();
        }else {
            return binFillLevelS[0] >= 100;
        }
    }

    /**
     * Mirrors isBin1Full for index 1, using the second box's fill value only when at least two
     * boxes are configured and 100 % otherwise.
     */
    public boolean isBin2Full(){
        if (ThrMachineInfo.ignoreBinRight)return false;
        if (devConfigEntity != null && devConfigEntity.getDeviceBoxType().size()>1){
            return binFillLevelS[1] >= devConfigEntity.getDeviceBoxType().get(1).getFillValue();
        }else {
            return binFillLevelS[1] >= 100;
        }
    }
    /**
     * True when either bin counts as full, whatever the number of configured boxes;
     * calculateFillLevel applies its own per-count rule instead of calling this.
     */
    public boolean isBinFull(){
        return isBin1Full() || isBin2Full();
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, so the single instance
     * is created lazily and only once.
     */
    private static final class AppConfigHandlerHolder {
        static final AppConfigHandler appConfigHandler = new AppConfigHandler();
    }

    public static AppConfigHandler getInstance() {
        return AppConfigHandlerHolder.appConfigHandler;
    }

    /**
     * Returns the live array, not a copy, so writes through it change the stored fill levels.
     */
    public int[] getBinFillLevelS() {
        return binFillLevelS;
    }

    /**
     * Replaces the array reference; calculateFillLevel, maxBinFull and the isBin checks index 0
     * and 1, so the new array needs at least two entries.
     */
    public void setBinFillLevelS(int[] binFillLevelS) {
        this.binFillLevelS = binFillLevelS;
    }

    /**
     * 设置清洗配 信息
     *
     * @param cleanerSetting 清洗配置信息
     */
    public void setCleanerSetting(DevConfigEntity.CleanerSetting cleanerSetting) {
        this.cleanerSetting = cleanerSetting;
    }
    public DevConfigEntity.CleanerSetting getCleanerSetting() {
        return cleanerSetting;
    }

    /**
     * Replaces the whole flag array; a later setDevConfigEntity with a hardware section overwrites
     * its four entries in place.
     */
    public void setCheckConditions(boolean[] checkConditions) {
        this.checkConditions = checkConditions;
    }

    /**
     * Flag order is fixed: 0 weight check, 1 barcode scanner, 2 image upload, 3 AI recognition.
     * These defaults apply until a config with a hardware section is loaded.
     */
    private boolean[] checkConditions = {
            true, //称重
            true, //二维码
            true, //上传图片
            false,  //AI检测
    };

    public boolean[] getCheckConditions() {
        return checkConditions;
    }


    /**
     * Each enabled helper reads one fixed index of checkConditions.
     */
    public boolean enabledWeightCheck() {
        return isCheckConditions(0);
    }

    public boolean enabledBarcodeCheck() {
        return isCheckConditions(1);
    }

    public boolean enabledImageUpload() {
        return isCheckConditions(2);
    }

    public boolean enabledAiCheck() {
        return isCheckConditions(3);
    }

    /**
     * Shown only when the wallet section exists and its status is y, in either case.
     */
    public boolean isDisplayCarbonWallet(){
        if(carbonWallet==null)return false;
        return "y".equalsIgnoreCase(carbonWallet.getStatus());
    }
    public DevConfigEntity.CarbonWallet getCarbonWallet() {
        return carbonWallet;
    }

    /**
     * index must be 0 to 3, the length of the flag array.
     */
    public boolean isCheckConditions(int index) {
        return checkConditions[index];
    }

    /**
     * Cached CCTV type, 2 until a hardware section is available.
     */
    private int cctvType = 2;

    /**
     * 获取CCTV类型
     */
    public int getCctvType() {
        // Recomputed on every call while a hardware section exists: Onvif in any case gives 2,
        // exactly Hikvision gives 0, and any other model, null included, gives 1. The last
        // computed value is kept if the hardware section is later cleared.
        if (hardwareSetting != null) {
            cctvType = "Onvif".equalsIgnoreCase(hardwareSetting.getMonitoringModel()) ?
                    2 :
                    "Hikvision".equals(hardwareSetting.getMonitoringModel()) ? 0 : 1;
        }
        return cctvType;
    }

    /**
     * Defaults to 1 until a hardware section is read.
     */
    public int printerType = 1;

    public int getPrinterType() {
        if (hardwareSetting != null) {
            // Only a printer model of exactly Custom gives 0; every other value, null included,
            // gives 1. The field keeps its last value if the section is cleared.
            printerType = "Custom".equals(hardwareSetting.getPrinterModel()) ? 0 : 1;
        }
        return printerType;
    }



    /**
     * Defaults to 50 and is overwritten with the configured weight threshold on each call while a
     * hardware section exists, even if that value is 0.
     */
    private int bottleWeightLimitValue = 50;
    public int getBottleWeightLimitValue(){
        if(hardwareSetting != null){
            bottleWeightLimitValue = hardwareSetting.getWeightThresholdSetting();
        }
        return bottleWeightLimitValue;
    }

    /**
     * Defaults to 11; the getter returns it widened to long.
     */
    private int phoneNumberLengthSetting = 11;
    public long getPhoneNumberLengthSetting(){
        if(hardwareSetting != null){
            phoneNumberLengthSetting = hardwareSetting.getPhoneNumberLengthSetting();
        }
        return phoneNumberLengthSetting;
    }

    public DevConfigEntity.HardwareSetting getHardwareSetting() {
        return hardwareSetting;
    }

    public void setHardwareSetting(DevConfigEntity.HardwareSetting hardwareSetting) {
        this.hardwareSetting = hardwareSetting;
    }

    public String getLanSConfig() {
        return lanSConfig;
    }

    private boolean[] loginStyles = {
            false,//手机登录
            false,//公众号
            false,//扫码退瓶
    };

    public boolean[] getLoginStyles() {
        return loginStyles;
    }

    public String getDeviceAppConfigVersion() {
        return deviceAppConfigVersion;
    }

    /**
     * Refreshes the cached list from the config on each call; devConfigEntity is dereferenced
     * without a check, so a config must already be set.
     */
    public List<DevConfigEntity.DeviceBoxType> getDeviceBoxTypeS() {
        deviceBoxTypeS=devConfigEntity.getDeviceBoxType();
        return deviceBoxTypeS;
    }

    public void setLoginStyles(boolean[] loginStyles) {
        this.loginStyles = loginStyles;
    }

    public void setPrintTicketConfigEntity(PrintTicketConfigEntity printTicketConfigEntity) {
        this.printTicketConfigEntity = printTicketConfigEntity;
    }

    /**
     * A missing hardware section and a configured speed of 0 both fall back to 120.
     */
    public Integer getStartingSpeedOfMotor() {
        return hardwareSetting != null && hardwareSetting.getStartingSpeedOfMotor() != 0 ? hardwareSetting.getStartingSpeedOfMotor() : 120;
    }

    /**
     * Same rule as the starting speed, with a fallback of 200.
     */
    public Integer getSpeedAfterMotorStartup() {
        return hardwareSetting != null && hardwareSetting.getSpeedAfterMotorStartup() != 0 ? hardwareSetting.getSpeedAfterMotorStartup() : 200;
    }

    public PrintTicketConfigEntity getPrintTicketConfigEntity() {
        return printTicketConfigEntity;
    }

    //获取多语言切换内容

    /**
     * @param context           上下文
     * @param devConfigEntity   配置文件
     * @param isLanguageSwitch  是否切换了语言
     * @param isFirstLogin      是否是第一次登陆
     */
    public void setDevConfigEntity(Context context, DevConfigEntity devConfigEntity, boolean isLanguageSwitch, boolean isFirstLogin) {
        // A null config returns before any state changes, so the previously loaded config stays in
        // effect.
        if(devConfigEntity == null){
            RvmLogger.i("配置文件为空");
            return;
        }

        Gson gson = new Gson();
        // Sorting runs first and in place, so every later index into the language list, including
        // the default at index 0, refers to the sorted order. A failure is only logged, and
        // loading goes on.
        try {
            sortLanguages(devConfigEntity.getAppViewConfig().getViewLanguages());
        } catch (Exception e) {
            RvmLogger.e("排序语言列表时出错: " + gson.toJson(e));
        }

        mContext = context;
        // Glide is rebound to the given context on every load.
        mGlideRequestManager = GlideApp.with(context);

        this.devConfigEntity = devConfigEntity;
        hardwareSetting = devConfigEntity.getHardwareSetting();
        cleanerSetting = devConfigEntity.getCleanerSetting();
        // The storage tiering section is handed to its handler on every call, language switches
        // included.
        StorageTieringHandler.getInstance().applyConfig(devConfigEntity.getStorageTiering());

        RvmLogger.i("配置文件：" + gson.toJson(hardwareSetting));
        RvmLogger.i("清洁配置：" + gson.toJson(cleanerSetting));

        // Collects the non-empty cleaning step URLs in step order; with none set, an empty list is
        // still passed on for download.
        if(cleanerSetting != null){
            List<String> list = new ArrayList<>();
            if(!TextUtils.isEmpty(cleanerSetting.getCleanStep1Url())){
                list.add(cleanerSetting.getCleanStep1Url());
            }

            if(!TextUtils.isEmpty(cleanerSetting.getCleanStep2Url())){
                list.add(cleanerSetting.getCleanStep2Url());
            }

            if(!TextUtils.isEmpty(cleanerSetting.getCleanStep3Url())){
                list.add(cleanerSetting.getCleanStep3Url());
            }

            SystemFuncHandler.getInstance().downloadCleanerFile(list);

        }
        // Conveyor speeds and audio downloads run only on a real config load, not when the call is
        // a language switch.
        if (!isLanguageSwitch) {     //设置传送带电机转速，从启动速度到启动后速度均分
            int[] list = new int[5];

            // The five speeds go from the after-start speed at index 0 to the starting speed at
            // index 4, with the three intermediate values from the helper placed in reverse order.
            // With no hardware section the two ends are 200 and 120.
            int[] nums = Utils.getThreeDividedInts(getStartingSpeedOfMotor(), getSpeedAfterMotorStartup());
            list[0] = getSpeedAfterMotorStartup();
            list[1] = nums[2];
            list[2] = nums[1];
            list[3] = nums[0];
            list[4] = getStartingSpeedOfMotor();

            // The static speed list is set at once, while the write to the device waits on the
            // pool until Modbus is ready.
            L88MotorHandler.conveyorList = list;
            //等待Modbus就绪后再发送传送带速度配置
            ThreadManager.getThreadPollProxy().execute(() -> {
                // The end speeds are read again when the task runs, while the three middle values
                // are the ones computed above.
                L88MotorHandler.getInstance().runWhenModbusReady(60000, () ->
                        L88MotorHandler.getInstance().setConveyorSpeed(getSpeedAfterMotorStartup(), nums[2], nums[1], nums[0], getStartingSpeedOfMotor())
                );
            });

            // Starts one download batch per language for its audio URLs; the shared callback only
            // logs the outcome.
            List<DevConfigEntity.AppViewConfig.ViewLanguages> lanList = devConfigEntity.getAppViewConfig().getViewLanguages();
            Mp4Downloader downloader = new Mp4Downloader(mContext);
            for (DevConfigEntity.AppViewConfig.ViewLanguages bean : lanList) {
                DevConfigEntity.AppViewConfig.ViewLanguages.LanguageContent languageContent = bean.getLanguageContent();
                downloader.downloadAll(languageContent.getAudioUrl(), downloadCallback);
            }
        }



        deviceAppConfigVersion = devConfigEntity.getVersion();//获取配置文件版本号,做升级用
        carbonWallet = devConfigEntity.getCarbonWallet();
        RvmLogger.i("carbonWallet" + JSON.toJSONString(carbonWallet));
        // The third-party API server is updated from every loaded config.
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(devConfigEntity.getThirdPartyApiServer());
        // The first sorted language is selected and the name list rebuilt only while no language
        // index has been chosen. Example: names EN and DE give EN,DE, after the trailing comma is
        // cut off.
        if (curLanguageIndex == -1 && devConfigEntity.getAppViewConfig().getViewLanguages().size() > 0) {
            viewLanguages = devConfigEntity.getAppViewConfig().getViewLanguages().get(0);
            StringBuilder str = new StringBuilder();
            for (DevConfigEntity.AppViewConfig.ViewLanguages item : devConfigEntity.getAppViewConfig().getViewLanguages()) {
                str.append(item.getLanguageName()).append(",");
            }
            lanSConfig = str.substring(0, str.length() - 1);
        }
        // Flags are reset to all false before parsing, so a function dropped from the config turns
        // off. Tokens must match exactly, without trimming: phoneLogin,backScan gives true, false,
        // true. An empty or missing value keeps the previous flags.
        if (!TextUtils.isEmpty(devConfigEntity.getAppFunction())) {
            String[] appFunctions = devConfigEntity.getAppFunction().split(",");
            loginStyles = new boolean[]{false, false, false};
            for (String str : appFunctions) {
                if (str.equals("phoneLogin")) {
                    loginStyles[0] = true;
                }
                if (str.equals("publicAccount")) {
                    loginStyles[1] = true;
                }
                if (str.equals("backScan")) {
                    loginStyles[2] = true;
                }
            }
        }
        // Without a hardware section, the check flags, shared constants, serial ports and log
        // retention all keep their previous values.
        if (hardwareSetting != null) {
            RvmLogger.i("[系统]hardwareSetting:"+ gson.toJson(hardwareSetting));
            // Fraud detection and the QR scanner are enabled by open, and weighing, image upload
            // and AI by y, all case-insensitive; any other value, null included, turns the flag
            // off.
            ClientConstant.IsNeedCheckFraud ="open".equalsIgnoreCase(hardwareSetting.getCurrentDetection());
            checkConditions[0] = "y".equalsIgnoreCase(hardwareSetting.getWeighingCell());
            checkConditions[1] = "open".equalsIgnoreCase(hardwareSetting.getQrCodeScanner());
            checkConditions[2] = "y".equalsIgnoreCase(hardwareSetting.getImageUpload());
            checkConditions[3] = "y".equalsIgnoreCase(hardwareSetting.getAiRecognition());
            RvmLogger.i("[系统]是否开启重量检测："+ checkConditions[0]);
            RvmLogger.i("[系统]是否开启条码检测："+ checkConditions[1]);
            RvmLogger.i("[系统]是否开启图片上传："+ checkConditions[2]);
            RvmLogger.i("[系统]是否开启AI检测："+ checkConditions[3]);

            // Message display duration and the rejected and delivered container limits are copied
            // into shared static constants.
            Constants.SEND_INTERVAL_MS = HardwareSettingHandler.getErrorMessageDisplayDuration();
            Constants.maxRejectedContainer = HardwareSettingHandler.getMaximumRejectionCount();
            Constants.maxVoucherContainer = HardwareSettingHandler.getMaximumDeliveryCount();

            //AI算法长宽配置
            Constants.aiHeightRatio = hardwareSetting.getAiHeightRatio();
            Constants.aiWidthRatio = hardwareSetting.getAiWidthRatio();

            RvmLogger.i("[系统]Constants.aiHeightRatio："+ Constants.aiHeightRatio);
            RvmLogger.i("[系统]Constants.aiWidthRatio："+ Constants.aiWidthRatio);


            // L88的端口配置数据更新
            RvmLogger.i("[系统]HardwareSettingHandler.getControlBoardSerialPort()："+ HardwareSettingHandler.getControlBoardSerialPort());
            // The serial port paths are written into the local config and saved before they are
            // read back and applied.
            LocalConfigManager.getInstance().getLocalConfigEntity().setControlBoardSerialPort(HardwareSettingHandler.getControlBoardSerialPort());
            LocalConfigManager.getInstance().getLocalConfigEntity().setBarScannerBoardSerialPort(HardwareSettingHandler.getBarCordScanBoardSerialPort());
            LocalConfigManager.getInstance().getLocalConfigEntity().setBarScannerBoardSerialPort2(HardwareSettingHandler.getThe2thBarCordScanBoardSerialPort());
            LocalConfigManager.getInstance().getLocalConfigEntity().setMeterBoardSerialPort(HardwareSettingHandler.getMetalDetectorBoardSerialPort());
            LocalConfigManager.getInstance().getLocalConfigEntity().setPaymentTerminalBoardSerialPort(HardwareSettingHandler.getPaymentTerminalBoardSerialPort());
            LocalConfigManager.getInstance().saveClientConfigToLocal();
            LocalConfigEntity localConfigEntity = LocalConfigManager.getInstance().getLocalConfigEntity();
            // The serial paths are applied only when a control board port is set; the two scanner
            // ports are passed along without a check.
            if(!TextUtils.isEmpty(localConfigEntity.getControlBoardSerialPort())){
                RvmHelper.getInstance().setSerialPortPath(localConfigEntity.getControlBoardSerialPort(),localConfigEntity.getBarScannerBoardSerialPort(),localConfigEntity.getBarScannerBoardSerialPort2());
            }
            //日志保留天数换算为毫秒
            LoggerConfig.longest_save_time = HardwareSettingHandler.getLogRetentionTime()*1000*60*60*24;
        }
        //设置活动ID和活动标签的功能
        if (this.carbonWallet != null){
            // Runs whenever a wallet section is present, even if its status is not y; the campaign
            // id is set before the wallet config request is issued.
            HttpUrls.campaignId = carbonWallet.getCampaignId();
            RvmLogger.i("HttpUrls.campaignId"+HttpUrls.campaignId);
            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_CARBON_WALLET_CONFIG);
        }
    }

    // ==============================================================
    //                  MP4下载结果回调
    // ==============================================================
    Mp4Downloader.DownloadCallback downloadCallback = new Mp4Downloader.DownloadCallback() {
        // A failed download is only logged; no retry is made and the loading code is not informed.
        @Override
        public void onFail(String url, String error) {
            RvmLogger.i("MP4 Download failed for field: " + url + ", error: " + error);
        }

        // A finished batch is only logged with its URLs and files.
        @Override
        public void onComplete(List<String> url, List<File> file) {
            RvmLogger.i("MP4 Download complete. Fields: " + url + ", Files: " + file);
        }
    };


    /**
     * Sorts in place by ascending sort order, but only when the first entry has one. The sort is
     * stable, so equal orders keep their config order. Example: orders 3, 1, 2 become 1, 2, 3. A
     * null or empty list is left alone.
     */
    public static void sortLanguages(List<DevConfigEntity.AppViewConfig.ViewLanguages> languages) {
        if (languages != null && !languages.isEmpty() && languages.get(0).hasSortOrder()) {
            Collections.sort(languages, new Comparator<DevConfigEntity.AppViewConfig.ViewLanguages>() {
                @Override
                public int compare(DevConfigEntity.AppViewConfig.ViewLanguages o1, DevConfigEntity.AppViewConfig.ViewLanguages o2) {
                    return Integer.compare(o1.getSortOrder(), o2.getSortOrder());
                }
            });
        }
    }


    /**
     * Either starts AI detection, or, when AI is off or aiStartFlag is true, releases it and lets
     * initialisation go on without it.
     */
    public void getAiStatus(Context context, boolean aiStartFlag) {
        LogHandler.d("[AppConfigHandler.getAiStatus()] AI-Enabled: "+enabledAiCheck()+" isOffline: " + aiStartFlag) ;
        if (enabledAiCheck() && !aiStartFlag) {
            try {
                // Model init runs on its own thread; the catch covers only starting the thread,
                // not failures inside init.
                new Thread(() -> {
                    AIDetectionHandlerByYolov5.getInstance().init(context);
                }).start();
            } catch (Exception e) {
                RvmLogger.e(JSON.toJSONString(e));
            }
        } else {
            RvmLogger.i("[系统]没有开启AI检测功能");
            try {
                // Release errors are logged and do not stop the rest of this branch.
                AIDetectionHandlerByYolov5.getInstance().release();
            } catch (Exception e) {
                RvmLogger.e(JSON.toJSONString(e));
            }
            //未开启识别功能，直接跳过识别功能
            L88InitHandler.getInstance().setCheckAIStarted(true);
            // The barcode list is saved on a new thread only when no fault is active; the welcome
            // event follows the save, and only if the init handler is still detecting.
            if(ClientConstant.MACHINE_FAULT_CODE == ClientConstant.FaultCode.NO_ERROR) {
                new Thread(() -> {
                    BackendRequestThrHandler.getInstance().saveBarcodeList().run();
                    if(L88InitHandler.getInstance().isDetecting()){
                        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WELCOME_CODE));
                    }
                }).start();
            }
        }
        // Set immediately in both branches, without waiting for either background thread.
        isFinishInit = true;
    }

    public DevConfigEntity getDevConfigEntity() {
        return devConfigEntity;
    }

    public int curLanguageIndex = -1;

    /**
     * Does nothing without a config or with an empty list; index is used as given and must lie
     * within the list.
     */
    public void setViewLanguages(int index) {
        if (devConfigEntity != null && devConfigEntity.getAppViewConfig().getViewLanguages().size() > 0) {
            viewLanguages = devConfigEntity.getAppViewConfig().getViewLanguages().get(index);
        }
    }

    public DevConfigEntity.AppViewConfig.ViewLanguages getViewLanguages() {
        return viewLanguages;
    }

    /**
     * Null-checked at each level; returns the first language of the sorted list, or null.
     */
    public DevConfigEntity.AppViewConfig.ViewLanguages getDefaultLanguage() {
        DevConfigEntity.AppViewConfig.ViewLanguages defaultLanguage = null;
        // 添加空值检查
        if (devConfigEntity != null &&
                devConfigEntity.getAppViewConfig() != null) {

            List<DevConfigEntity.AppViewConfig.ViewLanguages> languages =
                    devConfigEntity.getAppViewConfig().getViewLanguages();

            if (languages != null && !languages.isEmpty()) {
                defaultLanguage = languages.get(0);
            }
        }
        return defaultLanguage;
    }

    /**
     * Returns the default language's recycling type JSON, or null when there is no default
     * language or it has no content.
     */
    public JsonObject getDefaultRecyclingType() {
        DevConfigEntity.AppViewConfig.ViewLanguages defaultLanguage = getDefaultLanguage();
        if (defaultLanguage != null &&
                defaultLanguage.getLanguageContent() != null) {
            return defaultLanguage.getLanguageContent().getRecyclingType();
        } else {
            return null;
        }
    }

    /**
     * Empty string when no language is selected; the selected language is expected to have login
     * type texts.
     */
    public String getQrLoginStr() {
        if(viewLanguages != null) {
            return viewLanguages.getLanguageContent().getLoginType().getQrCodeText();
        }
        return "";
    }

    /**
     * Same rule as getQrLoginStr, for the mobile login text.
     */
    public String getPhoneLoginStr() {
        if(viewLanguages != null) {
            return viewLanguages.getLanguageContent().getLoginType().getMobileText();
        }
        return "";
    }


    /**
     * Mirrors the message over the websocket with the shared status value and page before showing
     * it on the view.
     */
    private void textViewSetContent(TextView textView, String text){
        WebSocketDataManager.getInstance().sendStatusContentData(text,textStatus,ClientConstant.CUR_PAGE);
        textView.setText(text);
    }
    /**
     * strings[0] is the status key and strings[1] the fallback text; both are read, so at least
     * two arguments are needed. For each known key the matching audio plays and the localised
     * message is shown, or the fallback when it is empty.
     */
    public void setMessageHint(TextView tv_message, String... strings) {
        RvmLogger.i("setMessageHint:" + strings[0]+"csada:"+strings[1]);
        Boolean hasChinese=false;
        DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages = null;

        // Reads this same singleton; an exception leaves the language null, so the built-in branch
        // runs.
        try {
            viewLanguages = AppConfigHandler.getInstance().getViewLanguages();
        } catch (Exception e) {
        }

        // Chinese fault text is chosen when the selected language's name contains 中文; without a
        // language this is false.
        hasChinese = viewLanguages ==null?false:viewLanguages.getLanguageName().contains("中文");
        // Without a language no audio plays: fault shows the built-in error line, and every other
        // key shows the fallback text.
        if(viewLanguages == null){
            if (strings[0].equals("fault")) {
                String faultstring = "";
                if(!hasChinese){
                    faultstring = "Error Code: " + ClientConstant.MACHINE_FAULT_CODE.getErrorCode() + " " + ClientConstant.MACHINE_FAULT_CODE.getErrorMsgEn() ;
                }else{
                    faultstring = "故障码： " + ClientConstant.MACHINE_FAULT_CODE.getErrorCode() + " " + ClientConstant.MACHINE_FAULT_CODE.getErrorMsgZh();
                }

                // While the init handler is not detecting, the line is prefixed with the
                // inspection progress, so item 3 of 8 gives "3/8 Error Code: …".
                faultstring =  !L88InitHandler.getInstance().isDetecting()
                                ? (L88InitHandler.getInstance().getCurrentInspectionItem() + "/" + L88InitHandler.getInstance().getMDetectItemsSize() + " " + faultstring)
                                : faultstring;
                textViewSetContent(tv_message,faultstring);
            }else{
                textViewSetContent(tv_message,strings[1]);
            }
            return;
        }
        DevConfigEntity.AppViewConfig.ViewLanguages.LanguageContent.StatusContentText statusContentText = viewLanguages.getLanguageContent().getStatusContentText();
        DevConfigEntity.AppViewConfig.ViewLanguages.LanguageContent.AudioUrl audioUrl = viewLanguages.getLanguageContent().getAudioUrl();
        // A missing audio section is replaced by an empty one so the per-key getters can still be
        // called; what is played then depends on that object's defaults.
        if(audioUrl == null) {
            audioUrl = new DevConfigEntity.AppViewConfig.ViewLanguages.LanguageContent.AudioUrl();
        }
        switch (strings[0]) {
            case "welcome":
                AudioPlayer.getInstance().play(audioUrl.getWelcome());
                if(TextUtils.isEmpty(statusContentText.getWelcome())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getWelcome());
                }
                break;
            case "fault":
                AudioPlayer.getInstance().play(audioUrl.getFault());
                // An empty localised fault text falls back to the built-in English or Chinese
                // error line, not to strings[1].
                if(TextUtils.isEmpty(statusContentText.getFault())){
                    String faultstring = "";
                    if(!hasChinese){
                        faultstring = "Error Code: " + ClientConstant.MACHINE_FAULT_CODE.getErrorCode() + " " + ClientConstant.MACHINE_FAULT_CODE.getErrorMsgEn() ;
                    }else{
                        faultstring = "故障码： " + ClientConstant.MACHINE_FAULT_CODE.getErrorCode() + " " + ClientConstant.MACHINE_FAULT_CODE.getErrorMsgZh();
                    }
                    faultstring =  !L88InitHandler.getInstance().isDetecting()
                            ? (L88InitHandler.getInstance().getCurrentInspectionItem() + "/" + L88InitHandler.getInstance().getMDetectItemsSize() + " " + faultstring)
                            : faultstring;
                    textViewSetContent(tv_message,faultstring) ;
                }else{
                    // A localised fault text is followed by the error code and a message localised
                    // by ThrMachineInfo, with the same progress prefix rule.
                    String faultstring = statusContentText.getFault() +" "+ ClientConstant.MACHINE_FAULT_CODE.getErrorCode()
                            + " " + ThrMachineInfo.localizedFaultMessage(ClientConstant.MACHINE_FAULT_CODE, hasChinese);
                    faultstring =  !L88InitHandler.getInstance().isDetecting()
                            ? (L88InitHandler.getInstance().getCurrentInspectionItem() + "/" + L88InitHandler.getInstance().getMDetectItemsSize() + " " + faultstring)
                            : faultstring;
                    textViewSetContent(tv_message,faultstring) ;
                }
                break;
            case "reject1":
                AudioPlayer.getInstance().play(audioUrl.getReject1());
                if (TextUtils.isEmpty(statusContentText.getReject1())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject1());
                }
                break;
            case "reject2":
                AudioPlayer.getInstance().play(audioUrl.getReject2());
                if (TextUtils.isEmpty(statusContentText.getReject2())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject2());
                }
                break;
            case "reject3":
                AudioPlayer.getInstance().play(audioUrl.getReject3());
                if (TextUtils.isEmpty( statusContentText.getReject3())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject3());
                }
                break;
            case "reject4":
                AudioPlayer.getInstance().play(audioUrl.getReject4());
                if (TextUtils.isEmpty(statusContentText.getReject4())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject4());
                }
                break;
            case "reject5":
                AudioPlayer.getInstance().play(audioUrl.getReject5());
                if (TextUtils.isEmpty( statusContentText.getReject5())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject5());
                }
                break;
            case "reject6":
                AudioPlayer.getInstance().play(audioUrl.getReject6());
                if (TextUtils.isEmpty(statusContentText.getReject6())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject6());
                }
                break;
            case "reject8":
                AudioPlayer.getInstance().play(audioUrl.getReject8());
                if (TextUtils.isEmpty(statusContentText.getReject8())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject8());
                }
                break;
            case "reject9":
                AudioPlayer.getInstance().play(audioUrl.getReject9());
                if (TextUtils.isEmpty(statusContentText.getReject9())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject9());
                }
                break;
            case "reject10":
                AudioPlayer.getInstance().play(audioUrl.getReject10());
                if (TextUtils.isEmpty(statusContentText.getReject10())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject10());
                }
                break;
            case "reject11":
                AudioPlayer.getInstance().play(audioUrl.getReject11());
                if (TextUtils.isEmpty(statusContentText.getReject11())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject11());
                }
                break;
            case "reject12":
                AudioPlayer.getInstance().play(audioUrl.getReject12());
                if (TextUtils.isEmpty(statusContentText.getReject12())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getReject12());
                }
                break;
            case "processing":
                AudioPlayer.getInstance().play(audioUrl.getProcessing());
                if(TextUtils.isEmpty(statusContentText.getProcessing())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getProcessing());
                }
                break;
            case "processing1":
                AudioPlayer.getInstance().play(audioUrl.getProcessing1());
                if(TextUtils.isEmpty(statusContentText.getProcessing1())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getProcessing1());
                }
                break;
            case "processing2":
                AudioPlayer.getInstance().play(audioUrl.getProcessing2());
                if(TextUtils.isEmpty(statusContentText.getProcessing2())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getProcessing2());
                }
                break;
            case "printing"://Printing
                AudioPlayer.getInstance().play(audioUrl.getPrinting());
                if(TextUtils.isEmpty(statusContentText.getPrinting())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getPrinting());
                }
                break;
            case "wellDone"://Well Done
                AudioPlayer.getInstance().play(audioUrl.getWellDone());
                if(TextUtils.isEmpty(statusContentText.getWellDone())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getWellDone());
                }
                break;
            case "ready"://Ready
                AudioPlayer.getInstance().play(audioUrl.getReady());
                if(TextUtils.isEmpty(statusContentText.getReady())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getReady());
                }
                break;
            case "danger1":
                AudioPlayer.getInstance().play(audioUrl.getDanger1());
                if(TextUtils.isEmpty(statusContentText.getDanger1())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getDanger1());
                }
                break;
            case "danger2":
                AudioPlayer.getInstance().play(audioUrl.getDanger2());
                if(TextUtils.isEmpty(statusContentText.getDanger2())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getDanger2());
                }
                break;
            // warning and warning1 share one audio clip and one text.
            case "warning":
            case "warning1":
                AudioPlayer.getInstance().play(audioUrl.getWarning());
                if(TextUtils.isEmpty(statusContentText.getWarning())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getWarning());
                }
                break;
            // The full message appends the overflow_value string resource and formats it with the
            // higher bin level, so levels 85 and 40 fill in 85. mContext is set whenever a
            // language is selected, since every path that selects one needs a loaded config.
            case "full":
                AudioPlayer.getInstance().play(audioUrl.getFull());
                if(TextUtils.isEmpty(statusContentText.getFull())){
                    textViewSetContent(tv_message,String.format(strings[1] + mContext.getString(R.string.overflow_value), getInstance().maxBinFull()));
                }else{
                    textViewSetContent(tv_message,String.format(statusContentText.getFull() + mContext.getString(R.string.overflow_value), getInstance().maxBinFull()));
                }

                break;
            case "loading1":
                AudioPlayer.getInstance().play(audioUrl.getLoading1());
                if(TextUtils.isEmpty(statusContentText.getLoading1())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getLoading1());
                }
                break;
            case "loading2":
                AudioPlayer.getInstance().play(audioUrl.getLoading2());
                if(TextUtils.isEmpty(statusContentText.getLoading2())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getLoading2());
                }
                break;
            case "loading3":
                AudioPlayer.getInstance().play(audioUrl.getLoading3());
                if(TextUtils.isEmpty(statusContentText.getLoading3())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getLoading3());
                }
                break;
            case "loading4":
                AudioPlayer.getInstance().play(audioUrl.getLoading4());
                if(TextUtils.isEmpty(statusContentText.getLoading4())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getLoading4());
                }
                break;
            case "loading5":
                AudioPlayer.getInstance().play(audioUrl.getLoading5());
                if(TextUtils.isEmpty(statusContentText.getLoading5())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getLoading5());
                }
                break;
            case "loading6":
                AudioPlayer.getInstance().play(audioUrl.getLoading6());
                if(TextUtils.isEmpty(statusContentText.getLoading6())){
                    textViewSetContent(tv_message,strings[1]);
                }else{
                    textViewSetContent(tv_message,statusContentText.getLoading6());
                }
                break;
            case "fault2":
                AudioPlayer.getInstance().play(audioUrl.getFault2());
                if (TextUtils.isEmpty(statusContentText.getFault2())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getFault2());
                }
                break;
            case "fault3":
                AudioPlayer.getInstance().play(audioUrl.getFault3());
                if (TextUtils.isEmpty(statusContentText.getFault3())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getFault3());
                }
                break;
            case "fault4":
                AudioPlayer.getInstance().play(audioUrl.getFault4());
                if (TextUtils.isEmpty(statusContentText.getFault4())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getFault4());
                }
                break;
            case "warning4":
                AudioPlayer.getInstance().play(audioUrl.getWarning4());
                if (TextUtils.isEmpty(statusContentText.getWarning4())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getWarning4());
                }
                break;
            case "warning5":
                AudioPlayer.getInstance().play(audioUrl.getWarning5());
                if (TextUtils.isEmpty(statusContentText.getWarning5())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getWarning5());
                }
                break;
            case "warning6":
                AudioPlayer.getInstance().play(audioUrl.getWarning6());
                if (TextUtils.isEmpty(statusContentText.getWarning6())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getWarning6());
                }
                break;
            case "warning7":
                AudioPlayer.getInstance().play(audioUrl.getWarning7());
                if (TextUtils.isEmpty(statusContentText.getWarning7())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getWarning7());
                }
                break;
            case "warning8":
                AudioPlayer.getInstance().play(audioUrl.getWarning8());
                if (TextUtils.isEmpty(statusContentText.getWarning8())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getWarning8());
                }
                break;
            case "warning9":
                AudioPlayer.getInstance().play(audioUrl.getWarning9());
                if (TextUtils.isEmpty(statusContentText.getWarning9())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getWarning9());
                }
                break;
            case "disabled":
                AudioPlayer.getInstance().play(audioUrl.getDisabled());
                if (TextUtils.isEmpty(statusContentText.getDisabled())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getDisabled());
                }
                break;
            case "maintenance":
                AudioPlayer.getInstance().play(audioUrl.getMaintenance());
                if (TextUtils.isEmpty(statusContentText.getMaintenance())) {
                    textViewSetContent(tv_message,strings[1]);
                } else {
                    textViewSetContent(tv_message,statusContentText.getMaintenance());
                }
                break;
            // Keys without a case here, such as reject7 or fault5, play no audio and show the
            // fallback text.
            default:
                textViewSetContent(tv_message,strings[1]);
                break;
        }
    }

    //显示机器设置的语言图标
    public void displayLanSItems(int index, ImageView ivLanS1, ImageView ivLanS2, ImageView ivLanS3, ImageView ivLanS4) {
        // Selects the language at index, sends its login texts and logo over the websocket, stores
        // its service text, and then shows up to four flag logos with the selected one marked. Any
        // exception, such as an index outside the list, is caught and logged, and steps already
        // done stay done.
        try {
            if (devConfigEntity != null && devConfigEntity.getAppViewConfig() != null && devConfigEntity.getAppViewConfig().getViewLanguages() != null && devConfigEntity.getAppViewConfig().getViewLanguages().size() != 0) {
                List<DevConfigEntity.AppViewConfig.ViewLanguages> viewLanguages = devConfigEntity.getAppViewConfig().getViewLanguages();
                if (viewLanguages.size() == 0) return;
                // The local list shadows the field name; this assignment changes the
                // selected-language field, as this.viewLanguages shows.
                this.viewLanguages = devConfigEntity.getAppViewConfig().getViewLanguages().get(index);
                WebSocketDataManager.getInstance().sendLoginTextData(this.viewLanguages.getLanguageContent().getLoginType().getQrCodeText(),this.viewLanguages.getLanguageContent().getLoginType().getMobileText(),this.viewLanguages.getLanguageContent().getLoginType().getAnonyouslyText(),viewLanguages.get(index).getLogo(),this.viewLanguages.getLanguageContent().getDonationModel(),this.viewLanguages.getLanguageContent().getPrintReceipts(),this.viewLanguages.getLanguageContent().getSwipeCard());
                Constants.SEVICE_PHONE = this.viewLanguages.getLanguageContent().getServiceContentText();
                RvmLogger.i("[系统]当前语言：" + this.viewLanguages.getLanguageName() + " 语言内容："+new Gson().toJson(viewLanguages)+"长度："+viewLanguages.size());
                // Only the first four languages get an icon; views for positions beyond the list
                // size are not touched.
                for (int i = 0; i < viewLanguages.size(); i++) {
                    if (i == 0) {
                        mGlideRequestManager.load(viewLanguages.get(i).getLogo()).into(ivLanS1);
                        ivLanS1.setVisibility(View.VISIBLE);
                        // The selected flag gets the checked background and the others the plain
                        // one.
                        ivLanS1.setBackgroundResource(index == 0 ? R.mipmap.flag_checked : R.mipmap.bg_small_icon);
                    } else if (i == 1) {
                        mGlideRequestManager.load(viewLanguages.get(i).getLogo()).into(ivLanS2);
                        ivLanS2.setVisibility(View.VISIBLE);
                        ivLanS2.setBackgroundResource(index == 1 ? R.mipmap.flag_checked : R.mipmap.bg_small_icon);
                    } else if (i == 2) {
                        mGlideRequestManager.load(viewLanguages.get(i).getLogo()).into(ivLanS3);
                        ivLanS3.setVisibility(View.VISIBLE);
                        ivLanS3.setBackgroundResource(index == 2 ? R.mipmap.flag_checked : R.mipmap.bg_small_icon);
                    } else if (i == 3) {
                        mGlideRequestManager.load(viewLanguages.get(i).getLogo()).into(ivLanS4);
                        ivLanS4.setVisibility(View.VISIBLE);
                        ivLanS4.setBackgroundResource(index == 3 ? R.mipmap.flag_checked : R.mipmap.bg_small_icon);
                    }
                }
                // CHANGE_LAN is posted only after all icons are updated.
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.CHANGE_LAN));
            }
        } catch (Exception e) {
            LogHandler.e("error:" + JSON.toJSONString(e));
        }
    }

}
