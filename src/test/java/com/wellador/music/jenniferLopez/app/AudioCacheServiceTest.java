package com.wellador.music.jenniferLopez.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import musichost.MusicHost;

/** AudioCacheService with the services it starts, downloading from the stand-in music host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP = "com.wellador.music.jenniferLopez.app.";
    private static final File TRACKS = new File("stubs/musichost");

    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private ServiceHost host;
    private MusicHost server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        server = new MusicHost(TRACKS, 0);
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(APP + name);
        }
        LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(APP.length()));
                intents.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void switchTo(String cacheName) {
        cache.switchCache(cacheName);
        host.run();
    }

    private String download(String name) {
        String uri = server.url(name);
        assertTrue(cache.queueDownload(uri));
        host.run();
        return uri;
    }

    private void saveCache(String cacheName) {
        host.start(new Intent(APP + "AudioCache.action.SAVE_CACHE", null, cache, AudioCacheService.class)
                .putExtra(APP + "extra.FILENAME", cacheName));
        host.run();
    }

    @Test
    public void queueDownloadFetchesTheTrackOnce() throws Exception {
        switchTo("queue.cache");
        String uri = download("track1.wav");

        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), broadcasts);
        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(Files.readAllBytes(new File(TRACKS, "track1.wav").toPath()),
                Files.readAllBytes(new File(cache.getCachedPath(uri)).toPath()));

        broadcasts.clear();
        download("track1.wav");
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), broadcasts);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadQueuedBeforeTheFirstSwitchIsKeptInTheNamedCache() {
        String uri = server.url("track1.wav");
        cache.queueDownload(uri);
        switchTo("named.cache");

        assertTrue(cache.hasCachedFile(uri));
        assertTrue(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void sameFileNameFromTwoHostsIsKeptInTwoFiles() throws Exception {
        switchTo("hosts.cache");
        List<String> paths = new ArrayList<>();
        for (String bytes : new String[] {"first host", "second host"}) {
            File folder = Files.createTempDirectory("musichost").toFile();
            Files.write(new File(folder, "song.wav").toPath(), bytes.getBytes());
            MusicHost other = new MusicHost(folder, 0);
            try {
                assertTrue(cache.queueDownload(other.url("song.wav")));
                host.run();
                paths.add(cache.getCachedPath(other.url("song.wav")));
            } finally {
                other.stop();
            }
        }

        assertEquals("first host", new String(Files.readAllBytes(new File(paths.get(0)).toPath())));
        assertEquals("second host", new String(Files.readAllBytes(new File(paths.get(1)).toPath())));
        assertEquals("song.wav", new File(paths.get(0)).getName());
        assertEquals("song.wav", new File(paths.get(1)).getName());
    }

    @Test
    public void refusedAnswersEndInError() {
        switchTo("refused.cache");
        for (String name : new String[] {"index.html", "missing.wav"}) {
            broadcasts.clear();
            intents.clear();
            String uri = download(name);

            assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR"),
                    broadcasts.subList(0, 2));
            assertTrue(intents.get(1).getStringExtra(APP + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsAQueuedDownload() {
        switchTo("cancel.cache");
        String uri = server.url("track2.wav");
        cache.queueDownload(uri);
        cache.cancelDownload(uri);
        // The downloader's worker is held, so the download is still queued when the cancel comes.
        FileDownloader downloader = host.service(FileDownloader.class);
        shadowOf(ServiceHost.worker(downloader)).pause();
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        shadowOf(ServiceHost.worker(downloader)).idle();
        host.run();

        assertEquals("FileDownloader.broadcast.CANCELLED", broadcasts.get(0));
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteAudioRemovesTheFile() {
        switchTo("delete.cache");
        String uri = download("track3.wav");
        String path = cache.getCachedPath(uri);
        broadcasts.clear();

        assertTrue(cache.deleteAudio(uri));
        host.run();

        assertEquals("AudioCache.broadcast.DELETED", broadcasts.get(0));
        assertFalse(cache.getCacheItem(uri).pinned);
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteEndingAfterSwitchUpdatesTheCacheItWasDeletedFrom() {
        switchTo("delete.cache");
        String uri = download("track3.wav");
        assertTrue(cache.deleteAudio(uri));
        switchTo("away.cache");
        assertFalse(cache.isCached(uri));

        switchTo("delete.cache");
        assertFalse(cache.getCacheItem(uri).pinned);
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void savedCachesComeBackAndMerge() {
        switchTo("other.cache");
        String other = download("track2.wav");
        saveCache("other.cache");
        switchTo("saved.cache");
        String saved = download("track1.wav");
        saveCache("saved.cache");
        switchTo("away.cache");
        // After a restart only the files hold the caches.
        AudioCacheService.putCacheMap("saved.cache", null);
        AudioCacheService.putCacheMap("other.cache", null);

        switchTo("saved.cache");
        assertTrue(cache.hasCachedFile(saved));
        assertFalse(cache.isCached(other));

        cache.preloadCache("other.cache");
        host.run();
        assertTrue(cache.hasCachedFile(saved));
        assertTrue(cache.hasCachedFile(other));
        assertFalse(cache.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsCacheFile() {
        switchTo("first.cache");
        String uri = server.url("track1.wav");
        cache.queueDownload(uri);
        cache.switchCache("second.cache");
        host.run();
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(cache.isCached(uri));

        AudioCacheService.putCacheMap("first.cache", null);
        switchTo("first.cache");
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(new File(item.path).exists());
    }

    @Test
    public void downloadFailingAfterSwitchEndsItsForeground() {
        switchTo("first.cache");
        String uri = server.url("missing.wav");
        cache.queueDownload(uri);
        switchTo("second.cache");

        assertTrue(broadcasts.contains("FileDownloader.broadcast.ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isPending(uri));
    }

    @Test
    public void cacheMapDropsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
        List<String> removed = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> removed.add(key + " " + deleted));
        map.setPinned("http://host/a.wav", true);
        map.setStatus("http://host/b.wav", CacheItem.Status.QUEUED);
        map.setStatus("http://host/d.wav", CacheItem.Status.QUEUED);
        File file = new File(map.getFilePath("http://host/d.wav"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.getItem("http://host/b.wav");

        map.setStatus("http://host/c.wav", CacheItem.Status.QUEUED);

        assertEquals(List.of("http://host/d.wav true"), removed);
        assertFalse(file.exists());
        assertTrue(map.contains("http://host/a.wav"));
        assertTrue(map.contains("http://host/b.wav"));
        assertTrue(map.contains("http://host/c.wav"));
    }
}
