/*
 * Immutable holder of six customer fields, set once in the constructor and read through getters.
 * In the tests, an AddCardModel takes its address and card holder from it, and a builder's city
 * comes from it even when the builder was given another city.
 */
package hr.alralor.pay2.data;

/**
 * Parameter object with the customer's details that go with an order. Any of them may be null.
 */
public final class Customer {
    private final String cardHolder;
    private final String email;
    private final String address;
    private final String phoneNumber;
    private final String city;
    private final String userId;

    /**
     * Arguments are stored as given, without checks, so null fields stay null.
     */
    public Customer(String cardHolder, String email, String address, String phoneNumber, String city, String userId) {
        this.cardHolder = cardHolder;
        this.email = email;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.city = city;
        this.userId = userId;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCity() {
        return city;
    }

    public String getUserId() {
        return userId;
    }
}
