package com.opera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.opera.Opera;
import com.opera.bream.BreamNative;
import com.opera.bream.OperaSwView;
import com.opera.bream.ThreadContainer;
import com.opera.browser_demo_orient_and_device.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, and no more: installs the app (the engine libraries into
 * <dataDir>/lib, the device's fonts), starts Opera with an intent, hands OperaSwView its surface
 * as a window system would, and asks the app to exit.
 */
public final class App {
    private static final String[] ENGINE_LIBS = { "libbream.so", "libopera.so" };

    private App() {}

    public static void install() throws IOException {
        File lib = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        for (String name : ENGINE_LIBS)
            Files.copy(new File(System.getProperty("engine.libs", "target/lib"), name).toPath(),
                    new File(lib, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        DeviceFonts.install();
    }

    public static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Starts Opera with the intent and waits until the engine's Bream thread runs. */
    public static ActivityController<Opera> start(Intent intent) throws IOException {
        Engine.reset();
        install();
        ActivityController<Opera> controller = Robolectric.buildActivity(Opera.class, intent).setup();
        waitFor(() -> ThreadContainer.GetInstance().getBreamThread().isRunning()
                || controller.get().isFinishing());
        return controller;
    }

    /** The surface holder callbacks a window system would call, then waits for the first paint. */
    public static void showSurface(Opera opera) {
        OperaSwView view = OperaSwView.getInstance();
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
        waitFor(() -> opera.findViewById(R.id.splash_view).getVisibility() == View.GONE);
    }

    /** Asks the app to exit as the engine does and waits until the activity is destroyed. */
    public static void exit(ActivityController<Opera> controller) {
        BreamNative.requestExit();
        waitFor(() -> controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /** Calls as the engine does, from a thread of its own, while the main looper runs. */
    public static <T> T fromEngine(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /** Runs the main looper, as the system would, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
