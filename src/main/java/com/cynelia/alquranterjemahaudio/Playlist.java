package com.cynelia.alquranterjemahaudio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 * <p/>
 * A playlist file is UTF-8 text. The first line is the time it was saved, in milliseconds since
 * the epoch. Each following line is key=value, split at the first '='. The keys id, basePath,
 * title, artworkUri, description and category hold the playlist's fields; a field that is null is
 * left out. Each track is a line track=file TAB title TAB description TAB type, in order.
 * Values may hold spaces and '=', but no line breaks, and track fields no tabs.
 */
public class Playlist {

    private static final String KEY_ID = "id";
    private static final String KEY_BASE_PATH = "basePath";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ARTWORK_URI = "artworkUri";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_TRACK = "track";

    public String id;
    public String basePath;
    public String title;
    public String artworkUri;
    public String description;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Create a playlist from a loaded playlist file
     *
     * @param playlistFile
     * @param context
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        Playlist loaded = playlistFile.playlist;
        id = loaded.id;
        basePath = loaded.basePath;
        title = loaded.title;
        artworkUri = loaded.artworkUri;
        description = loaded.description;
        category = loaded.category;
        tracks.addAll(loaded.tracks);
    }

    /**
     * One track of a playlist: a file under the playlist's base path
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads and writes a playlist in the app's private files
     */
    public static class PlaylistFile {

        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Set to CANCELLED from another thread to stop a load
        volatile FileState state = FileState.PENDING;
        // The time the file was saved, in milliseconds
        long timestamp;

        // The playlist read by load, or the one to save
        private final Playlist playlist;

        PlaylistFile() {
            playlist = new Playlist();
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Read the playlist from the app's private file. A cancelled load returns early and
         * leaves the state CANCELLED.
         *
         * @param context
         * @param filename
         * @throws FileNotFoundException if there is no such file
         * @throws IOException           if the file can't be read or is malformed
         */
        void load(Context context, String filename) throws FileNotFoundException, IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("Empty playlist file " + filename);
                }
                try {
                    timestamp = Long.parseLong(line);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad save time in playlist file " + filename);
                }
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    readLine(line);
                }
                state = FileState.DONE;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Take one key=value line into the matching field
         */
        private void readLine(String line) throws IOException {
            int split = line.indexOf('=');
            if (split < 0) {
                throw new IOException("Bad playlist line: " + line);
            }
            String key = line.substring(0, split);
            String value = line.substring(split + 1);
            if (KEY_ID.equals(key)) {
                playlist.id = value;
            } else if (KEY_BASE_PATH.equals(key)) {
                playlist.basePath = value;
            } else if (KEY_TITLE.equals(key)) {
                playlist.title = value;
            } else if (KEY_ARTWORK_URI.equals(key)) {
                playlist.artworkUri = value;
            } else if (KEY_DESCRIPTION.equals(key)) {
                playlist.description = value;
            } else if (KEY_CATEGORY.equals(key)) {
                playlist.category = value;
            } else if (KEY_TRACK.equals(key)) {
                String[] fields = value.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Bad track line: " + line);
                }
                playlist.tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
            } else {
                throw new IOException("Unknown key in playlist line: " + line);
            }
        }

        /**
         * Write the playlist and the current time to the app's private file
         *
         * @param context
         * @param filename
         * @throws IOException if the file can't be written
         */
        void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
                timestamp = System.currentTimeMillis();
                writer.write(Long.toString(timestamp));
                writer.newLine();
                writeField(writer, KEY_ID, playlist.id);
                writeField(writer, KEY_BASE_PATH, playlist.basePath);
                writeField(writer, KEY_TITLE, playlist.title);
                writeField(writer, KEY_ARTWORK_URI, playlist.artworkUri);
                writeField(writer, KEY_DESCRIPTION, playlist.description);
                writeField(writer, KEY_CATEGORY, playlist.category);
                for (Track track : playlist.tracks) {
                    // null track fields are written empty
                    writeField(writer, KEY_TRACK, text(track.file) + "\t" + text(track.title) + "\t" + text(track.description) + "\t" + text(track.type));
                }
                state = FileState.DONE;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }

        // A null field is left out of the file
        private static void writeField(BufferedWriter writer, String key, String value) throws IOException {
            if (value != null) {
                writer.write(key + "=" + value);
                writer.newLine();
            }
        }

        private static String text(String value) {
            return value == null ? "" : value;
        }
    }

    /**
     * Builds a playlist with its tracks from the resource arrays
     */
    public static class PlaylistExpander {

        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        // Set to CANCELLED from another thread to stop expanding
        volatile ExpanderState state = ExpanderState.PENDING;

        public String title;
        public String artworkUri;
        public String description;
        public String category;

        private final String id;
        private final String basePath;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String basePath) {
            this.id = id;
            this.basePath = basePath;
        }

        /**
         * Set the tracks: one for each file, with the title, description and type at the same index
         */
        PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Build the playlist
         *
         * @return the playlist, or null if cancelled or the arrays are missing or of unequal lengths
         */
        Playlist expand() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = ExpanderState.DONE;
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.basePath = basePath;
            playlist.title = title;
            playlist.artworkUri = artworkUri;
            playlist.description = description;
            playlist.category = category;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
