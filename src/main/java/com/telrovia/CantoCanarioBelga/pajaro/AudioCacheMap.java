package com.telrovia.CantoCanarioBelga.pajaro;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: CacheItems keyed by their URL, with the files in a directory on external
 * storage. It holds at most {@code size} entries and drops the least recently used unpinned ones,
 * with their files, when a new entry passes that. The main thread changes it while background
 * tasks read and save it, so every method is synchronized. It is saved as JSON.
 */
public class AudioCacheMap {

    /**
     * Told about the file of an entry the cache dropped: deleted, or it could not be deleted.
     */
    public interface EntryDeleteListener {
        void EntryStatusChanged(String key, String filePath, boolean deleted);
    }

    /** A placeholder for "no map yet", never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener.StatusListener statusListener;
    public EntryDeleteListener entryListener;

    private final int size;
    // Access order, so iteration starts at the least recently used entry.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, EntryDeleteListener listener) {
        this.size = size;
        this.entryListener = listener;
    }

    private static File directory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telrovia.CantoCanarioBelga.pajaro/cache/audio");
    }

    public synchronized String getDirectory() {
        return directory().getAbsolutePath();
    }

    /** Downloaded and kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy, so a reader on another thread sees a consistent item; an empty item when missing. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        itemFor(key).state = state;
        if (statusListener != null) {
            statusListener.statusChanged(key, state);
        }
    }

    public synchronized void update(String key, int priority, CacheItem.CacheState state) {
        itemFor(key).priority = priority;
        setState(key, state);
    }

    public synchronized void setCached(String key, boolean pinned) {
        itemFor(key).pinned = pinned;
    }

    public synchronized void setPriority(String key, int priority) {
        itemFor(key).priority = priority;
    }

    /** Keeps only the file's name: items always live in the cache directory. */
    public synchronized void setPath(String key, String path) {
        itemFor(key).filename = new File(path).getName();
    }

    /**
     * A new path in the cache directory for the URL, keeping the URL's file extension
     * ("http://h/a/song.mp3?x=1" gives ".../1b4e...9c.mp3").
     */
    public synchronized String createItemPath(String key) {
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
                extension = segment.substring(dot);
            }
        }
        return new File(directory(), UUID.randomUUID().toString() + extension).getAbsolutePath();
    }

    /**
     * The full path of an item's file, given the item's key or the file's name; "" for a key
     * without a file.
     */
    public synchronized String getItemPath(String keyOrFilename) {
        CacheItem item = items.get(keyOrFilename);
        String filename;
        if (item != null) {
            filename = item.filename;
        } else if (keyOrFilename != null && keyOrFilename.indexOf('/') < 0) {
            // Keys are URLs and have slashes; a name inside the cache directory has none.
            filename = keyOrFilename;
        } else {
            filename = "";
        }
        return filename.length() > 0 ? new File(directory(), filename).getAbsolutePath() : "";
    }

    /** The key of the item whose file has this name, "" when none has. */
    public synchronized String getItemKey(String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filename.equals(filename)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Folds the other map's entries into this one as the most recently used. An entry of other
     * replaces this map's, except that one without a file keeps this map's file and pinned flag.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem existing = items.remove(entry.getKey());
            if (existing != null && item.filename.length() == 0) {
                item.filename = existing.filename;
                item.pinned = existing.pinned;
            }
            items.put(entry.getKey(), item);
        }
        trim(null);
    }

    /** Writes the entries as JSON, least recently used first. */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("filename", item.filename);
                json.put("state", item.state.name());
                json.put("pinned", item.pinned);
                json.put("priority", item.priority);
                array.put(json);
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.flush();
    }

    /** Reads what write wrote into a new map without listeners; IOException on bad content. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = json.getString("filename");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.pinned = json.getBoolean("pinned");
                item.priority = json.getInt("priority");
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Drops least recently used unpinned entries, other than keep, while there are more than size,
     * deleting their files.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (!item.pinned && !entry.getKey().equals(keep)) {
                iterator.remove();
                if (item.filename.length() > 0) {
                    File file = new File(directory(), item.filename);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (entryListener != null) {
                            entryListener.EntryStatusChanged(entry.getKey(), file.getAbsolutePath(), deleted);
                        }
                    }
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.filename = item.filename;
        result.state = item.state;
        result.pinned = item.pinned;
        result.priority = item.priority;
        return result;
    }
}
