package com.toolkit;

import android.app.Activity;
import android.os.Bundle;

import com.toolkit.core.ToolkitInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start under its host: Robolectric stands in for the device, and this class for a Unity
 * (IL2CPP) game whose launcher activity starts the toolkit. Run it with mvn test -Dtest=GameExample.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    public static class UnityPlayerActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ToolkitInit.init(this);
        }
    }

    @Test
    public void startGame() throws Exception {
        ShadowLog.stream = System.out;
        File libDir = Files.createTempDirectory("game-lib").toFile();
        new File(libDir, "libil2cpp.so").createNewFile();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir.getPath();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }
}
