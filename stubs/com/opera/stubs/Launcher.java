package com.opera.stubs;

import com.opera.Opera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric (the host) with a VIEW intent for the URL given as
 * -Durl, shows it, prints what the engine stand-in was told, then exits the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "http://example.com/");
        ActivityController<Opera> controller = App.start(App.view(url));
        App.showSurface(controller.get());
        App.waitFor(() -> Engine.heard("openUrl " + url));
        System.out.println("The app is showing " + url + "; the engine was told:");
        synchronized (Engine.told) {
            for (String line : Engine.told)
                System.out.println("  " + line);
        }
        App.exit(controller);
        System.out.println("The app has exited.");
    }
}
