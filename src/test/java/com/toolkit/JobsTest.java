/*
 * Each test runs the real startup path. It fills a new temp native library folder, then builds an
 * activity with Robolectric whose onCreate calls ToolkitInit.init. It then checks the SpeedEngine
 * singleton, the native bridge, the panel's views, ValueAnimator's duration scale or the log.
 * SpeedEngineTest and SpeedPanelTest reuse the static helpers and activity classes. Before each
 * test the static engine left by an earlier test is cleared.
 */
package com.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.toolkit.core.ToolkitInit;
import com.toolkit.speed.SpeedNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import speed.SpeedEngine;
import speed.SpeedPanel;
import theme.DebugLog;
import theme.OverlayTheme;

/** One test for each job in shared/JOBS.md, through ToolkitInit as a game starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /** A game's launcher activity whose name tells no engine. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because init runs during creation, the panel and hook exist by the time setup()
            // hands back the activity.
            ToolkitInit.init(this);
        }
    }

    /** A game's launcher activity named like a Unity player activity. */
    public static class UnityPlayerActivity extends GameActivity {}

    /** Another activity of the game, which does not start the toolkit. */
    public static class MenuActivity extends Activity {}

    /** Sets the application's native library folder to a new one holding empty files of these names. */
    public static String libDir(String... names) throws IOException {
        // Each call makes a new folder and replaces whatever folder an earlier call set. With no
        // names the folder exists but is empty, which tests use when no engine library should be
        // found.
        File dir = Files.createTempDirectory("lib").toFile();
        for (String name : names) new File(dir, name).createNewFile();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
        // Tests join this path with a file name to build an expected full library path, as in
        // chooseLibraryToHook.
        return dir.getPath();
    }

    public static Activity startGame(Class<? extends Activity> activityClass) {
        // setup() takes the activity through create, start and resume, so the resume callback that
        // init registers also runs.
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    public static SpeedPanel panel(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // init adds the panel with addContentView, which appends it after the activity's own
        // content, so it is the last child of android.R.id.content.
        return (SpeedPanel) content.getChildAt(content.getChildCount() - 1);
    }

    /** The panel's − (0) and ＋ (2) buttons. */
    public static View rowButton(SpeedPanel panel, int index) {
        // Child 1 of the panel is the row whose first and third children are the − and ＋ buttons.
        return ((ViewGroup) panel.getChildAt(1)).getChildAt(index);
    }

    @Before
    public void resetEngine() {
        SpeedEngine.instance = null;
    }

    @Test
    public void startInGame() throws IOException {
        libDir("libil2cpp.so");
        Activity game = startGame(UnityPlayerActivity.class);
        SpeedEngine engine = SpeedEngine.getInstance();
        // With libil2cpp.so present the type is 4, the same value SpeedEngineTest gets whenever
        // that library exists.
        assertEquals(4, engine.hookType);
        assertNotNull(engine.hook);
        assertTrue(SpeedNative.getInstance().loaded);
        assertEquals(OverlayTheme.INSTANCE.maxSpeed, panel(game).maxSpeed, 0f);
        assertSame(game, ToolkitInit.getTopActivity());
    }

    @Test
    public void detectEngine() throws IOException {
        libDir("libmono.so");
        startGame(GameActivity.class);
        // GameActivity's name tells nothing, so the libraries decide: libmono.so alone gives 3.
        assertEquals(3, SpeedEngine.getInstance().hookType);
    }

    @Test
    public void chooseLibraryToHook() throws IOException {
        String dir = libDir("libmono.so");
        Activity game = startGame(UnityPlayerActivity.class);
        // Type 3 points the hook at libmono.so inside the game's native library folder.
        assertEquals(dir + "/libmono.so", SpeedEngine.getInstance().resolveLibPath(game));
    }

    @Test
    public void followTopActivity() throws IOException {
        libDir();
        Activity game = startGame(UnityPlayerActivity.class);
        SpeedEngine engine = SpeedEngine.getInstance();
        // An empty library folder and a Unity-named activity give 2.
        assertEquals(2, engine.hookType);
        // Starting a second activity resumes it, so the lifecycle callback moves topActivity to it
        // and re-detects. MenuActivity with no engine libraries gives 0.
        Activity menu = startGame(MenuActivity.class);
        assertSame(menu, ToolkitInit.getTopActivity());
        assertEquals(0, engine.hookType);
        // Start re-checks the top activity against a stale type.
        engine.hookType = 2;
        // The clicked panel belongs to the game, yet detection uses getTopActivity, which is the
        // menu here, so the type drops back to 0.
        panel(game).toggleButton.performClick();
        assertEquals(0, engine.hookType);
    }

    @Test
    public void setSpeed() throws IOException {
        libDir();
        SpeedPanel panel = panel(startGame(UnityPlayerActivity.class));
        // Each ＋ or − click moves the seek bar one step of 0.5x from the default progress 2
        // (1.0x). For progress 1 and up, speed = progress × 0.5, so 3 gives 1.5x.
        rowButton(panel, 2).performClick();
        assertEquals(1.5f, panel.currentSpeed, 0f);
        assertEquals(3, panel.speedSeekBar.getProgress());
        rowButton(panel, 0).performClick();
        rowButton(panel, 0).performClick();
        assertEquals("速度: 0.5x", panel.speedLabel.getText().toString());
        // Setting the bar directly also updates the speed and label: 7 × 0.5 = 3.5.
        panel.speedSeekBar.setProgress(7);
        assertEquals(3.5f, panel.currentSpeed, 0f);
        assertEquals("速度: 3.5x", panel.speedLabel.getText().toString());
    }

    @Test
    public void startAndStopSpeedUp() throws IOException {
        libDir("libil2cpp.so");
        SpeedPanel panel = panel(startGame(UnityPlayerActivity.class));
        Button toggle = panel.toggleButton;
        // Progress 4 is 2.0x, so starting sets the duration scale to 1 / 2 = 0.5.
        panel.speedSeekBar.setProgress(4);
        toggle.performClick();
        assertEquals(0.5f, ValueAnimator.getDurationScale(), 0f);
        assertEquals("■ 停止加速", toggle.getText().toString());
        assertEquals(0xFFE64D4D, ((GradientDrawable) toggle.getBackground()).getColor().getDefaultColor());
        assertEquals("加速中 2.0x", panel.statusLabel.getText().toString());
        // While running, ＋ goes to 2.5x and is applied at once: 1 / 2.5 = 0.4, compared with a
        // tolerance for float rounding.
        rowButton(panel, 2).performClick();
        assertEquals(0.4f, ValueAnimator.getDurationScale(), 1e-6f);
        toggle.performClick();
        assertEquals(1f, ValueAnimator.getDurationScale(), 0f);
        assertFalse(SpeedEngine.getInstance().hookEnabled);
        assertEquals("▶ 开始加速", toggle.getText().toString());
        assertEquals(0xFF33CC66, ((GradientDrawable) toggle.getBackground()).getColor().getDefaultColor());
        assertEquals("未加速", panel.statusLabel.getText().toString());
    }

    @Test
    public void overlayTheme() {
        // Each step changes one field. isReady is false without ready, false with neither
        // scriptActive nor gameActive, and false with enabled off.
        OverlayTheme theme = new OverlayTheme();
        theme.enabled = true;
        theme.scriptActive = true;
        assertFalse(theme.isReady());
        theme.ready = true;
        assertTrue(theme.isReady());
        theme.scriptActive = false;
        assertFalse(theme.isReady());
        theme.gameActive = true;
        assertTrue(theme.isReady());
        theme.enabled = false;
        assertFalse(theme.isReady());
    }

    @Test
    public void debugLog() throws IOException {
        libDir("libil2cpp.so");
        // The activity is built but not created, so init never runs, and detectHookType is called
        // directly with only libil2cpp.so present.
        Activity game = Robolectric.buildActivity(MenuActivity.class).get();
        SpeedEngine.detectHookType(game);
        assertEquals("[Toolkit] detectByNativeLibraries prefer UNITY_IL2CPP", lastLog());
        // With logging off, the same call must leave no SpeedEngine lines. ShadowLog is cleared
        // first so earlier lines don't count, and finally turns the static flag back on for later
        // tests.
        DebugLog.enabled = false;
        try {
            ShadowLog.clear();
            SpeedEngine.detectHookType(game);
            assertTrue(ShadowLog.getLogsForTag("SpeedEngine").isEmpty());
        } finally {
            DebugLog.enabled = true;
        }
    }

    private static String lastLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SpeedEngine");
        // Throws if nothing was logged under the tag, since index -1 is out of range.
        return logs.get(logs.size() - 1).msg;
    }
}
