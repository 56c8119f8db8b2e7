/*
 * Holds one lazily created bridge object whose loaded flag gates every native call. loadLibrary
 * has to succeed before setLibPath, installHook, setSpeed or setEnabled reach the library.
 */
package com.toolkit.speed;

import theme.DebugLog;

/**
 * Java bridge to the native hook library "speedhook". Until the library is loaded, every call
 * does nothing and installHook gives false.
 */
public final class SpeedNative {
    /**
     * Public and reassignable, so tests can put in a new unloaded bridge, or set it to null so
     * that getInstance makes a new one.
     */
    public static SpeedNative instance;

    public boolean loaded = false;

    public static SpeedNative getInstance() {
        if (instance == null) {
            instance = new SpeedNative();
        }
        return instance;
    }

    /**
     * Returns at once when already loaded. A failed load is logged and leaves loaded false, so a
     * later call tries again.
     */
    public boolean loadLibrary() {
        if (loaded) return true;
        try {
            System.loadLibrary("speedhook");
            loaded = true;
        } catch (Throwable t) {
            DebugLog.error("SpeedNative", "loadLibrary failed", t);
        }
        return loaded;
    }

    public void setLibPath(String libPath) {
        if (loaded) nativeSetLibPath(libPath);
    }

    public boolean installHook(int hookType) {
        // The && skips the native call entirely while unloaded.
        return loaded && nativeInstallHook(hookType);
    }

    public void setSpeed(float speed) {
        if (loaded) nativeSetSpeed(speed);
    }

    public void setEnabled(boolean enabled) {
        if (loaded) nativeSetEnabled(enabled);
    }

    private static native void nativeSetLibPath(String libPath);
    private static native boolean nativeInstallHook(int hookType);
    private static native void nativeSetSpeed(float speed);
    private static native void nativeSetEnabled(boolean enabled);
}
