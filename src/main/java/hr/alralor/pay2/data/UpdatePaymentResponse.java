package hr.alralor.pay2.data;

import hr.alralor.pay2.util.Objects;

/**
 * Holds either a success or an error body. The create factories guarantee exactly one is set; the
 * public constructor does not check this.
 */
public class UpdatePaymentResponse {

    private UpdatePaymentMethodSuccess successResponse;
    private UpdatePaymentMethodError errorResponse;

    public UpdatePaymentResponse(UpdatePaymentMethodSuccess successResponse,
                                 UpdatePaymentMethodError errorResponse) {
        this.successResponse = successResponse;
        this.errorResponse = errorResponse;
    }

    /**
     * @return true if a success response is present
     */
    public boolean succeded() {
        // Only the success body decides the outcome. An instance with both bodies set counts as
        // succeeded, and one with neither counts as failed.
        return this.successResponse != null;
    }

    /**
     * @return true if no success response is present
     */
    public boolean failed() {
        return !succeded();
    }

    /**
     * @return new instance of UpdatePaymentResponse
     */
    public static UpdatePaymentResponse create(UpdatePaymentMethodSuccess successResponse) {
        return new UpdatePaymentResponse(Objects.requireNonNull(successResponse, "successResponse == null"),null);
    }

    /**
     * @return new instance of UpdatePaymentResponse
     */
    public static UpdatePaymentResponse create(UpdatePaymentMethodError errorResponse) {
        return new UpdatePaymentResponse(null, Objects.requireNonNull(errorResponse, "deletePaymentMethodError == null"));
    }

    /**
     *
     * @return success entity
     */
    public UpdatePaymentMethodSuccess getSuccessResponse() {
        return successResponse;
    }

    /**
     *
     * @return error response
     */
    public UpdatePaymentMethodError getErrorResponse() {
        return errorResponse;
    }
}
