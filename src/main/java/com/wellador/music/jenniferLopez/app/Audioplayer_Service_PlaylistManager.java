/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time. onHandleIntent dispatches on the action: LOAD reads a playlist file through
 * loadPlaylist, EXPAND rebuilds the static current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist through savePlaylist. Each step records its
 * status in a volatile field and in SharedPreferences, so other components can poll it through the
 * static status helpers, and each outcome goes out as a local broadcast. onStartCommand handles
 * CANCEL on the calling thread by setting a flag and cancelling the active loader or expander.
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

public class Audioplayer_Service_PlaylistManager extends IntentService
{
  /**
   * Shared through the static getter and setter, and replaced after each successful, uncancelled
   * load or expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * Mirrors the last value passed to setStatus, and broadcastError and the not-loaded broadcast
   * read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the file object of the current load or save, so that onStartCommand and onDestroy, which
   * run on another thread, can mark it cancelled.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * It is private and only ever set to true, so every later LOAD or EXPAND handled by this
   * instance takes its cancelled path.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_Service_PlaylistManager()
  {
    // The name passed to IntentService becomes the name of its worker thread.
    super("Audioplayer_1590753279_302878f316_PlaylistManager");
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or its open was cancelled or failed.
   * A cancelled open leaves the status as it was, normally LOADING; a failed one gives
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The age is measured from the moment before loading starts, against the timestamp read
        // from the file.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        // A cancelled load is neither stale nor failed, so it falls through to return null and
        // leaves the status unchanged.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          long age = now - this.playlistLoader.timestamp;
          // With a positive max age, files that are too old or dated in the future are rejected
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            // For example, with maxAgeMillis of one day (86,400,000) and a file stamped two days
            // earlier, age is 172,800,000 and the playlist is STALE. A maxAgeMillis of 0 skips
            // this check entirely.
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told of the playlist here, before onHandleIntent decides whether to
          // broadcast it or to treat the load as cancelled.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to
        // report NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // Builds an explicit LOAD intent for this service. A max age of 0 disables the staleness
    // check, whereas an intent without that extra gets one day in onHandleIntent.
    Intent intent = new Intent("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Reads the status persisted by setStatus, so any component can query it even when the service
    // is not running. The result is UNKNOWN if nothing has been stored yet.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    // commit writes synchronously, so the static status queries see the new value as soon as this
    // returns.
    saveStatusPref("STATUS", playlistStatus);
  }

  public static String getActionPrefix()
  {
    return "com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.";
  }

  private void broadcastError(String filename, String playlistId)
  {
    // Sent whenever an action ends in error or cancellation. The STATUS extra tells which step
    // failed, and the file name and playlist id are added only when known.
    Intent intent = new Intent();
    intent.setAction("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null file name or an empty file name goes straight to ERROR_SAVING below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in playlistLoader like a load, but onDestroy leaves it alone while the status is
      // SAVING.
      this.playlistLoader = new Playlist.PlaylistFile(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        // After the trace is printed, control leaves the if block and reaches the shared error
        // path below.
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatusPref(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // A load also counts as in progress while an expansion runs.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, and every broadcast method sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save is not interrupted here, while a pending or running load is marked cancelled and a
    // pending or running expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME");
        // When the extra is absent the default is one day, and createLoadIntent always passes 0.
        long maxAgeMillis = intent.getLongExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // An empty or absent file name fails at once with ERROR_LOADING and an error broadcast.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Any of three cancellation signals turns the result into CANCELLED_LOADING, even if a
          // playlist was read: the service flag, a cancelled loader or a cancelled expander.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Only a successful, uncancelled load replaces the shared current playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING
              // if the open was cancelled.
              notLoadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      }
      else if ("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the current playlist from an earlier load or setCurrentPlaylist. With
        // none, it ends in ERROR_EXPANDING with neither a file name nor an id in the broadcast.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // Each resource id defaults to 0 when its extra is absent.
          int filesResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name also passes this test, so the save flag is still read, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          if (!this.cancelled)
          {
            if (playlist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // The new builder carries the current playlist's id, title, description, author,
                // genre and version, so the expanded playlist keeps the same identity with the
                // resource tracks added.
                this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (this.playlistExpander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  this.playlistExpander.description = playlist.description;
                  this.playlistExpander.author = playlist.author;
                  this.playlistExpander.genre = playlist.genre;
                  this.playlistExpander.version = playlist.version;
                  expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          // A cancel that arrives while the builder runs is caught here, after build returns, and
          // the expanded playlist is dropped.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // As with loading, AudioService hears of the playlist before the broadcast and before
            // the playlist becomes current.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs within the same intent, so the final stored status becomes SAVED or
            // ERROR_SAVING rather than EXPANDED.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current, and with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
        return;
      }
      // Cancelling is handled in onStartCommand
      if ("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.action.CANCEL".equals(action))
        return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
    // behind queued intents. That lets a cancel reach the work in progress.
    if ((intent != null) && ("com.wellador.music.jenniferLopez.app.Audioplayer_1590753279_302878f316.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on to the queue, where onHandleIntent returns without
    // doing anything.
    return super.onStartCommand(intent, flags, startId);
  }
}
