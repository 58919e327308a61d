package com.torlarex.portal.identity;

/** What an approved enrolment hands the machine: its client id and the token, API and broker addresses. */
public final class Coordinates {
    public String clientId;
    /** The audience of the client assertion. */
    public String issuer;
    public String tokenUrl;
    public String apiBaseUrl;
    public String serialNumber;
    public Broker broker;

    /** The message broker the machine's commands arrive on. */
    public static final class Broker {
        public String host;
        public int port;
        public String virtualHost;
        public boolean tls;
        public String queue;
    }

    /** Enough to authenticate: a client id, a token URL and an API address. */
    public boolean usable() {
        return !empty(clientId) && !empty(tokenUrl) && !empty(apiBaseUrl);
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
