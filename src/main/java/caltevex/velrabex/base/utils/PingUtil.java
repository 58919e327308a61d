/*
 * Runs the system ping against a host, reads its whole output and takes the average from the
 * summary line; no summary, a process that cannot start, or an interrupted wait gives -1.
 */
package caltevex.velrabex.base.utils;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Round-trip time to a host with the system's ping.
 */
public class PingUtil {

    /**
     * Captures the second figure after "= " on the summary line, the average: in "=
     * 10.1/12.6/15.0/1.2 ms" it takes 12.6, later rounded to 13.
     */
    private static final Pattern AVG = Pattern.compile("= [\\d.]+/([\\d.]+)/");

    /**
     * @param url     a host or a URL (its host is pinged)
     * @param count   pings sent
     * @param timeout seconds to wait in all
     * @return the average round-trip time in ms, -1 when there was no reply
     */
    public static int getAvgRTT(String url, int count, int timeout) {
        String host = url;
        // Only text with a scheme is parsed as a URL; a bare host is pinged as given, and a null
        // url ends at -1.
        if (url != null && url.contains("://")) {
            host = Uri.parse(url).getHost();
        }
        if (host == null || host.isEmpty()) {
            return -1;
        }
        try {
            // -w bounds the whole run in seconds; merging stderr into stdout leaves one pipe to
            // drain, so ping cannot stall on a full error stream.
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-w", String.valueOf(timeout), host)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                int rtt = -1;
                while ((line = reader.readLine()) != null) {
                    Matcher m = AVG.matcher(line);
                    if (m.find()) {
                        rtt = (int) Math.round(Double.parseDouble(m.group(1)));
                    }
                }
                // The output has been read to its end before waiting; if several lines matched,
                // the last one wins.
                process.waitFor();
                return rtt;
            }
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
