/*
 * Owns one full Wi-Fi lock and one partial CPU wake lock, whose tags end with a suffix supplied by
 * the caller. It acquires and releases each of them on demand. Every call checks isHeld first, so
 * repeated acquires do not stack and repeated releases do nothing.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

final class LockHelper {
    private static final String WIFI_LOCK_TAG = "UltimaWifiLock_";
    private static final String CPU_LOCK_TAG = "UltimaCpuLock_";
    private final WifiManager.WifiLock mWifiLock;
    private final PowerManager.WakeLock mCpuLock;

    /**
     * Throws NullPointerException at construction if either system service is unavailable.
     */
    LockHelper(Context context, String tag) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) throw new NullPointerException();
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG + tag);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) throw new NullPointerException();
        mCpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_LOCK_TAG + tag);
    }

    void acquireCpuWakeLock() {
        if (!mCpuLock.isHeld()) {
            mCpuLock.acquire();
        }
    }

    void acquireWifiLock() {
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    void releaseCpuWakeLock() {
        if (mCpuLock.isHeld()) {
            mCpuLock.release();
        }
    }

    void releaseWifiLock() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }
}
