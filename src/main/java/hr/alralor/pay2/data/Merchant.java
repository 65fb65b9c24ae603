/*
 * Holds five merchant credential strings and can be passed between Android components as a
 * Parcelable. The public constructor checks every value with Objects.requireNonNull, and the
 * fields are final, so an instance does not change after construction. writeToParcel and the
 * protected Parcel constructor must handle the fields in the same order, merchantId through
 * clientSecret, because a Parcel returns strings by position, not by name.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.alralor.pay2.util.Objects;

/**
 * Parameter object with Merchant credentials, to be used within Pay2Sdk and to be provided from merchant app
 */
public final class Merchant implements Parcelable{
    private final String merchantId;

    private final String authenticationToken;

    private final String authenticityToken;

    private final String merchantKey;

    private final String clientSecret;

    /**
     * Sdk object that represents the Merchant, providing Merchant credentials.
     * None of the credentials may be null.
     */
    public Merchant(String merchantId, String authenticationToken, String authenticityToken, String merchantKey, String clientSecret) {
        this.merchantId = Objects.requireNonNull(merchantId);
        this.authenticationToken = Objects.requireNonNull(authenticationToken);
        this.authenticityToken = Objects.requireNonNull(authenticityToken);
        this.merchantKey = Objects.requireNonNull(merchantKey);
        this.clientSecret = Objects.requireNonNull(clientSecret);
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String getAuthenticityToken() {
        return authenticityToken;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.merchantId);
        dest.writeString(this.authenticationToken);
        dest.writeString(this.authenticityToken);
        dest.writeString(this.merchantKey);
        dest.writeString(this.clientSecret);
    }

    /**
     * Rebuilds an instance from a Parcel without the requireNonNull checks of the public
     * constructor, so each field takes whatever writeToParcel stored. A new field has to be added
     * at the same position in both methods.
     */
    protected Merchant(Parcel in) {
        this.merchantId = in.readString();
        this.authenticationToken = in.readString();
        this.authenticityToken = in.readString();
        this.merchantKey = in.readString();
        this.clientSecret = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to recreate a Merchant from a Parcel. It
     * delegates to the protected constructor.
     */
    public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel source) {
            return new Merchant(source);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };
}
