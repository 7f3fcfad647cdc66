package com.wellador.music.jenniferLopez.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;

import musichost.MusicHost;

/**
 * The app's start, with Robolectric as its host: starts the player screen, runs the services it
 * starts, serves the placeholder tracks on the port of the music_host setting, and prints the
 * rows, a download of the first track and what track info shows.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        String musicHost = RuntimeEnvironment.getApplication().getString(R.string.music_host);
        MusicHost server = new MusicHost(new File("stubs/musichost"), URI.create(musicHost).getPort());
        try {
            PlayerScreen screen = new PlayerScreen(new ServiceHost());
            System.out.println("Rows: " + screen.rows());
            screen.choose(0, 1);
            System.out.println("After Download on row 1: " + screen.rows());
            for (int row = 0; row < 2; row++) {
                screen.choose(row, 0);
                System.out.println("Track info of row " + (row + 1) + ": " + screen.trackProperties());
            }
        } finally {
            server.stop();
        }
    }
}
