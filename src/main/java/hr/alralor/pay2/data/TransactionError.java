/*
 * Wraps a single integer error id read from the JSON key error_id and carries it across Android
 * components as a Parcelable; the parcel holds just that one int.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Deprecated
public final class TransactionError implements Parcelable {

    @Expose
    @SerializedName("error_id")
    private int errorId;

    /**
     * Only CREATOR calls this; it reads the one int that writeToParcel writes, so the two must
     * change together.
     */
    private TransactionError(Parcel in) {
        errorId = in.readInt();
    }

    public int getErrorId() {
        return errorId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransactionError> CREATOR = new Creator<TransactionError>() {
        @Override
        public TransactionError createFromParcel(Parcel in) {
            return new TransactionError(in);
        }

        @Override
        public TransactionError[] newArray(int size) {
            return new TransactionError[size];
        }
    };
}
