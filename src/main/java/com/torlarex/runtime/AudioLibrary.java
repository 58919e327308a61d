/*
 * Turns the language list of a device config into a language → key → url map, publishes it by
 * replacing one volatile field, and queues a pass that downloads every recording not yet on disk.
 * Lookups through url() and file() read whichever map was published last, while the single
 * download thread works on the map it was handed. A recording reaches its final file name only by
 * renaming a fully received ".part" file, so a file found under the final name is taken as
 * complete.
 */
package com.torlarex.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.data.entity.DevConfigEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The voice recordings of the machine.
 *
 * The entries of {@code viewLanguages[].languageContent.audioUrl} in the app
 * view config say where each recording comes from; they are kept per
 * language and downloaded into a local folder.
 */
public final class AudioLibrary implements Announcements.Library {

    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;
    private static final int READ_TIMEOUT_MILLIS = 60_000;

    private final File dir;
    private final Consumer<String> log;
    /**
     * One thread, so passes from successive updates run one after another, never side by side;
     * daemon, so it does not keep the process alive.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "audio-download");
        thread.setDaemon(true);
        return thread;
    });

    /** language → key → url. Empty until a config arrives. */
    private volatile Map<String, Map<String, String>> urls = Collections.emptyMap();

    public AudioLibrary(File dir, Consumer<String> log) {
        this.dir = dir;
        this.log = log;
    }

    /**
     * Adopts the recordings of a config version and downloads whatever is
     * not on the device yet. Downloads are serialized on one thread.
     */
    public void update(DevConfigEntity changed) {
        if (changed == null || changed.getAppViewConfig() == null) {
            return;
        }
        // Serializing the config object to a Gson tree lets the viewLanguages member be read
        // whatever Java type holds the app view config.
        JsonElement element = new Gson().toJsonTree(changed.getAppViewConfig());
        if (!element.isJsonObject()) {
            return;
        }
        update(element.getAsJsonObject().get("viewLanguages"));
    }

    void update(JsonElement viewLanguages) {
        Map<String, Map<String, String>> parsed = parse(viewLanguages);
        // Readers take one local copy of the field (see url), so a lookup never mixes entries from
        // two configs.
        urls = parsed; // replaced as a whole, never modified afterwards
        int count = 0;
        for (Map<String, String> language : parsed.values()) {
            count += language.size();
        }
        // A config with no usable recordings publishes its empty map but starts no download pass.
        if (count == 0) {
            return;
        }
        log.accept("[AudioLibrary.update] " + count + " recording(s) in " + parsed.keySet());
        // The pass gets the parsed snapshot, not the field, so a newer update cannot change the
        // set it is downloading.
        downloads.execute(() -> downloadMissing(parsed));
    }

    @Override
    public String url(String language, String key) {
        Map<String, Map<String, String>> all = urls;
        Map<String, String> mine = language == null ? null : all.get(language.toLowerCase(Locale.ROOT));
        // Falls back only when the language has no album at all; a language present with an empty
        // album returns null. The fallback is the first language in config order, because parse
        // fills a LinkedHashMap.
        if (mine == null && !all.isEmpty()) {
            // Fall back to the first language that has recordings.
            mine = all.values().iterator().next();
        }
        return mine == null ? null : mine.get(key);
    }

    @Override
    public File file(String url) {
        // Two urls with the same last path segment map to the same local file.
        String name = fileName(url);
        return name == null ? null : new File(dir, name);
    }

    /** Keeps the first album per language and drops whatever a device could
     *  not save anyway (an empty url, an unusable file name). */
    static Map<String, Map<String, String>> parse(JsonElement viewLanguages) {
        Map<String, Map<String, String>> parsed = new LinkedHashMap<>();
        if (viewLanguages == null || !viewLanguages.isJsonArray()) {
            return parsed;
        }
        for (JsonElement element : viewLanguages.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            JsonElement codeElement = entry.get("languageCode");
            JsonElement content = entry.get("languageContent");
            if (codeElement == null || !codeElement.isJsonPrimitive()
                    || content == null || !content.isJsonObject()) {
                continue;
            }
            // Only the primary code is kept, lowercased: "pt-BR" and "pt_br" both become "pt".
            String language = codeElement.getAsString().split("[-_]")[0].toLowerCase(Locale.ROOT);
            Map<String, String> album = new LinkedHashMap<>();
            JsonElement audio = content.getAsJsonObject().get("audioUrl");
            if (audio != null && audio.isJsonObject()) {
                for (Map.Entry<String, JsonElement> recording : audio.getAsJsonObject().entrySet()) {
                    JsonElement value = recording.getValue();
                    if (value == null || !value.isJsonPrimitive()) {
                        continue;
                    }
                    String url = value.getAsString().trim();
                    // Urls that yield no file name are dropped here, so every stored url has a
                    // local file.
                    if (!url.isEmpty() && fileName(url) != null) {
                        album.put(recording.getKey(), url);
                    }
                }
            }
            // With "en-US" listed before "en-GB", both become "en" and only the first album is
            // kept, even if it is empty and the second is not.
            parsed.putIfAbsent(language, album);
        }
        return parsed;
    }

    /** The last path segment of the url that becomes the local file name.
     *  Rejected, unless it would stay inside the audio folder as a single
     *  ordinary name. */
    static String fileName(String url) {
        if (url == null) {
            return null;
        }
        try {
            String path = new URL(url.trim()).getPath();
            if (path == null) {
                return null;
            }
            int slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1);
            // A path ending in "/" leaves an empty name; "." and ".." would resolve to the folder
            // itself or its parent.
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                return null;
            }
            return name;
        } catch (Exception e) {
            return null;
        }
    }

    private void downloadMissing(Map<String, Map<String, String>> parsed) {
        int downloaded = 0;
        int present = 0;
        int failed = 0;
        for (Map<String, String> album : parsed.values()) {
            for (String url : album.values()) {
                File target = file(url);
                if (target == null) {
                    continue;
                }
                // Presence is judged by name only; an existing file is counted and not fetched
                // again.
                if (target.isFile()) {
                    present++;
                } else if (download(url, target)) {
                    downloaded++;
                } else {
                    failed++;
                }
            }
        }
        log.accept("[AudioLibrary.downloadMissing] " + present + " here, "
                + downloaded + " downloaded, " + failed + " failed");
    }

    /** Downloads one recording to its final name, only when it arrived in
     *  full. A broken recording would be worse than a missing one. */
    private boolean download(String url, File target) {
        // Writes go to a ".part" sibling first, so the final name appears only after the checks
        // below pass.
        File partial = new File(target.getAbsolutePath() + ".part");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            // Any 2xx status continues; redirects and errors count as failed.
            if (status / 100 != 2) {
                log.accept("[AudioLibrary.download] " + url + ": HTTP " + status);
                return false;
            }
            // -1 when the server sends no length; then the size check below is skipped and
            // whatever arrived is kept.
            long expected = connection.getContentLengthLong();
            long written = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    written += read;
                }
                // Forces the bytes to storage before the rename makes the file visible under its
                // final name.
                output.getFD().sync();
            }
            if (expected > 0 && written != expected) {
                log.accept("[AudioLibrary.download] " + url + ": " + written
                        + " of " + expected + " bytes — not kept");
                partial.delete();
                return false;
            }
            // A failed rename returns false, which downloadMissing counts as failed.
            return partial.renameTo(target);
        } catch (Exception e) {
            log.accept("[AudioLibrary.download] " + url + ": " + e);
            partial.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
