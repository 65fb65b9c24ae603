/*
 * Unchecked exception carrying an int code; equals and hashCode depend only on that code, and
 * isError compares it with a given value.
 */
package hr.alralor.pay2.data;

import hr.alralor.pay2.R;

public class WebtehErrorException extends RuntimeException {
    private int code;
    /**
     * Holds the Android resource id R.integer.exception_parsing_error, not the integer value it
     * names, so parsingError() and isError(parsingError) compare ids.
     */
    public static final int parsingError = R.integer.exception_parsing_error;

    public WebtehErrorException(int code) {
        this.code = code;
    }

    public static WebtehErrorException parsingError() {
        return new WebtehErrorException(parsingError);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebtehErrorException that = (WebtehErrorException) o;

        return code == that.code;

    }

    public boolean isError(int error){
        return this.code == error;
    }

    @Override
    public int hashCode() {
        return code;
    }
}
