/*
 * Turns Fresco image-pipeline loads into RxJava sources: a Single with a Palette or a ColorScheme
 * worked out from the decoded bitmap, and a Completable that finishes once an image is prefetched
 * into the bitmap memory cache. Nothing is fetched until subscription. Each subscription starts
 * its own pipeline request, closes that data source when disposed, and hands results to a private
 * subscriber that turns the pipeline callback into the emitter's success, completion or error.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.palette.graphics.Palette;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.annotations.CheckReturnValue;

import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorScheme;
import ru.vellanix.apps.ultima.screen.player.colorscheme.mediastylepalette.MediaNotificationProcessor;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.function.Function;

public final class FrescoImageHelper {

    /**
     * Supplied once in the constructor, and every request made by this helper goes through it.
     */
    private ImagePipeline mImagePipeline;

    public FrescoImageHelper(@NonNull ImagePipeline imagePipeline) {
        Assertions.throwIfNull(imagePipeline);
        mImagePipeline = imagePipeline;
    }

    @NonNull
    @CheckReturnValue
    public Single<ColorScheme> colorScheme(@NonNull final ImageRequest request, Context context) {
        // The request is checked when the Single is built, not when it is subscribed, so a null
        // request fails at once.
        Assertions.throwIfNull(request);
        return Single.create(emitter -> {
            final DataSource<CloseableReference<CloseableImage>> dataSource =
                    mImagePipeline.fetchDecodedImage(request, null);

            // Disposing the subscription closes the data source, which cancels the pipeline work
            // for that request.
            emitter.setCancellable(dataSource::close);

            final BaseBitmapDataSubscriber subscriber = new ColorSchemeImageSubscriber(emitter, context);
            // CallerThreadExecutor runs the callbacks on whatever thread the pipeline delivers on,
            // so colour extraction runs there and the Single emits on that thread unless the
            // caller switches threads.
            dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance());
        });
    }

    @NonNull
    @CheckReturnValue
    public Single<Palette> palette(@NonNull final ImageRequest request) {
        // No configurator, so the palette uses the builder's default settings.
        return palette(request, null);
    }

    @NonNull
    @CheckReturnValue
    public Single<Palette> palette(@NonNull final ImageRequest request,
                                   @Nullable final Function<Palette.Builder, Palette.Builder> paletteConfigurator) {
        Assertions.throwIfNull(request);
        return Single.create(emitter -> {
            final DataSource<CloseableReference<CloseableImage>> dataSource =
                    mImagePipeline.fetchDecodedImage(request, null);

            emitter.setCancellable(dataSource::close);

            final BaseBitmapDataSubscriber subscriber = new PaletteImageSubscriber(emitter, paletteConfigurator);
            dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance());
        });
    }

    @NonNull
    @CheckReturnValue
    public Completable prefetchImage(@NonNull final ImageRequest request) {
        Assertions.throwIfNull(request);
        return Completable.create(emitter -> {
            final DataSource<Void> dataSource;
            // A prefetch produces no value; success comes only from the data source finishing.
            dataSource = mImagePipeline.prefetchToBitmapCache(request, null);

            emitter.setCancellable(dataSource::close);

            dataSource.subscribe(new PrefetchSubscriber(emitter), CallerThreadExecutor.getInstance());
        });
    }

    /**
     * Builds a ColorScheme from the background and primary text colours read from
     * MediaNotificationProcessor, only after getPaletteSync has processed the bitmap.
     */
    private static final class ColorSchemeImageSubscriber extends BaseBitmapDataSubscriber {

        private final SingleEmitter<ColorScheme> mEmitter;
        private final Context context;

        public ColorSchemeImageSubscriber(@NonNull final SingleEmitter<ColorScheme> emitter, Context context) {
            mEmitter = emitter;
            this.context = context;
        }

        @Override
        protected void onFailureImpl(final DataSource<CloseableReference<CloseableImage>> dataSource) {
            // The failure cause reported by the pipeline becomes the Single's error.
            mEmitter.onError(dataSource.getFailureCause());
        }

        @Override
        protected void onNewResultImpl(final Bitmap bitmap) {
            // The bitmap is used only inside this callback, and any exception during colour
            // extraction becomes the Single's error instead of escaping into the pipeline's
            // callback.
            try {
                MediaNotificationProcessor mediaNotificationProcessor = new MediaNotificationProcessor(context);
                mediaNotificationProcessor.getPaletteSync(bitmap);

                ColorScheme colorScheme = new ColorScheme
                        (mediaNotificationProcessor.getBackgroundColor(), mediaNotificationProcessor.getPrimaryTextColor());

                mEmitter.onSuccess(colorScheme);
            } catch (final Throwable error) {
                mEmitter.onError(error);
            }
        }
    }

    private static final class PaletteImageSubscriber extends BaseBitmapDataSubscriber {

        private final SingleEmitter<Palette> mEmitter;
        private final Function<Palette.Builder, Palette.Builder> mPaletteConfigurator;

        public PaletteImageSubscriber(@NonNull final SingleEmitter<Palette> emitter,
                                      @Nullable final Function<Palette.Builder, Palette.Builder> paletteConfigurator) {
            mEmitter = emitter;
            mPaletteConfigurator = paletteConfigurator;
        }

        @Override
        protected void onFailureImpl(final DataSource<CloseableReference<CloseableImage>> dataSource) {
            mEmitter.onError(dataSource.getFailureCause());
        }

        @Override
        protected void onNewResultImpl(final Bitmap bitmap) {
            try {
                final Palette.Builder paletteBuilder = Palette.from(bitmap);
                // A non-null configurator may change builder settings or return another builder,
                // and generate runs on whichever builder it returns.
                final Palette.Builder configuredBuilder = (mPaletteConfigurator != null) ? mPaletteConfigurator.apply
                        (paletteBuilder) : paletteBuilder;

                mEmitter.onSuccess(configuredBuilder.generate());
            } catch (final Throwable error) {
                mEmitter.onError(error);
            }
        }
    }

    private static final class PrefetchSubscriber extends BaseDataSubscriber<Void> {

        private final CompletableEmitter mEmitter;

        public PrefetchSubscriber(@NonNull final CompletableEmitter emitter) {
            mEmitter = emitter;
        }

        @Override
        protected void onFailureImpl(final DataSource<Void> dataSource) {
            mEmitter.onError(dataSource.getFailureCause());
        }

        @Override
        protected void onNewResultImpl(final DataSource<Void> dataSource) {
            // Result callbacks that arrive before the data source is finished are ignored, so
            // completion is signalled only once the prefetch has finished.
            if (dataSource.isFinished()) {
                mEmitter.onComplete();
            }
        }
    }

}
