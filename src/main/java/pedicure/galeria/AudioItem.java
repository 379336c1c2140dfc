/*
 * A parcelable track record. The Builder and empty() fill in the uri, title, description and type,
 * while artist, album and year stay null unless they are set directly. normalize and isSameTrack
 * compare tracks by address only, whereas equals compares every field. The track type decides how
 * AudioService opens the track and whether it can be cached or shown.
 */
package pedicure.galeria;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it plays from, and what it is called. */
public class AudioItem implements Parcelable {

    /** Where a track plays from; the names are those of the playlist's track-type array. */
    public enum TrackType {
        /**
         * The parcel reader turns a written name back into a constant with valueOf, so renaming a
         * constant breaks parcels that carry the old name.
         */
        LIVE_STREAM, REMOTE_FILE, ASSET;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    /**
     * Gives blank text rather than nulls for the uri, title and description, and a remote-file
     * type.
     */
    public static AudioItem empty() {
        Builder builder = new Builder();
        builder.uri = "";
        builder.title = "";
        builder.description = "";
        builder.type = TrackType.REMOTE_FILE;
        return builder.build();
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote file can be kept in the audio cache; a stream never ends and an asset is local. */
    public boolean isDownloadable() {
        return source == TrackType.REMOTE_FILE;
    }

    /** A web address can be shown and shared; an asset's name means nothing outside the app. */
    public boolean isDisplayable() {
        return source != TrackType.ASSET;
    }

    /** Trims the uri, decodes its escapes and drops a trailing slash; null gives "". */
    public static String normalize(String uri) {
        if (uri == null) {
            return "";
        }
        // Uri.decode turns escapes such as %20 back into characters.
        String result = Uri.decode(uri.trim());
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Two tracks are the same when both exist and their normalized uris match, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null item or a null uri never matches, not even another null.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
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
        return EqualityUtils.areEqual(uri, other.uri) && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(artist, other.artist) && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(year, other.year) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashing by uri alone agrees with equals, since items that are equal always share a uri.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The reader below takes the fields back in this exact order, with the source last as a
        // constant name.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type;

        /**
         * Copies only the four builder fields.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.source = type;
            return item;
        }
    }
}
