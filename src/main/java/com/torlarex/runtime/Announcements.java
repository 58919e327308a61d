package com.torlarex.runtime;

import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.OutputEvent;

import java.io.File;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Picks the right audio file for screen status transitions and plays it.
 *
 * <pre>
 *   ScreenSwitched(off) ──► announcements stop; they resume on switch-on
 *
 *   DisplayStatusChanged ─► audio key from StatusKeys.audio(status)
 *                        ─► URL for the key in the current language (Library)
 *                        ─► player.stop() + play(file)   "The most recent one wins"
 * </pre>
 *
 * A status that yields the same URL as the previous one does not restart the
 * sound, hence the {@code last} URL tracked between events.
 */
public final class Announcements {

  /** Source of announcement audio. */
  public interface Library {

    /** URL for status {@code key} in {@code language}, {@code null} when there is none. */
    String url(String language, String key);

    /** Local file for {@code url}, or {@code null}. */
    File file(String url);
  }

  /** Playback sink. */
  public interface Player {

    void play(File file);

    void stop();
  }

  /** Runtime settings the announcements depend on. */
  public interface Settings {

    String playAudioFile();

    String from();

    String until();
  }

  private final Library library;
  private final Player player;
  private final Settings settings;
  private final Supplier<LocalTime> clock;
  private final Consumer<String> log;

  /** URL last played: an unchanged status yields the same URL and plays nothing. */
  private String last;

  private boolean switchedOff;

  /**
   * Preferred language, set from the caller's thread ({@link #setLanguage}) and read
   * on the bus's listener thread. {@code null} means the first language.
   */
  private volatile String language;

  public Announcements(
      Library library,
      Player player,
      Settings settings,
      Supplier<LocalTime> clock,
      Consumer<String> log) {
    this.library = library;
    this.player = player;
    this.settings = settings;
    this.clock = clock;
    this.log = log;
  }

  /**
   * Puts {@code language} first in every pick; a null/blank value falls back to the
   * first language. Takes effect on the next transition.
   */
  public void setLanguage(String language) {
    // Locale.ROOT keeps the lowercasing independent of the device locale, so a tag like "TR"
    // always becomes "tr".
    this.language = isBlank(language) ? null : language.toLowerCase(Locale.ROOT);
  }

  /** Bus sink. Applies screen-on/off then reacts to status changes accordingly. */
  public synchronized void accept(Event event) {
    if (event instanceof OutputEvent.ScreenSwitched) {
      boolean on = ((OutputEvent.ScreenSwitched) event).on;
      // Switching on only clears the flag. Nothing is replayed; sound resumes with the next status
      // change.
      switchedOff = !on;
      if (!on) {
        // Stop playback while the screen is off.
        player.stop();
        // Forgetting the last URL lets the same status play again after the screen comes back on.
        last = null;
      }
      return;
    }
    if (event instanceof OutputEvent.DisplayStatusChanged) {
      announce((OutputEvent.DisplayStatusChanged) event);
    }
  }

  private void announce(OutputEvent.DisplayStatusChanged e) {
    if (switchedOff) {
      return;
    }
    // Plays only when enabled and inside the play window.
    if (!enabled(settings.playAudioFile()) || !inWindow(clock.get(), settings.from(), settings.until())) {
      return;
    }
    String key = StatusKeys.audio(e); // status -> key; unmapped status -> no sound
    String url = key == null ? null : library.url(language, key);
    // Two nulls are equal, so a run of unmapped statuses returns here. An absent URL also replaces
    // a real one in last, so returning to the earlier status plays it again.
    if (Objects.equals(url, last)) {
      return; // The same status does not repeat the sound.
    }
    // Recorded before the file check, so a status whose file is not downloaded yet is not retried
    // until the URL changes.
    last = url;
    if (url == null) {
      return; // No audio for this key.
    }
    File file = library.file(url);
    if (file == null || !file.isFile()) {
      log.accept(
          "[Announcements.announce] " + key + ": " + url + " not downloaded yet — skipped");
      return;
    }
    log.accept(
        "[Announcements.announce] "
            + key
            + " ("
            + (language == null ? "first language" : language)
            + "): "
            + file.getName());
    // Stopping first cuts off any sound still playing, so the most recent status is the one heard.
    player.stop();
    player.play(file);
  }

  // ----------------------------------------------------- play window logic

  /** Window the announcements play in when no bound is set. */
  static final LocalTime DEFAULT_FROM = LocalTime.of(8, 0);
  static final LocalTime DEFAULT_UNTIL = LocalTime.of(20, 0);

  /** Is audio switched on? Blank values and {@code "close"} mean off. */
  static boolean enabled(String value) {
    // Case and surrounding spaces are ignored: " Close " also means off.
    return value != null && !value.trim().isEmpty() && !"close".equalsIgnoreCase(value.trim());
  }

  /**
   * Is {@code time} inside the play window? An unset bound takes the default; an
   * unparseable bound means outside. A window whose start is after its end wraps
   * midnight (e.g. 22:00-06:00).
   */
  static boolean inWindow(LocalTime time, String from, String until) {
    LocalTime start;
    LocalTime end;
    try {
      // LocalTime.parse accepts ISO forms such as "08:00" or "08:00:30"; a value like "8" fails
      // and closes the window.
      start = isBlank(from) ? DEFAULT_FROM : LocalTime.parse(from.trim());
      end = isBlank(until) ? DEFAULT_UNTIL : LocalTime.parse(until.trim());
    } catch (DateTimeParseException bad) {
      return false;
    }
    // Both bounds are inclusive. Wrapped 22:00-06:00: 23:00 and 05:00 are inside, 07:00 is not.
    // Equal bounds admit only that exact instant.
    return start.isAfter(end) ? !time.isBefore(start) || !time.isAfter(end) : !time.isBefore(start) && !time.isAfter(end);
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
