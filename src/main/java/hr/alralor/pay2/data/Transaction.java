/*
 * Carries a transaction's id, response code, approval code and status as read from JSON by Gson,
 * and passes them between Android components as a Parcelable whose values are read through
 * getters.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Transaction implements Parcelable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("response_code")
    private String responseCode;

    @Expose
    @SerializedName("approval_code")
    private String approvalCode;

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Reads id as an int and then the three strings in the same order writeToParcel writes them;
     * any reordering in one method must be made in the other.
     */
    private Transaction(Parcel in) {
        id = in.readInt();
        responseCode = in.readString();
        approvalCode = in.readString();
        status = in.readString();
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public int getId() {
        return id;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(responseCode);
        dest.writeString(approvalCode);
        dest.writeString(status);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };


    /**
     * Builds a debug string in alphabetical field order, unlike the Parcel order; for example
     * approvalCode "A1", id 7, responseCode "00" and a null status give
     * Transaction{approvalCode='A1', id=7, responseCode='00', status='null'}.
     */
    @Override
    public String toString() {
        return "Transaction{" +
                "approvalCode='" + approvalCode + '\'' +
                ", id=" + id +
                ", responseCode='" + responseCode + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
