package com.wellador.music.jenniferLopez.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: its details, its playback state and its tracks. Track i is files[i], with
 * titles[i], descriptions[i] and trackTypes[i].
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String copyright;
    public String version;
    public String link;
    public String genre;
    public int currentTrack;
    public int repeat;
    public boolean shuffle;
    public long position;
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    private void copyFrom(Playlist other) {
        id = other.id;
        title = other.title;
        description = other.description;
        imageUrl = other.imageUrl;
        author = other.author;
        copyright = other.copyright;
        version = other.version;
        link = other.link;
        genre = other.genre;
        currentTrack = other.currentTrack;
        repeat = other.repeat;
        shuffle = other.shuffle;
        position = other.position;
        files = other.files;
        titles = other.titles;
        descriptions = other.descriptions;
        trackTypes = other.trackTypes;
    }

    /**
     * Reads a playlist from, or writes one to, a private file of the app, as JSON. The playlist
     * services set state to CANCELLED from another thread; a cancelled read keeps no playlist.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** Last-modified time of the file, read by load. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException when it can't be read;
         * content that is no playlist ends in FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(FileState.READING)) {
                return;
            }
            Playlist loaded = new Playlist();
            try (InputStream in = context.openFileInput(filename)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                readJson(loaded, new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException e) {
                loaded = null;
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
            if (moveTo(loaded != null ? FileState.DONE : FileState.FAILED)) {
                playlist = loaded;
            }
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(FileState.WRITING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(writeJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                moveTo(FileState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            moveTo(FileState.DONE);
        }

        /** The playlist that was read, or the one given to be written. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /** A cancelled file stays cancelled. */
        private boolean moveTo(FileState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject writeJson(Playlist p) throws JSONException {
            return new JSONObject()
                    .put("id", p.id).put("title", p.title).put("description", p.description)
                    .put("imageUrl", p.imageUrl).put("author", p.author)
                    .put("copyright", p.copyright).put("version", p.version).put("link", p.link)
                    .put("genre", p.genre).put("currentTrack", p.currentTrack)
                    .put("repeat", p.repeat).put("shuffle", p.shuffle).put("position", p.position)
                    .put("files", new JSONArray(p.files)).put("titles", new JSONArray(p.titles))
                    .put("descriptions", new JSONArray(p.descriptions))
                    .put("trackTypes", new JSONArray(p.trackTypes));
        }

        private static void readJson(Playlist p, JSONObject json) throws JSONException {
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.author = json.optString("author", null);
            p.copyright = json.optString("copyright", null);
            p.version = json.optString("version", null);
            p.link = json.optString("link", null);
            p.genre = json.optString("genre", null);
            p.currentTrack = json.optInt("currentTrack");
            p.repeat = json.optInt("repeat");
            p.shuffle = json.optBoolean("shuffle");
            p.position = json.optLong("position");
            p.files = strings(json.getJSONArray("files"));
            p.titles = strings(json.getJSONArray("titles"));
            p.descriptions = strings(json.getJSONArray("descriptions"));
            p.trackTypes = strings(json.getJSONArray("trackTypes"));
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }
    }

    /**
     * Builds a playlist from the details set on it and the tracks added to it. The playlist
     * services cancel it from another thread; a cancelled builder adds nothing and builds null.
     */
    public static class PlaylistBuilder extends Playlist {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the tracks to those the builder holds. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            if (moveTo(State.RUNNING)) {
                this.files = append(this.files, files);
                this.titles = append(this.titles, titles);
                this.descriptions = append(this.descriptions, descriptions);
                this.trackTypes = append(this.trackTypes, trackTypes);
            }
            return this;
        }

        public Playlist build() {
            if (!moveTo(State.RUNNING)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.copyFrom(this);
            return moveTo(State.FINISHED) ? playlist : null;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private boolean moveTo(State next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static String[] append(String[] head, String[] tail) {
            if (head == null || head.length == 0) {
                return tail;
            }
            if (tail == null) {
                return head;
            }
            String[] result = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, result, head.length, tail.length);
            return result;
        }
    }
}
