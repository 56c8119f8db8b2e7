/*
 * Tests the panel both alone and through the game start. It checks the speed limits that follow
 * from the max speed. It checks that stopping keeps the chosen speed for the next start. Without a
 * loaded native library, the labels still change while nothing is hooked and the animator scale
 * stays 1.
 */
package speed;

import static com.toolkit.JobsTest.libDir;
import static com.toolkit.JobsTest.panel;
import static com.toolkit.JobsTest.rowButton;
import static com.toolkit.JobsTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.animation.ValueAnimator;
import android.app.Activity;

import com.toolkit.JobsTest.MenuActivity;
import com.toolkit.JobsTest.UnityPlayerActivity;
import com.toolkit.speed.SpeedNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SpeedPanelTest {

    @Before
    public void resetEngine() {
        SpeedEngine.instance = null;
    }

    @Test
    public void speedStaysWithinBounds() {
        Activity game = startGame(MenuActivity.class);
        // Max 1.5 gives a seek bar of 3 steps. ＋ stops at 1.5 and − at 0.5, and progress 0 still
        // reads as 0.5x, not 0.
        SpeedPanel panel = new SpeedPanel(1.5f, game);
        assertEquals(3, panel.speedSeekBar.getMax());
        for (int i = 0; i < 2; i++) rowButton(panel, 2).performClick();
        assertEquals(1.5f, panel.currentSpeed, 0f);
        for (int i = 0; i < 3; i++) rowButton(panel, 0).performClick();
        assertEquals(0.5f, panel.currentSpeed, 0f);
        panel.speedSeekBar.setProgress(3);
        panel.speedSeekBar.setProgress(0);
        assertEquals(0.5f, panel.currentSpeed, 0f);
        assertEquals("速度: 0.5x", panel.speedLabel.getText().toString());
    }

    @Test
    public void stopKeepsSpeedForNextStart() throws IOException {
        libDir("libil2cpp.so");
        SpeedPanel panel = panel(startGame(UnityPlayerActivity.class));
        // Progress 8 is 4.0x. After stop and start again the scale is 1 / 4 = 0.25, with the speed
        // unchanged.
        panel.speedSeekBar.setProgress(8);
        panel.toggleButton.performClick();
        panel.toggleButton.performClick();
        assertEquals(1f, ValueAnimator.getDurationScale(), 0f);
        assertEquals(4f, panel.currentSpeed, 0f);
        panel.toggleButton.performClick();
        assertEquals(0.25f, ValueAnimator.getDurationScale(), 0f);
        assertEquals("加速中 4.0x", panel.statusLabel.getText().toString());
    }

    @Test
    public void withoutNativeLibraryOnlyLabelsChange() {
        // loadLibrary is never called on this new bridge, so loaded stays false. MenuActivity
        // doesn't start the toolkit, so nothing here loads it either. finally nulls it so later
        // tests get their own.
        SpeedNative.instance = new SpeedNative();
        try {
            Activity game = startGame(MenuActivity.class);
            SpeedPanel panel = new SpeedPanel(10f, game);
            // Progress 6 is 3.0x, and the status label follows the click though no hook is made.
            panel.speedSeekBar.setProgress(6);
            panel.toggleButton.performClick();
            assertEquals("加速中 3.0x", panel.statusLabel.getText().toString());
            rowButton(panel, 2).performClick();
            assertNull(SpeedEngine.getInstance().hook);
            assertFalse(SpeedNative.getInstance().loaded);
            assertEquals(1f, ValueAnimator.getDurationScale(), 0f);
        } finally {
            SpeedNative.instance = null;
        }
    }
}
