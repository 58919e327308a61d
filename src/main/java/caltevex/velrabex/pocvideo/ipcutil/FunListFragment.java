/*
 * Fills a ListView with one localized label per entry of Constants.monitoringIp and, on a tap,
 * stores the tapped row in the static curPosition before asking the host listener to switch
 * screens.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;

import com.chexiaoya.wukong.activation.R;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.common.Constants;

/**
 * Function list of MonitorManagerActivity: one entry per camera of Constants.monitoringIp (left,
 * right, then the boxes). A tap keeps the camera's index in curPosition and asks the host for the
 * test screen (skipToFragment(1)).
 */
public class FunListFragment extends BaseFragment {
    /**
     * Static, so it outlives this fragment and holds the last tapped row index, starting at 0
     * before any tap.
     */
    public static int curPosition = 0;
    @BindView(R.id.lv_fun_list)
    ListView lv_fun_list;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_fun_list;
    }

    @Override
    protected void initView(View rootView) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Constants.monitoringIp.length; i++) {
            // Rows 0 and 1 get their own labels; from row 2 the box number is i - 1, e.g. i = 2
            // gives box 1 and i = 4 gives box 3.
            if (i == 0) {
                names.add(getString(R.string.left_monitor_test));
            } else if (i == 1) {
                names.add(getString(R.string.right_monitor_test));
            } else {
                names.add(String.format(getString(R.string.box_monitor_test), i - 1));
            }
        }
        // The list position equals the index into Constants.monitoringIp, since one name is added
        // per entry in order.
        lv_fun_list.setAdapter(new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_list_item_1, names));
        lv_fun_list.setOnItemClickListener((parent, view, position, id) -> {
            curPosition = position;
            // Without a host listener a tap only records the position.
            if (homeFragmentListener != null) {
                homeFragmentListener.skipToFragment(1);
            }
        });
    }
}
