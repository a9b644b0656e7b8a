/*
 * Shows a player screen that lists the mp3 files in a download folder on external storage and
 * plays them one at a time through a single MediaPlayer. Refresh rebuilds the track list from file
 * names that encode id, duration, title and artist; Play looks a track up by id, fills in the
 * cover, titles and duration, replaces the player and starts it, and its completion listener calls
 * Play again or PlayNext to chain tracks. The tracks list, playingTrackIndex, playingTrack, the
 * shuffle and repeat flags and the player are shared by all button listeners. When the view is
 * created while a player exists, justFill redraws the screen from that state instead of restarting
 * playback; onDestroy releases the player. A banner ad and a link button are set up from
 * ActivitySplash.adsDisplay.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class Tab1NowPlaying extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_now_playing, container, false);

        // The banner is initialised and loaded only when admob_banner is set; otherwise the ad
        // view is hidden with GONE so it takes no space.
        if (ActivitySplash.adsDisplay.admob_banner) {
            MobileAds.initialize(getContext(), getString(R.string.admob_banner));
            AdView mAdView = (AdView) rootView.findViewById(R.id.now_playing_adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            AdView mAdView = (AdView) rootView.findViewById(R.id.now_playing_adView);
            mAdView.setVisibility(View.GONE);
        }

        // Non-empty name and link values replace the default text and url fields.
        if (ActivitySplash.adsDisplay != null) {
            if (!ActivitySplash.adsDisplay.toneshub_name.equals(""))
                text = ActivitySplash.adsDisplay.toneshub_name;
            if (!ActivitySplash.adsDisplay.toneshub_link.equals(""))
                url = ActivitySplash.adsDisplay.toneshub_link;
        }

        btnPlayerRepeat = (Button) rootView.findViewById(R.id.now_playing_player_replay);
        btnPlayerRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alpha 1 marks the mode as on and 0.5 as off; the alpha for the new state is set
                // before the flag flips, so pressing while off gives alpha 1 and isRepeat true.
                if (isRepeat) {
                    btnPlayerRepeat.setAlpha(0.5f);
                } else {
                    btnPlayerRepeat.setAlpha(1f);
                }

                isRepeat = !isRepeat;
            }
        });

        btnPlayerPrev = (Button) rootView.findViewById(R.id.now_playing_player_before);
        btnPlayerPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs at least two tracks: with one, the random loop could never find an index
                // different from the current one.
                if (tracks.size() > 1) {
                    if (isRandom) {
                        Random r = new Random();
                        int next;
                        do {
                            next = r.nextInt(tracks.size());
                        } while (next == playingTrackIndex);
                        Play(tracks.get(next).trackID);
                    } else {
                        // Steps back with wraparound: with 5 tracks and index 0, (0 - 1 + 5) % 5 =
                        // 4, the last track.
                        Play(tracks.get((playingTrackIndex - 1 + tracks.size()) % tracks.size()).trackID);
                    }
                }
            }
        });

        btnPlayerPlay = (Button) rootView.findViewById(R.id.now_playing_player_play);
        btnPlayerPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no player yet, the press starts the first track; Play(0) does nothing when
                // the list is empty.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        // The icon shows the action the next press performs: play while paused,
                        // pause while playing.
                        btnPlayerPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.player_play, null));
                    } else {
                        mediaPlayer.start();
                        btnPlayerPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.player_pause, null));
                    }
                } else {
                    Play(0);
                }
            }
        });

        btnPlayerNext = (Button) rootView.findViewById(R.id.now_playing_player_next);
        btnPlayerNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayNext();
            }
        });

        btnPlayerShuffle = (Button) rootView.findViewById(R.id.now_playing_player_random);
        btnPlayerShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the repeat button, for isRandom, which makes previous and next
                // pick a random other track.
                if (isRandom) {
                    btnPlayerShuffle.setAlpha(0.5f);
                } else {
                    btnPlayerShuffle.setAlpha(1f);
                }
                isRandom = !isRandom;
            }
        });
        imCoverImage = (ImageView) rootView.findViewById(R.id.cover_picture);
        txTrackName = (TextView) rootView.findViewById(R.id.now_playing_tx_track_name);
        txArtistName = (TextView) rootView.findViewById(R.id.now_playing_tx_artist_name);
        txPlayedTime = (TextView) rootView.findViewById(R.id.now_playing_played_time);
        prBar = (SeekBar) rootView.findViewById(R.id.now_playing_prBar);
        txDuration = (TextView) rootView.findViewById(R.id.now_playing_duration);

        btnNowPlayingAwesomeRingtones = (Button) rootView.findViewById(R.id.now_playing_get_awesome_ringtones);
        btnNowPlayingAwesomeRingtones.setText(text);
        btnNowPlayingAwesomeRingtones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!(url.startsWith("http://") || url.startsWith("https://")))
                        url = "http://" + url;

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), "No browser installed to see content!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button shareAppButton = (Button) rootView.findViewById(R.id.now_playing_share_app);
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).ShareApp();
            }
        });
        Button moreApps = (Button) rootView.findViewById(R.id.now_playing_more_apps);
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), ActivityMoreApps.class));
            }
        });

        // The track list is rebuilt from storage each time the view is created, before any state
        // is redrawn.
        Refresh();

        // A player that outlived the previous view keeps playing; justFill only reattaches the new
        // views to it.
        if (mediaPlayer != null) {
            justFill();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The updates below touch this view only. justFill starts them again for the next view.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here and setting the field to null makes the play button and the update loop
        // treat the player as absent.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Default label and link for the link button, used when adsDisplay gives empty values.
     */
    String text = "GET TRENDING RINGTONES";
    String url = "http://ringtones.example/?cid=YOUR_CAMPAIGN_ID";
    Button btnNowPlayingAwesomeRingtones;

    private Button btnPlayerPlay;
    private Button btnPlayerNext;
    private Button btnPlayerPrev;
    private Button btnPlayerShuffle;
    private Button btnPlayerRepeat;
    private ImageView imCoverImage;
    private TextView txTrackName;
    private TextView txArtistName;
    private TextView txPlayedTime;
    private TextView txDuration;
    private SeekBar prBar;

    /**
     * Shuffle and repeat start off and survive view recreation; justFill copies them into the
     * button alphas.
     */
    private boolean isRandom = false;
    private boolean isRepeat = false;

    /**
     * Indices into this list are what playingTrackIndex and Play(int) refer to, so they can change
     * whenever Refresh runs.
     */
    ArrayList<JamendoTrack> tracks = new ArrayList<>();

    /**
     * Clears and refills tracks from the download folder. A file is taken only if it ends in .mp3
     * and its base name splits into exactly four parts; others are skipped without notice.
     */
    public void Refresh() {
        tracks.clear();

        String downloadFolder = "/MyJamendoTracks";
        String path = Environment.getExternalStorageDirectory().toString() + downloadFolder;
        File directory = new File(path);
        // listFiles returns null if the folder is missing or unreadable, leaving the list empty;
        // it gives no fixed order, so track order follows whatever it returns.
        File[] files = directory.listFiles();
        if(files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    int ind = fileName.lastIndexOf('.');    // returns -1 if no extension
                    if (ind != -1) {
                        // The comparison is case-sensitive, so a file ending in .MP3 is skipped.
                        if (fileName.substring(ind + 1).equals("mp3")) {
                            // Example: "42_._215_._Song_._Band.mp3" gives id "42", duration 215
                            // seconds, title "Song" and artist "Band".
                            String[] parts = fileName.substring(0, ind).split("_._");

                            if (parts.length == 4) {
                                JamendoTrack jamendoTrack = new JamendoTrack();
                                jamendoTrack.trackID = parts[0];
                                jamendoTrack.duration = Integer.parseInt(parts[1]);
                                jamendoTrack.trackName = parts[2];
                                jamendoTrack.artistName = parts[3];
                                jamendoTrack.downloadState = 2;
                                // The playing track may have moved in the new listing.
                                if (playingTrack != null && playingTrack.trackID.equals(jamendoTrack.trackID))
                                    playingTrackIndex = tracks.size();
                                tracks.add(jamendoTrack);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One player at a time; null until the first Play and after onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    private Handler mHandler = new Handler();

    /**
     * Plays the track at a list position by passing its id to Play(String); positions at or past
     * the end are ignored.
     */
    public void Play(int no) {
        if (tracks.size() > no) {
            Play(tracks.get(no).trackID);
        }
    }

    /**
     * Looks up the id, redraws the track details, swaps in a new MediaPlayer for the saved file
     * and starts it, then sets up completion, the progress loop and seeking. An unknown id changes
     * nothing.
     */
    public void Play(String trackID) {
        if (tracks.size() == 0) {
            return;
        }
        JamendoTrack jamendoTrack = null;

        for (int i = 0; i < tracks.size(); i++) {
            JamendoTrack jt = tracks.get(i);
            if (jt.trackID.equals(trackID)) {
                jamendoTrack = jt;
                // The index is saved so previous, next and repeat work from this track.
                playingTrackIndex = i;
                break;
            }
        }

        if (jamendoTrack != null) {
            playingTrack = jamendoTrack;
            File file = new File(jamendoTrack.saveBmpPath());

            // If no cover file exists the previous track's image stays; if it exists but cannot be
            // decoded, the placeholder icon is shown.
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(jamendoTrack.saveBmpPath(), options);
                if (bitmap != null) {
                    imCoverImage.setImageBitmap(bitmap);
                } else {
                    Drawable placeholder = ResourcesCompat.getDrawable(imCoverImage.getContext().getResources(), R.drawable.no_image_icon, null);
                    imCoverImage.setImageDrawable(placeholder);
                }
            }

            txTrackName.setText(jamendoTrack.trackName);
            txArtistName.setText(jamendoTrack.artistName);

            // getContext is null while the fragment is not attached, in which case the icon is
            // left as it is.
            Context ctx = this.getContext();
            if (ctx != null) {
                btnPlayerPlay.setBackground(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.player_pause, null));
            }

            // Duration comes from the file name in seconds: 215 gives 3 minutes and 35 seconds,
            // shown as "03:35".
            long diffSeconds = jamendoTrack.duration;
            long minutes = diffSeconds / 60;
            long seconds = diffSeconds % 60;

            String durationText = "";
            durationText += String.format(Locale.getDefault(), "%02d", minutes);
            durationText += ":";
            durationText += String.format(Locale.getDefault(), "%02d", seconds);
            txDuration.setText(durationText);

            // The old player is released before a new one is made so two tracks never play at
            // once.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(jamendoTrack.savePath());
                // prepare is synchronous, so the duration is known before the seek bar maximum is
                // set.
                mediaPlayer.prepare();

                // The maximum is in milliseconds, the same unit as getCurrentPosition used for
                // progress.
                prBar.setMax(mediaPlayer.getDuration());
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Repeat replays the same index; otherwise PlayNext moves on, and with
                        // only one track it does nothing, so playback stops.
                        if (isRepeat) {
                            Play(playingTrackIndex);
                        } else {
                            PlayNext();
                        }
                    }
                });

                // Runs on the UI thread, then reposts itself through mHandler every 1000 ms to
                // update the elapsed time and the seek bar. It replaces the one of the last track.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mediaPlayer != null) {
                            int mCurrentPosition = mediaPlayer.getCurrentPosition();
                            // Position is in milliseconds: 125400 becomes 125 seconds, shown as
                            // "02:05".
                            long diffSeconds = mCurrentPosition / 1000;
                            long minutes = diffSeconds / 60;
                            long seconds = diffSeconds % 60;

                            String durationText = "";
                            durationText += String.format(Locale.getDefault(), "%02d", minutes);
                            durationText += ":";
                            durationText += String.format(Locale.getDefault(), "%02d", seconds);
                            txPlayedTime.setText(durationText);
                            prBar.setProgress(mCurrentPosition);
                        }
                        // The loop reposts itself even while the player is null, until the
                        // handler's callbacks are removed.
                        mHandler.postDelayed(this, 1000);
                    }
                });

                prBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only touches from the user seek; the progress set by the update loop
                        // also fires this callback and must not cause a seek.
                        if (mediaPlayer != null && fromUser) {
                            mediaPlayer.seekTo(progress);

                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Position of playingTrack in tracks; set by Play and corrected by Refresh when the list is
     * rebuilt.
     */
    public int playingTrackIndex = 0;
    /**
     * Kept across Refresh so the index can be found again by id.
     */
    private JamendoTrack playingTrack = null;

    /**
     * Restores the UI for playingTrack and the current player without restarting playback.
     * The callers only reach it when mediaPlayer is not null.
     */
    private void justFill() {
        if (tracks.size() == 0) {
            return;
        }

        // Play sets playingTrack before it creates the player, so it is set whenever mediaPlayer
        // is.
        JamendoTrack jamendoTrack = playingTrack;

        File file = new File(jamendoTrack.saveBmpPath());

        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(jamendoTrack.saveBmpPath(), options);
            if (bitmap != null) {
                imCoverImage.setImageBitmap(bitmap);
            } else {
                Drawable placeholder = ResourcesCompat.getDrawable(imCoverImage.getContext().getResources(), R.drawable.no_image_icon, null);
                imCoverImage.setImageDrawable(placeholder);
            }
        }

        // The new view's buttons need the alpha that matches the flags, which the toggle listeners
        // only set on presses.
        if (isRepeat) {
            btnPlayerRepeat.setAlpha(1f);
        } else {
            btnPlayerRepeat.setAlpha(0.5f);
        }

        if (isRandom) {
            btnPlayerShuffle.setAlpha(1f);
        } else {
            btnPlayerShuffle.setAlpha(0.5f);
        }

        txTrackName.setText(jamendoTrack.trackName);
        txArtistName.setText(jamendoTrack.artistName);

        btnPlayerPlay.setBackground(ResourcesCompat.getDrawable(this.getContext().getResources(), R.drawable.player_pause, null));

        long diffSeconds = jamendoTrack.duration;
        long minutes = diffSeconds / 60;
        long seconds = diffSeconds % 60;

        String durationText = "";
        durationText += String.format(Locale.getDefault(), "%02d", minutes);
        durationText += ":";
        durationText += String.format(Locale.getDefault(), "%02d", seconds);
        txDuration.setText(durationText);

        // Any earlier update loop is removed first so only one runs, driving this view's widgets.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            public void run() {
                if (mediaPlayer != null) {
                    int mCurrentPosition = mediaPlayer.getCurrentPosition();
                    long diffSeconds = mCurrentPosition / 1000;
                    long minutes = diffSeconds / 60;
                    long seconds = diffSeconds % 60;

                    String durationText = "";
                    durationText += String.format(Locale.getDefault(), "%02d", minutes);
                    durationText += ":";
                    durationText += String.format(Locale.getDefault(), "%02d", seconds);
                    txPlayedTime.setText(durationText);
                    prBar.setProgress(mCurrentPosition);
                }
                mHandler.postDelayed(this, 1000);
            }
        });

        prBar.setMax(mediaPlayer.getDuration());

        prBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);

                }
            }
        });

        // The icon follows the player's real state, overriding the pause icon set above, so a
        // paused player shows the play icon.
        if (mediaPlayer.isPlaying()) {
            btnPlayerPlay.setBackground(ResourcesCompat.getDrawable(this.getContext().getResources(), R.drawable.player_pause, null));
        } else {
            btnPlayerPlay.setBackground(ResourcesCompat.getDrawable(this.getContext().getResources(), R.drawable.player_play, null));
        }
    }

    /**
     * Moves to another track: a random different index when shuffle is on, otherwise the next
     * index with wraparound. Needs at least two tracks, for the same reason as the previous
     * button.
     */
    private void PlayNext() {
        if (tracks.size() > 1) {
            if (isRandom) {
                Random r = new Random();
                int next;
                do {
                    // Draws again until the index differs from the current one; with two tracks
                    // that is always the other track.
                    next = r.nextInt(tracks.size());
                } while (next == playingTrackIndex);
                Play(tracks.get(next).trackID);
            } else {
                // With 5 tracks and index 4, (4 + 1) % 5 = 0 goes back to the first track.
                Play(tracks.get((playingTrackIndex + 1) % tracks.size()).trackID);
            }
        }
    }
}
