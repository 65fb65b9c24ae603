package hr.alralor.pay2.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Success response object after request for delete Payment Method.
 */
public class DeletePaymentMethodSuccess {
    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Null when the response had no "status" key.
     */
    public String getStatus() {
        return status;
    }
}
