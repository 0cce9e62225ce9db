package ru.vellanix.apps.ultima.providers.itunes;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesSearchResult;

/**
 * The iTunes Search API. Only the first few results are read (the first one, or the first with
 * artwork), so few are asked for.
 */
interface ITunesApi {

    /**
     * The term is already '+'-joined, so it is sent as it is. Composer, publisher and title are
     * parameters the API ignores; null values are left out.
     */
    @GET("search?media=music&limit=5")
    Single<ITunesSearchResult> search(@Query(value = "term", encoded = true) String term,
                                      @Query("composer") String composer,
                                      @Query("publisher") String publisher,
                                      @Query("title") String title,
                                      @Query("entity") String entity,
                                      @Query("country") String country);

}
