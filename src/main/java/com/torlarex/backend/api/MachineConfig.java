package com.torlarex.backend.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the machine's configuration says the whole thing should look like, shared by the
 * backends.
 */
public final class MachineConfig {

    public final String beltMotorPosition;
    public final Integer beltStartingSpeed;
    public final Integer beltRunningSpeed;

    /** The machine's currency symbol. */
    public final String currencySymbol;

    /**
     * Which backends are switched on, and where the system backend lives;
     * {@link BackendRoute#NONE} when none was configured.
     */
    public final BackendRoute route;

    /** The image upload switch. */
    public final boolean imageUpload;

    /** The serial ports the boards are connected to. */
    public final String controlBoardPort;
    public final String scanBoardAPort;
    public final String scanBoardBPort;
    public final String meterBoardPort;

    // -------------------------------------------------------------- extensions

    private final Map<Class<?>, Object> extensions;

    /**
     * The builder's extensions are copied here, so registering more on the same builder after
     * build() leaves this config unchanged.
     */
    private MachineConfig(Builder builder) {
        this.beltMotorPosition = builder.beltMotorPosition;
        this.beltStartingSpeed = builder.beltStartingSpeed;
        this.beltRunningSpeed = builder.beltRunningSpeed;
        this.currencySymbol = builder.currencySymbol;
        // A null route becomes NONE, so route is never null on a built config.
        this.route = builder.route == null ? BackendRoute.NONE : builder.route;
        this.imageUpload = builder.imageUpload;
        this.controlBoardPort = builder.controlBoardPort;
        this.scanBoardAPort = builder.scanBoardAPort;
        this.scanBoardBPort = builder.scanBoardBPort;
        this.meterBoardPort = builder.meterBoardPort;
        this.extensions = Collections.unmodifiableMap(new HashMap<>(builder.extensions));
    }

    /**
     * The extension registered for {@code type} — the typed product-specific options that do
     * not belong on the common surface. {@code null} when none of that type was registered.
     */
    public <T> T extension(Class<T> type) {
        // Lookup is by exact class: a value registered under a subclass is not found by its
        // supertype. The cast cannot fail because extension() stores each value only under its own
        // type.
        return type.cast(extensions.get(type));
    }

    /**
     * Rebuilds every field with a new route; extensions are copied across directly because the
     * builder offers no way to list them. A new field has to be added here too or it is lost.
     */
    public MachineConfig withRoute(BackendRoute route) {
        Builder builder = new Builder()
            .belt(beltMotorPosition, beltStartingSpeed, beltRunningSpeed)
            .currencySymbol(currencySymbol)
            .route(route)
            .imageUpload(imageUpload)
            .serialPorts(controlBoardPort, scanBoardAPort, scanBoardBPort, meterBoardPort);
        builder.extensions.putAll(extensions);
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String beltMotorPosition;
        private Integer beltStartingSpeed;
        private Integer beltRunningSpeed;
        private String currencySymbol;
        private BackendRoute route;
        private boolean imageUpload;
        private String controlBoardPort;
        private String scanBoardAPort;
        private String scanBoardBPort;
        private String meterBoardPort;
        private final Map<Class<?>, Object> extensions = new HashMap<>();

        public Builder belt(String motorPosition, Integer startingSpeed, Integer runningSpeed) {
            beltMotorPosition = motorPosition;
            beltStartingSpeed = startingSpeed;
            beltRunningSpeed = runningSpeed;
            return this;
        }

        public Builder currencySymbol(String symbol) {
            currencySymbol = symbol;
            return this;
        }

        public Builder route(BackendRoute route) {
            this.route = route;
            return this;
        }

        public Builder imageUpload(boolean on) {
            imageUpload = on;
            return this;
        }

        public Builder serialPorts(String controlBoard, String scanBoardA,
                String scanBoardB, String meterBoard) {
            controlBoardPort = controlBoard;
            scanBoardAPort = scanBoardA;
            scanBoardBPort = scanBoardB;
            meterBoardPort = meterBoard;
            return this;
        }

        /** Registers the extension for its own type; a second value of the same type replaces
         *  the first, and a {@code null} value is ignored. */
        public <T> Builder extension(Class<T> type, T value) {
            if (value != null) {
                extensions.put(type, value);
            }
            return this;
        }

        public MachineConfig build() {
            return new MachineConfig(this);
        }
    }
}
