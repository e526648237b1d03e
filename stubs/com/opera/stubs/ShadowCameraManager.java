package com.opera.stubs;

import com.opera.core.camera.Manager;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's camera callbacks: records each call. */
@Implements(Manager.class)
public class ShadowCameraManager {
    @Implementation protected void callListener(long callback, long context, String fileName, int status) { Engine.tell("callListener", callback, context, fileName, status); }
    @Implementation protected void setSupportedImageSizes(int[] imageSizes) { Engine.tell("setSupportedImageSizes", Arrays.toString(imageSizes)); }
    @Implementation protected void setSupportedVideoSizes(int[] videoSizes) { Engine.tell("setSupportedVideoSizes", Arrays.toString(videoSizes)); }
    @Implementation protected void previewCallback() { Engine.tell("previewCallback"); }
}
