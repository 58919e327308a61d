package com.torlarex.backend.init;

import android.util.Log;

import com.google.gson.Gson;
import com.caltevex.velrabex.http.L88HttpService;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.entity.DeviceInfo;
import com.torlarex.domain.constants.BackendRuntime;
import com.torlarex.domain.session.DeviceIdentity;
import com.torlarex.domain.session.UserSession;

import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.http.BasicService;
import caltevex.velrabex.base.http.HttpBuilder;
import caltevex.velrabex.base.utils.FileUtil;

/**
 * Registers the machine with the backend from inside the Android process and publishes
 * the returned session values app-wide.
 */
public final class MachineLogin extends HttpBuilder {

    /**
     * Shared instance; Gson is thread-safe for serialization and parsing.
     */
    private static final Gson GSON = new Gson();

    private final BasicService basicService = getRetrofit().create(BasicService.class);
    private final L88HttpService l88HttpService = getRetrofit().create(L88HttpService.class);

    /**
     * Logs in and publishes the session tokens app-wide.
     *
     * @param machineCode the machine id reported by the control board, also kept as its MAC address
     * @param deviceCode  the device code sent with the login
     * @param version     the firmware version, which may be {@code null}
     * @throws IllegalStateException with the server's own reason when it refuses
     */
    public DeviceInfo login(String machineCode, String deviceCode, String version) {
        if (machineCode == null || machineCode.trim().isEmpty()) {
            throw new IllegalStateException("no machine id — the control board has not reported yet");
        }

        DeviceInfo info;
        try {
            // The machine code is sent twice, in both of the first two argument positions.
            // The shared login call answers with the base entity; its fields carry over by name.
            info = GSON.fromJson(GSON.toJsonTree(basicService.appLogin(machineCode, machineCode, deviceCode, version)
                .map(new HttpBuilder.HttpResultFunc<>())
                .blockingFirst()), DeviceInfo.class);
        } catch (Throwable t) {
            throw new IllegalStateException("login rejected: " + reason(t), t);
        }
        // An empty token is treated the same as none; the session globals stay untouched on every
        // failure path above.
        if (info == null || info.getAccessToken() == null || info.getAccessToken().isEmpty()) {
            throw new IllegalStateException("login returned no token — is this machine registered?");
        }

        // Published to static fields read app-wide; later calls in this package send
        // UserSession.DEVICE_TOKEN, so login must succeed first.
        UserSession.DEVICE_TOKEN = info.getAccessToken();
        DeviceIdentity.DEVICE_CODE = info.getDeviceCode();
        DeviceIdentity.YYY_DEVICE_ID = info.getDeviceId();
        DeviceIdentity.AGENT_ID = info.getAgentId();
        // A blank version keeps whatever firmware version was already set.
        if (version != null && !version.trim().isEmpty()) {
            DeviceIdentity.FIRMWARE_VERSION = version;
        }
        DeviceIdentity.MAC_ADDRESS = machineCode;
        // Normalised to a trimmed non-null string.
        DeviceIdentity.DETAIL_ADDRESS = info.getDetailAddress() == null ? "" : info.getDetailAddress().trim();

        // Cached only once the session values are set.
        cache(StoragePaths.CLIENT_DEVICE_INFO, GSON.toJson(info));
        return info;
    }

    /**
     * Fetches and caches the machine template.
     */
    public DevConfigEntity template(String configVersion) {
        DevConfigEntity entity;
        try {
            // The version is passed as given, with the session token the login published.
            entity = l88HttpService.checkConfigVersion(UserSession.DEVICE_TOKEN, configVersion)
                .map(new HttpBuilder.HttpResultFunc<>())
                .blockingFirst();
        } catch (Throwable t) {
            throw new IllegalStateException("logged in, but the template could not be fetched: "
                + reason(t), t);
        }
        // The entity is cached even if null, which Gson writes as the text null.
        cache(StoragePaths.SERVER_CONFIG, GSON.toJson(entity));
        return entity;
    }

    private static void cache(String file, String json) {
        try {
            FileUtil.writeFileSdcardFile(file, json);
        } catch (Throwable t) {
            Log.w("MachineLogin", "[MachineLogin.cache] could not write " + file + ": " + t);
        }
    }

    public static String standardUrl() {
        return BackendRuntime.BASE_URL;
    }

    /** Walks down the cause chain to the first failure that carries a message. */
    public static String reason(Throwable throwable) {
        // Stops at the first link with a message, or at the root cause when none has one; must not
        // be given null.
        Throwable current = throwable;
        // For example, a wrapper with no message around an IOException with a message yields the
        // IOException's message.
        while (current.getCause() != null && current.getMessage() == null) {
            current = current.getCause();
        }
        // Falls back to the class name and text from toString so the result is never null.
        return current.getMessage() == null ? current.toString() : current.getMessage();
    }
}
