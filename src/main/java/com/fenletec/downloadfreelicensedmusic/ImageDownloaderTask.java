/*
 * Runs as an AsyncTask. doInBackground copies the bytes at the image URL to the track's .bmp path
 * unless that file exists, then decodes the file. onPostExecute, on the main thread, sets the
 * bitmap on the holder. The holder is reused for other rows, so the position captured when the
 * task was made is compared with holder.position before anything is drawn.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches a track's album image off the UI thread into its .bmp cache beside the mp3, and shows it
 * in the row if the row still shows that track. On failure the row keeps its placeholder.
 */
class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private final JamendoTrackAdapter.TrackHolder holder;
    private final JamendoTrack jamendoTrack;
    private final int position;

    ImageDownloaderTask(JamendoTrackAdapter.TrackHolder holder, JamendoTrack jamendoTrack, int position) {
        this.holder = holder;
        this.jamendoTrack = jamendoTrack;
        this.position = position;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        File cache = new File(jamendoTrack.saveBmpPath());
        // Rows may start several tasks for one track before the first has run. The tasks run one
        // after another, so only the first fetches the image.
        if (!cache.exists()) {
            // params[0] is the image URL, which the caller passes to execute.
            try (InputStream in = new URL(params[0]).openStream(); OutputStream out = new FileOutputStream(cache)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Removing the partial file keeps a later task from treating a truncated image as
                // cached.
                cache.delete();
                return null;
            }
        }
        // decodeFile gives null for a file it cannot decode, and onPostExecute then draws nothing.
        return BitmapFactory.decodeFile(cache.getPath());
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // If the row has been reused for another position, a late image is dropped rather than
        // drawn over the new track.
        if (bitmap != null && holder.position == position) {
            holder.im_trackPhoto.setImageBitmap(bitmap);
        }
    }
}
