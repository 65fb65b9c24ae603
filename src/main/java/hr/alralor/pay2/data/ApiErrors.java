/*
 * Catalogue of numeric error codes with one factory per code that wraps a cause in an ApiError.
 * The codes run consecutively from 200000 to 200022. Every factory passes applicationError as
 * true, so isBusinessError is false for all results and definiteError stays false. Each factory
 * reads the cause's message, so a null cause fails inside the ApiError constructor with a
 * NullPointerException.
 */
package hr.alralor.pay2.data;

public class ApiErrors {
    public static final int validationError = 200000;
    public static final int unknownBusinessError = 200001;
    public static final int ipgValidationFailed = 200002;
    public static final int viewNotFoundError = 200003;
    public static final int curlError = 200004;
    public static final int unknownApiError = 200005;
    public static final int libraryNetworkError = 200006;
    public static final int libraryHttpError = 200007;
    public static final int libraryUnexpectedError = 200008;
    public static final int libraryParsingError = 200009;
    public static final int libraryUnknownError = 200010;
    public static final int libraryTimeoutError = 200011;
    public static final int transactionNotFoundProxy = 200012;
    public static final int transactionNotFoundPgw = 200013;
    public static final int apiCheckOrderIdValidationFailed = 200014;
    public static final int termUrlValidationFailed = 200015;
    public static final int notAuthorized = 200016;
    public static final int notFound = 200017;
    public static final int httpException = 200018;
    public static final int unresolvedException = 200019;
    public static final int transactionNotFoundId = 200020;
    public static final int errorLogNotFound = 200021;
    public static final int errorLogInvalidData = 200022;

    /**
     * Aliases with the same values, so validationErrorCode(t) and validationError(t) build
     * identical errors with code 200000, and likewise for the unknown business pair at 200001.
     */
    public static final int validationErrorCode = validationError;
    public static final int unknownBusinessErrorCode = unknownBusinessError;

    /**
     * Inside these bodies the bare name resolves to the int constant, not the method, because Java
     * keeps field and method names apart; this factory yields code 200000 with the cause's message
     * as error.
     */
    public static ApiError validationError(Throwable throwable) {
        return new ApiError(validationError, true, throwable);
    }

    public static ApiError unknownBusinessError(Throwable throwable) {
        return new ApiError(unknownBusinessError, true, throwable);
    }

    public static ApiError validationErrorCode(Throwable throwable) {
        return new ApiError(validationErrorCode, true, throwable);
    }

    public static ApiError unknownBusinessErrorCode(Throwable throwable) {
        return new ApiError(unknownBusinessErrorCode, true, throwable);
    }

    public static ApiError ipgValidationFailed(Throwable throwable) {
        return new ApiError(ipgValidationFailed, true, throwable);
    }

    public static ApiError viewNotFoundError(Throwable throwable) {
        return new ApiError(viewNotFoundError, true, throwable);
    }

    public static ApiError curlError(Throwable throwable) {
        return new ApiError(curlError, true, throwable);
    }

    public static ApiError unknownApiError(Throwable throwable) {
        return new ApiError(unknownApiError, true, throwable);
    }

    /**
     * For example libraryNetworkError(e) where e has message "boom" yields code 200006,
     * applicationError true, error "boom" and errorId -1.
     */
    public static ApiError libraryNetworkError(Throwable throwable) {
        return new ApiError(libraryNetworkError, true, throwable);
    }

    public static ApiError libraryHttpError(Throwable throwable) {
        return new ApiError(libraryHttpError, true, throwable);
    }

    public static ApiError libraryUnexpectedError(Throwable throwable) {
        return new ApiError(libraryUnexpectedError, true, throwable);
    }

    public static ApiError libraryParsingError(Throwable throwable) {
        return new ApiError(libraryParsingError, true, throwable);
    }

    public static ApiError libraryUnknownError(Throwable throwable) {
        return new ApiError(libraryUnknownError, true, throwable);
    }

    /**
     * Code 200011; only the code tells timeouts apart from the other library codes, since every
     * factory builds the same shape.
     */
    public static ApiError libraryTimeoutError(Throwable throwable) {
        return new ApiError(libraryTimeoutError, true, throwable);
    }

    public static ApiError transactionNotFoundProxy(Throwable throwable) {
        return new ApiError(transactionNotFoundProxy, true, throwable);
    }

    public static ApiError transactionNotFoundPgw(Throwable throwable) {
        return new ApiError(transactionNotFoundPgw, true, throwable);
    }

    public static ApiError apiCheckOrderIdValidationFailed(Throwable throwable) {
        return new ApiError(apiCheckOrderIdValidationFailed, true, throwable);
    }

    public static ApiError termUrlValidationFailed(Throwable throwable) {
        return new ApiError(termUrlValidationFailed, true, throwable);
    }

    public static ApiError notAuthorized(Throwable throwable) {
        return new ApiError(notAuthorized, true, throwable);
    }

    /**
     * notFound uses 200017, distinct from the transaction and error log not-found codes at 200012,
     * 200013, 200020 and 200021.
     */
    public static ApiError notFound(Throwable throwable) {
        return new ApiError(notFound, true, throwable);
    }

    public static ApiError httpException(Throwable throwable) {
        return new ApiError(httpException, true, throwable);
    }

    public static ApiError unresolvedException(Throwable throwable) {
        return new ApiError(unresolvedException, true, throwable);
    }

    public static ApiError transactionNotFoundId(Throwable throwable) {
        return new ApiError(transactionNotFoundId, true, throwable);
    }

    public static ApiError errorLogNotFound(Throwable throwable) {
        return new ApiError(errorLogNotFound, true, throwable);
    }

    /**
     * Highest code in the catalogue, 200022; like every factory it sets the cause, so getCause
     * returns the passed throwable.
     */
    public static ApiError errorLogInvalidData(Throwable throwable) {
        return new ApiError(errorLogInvalidData, true, throwable);
    }
}
