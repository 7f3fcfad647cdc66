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

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1590753061_04ceb4ff55_PlaylistManager extends IntentService {
	
	/** Prefix of the actions and broadcasts. */
	private static final String ACTION_PREFIX =
			"com.wellador.music.jenniferLopez.app.Audioplayer_1590753061_04ceb4ff55.PlaylistManager.";
	
	/** Name of the shared preferences holding the status. */
	private static final String PREFERENCES_NAME =
			"com.wellador.music.jenniferLopez.app.Audioplayer_1590753061_04ceb4ff55.PlaylistManager";
	
	/** Shared preferences key of the status. */
	private static final String KEY_STATUS = "STATUS";
	
	/** Prefix of the extras. */
	private static final String EXTRA_PREFIX =
			"com.wellador.music.jenniferLopez.app.PlaylistManager.extra.";
	
	/** Action: Load a playlist. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** Action: Expand the current playlist. */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/** Action: Save the current playlist. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** Action: Cancel loading or expanding. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Broadcast action: Main responses. */
	private static final String BROADCAST_PLAYLIST =
			ACTION_PREFIX + "broadcast.";
	
	/** Extra: File name. */
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	
	/** Extra: Maximum age of the playlist in milliseconds, used when loading. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		
	/** Extra: Status. */
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	
	/** Extra: Resource ID of the file names array. */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	
	/** Extra: Resource ID of the titles array. */
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	
	/** Extra: Resource ID of the descriptions array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/** Extra: Resource ID of the track types array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/** Extra: Whether the expanded playlist is saved afterwards. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** Broadcast message: Playlist loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PLAYLIST + "PLAYLIST_LOADED";
	
	/** Broadcast message: Playlist not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PLAYLIST + "PLAYLIST_NOT_LOADED";
	
	/** Broadcast message: Playlist saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PLAYLIST + "PLAYLIST_SAVED";
	
	/** Broadcast message: Playlist expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PLAYLIST + "PLAYLIST_EXPANDED";
	
	/** Broadcast message: Generic error. */
	private static final String BROADCAST_ERROR = 
			BROADCAST_PLAYLIST + "ERROR";
	
	/** Extra: Playlist ID string. */
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	/** Creates an Intent that loads the playlist file with the given name,
	 * with the maximum age check disabled.
	 * 
	 * Clients receive a PLAYLIST_LOADED broadcast with the playlist ID,
	 * a PLAYLIST_NOT_LOADED broadcast with the status, or an ERROR broadcast
	 * with the status and the file name.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Targets this service explicitly by class, so no other component can receive the load. A
		// maximum age of 0 turns off the age check, because loadPlaylist compares ages only when
		// the maximum is above zero.
		final Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1590753061_04ceb4ff55_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Playlist file loader. */
	private volatile Playlist.PlaylistFile loader;
	
	/** Current playlist builder. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** Used by an incoming Intent to notify that loading or expanding
	 * should be canceled. */
	private volatile boolean cancelRequested;
	
	/** Current playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Current playlist object. */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate. Every broadcast below uses it, so nothing may be broadcast before the
	 * service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1590753061_04ceb4ff55_PlaylistManager() {
		super("Audioplayer_1590753061_04ceb4ff55_PlaylistManager");
	}
	
	/** Prefix of the actions and broadcasts of this service. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is not cancelled while status is SAVING, so a file write in progress is left to
	 * finish.
	 */
	@Override
	public void onDestroy() {
		// stop loading or expanding and signal cancellation
		if(status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/** {@inheritDoc}
	 * This is the method called for each sent Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time. A null intent is ignored.
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				// Stored before validation, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				
				// the maximum age in milliseconds defaults to one day
				final long ageMS;
				final Playlist newPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, which still fits in an int before widening to long.
				ageMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty name gives ERROR_LOADING. broadcastError omits a null name from
				// the broadcast.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				newPlaylist = loadPlaylist(filename, ageMS); // runs on the same thread
				// Cancellation can arrive from the main thread while the read blocks. A cancelled
				// result is dropped and never becomes the current playlist.
				if(cancelRequested ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(newPlaylist != null) { // send a local broadcast
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// setting the currently loaded playlist
					currentPlaylist = newPlaylist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					
					// currentPlaylist is already replaced, so receivers calling getCurrentPlaylist
					// see the new playlist.
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist oldPlaylist = currentPlaylist;
				final String sourcePlaylistID;
				final int filesResID, titlesResID, descsResID, trackTypesResID;
				final String filename;
				final boolean saveAfterExpanding;
				final Playlist newPlaylist;
				
				// With no current playlist there is nothing to expand, so the action ends with
				// ERROR_EXPANDING.
				if(oldPlaylist != null) {
					sourcePlaylistID = oldPlaylist.id;
					// Missing resource ID extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException. Callers must supply all four IDs.
					filesResID  = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				if(cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					newPlaylist = null;
					return;
				} else if(oldPlaylist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// The builder keeps the old ID and name, so the expanded playlist replaces
						// the old one under the same ID.
						expander = new Playlist.PlaylistBuilder(
								oldPlaylist.id, 
								oldPlaylist.title);
						if(expander != null) {
							final String[] filenames = resources.getStringArray(filesResID);
							final String[] titlesEN  = resources.getStringArray(titlesResID);
							final String[] descsEN   = resources.getStringArray(descsResID);
							final String[] trackTypesEN = resources.getStringArray(trackTypesResID);
							
							// Metadata is copied over; only the tracks are added.
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							expander.link = oldPlaylist.link;
							
							newPlaylist = expander 
							    .addTracks(filenames, titlesEN, descsEN, trackTypesEN)
							    .build();
						} else {
							newPlaylist = null; // not possible
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}
				
				// A cancel that arrives during the build, through onStartCommand, wins over a
				// finished result.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistID);
					return;
				}
				
				// set status
				if(newPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if(newPlaylist != null) { // send a local broadcast
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// setting the newly expanded playlist
						currentPlaylist = newPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// save playlist to file
					if(saveAfterExpanding) {
						// Saving moves the status on to SAVED or ERROR_SAVING, so after
						// expand-and-save the stored status is no longer EXPANDED.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistID);
				}

			} else if(ACTION_SAVE.equals(action)) {
				// Fails with ERROR_SAVING if no playlist is loaded or no file name is given.
				setStatus(PlaylistStatus.SAVING);
				
				// saves current Playlist to the file described in the Intent
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
		return;
	}
	
	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel requests are handled at once instead of being queued
		if(intent != null) {
			// Called on the main thread before the intent is queued. A cancel therefore reaches
			// the running job at once instead of waiting behind it.
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Volatile, so the worker thread sees the change.
				cancelRequested = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	/** Reads the Playlist file with the specified filename and builds a new playlist.
	 * Returns null if loading was cancelled or failed, or if the file is older than
	 * the maximum age. Use 0 as maximum age to ignore the age.
	 * @param filename the filename of the Playlist
	 * @param maxAgeMS maximum age in milliseconds
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		
		// Kept in the field so onStartCommand and onDestroy can cancel this read.
		loader = new Playlist.PlaylistFile();
		Playlist newPlaylist = null;

		if(loader != null) {
			try {
				// Taken before reading, so the time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(loader.hasFailed()) // a read that failed without throwing
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() 
						|| loader.hasFailed()) // stop if loading was cancelled or failed
					return newPlaylist;
				// Example: with a maximum of 86,400,000 ms, a timestamp 90,000,000 ms old is
				// stale. A timestamp in the future gives a negative age and is stale too.
				final long ageMS = now - loader.timestamp;
				
				// a playlist older than the maximum age is stale
				if(maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}
				
				// do now the real build
				newPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Called before onHandleIntent makes the playlist current.
				AudioService.onPlaylistLoaded(newPlaylist);
				
			} catch (FileNotFoundException e) {
				
				// Must stay ahead of the IOException clause, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/** Saves the provided playlist in the specified new file. */
	private void savePlaylist(final Playlist sourcePlaylist, final String updatedFilename) {
		
		// Rejects a missing playlist and a null or empty name before anything is written.
		if(sourcePlaylist == null || updatedFilename == null || "".equals(updatedFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(updatedFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Reuses the loader field. While status is SAVING, onDestroy leaves it running.
		loader = new Playlist.PlaylistFile(
				sourcePlaylist);
		if(loader == null) {
			return; // not possible
		}
		try {
			loader.save(this, updatedFilename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(updatedFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(updatedFilename, null);
		}
	}
	
	/** Sets the current playlist status. */
	private void setStatus(final PlaylistStatus newStatus) {
		// Kept both in the field and in shared preferences, so other components can read it
		// through readStatus.
		status = newStatus;
		putStatus(
				KEY_STATUS, newStatus);
	}
	
	/** Stores a playlist status in the shared preferences. */
	private void putStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if(pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			
			if(editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is stored before the next step
				// starts. This runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/** Reads the playlist status from the shared preferences. */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
		// stored name no longer matches a constant.
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if(pref != null && pref.contains(KEY_STATUS))
			newStatus = PlaylistStatus.valueOf(
					pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return newStatus;
	}
	
	/** Sends a local broadcast of success of saving. */
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/** Sends a local broadcast of generic error; filename and/or playlistID can be null. */
	private void broadcastError(String filename, String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Sends the current status, so setStatus must be called before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/** Current Playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Current Playlist. */
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	
	/** True if the last event for managing playlist files was about expanding one. */
	static boolean isExpanding(ContextWrapper contextWrapper) {    
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/** True if the last event for managing playlist files was about loading one. */
	static boolean isLoading(ContextWrapper contextWrapper) {    
		final PlaylistStatus status = readStatus(contextWrapper);
		// LOADING or EXPANDING.
		return (status == PlaylistStatus.LOADING
				|| // it's true for loading and subsequent expanding
				status == PlaylistStatus.EXPANDING);
	}
	
	/** True if the last event for managing playlist files was about saving one. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {    
		final PlaylistStatus status = readStatus(contextWrapper);
		// SAVING or EXPANDING.
		return (status == PlaylistStatus.SAVING
				|| // it's true for saving and subsequent expanding
				status == PlaylistStatus.EXPANDING);
	}
}
