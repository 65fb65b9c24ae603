/*
 * Turns any value into a string and a string back again.
 */
package hr.alralor.pay2.util;

public interface InputResolver {

    public <T> String encode(T input);

    public String decode(String input);

}
