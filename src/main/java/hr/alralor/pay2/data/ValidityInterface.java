package hr.alralor.pay2.data;

/**
 * Interface for checking validity
 */

public interface ValidityInterface {
    /**
     * Returns true if provided information are valid
     */
    boolean isValid();
}
