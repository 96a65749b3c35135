package com.telrovia.CantoCanarioBelga.pajaro;

/**
 * A live stream server's status as read from its 7.html page. The one instance returned by
 * empty() stands for "no stats" and is compared by reference.
 */
final class StreamStats {

    private static final StreamStats EMPTY = new StreamStats(null, 0, 0, 0, 0, 0, 0);

    private final String serverName;
    /** Non-zero when the server has a source connected. */
    final int online;
    final int currentListeners;
    /** The server's unique listener count. */
    final int totalListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    StreamStats(String serverName, int online, int currentListeners, int totalListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.serverName = serverName != null ? serverName : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    static StreamStats empty() {
        return EMPTY;
    }

    /**
     * Returns the server's icy-name, or "" when it sent none.
     */
    String getServerName() {
        return serverName;
    }
}
