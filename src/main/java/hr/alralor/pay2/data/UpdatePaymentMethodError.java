/*
 * Gson model of the gateway's error reply to updating a payment method: a status, a message and a
 * list of error strings. Of these, only the message can be read back, through getMessage.
 */
package hr.alralor.pay2.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error response object after request for update Payment Method.
 */
public class UpdatePaymentMethodError {
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("errors")
    private List<String> errors;

    public UpdatePaymentMethodError(String status, String message, List<String> errors) {
        this.status = status;
        this.message = message;
        this.errors = errors;
    }

    public String getMessage() {
        return message;
    }
}
