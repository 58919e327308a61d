/*
 * Hosts three maintenance screens in one container and switches among them by hiding and showing,
 * so each fragment keeps its state while off screen. initView first gets the fragments, either
 * restored by tag from the fragment manager or newly built, and then shows the home screen.
 * showFragment adds all three on its first call and afterwards only swaps visibility.
 * onSaveInstanceState records the visible fragment's tag so that a recreated activity can pick it
 * up again, and skipToFragment lets fragments request a switch by section number.
 */
package com.caltevex.velrabex.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.fragment.maintenance.ManageHomeFragment;
import com.caltevex.velrabex.fragment.maintenance.RvmTestFragment;
import com.caltevex.velrabex.fragment.maintenance.SysSettingsFragment;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.HomeFragmentListener;

public class MaintenanceActivity extends BaseActivity implements HomeFragmentListener {
    /**
     * These tags are used when adding fragments, when finding them again after recreation, and as
     * the saved lastVisibleFragment value. The switch in initFragment matches the same strings, so
     * the two must stay in step.
     */
    private final String[] FRAGMENT_TAGS = new String[]{"homeFragment", "rvmTestFragment", "systemFuncFragment"};

    /**
     * The fragment now shown. Null means nothing has been added yet, which makes the next
     * showFragment add all three.
     */
    Fragment currentFragment;
    Fragment homeFragment;
    Fragment rvmTestFragment;
    Fragment octopusTestFragment;
    Fragment systemFuncFragment;

    @Override
    public int initLayout() {
        return R.layout.activity_maintenance;
    }

    @Override
    public void initData() {
    }

    /**
     * 恢复或新建fragment，并显示首页
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        initFragment(savedInstanceState);

        // After a restore with a matched tag, currentFragment is already set, so this call only
        // hides the restored screen and shows home. If home was last visible, nothing changes.
        showFragment(homeFragment);
    }


    private void initFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            //按tag恢复已有的fragment
            FragmentManager fm = getSupportFragmentManager();
            homeFragment = fm.findFragmentByTag(FRAGMENT_TAGS[0]);
            rvmTestFragment = fm.findFragmentByTag(FRAGMENT_TAGS[1]);
            systemFuncFragment = fm.findFragmentByTag(FRAGMENT_TAGS[2]);

            // onSaveInstanceState writes this key only when a fragment was visible, so null here
            // means no screen had been shown.
            String lastVisibleFragment = savedInstanceState.getString("lastVisibleFragment");

            if (lastVisibleFragment != null) {

                switch (lastVisibleFragment) {
                    case "homeFragment":
                        currentFragment = homeFragment;
                        break;
                    case "rvmTestFragment":
                        currentFragment = rvmTestFragment;
                        break;
                    case "systemFuncFragment":
                        currentFragment = systemFuncFragment;
                        break;
                    // An unknown tag leaves currentFragment null.
                    default:

                        break;
                }
            } else {

                // With no saved tag, new instances replace whatever was found by tag above.
                createNewFragment();
            }
        } else {

            createNewFragment();

        }
    }


    private void createNewFragment() {

        homeFragment = new ManageHomeFragment();
        rvmTestFragment = new RvmTestFragment();
        systemFuncFragment = new SysSettingsFragment();

    }

    private void showFragment(Fragment targetFragment) {
        // Showing the fragment that is already visible does nothing, so repeated requests don't
        // commit empty transactions.
        if (currentFragment != targetFragment) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            // On first display, all three fragments are added and hidden in one transaction and
            // then only the target is shown, so later switches never need to add.
            if (currentFragment == null) {
                transaction.add(R.id.fl_root, homeFragment, FRAGMENT_TAGS[0])
                        .add(R.id.fl_root, rvmTestFragment, FRAGMENT_TAGS[1])
                        .add(R.id.fl_root, systemFuncFragment, FRAGMENT_TAGS[2])
                ;
                transaction.hide(homeFragment)
                        .hide(rvmTestFragment)
                        .hide(systemFuncFragment)
                ;
                // commitAllowingStateLoss lets the switch run even after state has been saved, but
                // the change can be lost if the activity is then recreated.
                transaction
                        .show(targetFragment)
                        .commitAllowingStateLoss();
            } else {
                transaction
                        .hide(currentFragment)
                        .show(targetFragment)
                        .commitAllowingStateLoss();
            }

            // Updated right after the commit so that the next call hides this fragment.
            currentFragment = targetFragment;

        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentFragment != null) {
            // getTag returns the tag given at add time, one of FRAGMENT_TAGS, which initFragment
            // matches on restore.
            outState.putString("lastVisibleFragment", currentFragment.getTag());
        }
    }

    @Override
    public void skipToFragment(int section_index) {
        // Only sections 0, 1 and 4 map to a screen, with 4 opening system settings. Any other
        // index is ignored.
        switch (section_index) {
            case 0:
                showFragment(homeFragment);
                break;
            case 1:
                showFragment(rvmTestFragment);
                break;

            case 4:
                showFragment(systemFuncFragment);
                break;

        }
    }
}
