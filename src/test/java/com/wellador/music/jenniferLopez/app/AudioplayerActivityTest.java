/*
 * Drives AudioplayerActivity through PlayerScreen, over a ServiceHost that creates and runs the
 * services the screen starts, and checks the rows, the download a row starts and the track info
 * dialog. setUp builds a new ServiceHost for each test, which clears the static caches, broadcast
 * manager and current playlist, so every screen starts as in a new process. cached writes
 * AudioCacheService entries directly, so the track info test needs no download.
 */
package com.wellador.music.jenniferLopez.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.util.List;

import musichost.MusicHost;

/** The player screen as the app joins it, with the playlist and cache services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Item positions in the dialog that tapping a row opens; choose passes them to clickOnItem.
     */
    private static final int TRACK_INFO = 0;
    private static final int DOWNLOAD = 1;

    private ServiceHost host;
    private String musicHost;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Base URL of the tracks: a track's URL is this plus its file name, and the download test
        // serves on its port.
        musicHost = RuntimeEnvironment.getApplication().getString(R.string.music_host);
    }

    /** Puts the track into the cache as a finished download, with its file or without. */
    private String cached(String fileName, boolean withFile) throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = musicHost + fileName;
        // Pinned and marked DOWNLOADED, the entry looks like a finished download whether or not
        // its file exists.
        cache.setPinned(url, true);
        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
        // The path comes from the cache itself, so metadata added under it matches the path the
        // activity looks up.
        File file = new File(cache.getCachedPath(url));
        if (withFile) {
            // The cache folder may not exist yet; createNewFile is asserted so that a leftover
            // file fails the test.
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        return file.getPath();
    }

    @Test
    public void firstStartExpandsTheTracksAndTheNextLoadsThem() {
        PlayerScreen screen = new PlayerScreen(host);
        assertEquals(List.of("Track 1", "Track 2", "Track 3"), screen.rows());
        assertTrue(screen.activity.getFileStreamPath("playlist.json").exists());

        // Clearing the in-memory playlist makes the second screen get its rows from the
        // playlist.json the first one saved.
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(null);
        PlayerScreen second = new PlayerScreen(host);
        assertEquals(List.of("Track 1", "Track 2", "Track 3"), second.rows());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getStatus(second.activity));
    }

    @Test
    public void downloadOnARowStartsTheDownloaderAndItsStatusOutlivesARestart() throws Exception {
        PlayerScreen screen = new PlayerScreen(host);
        // The server must run while choose waits for FileDownloader, which fetches track2.wav from
        // it; finally stops it even when choose throws.
        MusicHost server = new MusicHost(new File("stubs/musichost"), URI.create(musicHost).getPort());
        try {
            screen.choose(1, DOWNLOAD);
        } finally {
            server.stop();
        }

        // started keeps every intent handed to a service; get() fails the test when no
        // FileDownloader intent was started.
        Intent download = host.started.stream()
                .filter(intent -> intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
                .findFirst().get();
        assertEquals(musicHost + "track2.wav",
                download.getStringExtra("com.wellador.music.jenniferLopez.app.extra.FROM_URI"));
        assertEquals(List.of("Track 1", "Track 2 Downloaded", "Track 3"), screen.rows());

        // The next start of the app: its cache file is read after the screen has bound the service.
        PlayerScreen next = new PlayerScreen(new ServiceHost());
        assertEquals(List.of("Track 1", "Track 2 Downloaded", "Track 3"), next.rows());
    }

    @Test
    public void trackInfoShowsWhatIsKnownOfTheTrack() throws Exception {
        PlayerScreen screen = new PlayerScreen(host);
        String path = cached("track2.wav", true);
        // Metadata is keyed by path; track1 gets none, so its fields show as empty text.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 2");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre 2");
        cached("track3.wav", false);

        screen.choose(0, TRACK_INFO);
        assertEquals(List.of("Title: Track 1", "Artist: ", "Album: ", "Genre: ", "Comment: ", "File: track1.wav"),
                screen.trackProperties());

        screen.choose(1, TRACK_INFO);
        assertEquals(List.of("Title: Track 2", "Artist: Artist 2", "Album: Album 2", "Genre: Genre 2", "Comment: ",
                "File: track2.wav"), screen.trackProperties());

        // track3 is marked downloaded but has no file, so its info can't be read and a toast is
        // shown instead.
        screen.choose(2, TRACK_INFO);
        assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
