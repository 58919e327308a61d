package com.torlarex.hardware.l88;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The four serial channels the L88 SDK binds.
 *
 * <p>Overrides are stored as four lines in component order {@code control / scan A / scan B / meter};
 * blank or missing lines fall back to {@link #DEFAULTS} component-wise. {@link #load} never throws:
 * a missing or unreadable file yields {@link #DEFAULTS}.
 */
public final class SerialPorts {

    /** Control board. */
    public static final String DEFAULT_CONTROL = "/dev/ttyS1";
    /** Barcode-A scanner board. */
    public static final String DEFAULT_SCAN_A = "/dev/ttyS4";
    /** Barcode-B scanner board. */
    public static final String DEFAULT_SCAN_B = "/dev/ttyS5";
    /** Meter board. */
    public static final String DEFAULT_METER = "/dev/ttyS6";

    /**
     * Shared immutable instance; load and of fall back to it and may return it directly.
     */
    public static final SerialPorts DEFAULTS =
            new SerialPorts(DEFAULT_CONTROL, DEFAULT_SCAN_A, DEFAULT_SCAN_B, DEFAULT_METER);

    public final String control;
    public final String scanA;
    public final String scanB;
    public final String meter;

    private SerialPorts(String control, String scanA, String scanB, String meter) {
        this.control = control;
        this.scanA = scanA;
        this.scanB = scanB;
        this.meter = meter;
    }

    /** Component-wise resolution: non-blank tokens win, the rest fall back to {@code base}. */
    public static SerialPorts of(String control, String scanA, String scanB, String meter,
                                 SerialPorts base) {
        // Tokens are trimmed, so " /dev/ttyS3 " resolves to "/dev/ttyS3"; base must be non-null.
        return new SerialPorts(or(control, base.control), or(scanA, base.scanA),
                               or(scanB, base.scanB), or(meter, base.meter));
    }

    /** True if any of the given names is non-blank. */
    public static boolean anyNamed(String control, String scanA, String scanB, String meter) {
        return !blank(control) || !blank(scanA) || !blank(scanB) || !blank(meter);
    }

    /** On-disk overrides, or {@link #DEFAULTS} if absent/unreadable — never throws. */
    public static SerialPorts load(File file) {
        if (file == null || !file.isFile()) return DEFAULTS;
        try {
            List<String> lines = java.nio.file.Files.readAllLines(file.toPath(),
                    StandardCharsets.UTF_8);
            String[] l = new String[4];
            // Lines beyond four are ignored; fewer lines leave trailing slots null, which fall
            // back to defaults.
            for (int i = 0; i < l.length && i < lines.size(); i++) l[i] = lines.get(i).trim();
            return of(l[0], l[1], l[2], l[3], DEFAULTS);
        } catch (IOException | RuntimeException ignore) {
            return DEFAULTS;
        }
    }

    /** Persists the ports one-per-line in component order. */
    public void save(File file) throws IOException {
        File dir = file.getParentFile();
        // mkdirs can return false if another process created the directory concurrently; that case
        // is reported as an error here.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        // Fields are never blank after construction through of, so a saved file reloads to an
        // equal instance.
        java.nio.file.Files.write(file.toPath(),
                Arrays.asList(control, scanA, scanB, meter), StandardCharsets.UTF_8);
    }

    private static String or(String s, String fallback) { return blank(s) ? fallback : s.trim(); }
    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof SerialPorts)) return false;
        SerialPorts p = (SerialPorts) o;
        // Fields are non-null for every instance built via of or DEFAULTS, so plain equals is
        // used.
        return control.equals(p.control) && scanA.equals(p.scanA)
                && scanB.equals(p.scanB) && meter.equals(p.meter);
    }
    @Override public int hashCode() { return Arrays.hashCode(new String[]{control, scanA, scanB, meter}); }
    @Override public String toString() {
        return "control " + control + ", scan A " + scanA + ", scan B " + scanB + ", meter " + meter;
    }
}
