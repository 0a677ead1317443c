/*
 * Unchecked exception thrown when license validation fails and the application is being shut down.
 */
package org.bravibex.tm.plugin.licensevalidator.exception;

public class SquashLicenseValidatorException extends RuntimeException {
    public SquashLicenseValidatorException(String message) {
        super(message);
    }

    public SquashLicenseValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
