/*
 * An exception type carrying either one error string or a list of error strings, with both fields
 * marked @Expose for Gson; getMessage turns whichever is present into one text.
 */
package hr.alralor.pay2.api;

import com.google.gson.annotations.Expose;

import java.util.Iterator;
import java.util.List;

public final class ApiErrorException extends RetrofitException {
    @Expose
    private String error;
    @Expose
    private List<String> errors;

    private ApiErrorException(String error, List<String> errors) {
        super(error, Kind.API_ERROR_EXCEPTION, null);
        this.error = error;
        this.errors = errors;
    }

    /**
     * Built lazily and cached in error: a single error wins; otherwise each list entry is followed
     * by a newline, so entries a and b give a, newline, b, newline; with neither, a fixed fallback
     * text is used.
     */
    public String getMessage() {
        if(this.error == null) {
            if(this.errors != null) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> iterator = this.errors.iterator();

                while(iterator.hasNext()) {
                    String message = iterator.next();
                    sb.append(message);
                    sb.append('\n');
                }

                this.error = sb.toString();
            } else {
                this.error = "Unknown error occured";
            }
        }

        return this.error;
    }

    public String toString() {
        return "ApiErrorException{error='" + this.error + '\'' + ", errors=" + this.errors + '}';
    }
}
