/*
 * Works out which game engine an activity runs on and points the native speed library at a
 * matching shared library. detectHookType checks the activity's class chain, then the files in the
 * app's native library folder, then whether the window holds a WebView, and returns one of the
 * codes in the table below. initHook and rehook store that code in hookType, load the native
 * library, pass it the path from resolveLibPath and install the hook. resolveLibPath reads
 * hookType, so hookType must be set first. One shared instance comes from getInstance, and the
 * speed panel classes also read and change it.
 */
package speed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.toolkit.speed.SpeedNative;

import java.io.File;

import theme.DebugLog;

// Hook types: 0 none, 1 cocos2dx, 2 unity, 3 unity mono, 4 unity il2cpp, 5 layaair, 6 egret, 7 webview
public final class SpeedEngine {
    /**
     * Created lazily by getInstance and shared with the panel classes.
     */
    public static SpeedEngine instance;

    /**
     * A code from the type table above; it stays 0 until initHook or rehook runs.
     */
    public int hookType = 0;
    /**
     * Set only by the panel's toggle. The panel pushes speed changes to native code only while
     * this is true.
     */
    public boolean hookEnabled = false;

    /**
     * Created at the end of initHook, so it stays null if loading the native library fails there.
     * Callers check it before calling SpeedHook.applySpeed.
     */
    public SpeedHook hook;

