package ru.vellanix.apps.ultima.providers;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

/**
 * The radio station's API.
 */
interface RadioApi {

    /**
     * The song on air and those played before it, newest first.
     */
    @GET("playlist")
    Single<List<RadioPlaylistItem>> playlist();

}
