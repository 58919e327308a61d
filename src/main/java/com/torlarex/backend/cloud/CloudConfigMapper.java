package com.torlarex.backend.cloud;

import com.torlarex.backend.api.BackendRoute;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.data.entity.DevConfigEntity;

/**
 * Platform configuration, at rest.
 *
 * <p>The platform describes a machine as one large nullable record whose flags are the strings
 * {@code "y"} and {@code "n"}. Those spellings never leave this file: everything above the backend
 * reads plain {@link MachineConfig} fields.
 *
 * <p>A flag is on only when it is exactly {@code "y"} (ignoring case); anything else, including a
 * missing value, is off.
 */
public final class CloudConfigMapper {

    private static final String ON = "y";

    private CloudConfigMapper() {
    }

    /** A missing record yields a config carrying only the route and the (null) extension. */
    public static MachineConfig toConfig(DevConfigEntity record) {
        // The route is built even when the record is null; route() falls back to the platform-only
        // route in that case.
        MachineConfig.Builder builder = MachineConfig.builder().extension(DevConfigEntity.class, record)
                .route(route(record));
        if (record == null) {
            return builder.build();
        }
        DevConfigEntity.HardwareSetting hardware = record.getHardwareSetting();
        // Without a hardware section, imageUpload, belt and serial ports are left at the builder's
        // defaults.
        if (hardware != null) {
            // Only "y" counts as on, ignoring case; "n", null and anything else leave image upload
            // off.
            builder.imageUpload(ON.equalsIgnoreCase(hardware.getImageUpload()));
            builder.belt(hardware.getMotorPosition(),
                    hardware.getStartingSpeedOfMotor(),
                    hardware.getSpeedAfterMotorStartup());
            builder.serialPorts(hardware.getControlBoardSerialPort(),
                    hardware.getBarCordScanBoardSerialPort(),
                    hardware.getThe2thBarCordScanBoardSerialPort(),
                    hardware.getMetalDetectorBoardSerialPort());
        }
        if (record.getCurrencySymbol() != null) {
            builder.currencySymbol(record.getCurrencySymbol().getCurrency());
        }
        return builder.build();
    }

    /**
     * Where this machine sends: the third-party server and whether it and the platform's own
     * server are switched on.
     *
     * <p>Without a third-party server entry there is no third-party domain and only the platform's
     * own server is used.
     */
    static BackendRoute route(DevConfigEntity record) {
        DevConfigEntity.ThirdPartyApiServer target = record == null ? null : record.getThirdPartyApiServer();
        if (target == null) {
            // With no third-party server entry there is no domain, the third-party server is off
            // and the platform's own server is on.
            return new BackendRoute(null, false, true);
        }
        return new BackendRoute(target.getServerDomain(),
                ON.equalsIgnoreCase(target.getThirdServerStatus()),
                ON.equalsIgnoreCase(target.getTomrobotsServerStatus()));
    }
}
