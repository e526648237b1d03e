package com.opera.stubs;

import com.opera.core.Core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Core's natives in lib/libopera.so: extractAsset copies bytes
 * [offset, offset + length) of the APK that setApkPath named into the file; the rest is recorded.
 */
@Implements(Core.class)
public class ShadowCore {
    private static String apkPath;

    @Implementation protected static void shutdownJNIQueue() { Engine.tell("shutdownJNIQueue"); }
    @Implementation protected static void updateProxyConfig() { Engine.tell("updateProxyConfig"); }

    @Implementation protected static boolean setApkPath(String path) {
        apkPath = path;
        return new java.io.File(path).exists();
    }

    @Implementation protected static boolean extractAsset(String filename, long offset, long length) {
        Engine.tell("extractAsset", filename, offset, length);
        byte[] bytes = new byte[(int) length];
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r");
             FileOutputStream out = new FileOutputStream(filename)) {
            apk.seek(offset);
            apk.readFully(bytes);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
