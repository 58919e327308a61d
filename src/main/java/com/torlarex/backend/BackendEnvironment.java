package com.torlarex.backend;

/**
 * Decides which cloud is addressed: production, sandbox, or a host typed on the machine.
 * Pure Java (no android.*).
 */
public final class BackendEnvironment {

    /** Scheme prefix: "https:" + host. */
    public static final String PROTOCOL_HEADER = "https:";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private BackendEnvironment() {
    }

    /** With a custom host enabled, the custom sandbox or custom base wins; otherwise sandbox or main. */
    public static String baseUrl(boolean sandbox, boolean customEnabled, String customSandboxBase,
                                 String customBase, String sandboxHost, String mainHost) {
        String scoped;
        if (customEnabled) {
            scoped = sandbox ? customSandboxBase : customBase;
        } else {
            scoped = sandbox ? sandboxHost : mainHost;
        }
        return PROTOCOL_HEADER + scoped;
    }

    /**
     * The build-time route wins when enabled; otherwise the same rule as above.
     *
     * @param routeEnabled  build-time enable flag of the route
     * @param routeBaseUrl  build-time host of the route, used instead of the machine settings
     */
    public static String baseUrl(boolean routeEnabled, String routeBaseUrl,
                                 boolean sandbox, boolean customEnabled, String customSandboxBase,
                                 String customBase, String sandboxHost, String mainHost) {
        // An enabled route ignores every machine setting, including the sandbox flag and any
        // custom host.
        return routeEnabled ? PROTOCOL_HEADER + routeBaseUrl
                : baseUrl(sandbox, customEnabled, customSandboxBase, customBase, sandboxHost, mainHost);
    }

    /** Production uses a fixed socket host; mainHost is not consulted. */
    public static String webSocketUrl(boolean sandbox, boolean customEnabled, String customSandboxHost,
                                      String customHost, String sandboxHost, String mainHost) {
        // Only production without a custom host takes the fixed socket URL. A sandbox or custom
        // setup builds the URL from a host.
        if (!customEnabled && !sandbox) {
            return "ws://app.ws.backend.example?";
        }
        // Without a custom host, sandbox always uses sandboxHost here. mainHost is never read by
        // this method.
        String scoped = customEnabled ? (sandbox ? customSandboxHost : customHost) : sandboxHost;
        // The scheme is plain "ws:", not "wss:", and "websocket?" is appended straight after the
        // host, so the host must end with its own separator.
        return "ws:" + scoped + "websocket?";
    }
}
