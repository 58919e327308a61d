/*
 * Binds sfv_camera1, tv_result_info and rv_detect in MonitorTestFragment to views under the given
 * root. findRequiredViewAsType fails if an id is missing or has another type, and unbind nulls all
 * three fields.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.chexiaoya.wukong.activation.R;

public class MonitorTestFragment_ViewBinding implements Unbinder {
    private MonitorTestFragment target;

    @UiThread
    public MonitorTestFragment_ViewBinding(MonitorTestFragment target, View source) {
        this.target = target;

        target.sfv_camera1 = Utils.findRequiredViewAsType(source, R.id.sfv_camera1, "field 'sfv_camera1'", SurfaceView.class);
        target.tv_result_info = Utils.findRequiredViewAsType(source, R.id.tv_result_info, "field 'tv_result_info'", TextView.class);
        target.rv_detect = Utils.findRequiredViewAsType(source, R.id.rv_detect, "field 'rv_detect'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MonitorTestFragment target = this.target;
        // A second unbind throws, since target is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.sfv_camera1 = null;
        target.tv_result_info = null;
        target.rv_detect = null;
    }
}
