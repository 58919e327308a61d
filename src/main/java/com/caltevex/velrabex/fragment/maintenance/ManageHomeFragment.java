/*
 * Shows the maintenance home menu as a three-column grid of five fixed entries and routes taps on
 * them. The list unitEntities is shared with the adapter: initData appends the five entries and
 * hands the same list to setNewData. onHiddenChanged empties the list before calling initData
 * again each time the fragment becomes visible. A tap reads the entry's unit_type and either asks
 * homeFragmentListener to switch fragments or restarts the app.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.entity.UnitEntity;

public class ManageHomeFragment extends BaseFragment{
    @BindView(R.id.rvDevMenu)
    RecyclerView rvDevMenu;
    ManageHomeMenuAdapter menuAdapter;

    /**
     * Shared by reference with menuAdapter, so clearing or filling it changes what the adapter
     * shows.
     */
    List<UnitEntity> unitEntities = new ArrayList<>();

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_manage_home;
    }

    @Override
    protected void initView(View view) {
        menuAdapter = new ManageHomeMenuAdapter(R.layout.item_menu, unitEntities);

        GridLayoutManager layoutManager = new GridLayoutManager(activity,3);
        rvDevMenu.setLayoutManager(layoutManager);
        rvDevMenu.setAdapter(menuAdapter);

        // Fires for child views registered with addOnClickListener in the menu adapter, here each
        // item's clMenu container.
        rvDevMenu.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int unitType = unitEntities.get(position).getUnit_type();
                // Any positive unit_type is passed on as the target fragment; zero or less
                // restarts the app instead.
                if (unitType > 0){
                    homeFragmentListener.skipToFragment(unitType);
                }else {
                    DeviceUtil.restartApp(getActivity(), "退出后台");
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden){
            // initData only appends, so without this clear each show would add another five
            // entries.
            if (unitEntities.size() > 0){
                unitEntities.clear();
            }
            initData();
        }
    }

    @Override
    protected void initData() {
        unitEntities.add(new UnitEntity(R.mipmap.diagnose_tools, 1, "Diagnose Tools"));
        unitEntities.add(new UnitEntity(R.mipmap.dev_info, 2, "Machine Info"));
        unitEntities.add(new UnitEntity(R.mipmap.server_config, 3, "Machine Config"));
        unitEntities.add(new UnitEntity(R.mipmap.sys_func, 4, "System Function"));
        unitEntities.add(new UnitEntity(R.mipmap.back_user_home, 0,"Return"));
        menuAdapter.setNewData(unitEntities);
    }

}
