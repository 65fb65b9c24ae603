/*
 * Error value that is both a Throwable and a payload Gson can read, carrying a numeric code, a
 * message and two flags; the JSON key library_error fills applicationError, and isBusinessError is
 * just its negation. ApiErrors builds instances with the package constructor, while the public one
 * sets every field explicitly.
 */
package hr.alralor.pay2.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiError extends Throwable implements ValidityInterface {
    @Expose
    @SerializedName("code")
    int code;

    @Expose
    @SerializedName("library_error")
    boolean applicationError;

    @Expose
    @SerializedName("error")
    String error;

    @Expose
    @SerializedName("definite_error")
    boolean definiteError;

    @Expose
    @SerializedName("error_id")
    int errorId = -1;

    /**
     * Gson builds through this, so a missing error_id keeps the -1 above.
     */
    ApiError() {
    }

    /**
     * Takes the message from the wrapped throwable, which must be non-null; definiteError stays
     * false and errorId stays -1.
     */
    ApiError(int code, boolean applicationError, Throwable throwable) {
        super(throwable);
        this.code = code;
        this.applicationError = applicationError;
        error = throwable.getMessage();
    }

    public ApiError(boolean applicationError, int code, boolean definiteError, String error,
                    int errorId) {
        // Passing error to super makes getMessage match getError.
        super(error);
        this.applicationError = applicationError;
        this.code = code;
        this.definiteError = definiteError;
        this.error = error;
        this.errorId = errorId;
    }

    public int getCode() {
        return code;
    }

    public boolean isApplicationError() {
        return applicationError;
    }

    public boolean isBusinessError() {
        return !applicationError;
    }

    public boolean isDefiniteError() {
        return definiteError;
    }

    public int getErrorId() {
        return errorId;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "ApiError{" +
                "applicationError=" + applicationError +
                ", code=" + code +
                ", error='" + error + '\'' +
                ", definiteError=" + definiteError +
                ", errorId=" + errorId +
                '}';
    }

    /**
     * Every ApiError counts as valid; BusinessError narrows this.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
