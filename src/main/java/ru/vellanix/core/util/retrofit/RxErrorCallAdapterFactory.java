/*
 * Sits in front of another call adapter factory: each adapter the delegate offers is wrapped
 * together with the error parser. When the delegate declines a return type this factory declines
 * too, so Retrofit moves on to its next factory.
 */
package ru.vellanix.core.util.retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

import ru.vellanix.core.util.Assertions;

/**
 * Wraps the adapters of an Rx call adapter factory so that HTTP errors come out as the errors of
 * the given {@link ApiErrorParser}.
 */
public final class RxErrorCallAdapterFactory extends CallAdapter.Factory {

    private final CallAdapter.Factory mDelegate;
    private final ApiErrorParser<?> mErrorParser;

    /**
     * Private, so instances come only from create, which checks both arguments for null first.
     */
    private RxErrorCallAdapterFactory(CallAdapter.Factory delegate, ApiErrorParser<?> errorParser) {
        mDelegate = delegate;
        mErrorParser = errorParser;
    }

    public static RxErrorCallAdapterFactory create(CallAdapter.Factory delegate, ApiErrorParser<?> errorParser) {
        Assertions.throwIfNull(delegate, errorParser);
        return new RxErrorCallAdapterFactory(delegate, errorParser);
    }

    /**
     * The delegate's adapter is typed with wildcards; the cast to Object types lets the wrapper
     * pass values through without knowing their types.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        final CallAdapter<?, ?> adapter = mDelegate.get(returnType, annotations, retrofit);
        if (adapter == null) {
            return null;
        }
        return new RxCallAdapterWrapper<>(returnType, (CallAdapter<Object, Object>) adapter, mErrorParser);
    }

}
