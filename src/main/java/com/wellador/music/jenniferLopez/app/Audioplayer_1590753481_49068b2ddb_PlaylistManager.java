/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so static helpers such as readStatus, isLoading and
 * isSaving can query progress from any ContextWrapper without holding the service. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests read, so they
 * act on whatever was stored last, including a playlist set through setCurrentPlaylist. A cancel
 * request is handled on the main thread in onStartCommand, which marks the active file or builder
 * cancelled; the worker checks those flags when its step returns.
 */
package com.wellador.music.jenniferLopez.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590753481_49068b2ddb_PlaylistManager extends IntentService {
    /**
     * An {@link IntentService} subclass for managing playlists
     */

    public static final String PREFERENCES_NAME = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager";

    /**
     * Static, so it outlives a single service instance for as long as the process lives; it is
     * written only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Key under which writeStatus stores the enum name in the preferences file named
     * PREFERENCES_NAME.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions the playlist manager can process.
     */
    private static final String ACTION_EXPAND = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.action.CANCEL";

    /**
     * Extra params for playlist actions
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts; a receiver can turn it
     * back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast goes through LocalBroadcastManager, so it reaches receivers in this app's
     * process only.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.wellador.music.jenniferLopez.app.Audioplayer_1590753481_49068b2ddb.PlaylistManager.broadcast.ERROR";

    /**
     * The name readStatus and writeStatus open.
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    public Audioplayer_1590753481_49068b2ddb_PlaylistManager() {
        super("Audioplayer_1590753481_49068b2ddb_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast path relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if SAVING then the file is likely still being written to, let the service
        // finish so the file will still be saved
        if (status != PlaylistStatus.SAVING) {
            // A file is only marked cancelled while it is being read or written; an idle file has
            // nothing to stop.
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoading reports true for
                // the whole time the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    // cannot load a playlist with no filename, set status and
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // either the user cancelled the operation or the loading
                    // thread was interrupted in some other way, set status
                    // and broadcast error
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel takes precedence even when loadPlaylist returned a playlist; that
                    // playlist is then neither stored nor announced as loaded. AudioService has
                    // already been notified inside loadPlaylist by this point.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // file is fresh
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // store the playlist
                                currentPlaylist = playlist;
                                // broadcast the filename and the playlist id
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                // Only the id travels in the broadcast; the object itself is
                                // reachable through getCurrentPlaylist.
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // file is either stale or failed to be loaded
                            // broadcast stale or failed message
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copying the static field into a local keeps the same playlist for the whole
                // expansion, even if setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // get expander metadata
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String name = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the name is not empty. A null
                    // name passes this test: with the flag set, savePlaylist then rejects the name
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(name) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // expanding interrupted by the user
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in a field so that onStartCommand or onDestroy can cancel
                                // it while addTracks runs.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Current track, shuffle, position and repeat are copied from
                                    // the loaded playlist into the builder before the tracks are
                                    // added and the playlist is built.
                                    expander.currentTrack = playlist.currentTrack;
                                    expander.shuffle = playlist.shuffle;
                                    expander.position = playlist.position;
                                    expander.repeat = playlist.repeat;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after the build. A builder cancelled midway wins over a non-null
                    // result, so the expanded playlist is discarded and currentPlaylist keeps the
                    // unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        // user interrupted the expanding process
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            // EXPANDED is written and AudioService notified before currentPlaylist
                            // is replaced and the broadcast goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // store the playlist
                                currentPlaylist = expanded;
                                // broadcast the playlist id
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs on the same worker thread after the expanded
                            // broadcast, moving the status to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, name);
                            }
                        } else {
                            // failed to expand for another reason
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // unloadable playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued for
            // onHandleIntent, so a cancel reaches a running load or expand at once instead of
            // waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, IntentService quits its worker looper, so requests still
                // queued behind the running one are not handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With a max age of 0 there is no staleness check, so a file of any age that loads without
     * error counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590753481_49068b2ddb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist results and leaves the status saying why: ERROR_LOADING,
     * STALE or NOT_FOUND. After a cancelled read the status stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field before load begins, so a cancel arriving during the read can mark
        // this file.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read leaves the status at LOADING, a failed one gives ERROR_LOADING.
                // The caller decides between cancelled and not loaded.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // cancelled and failed updates are never stale
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                } else {
                    // successful updates may include stale playlists,
                    // either too old a file or perhaps too recent a file
                    final long age = now - playlistFile.timestamp;
                    // With maxAge one day, or 86,400,000 ms, a file stamped two days earlier has
                    // age 172,800,000, which is more than maxAge, so it is STALE. A timestamp in
                    // the future gives a negative age and is STALE as well. A maxAge of 0 or less
                    // skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                result = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN if no status was ever written. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // These helpers read the persisted status, so they show the last status written even after
        // the service has stopped; for example, SAVED remains until the next request changes it.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand with the
        // save flag goes on to save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // playlist is null or no filename has been specified
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a file wrapping this playlist so a cancel can reach the
            // write; onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcast the filename
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the status field as it stands, so each caller sets the error or cancel status before
     * calling.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the current status with whatever is known about the playlist
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the in-memory field first, then the preferences that readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so once setStatus returns,
                // readStatus sees the new value.
                editor.commit();
            }
        }
    }
}
