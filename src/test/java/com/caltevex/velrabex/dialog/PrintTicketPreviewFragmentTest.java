/*
 * Shows PrintTicketPreviewFragment twice on a bare FragmentActivity under a plain Application. The
 * first show has no print configuration in AppConfigHandler, and the preview ImageView's
 * BitmapDrawable must hold no bitmap. The second show has a filled configuration, and the drawable
 * must hold one. AppConfigHandler is a shared singleton, so the configuration set here stays for
 * later tests.
 */
package com.caltevex.velrabex.dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The print ticket preview draws a sample ticket from the machine's print configuration; without
 * a configuration it shows none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintTicketPreviewFragmentTest {

    @Test
    public void previewIsDrawnFromThePrintConfiguration() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Cleared before the first show, so a configuration left by another test cannot make a
        // bitmap appear.
        AppConfigHandler.getInstance().setPrintTicketConfigEntity(null);
        PrintTicketPreviewFragment.showDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivPrintTicket)).getDrawable()).getBitmap());
        // The first dialog is closed, so the second show starts with no preview on screen.
        activity.findViewById(R.id.ivCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PrintTicketConfigEntity config = new PrintTicketConfigEntity();
        // The logo address is on this machine; the assertion needs only some bitmap, not the logo
        // itself.
        config.setTopLogo("http://127.0.0.1/printer/logo.png");
        config.setTitleText("Deposit receipt");
        config.setWelcomeText("Thank you");
        config.setPerorationText("See you again");
        config.setCurrency("EUR");
        config.setDateFormat("DMY");
        AppConfigHandler.getInstance().setPrintTicketConfigEntity(config);
        PrintTicketPreviewFragment.showDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = activity.findViewById(R.id.ivPrintTicket);
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
    }
}
