package com.dalralin.backup.server;

/** The addresses that may connect to this server, as the network config options set them. */
public final class ServerAllowSettings {
    private ServerAllowSettings() {
    }

    public static String getServerAllowIP() {
        return System.getProperty(NetworkPropertyConfig.SERVER_ALLOW_IP);
    }
}
