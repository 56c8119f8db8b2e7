/*
 * Builds a floating control panel for the game speed and sends the chosen speed to the native
 * library and SpeedHook. The slider stores speed in half steps, so progress equals speed times
 * two. The minus and plus buttons move currentSpeed by 0.5 and then move the slider to match.
 * Changes reach native code only while both accelerating and the engine's hookEnabled are true;
 * the toggle button sets both, and when starting it first re-detects the engine for the top
 * activity.
 */
package speed;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.toolkit.core.ToolkitInit;
import com.toolkit.speed.SpeedNative;

import theme.DebugLog;

public final class SpeedPanel extends LinearLayout {

    /**
     * Upper limit for the buttons and, doubled, the slider's maximum.
     */
    public float maxSpeed = 10.0f;
    /**
     * Kept in step by the buttons and by SpeedSeekListener.
     */
    public float currentSpeed = 1.0f;
    /**
     * Flipped only by the toggle button, which sets the engine's hookEnabled flag to the same
     * value.
     */
    public boolean accelerating = false;

    public SeekBar speedSeekBar;
    public TextView speedLabel;
    public Button toggleButton;
    public TextView statusLabel;

    /**
     * maxSpeed is stored before buildUi because the slider's maximum is computed from it.
     */
    public SpeedPanel(final float maxSpeed, Activity ctx) {
        super(ctx);
        this.maxSpeed = maxSpeed;
        setOrientation(VERTICAL);
        setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        GradientDrawable bgDrawable = new GradientDrawable();
        // Black with alpha 0xD9, about 85% opaque.
        bgDrawable.setColor(0xD9000000);
        bgDrawable.setCornerRadius(dpToPx(12));
        setBackground(bgDrawable);
        buildUi(ctx);
    }

    public void buildUi(Activity ctx) {
        speedLabel = new TextView(ctx);
        speedLabel.setText("速度: 1.0x");
        speedLabel.setTextColor(0xFFFFFFFF);
        speedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        speedLabel.setGravity(Gravity.CENTER);
        addView(speedLabel, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(28)));

        LinearLayout speedRow = new LinearLayout(ctx);
        speedRow.setOrientation(HORIZONTAL);
        speedRow.setGravity(Gravity.CENTER_VERTICAL);

        Button minusBtn = new Button(ctx);
        minusBtn.setText("−");
        minusBtn.setTextColor(0xFFFFFFFF);
        minusBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        minusBtn.setPadding(0, 0, 0, 0);
        GradientDrawable minusBg = new GradientDrawable();
        minusBg.setShape(GradientDrawable.OVAL);
        minusBg.setColor(0x80808080);
        minusBtn.setBackground(minusBg);
        minusBtn.setOnClickListener(this::decreaseSpeed);
        speedRow.addView(minusBtn, new LayoutParams(dpToPx(36), dpToPx(36)));

