/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time
 * in arrival order, and reports each outcome as a local broadcast. Every status change goes
 * through setStatus, which keeps it in a field and also writes it to SharedPreferences, so the
 * static getStatus and isXxx helpers work from any component. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand reads as its source and save writes out, so a
 * load or setCurrentPlaylist must come before either. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the running loader or expander while the worker is still busy.
 */
package com.wellador.music.jenniferLopez.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Ends with a dot, so each action and broadcast name below is this prefix plus a short suffix.
     */
    private static final String PACKAGE_NAME = getPackagePrefix();
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.wellador.music.jenniferLopez.app.PlaylistManager.";
    private static final String PREFS_NAME = "com.wellador.music.jenniferLopez.app.Audioplayer_1590752818_750f3711a6.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic; it applies only
     * when a load intent has no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 3600 * 1000;

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) writes its state while the
     * worker reads it; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";
    /**
     * Set on the main thread by a cancel request and read by the worker during load and expand.
     */
    private volatile boolean cancelled;

    private static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";

    /**
     * Sent with error and not-loaded broadcasts, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcaster;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    };

    /**
     * Returns null when the read is cancelled or fails, when the file is too old or missing, or on
     * an I/O error. In the cancelled read case the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A max age of 0 or less skips the check; otherwise, with maxAge 86,400,000
                    // and a file written 90,000,000 ms before now, age exceeds maxAge and the
                    // result is STALE with null; a timestamp in the future gives a negative age
                    // and is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it needs no running service; a missing key gives UNKNOWN, and
     * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.wellador.music.jenniferLopez.app.Audioplayer_1590752818_750f3711a6.PlaylistManager.";
    }

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1590752818_750f3711a6_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise the file is written and SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader so that onStartCommand and onDestroy can reach the current
            // file operation.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        // commit() writes synchronously, so the static status getters see the new value as soon as
        // this returns.
        persistStatus("STATUS", s);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The "STATUS" key passed in by setStatus is the one getStatus reads.
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status current at send time, so callers set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();

        // Every broadcast method depends on this; onCreate runs before any intent is delivered.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // While status is SAVING the loader is left alone, so an in-progress write is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the service flag, the loader's state or the last
                    // expander, and it wins over any playlist that was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // loading cancelled, nothing more to do
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist gets
                            // the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(loaded);
                        }
                    } else {
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs an existing playlist; with none, the result is ERROR_EXPANDING
                // with a null playlist id.
                Playlist compactPlaylist = currentPlaylist;
                String compactPlaylistId = null;
                if (compactPlaylist != null) {
                    compactPlaylistId = compactPlaylist.id;
                    // Each id names a string-array resource; the four arrays are handed to
                    // addTracks side by side.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Saving after expansion is allowed unless the filename is the empty string; a
                    // missing filename still reaches savePlaylist, which answers it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before the build starts ends the request here, with
                    // the compact playlist's id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, compactPlaylist.id);
                        return;
                    } else if (compactPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                // Playback state is copied from the compact playlist, so the
                                // expanded one resumes at the same track, position and mode; the
                                // builder already has its id and title.
                                playlistExpander.currentTrack = compactPlaylist.currentTrack;
                                playlistExpander.repeat = compactPlaylist.repeat;
                                playlistExpander.shuffle = compactPlaylist.shuffle;
                                playlistExpander.position = compactPlaylist.position;
                                playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrives while the tracks are being built is seen only after
                    // build returns, and it takes precedence over the built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        /* expanding cancelled, nothing more to do */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, compactPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The order is: notify AudioService, replace currentPlaylist and
                            // broadcast, then optionally save, so receivers see EXPANDED before
                            // the status becomes SAVING.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent expanded = new Intent();
                                expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcaster.sendBroadcast(expanded);
                            }
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, compactPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, compactPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // loadPlaylist checks isCancelled once load returns, so this state decides
                    // whether the result is dropped.
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, and onDestroy then cancels whatever is still reading, writing
                // or building.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
