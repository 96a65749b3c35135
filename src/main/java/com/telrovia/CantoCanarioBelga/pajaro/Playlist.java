package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current index), its repeat and shuffle modes and the shuffle
 * order. The screen and AudioService share one instance, so the service's playback state is kept
 * here for the rows to show.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * MANUAL is a "next" by the user; TRACK_COMPLETED is the end of a track, where ONE_TRACK
     * repeats it.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    private static Random random;

    public String playlistId;
    public String title;
    public String description;
    public String creator;
    public String version;
    public String ownerClassName;
    /** The assets folder of ASSET tracks; null or "" means the top of the assets. */
    public String folder;
    public long createdAt;
    public long modifiedAt;
    public PlaylistSource source;
    public PlaylistShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items;
    /** A permutation of the item indexes, followed when shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** -1 means no current track. */
    private int currentIndex = -1;

    Playlist(PlaylistBuilder builder) {
        playlistId = builder.id;
        title = builder.title;
        description = builder.description;
        creator = builder.creator;
        version = builder.version;
        ownerClassName = builder.ownerClassName;
        folder = builder.folder;
        createdAt = builder.createdAt;
        modifiedAt = builder.modified;
        source = builder.source;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = (builder.items != null) ? new ArrayList<>(builder.items) : new ArrayList<AudioItem>();
    }

    /**
     * The playlist that the file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.loaded);
        shuffleOrder = file.shuffleOrder;
        currentIndex = file.currentIndex;
    }

    /**
     * Prepares what shuffling needs.
     */
    static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app ships its track list to be expanded by the playlist manager and saved,
     * rather than built by the screen.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when other is the same list, perhaps another copy of it: the ids are equal.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Makes a new shuffle order. The current track, if any, comes first so that playback goes on
     * from it.
     */
    public void shuffle() {
        init();
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        if (shuffleMode != PlaylistShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /** The place of an index in the playing order. */
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /** The index at a place in the playing order. */
    private int orderIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves the cursor to the next track in the playing order. At the end of a track ONE_TRACK
     * keeps the same track; after the last track ALL_TRACKS wraps to the first, and the other
     * modes stop. Returns false, leaving the cursor, when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in the playing order. Before the first track
     * ALL_TRACKS wraps to the last; otherwise the first track stays current.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex))
                    ? items.size() - 1 : 0;
        }
        currentIndex = orderIndex(position);
    }

    JSONObject toJson() throws JSONException {
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            itemArray.put(item.toJson());
        }
        JSONObject json = new JSONObject()
                .put("playlistId", playlistId)
                .put("title", title)
                .put("description", description)
                .put("creator", creator)
                .put("version", version)
                .put("ownerClassName", ownerClassName)
                .put("folder", folder)
                .put("createdAt", createdAt)
                .put("modifiedAt", modifiedAt)
                .put("source", (source != null) ? source.name() : null)
                .put("shuffleMode", (shuffleMode != null) ? shuffleMode.name() : null)
                .put("repeatMode", (repeatMode != null) ? repeatMode.name() : null)
                .put("currentIndex", currentIndex)
                .put("items", itemArray);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Reads what toJson wrote into the file's fields.
     */
    static void fromJson(JSONObject json, PlaylistFile file) throws JSONException {
        PlaylistBuilder builder = new PlaylistBuilder(json.optString("playlistId", null),
                json.optString("title", null));
        builder.description = json.optString("description", null);
        builder.creator = json.optString("creator", null);
        builder.version = json.optString("version", null);
        builder.ownerClassName = json.optString("ownerClassName", null);
        builder.folder = json.optString("folder", null);
        builder.createdAt = json.optLong("createdAt");
        builder.modified = json.optLong("modifiedAt");
        try {
            builder.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            builder.shuffleMode = PlaylistShuffleMode.valueOf(json.optString("shuffleMode", PlaylistShuffleMode.SEQUENTIAL.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown playlist mode: " + e.getMessage());
        }
        JSONArray itemArray = json.getJSONArray("items");
        builder.items = new ArrayList<>(itemArray.length());
        for (int i = 0; i < itemArray.length(); i++) {
            builder.items.add(AudioItem.fromJson(itemArray.getJSONObject(i)));
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            file.shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                file.shuffleOrder.add(order.getInt(i));
            }
        }
        file.currentIndex = json.optInt("currentIndex", -1);
        file.loaded = builder;
    }

    /**
     * Collects a playlist's fields and tracks; build() makes the Playlist. cancel() may come from
     * another thread and stops addTracks.
     */
    public static class PlaylistBuilder {

        public enum BuilderState {
            PENDING,
            RUNNING,
            BUILDING,
            CANCELLED,
            FINISHED
        }

        public volatile BuilderState state = BuilderState.PENDING;
        public String id;
        public String title;
        public String description;
        public String creator;
        public String version;
        public String ownerClassName;
        public String folder;
        public long createdAt;
        public long modified;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;

        /**
         * A builder for a list that the given screen owns.
         */
        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of the four parallel arrays (file, title, description and
         * the name of its AudioItemType). Arrays of different lengths add nothing. A cancel stops
         * the loop and keeps the CANCELLED state.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
            state = BuilderState.BUILDING;
            items = null;
            if (files != null && titles != null && descriptions != null && typeNames != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == typeNames.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (state == BuilderState.CANCELLED) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.url = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(typeNames[i]);
                    items.add(itemBuilder.build());
                }
            }
            createdAt = System.currentTimeMillis();
            state = BuilderState.FINISHED;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of the save as
     * timestamp, and loads it back. A load throws FileNotFoundException when there is no file and
     * IOException when its content is not a playlist.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            RUNNING,
            CANCELLING,
            CANCELLED,
            FINISHED
        }

        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in wall-clock milliseconds. */
        public long timestamp;
        private Playlist playlist;
        /** What load read, for Playlist(PlaylistFile, Context). */
        private PlaylistBuilder loaded;
        private List<Integer> shuffleOrder;
        private int currentIndex = -1;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLING || state == FileState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            if (state == FileState.CANCELLING) {
                state = FileState.CANCELLED;
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                fromJson(json.getJSONObject("playlist"), this);
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            }
            state = FileState.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlist", playlist.toJson())
                        .toString();
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            state = FileState.FINISHED;
        }
    }
}
