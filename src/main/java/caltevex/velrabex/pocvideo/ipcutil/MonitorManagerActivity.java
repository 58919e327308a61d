/*
 * Hosts the monitor screens in the fl_root container. initData creates a list fragment and a test
 * fragment once and shows the list. The fragments navigate through skipToFragment, which swaps the
 * shown fragment and sets the title from FunListFragment.curPosition.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.chexiaoya.wukong.activation.R;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.HomeFragmentListener;

public class MonitorManagerActivity extends BaseActivity implements HomeFragmentListener {


    FragmentManager manager;
    FunListFragment funListFragment;
    MonitorTestFragment monitorTestFragment;
    Fragment currentFragment;
    @BindView(R.id.tv_title)
    TextView tv_title;

    @Override
    public int initLayout() {
        return R.layout.activity_monitor;
    }


    @Override
    public void initView(Bundle savedInstanceState) {

    }

    @Override
    public void initData() {
        manager = getSupportFragmentManager();
        funListFragment = new FunListFragment();
        monitorTestFragment = new MonitorTestFragment();
        addOrReplaceFragment(funListFragment);
    }

    /**
     * The first call adds into fl_root and later calls replace; commitAllowingStateLoss lets the
     * switch go through even after the activity state was saved.
     */
    private void addOrReplaceFragment(Fragment targetFragment) {
        manager=getSupportFragmentManager();
        FragmentTransaction beginTransaction = manager.beginTransaction();
        if (currentFragment != null) {
            beginTransaction.replace(R.id.fl_root, targetFragment);
        } else {
            beginTransaction.add(R.id.fl_root, targetFragment);
        }
        currentFragment=targetFragment;
        beginTransaction.commitAllowingStateLoss();
    }

    @Override
    public void skipToFragment(int index) {
        switch (index){
            case 0:
                tv_title.setText(R.string.monitor_manager);
                addOrReplaceFragment(funListFragment);
                break;
            case 1:
                String name="";
                if (FunListFragment.curPosition==0){
                    name=getString(R.string.left_monitor_test);
                }
                if (FunListFragment.curPosition==1){
                    name=getString(R.string.right_monitor_test);
                }
                // Positions 0 and 1 get fixed titles, and higher positions are numbered from 1,
                // e.g. curPosition 3 gives box 2.
                if (FunListFragment.curPosition>1){
                    name=String.format(getString(R.string.box_monitor_test),FunListFragment.curPosition-1);
                }
                tv_title.setText(name);
                addOrReplaceFragment(monitorTestFragment);
                break;
            case -1:
                finish();
                break;
        }
    }
}
