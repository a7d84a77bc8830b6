package com.elnomex.snoring.sounds.effects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Bundled tracks name a file in the app's assets, local tracks a file
 * path, and remote tracks and live streams a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * One shared instance; empty() always returns it.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.ASSET;

    /**
     * Track types as they are named in the track types array.
     */
    public enum Type {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote files and live streams come over the network; only those can be downloaded.
     */
    public boolean isDownloadable() {
        // ASSET and FILE tracks are never downloadable.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /**
     * A URL means something to the person a track is shared with; an asset name or a local path
     * does not.
     */
    public boolean shouldShareUri() {
        return isDownloadable();
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/b/" and "http://a/b" compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Unlike equals, this ignores case, surrounding spaces, trailing slashes and every field
        // but the URI. A null URI never matches.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return EqualsUtil.equal(title, other.title) && EqualsUtil.equal(description, other.description)
                && EqualsUtil.equal(uri, other.uri) && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(album, other.album) && EqualsUtil.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed; items that are equal share a URI, so they hash alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by name, so valueOf on read needs the same enum names.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads take title, description
            // and uri in the order written; the type is set afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // An unknown name makes valueOf throw.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
