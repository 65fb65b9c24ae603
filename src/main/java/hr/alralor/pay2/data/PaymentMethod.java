/*
 * Models one stored payment method as Gson reads it from JSON, mapping snake_case keys to private
 * fields that have getters but no setters. It can travel between Android components as a
 * Parcelable. equals and hashCode compare all nine fields, so instances match by value in
 * collections. writeToParcel and the Parcel constructor must keep the same field order.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Inner model object that represents a payment method
 */
public class PaymentMethod implements Parcelable {
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("card_type")
    private String cardType;

    @Expose
    @SerializedName("masked_pan")
    private String maskedPan;

    @Expose
    @SerializedName("year")
    private String year;

    @Expose
    @SerializedName("month")
    private String month;

    @Expose
    @SerializedName("merchant_id")
    private String merchantId;

    @Expose
    @SerializedName("expires_soon")
    private boolean expiresSoon;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getCardType() {
        return cardType;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public boolean getExpiresSoon() {
        return expiresSoon;
    }

    public String getMerchantId() {
        return merchantId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.userId);
        dest.writeString(this.cardType);
        dest.writeString(this.maskedPan);
        dest.writeString(this.year);
        dest.writeString(this.month);
        dest.writeString(this.merchantId);
        // expiresSoon is stored as a byte, 1 for true and 0 for false. The Parcel constructor
        // treats any non-zero byte as true.
        dest.writeByte(this.expiresSoon ? (byte) 1 : (byte) 0);
    }

    /**
     * Two instances are equal only when they have the same runtime class and every field matches,
     * with two nulls counting as equal. A subclass instance therefore never equals a plain
     * PaymentMethod.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentMethod that = (PaymentMethod) o;

        if (expiresSoon != that.expiresSoon) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (cardType != null ? !cardType.equals(that.cardType) : that.cardType != null)
            return false;
        if (maskedPan != null ? !maskedPan.equals(that.maskedPan) : that.maskedPan != null)
            return false;
        if (year != null ? !year.equals(that.year) : that.year != null) return false;
        if (month != null ? !month.equals(that.month) : that.month != null) return false;
        return merchantId != null ? merchantId.equals(that.merchantId) : that.merchantId == null;
    }

    /**
     * Combines the same nine fields as equals using the 31 * result + h pattern, with 0 for a null
     * field and 1 or 0 for expiresSoon. With all strings null and expiresSoon true, the result
     * stays 0 through month, becomes 1, then ends at 31 after merchantId. A field added to equals
     * must be added here too, so that equal objects keep equal hashes.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (cardType != null ? cardType.hashCode() : 0);
        result = 31 * result + (maskedPan != null ? maskedPan.hashCode() : 0);
        result = 31 * result + (year != null ? year.hashCode() : 0);
        result = 31 * result + (month != null ? month.hashCode() : 0);
        result = 31 * result + (expiresSoon ? 1 : 0);
        result = 31 * result + (merchantId != null ? merchantId.hashCode() : 0);
        return result;
    }

    /**
     * Gives Gson a no-argument constructor to create the object before it sets the fields by
     * reflection.
     */
    public PaymentMethod() {
    }

    @Override
    public String toString() {
        return "PaymentMethod{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", userId='" + userId + '\'' +
                ", cardType='" + cardType + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                ", year='" + year + '\'' +
                ", month='" + month + '\'' +
                ", expiresSoon=" + expiresSoon +
                ", merchantId='" + merchantId + '\'' +
                '}';
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them, ending with the
     * expiresSoon byte.
     */
    protected PaymentMethod(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.userId = in.readString();
        this.cardType = in.readString();
        this.maskedPan = in.readString();
        this.year = in.readString();
        this.month = in.readString();
        this.merchantId = in.readString();
        this.expiresSoon = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel source) {
            return new PaymentMethod(source);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
