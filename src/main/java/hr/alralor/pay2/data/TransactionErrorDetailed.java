/*
 * Holds an error reply read from JSON, made of an integer code, a message under the key error and
 * a list of strings under errors, and carries all three across Android components as a Parcelable.
 * Getters expose only the code and the list.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Deprecated
public final class TransactionErrorDetailed implements Parcelable {

    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("error")
    private String error;

    @Expose
    @SerializedName("errors")
    @Deprecated
    private List<String> errors;

    private TransactionErrorDetailed(Parcel in) {
        code = in.readInt();
        error = in.readString();
        // createStringArrayList pairs with writeStringList, so a null list written by
        // writeToParcel comes back as null and an empty list comes back empty.
        errors = in.createStringArrayList();
    }

    @Deprecated
    public List<String> getErrors() {
        return errors;
    }

    public int getCode() {
        return code;
    }

    /**
     * Prints only the errors list; code and error do not appear.
     */
    @Override
    public String toString() {
        return "TransactionErrorDetailed{" +
                "errors=" + errors +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(error);
        dest.writeStringList(errors);
    }

    public static final Creator<TransactionErrorDetailed> CREATOR = new Creator<TransactionErrorDetailed>() {
        @Override
        public TransactionErrorDetailed createFromParcel(Parcel in) {
            return new TransactionErrorDetailed(in);
        }

        @Override
        public TransactionErrorDetailed[] newArray(int size) {
            return new TransactionErrorDetailed[size];
        }
    };
}
