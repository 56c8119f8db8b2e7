/*
 * Holds the overlay's settings as public mutable fields on one shared instance: status flags,
 * speed limits, icon glyphs with their ARGB colors, and the main color scheme. isReady combines
 * the status flags into a single readiness check.
 */
package theme;

/**
 * Overlay theme: a pure data singleton with no dependency on the Android framework.
 */
public final class OverlayTheme {

    /**
     * The only instance the class creates; callers change its fields in place.
     */
    public static final OverlayTheme INSTANCE = new OverlayTheme();

    // ── State ──────────────────────────────────────────────────
    public String prefix = "";
    public boolean enabled = false;
    public boolean scriptActive = false;
    public boolean gameActive = false;
    public boolean ready = false;

    /**
     * Same default upper limit as the speed panel's maxSpeed.
     */
    public float maxSpeed = 10f;
    public float speedStep = 0.1f;
    public int defaultSpeedIndex = 1;

    // ── Icons ──────────────────────────────────────────────────
    public String boostIcon = "\u26A1";          // ⚡
    /**
     * Colors are ARGB ints, where an alpha of 0xE6 is about 90% opaque and 0xFF is fully opaque.
     */
    public int boostColor = 0xE633CC66;

    public String boostActiveIcon = "\u26A1";    // ⚡
    public int boostActiveColor = 0xFF33B366;

    public String touchIcon = "\uD83D\uDDB1";     // 🖱
    public int touchColor = 0xFF3380E6;

    public String playIcon = "\u25B6";             // ▶
    public int playColor = 0xFF33C864;

    public String stopIcon = "\u23F9";             // ⏹
    public int stopColor = 0xFFE64D4D;

    public String plusIcon = "\u2795";             // ➕
    public int plusColor = 0xFF3380E6;

    public String minusIcon = "\u2796";            // ➖
    public int minusColor = 0xFF994DE6;

    public String eyeIcon = "\uD83D\uDC41";       // 👁
    public int eyeColor = 0xFF4D9999;

    public String eyeOpenIcon = "\uD83D\uDC41";   // 👁
    public int eyeOpenColor = 0xFF4D9999;

    public String closeIcon = "\u274C";            // ❌
    public int closeColor = 0xFF808080;

    public String timerIcon = "\u23F1";            // ⏱
    public int timerColor = 0xFFE6A619;

    // ── Colors ─────────────────────────────────────────────────
    public int backgroundColor = 0xD933B5FF;
    /**
     * The 0xD9 alpha in these colors is about 85% opaque.
     */
    public int bubbleColor = 0xD94DE64D;
    public int accentColor = 0xD9FF9919;
    public int textColor = 0xD9E64D99;

    // ── Getters ────────────────────────────────────────────────
    public boolean isReady() {
        // True only when enabled and ready are both set and at least one of scriptActive or
        // gameActive is set. For example, enabled, ready and gameActive with scriptActive false
        // gives true.
        return enabled && ready && (scriptActive || gameActive);
    }
}
