package org.bravibex.tm.plugin.licensevalidator.service;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;

/**
 * License checks for external plugins. It has no user-count check, but it can require an Ultimate
 * license type.
 */
public interface ExternalPluginValidationService {

    /**
     * ExternalPluginValidationServiceImpl throws only when the expiry is more than 61 days past. A
     * license that expired more recently passes.
     */
    void checkExpirationDate(LocalDate expirationDate) throws LicenseSecurityException;

    String readLicenseFile(String path);

    void shutDownApp();

    /**
     * ExternalPluginValidationServiceImpl returns null when the public key cannot be read.
     */
    License validateLicense(final String encodedLicense);

    /**
     * Checks whether or not a plugin is allowed in the given license.
     * @throws LicenseSecurityException any sort of failure while checking the plugin's license.
     */
    void validateLicenseForPlugin(@NotNull License license, String plugin) throws LicenseSecurityException;

    /**
     * Retrieve license type.
     */
    String getLicenseType(@NotNull License license);

    /**
     * Checks whether or not license type is Ultimate.
     */
    void checkLicenseTypeIsUltimate(@NotNull License license);

}
