/*
 * Holds a successful card transaction's details as read from JSON by Gson: ids, card and
 * cardholder data, codes, status, amount and expiry. Instances cross Android components as a
 * Parcelable, with writeToParcel writing the fourteen fields in a fixed order and CREATOR
 * rebuilding through the Parcel constructor, which reads that order back. Callers read values only
 * through getters, and toString renders every field for debugging.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class TransactionSuccess implements Parcelable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("card_type")
    private String cardType;

    @Expose
    @SerializedName("pm_alias")
    private String pmAlias;

    /**
     * The JSON key ch_email maps to this field and ch_full_name maps to fullName below, so these
     * field names differ from their keys.
     */
    @Expose
    @SerializedName("ch_email")
    private String email;

    @Expose
    @SerializedName("ch_full_name")
    private String fullName;

    @Expose
    @SerializedName("response_code")
    private String responseCode;

    @Expose
    @SerializedName("approval_code")
    private String approvalCode;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("merchant_id")
    private String merchantId;

    @Expose
    @SerializedName("masked_pan")
    private String maskedPan;

    @Expose
    @SerializedName("response_message")
    private String responseMessage;

    /**
     * Amount is a float, so Gson reads a JSON number such as 10.5 directly, and it travels through
     * the Parcel with writeFloat and readFloat.
     */
    @Expose
    @SerializedName("amount")
    private float amount;

    @Expose
    @SerializedName("expiry_date")
    private String expiryDate;

    @Expose
    @SerializedName("user_id")
    private String userId;

    /**
     * Reads an int, ten strings, a float and then two more strings, in the order writeToParcel
     * writes them; moving the float in only one method misaligns every string after it.
     */
    protected TransactionSuccess(Parcel in) {
        id = in.readInt();
        cardType = in.readString();
        pmAlias = in.readString();
        email = in.readString();
        fullName = in.readString();
        responseCode = in.readString();
        approvalCode = in.readString();
        status = in.readString();
        merchantId = in.readString();
        maskedPan = in.readString();
        responseMessage = in.readString();
        amount = in.readFloat();
        expiryDate = in.readString();
        userId = in.readString();
    }

    /**
     * The flags argument is ignored; null strings are written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(cardType);
        dest.writeString(pmAlias);
        dest.writeString(email);
        dest.writeString(fullName);
        dest.writeString(responseCode);
        dest.writeString(approvalCode);
        dest.writeString(status);
        dest.writeString(merchantId);
        dest.writeString(maskedPan);
        dest.writeString(responseMessage);
        dest.writeFloat(amount);
        dest.writeString(expiryDate);
        dest.writeString(userId);
    }

    /**
     * Android looks up this public static field by the exact name CREATOR; newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<TransactionSuccess> CREATOR = new Creator<TransactionSuccess>() {
        @Override
        public TransactionSuccess createFromParcel(Parcel in) {
            return new TransactionSuccess(in);
        }

        @Override
        public TransactionSuccess[] newArray(int size) {
            return new TransactionSuccess[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getCardType() {
        return cardType;
    }

    public String getEmail() {
        return email;
    }

    public String getPmAlias() {
        return pmAlias;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getStatus() {
        return status;
    }

    public float getAmount() {
        return amount;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Concatenates every field, with strings in single quotes so a null prints as 'null'; for
     * example an amount of 10.5 prints as amount=10.5.
     */
    @Override
    public String toString() {
        return "TransactionSuccess{" +
                "id=" + id +
                ", cardType='" + cardType + '\'' +
                ", pmAlias='" + pmAlias + '\'' +
                ", email='" + email + '\'' +
                ", fullName='" + fullName + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", approvalCode='" + approvalCode + '\'' +
                ", status='" + status + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                ", responseMessage='" + responseMessage + '\'' +
                ", amount=" + amount +
                ", expiryDate='" + expiryDate + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
