/*
 * Lists /dev entries whose names begin with one of the known serial prefixes and returns their
 * absolute paths in sorted order.
 */
package caltevex.velrabex.base.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The serial devices of the machine: the tty devices the kernel's serial drivers made.
 */
public class SerialPortFinder {

    private static final String[] PREFIXES = {"ttyS", "ttyUSB", "ttyACM", "ttyAMA", "ttyHS", "ttyMT", "ttyFIQ"};

    /**
     * @return the paths under /dev of the serial devices, sorted
     */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        // listFiles gives null when /dev cannot be read, which yields an empty array.
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            for (File file : files) {
                for (String prefix : PREFIXES) {
                    if (file.getName().startsWith(prefix)) {
                        paths.add(file.getAbsolutePath());
                        break;
                    }
                }
            }
        }
        // The sort is by text, so /dev/ttyS10 comes before /dev/ttyS2.
        java.util.Collections.sort(paths);
        return paths.toArray(new String[0]);
    }
}
