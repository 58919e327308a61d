/*
 * Static with(...) overloads that forward to Glide.with, so callers write
 * GlideApp.with(x).load(...). Glide ties the returned manager to the lifecycle of the activity,
 * fragment or view given, and a plain application context to the app's lifetime.
 */
package caltevex.velrabex.base.http.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry to Glide for the RVM app, in place of the class Glide's annotation processor generates
 * (the build runs no annotation processor but Lombok): each call hands on to {@link Glide}.
 */
public class GlideApp {

    /**
     * Protected rather than private so the other GlideApp can extend it.
     */
    protected GlideApp() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }

    public static RequestManager with(FragmentActivity activity) {
        return Glide.with(activity);
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }

    public static RequestManager with(View view) {
        return Glide.with(view);
    }
}
