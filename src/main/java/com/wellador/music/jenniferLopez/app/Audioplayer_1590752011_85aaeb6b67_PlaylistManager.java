/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and persists a status value in a private
 * SharedPreferences file so other components can query it through the static helpers. Load reads a
 * PlaylistFile, checks its timestamp against a maximum age and, on success, stores the result in
 * the static currentPlaylist. Expand builds a new Playlist from currentPlaylist's metadata plus
 * four string-array resources and may then save it, while save writes currentPlaylist to a file. A
 * cancel intent is intercepted in onStartCommand on the main thread, which sets a flag and cancels
 * the in-flight file or builder so the worker sees it; the volatile fields are shared between
 * those two threads.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1590752011_85aaeb6b67_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot; action, broadcast and status-file names are all built by appending to this
	 * prefix.
	 */
	private static final String PACKAGENAME
			= "com.wellador.music.jenniferLopez.app.Audioplayer_1590752011_85aaeb6b67.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX
			= "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.";
	/**
	 * Instance writes and static reads use the same file name, so other components can read the
	 * status without the service running.
	 */
	private static final String STATUS_PREFERENCE_FILENAME
			= PACKAGENAME + "PlaylistManager";
	private static final String LOAD_ACTION
			= PACKAGENAME + "PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION
			= PACKAGENAME + "PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION
			= PACKAGENAME + "PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION
			= PACKAGENAME + "PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME
			= EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID
			= EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS
			= EXTRA_PREFIX + "STATUS";
	/**
	 * A zero or negative value disables the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS
			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String BROADCAST_PREFIX
			= PACKAGENAME + "PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR
			= BROADCAST_PREFIX + "ERROR";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * broadcastError and the NOT_LOADED broadcast read this field for EXTRA_STATUS, so setStatus
	 * must run before they are sent.
	 */
	private volatile PlaylistStatus status
			= PlaylistStatus.UNKNOWN;
	/**
	 * This field is static so it outlives the service instance. Load and expand replace it; save
	 * and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * onStartCommand sets this on the main thread and the worker reads it, hence volatile. Nothing
	 * in this class sets it back to false, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The in-flight file and builder are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private LocalBroadcastManager broadcastManager = null;

	public Audioplayer_1590752011_85aaeb6b67_PlaylistManager() {
		super("Audioplayer_1590752011_85aaeb6b67_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check, so a saved file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audioplayer_1590752011_85aaeb6b67_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates a new Playlist and populates it with items that are loaded from a file
	 *
	 * @return the new Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		// Returns non-null only after createPlaylist on a fresh read. Every other outcome leaves a
		// status for onHandleIntent to report.
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			PlaylistStatus status;
			try {
				// The time is taken before the read, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// On cancel no status is set here and null is returned; the caller checks
				// isCancelled to tell the cases apart. A failed read is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with maxage 86,400,000 (one day) and a file stamped two hours
					// earlier, age is 7,200,000, so the playlist is FRESH. A future timestamp
					// gives a negative age, which counts as STALE whenever maxage > 0.
					if ((maxage <= 0) || ((age >= 0) && (age <= maxage))) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// This catch sits before the IOException catch because FileNotFoundException is
				// its subclass.
				status = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}

			// Reached only from one of the catch blocks.
			setStatus(status);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context. A
	 * missing key yields UNKNOWN, and stored values are enum names written by putStatusPreference.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCE_FILENAME,
				MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Actions and broadcasts share this prefix; extras use EXTRA_PREFIX instead.
	 */
	public static String getPrefix() {
		return PACKAGENAME + "PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast, as an IOException does. SAVED is persisted before the saved broadcast goes
	 * out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatusPreference(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_FILENAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is included so receivers can tell which failure occurred. The filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);

		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the file is not marked cancelled, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true during the
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;

				if ((filename != null) && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxage);

					// Cancellation takes precedence over a loaded result, so a playlist read
					// before the cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = loadedPlaylist;

							loadedIntent.putExtra(
									EXTRA_FILENAME, filename);
							loadedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(
								EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// A null or empty filename fails without attempting a read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expand works on the static currentPlaylist, so an earlier load or expand must
				// have set it.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					final String originalPlaylistId = playlistToExpand.id;
					// A missing extra gives 0, which is not a valid resource id; callers must
					// supply all four ids.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the original id and title and copies the remaining
							// metadata below. Tracks come from the four resource arrays, passed in
							// that order.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResID);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.copyright = playlistToExpand.copyright;

								expandedPlaylist = playlistExpander.addTracks(
										filenames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}

					// A builder cancelled from onStartCommand or onDestroy wins over a built
					// result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only after AudioService has been told.
							currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// before the saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
				// otherwise.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, before the intent is queued, so the cancel reaches
			// a worker that is still busy. stopSelf leads to onDestroy, which also cancels pending
			// work.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// super queues every intent for onHandleIntent, including CANCEL, which does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
}
