package ru.vellanix.core.util.retrofit;

import retrofit2.HttpException;

/**
 * Turns an HTTP error of an API call into the API's own error.
 */
public interface ApiErrorParser<E extends Throwable> {

    /**
     * Receives the Retrofit exception, whose response holds the status code and error body.
     */
    E parseError(HttpException e);

}