        speedSeekBar = new SeekBar(ctx);
        // Uses half-step units, so a maxSpeed of 10 gives a maximum of 20.
        speedSeekBar.setMax((int) (maxSpeed * 2));
        // Progress 2 is 1.0x, matching the initial currentSpeed and label.
        speedSeekBar.setProgress(2);
        LayoutParams seekParams = new LayoutParams(0, dpToPx(28), 1);
        seekParams.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        // The listener holds this panel and writes currentSpeed back into it.
        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener(this));
        speedRow.addView(speedSeekBar, seekParams);

        Button plusBtn = new Button(ctx);
        plusBtn.setText("＋");
        plusBtn.setTextColor(0xFFFFFFFF);
        plusBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        plusBtn.setPadding(0, 0, 0, 0);
        GradientDrawable plusBg = new GradientDrawable();
        plusBg.setShape(GradientDrawable.OVAL);
        plusBg.setColor(0x80808080);
        plusBtn.setBackground(plusBg);
        plusBtn.setOnClickListener(this::increaseSpeed);
        speedRow.addView(plusBtn, new LayoutParams(dpToPx(36), dpToPx(36)));

        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        rowParams.topMargin = dpToPx(4);
        addView(speedRow, rowParams);

        toggleButton = new Button(ctx);
        toggleButton.setText("▶ 开始加速");
        toggleButton.setTextColor(0xFFFFFFFF);
        toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        styleButton(toggleButton, 0xFF33CC66);
        toggleButton.setOnClickListener(this::toggleSpeedUp);
        LayoutParams toggleParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(38));
        toggleParams.topMargin = dpToPx(6);
        addView(toggleButton, toggleParams);

        statusLabel = new TextView(ctx);
        statusLabel.setText("未加速");
        statusLabel.setTextColor(0x99FFFFFF);
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        statusLabel.setGravity(Gravity.CENTER);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(20));
        statusParams.topMargin = dpToPx(2);
        addView(statusLabel, statusParams);
    }

    /**
     * Steps down by 0.5 and clamps to the range 0.5 to maxSpeed, so 1.0 becomes 0.5 and a further
     * press stays at 0.5.
     */
    private void decreaseSpeed(View v) {
        currentSpeed = Math.max(0.5f, Math.min(currentSpeed - 0.5f, maxSpeed));
        // Changing the progress also fires SpeedSeekListener, which recomputes the same speed from
        // the progress and repeats the label update and native push.
        speedSeekBar.setProgress((int) (currentSpeed * 2));
        speedLabel.setText("速度: " + formatSpeed(currentSpeed));
        if (accelerating) {
            SpeedEngine engine = SpeedEngine.getInstance();
            // The native speed is updated before SpeedHook, and only when the engine's hook flag
            // is on.
            if (engine.hookEnabled) {
                SpeedNative.getInstance().setSpeed(currentSpeed);
                if (engine.hook != null) SpeedHook.applySpeed(currentSpeed, true);
            }
        }
    }

    private void increaseSpeed(View v) {
        // Steps up by 0.5 and clamps, so with maxSpeed 10 a speed of 9.5 becomes 10.0 and another
        // press stays at 10.0.
        currentSpeed = Math.max(0.5f, Math.min(currentSpeed + 0.5f, maxSpeed));
        speedSeekBar.setProgress((int) (currentSpeed * 2));
        speedLabel.setText("速度: " + formatSpeed(currentSpeed));
        if (accelerating) {
            SpeedEngine engine = SpeedEngine.getInstance();
            if (engine.hookEnabled) {
                SpeedNative.getInstance().setSpeed(currentSpeed);
                if (engine.hook != null) SpeedHook.applySpeed(currentSpeed, true);
            }
        }
    }

    /**
     * Starting re-detects the engine, then sets the speed before enabling so native code starts at
     * the chosen value. Stopping disables native code and resets SpeedHook to 1.0.
     */
    private void toggleSpeedUp(View v) {
        accelerating = !accelerating;
        if (accelerating) {
            SpeedEngine engine = SpeedEngine.getInstance();
            refreshHookByTopActivityIfNeeded(engine);
            engine.hookEnabled = true;
            SpeedNative.getInstance().setSpeed(currentSpeed);
            SpeedNative.getInstance().setEnabled(true);
            if (engine.hook != null) SpeedHook.applySpeed(currentSpeed, true);
            toggleButton.setText("■ 停止加速");
            styleButton(toggleButton, 0xFFE64D4D);
            statusLabel.setText("加速中 " + formatSpeed(currentSpeed));
        } else {
            SpeedEngine engine = SpeedEngine.getInstance();
            engine.hookEnabled = false;
            SpeedNative.getInstance().setEnabled(false);
            if (engine.hook != null) SpeedHook.applySpeed(1.0f, false);
            toggleButton.setText("▶ 开始加速");
            styleButton(toggleButton, 0xFF33CC66);
            statusLabel.setText("未加速");
        }
    }

    /**
     * Uses the same skip rule as SpeedEngine.rehook but doesn't load the native library, so it
     * relies on initHook having loaded it. Any error is logged and swallowed, so starting the
     * speed-up goes ahead with the old hook type.
     */
    private void refreshHookByTopActivityIfNeeded(SpeedEngine engine) {
        try {
            Activity top = ToolkitInit.getTopActivity();
            if (top == null) {
                DebugLog.warn("SpeedEngine", "refreshHookByTopActivityIfNeeded top activity null");
                return;
            }
            int newType = SpeedEngine.detectHookType(top);
            if (newType == engine.hookType && engine.hookType != 7
                && engine.hookType != 0) return;
            DebugLog.log("SpeedEngine", "refreshHookByTopActivityIfNeeded old=" + engine.hookType
                + ", new=" + newType + ", activity=" + top.getClass().getName());
            engine.hookType = newType;
            SpeedNative native_ = SpeedNative.getInstance();
            String libPath = engine.resolveLibPath(top);
            native_.setLibPath(libPath);
            boolean ok = native_.installHook(engine.hookType);
            DebugLog.log("SpeedEngine", "refreshHookByTopActivityIfNeeded installHook=" + ok + ", libPath=" + libPath);
        } catch (Throwable t) {
            DebugLog.error("SpeedEngine", "refreshHookByTopActivityIfNeeded failed", t);
        }
    }

    /**
     * Truncates toward zero; for example, at a density of 2.75, 12 dp is 33 px and 8 dp is 22 px.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Replaces the button's whole background with a rounded solid color, which drops the default
     * button look.
     */
    public void styleButton(Button btn, int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(8));
        btn.setBackground(bg);
    }

    /**
     * Whole values print as "N.0x", so 2.0 gives "2.0x". Other values use one decimal in the
     * default locale, so 2.5 gives "2.5x", or "2,5x" where the locale uses a decimal comma.
     */
    public static String formatSpeed(float speed) {
        int intVal = (int) speed;
        if (speed == intVal) return intVal + ".0x";
        return String.format("%.1fx", speed);
    }
}
