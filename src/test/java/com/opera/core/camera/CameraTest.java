/*
 * Tests the camera Manager's path from engine requests to the hardware camera: the sizes it
 * reports, image capture to external storage, preview frames, and the activity's pause and resume.
 * ShadowPictureCamera answers every takePicture with the PICTURE bytes through the JPEG callback.
 * frame() pushes data through the current hardware camera's preview callback, and the first such
 * frame is what takes a pending picture. start gives external storage 1000 free blocks so captures
 * are allowed; a test lowers that to reach the space check. Manager.getInstance is read after
 * App.start and must return the same instance each time.
 */
package com.opera.core.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.opera.Opera;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.ShadowPictureCamera.class)
public class CameraTest {
    static final byte[] PICTURE = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

    /** The device's camera: its picture is a few JPEG bytes. */
    @Implements(android.hardware.Camera.class)
    public static class ShadowPictureCamera extends ShadowCamera {
        @RealObject private android.hardware.Camera camera;

        @Override
        @Implementation
        protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
                android.hardware.Camera.PictureCallback jpeg) {
            // The JPEG callback runs at once, and the shutter and raw callbacks are never called.
            jpeg.onPictureTaken(PICTURE, camera);
        }
    }

    private ActivityController<Opera> controller;
    private Manager manager;

    @Before
    public void start() throws Exception {
        controller = App.start(App.view("http://example.com/"));
        // 1000 blocks in all, 1000 free and 1000 available on external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        manager = Manager.getInstance();
    }

    @After
    public void exit() {
        App.exit(controller);
    }


    /**
     * Goes through the camera that is open now, so it needs the preview or capture to have opened
     * one.
     */
    private void frame(byte[] data) {
        ((ShadowCamera) shadowOf(Camera.getInstance().hardwareCamera)).invokePreviewCallback(data);
    }

    @Test
    public void theEngineGetsTheSizesSortedByArea() {
        assertNotNull(manager);
        // The sizes are sent once only, when the manager is set up.
        assertEquals(1, Engine.calls("setSupportedImageSizes").size());
        for (String call : new String[] { "setSupportedImageSizes", "setSupportedVideoSizes" }) {
            // Keeps only digits and commas and splits them into width,height pairs; each pair's
            // area must be at least the one before it, for example 640x480 (307200) after 320x240
            // (76800).
            String[] sizes = Engine.calls(call).get(0).replaceAll("[^0-9,]", "").split(",");
            for (int i = 2; i < sizes.length; i += 2)
                assertTrue(call, Integer.parseInt(sizes[i]) * Integer.parseInt(sizes[i + 1])
                        >= Integer.parseInt(sizes[i - 2]) * Integer.parseInt(sizes[i - 1]));
        }
        assertTrue(Manager.getInstance() == manager);
    }

    @Test
    public void aCaptureWritesThePictureAndCallsTheListener() throws Exception {
        // 0 accepts the capture, and a second request while the first is pending gets -4093.
        assertEquals(0, manager.captureImage("shot.jpg", 11, 22, 640, 480, 0));
        assertEquals(-4093, manager.captureImage("other.jpg", 11, 22, 640, 480, 0)); // busy
        frame(new byte[8]); // the first preview frame takes the picture
        // A bare name is stored under DCIM/Camera on external storage.
        File shot = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/shot.jpg");
        App.waitFor(() -> !manager.busy);
        // The listener gets both ids, the full path and 0.
        assertTrue(Engine.heard("callListener 11 22 " + shot.getPath() + " 0"));
        assertArrayEquals(PICTURE, Files.readAllBytes(shot.toPath()));

        // The same name again returns -4094, while an absolute path is used as given.
        assertEquals(-4094, manager.captureImage("shot.jpg", 11, 22, 640, 480, 0));
        File absolute = new File(Environment.getExternalStorageDirectory(), "Pictures/abs.jpg");
        assertEquals(0, manager.captureImage(absolute.getPath(), 1, 2, 640, 480, 0));
        frame(new byte[8]);
        App.waitFor(() -> absolute.length() == PICTURE.length && !manager.busy);
        // An empty name gets a generated one: eight digits, an underscore, six digits, another
        // underscore and more digits.
        assertEquals(0, manager.captureImage("", 1, 2, 640, 480, 0));
        frame(new byte[8]);
        App.waitFor(() -> !manager.busy);
        // The third callListener call belongs to the generated name, and its path is the fourth
        // token.
        String dated = Engine.calls("callListener").get(2).split(" ")[3];
        assertTrue(dated, new File(dated).getName().matches("\\d{8}_\\d{6}_\\d+\\.jpg"));

        // With only 1 free block left, a 4000x3000 capture is refused with -1.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
        assertEquals(-1, manager.captureImage("big.jpg", 1, 2, 4000, 3000, 0));
    }

    @Test
    public void previewFramesReachTheEngine() throws Exception {
        try {
            // Before any frame has arrived, getPreviewData throws IllegalStateException.
            manager.getPreviewData();
            throw new AssertionError("no frame yet");
        } catch (IllegalStateException expected) {
        }
        assertEquals(0, App.fromEngine(manager::startPreview).intValue());
        byte[] data = new byte[16];
        frame(data);
        assertTrue(Engine.heard("previewCallback"));
        // The same array that was delivered is handed back, as == shows.
        assertTrue(manager.getPreviewData() == data);
        assertTrue(manager.getPreviewData() == data); // no new frame: still the newest
        int[] size = manager.getPreviewSize();
        assertTrue(size[0] > 0 && size[1] > 0);
        assertEquals(0, manager.getOrientation());
        manager.stopPreview();
        assertTrue(!Camera.getInstance().isPreviewEnabled());

        // A camera whose preview sizes are not known yet fetches them while it holds the camera.
        CameraImplSdk8 fresh = new CameraImplSdk8();
        // enablePreview on a new instance must open the camera and start previewing by itself.
        fresh.enablePreview();
        assertTrue(((ShadowCamera) shadowOf(fresh.hardwareCamera)).isPreviewing());
        fresh.reset();
    }

    @Test
    public void pausingAbortsACaptureAndResumingRestoresThePreview() throws Exception {
        assertEquals(0, App.fromEngine(manager::startPreview).intValue());
        // The capture is still pending when the activity pauses.
        assertEquals(0, manager.captureImage("paused.jpg", 5, 6, 640, 480, 0));
        // Pausing reports -1 for the pending capture and releases the hardware camera.
        controller.pause();
        assertTrue(Engine.heard("callListener 5 6 " + new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/paused.jpg").getPath() + " -1"));
        assertEquals(null, Camera.getInstance().hardwareCamera);
        // Resuming reopens the camera and restarts the preview that was running before.
        controller.resume();
        App.waitFor(() -> Camera.getInstance().isPreviewEnabled());
        assertTrue(((ShadowCamera) shadowOf(Camera.getInstance().hardwareCamera)).isPreviewing());
    }
}
