/*
 * The activity builds its list in code, listens for local cache and playlist broadcasts, loads the
 * playlist if none is current, and starts and binds AudioCacheService. Rows read their status from
 * the bound service; until it connects, audioCache is null and statuses are blank. Track info
 * flows from requestTrackInfo to TrackDataLoader on its own thread, then to handleTrackData, and
 * then onto the UI thread to fill the property fields and show dialog 2. Dialog 3 is the progress
 * dialog shown during the read.
 */
package com.wellador.music.jenniferLopez.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen and the app's start: the tracks of the current playlist, each with the
 * status of its item in the audio cache; tapping one offers its info, and downloading it into
 * the cache, cancelling that download or deleting it from the cache.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The same file is loaded at start and written after expanding.
     */
    private static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Passed to switchCache, so the service uses this cache file.
     */
    private static final String CACHE_FILENAME = "audio.cache";
    private static final String STATUS_CHANGE
            = "com.wellador.music.jenniferLopez.app.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Set by the loader's error listener and checked in handleTrackData; cleared before each read.
     */
    String trackDataError;
    /**
     * Package-visible so helper classes can fill these before applyTrackProperties shows them.
     */
    String propertyTitle;
    String propertyArtist;
    String propertyAlbum;
    String propertyGenre;
    String propertyComment;
    String propertyFileName;
    /**
     * True while dialog 2 shows the properties; its dismiss listener clears it.
     */
    boolean showingTrackProperties;

    /**
     * Null before the service connects and after it disconnects; each use checks it first.
     */
    private AudioCacheService audioCache;
    private TrackDataLoader trackDataLoader;
    private View trackPropertiesView;
    /**
     * Indexed by CacheItem.Status ordinal, so the array order must follow the enum order.
     */
    private String[] statusNames;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(context, getString(R.string.playlist_error, intent.getStringExtra(
                        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.EXTRA_STATUS)), Toast.LENGTH_LONG).show();
            } else {
                // Status changes, cache load and playlist load or expand all just redraw the list.
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            // The switch happens once bound; the redraw then fills in statuses that were drawn
            // blank before.
            audioCache.switchCache(CACHE_FILENAME);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here rather than inflated: the support library's own resources are not built.
        RecyclerView tracks = new RecyclerView(this);
        tracks.setId(R.id.tracks);
        setContentView(tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        trackPropertiesView = getLayoutInflater().inflate(R.layout.track_properties, null);
        statusNames = getResources().getStringArray(R.array.cache_statuses);

        IntentFilter filter = new IntentFilter(STATUS_CHANGE);
        filter.addAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.LOADED");
        filter.addAction(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_ERROR);
        // The services that send these broadcasts add CATEGORY_DEFAULT, and the filter must list
        // it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Loads only when no playlist is in memory; a process that already has one reuses it.
        if (Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getCurrentPlaylist() == null) {
            startService(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
        // The service is started as well as bound, so it keeps running after unbindService until
        // it is stopped.
        startService(new Intent("com.wellador.music.jenniferLopez.app.AudioCache.action.START", null,
                this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Cancelled first, so a running loader does not call back into a destroyed activity.
        cancelTrackInfoRequest();
        unbindService(connection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** On the first run there is no playlist file: the app's tracks make the playlist, and are saved. */
    private void expandPlaylist() {
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("tracks", getString(R.string.app_name)).build());
        // Resource ids are sent rather than arrays; the file name and the save flag have the
        // expanded playlist written to the file that onCreate loads.
        startService(new Intent(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1590752011_85aaeb6b67_PlaylistManager.class)
                .putExtra(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private String trackUrl(String fileName) {
        // Plain concatenation, so any separator must be part of music_host; the result is the key
        // for every cache call.
        return getString(R.string.music_host) + fileName;
    }

    private void showTrackActions(int position) {
        Playlist playlist = Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getCurrentPlaylist();
        // position indexes titles and files in parallel.
        final AudioItem item = new AudioItem(playlist.titles[position], playlist.files[position]);
        final String url = trackUrl(item.fileName);
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes R.array.track_actions: 0 is info, 1 download, 2 cancel,
                        // and any other value deletes; without a bound service, only info does
                        // anything.
                        if (which == 0) {
                            requestTrackInfo(item, url);
                        } else if (audioCache != null && which == 1) {
                            audioCache.queueDownload(url);
                        } else if (audioCache != null && which == 2) {
                            audioCache.cancelDownload(url);
                        } else if (audioCache != null) {
                            audioCache.deleteAudio(url);
                        }
                    }
                })
                .show();
    }

    /** A track with no file in the cache shows its title and file name; a cached file is read for its tags. */
    private void requestTrackInfo(AudioItem item, String url) {
        // Cancels the earlier read, so only one loader can report back.
        cancelTrackInfoRequest();
        // With no service or no cached file, the fallback task runs at once on the UI thread.
        if (audioCache == null || !audioCache.hasCachedFile(url)) {
            runOnUiThread(new TrackInfoUpdateTask(this, item));
        } else {
            // Cleared before the new read, since handleTrackData chooses by this field, not by the
            // result.
            trackDataError = null;
            // Dialog 3's cancel listener cancels the loader.
            showDialog(3);
            trackDataLoader = new TrackDataLoader(audioCache.getCachedPath(url), new TrackDataCallback(this, item));
            trackDataLoader.start();
        }
    }

    /** Runs on the loader's thread once the track's file was read. */
    void handleTrackData(AudioItem item, final AudioResult result) {
        // Runs off the UI thread, so both branches post their work with runOnUiThread.
        if (trackDataError != null) {
            runOnUiThread(new TrackInfoErrorTask(this));
        } else {
            final DetailsListener listener = new TrackInfoListener(this, item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // trackInfo may be null when the file could not be read.
                    listener.onTrackInfoReceived(result.trackInfo);
                }
            });
        }
    }

    void cancelTrackInfoRequest() {
        // Clearing the field lets the next request start fresh and makes a second cancel do
        // nothing.
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
            trackDataLoader = null;
        }
    }

    void applyTrackProperties() {
        showProperty(R.id.property_title, R.string.property_title, propertyTitle);
        showProperty(R.id.property_artist, R.string.property_artist, propertyArtist);
        showProperty(R.id.property_album, R.string.property_album, propertyAlbum);
        showProperty(R.id.property_genre, R.string.property_genre, propertyGenre);
        showProperty(R.id.property_comment, R.string.property_comment, propertyComment);
        showProperty(R.id.property_file_name, R.string.property_file_name, propertyFileName);
    }

    private void showProperty(int viewId, int formatId, String value) {
        ((TextView) trackPropertiesView.findViewById(viewId))
                .setText(getString(formatId, value != null ? value : ""));
    }

    /** Scrolls the track properties back to their top. */
    void resetTrackPropertiesView() {
        trackPropertiesView.scrollTo(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id once and reuses it until removeDialog; id 2 is the properties
        // dialog and id 3 the progress dialog.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackPropertiesView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackProperties = false;
                }
            });
            return dialog;
        } else if (id == 3) {
            // Cancelling with back stops the read through cancelTrackInfoRequest.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTrackInfoRequest();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            Playlist playlist = Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getCurrentPlaylist();
            // The current playlist is read on every bind, so a new playlist shows after
            // notifyDataSetChanged.
            String url = trackUrl(playlist.files[position]);
            holder.title.setText(playlist.titles[position]);
            // A status shows only when the service is bound and holds the uri.
            holder.status.setText(audioCache != null && audioCache.isCached(url)
                    ? statusNames[audioCache.getCacheItem(url).status.ordinal()]
                    : "");
        }

        @Override
        public int getItemCount() {
            Playlist playlist = Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getCurrentPlaylist();
            // No rows until a playlist is current; a playlist broadcast then redraws the list.
            return playlist != null ? playlist.files.length : 0;
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The holder's current position is read at click time, so clicks follow the rows as
            // they change.
            showTrackActions(getAdapterPosition());
        }
    }
}
