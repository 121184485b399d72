package com.PelriTix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A station's list of tracks with the current index and the shuffle and repeat modes. Stations
 * build it from their resources with a PlaylistExpander; a PlaylistManager expands it (each
 * .pls/.m3u entry becomes the streams it names) and saves and loads it with a PlaylistLoader.
 */
public class Playlist extends PlaylistMetadata {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why next() is called: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ExpandMode expandMode;
    /** The current track, -1 for none. */
    public int currentIndex = -1;
    /** The playback position in the current track, in ms. */
    public int currentPosition;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode, made when first needed. */
    private List<Integer> shuffleOrder;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, -1 if there is none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at index, which is its cache key. */
    public String getUri(int index) {
        return items.get(index).uri;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the track before the current one in play order. From the first track it wraps to
     * the last with ALL_TRACKS and otherwise stays.
     */
    public void previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /**
     * Moves to the next track in play order. When a track ends, ONE_TRACK repeats it; a manual
     * move always goes on. After the last track it wraps to the first with ALL_TRACKS and
     * otherwise stays. Returns false if there is no next track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /** The item indices in play order: as listed, or shuffled once per playlist. */
    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            Collections.shuffle(order);
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /** Logical sameness, by id, so a reloaded copy of the playlist still counts. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Callers run this before matches(); the identity test needs no preparation. */
    public static void prepare() {
    }

    /**
     * True if a track of the station's resources is a playlist (type "playlist") that a
     * PlaylistManager has to expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        putMetadata(json);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playbackState", playbackState.name());
        if (expandMode != null) {
            json.put("expandMode", expandMode.name());
        }
        json.put("currentIndex", currentIndex);
        json.put("currentPosition", currentPosition);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("type", item.type.name());
            array.put(track);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.readMetadata(json);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        if (json.has("expandMode")) {
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        }
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.currentPosition = json.getInt("currentPosition");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist. A station fills it from its resources (fromResources) and sets the id
     * (path), modes and owner; a PlaylistManager creates it with the id and name of the playlist
     * to expand, copies that playlist's metadata and calls expand(), which downloads each
     * "playlist" entry and lists the streams it names.
     */
    public static class PlaylistExpander extends PlaylistMetadata {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The playlist id. */
        public String path;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;

        /**
         * The station that each playlist id was built for: a PlaylistManager builds the expanded
         * list under the same id, and it keeps that owner.
         */
        private static final Map<String, String> owners = Collections.synchronizedMap(new HashMap<String, String>());

        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Adds the tracks listed in the station's resource arrays as they are. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            addAll(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
            return this;
        }

        private void addAll(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromName(trackTypes[i])));
            }
        }

        /**
         * Adds the tracks, replacing each "playlist" entry by the streams its .pls or .m3u file
         * names. Blocks until expansion finishes, fails or is cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addStreams(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                if (state == State.RUNNING) {
                    e.printStackTrace();
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** Downloads a .pls or .m3u file and adds a stream item for each entry in it. */
        private void addStreams(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                boolean pls = false;
                String extinfTitle = null;
                Map<String, AudioItem> plsEntries = new HashMap<>();
                Map<String, String> plsTitles = new HashMap<>();
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && eq > 4 && line.regionMatches(true, 0, "File", 0, 4)) {
                        AudioItem item = new AudioItem(new URL(base, line.substring(eq + 1)).toString(),
                                title, description, AudioItem.TrackType.STREAM);
                        plsEntries.put(line.substring(4, eq), item);
                        items.add(item);
                    } else if (pls && eq > 5 && line.regionMatches(true, 0, "Title", 0, 5)) {
                        plsTitles.put(line.substring(5, eq), line.substring(eq + 1));
                    } else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        extinfTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(),
                                extinfTitle != null ? extinfTitle : title, description, AudioItem.TrackType.STREAM));
                        extinfTitle = null;
                    }
                }
                for (Map.Entry<String, String> entry : plsTitles.entrySet()) {
                    AudioItem item = plsEntries.get(entry.getKey());
                    if (item != null && !entry.getValue().isEmpty()) {
                        item.title = entry.getValue();
                    }
                }
            } finally {
                c.disconnect();
                connection = null;
            }
        }

        /** Stops a running expand(); safe to call from another thread. */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** The playlist, or null if expansion failed or was cancelled. */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            if (ownerClassName != null) {
                owners.put(path, ownerClassName);
            } else {
                ownerClassName = owners.get(path);
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            copyMetadataTo(playlist);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            playlist.currentPosition = currentPosition;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and reads it from, one JSON file in the app's files directory,
     * stamped with the time of the save. Cancelled by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in epoch ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /** A loader that reads. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, an
         * unreadable one IOException; a file that is no saved playlist leaves hasFailed() true.
         */
        public void load(Context context, String filePrefix) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.READING;
            String text;
            try {
                InputStream in = context.openFileInput(filePrefix);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filePrefix) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.WRITING;
            try {
                OutputStream out = context.openFileOutput(filePrefix, Context.MODE_PRIVATE);
                try {
                    JSONObject json = playlist.toJson();
                    timestamp = System.currentTimeMillis();
                    json.put("timestamp", timestamp);
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    state = LoadState.DONE;
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.READING || state == LoadState.WRITING;
        }
    }
}

/**
 * The descriptive fields that a Playlist and its PlaylistExpander share: the PlaylistManagers copy
 * them from the playlist being expanded into the expander, build() carries them into the new
 * playlist, and the PlaylistLoader saves and loads them.
 */
abstract class PlaylistMetadata {
    public String ownerClassName;
    public String folder;
    public String title, description, author, artist, album, genre, category, language, version;
    public String source, location, format, options, url, type, baseUrl, directory;
    public String fileSource, sourceFilter, sourceMode, sourceFlag, descriptionSource, titleSource,
            trackTypeSource;
    public String artwork, coverArt, image, subtitle, comment, notes, details, extras, info, annotation;
    public String creator, hash, created, updated;

    private static List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : PlaylistMetadata.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                fields.add(field);
            }
        }
        return fields;
    }

    void copyMetadataTo(PlaylistMetadata other) {
        try {
            for (Field field : fields()) {
                field.set(other, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void putMetadata(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                json.put(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void readMetadata(JSONObject json) {
        try {
            for (Field field : fields()) {
                field.set(this, json.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
