/*
 * Null checks that return their argument, so a check can sit inside an assignment.
 */
package hr.alralor.pay2.util;

public class Objects {

    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    /**
     * The message becomes the NullPointerException's detail text, such as "pgwApi == null".
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null)
            throw new NullPointerException(message);
        return obj;
    }
}
