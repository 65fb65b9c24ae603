/*
 * Runtime exception tagged with a Kind, plus a helper that turns an HTTP error body into a typed
 * object using whichever response converter the given Retrofit instance has registered for that
 * type.
 */
package hr.alralor.pay2.api;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

class RetrofitException extends RuntimeException {
    private final Kind kind;

    RetrofitException(String message, Kind kind, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    static <T> T getErrorBodyAs(Class<T> type, ResponseBody errorBody, Retrofit retrofit)
            throws IOException {
        // A missing body gives null without looking up a converter.
        if (errorBody == null) {
            return null;
        }
        Converter<ResponseBody, T> converter = retrofit
                .responseBodyConverter(type, new Annotation[0]);
        return converter.convert(errorBody);
    }

    public Kind getKind() {
        return kind;
    }

    enum Kind {
        NETWORK, HTTP, API_ERROR_EXCEPTION, UNEXPECTED
    }
}
