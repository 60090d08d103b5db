package com.prilavia.ods;

/**
 * Thrown when a startup expectation, such as the presence or emptiness of a log or the role of
 * a binding, is not met.
 */
public class OdsExpectationNotMetException extends OdsException {
    public OdsExpectationNotMetException(Enum<?> expectation, Enum<?> expectedValue, Object unmetData,
            String message) {
        // Example: message "m" with Role expected Primary gives "m [expectation=Role,
        // expected=Primary, found=<taken role>]".
        super(message + " [expectation=" + expectation + ", expected=" + expectedValue + ", found=" + unmetData
                + "]");
    }
}
