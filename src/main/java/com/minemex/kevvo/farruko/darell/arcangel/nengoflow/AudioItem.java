package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. An asset track's uri is a path relative to the playlist's
 * folder in the app's assets; a remote track's or a live stream's uri is its http(s) address.
 */
public class AudioItem implements Parcelable {

    /** Where a track is played from. */
    public enum Source {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file at a remote address; it can be downloaded into the cache. */
        REMOTE,
        /** A live stream; it has no end and can't be cached. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * An item that stands for "no track": it matches no real track.
     */
    public static AudioItem empty() {
        // Its uri is empty, and matches() needs a non-empty uri, so it matches no item, itself
        // included; only isSameTrack on the same object holds.
        return new AudioItem("", "", "", Source.ASSET);
    }

    /**
     * True when both are the same entry: same address, source, title and description. Two nulls
     * are the same track; a null and an item are not.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Title and description are compared null-safely; the uri comparison is case-sensitive.
        return a.matches(b) && equal(a.title, b.title) && equal(a.description, b.description);
    }

    /**
     * True when the other item plays the same media: same address and source.
     */
    public boolean matches(AudioItem other) {
        // A null or empty uri never matches.
        return other != null && uri != null && uri.length() > 0
                && uri.equals(other.uri) && source == other.source;
    }

    /** True when the uri is a network address. */
    public boolean isRemote() {
        // Decided from the address alone, whatever the source; a REMOTE and a LIVE item can both
        // be remote.
        return uri != null && Playlist.isHttp(uri);
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /** True when the track is played over the network: a remote file or a live stream. */
    public boolean isStream() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /** Only a remote file can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Fields are read in the order writeToParcel writes them; the two must change together.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // source must not be null; it is read back with valueOf, which throws on a name the enum
        // lacks.
        dest.writeString(source.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
