/*
 * Wraps a Retrofit CallAdapter that produces RxJava types, so that HTTP failures reach subscribers
 * already converted by an ApiErrorParser. The constructor classifies the declared return type
 * once, by its erased class. adapt lets the wrapped adapter build the reactive object, then
 * attaches an error handler of the matching type. That handler re-emits the error after
 * processError. Throwables other than HttpException pass through unchanged, and unrecognised
 * return types come back exactly as the delegate built them.
 */
package ru.vellanix.core.util.retrofit;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;

import ru.vellanix.core.util.Assertions;

/**
 * Обертка для адаптеров на основе {@code rxjava'}.
 *
 * Она преобразует полученные {@link Throwable} ко готовым ошибкам с помощью
 * установленных при создании {@link ApiErrorParser}.
 *
 * @param <R> тип ответа сервера на провайдер данных api
 * @param <T> возвращаемый тип адаптера
 */
final class RxCallAdapterWrapper<R, T> implements CallAdapter<R, Object> {

    /**
     * The marker for return types outside the five RxJava types; adapt has no case for it.
     */
    private static final int TYPE_UNKNOWN = -1;

    /**
     * These values only need to be distinct, since they serve as switch labels.
     */
    private static final int TYPE_OBSERVABLE = 0;
    private static final int TYPE_MAYBE = 2;
    private static final int TYPE_SINGLE = 1;
    private static final int TYPE_FLOWABLE = 3;
    private static final int TYPE_COMPLETABLE = 4;

    private final CallAdapter<R, Object> mAdapter;
    private final ApiErrorParser<?> mErrorParser;
    /**
     * Computed once, so adapt does no reflection per call.
     */
    private final int mType;

    public RxCallAdapterWrapper(Type type, CallAdapter<R, Object> adapter, ApiErrorParser<?> errorParser) {
        Assertions.throwIfNull(adapter, errorParser);
        mAdapter = adapter;
        mErrorParser = errorParser;
        mType = getType(type);
    }

    /**
     * Reduces any reflective Type to its erased class. For example, Single<List<String>> gives
     * Single.class, List<String>[] gives List[].class, and ? extends Foo gives Foo.class.
     */
    private static Class<?> getRawType(Type type) {
        if (type instanceof Class) {
            // Type is a normal class.
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            // getRawType() is declared to return Type; only a Class is accepted here.
            Type rawType = ((ParameterizedType) type).getRawType();
            if (!(rawType instanceof Class)) {
                throw new IllegalArgumentException();
            }
            return (Class<?>) rawType;
        } else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            // A zero-length array of the erased component type is created just to obtain its array
            // class.
            return Array.newInstance(getRawType(componentType), 0).getClass();
        } else if (type instanceof TypeVariable) {
            // We could use the variable's bounds, but that won't work if there are multiple. Having a raw
            // type that's more general than necessary is okay.
            return Object.class;
        } else if (type instanceof WildcardType) {
            // A wildcard resolves through its first upper bound. A bare ? has Object as that
            // bound.
            return getRawType(((WildcardType) type).getUpperBounds()[0]);
        } else {
            throw new IllegalArgumentException("Expected a Class, ParameterizedType, or GenericArrayType, but <" + type + "> is of type " + type.getClass().getName());
        }
    }

    private static int getType(Type returnType) {
        final Class<?> rawType = getRawType(returnType);
        // Matches are exact, so a declared type that is a subclass of these gets TYPE_UNKNOWN.
        if (rawType == Observable.class) {
            return TYPE_OBSERVABLE;
        } else if (rawType == Completable.class) {
            return TYPE_COMPLETABLE;
        } else if (rawType == Maybe.class) {
            return TYPE_MAYBE;
        } else if (rawType == Single.class) {
            return TYPE_SINGLE;
        } else if (rawType == Flowable.class) {
            return TYPE_FLOWABLE;
        } else {
            return TYPE_UNKNOWN;
        }
    }

    /**
     * Only HTTP status failures go to the parser, and its result replaces the original. An
     * IOException from a dropped connection, for instance, is returned as is.
     */
    private static Throwable processError(Throwable throwable, ApiErrorParser<?> errorParser) {
        if (throwable instanceof HttpException) {
            return errorParser.parseError((HttpException) throwable);
        }
        return throwable;
    }

    /**
     * Every reactive flavour is built from this error-only Observable, so all five paths share the
     * same conversion.
     */
    private Observable<T> transform(Throwable throwable) {
        return Observable.<T>error(processError(throwable, mErrorParser));
    }

    private Completable transformToCompletable(Throwable throwable) {
        // An error-only source has no elements to drop, so the Completable fails with the
        // converted error.
        return transform(throwable).ignoreElements();
    }

    private Flowable<T> transformToFlowable(Throwable throwable) {
        // No items are ever emitted, so the backpressure strategy never takes effect; only the
        // error flows.
        return transform(throwable).toFlowable(BackpressureStrategy.ERROR);
    }

    private Maybe<T> transformToMaybe(Throwable throwable) {
        // The error arrives before any completion, so the Maybe fails with it rather than
        // finishing empty.
        return transform(throwable).singleElement();
    }

    private Single<T> transformToSingle(Throwable throwable) {
        // Likewise, this gives the converted error, not a NoSuchElementException, because the
        // source never completes normally.
        return transform(throwable).singleOrError();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object adapt(final Call<R> call) {
        // The casts below depend on the delegate returning the type that mType was derived from.
        Object result = mAdapter.adapt(call);
        // TYPE_UNKNOWN matches no case, so the delegate's result is returned untouched.
        switch (mType) {
            case TYPE_COMPLETABLE : {
                final Completable completable = (Completable) result;
                result = completable.onErrorResumeNext(this::transformToCompletable);
                break;
            }
            case TYPE_FLOWABLE : {
                final Flowable<T> flowable = (Flowable<T>) result;
                result = flowable.onErrorResumeNext(this::transformToFlowable);
                break;
            }
            case TYPE_MAYBE : {
                final Maybe<T> maybe = (Maybe<T>) result;
                result = maybe.onErrorResumeNext(this::transformToMaybe);
                break;
            }
            case TYPE_SINGLE : {
                final Single<T> single = (Single<T>) result;
                result = single.onErrorResumeNext(this::transformToSingle);
                break;
            }
            case TYPE_OBSERVABLE : {
                final Observable<T> observable = (Observable<T>) result;
                result = observable.onErrorResumeNext(this::transform);
                break;
            }
        }
        return result;
    }

    @Override
    public Type responseType() {
        // The body type is passed through unchanged, so Retrofit converts the response exactly as
        // the wrapped adapter expects.
        return mAdapter.responseType();
    }

}
