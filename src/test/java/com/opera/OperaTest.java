/*
 * Drives the browser activity through Robolectric launches and checks, through the calls the
 * Engine class records, that startup, asset setup, profile upgrade, URL delivery, pause and
 * resume, and shutdown reach the engine as expected. Each test starts with App.start on a view
 * intent and ends with App.exit. dataDir resolves the application's private data folder, where
 * extracted assets and the profile live. The launch tests rely on the stored "version" preference:
 * a good first start sets it to 1, which skips extraction on the next launch, and a failed start
 * leaves it at 0.
 */
package com.opera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.opera.bream.AssetProcessor;
import com.opera.bream.BreamThread;
import com.opera.bream.ThreadContainer;
import com.opera.browser_demo_orient_and_device.R;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OperaTest {
    private static final String URL = "http://example.com/";

    private static File dataDir() {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
    }

    /**
     * Reads the asset as it sits in the source tree; this is the reference that the bytes the app
     * stored or extracted are compared against.
     */
    private static byte[] asset(String path) throws Exception {
        return Files.readAllBytes(new File("src/main/assets", path).toPath());
    }

    @Test
    public void launchHandsTheEngineItsAssetsAndHidesTheSplashOnFirstPaint() throws Exception {
        ActivityController<Opera> controller = App.start(App.view(URL));
        Opera opera = controller.get();
        assertEquals(View.VISIBLE, opera.findViewById(R.id.splash_view).getVisibility());
        App.showSurface(opera);

        String apk = opera.getPackageResourcePath();
        assertTrue(Engine.heard("setApkPath " + apk));
        List<String> direct = Engine.calls("addAsset");
        assertEquals(2, direct.size()); // the blank line is skipped
        for (String line : direct) {
            // Each recorded call has the form "addAsset name offset length". The bytes at that
            // offset in the APK file must equal the source asset, so the engine can read each
            // direct asset straight out of the APK.
            String[] call = line.split(" ");
            byte[] stored = new byte[Integer.parseInt(call[3])];
            try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
                file.seek(Long.parseLong(call[2]));
                file.readFully(stored);
            }
            assertArrayEquals(asset("direct/" + call[1]), stored);
        }
        // Extracted assets, including one in a subfolder, must be byte-identical copies under the
        // data folder's opera directory.
        for (String name : new String[] { "one.txt", "sub/two.txt" })
            assertArrayEquals(asset("extract/" + name), Files.readAllBytes(new File(dataDir(), "opera/" + name).toPath()));
        assertEquals(1, opera.getPreferences(Context.MODE_PRIVATE).getInt("version", 0));
        // Counts open descriptors before 20 processAssets passes. With two direct entries per
        // pass, assets[0] ends at 40, so the bound is open + 50. The one-element array lets the
        // lambda increment the count.
        int open = new File("/proc/self/fd").list().length;
        int[] assets = { 0 };
        for (int i = 0; i < 20; i++)
            AssetProcessor.processAssets("direct_list.txt", "direct", (name, offset, length) -> assets[0]++);
        // Robolectric keeps a descriptor of its own for each openFd; the app's are closed.
        assertTrue(new File("/proc/self/fd").list().length < open + assets[0] + 10);
        App.exit(controller);

        // The second launch finds the stored version, so no extractAsset call is made, while the
        // two direct assets are still registered.
        controller = App.start(App.view(URL));
        assertTrue(Engine.calls("extractAsset").isEmpty());
        assertEquals(2, Engine.calls("addAsset").size());
        App.exit(controller);
    }

    @Test
    public void upgradeMovesTheOldProfileIntoAFreshOperaFolder() throws Exception {
        // Lays out an old profile under profiles/smartphone plus a stray file at the opera
        // folder's top level; this is the state the upgrade rebuilds.
        File profile = new File(dataDir(), "opera/profiles/smartphone");
        new File(profile, "etc").mkdirs();
        Files.write(new File(profile, "opera.ini").toPath(), "[User Prefs]".getBytes());
        Files.write(new File(dataDir(), "opera/stale.dat").toPath(), "old".getBytes());

        ActivityController<Opera> controller = App.start(App.view(URL));
        File opera = new File(dataDir(), "opera");
        // After start, the profile's contents sit directly in opera and nothing else from the old
        // folder remains.
        assertEquals("[User Prefs]", new String(Files.readAllBytes(new File(opera, "opera.ini").toPath())));
        assertTrue(new File(opera, "etc").isDirectory());
        assertFalse(new File(opera, "cache").exists());
        assertFalse(new File(opera, "stale.dat").exists());
        // The temporary folder goes away after start has returned, so the test polls for it
        // instead of checking at once.
        App.waitFor(() -> !new File(dataDir(), "opera_tmp").exists());
        App.exit(controller);
    }

    @Test
    public void urlsReachTheEngineOnceBreamRunsAndHistoryLaunchesOpenNothing() throws Exception {
        ActivityController<Opera> controller = App.start(App.view(URL));
        // The first URL reaches the engine only after startup finishes, hence the wait.
        App.waitFor(() -> Engine.heard("openUrl " + URL));

        controller.newIntent(App.view("http://later.example/"));
        assertTrue(Engine.heard("openUrl http://later.example/"));
        // An intent flagged as launched from history is dropped and opens nothing.
        controller.newIntent(App.view("http://history.example/").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertFalse(Engine.heard("openUrl http://history.example/"));

        // Before setup ends, intents wait in the Bream thread's queue; an old one opens only when
        // the batch holds no fresh one.
        BreamThread bream = new BreamThread();
        bream.addIntent(App.view("http://old.example/").putExtra("intent_is_old", true));
        bream.addIntent(App.view("http://queued.example/"));
        assertFalse(Engine.heard("openUrl http://queued.example/"));
        // Nothing opens until start, which delivers the queued batch in one go.
        bream.start();
        App.waitFor(() -> Engine.heard("openUrl http://queued.example/"));
        assertFalse(Engine.heard("openUrl http://old.example/"));
        App.exit(controller);
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTheAppKeepsRunning() throws Exception {
        ActivityController<Opera> controller = App.start(App.view(URL));
        App.showSurface(controller.get());
        // Pausing commits preferences and hides the engine's view; saving state is a separate
        // engine call.
        controller.pause();
        assertTrue(Engine.heard("commitPrefs") && Engine.heard("hide"));
        controller.saveInstanceState(new Bundle());
        assertTrue(Engine.heard("saveState"));
        controller.resume();
        assertTrue(Engine.heard("show"));
        // The short sleep gives any thread shutdown a lifecycle step could trigger time to happen
        // before the threads are checked.
        Thread.sleep(100);
        assertTrue(ThreadContainer.GetInstance().getGogiThread().isAlive());
        assertTrue(ThreadContainer.GetInstance().getDisplayThread().isAlive());
        assertFalse(controller.get().isFinishing());
        App.exit(controller);
    }

    @Test
    public void exitEndsTheThreadsInOrderAndFinishes() throws Exception {
        ActivityController<Opera> controller = App.start(App.view(URL));
        App.exit(controller);
        // Each call must come after the previous one. A missing call makes indexOf return -1,
        // which fails even for the first call, because last starts at -1.
        List<String> order = Arrays.asList("breamThreadDestroy", "opTerminateOpera", "gogiShutdown", "gogiThreadDestroy", "appDestroy");
        int last = -1;
        for (String call : order) {
            int at = Engine.told.indexOf(call);
            assertTrue(call, at > last);
            last = at;
        }
        assertTrue(controller.get().isFinishing());
        assertTrue(Engine.heard("shutdownJNIQueue"));
    }

    @Test
    public void aFailedStartFinishesAndStoresNoVersion() throws Exception {
        // Clears the recorded engine state and installs the app afresh, then makes appInit fail so
        // the first create finishes at once.
        Engine.reset();
        App.install();
        Engine.failing.add("appInit");
        // A finished activity is not started or resumed, so only create runs.
        Opera opera = org.robolectric.Robolectric.buildActivity(Opera.class, App.view(URL)).create().get();
        assertTrue(opera.isFinishing());

        // A directory in place of the extracted file makes extraction fail on this launch, which
        // must also finish and store no version.
        new File(dataDir(), "opera/one.txt").mkdirs(); // the asset cannot be written there
        ActivityController<Opera> controller = App.start(App.view(URL));
        App.waitFor(() -> controller.get().isFinishing());
        assertEquals(0, controller.get().getPreferences(Context.MODE_PRIVATE).getInt("version", 0));
    }
}
