package com.wellador.music.jenniferLopez.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** AudioplayerActivity started as Android starts the app, and used as a user would use it. */
final class PlayerScreen {
    final AudioplayerActivity activity;
    private final ServiceHost host;

    /** Starts the screen, hands it AudioCacheService's binder and runs the services it starts. */
    PlayerScreen(ServiceHost host) {
        this.host = host;
        host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
    }

    /** Each row's title and cache status. */
    List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            rows.add((text(tracks.getChildAt(i).findViewById(R.id.track_title)) + " "
                    + text(tracks.getChildAt(i).findViewById(R.id.track_status))).trim());
        }
        return rows;
    }

    /** Taps the row, chooses the action from what it offers, and waits for what that starts. */
    void choose(int row, int action) throws InterruptedException {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        tracks.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        Thread loader = ReflectionHelpers.getField(activity, "trackDataLoader");
        if (loader != null) {
            loader.join();
        }
        host.run();
    }

    /** The lines of the track properties dialog. */
    List<String> trackProperties() {
        List<String> lines = new ArrayList<>();
        for (int id : new int[] {R.id.property_title, R.id.property_artist, R.id.property_album,
                R.id.property_genre, R.id.property_comment, R.id.property_file_name}) {
            lines.add(text(ShadowDialog.getLatestDialog().findViewById(id)));
        }
        return lines;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
