/*
 * Picks what the refund-method area of a screen shows: the default refund-mode panel or a
 * payment-method logo decoded from a cached file. install finds both views, asks isConfigured
 * whether the running machine's template names a non-blank Singapore payment-method logo, and
 * shows the logo only when that holds and the cached file exists and decodes. Every other outcome,
 * including a null decode or any throwable, leaves the panel visible and the logo gone, so exactly
 * one of the two is shown.
 */
package com.torlarex.ui.singapore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.runtime.MachineRuntime;

import java.io.File;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * The refund-method area of the screen: either the default refund-mode panel
 * or the configured payment-method logo cached on the device.
 */
final class RefundModes {

    /**
     * The path is fixed; the configured logo value is only checked for being non-blank and never
     * locates the file.
     */
    private static final String CACHED_LOGO = StoragePaths.BASE_CACHE_DIR + File.separator + "paymentMethodLogo.jpg";

    private RefundModes() {
    }

    static void install(Activity activity) {
        View refundPanel = activity.findViewById(R.id.llRefundMode);
        ImageView logo = activity.findViewById(R.id.ivPaymentMethodLogo);
        // Either view missing means the layout has no refund area, so nothing changes.
        if (refundPanel == null || logo == null) {
            return;
        }
        File image = new File(CACHED_LOGO);
        // Show the logo only when one is configured and the cached file exists;
        // otherwise keep the default refund-mode panel.
        boolean configured = isConfigured();
        if (!configured || !image.exists()) {
            refundPanel.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
            return;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            // decodeFile returns null, rather than throwing, for a file that is not a decodable
            // image.
            if (bitmap == null) {
                Log.w("RefundModes", "[RefundModes.install] " + CACHED_LOGO + " could not be decoded");
                refundPanel.setVisibility(View.VISIBLE);
                logo.setVisibility(View.GONE);
                return;
            }
            logo.setImageBitmap(bitmap);
            refundPanel.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
            Log.i("RefundModes", "[RefundModes.install] showing the configured payment-method logo");
        } catch (Throwable unreadable) {
            Log.w("RefundModes", "[RefundModes.install] " + CACHED_LOGO + " could not be read: " + unreadable);
            refundPanel.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        }
    }

    private static boolean isConfigured() {
        MachineRuntime runtime = MachineRuntime.current();
        // Any null link in this chain counts as no logo configured.
        if (runtime == null || runtime.template() == null || runtime.template().getAppViewConfig() == null) {
            return false;
        }
        DevConfigEntity.AppViewConfig.ViewPicture pictures = runtime.template().getAppViewConfig()
                .getViewPictureAsSingapore();
        return pictures != null && pictures.getPaymentMethodLogo() != null && !pictures.getPaymentMethodLogo()
                .trim().isEmpty();
    }
}
