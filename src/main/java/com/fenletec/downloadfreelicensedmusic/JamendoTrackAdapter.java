/*
 * Feeds a list view of tracks, mixes in native ads at a fixed period, and drives each row's
 * download, share and play buttons. Tracks go into a full list and a filtered list. getCount,
 * getItem and getItemId map adapter positions onto the filtered list while skipping ad slots, and
 * getView binds a recycled row either to an ad view or to a track. The buttons read their list
 * index from a tag set at bind time, so listeners made once per row follow whatever track the row
 * now shows. Download progress lives in each track's downloadState, and each redraw checks it
 * against the file on disk; a download-complete broadcast triggers that redraw.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

class JamendoTrackAdapter extends ArrayAdapter<JamendoTrack> {
    private LayoutInflater inflater;
    /**
     * Every track ever added, in order; filter rebuilds list from it.
     */
    private List<JamendoTrack> wholeList = new ArrayList<>();
    /**
     * Tracks currently shown; button tags, getItem and the play handlers index into this list, not
     * into adapter positions.
     */
    public List<JamendoTrack> list = new ArrayList<>();

    /**
     * Indexed by ad slot (adapter position / (native_period + 1)); the caller must allocate both
     * arrays before addNativeAd runs or getView reaches an ad row.
     */
    public NativeAd[] ads;
    public View[] adViews;
    /**
     * Number of ad rows that getCount adds; filter sets it to the filtered size divided by
     * native_period.
     */
    public int adsCount;

    /**
     * Holds at most one stream at a time; oldPosition and oldtrackHolder remember the track and
     * row it was started from.
     */
    private MediaPlayer mediaPlayer = null;

    private TrackHolder oldtrackHolder = null;
    private int oldPosition = 0;

    public boolean isSearch;
    public String searchKeyword;
    /**
     * Static, so across all adapters only the first download click calls ShowUnityAds, and later
     * clicks call ShowAdmobInter.
     */
    public static boolean firstTime = true;

    /**
     * The constructor replaces these defaults with the config values when those are non-empty.
     */
    String text = "GET TRENDING RINGTONES";
    String url = "http://app.ringtones.example/?cid=YOUR_CAMPAIGN_ID";

    JamendoTrackAdapter(Context mContext, int textViewResourceId, boolean isSearch, String searchKeyword)
    {
        super(mContext, textViewResourceId);

        this.isSearch = isSearch;
        this.searchKeyword = searchKeyword;
        // searchKeyword must not be null; an empty keyword turns search mode off even when true
        // was passed.
        if(searchKeyword.isEmpty()) this.isSearch = false;

        // In search mode a placeholder entry goes first, at list index 0, and each of its buttons
        // opens the link instead of acting on a track.
        if(this.isSearch) {
            JamendoTrack jamendoTrack = new JamendoTrack();
            jamendoTrack.artistName = "NEW";
            jamendoTrack.trackName = searchKeyword;
            // Gives a duration from 180 to 299 seconds, shown as 03:00 to 04:59.
            jamendoTrack.duration = new Random().nextInt(120) + 180;
            this.add(jamendoTrack);
        }

        this.context = mContext;
        inflater = LayoutInflater.from(this.context);


        // Every finished download redraws the list, and getView then finds the new file and moves
        // that track to state 2.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver myDownloadBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public synchronized void onReceive(Context context, Intent intent) {
                notifyDataSetChanged();
            }
        };
        this.getContext().registerReceiver(myDownloadBroadcastReceiver, intentFilter);

        if(ActivitySplash.adsDisplay != null)
        {
            if(!ActivitySplash.adsDisplay.toneshub_name.equals(""))
                text = ActivitySplash.adsDisplay.toneshub_name;
            if(!ActivitySplash.adsDisplay.toneshub_link.equals(""))
                url = ActivitySplash.adsDisplay.toneshub_link;
        }
    }

    @Override
    public void add(JamendoTrack object) {
        // Keeps three stores: list for display, wholeList for filtering, and the superclass
        // storage; getCount reads only list.
        list.add(object);
        wholeList.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        // Example: after filter, 10 shown tracks with native_period 4 give adsCount 2, so 12 rows.
        return list.size() + adsCount;
    }

    @Nullable
    @Override
    public JamendoTrack getItem(int position) {
        // Subtracts the ad rows before this position. With native_period 4, positions 0-3 map to
        // 0-3, position 4 is an ad, and position 5 maps to 5 - 1 = 4.
        return list.get(position - position/(ActivitySplash.adsDisplay.native_period + 1));
    }

    @Override
    public long getItemId(int position) {
        // Same mapping as getItem; getView stores the result on the holder and on the buttons as
        // the track's list index.
        return position - position/(ActivitySplash.adsDisplay.native_period + 1);
    }

    /**
     * Returns the DownloadManager id, or -1 when the context is null or storage permission is
     * missing; the context must be an ActivityMain.
     */
    private long DownloadData (JamendoTrack jamendoTrack, Uri uri) {

        long downloadReference = -1;
        DownloadManager downloadManager = (DownloadManager)this.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        //Setting title of request
        request.setTitle("MP3 Download");
        //Setting description of request
        request.setDescription(jamendoTrack.artistName + " - " + jamendoTrack.trackName + " downloading...");

        Activity act = (Activity)this.getContext();
        if(act != null)
            if (((ActivityMain) act).isStoragePermissionGranted())
            {
                // Uses the same file name as savePath, whose existence getView checks on every
                // redraw.
                request.setDestinationInExternalPublicDir("/MyJamendoTracks", jamendoTrack.getMp3FileNameWithExtension());
                downloadReference = downloadManager.enqueue(request);
            }

        return downloadReference;
    }

    public void gotoToneshub()
    {
        try {
            if(!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.getContext().startActivity(browserIntent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this.getContext(), "No browser installed to see content!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    @NonNull
    public View getView(int position, View row, @NonNull ViewGroup parent)
    {
        TrackHolder holder;
        // A new row gets a holder and its three click listeners once; a recycled row reuses them
        // through its tag.
        if (row == null) {
            row = inflater.inflate(R.layout.listview_layout, parent, false);

            holder = new TrackHolder();
            // A final copy, so the listeners below can update this row's own views.
            final TrackHolder createdHolder = holder;

            holder.ads_layout = (LinearLayout) row.findViewById(R.id.native_ad_container);
            holder.item_layout = (LinearLayout) row.findViewById(R.id.listview_listitem_item);

            holder.im_trackPhoto = (ImageView) row.findViewById(R.id.listitem_layout_im_track_photo);
            holder.tx_name = (TextView) row.findViewById(R.id.listitem_layout_tx_artist_name);
            holder.tx_duration = (TextView) row.findViewById(R.id.listitem_layout_tx_duration);

            holder.im_downloadBtn = (Button)row.findViewById(R.id.listitem_layout_im_downloadBtn);
            holder.im_downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Button btn = (Button)view;
                    // This is the list index from the last bind of this row (see the setTag calls
                    // at the end of getView).
                    int pos = (int)btn.getTag();
                    if(isSearch && pos == 0)
                    {
                        gotoToneshub();
                        return;
                    }

                    JamendoTrack jamendoTrack = list.get(pos);

                    if(jamendoTrack != null) {
                        // A download starts only from the default state. Once it is enqueued, the
                        // button shows "downloading" until a redraw finds the file.
                        if (jamendoTrack.downloadState == 0) {
                            if(firstTime) {
                                firstTime = false;
                                ((ActivityMain) getContext()).ShowUnityAds();
                            }
                            else
                                ((ActivityMain) getContext()).ShowAdmobInter();


                            Uri music_uri = Uri.parse(jamendoTrack.audioDownloadURL);
                            // Without storage permission nothing is enqueued, and the track stays
                            // in the default state.
                            if (DownloadData(jamendoTrack, music_uri) == -1) return;

                            // Later clicks do nothing while the state is not 0; getView moves it
                            // to 2 once the file exists.
                            jamendoTrack.downloadState = 1;

                            // Updates this row at once, without waiting for a redraw.
                            createdHolder.im_downloadBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_download_icon_pink_128, null));

                            createdHolder.tx_download.setText(R.string.in_code_downloading);
                            createdHolder.tx_download.setTextColor(0xffef4267);
                        }
                    }

                }
            });
            holder.tx_download = (TextView) row.findViewById(R.id.listitem_layout_tx_download);

            holder.im_shareBtn = (Button) row.findViewById(R.id.listitem_layout_im_share_btn);
            holder.im_shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Button btn = (Button)view;
                    int pos = (int)btn.getTag();
                    if(isSearch && pos == 0)
                    {
                        gotoToneshub();
                        return;
                    }

                    // Alpha works as the enabled flag: getView sets 1 only when the file exists
                    // and 0.9 otherwise.
                    if(btn.getAlpha() != 1.f)   return; //disabled before downloaded or started downloading

                    JamendoTrack jamendoTrack = list.get(pos);
                    if(jamendoTrack != null ) {

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + jamendoTrack.savePath()));
                        getContext().startActivity(Intent.createChooser(share, "Share Sound File"));

                    }
                }
            });

            holder.im_playBtn = (Button) row.findViewById(R.id.listitem_layout_im_play_btn);
            holder.im_playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Button btn = (Button)view;
                    int pos = (int)btn.getTag();
                    if(isSearch && pos == 0)
                    {
                        gotoToneshub();
                        return;
                    }

                    JamendoTrack jamendoTrack = list.get(pos);

                    if(jamendoTrack != null ) {

                        ((ActivityMain)getContext()).ShowUnityAds();

                        // Alpha below 1 means no local file, so the track is streamed from its
                        // URL, and a second click on the same track stops it.
                        if(btn.getAlpha() != 1.f) {

                            if (jamendoTrack.playingState == 0) {

                                // Keeps only one stream: the old one is released first. Its
                                // track's icon is reset only if the remembered row still shows
                                // that track, because rows are recycled.
                                if (mediaPlayer != null) {
                                    JamendoTrack jamendoTrackPlaying = list.get(oldPosition);
                                    if (jamendoTrackPlaying != null) {
                                        jamendoTrackPlaying.playingState = 0;
                                        if (oldtrackHolder != null && oldtrackHolder.position == oldPosition)
                                            oldtrackHolder.im_playBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_play_64, null));
                                    }
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }

                                String url = jamendoTrack.audioDownloadURL;
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // On IOException, playingState and the icon stay unchanged. The
                                // stream is prepared off the UI thread and starts when it is ready.
                                try {
                                    mediaPlayer.setDataSource(url);
                                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            mp.start();
                                        }
                                    });
                                    mediaPlayer.prepareAsync();
                                    // When playback ends on its own, the track at oldPosition goes
                                    // back to state 0, and its row's icon goes back to play, with
                                    // the same recycled-row check.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            JamendoTrack jamendoTrackPlaying = list.get(oldPosition);
                                            if (jamendoTrackPlaying != null) {
                                                jamendoTrackPlaying.playingState = 0;
                                                if (oldtrackHolder != null && oldtrackHolder.position == oldPosition)
                                                    oldtrackHolder.im_playBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_play_64, null));
                                            }
                                            mp.release();
                                        }
                                    });

                                    // Remembered so that the next play click or the completion
                                    // callback can reset this track and row.
                                    oldPosition = pos;
                                    oldtrackHolder = createdHolder;

                                    jamendoTrack.playingState = 1;
                                    btn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_pause_64, null));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            else if (jamendoTrack.playingState == 1) {
                                // Stops and frees the stream; the next start creates a new player.
                                if (mediaPlayer != null) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                                jamendoTrack.playingState = 0;                              //released already
                                btn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_play_64, null));
                            }
                        }
                        else {              //downloaded, so play the local file
                            ((ActivityMain) getContext()).Play(jamendoTrack.trackID);
                        }
                    }
                }
            });

            row.setTag(holder);
        }
        else {
            holder = (TrackHolder)row.getTag();
        }

        //show native ad
        if(position % (ActivitySplash.adsDisplay.native_period + 1) == ActivitySplash.adsDisplay.native_period) {
            holder.ads_layout.setVisibility(View.VISIBLE);
            holder.item_layout.setVisibility(View.GONE);

            // Ad slot index: position 9 with period 4 gives 9 / 5 = 1.
            View childView = adViews[position/(ActivitySplash.adsDisplay.native_period + 1)];
            if (childView != null) {
                // A view can have only one parent, so it has to leave the other row before it is
                // added here.
                if (childView.getParent() != null)  //If ad shown in another row
                    ((LinearLayout) childView.getParent()).removeView(childView);

                holder.ads_layout.removeAllViews();
                holder.ads_layout.addView(childView);
            }
        }
        else {  //show normal item
            holder.ads_layout.setVisibility(View.GONE);
            holder.item_layout.setVisibility(View.VISIBLE);

            // getItem and getItemId skip the ad rows; the holder keeps the list index for the play
            // handlers' recycled-row check.
            JamendoTrack jamendoTrack = getItem(position);
            int currentPosition = (int) this.getItemId(position);
            holder.position = currentPosition;

            if (jamendoTrack != null) {

                // The cover is cached as a .bmp beside the mp3. A missing file with a URL starts a
                // background fetch for this holder and list index.
                File outputFile = new File(jamendoTrack.saveBmpPath());
                if(!outputFile.exists() && !jamendoTrack.albumImageURL.equals("")) {
                    ImageDownloaderTask task =
                            new ImageDownloaderTask(holder, jamendoTrack, currentPosition);
                    task.execute(new String[]{jamendoTrack.albumImageURL});
                }
                else
                {
                    // Also reached when there is neither a URL nor a file; decodeFile then returns
                    // null and the placeholder icon is shown.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(jamendoTrack.saveBmpPath(),options);
                    if(bitmap != null)
                        holder.im_trackPhoto.setImageBitmap(bitmap);
                    else {

                        Drawable iconDrawable = ResourcesCompat.getDrawable(holder.im_trackPhoto.getContext().getResources(), R.drawable.no_image_icon, null);
                        holder.im_trackPhoto.setImageDrawable(iconDrawable);
                    }

                }

                // The icon follows playingState, so a recycled row does not keep another track's
                // pause icon.
                if(jamendoTrack.playingState == 0) {
                    holder.im_playBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_play_64, null));
                }
                else if(jamendoTrack.playingState == 1) {
                    holder.im_playBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_pause_64, null));
                }

                holder.tx_name.setText(jamendoTrack.artistName + " - " +jamendoTrack.trackName);

                // The file on disk wins over the stored state, so a finished download shows as
                // done on the next redraw.
                if (new File(jamendoTrack.savePath()).exists())   //in local file now
                {

                    jamendoTrack.downloadState = 2;

                    holder.im_downloadBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_download_icon_grey_128, null));
                    holder.tx_download.setText(R.string.in_code_downloaded);
                    holder.tx_download.setTextColor(0xffcdcdcd);

                    holder.im_shareBtn.setAlpha(1.f);   //enabled when downloaded completely
                    holder.im_playBtn.setAlpha(1.f);     //enabled when downloaded completely
                }
                else {

                    switch (jamendoTrack.downloadState) {
                        case 0:     //Default, not downloading
                        case 2:     //downloaded before but the file is gone now
                            jamendoTrack.downloadState = 0;
                            holder.im_downloadBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_download_icon_pink_128, null));
                            holder.tx_download.setText(R.string.in_code_download);
                            holder.tx_download.setTextColor(0xffef4267);

                            holder.im_shareBtn.setAlpha(0.9f);   //disabled when not downloaded
                            holder.im_playBtn.setAlpha(0.9f);     //disabled when not downloaded
                            break;
                        case 1:     //downloading
                            holder.im_downloadBtn.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.list_download_icon_pink_128, null));
                            holder.tx_download.setText(R.string.in_code_downloading);

                            holder.im_shareBtn.setAlpha(0.9f);   //disabled when downloading
                            holder.im_playBtn.setAlpha(0.9f);     //disabled  when downloading
                            holder.tx_download.setTextColor(0xffef4267);
                            break;
                    }
                }

                // Example: 185 seconds give 3 minutes and 5 seconds, shown as "03:05"; 3600
                // seconds give "60:00".
                long diffSeconds = jamendoTrack.duration;

                long minutes = diffSeconds / 60;
                long seconds = diffSeconds % 60;

                String duration = "";
                duration += String.format(Locale.getDefault(), "%02d", minutes) + ":";
                duration += String.format(Locale.getDefault(), "%02d", seconds);
                holder.tx_duration.setText(duration);

                // Tags are refreshed on every bind, so the listeners act on the track this row now
                // shows.
                holder.im_downloadBtn.setTag(currentPosition);
                holder.im_shareBtn.setTag(currentPosition);
                holder.im_playBtn.setTag(currentPosition);
            }

        }
        return row;
    }

    public void filter(String charText) {
        // Matching ignores case because both sides are lowercased in the default locale; an empty
        // text shows every track.
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();
        if (charText.length() == 0) {
            list.addAll(wholeList);
        }
        else
        {
            for (JamendoTrack trackData : wholeList)
            {
                // Substring match on track name or artist name; each track is added at most once,
                // in wholeList order.
                if (trackData.trackName.toLowerCase(Locale.getDefault()).contains(charText) || trackData.artistName.toLowerCase(Locale.getDefault()).contains(charText) )
                {
                    list.add(trackData);
                }
            }
        }

        // The ad row count follows the filtered size: 9 tracks with period 4 give 2 ads.
        adsCount = list.size()/ActivitySplash.adsDisplay.native_period;
        // An empty result invalidates the data; otherwise the rows are redrawn.
        if(list.size() == 0)
            notifyDataSetInvalidated();
        else
            notifyDataSetChanged();
    }

    /**
     * position is the ad slot index. A null ad leaves the slot as it is, and a replaced ad is
     * unregistered before its slot and rendered view are overwritten.
     */
    public synchronized void addNativeAd(NativeAd ad, int position) {
        if (ad == null) return;
        if(ads[position] != null) ads[position].unregisterView();
        ads[position] = ad;
        adViews[position] = inflateAd(ad);
        notifyDataSetChanged();
    }

    private View inflateAd(NativeAd ad) {

        // Pick the native ad template that fits the configured height
        NativeAdView.Type adViewType;
        // Picks the largest template not above the configured height and falls back to the
        // smallest: 150 gives HEIGHT_120, 90 gives HEIGHT_100 and 500 gives HEIGHT_400.
        if (ActivitySplash.adsDisplay.native_height<120)
            adViewType = NativeAdView.Type.HEIGHT_100;
        else if (ActivitySplash.adsDisplay.native_height<300)
            adViewType = NativeAdView.Type.HEIGHT_120;
        else if (ActivitySplash.adsDisplay.native_height<400)
            adViewType = NativeAdView.Type.HEIGHT_300;
        else
            adViewType = NativeAdView.Type.HEIGHT_400;
        return NativeAdView.render(this.context, ad, adViewType);
    }

    /**
     * Set in the constructor; used to build the inflater and to render ads.
     */
    private Context context;

    /**
     * Stored as each row's tag so recycled rows skip findViewById; each row layout holds both an
     * ad container and a track item, and getView shows only one of them.
     */
    public static class TrackHolder {

        LinearLayout ads_layout;
        LinearLayout item_layout;


        /**
         * List index of the track last bound to this row; the play handlers compare it with
         * oldPosition to keep icon updates off recycled rows.
         */
        int position;

        ImageView im_trackPhoto;
        TextView tx_name;
        TextView tx_duration;

        Button im_downloadBtn;
        TextView tx_download;

        Button im_shareBtn;
        Button im_playBtn;
    }

}
