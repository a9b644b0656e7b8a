/*
 * A Robolectric shadow for DownloadManager.Request that accepts any public folder type. It
 * resolves the folder through Environment, which ShadowPublicDirEnvironment maps under external
 * storage, and stores the result as the destination, which tests then read back from the shadow
 * request.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host correction: a device with legacy storage takes any public folder as a download destination,
 * where Robolectric under SDK 35 takes only the standard ones.
 */
@Implements(DownloadManager.Request.class)
public class ShadowPublicDirRequest extends ShadowDownloadManager.ShadowRequest {
    /**
     * This is the real Request that the shadow stands for. It is returned so that calls can chain
     * as they do on the real builder.
     */
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // The destination becomes the public folder joined with subPath, which is the path that
        // TrackRowsTest compares against the download folder plus the file name.
        setDestinationFromBase(Environment.getExternalStoragePublicDirectory(dirType), subPath);
        return request;
    }
}
