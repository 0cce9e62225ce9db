/*
 * Resolves album art for a track in two stages. An ArtUri is found first in an in-memory cache of
 * up to 1000 entries, or otherwise from the configured providers. That ArtUri is then asked for a
 * URI sized to the minimum screen size. The image is loaded through Fresco, from its bitmap memory
 * cache or by a full fetch and decode, then scaled into an art bitmap and an icon bitmap packed
 * into AlbumArt.
 */
package ru.vellanix.apps.ultima.providers.art;

import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import ru.vellanix.apps.ultima.utils.BitmapUtils;
import ru.vellanix.apps.ultima.utils.Utils;

import static ru.vellanix.core.util.Assertions.throwIfNull;

public final class UltimaArtManager implements ArtManager {

    /**
     * Bounds for the two scaled outputs: art fits within 800x480 and the icon within 128x128.
     */
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int MAX_ICON_WIDTH = 128;
    private static final int MAX_ICON_HEIGHT = 128;

    private static final int INDEX_ART_BITMAP = 0;
    private static final int INDEX_ICON_BITMAP = 1;

    private static final int URI_CACHE_SIZE = 1000;

    private final int mMinScreenSize;
    private ArtUriCache mUriCache = new ArtUriCache(URI_CACHE_SIZE);
    private final List<ArtProvider> mProviders = new ArrayList<>();

    public UltimaArtManager(List<ArtProvider> providers, int minScreenSize) {
        // Providers are copied, so later changes to the caller's list do not affect lookups.
        mProviders.addAll(providers);
        mMinScreenSize = minScreenSize;
    }

    @Override
    public Maybe<AlbumArt> getAlbumArt(String artist, String song, String album) {
        // Empty when no uri is found; a failed image load surfaces as an error.
        return getAlbumArtUri(artist, song, album)
                .map(uri -> uri.getUri(mMinScreenSize))
                .flatMap(uri -> getAlbumArt(uri).toMaybe());
    }

    @Override
    public Single<AlbumArt> getAlbumArt(Uri uri) {
        throwIfNull(uri);
        return getBitmaps(
                ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .build()
        ).map(
                bitmaps -> new AlbumArt(uri, bitmaps[INDEX_ART_BITMAP], bitmaps[INDEX_ICON_BITMAP])
        );
    }

    @Override
    public Maybe<ArtUri> getAlbumArtUri(String artist, String song, String album) {
        // Deferring moves the cache read to subscription time. On a miss, providers are subscribed
        // in list order without waiting for each to finish. firstElement takes the first uri
        // emitted and disposes the rest, so with synchronous providers later ones are never
        // queried. Only found uris are cached, so a miss is looked up again next time.
        return Maybe.defer(
                () -> {
                    ArtUri uri = mUriCache.getAlbumArtUri(artist, song, album);
                    return uri == null ? Maybe.empty() : Maybe.just(uri);
                }
        )
                .switchIfEmpty(
                        Observable.fromIterable(mProviders)
                                .flatMapMaybe(provider -> provider.getAlbumArt(artist, song, album))
                                .firstElement()
                                .doOnSuccess(uri -> mUriCache.putAlbumArtUri(artist, song, album, uri))
                );
    }

    // Serves from the bitmap cache when possible, otherwise fetches and decodes the image.
    private static Single<Bitmap[]> getBitmaps(final ImageRequest req) {
        return Single.create(emitter -> {
            Bitmap[] bitmaps = getBitmapsFromCache(req);
            if (bitmaps != null) {
                emitter.onSuccess(bitmaps);
            } else {
                DataSource<CloseableReference<CloseableImage>> source = Fresco
                        .getImagePipeline()
                        .fetchDecodedImage(req, null);
                BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        // Intermediate results before the source finishes are ignored; only the
                        // final bitmap is emitted.
                        if (source.isFinished()) {
                            if (bitmap == null) {
                                // A finished fetch with no bitmap becomes a
                                // NoSuchElementException.
                                emitter.onError(new NoSuchElementException());
                            } else {
                                emitter.onSuccess(scaleAndJoin(bitmap));
                            }
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        emitter.onError(dataSource.getFailureCause());
                    }
                };
                // Disposing the Single closes the data source, cancelling an unfinished fetch.
                emitter.setCancellable(source::close);
                // Callbacks run on whichever thread delivers the result, with no thread switch.
                source.subscribe(subscriber, CallerThreadExecutor.getInstance());
            }
        });
    }

    private static Bitmap[] getBitmapsFromCache(ImageRequest req) {
        DataSource<CloseableReference<CloseableImage>> cacheSource = Fresco
                .getImagePipeline()
                .fetchImageFromBitmapCache(req, null);
        Bitmap[] bitmaps = null;
        try {
            // Only the memory bitmap cache is consulted. A miss or a non-bitmap image leaves
            // bitmaps null, which makes the caller fetch.
            CloseableReference<CloseableImage> result = cacheSource.getResult();
            CloseableImage image = result == null ? null : result.get();
            if (image instanceof CloseableBitmap) {
                bitmaps = scaleAndJoin(((CloseableBitmap) image).getUnderlyingBitmap());
            }
            // The image reference is released after scaling, and the finally block closes the data
            // source even when reading fails.
            CloseableReference.closeSafely(result);
        } finally {
            cacheSource.close();
        }
        return bitmaps;
    }

    private static Bitmap[] scaleAndJoin(Bitmap bitmap) {
        return Utils.toArray(
                new Bitmap[]{
                        BitmapUtils.scaleBitmap(bitmap, MAX_ART_WIDTH, MAX_ART_HEIGHT),
                        BitmapUtils.scaleBitmap(bitmap, MAX_ICON_WIDTH, MAX_ICON_HEIGHT)
                }
        );
    }
}
