package com.telrovia.CantoCanarioBelga.pajaro;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Parcelable, so it travels in saved state and in service intents.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are used in the track type resource arrays and in the
     * saved playlist.
     */
    public enum AudioItemType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file path on the device. */
        LOCAL,
        /** An audio file on a web server, which can be downloaded. */
        REMOTE,
        /** A live stream on a web server. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final AudioItemType type;

    private AudioItem(String url, String title, String description, String artist, String album,
                      String year, AudioItemType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * The item with no url and no title, of type LOCAL.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    public boolean isRemote() {
        return type == AudioItemType.REMOTE || type == AudioItemType.LIVE;
    }

    /**
     * True when the url is a web address that can be shared.
     */
    public boolean hasLink() {
        return isRemote() && url != null && url.length() > 0;
    }

    /**
     * The url without surrounding spaces and trailing slashes, so that "http://host/" and
     * "http://host" name the same track. Null gives "".
     */
    public static String normalize(String url) {
        String result = (url == null) ? "" : url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items name the same track: their normalized urls match, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null
                && normalize(a.url).equalsIgnoreCase(normalize(b.url));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("url", url)
                .put("title", title)
                .put("description", description)
                .put("artist", artist)
                .put("album", album)
                .put("year", year)
                .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        try {
            return new AudioItem(json.optString("url", null), json.optString("title", null),
                    json.optString("description", null), json.optString("artist", null),
                    json.optString("album", null), json.optString("year", null),
                    AudioItemType.valueOf(json.getString("type")));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown track type: " + json.optString("type"));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { url, title, description, artist, album, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), AudioItemType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects a track's fields; build() makes the item. The type defaults to LOCAL.
     */
    public static class AudioItemBuilder {
        public String url;
        public String title;
        public String description;
        public AudioItemType type = AudioItemType.LOCAL;

        public AudioItem build() {
            return new AudioItem(url, title, description, null, null, null, type);
        }
    }
}
