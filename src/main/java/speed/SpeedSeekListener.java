/*
 * Turns slider moves into a speed value for SpeedPanel and, while speeding up is on, passes it to
 * native code and SpeedHook.
 */
package speed;

import android.widget.SeekBar;

import com.toolkit.speed.SpeedNative;

public final class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SpeedPanel panel;
    public SpeedSeekListener(SpeedPanel p) { panel = p; }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        // Progress counts half steps with a floor of 0.5, so progress 0 and 1 both give 0.5x and
        // progress 3 gives 1.5x.
        float speed = Math.max(0.5f, progress * 0.5f);
        // Written back so the panel's buttons step from the slider's value.
        panel.currentSpeed = speed;
        panel.speedLabel.setText("速度: " + SpeedPanel.formatSpeed(speed));
        if (panel.accelerating) {
            SpeedEngine engine = SpeedEngine.getInstance();
            if (engine.hookEnabled) {
                SpeedNative.getInstance().setSpeed(speed);
                if (engine.hook != null) SpeedHook.applySpeed(speed, true);
            }
        }
    }

    @Override public void onStartTrackingTouch(SeekBar sb) {}
    @Override public void onStopTrackingTouch(SeekBar sb) {}
}
