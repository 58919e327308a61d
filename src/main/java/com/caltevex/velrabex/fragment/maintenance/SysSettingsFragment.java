/*
 * Maintenance tab with two entries that only open the settings password dialog. The layout comes
 * from getContentLayoutId, and the generated binding class wires the clicks, so initView needs no
 * setup.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;

import butterknife.OnClick;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.dialog.SettingPasswordFragment;

import caltevex.velrabex.base.BaseFragment;

/**
 * System settings tab: the Android settings and the serial port settings, each behind the settings
 * password of SettingPasswordFragment (type 1 and type 0).
 */
public class SysSettingsFragment extends BaseFragment {

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_sys_settings;
    }

    @Override
    protected void initView(View view) {
    }

    /**
     * The tab shows no data of its own; nothing to reload.
     */
    public void refresh() {
    }

    /**
     * Both ids share one handler, and the view id decides the password type passed to showDialog;
     * any other id is ignored. requireActivity() throws IllegalStateException if the fragment is
     * no longer attached.
     */
    @OnClick({R.id.ivAndroidSettings, R.id.ivSerialPort})
    public void onViewClicked(View view) {
        if (view.getId() == R.id.ivAndroidSettings) {
            SettingPasswordFragment.showDialog(requireActivity(), 1);
        } else if (view.getId() == R.id.ivSerialPort) {
            SettingPasswordFragment.showDialog(requireActivity(), 0);
        }
    }
}
