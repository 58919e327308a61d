/*
 * Keeps the header's clock, RVM id, bin fill and logo current by reposting a tick on the main
 * looper timed to each second boundary; install starts it and stop removes it. Each refresh looks
 * its views up by id and skips any that are missing. It reads the current MachineRuntime, which
 * may be null, in which case the id and bin show "#". The logo file is decoded again only when its
 * modification time or size changes.
 */
package com.torlarex.ui.singapore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlarex.runtime.MachineRuntime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The logo, the RVM id, the bin fill and the clock, refreshed once a second.
 */
final class HeaderBar
{
    private static final String TAG = "HeaderBar";

    private final Activity      activity;
    private final Handler       ui = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat format24 = new SimpleDateFormat("d MMMM yyyy HH:mm:ss", Locale.ENGLISH);
    private final SimpleDateFormat format12 = new SimpleDateFormat("d MMMM yyyy hh:mm:ss a", Locale.ENGLISH);

    /** What was last shown, so the logo is decoded from disk only when it has changed on it. */
    private long  logoStamp = -1L;

    private final Runnable tick = new Runnable()
    {
        @Override public void run()
        {
            refresh();
            // Waits until the next whole second: at 12,347 ms it waits 653 ms. The remainder is 0
            // to 999, so the wait is 1 to 1000 ms.
            long toNextSecond = 1000L - (System.currentTimeMillis() % 1000L);
            ui.postDelayed(this, toNextSecond > 0 ? toNextSecond : 1000L);
        }
    };

    private HeaderBar(Activity a) { this.activity = a; }

    static HeaderBar install(Activity a)
    {
        HeaderBar header = new HeaderBar(a);
        // Posted rather than called, so the first refresh runs on a later turn of the main loop,
        // not inside install.
        header.ui.post(header.tick);
        return header;
    }

    /**
     * Without this the tick keeps reposting itself and keeps the activity referenced.
     */
    void stop() { ui.removeCallbacks(tick); }

    private void refresh()
    {
        TextView now = activity.findViewById(R.id.tvNowTime);
        if (now != null)
        {
            // Checked on every tick, so a change to the device's 24-hour setting shows within a
            // second.
            now.setText((DateFormat.is24HourFormat(activity) ? format24 : format12).format(new Date()));
        }

        MachineRuntime rt = MachineRuntime.current();

        TextView rvmId = activity.findViewById(R.id.tvRvmId);
        TextView binFill = activity.findViewById(R.id.tvBin);
        String id = (rt == null) ? null : rt.serialNumber();
        if (rvmId != null) rvmId.setText("RVM ID: " + ((id == null || id.isEmpty()) ? "#" : id) + ",");

        int pct = (rt == null) ? -1 : rt.binFillPercent();
        // A negative percentage, including the -1 used when there is no runtime, shows "#"; 42
        // shows " Bin: 42%".
        if (binFill != null) binFill.setText(" Bin: " + (pct >= 0 ? String.valueOf(pct) : "#") + "%");

        logo((rt == null) ? null : rt.viewPicture("logo.jpg"));
    }

    /**
     * The machine's own logo (logo.jpg); the layout's image stays until the file can be shown.
     */
    private void logo(File file)
    {
        ImageView view = activity.findViewById(R.id.ivLogo);
        if (view == null || file == null) return;

        // Combines time and size, so a file rewritten with a new timestamp or length gets a new
        // stamp; logoStamp starts at -1.
        long stamp = file.lastModified() ^ file.length();
        if (stamp == logoStamp) return;

        try
        {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // logoStamp is left unchanged when decoding fails, so the file is tried again on the
            // next tick.
            if (bitmap == null) return;

            view.setImageBitmap(bitmap);
            logoStamp = stamp;
            Log.i(TAG, "[HeaderBar.logo] showing " + file);
        }
        catch (Throwable e)
        {
            Log.w(TAG, "[HeaderBar.logo] " + file + " could not be read: " + e);
        }
    }
}
