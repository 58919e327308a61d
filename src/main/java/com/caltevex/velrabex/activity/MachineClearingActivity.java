/*
 * Hosts the tabbed machine-clearing screen. On creation it stops weight monitoring, reapplies the
 * stored UI language on first entry and sets up the payment terminal. When the hardware setting
 * enables AI recognition, it also starts YOLOv5 detection on a background thread. initView links a
 * ViewPager2 to the TabLayout, and initData marks the current language flag and powers on the
 * laser scanner and the inside lamp. Flag clicks switch the language and recreate the activity
 * after a delay. The return button powers scanner and lamp off, closes the AI camera and goes back
 * to MainActivity.
 */
package com.caltevex.velrabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.dialog.MachineClearingFragment;
import com.caltevex.velrabex.fragment.ViewPagerAdapter;
import com.caltevex.velrabex.handler.AIDetectionHandlerByYolov5;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;
import com.caltevex.velrabex.handler.logic.WeightHandler;

import eu.velrabex.base.logging.RvmLogger;

import java.io.IOException;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.HomeFragmentListener;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.LanguageUtil;
import caltevex.velrabex.base.utils.SharedPreferencesUtils;

public class MachineClearingActivity extends BaseActivity implements HomeFragmentListener {
    /**
     * Static, so the last selected tab index is shared by every instance and survives recreate;
     * the tab listener in initView writes it.
     */
    public static int tabSelectedPosition = 0;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewPager)
    ViewPager2 viewPager;
    @BindView(R.id.ivReturn)
    ImageView ivReturn;
    @BindView(R.id.ivRefresh)
    ImageView ivRefresh;
    @BindView(R.id.ivFlag01)
    ImageView ivFlag01;
    @BindView(R.id.ivFlag02)
    ImageView ivFlag02;
    /**
     * Starts true and is cleared by a task posted 1.5 s after onCreate; while it is true, both
     * flag handlers return at once. Each recreate builds a new instance with this field true
     * again, so the 1.5 s window restarts after every language switch.
     */
    private boolean isChangingLan = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These two calls run before super.onCreate, ahead of any base-class setup.
        WeightHandler.getInstance().stopWeightMonitoring();
        SystemFuncHandler.getInstance().getTD4GRouterInfo();
        /*切换到调试模式，界面语言需要根据上一次的设定来切换*/
        if(ClientConstant.IsFirstLoginToDebug){
            // Cleared first so the stored language is reapplied only on the first entry into this
            // screen.
            ClientConstant.IsFirstLoginToDebug = false;
            // Index 2 is the default when nothing is stored; initData and both flag handlers read
            // the same key with the same default.
            int lastLanSetIndex = (int)SharedPreferencesUtils.get(this,
                    "last_set_lan",2);
            // Applied before super.onCreate so the new locale is in place before the base class
            // runs its own creation.
            LanguageUtil.changeApplicationLan(this,lastLanSetIndex);
        }
        // ivRefresh is used below in this method, so it relies on views already being bound once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
        try {
            // An IOException from terminal setup is rethrown unchecked, so it aborts onCreate
            // instead of being ignored.
            PaymentTerminalFactory.getInstance().onCreate(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        /*不回收Activity，语言需要防止用户平凡切换，造成用户觉得程序不正常*/
        if(isChangingLan){
            /*1.5秒之内点击视为重复点击*/
            ivRefresh.postDelayed(()->isChangingLan=false,1500);
        }

        WeightHandler.getInstance().stop();
        /*需要开启AI识别时，开启AI识别*/
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Recognition starts only when the setting is present and equals "y" in any case; for
        // example "Y" enables it and "yes" does not.
        if (hardwareSetting != null && hardwareSetting.getAiRecognition() != null &&
                "y".equalsIgnoreCase(hardwareSetting.getAiRecognition())) {
            // Model setup runs on its own thread so it does not block the main thread; any
            // exception is serialised to JSON and logged.
            new Thread(() -> {
                try {
                    AIDetectionHandlerByYolov5.getInstance().init(this);
                } catch (Exception exception) {
                    RvmLogger.e(JSON.toJSONString(exception));
                }
            }).start();
        }
    }

    @Override
    public int initLayout() {
        return R.layout.activity_maintenance_02;
    }

    @Override
    public void initView(Bundle view) {
        /*预加载页面数量*/
        viewPager.setOffscreenPageLimit(7);
        // With swiping disabled, pages change only through the tabs, and up to 7 pages on each
        // side of the current one stay loaded.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(new ViewPagerAdapter(this, new MachineClearingFragment()));
        /*Tab与页面关联*/
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // The mediator calls this for every tab, so each tab gets the manager_tab custom view
            // that the selection listener later looks up; only position 0 gets a title and icon
            // here.
            View mainTabView = LayoutInflater.from(MachineClearingActivity.this).inflate(R.layout.manager_tab, null);
            TextView tabText = mainTabView.findViewById(R.id.tabText);
            LinearLayout llTabLayout = mainTabView.findViewById(R.id.llTab);
            //设置标签图标+标题
            if (position == 0) {
                tabText.setText(R.string.dev_status);
                llTabLayout.setBackgroundResource(R.mipmap.status_en);
            }
            tab.setCustomView(mainTabView);
        }).attach();

        /*Tab 切换选中监听*/
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only tab 0 swaps its background, to status_en when selected and to dev_status
                // when unselected.
                tabSelectedPosition = tab.getPosition();
                if (tabSelectedPosition == 0) {
                    tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.status_en);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.dev_status);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void initData() {
        // Only 0 and 2 are handled: the matching flag gets flag_checked and the other gets
        // bg_small_icon, while any other value leaves both as the layout sets them.
        int lastSetLan = (int) SharedPreferencesUtils.get(this,"last_set_lan",2);
        if(lastSetLan == 2){
            ivFlag01.setBackgroundResource(R.mipmap.bg_small_icon);
            ivFlag02.setBackgroundResource(R.mipmap.flag_checked);
        }else if(lastSetLan == 0){
            ivFlag01.setBackgroundResource(R.mipmap.flag_checked);
            ivFlag02.setBackgroundResource(R.mipmap.bg_small_icon);
        }
        /*打开激光扫描头的电源开关*/
        L88LogicHandler.getInstance().openPowerToStartScanner(true);
        /*灯带（内部照明）跟随激光开关开关*/
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick({R.id.ivReturn, R.id.ivRefresh ,R.id.ivFlag01, R.id.ivFlag02 })
    public void onViewClicked(View view) {
        // Hardware shutdown shares one try, so a failure in any step skips the remaining steps,
        // but the navigation below still runs.
        if (view.getId() == R.id.ivReturn) {
            // 确保资源释放后再执行跳转（无论是否捕获异常都会执行）
            try {
                //Close Scaner
                L88LogicHandler.getInstance().openPowerToStartScanner(false);
                L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
                AiCameraHandler.getInstance().onDestroy();
            } catch (Exception e) {
                Log.e("ReturnError", "资源释放失败", e);
            }
            // 清空Activity栈中主页以上的所有页面
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity in the task, and
            // finish() removes this one as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // 关闭当前页面
            finish();
        }
        else if(view.getId() == R.id.ivRefresh){
            if (viewPager.getAdapter() == null){
                return;
            }
        }
        if(view.getId() == R.id.ivFlag01){
            // Ignored when index 0 is already stored, or while isChangingLan is still true within
            // 1.5 s of creation.
            int lastSetLan = (int) SharedPreferencesUtils.get(this,"last_set_lan",2);
            if(lastSetLan == 0){
                return;
            }
            if (isChangingLan){
                return;
            }
            // The AI camera closes before the language changes, and recreate is posted 800 ms
            // later. The new instance blocks another switch for a further 1.5 s.
            AiCameraHandler.getInstance().openAndCloseAiCamera(this,false);
            LanguageUtil.changeApplicationLan(this,0);
                /*直接回收Activity,重新启动生效新的语言*/
            ivRefresh.postDelayed(()->MachineClearingActivity.this.recreate(),800);
        }
        else if(view.getId() == R.id.ivFlag02){
            // Same steps as ivFlag01 but for index 2, which is also the default, so on a fresh
            // install with nothing stored this click returns at once.
            int lastSetLan = (int) SharedPreferencesUtils.get(this,"last_set_lan",2);
            if(lastSetLan == 2){
                return;
            }
            if (isChangingLan){
                return;
            }
            AiCameraHandler.getInstance().openAndCloseAiCamera(this,false);
            LanguageUtil.changeApplicationLan(this,2);
                /*直接回收Activity,重新启动生效新的语言*/
            ivRefresh.postDelayed(()->MachineClearingActivity.this.recreate(),800);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭 AI 识别
        AIDetectionHandlerByYolov5.getInstance().release();
        // This also runs on each language recreate, so detection and the AI camera are released
        // then too. onCreate starts detection again only when AI recognition is enabled.
        AiCameraHandler.getInstance().onDestroy();

        // 释放ViewPager2持有的Fragment
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    /**
     * Both interface callbacks are left empty, so this screen ignores events and fragment-jump
     * requests.
     */
    @Override
    public void onMessageEvent(BasicMessageEvent event) {

    }

    @Override
    public void skipToFragment(int fragment) {

    }

}
