/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and keeps the result in a static current playlist shared with other code. Each
 * step records a PlaylistStatus both in a field and in a private SharedPreferences file, so static
 * queries such as isLoading can read it from any ContextWrapper. Outcomes go out as local
 * broadcasts whose actions start with getPrefix(). EXPAND and SAVE work on the current playlist,
 * so they only succeed after LOAD or setCurrentPlaylist has set one. A CANCEL intent is handled at
 * once in onStartCommand, setting flags that the worker checks between steps.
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

import com.wellador.music.jenniferLopez.app.Playlist.PlaylistBuilder;
import com.wellador.music.jenniferLopez.app.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
  /**
   * Static so it outlives each service instance, since an IntentService stops itself once its
   * queue is empty; written by LOAD and EXPAND and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile for the same reason: onStartCommand and onDestroy reach into the running expander and
   * file to cancel them.
   */
  private volatile PlaylistBuilder expander;
  private volatile PlaylistFile playlistFile;
  /**
   * The last status set; its name is the STATUS extra of error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public PlaylistManager()
  {
    super("Audioplayer_1590752546_ef5202b1a8_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which only tests positive ages;
   * without this extra, onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or left unfinished; if load ends
   * running or cancelled without failing, no status is set and LOADING remains. Example: with a
   * one-day max age of 86,400,000 ms and a file stamped 25 hours ago, age is 90,000,000, so the
   * status is STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistFile = new PlaylistFile();
    Playlist playlist = null;
    if (this.playlistFile != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the read, so the time spent loading does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        // A CANCEL can mark the file cancelled mid-read; only a finished, non-failed read produces
        // a playlist.
        if ((!this.playlistFile.isRunning()) && (!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          long age = now - this.playlistFile.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistFile.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent publishes it and broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistFile.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the catch blocks, since the try block always returns.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN if no status was ever written. valueOf throws if the stored name matches no
   * PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // This file name must match the one in saveStatus.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  /**
   * Broadcast actions are this prefix plus "broadcast.…", so receivers must register with the same
   * string.
   */
  public static String getPrefix()
  {
    return "com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager.";
  }

  /**
   * Lets other code seed the playlist that EXPAND and SAVE operate on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
   * error broadcast carrying the file name, which may be null; success gives SAVED and
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously, so a getStatus call right after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is whatever setStatus wrote last, so each caller sets the status first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading as well.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    boolean result = false;
    if ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING))
      result = true;
    return result;
  }

  /**
   * EXPANDING counts as saving too, since an expand may end in a save.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    boolean result = false;
    if ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING))
      result = true;
    return result;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers depend on this, so they work only after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A file still reading or writing is marked cancelled unless a save is under way; a running or
    // finished expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting())))
      this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isFinished())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread; actions other than LOAD, EXPAND and SAVE, including a queued
    // CANCEL, fall through and are ignored.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; createLoadIntent passes 0 instead.
        long maxAge = intent.getLongExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loaded = loadPlaylist(fileName, maxAge);
          // The expander here is whatever an earlier EXPAND left in this instance; a CANCEL, an
          // unfinished file or a cancelled expander leads to CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isRunning())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loaded != null)
            {
              if (loaded != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // The STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the read
            // ended unfinished without failing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the FILENAME extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;
        if (original != null)
        {
          String playlistId = original.id;
          boolean saveAfterExpanding = false;
          // All four resource ids must be supplied, since 0 is no valid resource and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME");
          // A null file name passes this check; savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // True only if a CANCEL arrived before this intent began.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            expanded = null;
            return;
          }
          else if (original != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new PlaylistBuilder(original.id, original.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Seeding the builder with the original's tracks makes addTracks append the
                // resource arrays after them.
                PlaylistBuilder playlistExpander = this.expander;
                playlistExpander.files = original.files;
                playlistExpander.descriptions = original.descriptions;
                playlistExpander.titles = original.titles;
                playlistExpander.trackTypes = original.trackTypes;
                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel during building wins over any result, so a built playlist is discarded here.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast so receivers read the expanded playlist.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // savePlaylist then sets its own SAVED or ERROR_SAVING status.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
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
        // Reached when no current playlist exists.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.wellador.music.jenniferLopez.app.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while another intent is still being handled; the CANCEL intent itself is still passed to
    // super.
    if ((intent != null) && ("com.wellador.music.jenniferLopez.app.Audioplayer_1590752546_ef5202b1a8.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
