/*
 * Runs the maintenance screen: a six-page, swipe-disabled pager driven by custom tabs, plus
 * refresh, return and two language-flag buttons. `onCreate` stops weighing, optionally re-applies
 * the stored language, initialises the PLC and payment terminal, and may start AI detection on a
 * background thread. Tab selection swaps each tab's background art and records the position in a
 * static field, which the refresh button reads to refresh only the matching fragment. A language
 * flag applies a new language and recreates the activity. Taps are ignored for 1.5 s after each
 * creation. Return powers off the scanner, lamp and camera before going back to MainActivity.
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
import com.caltevex.velrabex.fragment.ViewPagerAdapter;
import com.caltevex.velrabex.fragment.maintenance.AdManagerFragment;
import com.caltevex.velrabex.fragment.maintenance.CCTVManagerFragment;
import com.caltevex.velrabex.fragment.maintenance.ConfigFragment;
import com.caltevex.velrabex.fragment.maintenance.MachineStatusFragment;
import com.caltevex.velrabex.fragment.maintenance.RvmTestFragment;
import com.caltevex.velrabex.fragment.maintenance.SysSettingsFragment;
import com.caltevex.velrabex.handler.AIDetectionHandlerByYolov5;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.WeightHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;

import eu.velrabex.base.logging.RvmLogger;

import java.io.IOException;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.HomeFragmentListener;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.LanguageUtil;
import caltevex.velrabex.base.utils.SharedPreferencesUtils;

public class Maintenance2Activity extends BaseActivity implements HomeFragmentListener {
    /**
     * Starts true and is cleared 1500 ms after `onCreate`. While it is true, flag taps do nothing,
     * so each recreated instance blocks another language change for that window.
     */
    private boolean isChangingLan = true;

    @BindView(R.id.ivRefresh)
    ImageView ivRefresh;
    @BindView(R.id.ivReturn)
    ImageView ivReturn;
    @BindView(R.id.ivFlag01)
    ImageView ivFlag01;
    @BindView(R.id.ivFlag02)
    ImageView ivFlag02;
    @BindView(R.id.tvBrand)
    TextView tvBrand;
    @BindView(R.id.viewPager)
    ViewPager2 viewPager;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    /**
     * Static, so it outlives recreation. It is written only by `onTabSelected`, read by the
     * refresh branch, and never reset in this class.
     */
    public static int tabSelectedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WeightHandler.getInstance().stopWeightMonitoring();
        SystemFuncHandler.getInstance().getTD4GRouterInfo();
        //检测语言变化
        if (ClientConstant.IsFirstLoginToDebug) {
            ClientConstant.IsFirstLoginToDebug = false;
            int lanType = (int) SharedPreferencesUtils.get(this, "last_set_lan", 2);
            LanguageUtil.changeApplicationLan(this, lanType);
        }
        super.onCreate(savedInstanceState);
        L88InitHandler.getInstance().initPLC();

        //初始化第三方支付
        try {
            // A failure here is rethrown unchecked, so payment-terminal setup errors abort
            // activity creation instead of being swallowed.
            PaymentTerminalFactory.getInstance().onCreate(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (isChangingLan) {
            // `ivRefresh` is used only after `super.onCreate`, once the bound views are available.
            ivRefresh.postDelayed(() -> isChangingLan = false, 1500L);
        }
        WeightHandler.getInstance().stop();

        //初始化AI
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // AI starts only when the setting equals "y", ignoring case; a null hardware setting or
        // null value skips it. Init runs off the main thread and any exception is only logged as
        // JSON.
        if (null != hardwareSetting && hardwareSetting.getAiRecognition() != null && "y".equalsIgnoreCase(hardwareSetting.getAiRecognition())) {
            new Thread(() -> {
                try {
                    AIDetectionHandlerByYolov5.getInstance().init(this);
                } catch (Exception e) {
                    RvmLogger.e(JSON.toJSONString(e));
                }
            }).start();
        }
    }

    @Override
    public int initLayout() {
        return R.layout.activity_maintenance_02;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        tvBrand.setText(ThrMachineInfo.brandName());

        //tabLayout
        viewPager.setOffscreenPageLimit(7);
        // Swiping is disabled, so pages change only through tab taps.
        viewPager.setUserInputEnabled(false);
        // The fragment order fixes positions 0 to 5, which the tab configurator, both tab
        // listeners and the refresh casts rely on. Reordering here without updating those switches
        // gives the wrong art or a ClassCastException.
        viewPager.setAdapter(new ViewPagerAdapter(this,
                new MachineStatusFragment(),
                new ConfigFragment(),
                new RvmTestFragment(),
                new AdManagerFragment(),
                new CCTVManagerFragment(),
                new SysSettingsFragment()));
        // The configurator builds each tab's custom view. Position 0 gets the highlighted art
        // (`status_en`) because the first tab starts selected; the others get their unselected
        // art.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                    View view = LayoutInflater.from(this).inflate(R.layout.manager_tab, null);
                    TextView tabText = view.findViewById(R.id.tabText);
                    LinearLayout llTab = view.findViewById(R.id.llTab);
                    switch (position) {
                        case 0:
                            tabText.setText(R.string.dev_status);
                            llTab.setBackgroundResource(R.mipmap.status_en);
                            break;
                        case 1:
                            tabText.setText(R.string.config_info);
                            llTab.setBackgroundResource(R.mipmap.config_info);
                            break;
                        case 2:
                            tabText.setText(R.string.debug);
                            llTab.setBackgroundResource(R.mipmap.debug);
                            break;
                        case 3:
                            //广告管理
                            tabText.setText(R.string.ad);
                            llTab.setBackgroundResource(R.mipmap.menu_ad);
                            break;
                        case 4:
                            //监控
                            tabText.setText(R.string.cctv);
                            llTab.setBackgroundResource(R.mipmap.menu_cctv);
                            break;
                        case 5:
                            //系统设置
                            tabText.setText(R.string.settings);
                            llTab.setBackgroundResource(R.mipmap.settings);
                            break;
                    }

                    tab.setCustomView(view);
                }
        ).attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position is stored before the art swap so the refresh button sees the latest
                // tab even if a later line throws.
                Maintenance2Activity.tabSelectedPosition = tab.getPosition();
                switch (tabSelectedPosition) {
                    case 0:
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.status_en);
                        break;
                    case 1:
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.config_en);
                        break;
                    case 2:
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.debug_en);
                        break;
                    case 3:
                        //广告管理
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.ad_en);
                        break;
                    case 4:
                        //监控
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.cctv_en);
                        break;
                    case 5:
                        //系统设置
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.settings_en);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Restores the unselected art. Position 0 reverts to `dev_status`, not the
                // `status_en` it was created with.
                switch (tab.getPosition()) {
                    case 0:
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.dev_status);
                        break;
                    case 1:
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.config_info);
                        break;
                    case 2:
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.debug);
                        break;
                    case 3:
                        //广告管理
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.menu_ad);
                        break;
                    case 4:
                        //监控
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.menu_cctv);
                        break;
                    case 5:
                        //系统设置
                        tab.getCustomView().findViewById(R.id.llTab).setBackgroundResource(R.mipmap.settings);
                        break;

                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void initData() {
        // Stored value 2 marks `ivFlag02` as checked and 0 marks `ivFlag01`. Any other value
        // leaves both flags as the layout set them.
        int lanType = (int) SharedPreferencesUtils.get(this, "last_set_lan", 2);
        if (lanType == 2) {
            ivFlag01.setBackgroundResource(R.mipmap.bg_small_icon);
            ivFlag02.setBackgroundResource(R.mipmap.flag_checked);
        } else if (lanType == 0) {
            ivFlag01.setBackgroundResource(R.mipmap.flag_checked);
            ivFlag02.setBackgroundResource(R.mipmap.bg_small_icon);
        }
        // Powers the scanner and inside lamp on; the return branch powers both off before leaving.
        L88LogicHandler.getInstance().openPowerToStartScanner(true);
        //内灯
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
    }

    @Override
    public void onMessageEvent(BasicMessageEvent baseEvent) {

    }

    @Override
    public void skipToFragment(int position) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick({R.id.ivReturn, R.id.ivRefresh, R.id.ivFlag01, R.id.ivFlag02})
    public void onViewClicked(View view) {
        // Release errors are only logged, so navigation back to MainActivity still happens if a
        // device call fails.
        if (view.getId() == R.id.ivReturn) {
            try {
                L88LogicHandler.getInstance().openPowerToStartScanner(false);
                L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
                AiCameraHandler.getInstance().onDestroy();
            } catch (Exception e) {
                Log.e("ReturnError", "资源释放失败", e);
            }
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP reuses an existing MainActivity in the task and closes activities above
            // it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.ivRefresh) {
            if (viewPager.getAdapter() == null)
                return;
            // Tab 0 has no refresh. For tabs 1 to 5, the fragment is refreshed only when it is
            // both added and visible, which skips a page whose view has not been created yet.
            switch (tabSelectedPosition) {
                case 0:
                    break;
                case 1:
                    if (((ConfigFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(1)).isAdded() && ((ConfigFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(1)).isVisible()) {
                        ((ConfigFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(1)).refresh();
                    }
                    break;
                case 2:
                    if (((RvmTestFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(2)).isAdded() && ((RvmTestFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(2)).isVisible()) {
                        ((RvmTestFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(2)).refresh();
                    }
                    break;
                case 3:
                    if (((AdManagerFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(3)).isAdded() && ((AdManagerFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(3)).isVisible()) {
                        ((AdManagerFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(3)).refresh();
                    }
                    break;
                case 4:
                    if (((CCTVManagerFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(4)).isAdded() && ((CCTVManagerFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(4)).isVisible()) {
                        ((CCTVManagerFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(4)).refresh();
                    }
                    break;
                case 5:
                    if (((SysSettingsFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(5)).isAdded() && ((SysSettingsFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(5)).isVisible()) {
                        ((SysSettingsFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getFragment(5)).refresh();
                    }
                    break;
            }
        }
        // This is a separate `if`, but the ids are distinct, so at most one branch in this method
        // acts per click.
        if (view.getId() == R.id.ivFlag01) {
            int choose_lan = (int) SharedPreferencesUtils.get(this, "last_set_lan", 2);
            // Example: stored language 2, user taps `ivFlag01` more than 1.5 s after creation. The
            // camera is closed, language 0 is applied and the activity recreates after 800 ms. If
            // the stored language is already 0, the tap does nothing.
            if (choose_lan != 0) {
                if (!isChangingLan) {
                    AiCameraHandler.getInstance().openAndCloseAiCamera(this, false);
                    LanguageUtil.changeApplicationLan(this, 0);
                    ivRefresh.postDelayed(this::recreate, 800);
                }
            }
        } else if (view.getId() == R.id.ivFlag02) {
            int choose_lan = (int) SharedPreferencesUtils.get(this, "last_set_lan", 2);
            // Mirror of the `ivFlag01` branch: it switches to language 2 unless that is already
            // stored or the 1.5 s guard is still active.
            if (choose_lan != 2) {
                if (!isChangingLan) {
                    AiCameraHandler.getInstance().openAndCloseAiCamera(this, false);
                    LanguageUtil.changeApplicationLan(this, 2);
                    ivRefresh.postDelayed(this::recreate, 800);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // The detector and camera are released after `super.onDestroy`. Clearing the adapter drops
        // the pager's reference to its fragments.
        super.onDestroy();

        AIDetectionHandlerByYolov5.getInstance().release();
        AiCameraHandler.getInstance().onDestroy();

        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }
}
