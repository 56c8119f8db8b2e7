package speed;

import android.animation.ValueAnimator;

import java.lang.reflect.Method;

import theme.DebugLog;

/**
 * Java side of the speed hook: scales Android's animator clock, so that the game's Java-side
 * animations follow the chosen speed.
 */
public final class SpeedHook {

    /**
     * ValueAnimator's duration scale becomes 1/speed while enabled and 1 when not. Its setter is
     * hidden, so it is reached by reflection.
     */
    public static void applySpeed(float speed, boolean enabled) {
        try {
            Method setDurationScale = ValueAnimator.class.getDeclaredMethod("setDurationScale", float.class);
            setDurationScale.setAccessible(true);
            setDurationScale.invoke(null, enabled ? 1f / speed : 1f);
            DebugLog.log("SpeedHook", "applySpeed speed=" + speed + ", enabled=" + enabled);
        } catch (Throwable t) {
            DebugLog.error("SpeedHook", "applySpeed failed", t);
        }
    }
}