    /**
     * Walks from the activity's own class up through its superclasses and stops at the first class
     * that matches, testing Cocos before Unity at each level. A Unity match is refined by the
     * native library folder, where libil2cpp.so wins over libmono.so. A folder with both gives 4,
     * one with only mono gives 3, and neither, a missing folder or any error gives 2.
     */
    public static int detectHookType(Activity activity) {
        Class<?> cur = activity.getClass();
        while (cur != null) {
            String cn = cur.getName();
            String lower = cn.toLowerCase();
            // Matches on the lowercased full name, so any class whose name contains "cocos"
            // counts, not only the stock activity.
            if (cn.endsWith(".Cocos2dxActivity") || lower.contains("cocos")) {
                return 1;
            }
            if (cn.endsWith(".UnityPlayerActivity") || lower.contains("unity")) {
                try {
                    String libDir = activity.getApplicationInfo().nativeLibraryDir;
                    File dir = new File(libDir);
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        if (files != null) {
                            boolean hasMono = false;
                            boolean hasIl2Cpp = false;
                            for (File f : files) {
                                String name = f.getName().toLowerCase();
                                if ("libmono.so".equals(name)) hasMono = true;
                                if ("libil2cpp.so".equals(name)) hasIl2Cpp = true;
                            }
                            if (hasIl2Cpp) {
                                DebugLog.log("SpeedEngine", "detectUnitySubType prefer UNITY_IL2CPP");
                                return 4;
                            }
                            if (hasMono) return 3;
                        }
                    }
                } catch (Throwable ignored) {}
                // Reached when no il2cpp or mono library was found or when the folder check threw.
                return 2;
            }
            cur = cur.getSuperclass();
        }
        // Reached only when no class in the chain matched, so a library scan can still identify
        // the engine for apps that use a custom activity.
        int byLib = detectByNativeLibraries(activity);
        if (byLib != 0) return byLib;
        // WebView-based engines are told apart by their asset names
        boolean hasWebView = false;
        try {
            // Any failure while reading the view tree is treated as no WebView.
            hasWebView = containsWebView(activity.getWindow().getDecorView());
        } catch (Throwable ignored) {}
        if (hasWebView) {
            try {
                // Lists only the top level of the assets. Names are tested in listed order, so the
                // first name containing "laya" or "egret"/"eui" decides between 5 and 6, and the
                // match is case-sensitive.
                String[] assets = activity.getAssets().list("");
                if (assets != null) {
                    for (String name : assets) {
                        if (name.contains("laya")) return 5;
                        if (name.contains("egret") || name.contains("eui"))
                            return 6;
                    }
                }
            } catch (Exception ignored) {}
            // A WebView with no recognised asset name, or an asset listing that throws, falls back
            // to the plain WebView type.
            return 7;
        }
        return 0;
    }

    /**
     * Scans the native library folder once and ranks what it finds as il2cpp, then mono, then any
     * name containing "unity", then "cocos". For example, a folder holding libunity.so and
     * libil2cpp.so gives 4. Returns 0 when the folder can't be listed or nothing matches, and logs
     * errors instead of throwing them.
     */
    private static int detectByNativeLibraries(Activity activity) {
        try {
            File dir = new File(activity.getApplicationInfo().nativeLibraryDir);
            boolean hasMono = false;
            boolean hasIl2Cpp = false;
            boolean hasUnity = false;
            boolean hasCocos = false;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName().toLowerCase();
                    if (name.equals("libmono.so")) hasMono = true;
                    if (name.equals("libil2cpp.so")) hasIl2Cpp = true;
                    if (name.contains("unity")) hasUnity = true;
                    if (name.contains("cocos") || name.contains("cocos2d")) hasCocos = true;
                }
                DebugLog.log("SpeedEngine", "detectByNativeLibraries dir=" + dir.getAbsolutePath()
                        + ", mono=" + hasMono + ", il2cpp=" + hasIl2Cpp + ", unity=" + hasUnity + ", cocos=" + hasCocos);
                if (hasIl2Cpp) {
                    DebugLog.log("SpeedEngine", "detectByNativeLibraries prefer UNITY_IL2CPP");
                    return 4;
                }
                if (hasMono) return 3;
                if (hasUnity) return 2;
                if (hasCocos) return 1;
            }
        } catch (Throwable t) {
            DebugLog.error("SpeedEngine", "detectByNativeLibraries failed", t);
        }
        return 0;
    }

    /**
     * The library must load before setLibPath and installHook are called. If loading fails, the
     * method returns early with hookType already detected, no hook installed and hook still null.
     * The SpeedHook object is created even when installHook reports false.
     */
    public void initHook(Activity activity) {
        hookType = detectHookType(activity);
        DebugLog.log("SpeedEngine", "init detected hookType=" + hookType
                + ", activity=" + activity.getClass().getName());
        SpeedNative native_ = SpeedNative.getInstance();
        if (!native_.loadLibrary()) {
            DebugLog.error("SpeedEngine", "init loadLibrary failed", null);
            return;
        }
        String libPath = resolveLibPath(activity);
        DebugLog.log("SpeedEngine", "init resolveLibPath=" + libPath);
        native_.setLibPath(libPath);
        boolean installed = native_.installHook(hookType);
        DebugLog.log("SpeedEngine", "init installHook result=" + installed + ", hookType=" + hookType);
        hook = new SpeedHook();
    }

    /**
     * Re-detects the engine after the foreground activity changes and reinstalls the hook with the
     * new type. Unlike initHook, it never creates the SpeedHook object.
     */
    public void rehook(Activity activity) {
        if (activity == null) return;
        int newType = detectHookType(activity);
        // A known engine type that hasn't changed is left alone, but types 0 and 7 are always
        // redone, because a WebView or engine may only appear after the view tree or activity
        // changes. For example, 4 followed by 4 returns here, while 7 followed by 7 reinstalls.
        if (newType == hookType && hookType != 7 && hookType != 0)
            return;
        DebugLog.log("SpeedEngine", "onActivityChanged rehook old=" + hookType
                + ", new=" + newType + ", activity=" + activity.getClass().getName());
        hookType = newType;
        SpeedNative native_ = SpeedNative.getInstance();
        if (!native_.loadLibrary()) {
            DebugLog.error("SpeedEngine", "onActivityChanged loadLibrary failed", null);
            return;
        }
        String libPath = resolveLibPath(activity);
        DebugLog.log("SpeedEngine", "onActivityChanged resolveLibPath=" + libPath);
        native_.setLibPath(libPath);
        boolean installed = native_.installHook(hookType);
        DebugLog.log("SpeedEngine", "onActivityChanged installHook result=" + installed + ", hookType=" + hookType);
    }

    public static SpeedEngine getInstance() {
        if (instance == null) {
            instance = new SpeedEngine();
        }
        return instance;
    }

    /**
     * Searches the view tree depth-first. A view counts only if its class name contains one of the
     * two WebView class names, so a subclass with its own name isn't found.
     */
    public static boolean containsWebView(View view) {
        if (view == null) return false;
        String name = view.getClass().getName();
        if (name.contains("android.webkit.WebView") || name.contains("com.tencent.smtt.sdk.WebView"))
            return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsWebView(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Chooses the library the native hook targets from the current hookType, defaulting to the
     * system libc path. Type 3 uses libmono.so and types 2 and 4 use libil2cpp.so when present. In
     * every other case, including other types, a missing folder or an error, the libc default is
     * returned.
     */
    public String resolveLibPath(Context context) {
        String libPath = "/system/lib/libc.so";
        try {
            File libDir = new File(context.getApplicationInfo().nativeLibraryDir);
            if (libDir.exists()) {
                if (hookType == 3) {
                    File lib = new File(libDir, "libmono.so");
                    if (lib.exists()) {
                        libPath = lib.getAbsolutePath();
                        DebugLog.log("SpeedEngine", "resolveLibPath unity_mono=" + libPath);
                        return libPath;
                    }
                } else if (hookType == 4 || hookType == 2) {
                    // For unity fallback, prefer IL2CPP when hook type is not forced to MONO.
                    File lib = new File(libDir, "libil2cpp.so");
                    if (lib.exists()) {
                        libPath = lib.getAbsolutePath();
                        DebugLog.log("SpeedEngine", "resolveLibPath unity_il2cpp=" + libPath);
                        return libPath;
                    }
                    // Type 2 or 4 without libil2cpp.so falls through to the libc default below.
                    DebugLog.warn("SpeedEngine", "resolveLibPath unity missing libil2cpp.so in " + libDir.getAbsolutePath());
                } else if (hookType == 1) {
                    // Cocos2dx: hook libc
                    libPath = "/system/lib/libc.so";
                    DebugLog.log("SpeedEngine", "resolveLibPath cocos use libc");
                    return libPath;
                }
            }
        } catch (Throwable t) {
            DebugLog.error("SpeedEngine", "resolveLibPath failed", t);
        }
        DebugLog.log("SpeedEngine", "resolveLibPath default libc");
        return libPath;
    }
}
