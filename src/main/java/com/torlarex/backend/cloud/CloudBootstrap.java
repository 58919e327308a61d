package com.torlarex.backend.cloud;

import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineBootstrap;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.init.MachineLogin;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.entity.DeviceInfo;

/**
 * Bootstraps the machine at the own cloud: the board id logs in ({@code appLogin}), the session's
 * template ({@code checkConfigVersion}) becomes the machine configuration.
 */
public final class CloudBootstrap implements MachineBootstrap {

    /** Asks for the template whatever version the machine holds. */
    private static final String ANY_VERSION = "0";

    private final MachineLogin login = new MachineLogin();

    @Override
    public MachineSession login(MachineIdentity identity) throws BackendException {
        DeviceInfo info;
        try {
            info = login.login(identity.boardId, identity.appVersion, identity.firmwareVersion);
        } catch (IllegalStateException e) {
            throw new BackendException(e.getMessage(), e);
        }
        return new MachineSession(MachineLogin.standardUrl(), info.getAccessToken(), info.getDeviceCode(),
                String.valueOf(info.getDeviceId()), identity);
    }

    @Override
    public MachineConfig fetchConfig(MachineSession session) throws BackendException {
        DevConfigEntity template;
        try {
            template = login.template(ANY_VERSION);
        } catch (IllegalStateException e) {
            throw new BackendException(e.getMessage(), e);
        }
        if (template == null) {
            throw new BackendException("the cloud sent no template for " + session.serialNumber);
        }
        return CloudConfigMapper.toConfig(template);
    }
}
