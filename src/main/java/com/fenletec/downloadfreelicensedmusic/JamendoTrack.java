/*
 * Holds one track's metadata and its download and playback states, and derives its file names and
 * storage paths from that metadata. The ID, duration, track name and artist are joined with "_._"
 * into one base name, which gets ".mp3" or ".bmp" added. savePath and saveBmpPath put that name
 * under a MyJamendoTracks folder on external storage, trying to create the folder first through
 * makeOutputFile.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class JamendoTrack {
    private static final String TAG = "jamendo";
    /**
     * Shared by every instance: once one check succeeds, later calls skip all directory checks for
     * the rest of the process.
     */
    private static boolean folderCreated = false;
    public int duration = 0;
    public String trackName = "";
    public String trackID;
    public String artistName = "";
    public String albumImageURL = "";
    public String audioDownloadURL = "";

    public int downloadState = 0;           //0: default, 1:start downloading, 2:download finished
    public int playingState = 0;            //0:default, 1:start playing

    public JamendoTrack()
    {
    }

    public String getMp3FileNameAlone()
    {
         // Example: ID "7", duration 200, name "A/B" and artist "C" give "7_._200_._A_B_._C"; a
         // trackID still null gives the text "null".
         return fileNamePart(this.trackID) + "_._" + this.duration + "_._" + fileNamePart(this.trackName) +"_._" +fileNamePart(this.artistName);
    }
    private static String fileNamePart(String part)
    {
        // String.valueOf turns a null part into "null", and slashes, backslashes and NUL become
        // underscores, so a part cannot add path levels.
        return String.valueOf(part).replace('/', '_').replace('\\', '_').replace('\0', '_');
    }
    public String getMp3FileNameWithExtension()
    {
        return getMp3FileNameAlone() + ".mp3";
    }
    public String getBmpFileNameWithExtension()
    {
        return getMp3FileNameAlone() + ".bmp";
    }

    /**
     * Returns false when mkdirs fails or throws, or when an existing folder is not writable;
     * folderCreated then stays false, so the next call checks again.
     */
    private boolean makeOutputFile(String path)
    {
        if (!folderCreated) {
            File outFile = new File(path);
            if (!outFile.exists()) {
                try {
                    if (!outFile.mkdirs()) {
                        Log.e(TAG, "JamendoTrack::makeOutputFile unable to create directory " + outFile + ": ");
                        return false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "JamendoTrack::makeOutputFile unable to create directory " + outFile + ": " + e);
                    return false;
                }
            } else if (!outFile.canWrite()) {
                Log.e(TAG, "JamendoTrack::makeOutputFile does not have write permission for directory: " + outFile);
                return false;
            }
            folderCreated = true;
        }
        return true;
    }
    public String savePath()
    {
        String path = Environment.getExternalStorageDirectory().getPath() + "/MyJamendoTracks/";
        makeOutputFile(path);

        return path + this.getMp3FileNameWithExtension();
    }
    public String saveBmpPath()
    {
        String path = Environment.getExternalStorageDirectory().getPath() + "/MyJamendoTracks/";
        makeOutputFile(path);

        return path + this.getBmpFileNameWithExtension();
    }
}
