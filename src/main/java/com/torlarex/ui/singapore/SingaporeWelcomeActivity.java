package com.torlarex.ui.singapore;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlarex.velrabex.algorithm.RvmAlgorithm;
import com.torlarex.velrabex.algorithm.host.RvmSession;
import com.torlarex.ui.maintenance.MaintenanceAccess;
import com.torlarex.ui.maintenance.ServiceDialogHost;

/**
 * The Singapore launcher activity: the frame with advertising, versions,
 * language bar and header, hosting the Singapore screens.
 */
public class SingaporeWelcomeActivity extends AppCompatActivity {

    private SingaporeScreens screens;
    private HeaderBar header;
    private ServiceDialogHost serviceDialogs;
    private StartSequenceOverlay startSequence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.screen_frame_singapore);

        // Frame content is filled before the header and the screens attach, and RefundModes then
        // decides between the refund panel and the logo.
        playAdvertising();
        showVersions();
        installQuitButton();
        LanguageBar.install(this);
        installMaintenanceEntry();
        RefundModes.install(this);

        header = HeaderBar.install(this);
        serviceDialogs = ServiceDialogHost.attach(this);
        // The start sequence overlay, only when the algorithm session exists.
        RvmAlgorithm algorithm = RvmSession.get();
        if (algorithm != null) {
            startSequence = new StartSequenceOverlay(this, algorithm.events());
            startSequence.show();
        }
        // Screens attach last, after the header, dialogs and overlay exist.
        screens = SingaporeScreens.attach(this);
    }

    /** Taps on the logo lead to the maintenance area. */
    private void installMaintenanceEntry() {
        View logo = findViewById(R.id.ivLogo);
        if (logo == null) {
            return;
        }
        logo.setOnClickListener(v -> MaintenanceAccess.onTap(this));
    }

    @Override
    protected void onDestroy() {
        // Parts are released roughly in reverse order of creation, screens first, before
        // super.onDestroy.
        if (screens != null) {
            screens.detach();
        }
        if (header != null) {
            header.stop();
        }
        if (serviceDialogs != null) {
            serviceDialogs.detach();
        }
        if (startSequence != null) {
            startSequence.detach();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied on each regain of focus, since dialogs or a swipe can
        // bring the system bars back.
        if (hasFocus) {
            fullScreen();
        }
    }

    /** Immersive full screen with status and navigation bars hidden. */
    private void fullScreen() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                // Fullscreen mode, the status bar reappears (transiently) when the user swipes.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Layout won't change once bars appear or disappear.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Laying out the window under the status bar so its size won't change.
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Laying out the window under the navigation bar so its size won't change.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        // Hiding the navigation bar.
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hiding the status bar.
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Plays the advertising into {@code flAdvertising} and hides the
     * placeholder text once the container has content.
     */
    private void playAdvertising() {
        FrameAdvertising advertising = FrameAdvertising.Holder.get();
        if (advertising == null) {
            return;
        }
        ViewGroup container = findViewById(R.id.flAdvertising);
        View staticText = findViewById(R.id.tvAdPlaceholder);
        if (container == null) {
            return;
        }
        // The placeholder is hidden only if playInto has added a child by the time it returns;
        // content added later leaves the placeholder visible.
        advertising.playInto(container);
        if (staticText != null && container.getChildCount() > 0) {
            staticText.setVisibility(View.GONE);
        }
    }

    /** Shows the version description in the versions label and logs it. */
    private void showVersions() {
        String versions = VersionBadge.describe(this);
        TextView label = findViewById(R.id.tvVersions);
        if (label != null) {
            label.setText(versions);
        }
        Log.i("SingaporeWelcomeActivity", "[SingaporeWelcomeActivity.showVersions] " + versions);
    }

    /** The quit control closes all activities and ends the process. */
    private void installQuitButton() {
        View quit = findViewById(R.id.tvQuit);
        if (quit == null) {
            return;
        }
        quit.setOnClickListener(v -> {
            // finishAffinity alone would leave the process and its singletons running;
            // System.exit(0) ends the process so the next start begins fresh.
            finishAffinity();
            System.exit(0);
        });
    }
}
