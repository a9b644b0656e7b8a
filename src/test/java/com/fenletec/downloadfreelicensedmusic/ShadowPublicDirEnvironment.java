/*
 * A Robolectric shadow for Environment that places each public folder under the external storage
 * directory, so files stay inside the test's storage and are not placed at the root of the file
 * system.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Host correction: a public folder lies under external storage, as on a device, where Robolectric
 * resolves "/X" at the file system's root.
 */
@Implements(Environment.class)
public class ShadowPublicDirEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        // For example, a type of "Music" resolves to "Music" inside the external storage
        // directory.
        return new File(Environment.getExternalStorageDirectory(), type);
    }
}
