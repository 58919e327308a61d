/*
 * Keeps at most one MediaPlayer for the singleton. play and playAudio both release the current
 * player before creating the next, and both are synchronized so two prompts cannot swap players
 * halfway. play prefers a file already in Mp4Downloader's storage folder, under the name
 * getFileNameFromUrl gives, and falls back to streaming the URL.
 */
package com.caltevex.velrabex.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.caltevex.velrabex.ClientApplication;
import com.caltevex.velrabex.R;

import java.io.File;

import caltevex.velrabex.base.utils.Mp4Downloader;
import eu.velrabex.base.logging.RvmLogger;

/**
 * Plays the voice prompts of the screens: the copy Mp4Downloader fetched for a configured audio
 * URL, else the URL itself. A new prompt stops the one still playing.
 */
public class AudioPlayer {

    /**
     * Touched only from the synchronized methods, so stop never races with a new player being set.
     */
    private MediaPlayer mediaPlayer;

    private static class SingletonHolder {
        private static final AudioPlayer INSTANCE = new AudioPlayer();
    }

    public static AudioPlayer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void play(String url) {
        // Null or empty URLs return before stop, so the current prompt keeps playing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Context context = ClientApplication.getApp();
        Mp4Downloader downloader = new Mp4Downloader(context);
        File local = new File(downloader.getStorageDir(), downloader.getFileNameFromUrl(url));
        stop();
        try {
            mediaPlayer = new MediaPlayer();
            // Existence is checked at play time, so a copy that finishes downloading later is used
            // from the next prompt on.
            mediaPlayer.setDataSource(local.exists() ? local.getAbsolutePath() : url);
            // prepareAsync returns at once and playback starts in the prepared callback, so play
            // never blocks on loading.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // If setDataSource or prepareAsync fails, the new player stays in the field and is
            // released by the next stop.
            RvmLogger.e("[AudioPlayer.play] " + url + ": " + e);
        }
    }

    /**
     * Plays the built-in test sound (start-up check of the speaker).
     */
    public synchronized void playAudio() {
        stop();
        // MediaPlayer.create returns null when the raw resource cannot be prepared, and then
        // nothing plays.
        mediaPlayer = MediaPlayer.create(ClientApplication.getApp(), R.raw.ok);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
