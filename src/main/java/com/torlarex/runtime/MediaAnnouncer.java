package com.torlarex.runtime;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.function.Consumer;

/**
 * Plays announcement files from storage with a {@link MediaPlayer}. Every call is posted to the
 * main thread, where the player is also built, so playback never runs on the caller's thread.
 */
final class MediaAnnouncer implements Announcements.Player {

    /**
     * Built on the main thread, lazily, on first use.
     */
    private MediaPlayer player;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<String> log;

    MediaAnnouncer(Consumer<String> log) {
        this.log = log;
    }

    @Override
    public void play(File file) {
        // The posted block creates and reuses the player on the main thread only, so it needs no
        // lock.
        main.post(() -> {
        try {
        if (player == null) {
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // Playback starts only after the asynchronous prepare finishes, so the main thread does
        // not block while the file loads.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
        log.accept("[MediaAnnouncer.onError] what=" + what + " extra=" + extra);
        // Resetting after an error lets the next play call prepare again, and returning true stops
        // the completion callback from firing.
        mediaPlayer.reset();
        return true;
        });
        }
        // Reset comes before setDataSource, because a player that is playing or prepared will not
        // accept a new source.
        player.reset();
        player.setDataSource(file.getAbsolutePath());
        player.prepareAsync();
        } catch (Exception e) {
            log.accept("[MediaAnnouncer.play] " + file.getName() + ": " + e);
            if (player != null) {
                // Resetting puts the player back into a state that can take a new source after a
                // failed setup.
                player.reset();
            }
        }
        });
    }

    @Override
    public void stop() {
        main.post(() -> {
            if (player != null) {
                player.reset();                     // stops and clears, ready for the next prepare
            }
        });
    }
}
