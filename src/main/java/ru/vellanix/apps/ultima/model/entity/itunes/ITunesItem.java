/*
 * Plain data holder for one search result: artist, collection and track ids, their names, artwork
 * URLs at three sizes, genre and a view URL. Lombok supplies getters, equality over every field
 * and toString.
 */
package ru.vellanix.apps.ultima.model.entity.itunes;

@lombok.Getter
@lombok.EqualsAndHashCode
@lombok.ToString
public final class ITunesItem {

    /**
     * Width-by-height artwork size patterns: String.format with 600 and 600 gives "600x600", and
     * the quality variant with 50 gives "600x600-50".
     */
    public static final String ARTWORK_SIZE_FORMAT = "%dx%d";
    public static final String ARTWORK_SIZE_FORMAT_QUALITY = "%dx%d-%d";
    public static final int ARTWORK_DEFAULT_QUALITY = -1;
    public static final int ARTWORK_LOW_QUALITY = 50;
    public static final int ARTWORK_MAX_QUALITY = 100;
    public static final int ARTWORK_MAX_SIZE = 100_000;

    private int artistId;
    private int collectionId;
    private int trackId;
    private String artistName;
    private String collectionName;
    private String trackName;
    private String artworkUrl30;
    private String artworkUrl60;
    private String artworkUrl100;
    private String primaryGenreName;
    private String trackViewUrl;
}
