/*
 * A checked exception that carries only a detail message.
 */
package hr.alralor.pay2.util;

public class DeprecationError extends Exception {

    public DeprecationError(String detailMessage) {
        super(detailMessage);
    }
}
