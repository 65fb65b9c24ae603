/*
 * Holds one order's card-payment result as read from JSON by Gson and moves it between Android
 * components as a Parcelable. Gson fills the eighteen private fields by their JSON keys, and
 * callers then read them only through getters, since no setters exist. To pass an instance in an
 * Intent or Bundle, writeToParcel writes every field in a fixed sequence and CREATOR rebuilds the
 * object through the private Parcel constructor, which reads the same sequence back.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ShowOrderResponse implements Parcelable {

    @Expose
    @SerializedName("masked_pan")
    private String maskedPan;
    @Expose
    @SerializedName("cc_type")
    private String ccType;
    @Expose
    @SerializedName("eci")
    private String eci;
    @Expose
    @SerializedName("enrolled")
    private String enrolled;
    @Expose
    @SerializedName("pares_status")
    private String paresStatus;
    /**
     * A key absent from the JSON leaves this long at 0 and each absent string field at null; the
     * Parcel round trip keeps those values, since writeString and readString both handle null.
     */
    @Expose
    @SerializedName("amount")
    private long amount;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("exchange_rate")
    private double exchangeRate;
    @Expose
    @SerializedName("number_of_installments")
    private long numberOfInstallments;
    @Expose
    @SerializedName("outgoing_amount")
    private long outgoingAmount;
    @Expose
    @SerializedName("outgoing_currency")
    private String outgoingCurrency;
    @Expose
    @SerializedName("approval_code")
    private String approvalCode;
    @Expose
    @SerializedName("reference_number")
    private String referenceNumber;
    @Expose
    @SerializedName("response_code")
    private String responseCode;
    @Expose
    @SerializedName("acq_response_code")
    private String acqResponseCode;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("acquirer")
    private String acquirer;
    @Expose
    @SerializedName("created_at")
    private String createdAt;

    /**
     * Reads fields in exactly the order and types that writeToParcel writes them; swapping any two
     * lines, or changing a readLong to a readString, shifts every later field and corrupts the
     * rebuilt object.
     */
    private ShowOrderResponse(Parcel in) {
        maskedPan = in.readString();
        ccType = in.readString();
        eci = in.readString();
        enrolled = in.readString();
        paresStatus = in.readString();
        amount = in.readLong();
        currency = in.readString();
        exchangeRate = in.readDouble();
        numberOfInstallments = in.readLong();
        outgoingAmount = in.readLong();
        outgoingCurrency = in.readString();
        approvalCode = in.readString();
        referenceNumber = in.readString();
        responseCode = in.readString();
        acqResponseCode = in.readString();
        status = in.readString();
        acquirer = in.readString();
        createdAt = in.readString();
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getCcType() {
        return ccType;
    }

    public String getEci() {
        return eci;
    }

    public String getEnrolled() {
        return enrolled;
    }

    public String getParesStatus() {
        return paresStatus;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public long getNumberOfInstallments() {
        return numberOfInstallments;
    }

    public long getOutgoingAmount() {
        return outgoingAmount;
    }

    public String getOutgoingCurrency() {
        return outgoingCurrency;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getAcqResponseCode() {
        return acqResponseCode;
    }

    public String getStatus() {
        return status;
    }

    public String getAcquirer() {
        return acquirer;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored; adding a field means adding it here and in the Parcel
     * constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(maskedPan);
        dest.writeString(ccType);
        dest.writeString(eci);
        dest.writeString(enrolled);
        dest.writeString(paresStatus);
        dest.writeLong(amount);
        dest.writeString(currency);
        dest.writeDouble(exchangeRate);
        dest.writeLong(numberOfInstallments);
        dest.writeLong(outgoingAmount);
        dest.writeString(outgoingCurrency);
        dest.writeString(approvalCode);
        dest.writeString(referenceNumber);
        dest.writeString(responseCode);
        dest.writeString(acqResponseCode);
        dest.writeString(status);
        dest.writeString(acquirer);
        dest.writeString(createdAt);
    }

    /**
     * Android finds this public static field by its exact name CREATOR when unmarshalling, so
     * renaming it breaks parcel reading.
     */
    public static final Creator<ShowOrderResponse> CREATOR = new Creator<ShowOrderResponse>() {
        @Override
        public ShowOrderResponse createFromParcel(Parcel in) {
            return new ShowOrderResponse(in);
        }

        @Override
        public ShowOrderResponse[] newArray(int size) {
            return new ShowOrderResponse[size];
        }
    };
}
