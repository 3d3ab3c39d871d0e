package com.mediatek.magtlicense;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds this device's id in field a, made once from the build's device fields when the shared
 * instance is built.
 */
public class b {
    public final String a = UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.DEVICE + Build.HARDWARE)
            .getBytes(StandardCharsets.UTF_8)).toString();
}
