/*
 * Opens the machine code dialog on a plain FragmentActivity, with a plain Application so the app's
 * own start-up is skipped. ZXing then decodes the QR bitmap the dialog put in its image view and
 * checks it holds "IMEI:" plus the MAC address. The test also taps the close button and checks the
 * dialog's views are gone.
 */
package com.caltevex.velrabex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.caltevex.velrabex.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import caltevex.velrabex.base.common.Constants;

/**
 * The machine code dialog shows the machine's QR code ("IMEI:" and the MAC address) over the
 * screen, and its close button takes it away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MachineCodeFragmentTest {

    @Test
    public void showsMachineQrCodeAndCloses() throws Exception {
        // The address is set before the dialog is shown, because the QR code is built from it.
        Constants.MAC_ADDRESS = "02:00:00:12:34:56";
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        MachineCodeFragment.showDialog(activity);
        // Idling lets the fragment transaction commit, so the dialog's views can be found.
        shadowOf(Looper.getMainLooper()).idle();

        ImageView ivCode = activity.findViewById(R.id.ivMachineCode);
        Bitmap bitmap = ((BitmapDrawable) ivCode.getDrawable()).getBitmap();
        // One ARGB int per pixel, read row by row with the bitmap's width as the stride, as
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // QRCodeReader throws if it finds no readable code, which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("IMEI:02:00:00:12:34:56", text);

        activity.findViewById(R.id.ivCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the close and an idle, the image view can no longer be found, so the dialog's
        // views are gone.
        assertNull(activity.findViewById(R.id.ivMachineCode));
    }
}
