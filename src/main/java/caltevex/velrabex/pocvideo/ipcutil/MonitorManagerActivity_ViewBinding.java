/*
 * Binds tv_title in MonitorManagerActivity to the view with that id and clears it on unbind; the
 * one-argument constructor searches the activity's decor view.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.chexiaoya.wukong.activation.R;

public class MonitorManagerActivity_ViewBinding implements Unbinder {
    private MonitorManagerActivity target;

    @UiThread
    public MonitorManagerActivity_ViewBinding(MonitorManagerActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MonitorManagerActivity_ViewBinding(MonitorManagerActivity target, View source) {
        this.target = target;

        target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MonitorManagerActivity target = this.target;
        // unbind may run only once; a second call throws because target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv_title = null;
    }
}
