/*
 * Wraps the outcome of a delete-payment-method request as either a success object or an error
 * object. The constructor is private, and each create factory checks its argument with
 * Objects.requireNonNull and passes null for the other slot. So only one field is set, and
 * succeded and failed follow from whether the success field is non-null.
 */
package hr.alralor.pay2.data;

import hr.alralor.pay2.util.Objects;

/**
 * Wrapper class to keep both success or error response object after request for delete Payment Method.
 */
public class DeletePaymentResponse {
    private DeletePaymentMethodSuccess successResponse;
    private DeletePaymentMethodError errorResponse;

    private DeletePaymentResponse(DeletePaymentMethodSuccess successResponse, DeletePaymentMethodError errorResponse) {
        this.successResponse = successResponse;
        this.errorResponse = errorResponse;
    }

    public boolean succeded() {
        return successResponse != null;
    }

    /**
     * Always the opposite of succeded, so an instance built by create(DeletePaymentMethodError)
     * reports failed() as true.
     */
    public boolean failed() {
        return !succeded();
    }

    public static DeletePaymentResponse create(DeletePaymentMethodSuccess successResponse) {
        return new DeletePaymentResponse(Objects.requireNonNull(successResponse, "successResponse == null"), null);
    }

    public static DeletePaymentResponse create(DeletePaymentMethodError deletePaymentMethodError) {
        return new DeletePaymentResponse(null, Objects.requireNonNull(deletePaymentMethodError, "deletePaymentMethodError == null"));
    }

    public DeletePaymentMethodSuccess getSuccessResponse() {
        return successResponse;
    }

    public DeletePaymentMethodError getErrorResponse() {
        return errorResponse;
    }
}
