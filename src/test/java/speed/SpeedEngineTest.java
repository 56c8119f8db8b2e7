/*
 * Checks SpeedEngine's detection order, its library path for each hook type, and when rehook
 * really re-hooks. Activities of chosen classes are built against temp library folders made with
 * JobsTest.libDir. Values seen here: 1 for a Cocos class name or libcocos2dcpp.so, 2 for a Unity
 * name without a runtime library or for libunity.so, 3 for libmono.so, 4 for libil2cpp.so, 7 for
 * WebView content and 0 for none of these.
 */
package speed;

import static com.toolkit.JobsTest.libDir;
import static com.toolkit.JobsTest.startGame;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebView;

import com.toolkit.JobsTest.MenuActivity;
import com.toolkit.JobsTest.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SpeedEngineTest {

    public static class CocosActivity extends Activity {}

    /**
     * Its name holds both engine words, and the test shows the Cocos match wins.
     */
    public static class CocosUnityActivity extends Activity {}

    /** A subclass whose own name tells no engine. */
    public static class MainActivity extends UnityPlayerActivity {}

    private static Activity activity(Class<? extends Activity> activityClass) {
        // Built but not created, so onCreate, and with it ToolkitInit.init for
        // UnityPlayerActivity, does not run.
        return Robolectric.buildActivity(activityClass).get();
    }

    @Before
    public void resetEngine() {
        SpeedEngine.instance = null;
    }

    @Test
    public void classNamesComeFirst() throws IOException {
        libDir("libil2cpp.so", "libmono.so");
        assertEquals(1, SpeedEngine.detectHookType(activity(CocosActivity.class)));
        assertEquals(1, SpeedEngine.detectHookType(activity(CocosUnityActivity.class)));
        // MainActivity gets 4, the same as MenuActivity gets below from these two libraries, where
        // libil2cpp.so beats libmono.so.
        assertEquals(4, SpeedEngine.detectHookType(activity(MainActivity.class)));
        libDir("libmono.so");
        // With only libmono.so a Unity-named activity gets 3, and with no library folder at all it
        // gets 2.
        assertEquals(3, SpeedEngine.detectHookType(activity(UnityPlayerActivity.class)));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = null;
        assertEquals(2, SpeedEngine.detectHookType(activity(UnityPlayerActivity.class)));
    }

    @Test
    public void nativeLibrariesThenWebView() throws IOException {
        libDir("libmono.so", "libil2cpp.so");
        assertEquals(4, SpeedEngine.detectHookType(activity(MenuActivity.class)));
        libDir("libunity.so");
        assertEquals(2, SpeedEngine.detectHookType(activity(MenuActivity.class)));
        libDir("libcocos2dcpp.so");
        assertEquals(1, SpeedEngine.detectHookType(activity(MenuActivity.class)));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/no/such/dir";
        // Created with startGame so setContentView can later put a WebView in. A missing folder
        // and a null folder both give 0 until the WebView is the content, which gives 7.
        Activity menu = startGame(MenuActivity.class);
        assertEquals(0, SpeedEngine.detectHookType(menu));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = null;
        assertEquals(0, SpeedEngine.detectHookType(menu));
        menu.setContentView(new WebView(menu));
        assertEquals(7, SpeedEngine.detectHookType(menu));
    }

    @Test
    public void resolveLibPathChoices() throws IOException {
        Activity game = activity(MenuActivity.class);
        // A new engine rather than the singleton, with hookType set by hand, so only
        // resolveLibPath's mapping is in play.
        SpeedEngine engine = new SpeedEngine();
        String dir = libDir("libmono.so", "libil2cpp.so");
        engine.hookType = 3;
        assertEquals(dir + "/libmono.so", engine.resolveLibPath(game));
        engine.hookType = 2;
        assertEquals(dir + "/libil2cpp.so", engine.resolveLibPath(game));
        engine.hookType = 1;
        // Type 1 ignores the folder and gives the system libc path. Types 3 and 4 fall back to
        // that path when their library is missing or the folder is null.
        assertEquals("/system/lib/libc.so", engine.resolveLibPath(game));
        libDir();
        engine.hookType = 3;
        assertEquals("/system/lib/libc.so", engine.resolveLibPath(game));
        engine.hookType = 4;
        assertEquals("/system/lib/libc.so", engine.resolveLibPath(game));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = null;
        assertEquals("/system/lib/libc.so", engine.resolveLibPath(game));
    }

    @Test
    public void rehookSkipsOnlyAnUnchangedEngine() throws IOException {
        libDir("libil2cpp.so");
        SpeedEngine engine = SpeedEngine.getInstance();
        engine.hookType = 4;
        // Detection here gives 4 again, unchanged, so no rehook is logged.
        engine.rehook(activity(UnityPlayerActivity.class));
        assertEquals(0, rehooks());
        libDir();
        engine.hookType = 0;
        // The type stays 0 here, yet a rehook is still logged.
        engine.rehook(activity(MenuActivity.class));
        assertEquals(1, rehooks());
        Activity web = startGame(MenuActivity.class);
        web.setContentView(new WebView(web));
        engine.hookType = 7;
        // Type 7 stays 7 and is also rehooked.
        engine.rehook(web);
        assertEquals(2, rehooks());
        assertEquals(7, engine.hookType);
    }

    /**
     * Counts logged lines, not calls, so it depends on DebugLog.enabled being on.
     */
    private static long rehooks() {
        return ShadowLog.getLogsForTag("SpeedEngine").stream()
                .filter(item -> item.msg.contains("onActivityChanged rehook")).count();
    }
}
