/*
 * Drives the PlaylistManager intent service through ServiceHost with the intents the app sends it,
 * and records every broadcast it sends on LocalBroadcastManager in order. Outcomes are checked by
 * the last broadcast's action and its STATUS extra, and by the static current playlist, which
 * tests set and clear to force a load from file. Status queries are checked against values written
 * straight into the service's shared preferences. A last test checks that ColumnGridLayoutManager
 * fits its column count to the width.
 */
package com.wellador.music.jenniferLopez.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The live playlist service, driven as Android drives it, and the grid of its rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra keys; EXTRA + "STATUS" holds a PlaylistStatus name.
     */
    private static final String EXTRA = "com.wellador.music.jenniferLopez.app.PlaylistManager.extra.";

    /**
     * Filled by the receiver in arrival order; last() reads its end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private ServiceHost host;
    private Audioplayer_1590752011_85aaeb6b67_PlaylistManager service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Built before registering because its constructor resets LocalBroadcastManager's
        // instance; a receiver registered first would sit on a discarded manager.
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter has each of its categories, so DEFAULT
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PREFIX + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created once here, so getStatus reads the same instance that host.start hands intents
        // to.
        service = host.service(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.class);
    }

    private Intent action(String name) {
        // The component lets ServiceHost.start find the service class by name.
        return new Intent(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getPrefix() + "action." + name,
                null, context, Audioplayer_1590752011_85aaeb6b67_PlaylistManager.class);
    }

    private Intent expandIntent(String filename) {
        // The four resource IDs name parallel arrays; SAVE_AFTER_EXPANDING makes expand also save
        // to FILENAME.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void start(Intent intent) {
        host.start(intent);
    }

    private Intent last() {
        // Throws when no broadcast has arrived.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertLast(String broadcast, PlaylistStatus status) {
        assertEquals(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PREFIX + broadcast,
                last().getAction());
        assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist playlist(String... files) {
        // The same array serves as files, titles, descriptions and types, so all four have equal
        // length.
        return new Playlist.PlaylistBuilder("id-1", "Saved").addTracks(files, files, files, files).build();
    }

    @Test
    public void loadOfSavedPlaylistMakesItCurrent() {
        // Saved, then cleared from memory, so the load can only take the playlist from the file.
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(playlist("a.wav", "b.wav"));
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(null);

        start(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(context, "saved.json"));

        assertEquals(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PLAYLIST_LOADED, last().getAction());
        assertEquals("id-1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved", current.title);
        assertArrayEquals(new String[] {"a.wav", "b.wav"}, current.files);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getStatus(service));
    }

    @Test
    public void loadFailuresReportTheirStatus() throws Exception {
        start(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(playlist("a.wav"));
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File old = context.getFileStreamPath("old.json");
        // Two days old (172800000 ms) against a one-day MAX_AGE (86400000 ms), so the load reports
        // STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(context, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        try (FileOutputStream out = context.openFileOutput("garbage.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Cleared first so that assertNull shows a failed load sets no playlist.
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(null);
        start(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(context, "garbage.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertNull(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getCurrentPlaylist());

        // An empty file name gets the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        start(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(context, ""));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAddsTheAppTracksAndSavesThem() {
        // An empty playlist that expand fills from the app's track arrays.
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("app", "App playlist").build());

        start(expandIntent("expanded.json"));

        // Exactly two, in this order: expanded first, then saved.
        assertEquals(2, broadcasts.size());
        assertEquals(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        String[] files = context.getResources().getStringArray(R.array.track_files);
        // Reloading from the file checks what was saved, not what stayed in memory.
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(null);
        start(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(context, "expanded.json"));
        Playlist loaded = Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getCurrentPlaylist();
        assertEquals("App playlist", loaded.title);
        assertArrayEquals(files, loaded.files);
        assertArrayEquals(context.getResources().getStringArray(R.array.track_titles), loaded.titles);
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() {
        // No current playlist here, since the ServiceHost built in setUp cleared it.
        start(expandIntent("expanded.json"));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
        // A failed save writes no file.
        assertFalse(context.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void cancelEndsTheNextLoadAndExpand() {
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(playlist("a.wav"));
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

        // One CANCEL affects both the load and the expand that follow it.
        start(action("CANCEL"));
        start(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.createLoadIntent(context, "saved.json"));

        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);

        // Cleared so the count covers the expand alone.
        broadcasts.clear();
        start(expandIntent("expanded.json"));
        // Only one broadcast: a cancelled expand saves nothing.
        assertEquals(1, broadcasts.size());
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        String prefs = Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getPrefix();
        // The preferences file name is the prefix without its last character.
        prefs = prefs.substring(0, prefs.length() - 1);
        // commit writes at once, so the status query just after sees the value.
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts for all three queries; LOADING only for isLoadingOrExpanding.
        assertTrue(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.isExpanding(service));
        assertTrue(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.isLoadingOrExpanding(service));
        assertTrue(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.isSavingOrExpanding(service));

        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        assertFalse(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.isExpanding(service));
        assertTrue(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.isLoadingOrExpanding(service));
        assertFalse(Audioplayer_1590752011_85aaeb6b67_PlaylistManager.isSavingOrExpanding(service));

        // A save with no current playlist replaces the stored status with ERROR_SAVING.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1590752011_85aaeb6b67_PlaylistManager.getStatus(service));
    }

    @Test
    public void gridColumnsFollowTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // Two columns at the reference width.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        // The reference grid is 320 pixels wide, so two columns of 160; 640 pixels fit four.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(640, 100));
        // Idling the main looper runs the layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, layoutManager.getSpanCount());

        // Detached and attached again at the same width, it keeps its four columns.
        activity.setContentView(new View(activity));
        activity.setContentView(recycler, new ViewGroup.LayoutParams(640, 100));
        // The layout pass after reattaching must run before the count is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
