/*
 * Keeps an in-memory AudioCacheMap of audio downloads keyed by URI, tied to a named cache file
 * that separate loader, saver and updater services read and write. Callers reach it by binding,
 * which returns this instance through LocalBinder, or by action intents handled in onStartCommand.
 * A download is handed to FileDownloader as an intent. Its DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR broadcasts return through FileDownloaderReceiver, which updates the map, the
 * progress notification, the pendingDownloads set and foregroundCount, and then rebroadcasts the
 * outcome locally. Loads and saves follow the same pattern: the request carries only a filename,
 * the map is published under that name in the static cachesByName registry, and the result comes
 * back to the loader and saver receivers. Status changes stamp lastLoadTime, so that
 * hasUnsavedChanges and saveIfChanged can write the map back when downloads end or the service is
 * destroyed.
 */
package com.wellador.music.jenniferLopez.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything the service does acts on the single field cache, which belongs to the cache file
 * named by currentFilename. Switching files swaps that field, and once onDestroy has set it to
 * null, the delegating setters and getters become no-ops.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
// Static Fields
    static int getDefaultCacheSize() { return 1024; }
    /**
     * A process-wide registry from cache filename to map, shared by every instance of this service
     * and created lazily by putCacheMap. ConcurrentHashMap accepts neither null keys nor null
     * values, which is why putCacheMap filters empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    // Fields
    LocalBroadcastManager broadcastManager;
    /**
     * Names the cache file that the current map belongs to, and stays empty until a file is
     * selected. Download intents are tagged with it, and the receivers compare incoming tags with
     * it to decide whether a broadcast concerns the current map.
     */
    private String currentFilename = "";
    /**
     * Names a load that waits for the running save to finish. Each outcome of the save (SAVED,
     * CANCELLED or ERROR) starts that loader and clears this field, and startLoader also clears it
     * once the name has been started.
     */
    private String pendingFilename = "";

    /**
     * Attached to every map the service creates or adopts. It turns the map's removal callback
     * into a DELETED broadcast when the file was really deleted, and into an ERROR broadcast when
     * it was not.
     */
    private AudioCacheMap.ChangeListener cacheChangeListener = new AudioCacheMap.ChangeListener() {
        @Override
        public void onFileRemoved(final String pKey, final String pPath, boolean pDeleted) {
            if(pDeleted == true) {
                broadcastDeleted(pKey, pPath);
            } else {
                // The message is a string resource formatted with the path, and the key is passed
                // as the FILE extra of the ERROR broadcast.
                broadcastErrorMessage(pKey, getString(R.string.unable_to_delete_file, pPath));
            }
        }    // onFileRemoved(String, String, boolean)
    };

    /**
     * Field initializers run before onCreate, so a map already exists at that point. onCreate
     * keeps it and replaces it only when it is null or EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheChangeListener);

    /**
     * Names the cache file whose load is in flight, or is empty. startLoader drops a second
     * request for the same name, and the CANCELLED and ERROR results of the loader are acted on
     * only when they match it.
     */
    private String loadingFilename;
    /**
     * Names the cache file whose save is in flight, or is empty. Only one name is tracked:
     * starting a save of another file replaces it, so saver broadcasts for the earlier file are
     * then ignored by AudioCacheSaverReceiver.
     */
    private String savingFilename;

    /**
     * The four receivers are registered in onCreate and unregistered and nulled in onDestroy, so a
     * non-null field means the receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds the URIs of downloads that have started and not yet ended, in an ArraySet so that
     * duplicates collapse. Every removal sets the field back to null when the set becomes empty,
     * so null and empty mean the same thing to isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the started downloads that hold the foreground notification. showForeground
     * increments it, and each end event for a pending or current-cache download decrements it.
     * When it drops to zero or below, it is clamped to 0, the map is saved if changed, and the
     * notification is removed.
     */
    private int foregroundCount;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener listener;

    /**
     * Taken together with lastLoadTime, this decides hasUnsavedChanges. It is set only from
     * saveStartTime when a save is confirmed.
     */
    private long lastSaveTime;
    /**
     * Despite the name, this is stamped on every status change as well as on each completed load,
     * so it records the last time the map changed.
     */
    private long lastLoadTime;
    /**
     * Recorded when a saver starts. Copying it, instead of the time of completion, into
     * lastSaveTime means that changes made while the save runs still count as unsaved.
     */
    private long saveStartTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the progress updates and startForeground all modify one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call starts foreground with the same notification id, so repeated calls update one
     * notification instead of stacking them. The count records how many end events must arrive
     * before stopForeground.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }    // showForeground(Notification)

    /**
     * An empty or null filename is ignored. A null map removes the entry, because the
     * ConcurrentHashMap cannot store null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap pMap) {
        if(filename == null || filename.length() <= 0) { return; }
        if(AudioCacheService.cachesByName == null) {
            AudioCacheService.cachesByName = new ConcurrentHashMap<>();
        }
        if(AudioCacheService.cachesByName == null) { return; }
        if(pMap != null) {
            AudioCacheService.cachesByName.put(filename, pMap);
        } else {
            cachesByName.remove(filename);
        }
    }    // putCacheMap(String, AudioCacheMap)

    /**
     * Returns null for an empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0 && AudioCacheService.cachesByName != null) {
            return AudioCacheService.cachesByName.get(filename);
        }
        return null;
    }    // getCacheMap(String)

    /**
     * Stores notfound_<filename> = true in the private "AudioCacheService" preferences, which
     * preloadCache checks before it starts a merge load. Within this class the flag is only ever
     * set, and apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }    // markNotFound(Context, String)

    /**
     * The intent carries only the filename, so the map is published in the registry under that
     * name before AudioCacheSaver starts. A repeat request for the file already being saved is
     * dropped. ContextCompat.startForegroundService uses startForegroundService on Android O and
     * later, and startService before that.
     */
    private void startSaver(String filename, final AudioCacheMap pMap) {
        if(filename != null && filename.length() > 0 && pMap != null) {
            if(!filename.equals(savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, pMap);
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }    // startSaver(String, AudioCacheMap)

    /**
     * Makes the map registered under filename current. If none is registered, it creates an empty
     * map, optionally merges the old current map into it, registers it, and starts a loader to
     * fill it from the file. If one is registered, it attaches this service's listeners,
     * optionally merges the current map into it, and adopts it. In both cases currentFilename ends
     * up as filename.
     */
    private void selectCache(String filename, boolean pMergeAndRemove) {
        AudioCacheMap pMap = getCacheMap(filename);
        if( pMap == null) {
            final AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheChangeListener);
            if((pMergeAndRemove == true) && (previous != null)) {
                this.cache.mergeFrom(previous);
            }
            // statusListener is declared further down, but all field initializers have run before
            // any method of the service is called, so it is already set here.
            this.cache.statusListener = statusListener;
            putCacheMap(filename, this.cache);
            // The loader reports asynchronously. Its LOADED broadcast, without the merge flag,
            // returns here through selectCache only if filename is still current by then.
            startLoader(filename);
        } else {
            // A map taken from the registry may carry listeners from an earlier owner, or none at
            // all, so the listeners of this instance are attached before it is adopted.
            pMap.changeListener = cacheChangeListener;
            pMap.statusListener = statusListener;
            if( pMergeAndRemove == true ) {
                // Merging a map into itself is skipped.
                if ((this.cache != null) && (pMap != this.cache)){
                    pMap.mergeFrom(this.cache);
                }
            }
            this.cache = pMap;
        }
        this.currentFilename = filename;
    }    // selectCache(String, boolean)

    /**
     * Saves under currentFilename only when a status change is newer than the last confirmed save.
     * An empty currentFilename makes startSaver ignore the request.
     */
    private void saveIfChanged() {
        if(this.hasUnsavedChanges()) {
            long saveTime = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }    // saveIfChanged()

    /**
     * Tells clients that no download was needed and where the existing file lies. Like the other
     * broadcasts, it goes only to receivers registered with the app's LocalBroadcastManager.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI", uri);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }    // broadcastAlreadyInCache(String, String)

    /**
     * Example: a save starts at 1000 and a status change follows at 1500. When SAVED arrives,
     * lastSaveTime becomes 1000 while lastLoadTime is 1500, so the map still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return(lastLoadTime > lastSaveTime);
    }    // hasUnsavedChanges()

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again, and setOngoing
     * keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }    // getNotificationBuilder()

    /*package*/ void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }    // broadcastError()

    /**
     * FILE carries the URI or cache filename that the message refers to.
     */
    void broadcastErrorMessage(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }    // broadcastErrorMessage(String, String)

    /**
     * Always saves the current map object, under whatever name is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cache);
    }    // saveCache(String)

    /**
     * Requests for the file already loading are dropped. The loader is started with plain
     * startService, unlike the saver, and loadingFilename is set before the start so that a second
     * call made at once is dropped too.
     */
    final void startLoader(String filename) {
        if((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing the pending name here stops a later saver outcome from starting the same
            // load again.
            if((pendingFilename != null) && (filename != null) && (filename.equals(pendingFilename))) {
                pendingFilename = "";
            }
        }
    }    // startLoader(String)

    /**
     * filename must not be null, because filename.length() would throw. Files flagged by
     * markNotFound and the current file are skipped. The loader intent carries MERGE_AND_DELETE
     * and bypasses startLoader, so it is not deduplicated and leaves loadingFilename untouched.
     * Example: with "a" current, preloading "b" makes the LOADED handler merge a's map into b's,
     * adopt that map under "a", delete file b and flag it as not found.
     */
    public final void preloadCache(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if((!notFound) && (!filename.equals(currentFilename))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME", filename);
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }    // preloadCache(String)

    /**
     * newCacheName must not be null. With no current name yet, the map is adopted with merging, so
     * entries gathered before any name was set are kept. Otherwise the current map is published
     * under its old name and saved first, and the new file is selected without merging. With cache
     * null, after onDestroy, no save is attempted.
     */
    public final void switchCache(String newCacheName) {
        if(newCacheName.length() > 0) {
            if(this.cache != null) {
                if(newCacheName.equals(currentFilename)) { return; }

                if(currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(newCacheName, true);
                    return;
                }
                putCacheMap(currentFilename, this.cache);
                saveCache(currentFilename);
            }
            selectCache(newCacheName, false);
        }
    }    // switchCache(String)

    /**
     * Tolerates a null set and a null path, so that downloadAudio can call it before it has
     * checked the URI.
     */
    final boolean isPending(String filePath) {
        return((this.pendingDownloads != null) && (filePath != null) && (this.pendingDownloads.contains(filePath)));
    }    // isPending(String)

    /**
     * Never overwrites and never autoplays, so a file already on disk is reported through
     * ALREADY_IN_CACHE instead of being downloaded again.
     */
    @Override
    public final boolean queueDownload(String uri) {
        return downloadAudio(uri, false, false, null);
    }    // queueDownload(String)

    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED and DOWNLOADING items are cancelled. The status change and the release of
        // foregroundCount wait for FileDownloader's CANCELLED broadcast and are not done here.
        if((this.cache != null) && (uri != null) && (uri.length() > 0)) {
            final CacheItem.Status status = this.cache.getStatus(uri);
            if((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                final Intent fileDeleteIntent = new Intent("com.wellador.music.jenniferLopez.app.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                fileDeleteIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI", uri);
                fileDeleteIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache tag lets the receiver match the resulting broadcast to this cache
                // after a switch.
                fileDeleteIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(fileDeleteIntent);
            }
        }
    }    // cancelDownload(String)

    /**
     * Returns true when the URI is already pending, already present on disk, or newly handed to
     * FileDownloader. It returns false when there is no map, the URI is empty, or the device is
     * offline. pOverwrite only decides whether the on-disk check is skipped, because the
     * downloader always receives OVERWRITE false.
     */
    public final boolean downloadAudio(String uri, final boolean pOverwrite,
                                       final boolean pAutoPlay,
                                       final PendingIntent pAutoPlayIntent
                            ) {
        if(isPending(uri)) { return true; }

        if((this.cache != null) && (uri != null) && (uri.length() > 0)) {
            // A map entry whose file has vanished from disk falls through to a fresh download
            // instead of being reported as cached.
            if((pOverwrite == false) && (this.cache.isFileAvailable(uri) == true)) {
                String filePath = this.cache.getFilePath(uri);
                if ( new File(filePath).exists() ) {
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            if(NetworkUtils.isOnline() == true) {
                // Counted only for a download that starts, since only its end releases the count.
                showForeground(getNotificationBuilder().setContentText("").build());
                // Marked QUEUED before the intent is sent, so cancelDownload can already act on
                // it. The DOWNLOADING broadcast moves it on later.
                this.cache.setStatus(uri, CacheItem.Status.QUEUED);

                File directory = new File(this.cache.getDirectory());
                // The result of mkdirs is ignored, because the call also returns false when the
                // directory already exists.
                directory.mkdirs();

                // The temp path is recorded only in the map. The downloader is given the final
                // path as TO_PATH.
                String tempFilePath = this.cache.createTempPath(uri);
                this.cache.setTempPath(uri, tempFilePath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI", uri);
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH", this.cache.getFilePath(uri));
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY", pAutoPlay);
                // Lets the receivers tell, after a switch, which cache file this download belongs
                // to, and route it to AudioCacheUpdater if that file is not current.
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.TIMESTAMP", System.currentTimeMillis());
                if(pAutoPlayIntent != null) {
                    intent.putExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY_INTENT", pAutoPlayIntent);
                }
                intent.putExtra("com.wellador.music.jenniferLopez.app.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.wellador.music.jenniferLopez.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Adding the URI makes any repeat request return early, so showForeground runs
                // once per download and each end event releases one count.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }    // downloadAudio(String, boolean, boolean, PendingIntent)

    /**
     * Creates the set on first use. Adding a URI already in the set has no effect.
     */
    private void addPendingDownload(final String filePath) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filePath);
    }    // addPendingDownload(String)

    /**
     * Sent after a completed download, whether it came straight from FileDownloader or through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI", uri);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }    // broadcastDownloaded(String, String)

    /**
     * Returns an empty string once the map is gone after onDestroy.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }    // getCacheDirectory()

    @Override
    public final void setProgressWithStatus(String uri, int progress, CacheItem.Status status) {
        if(this.cache != null) {
            this.cache.setProgressWithStatus(uri, progress, status);
        }
    }    // setProgressWithStatus(String, int, Status)

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if(this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }    // setStatus(String, Status)

    @Override
    public final void setProgress(String uri, int progress) {
        if(this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }    // setProgress(String, int)

    @Override
    public final void setPinned(String uri, boolean pinned) {
        if(this.cache != null) {
            this.cache.setPinned(uri, pinned);
        }
    }    // setPinned(String, boolean)

    @Override
    public final boolean deleteAudio(final String uri) {
        if((this.cache == null) || (uri == null) || (uri.length() <= 0) || (NetworkUtils.isOnline() == false) || (this.cache.isFileAvailable(uri) == false)) { return false; }

        final String path = this.cache.getFilePath(uri);
        if((path != null) && (path.length()>0)) {
            if(new File(path).exists()) {
                // Deletion runs asynchronously; the map is updated only after the result arrives,
                // and it is the map the uri was deleted from, even after a switch or destroy.
                final AudioCacheMap deletedFrom = this.cache;
                // The callback arrives later. Success unpins the entry, resets it to READY and
                // broadcasts DELETED, while failure broadcasts an error carrying the path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean pResult) {
                        if(pResult == true) {
                            deletedFrom.setPinned(uri, false);
                            deletedFrom.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone from disk, so the entry is reset at once and nothing is
                // broadcast.
                cache.setPinned(uri, false);
                cache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }    // deleteAudio(String)

    /**
     * Shared by deleteAudio and by cacheChangeListener when the map removes a file.
     */
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI", uri);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }    // broadcastDeleted(String, String)

    @Override
    public final CacheItem getCacheItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }    // getCacheItem(String)

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null ? this.cache.contains(uri) : false;
    }    // isCached(String)

    @Override
    public final boolean hasCachedFile(String uri) {
        return this.cache != null ? this.cache.isFileAvailable(uri) : false;
    }    // hasCachedFile(String)

    @Override
    public final String getCachedPath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }    // getCachedPath(String)

    @Override
    public final String getTempPath(String uri) {
        return this.cache != null ? this.cache.getTempPath(uri) : "";
    }    // getTempPath(String)

    /*package*/ void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }    // broadcastLoaded(String)

    /*package*/ void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }    // broadcastCancelled(String)

    @Override
    public IBinder onBind (Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so bound clients call its
        // methods directly in the same process.
        return new LocalBinder<>(this);
    }    // onBind(Intent)

    /**
     * Sets up the broadcast manager, the notification channel and the map, then registers one
     * receiver per helper service. Each receiver is created only if its field is null, so none is
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward. LOW importance keeps the progress
        // notification silent, and VISIBILITY_SECRET keeps it off the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance =  NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps the map built by the field initializer and only replaces it when it is null or
        // EMPTY_CACHE.
        if((this.cache == null) || (this.cache == AudioCacheMap.EMPTY_CACHE)) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheChangeListener);
        }
        this.cache.statusListener = statusListener;

        if(this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if(this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.wellador.music.jenniferLopez.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // A freshly registered saver receiver starts with no save in flight, so the first
                // save of any file is not mistaken for a duplicate.
                savingFilename = "";
            }
        }

        if(this.loaderReceiver== null) {
            final IntentFilter intentFilter = new IntentFilter("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Likewise, no load counts as in flight when the receiver is first registered.
                loadingFilename = "";
            }
        }

        if(this.updaterReceiver== null) {
            final IntentFilter intentFilter = new IntentFilter("com.wellador.music.jenniferLopez.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.wellador.music.jenniferLopez.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }    // onCreate()

    /**
     * The receivers are unregistered first, so late broadcasts cannot touch state that is being
     * torn down. saveIfChanged must run while cache is still set, because startSaver passes that
     * map on. The listeners are then detached, so the map, which may still sit in the static
     * registry, stops calling into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Resetting the names means a later instance will not treat these as in flight.
            this.savingFilename = "";
        }
        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if(cache != null) {
            this.cache.statusListener = null;
            this.cache.changeListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }    // onDestroy()

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }    // onLowMemory()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because action.equals would throw on null.
        // START and SET_ITEM only start the service and do nothing more.
        final String action = intent.getAction();
        if(action.equals("com.wellador.music.jenniferLopez.app.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.wellador.music.jenniferLopez.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
            // A SAVE_CACHE without a filename falls back to the current file.
            if(((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true.
            // Without it, the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.ONLY_IF_CHANGED", false);

            if((onlyIfChanged == false) || (this.hasUnsavedChanges())) {
                saveCache(filename);
            }
        } else if(action.equals("com.wellador.music.jenniferLopez.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
            if(((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        } else if(action.equals("com.wellador.music.jenniferLopez.app.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.wellador.music.jenniferLopez.app.AudioCache.action.DOWNLOAD")) {
            // Like a bound call to downloadAudio, except that the boolean result is dropped.
            downloadAudio(intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI"),
                    intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.wellador.music.jenniferLopez.app.AudioCache.action.DELETE")) {
            deleteAudio(intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so
        // onStartCommand is not called with a null intent.
        return START_NOT_STICKY;
    }    // onStartCommand(Intent, int, int)

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }    // onTaskRemoved(Intent)

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, which is not overridden here, when
        // clients bind again.
        return true;
    }    // onUnbind(Intent)

    /**
     * Every status change of the current map comes through here. It stamps lastLoadTime, so
     * hasUnsavedChanges stays true until a save started after this moment completes. It then
     * broadcasts the status by its enum name and forwards it to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String filename, final CacheItem.Status status) {
            lastLoadTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.wellador.music.jenniferLopez.app.extra.STATUS", status.name());
            intent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if( listener != null ) {
                listener.onStatusChanged(filename, status);
            }
        }         // onStatusChanged(String, Status)
    };

    /**
     * A broadcast is handled for the current map when it is tagged with currentFilename, or when
     * the current map already holds its URI. currentCache is worked out once per broadcast, before
     * any state changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.AUDIO_CACHE_FILENAME");
            final boolean currentCache = (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename));

            if("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    // DOWNLOADING is tested with its own if, so it never falls into the
                    // DOWNLOADED, PROGRESS, CANCELLED and ERROR chain below.
                    if((currentCache == true) || (cache.contains(fromUri))) {
                        final String toPath = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI again makes the later end event count it as pending, even
                        // when this instance did not start the download itself.
                        addPendingDownload(fromUri);
                        final Intent rebroadcastIntent = new Intent();
                        rebroadcastIntent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.DOWNLOADING");
                        rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        rebroadcastIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI", fromUri);
                        rebroadcastIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(rebroadcastIntent);
                    }
                }
            }
            if("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if((currentCache == true) || (cache.contains(fromUri))) {
                        final String toPath = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED. That status change
                        // also marks the map unsaved.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean hasAutoPlay = intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY", false);
                        if(hasAutoPlay == true) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY_INTENT");
                            if(autoPlayIntent != null) {
                                // A cancelled PendingIntent throws CanceledException. It is
                                // ignored, so the rest of the completion handling still runs.
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // Ignore
                                }
                            }
                        }
                        // This flag is read before the URI is removed from the set. A download
                        // tagged with the current cache counts even when it is not in the set.
                        boolean isPending = false;
                        if((currentCache == true) || (isPending(fromUri))) {
                            isPending = true;
                        }

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads started, foregroundCount is 2. The first
                        // DOWNLOADED leaves 1 and keeps the notification. The second reaches 0,
                        // which saves the map if it changed and removes the notification through
                        // stopForeground(true).
                        if(isPending == true) {
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Applies even when the block above already handled the URI because the
                    // current map contains it, so both maps can be updated.
                    if(currentCache == false) {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH");
                        if((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            // The updater gets all of the downloader's extras, plus the cache
                            // filename, key and path it needs in order to record the file in that
                            // other cache.
                            final Intent updaterIntent = new Intent("com.wellador.music.jenniferLopez.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.PATH", toPath);
                            if(cache.contains(fromUri)) {
                                // The block above has already sent the autoplay intent.
                                updaterIntent.removeExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY");
                            }
                            // Started as a foreground service, like the saver, and its result
                            // returns through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if((currentCache == true) || (cache.contains(fromUri))) {
                        // Both values default to 0 when missing, and are cast to int for
                        // NotificationCompat's progress API.
                        long progress = intent.getLongExtra("com.wellador.music.jenniferLopez.app.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.wellador.music.jenniferLopez.app.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.TO_PATH");
                        String fileName = "";
                        if(toPath != null) {
                            // Only the last path segment is shown. Example:
                            // "/sdcard/music/track.mp3" shows "track.mp3", and a path with neither
                            // kind of separator is shown whole.
                            int slashIndex = toPath.lastIndexOf('/');
                            if(slashIndex < 0) {
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            if(slashIndex >= 0) {
                                fileName = toPath.substring(slashIndex + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) max, (int) progress, false);
                        Notification notification = getNotificationBuilder().build();
                        // Using the same id as startForeground updates the foreground notification
                        // instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The status is set only when the current map is concerned, but the pending count
                // is released whenever the URI is pending.
                final String fromUri = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if((currentCache == true) || (cache.contains(fromUri))) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Also for a download started under another cache file before a switch.
                    if((currentCache == true) || (isPending(fromUri))) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.FileDownloader.broadcast.ERROR".equals(action)) {
                // A message from the downloader is passed on with the URI as FILE. Without one,
                // the generic error is sent.
                final String fromUri = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if((currentCache == true) || (cache.contains(fromUri))) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String message = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.ERROR_MESSAGE");
                        if((message != null) && (message.length() > 0)) {
                            final Intent rebroadcastIntent = new Intent();
                            rebroadcastIntent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.ERROR");
                            rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            rebroadcastIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.ERROR_MESSAGE", message);
                            rebroadcastIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(rebroadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Also for a download started under another cache file before a switch.
                    if((currentCache == true) || (isPending(fromUri))) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }    // onReceive(Context, Intent)
    }

    /**
     * Only results for the file in savingFilename are acted on, so outcomes of a save that was
     * superseded are ignored. Every handled outcome clears savingFilename, so a later save of the
     * same file is not dropped, and then starts any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.wellador.music.jenniferLopez.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
                if((filename != null) && (filename.equals(savingFilename))) {
                    // Marks the map clean as of the save's start; see hasUnsavedChanges.
                    lastSaveTime = saveStartTime;
                    final Intent rebroadcastIntent = new Intent();
                    // Rebroadcasts the saver's own action as AudioCache SAVED, so clients listen
                    // to this service only.
                    rebroadcastIntent.setAction("com.wellador.music.jenniferLopez.app.AudioCache.broadcast.SAVED");
                    rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    rebroadcastIntent.putExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(rebroadcastIntent);

                    savingFilename = "";

                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
                if((filename != null) && (filename.equals(savingFilename))) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map stays unsaved and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
                if((filename != null) && (filename.equals(savingFilename))) {
                    // A failed save also leaves lastSaveTime unchanged, so the changes are retried
                    // later.
                    broadcastError();

                    savingFilename = "";

                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }    // onReceive(Context, Intent)
    }

    /**
     * Handles the outcomes of both kinds of load: plain loads started by startLoader, and merge
     * loads started by preloadCache with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
                if((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndRemove = intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.MERGE_AND_DELETE", false);
                    if(mergeAndRemove == true) {
                        // merge the loaded cache with the current one, then delete its file
                        if((filename.length() > 0) && (filename.equals(currentFilename) == false)) {
                            final AudioCacheMap pMap = getCacheMap(filename);
                            if (pMap != null) {
                                if (pMap != null) {
                                    pMap.changeListener = cacheChangeListener;
                                    pMap.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then replaces it and is registered under the current
                                    // name. The loaded file's contents thereby become part of the
                                    // current cache file.
                                    if (pMap != AudioCacheService.this.cache) {
                                        if (AudioCacheService.this.cache != null) {
                                            pMap.mergeFrom(AudioCacheService.this.cache);
                                        }
                                    }
                                    AudioCacheService.this.cache = pMap;
                                    putCacheMap(AudioCacheService.this.currentFilename,
                                            AudioCacheService.this.cache);
                                }
                                // The loaded cache file sits in the app's private files directory.
                                // Its deletion runs asynchronously and the result is ignored.
                                final File cacheFileObj = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFileObj.getAbsolutePath();
                                if (cacheFileObj.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean pDeleted) {
                                        }
                                    }).execute(cacheFilePath);
                                }

                                // Flagged so that preloadCache never merges this file again.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename.length() > 0) && (cachesByName != null)) {
                                    cachesByName.remove(filename);
                                }

                                // Stamping the time marks the merged map unsaved, so the next
                                // saveIfChanged writes it under the current filename.
                                lastLoadTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is adopted only if its file is still current. The loaded
                        // map then gets the in-memory entries of the current map merged in.
                        if(filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if(filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared only here, for the current file, so that a new request for
                            // this file is no longer treated as a duplicate.
                            loadingFilename = "";
                        }
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
                // Acted on only when the name matches the load in flight.
                if((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
                boolean mergeAndRemove = intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if(mergeAndRemove == false) {
                    if((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FILENAME");
                boolean mergeAndRemove = intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is only flagged, so preloadCache skips it from
                // then on. For a plain load, the generic error is sent instead.
                if(mergeAndRemove == true) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }    // onReceive(Context, Intent)
    }

    /**
     * Receives the results of AudioCacheUpdater, which records downloads made for a cache file
     * that was not current when they finished. Its KEY extra is the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.wellador.music.jenniferLopez.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.KEY");
                if((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.PATH");
                    // AUTOPLAY arrives here only when the current map did not hold the URI,
                    // because FileDownloaderReceiver removed the flag in the other case.
                    final boolean hasAutoPlay = intent.getBooleanExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY", false);
                    if(hasAutoPlay == true) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.wellador.music.jenniferLopez.app.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                // Ignore
                            }
                        }
                    }
                    boolean isPending = false;
                    if(isPending(key)) {
                        isPending = true;
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending download also
                    // releases its foreground count, with a save and stopForeground once the count
                    // reaches zero.
                    if(isPending == true) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.KEY");
                if((filename != null) && (filename.length() > 0)) {
                    // A cancelled or failed update only releases the foreground count of a pending
                    // download, and sends no broadcast.
                    if (isPending(filename)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if(pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.wellador.music.jenniferLopez.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.wellador.music.jenniferLopez.app.extra.KEY");
                if((filename != null) && (filename.length() > 0)) {
                    // Handled the same way as CANCELLED: only a pending key releases its count.
                    if (isPending(filename)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if(pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }    // onReceive(Context, Intent)
    }
}    // class AudioCacheService
