/*
 * Plugs into Retrofit as a call adapter factory that delegates to RxJava's own factory and then
 * rewrites the errors of Single results. get asks the wrapped factory first and wraps any adapter
 * it returns. adapt lets that adapter build the Single, then attaches an error handler that
 * replaces the throwable with a RetrofitException. Results that are not a Single pass through
 * unchanged, so their errors keep their original types.
 */
package hr.alralor.pay2.api;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Single;
import rx.functions.Func1;

/**
 * Wraps RxJava's call adapter so that every failure reaches the subscriber as a RetrofitException:
 * an HTTP error whose body reads as an ApiErrorException becomes that, any other HTTP error the
 * HTTP kind, an I/O failure the NETWORK kind and anything else the UNEXPECTED kind.
 */
final class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {
    /**
     * All the real adapting is delegated to this factory; this class only adds error translation
     * on top of it.
     */
    private final RxJavaCallAdapterFactory original = RxJavaCallAdapterFactory.create();

    private RxErrorHandlingCallAdapterFactory() {
    }

    static RxErrorHandlingCallAdapterFactory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> wrapped = original.get(returnType, annotations, retrofit);
        // A null from the RxJava factory means it cannot handle this return type. Passing the null
        // on lets Retrofit try its other factories.
        return wrapped == null ? null : new RxCallAdapterWrapper<>(retrofit, wrapped);
    }

    /**
     * Keeps the Retrofit instance so that error bodies are converted with the same converters the
     * API uses.
     */
    private static final class RxCallAdapterWrapper<R, T> implements CallAdapter<R, Object> {
        private final Retrofit retrofit;
        private final CallAdapter<R, T> wrapped;

        @SuppressWarnings("unchecked")
        RxCallAdapterWrapper(Retrofit retrofit, CallAdapter<?, ?> wrapped) {
            this.retrofit = retrofit;
            // The unchecked cast only fixes the type parameters. responseType and adapt forward to
            // the wrapped adapter unchanged.
            this.wrapped = (CallAdapter<R, T>) wrapped;
        }

        @Override
        public Type responseType() {
            return wrapped.responseType();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object adapt(Call<R> call) {
            Object adapted = wrapped.adapt(call);
            if (adapted instanceof Single) {
                return ((Single<Object>) adapted).onErrorResumeNext(new Func1<Throwable, Single<Object>>() {
                    public Single<Object> call(Throwable throwable) {
                        // The error is replaced rather than rethrown, so subscribers see only a
                        // RetrofitException or its ApiErrorException subtype.
                        return Single.error(asRetrofitException(throwable));
                    }
                });
            }
            return adapted;
        }

        private RetrofitException asRetrofitException(Throwable throwable) {
            if (throwable instanceof HttpException) {
                HttpException httpException = (HttpException) throwable;
                try {
                    // Tries to read the error body as the API's error object. A null result or a
                    // conversion failure falls through to the plain HTTP kind below, which keeps
                    // the HttpException as its cause.
                    ApiErrorException apiError = RetrofitException.getErrorBodyAs(ApiErrorException.class,
                            httpException.response().errorBody(), retrofit);
                    if (apiError != null) return apiError;
                } catch (IOException | RuntimeException ignored) {
                    // The body is not the API's error format; report the HTTP status instead.
                }
                return new RetrofitException(httpException.getMessage(), RetrofitException.Kind.HTTP, httpException);
            }
            // Checked after HttpException, so connection failures and other I/O errors become the
            // NETWORK kind.
            if (throwable instanceof IOException) {
                return new RetrofitException(throwable.getMessage(), RetrofitException.Kind.NETWORK, throwable);
            }
            return new RetrofitException(throwable.getMessage(), RetrofitException.Kind.UNEXPECTED, throwable);
        }
    }
}
