package com.BrabeVel.music;

/**
 * Skeleton: completed by the download cache issue.
 */
final class NetworkChecker {
    private NetworkChecker() {}

    static boolean isConnected() { return false; }

    static boolean isWifiConnected() { return false; }
}
