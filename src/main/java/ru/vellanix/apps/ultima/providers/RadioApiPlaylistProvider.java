/*
 * Both currentItem and updateLastItems fetch the same playlist endpoint through Retrofit.
 * currentItem takes the head of the list. updateLastItems pushes the whole list into a behavior
 * relay, which lastItems exposes.
 */
package ru.vellanix.apps.ultima.providers;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.retrofit.RxErrorCallAdapterFactory;

/**
 * Reads the playlist from the radio API; HTTP errors come out as {@link RadioApiException}.
 */
public final class RadioApiPlaylistProvider implements RadioPlaylistProvider {

    private final RadioApi mRadioApi;
    /**
     * The relay starts empty, so lastItems emits nothing until the first successful update, and it
     * then holds only the latest list. Fetch errors never reach the relay; they go only to the
     * Completable's subscriber.
     */
    private final BehaviorRelay<List<RadioPlaylistItem>> mLastItemsRelay = BehaviorRelay.create();

    public RadioApiPlaylistProvider(OkHttpClient httpClient, String baseUrl) {
        Assertions.throwIfNull(httpClient, baseUrl);
        // RxErrorCallAdapterFactory wraps the RxJava2 adapter and is given parseError, which turns
        // an HttpException into a RadioApiException carrying its status code.
        mRadioApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
                .addCallAdapterFactory(RxErrorCallAdapterFactory.create(RxJava2CallAdapterFactory.create(),
                        RadioApiPlaylistProvider::parseError))
                .build()
                .create(RadioApi.class);
    }

    private static RadioApiException parseError(HttpException e) {
        return new RadioApiException(e.code());
    }

    @Override
    public Maybe<RadioPlaylistItem> currentItem() {
        // The list is newest first, so index 0 is on air: [A, B] gives A. An empty list completes
        // the Maybe empty rather than failing.
        return mRadioApi.playlist()
                .flatMapMaybe(items -> items.isEmpty() ? Maybe.empty() : Maybe.just(items.get(0)));
    }

    @Override
    public Flowable<List<RadioPlaylistItem>> lastItems() {
        // With LATEST, a slow subscriber skips lists it could not take in time and gets the newest
        // one.
        return mLastItemsRelay.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public Completable updateLastItems() {
        // The relay is fed before the Completable completes. A failed fetch leaves the previous
        // list in place.
        return mRadioApi.playlist()
                .doOnSuccess(mLastItemsRelay::accept)
                .ignoreElement();
    }

}
