package com.opera.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the device's /system/fonts/, which CommonUtils.init lists: when the folder has no
 * DroidSans.ttf, it becomes a copy of a font this machine has (Debian's fonts-dejavu-core).
 */
public final class DeviceFonts {
    static final File MACHINE_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    private DeviceFonts() {}

    public static void install() throws IOException {
        File droidSans = new File("/system/fonts/DroidSans.ttf");
        if (!droidSans.exists()) {
            droidSans.getParentFile().mkdirs();
            Files.copy(MACHINE_FONT.toPath(), droidSans.toPath());
        }
    }
}
