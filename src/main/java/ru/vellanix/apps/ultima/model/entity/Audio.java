/*
 * An immutable play queue item that crosses to the player service as a Parcelable and becomes
 * MediaMetadataCompat for playback. Its parcel layout is id, artist, title, uri; writeToParcel and
 * CREATOR must keep that same order.
 */
package ru.vellanix.apps.ultima.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import ru.vellanix.apps.ultima.player.MusicContentHelper;

/**
 * An audio item of a play queue, passed to the player service in the queue extras.
 */
public final class Audio implements Parcelable {

    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            // The arguments are read in the order writeToParcel writes them. Reordering either
            // side would silently swap artist, title and uri, since all three are strings.
            return new Audio(in.readLong(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    private final long mId;
    private final String mArtist;
    private final String mTitle;
    private final String mUri;

    public Audio(long id, String artist, String title, String uri) {
        mId = id;
        mArtist = artist;
        mTitle = title;
        mUri = uri;
    }

    public long getId() {
        return mId;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Metadata of the queue item: its media id, stream uri, artist and title.
     */
    public MediaMetadataCompat getMediaMetadata() {
        // The stored id is not put in the metadata directly. The media id comes from
        // MusicContentHelper.createMediaId, which is given the whole item. The stream uri goes
        // under METADATA_KEY_MEDIA_URI.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MusicContentHelper.createMediaId(this))
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mUri)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTitle)
                .build();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mArtist);
        dest.writeString(mTitle);
        dest.writeString(mUri);
    }

}
