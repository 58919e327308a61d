package com.torlarex.velrabex.printer;

/**
 * Resource ids of the printer module, so the printer sources resolve {@code R.font.*}.
 */
public final class R {

    private R() {
    }

    public static final class font {
        private font() {
        }

        public static int robotomono_regular = 0x7f080000;
    }
}
