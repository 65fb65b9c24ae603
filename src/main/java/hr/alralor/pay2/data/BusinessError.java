/*
 * ApiError subclass that Gson fills with card and transaction details on top of the base code,
 * message and flags. isValid accepts it only when every card field arrived and it is not an
 * application error. asApiError strips it back to the base fields.
 */
package hr.alralor.pay2.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class BusinessError extends ApiError {
    @Expose
    @SerializedName("card_type")
    String cardType;

    @Expose
    @SerializedName("transaction_id")
    int transactionId = -1;

    @Expose
    @SerializedName("masked_pan")
    String maskedPan;

    @Expose
    @SerializedName("full_name")
    String fullName;

    @Expose
    @SerializedName("pm_alias")
    String pmAlias;

    /**
     * Gson builds through this, so a missing transaction_id keeps the -1 above.
     */
    BusinessError() {
    }

    /**
     * Built this way, the card fields stay null and transactionId stays -1, so isValid is false.
     */
    public BusinessError(int code, boolean applicationError, Throwable throwable) {
        super(code, applicationError, throwable);
    }

    public String getCardType() {
        return cardType;
    }

    public String getFullName() {
        return fullName;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getPmAlias() {
        return pmAlias;
    }

    public int getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "BusinessError{" +
                "applicationError=" + applicationError +
                ", code=" + code +
                ", error='" + error + '\'' +
                ", definiteError=" + definiteError +
                ", errorId=" + errorId +
                ", cardType='" + cardType + '\'' +
                ", transactionId=" + transactionId +
                ", maskedPan='" + maskedPan + '\'' +
                ", fullName='" + fullName + '\'' +
                ", pmAlias='" + pmAlias + '\'' +
                '}';
    }

    @Override
    public boolean isValid() {
        // A payload with transaction_id 5, masked_pan, full_name and card_type present and
        // library_error false passes; pmAlias is not required.
        return transactionId != -1 && maskedPan != null && fullName != null && cardType != null && isBusinessError();
    }

    /**
     * Returns a new plain ApiError; the card fields and any cause are not carried over, since that
     * constructor only passes the message to super.
     */
    public final ApiError asApiError() {
        return new ApiError(applicationError, code, definiteError, error, errorId);
    }
}
