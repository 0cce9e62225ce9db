/*
 * Album art provider backed by an iTunes search. The result items are scanned for an artwork URL,
 * which is wrapped in an ArtUri that can later rebuild the URL for any requested pixel size. A
 * search with no usable artwork yields an empty Maybe rather than an error.
 */
package ru.vellanix.apps.ultima.providers.art;

import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Maybe;

import java.util.Locale;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;

import static ru.vellanix.core.util.Assertions.throwIfNull;

public final class ITunesClient implements ArtProvider {

    private final ItunesProvider mItunesProvider;

    public ITunesClient(ItunesProvider itunesProvider) {
        throwIfNull(itunesProvider);
        mItunesProvider = itunesProvider;
    }

    @Override
    public Maybe<ArtUri> getAlbumArt(String artist, String song, String album) {
        return mItunesProvider.search(artist, song, album)
                .flatMapMaybe(
                        items -> {
                            ArtUri uri = tryCreateArtUri(items);
                            // Returning empty lets callers such as the art manager try other
                            // providers instead of failing.
                            return uri == null ? Maybe.empty() : Maybe.just(uri);
                        }
                );
    }

    // Takes the first item that has any artwork, preferring its largest size.
    private static ArtUri tryCreateArtUri(ITunesItem[] items) {
        if (items.length > 0) {
            for (ITunesItem item : items) {
                // The suffix recorded with each URL must match the size token that URL contains,
                // because that text is what gets replaced to resize.
                if (!TextUtils.isEmpty(item.getArtworkUrl100())) {
                    return new ITunesArtUri(item.getArtworkUrl100(), "100x100bb");
                }
                if (!TextUtils.isEmpty(item.getArtworkUrl60())) {
                    return new ITunesArtUri(item.getArtworkUrl60(), "60x60bb");
                }
                if (!TextUtils.isEmpty(item.getArtworkUrl30())) {
                    return new ITunesArtUri(item.getArtworkUrl30(), "30x30bb");
                }
            }
        }
        return null;
    }

    private static final class ITunesArtUri implements ArtUri {
        /**
         * Requested sizes are clamped to 1..2048, so 0 becomes 1 and 5000 becomes 2048.
         */
        private static final int MIN_SIZE = 1;
        private static final int MAX_SIZE = 2048;

        private final String mArtworkUrl;
        private final String mSuffix;

        public ITunesArtUri(String artworkUrl, String suffix) {
            mArtworkUrl = artworkUrl;
            mSuffix = suffix;
        }

        // Swaps the size suffix in the artwork url for the requested size.
        private String getArtworkUrl(int size) {
            // The format receives the size twice, for width and height.
            String suffix = String.format(Locale.ENGLISH, ITunesItem.ARTWORK_SIZE_FORMAT, size, size);
            // Every occurrence of the recorded suffix is replaced; a URL lacking it comes back
            // unchanged.
            return mArtworkUrl.replace(mSuffix, suffix);
        }

        @Override
        public Uri getUri(int size) {
            if (size < MIN_SIZE) {
                size = MIN_SIZE;
            } else if (size > MAX_SIZE) {
                size = MAX_SIZE;
            }
            return Uri.parse(getArtworkUrl(size));
        }
    }
}
