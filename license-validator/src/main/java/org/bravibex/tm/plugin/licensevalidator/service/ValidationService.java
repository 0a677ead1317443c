package org.bravibex.tm.plugin.licensevalidator.service;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.licensevalidator.dto.LicenseInfo;

/**
 * License checks for the application. On top of the plugin checks, it covers user limits and
 * builds a LicenseInfo summary.
 */
public interface ValidationService {

    void checkExpirationDate(LocalDate expirationDate) throws LicenseSecurityException;

    void checkTotalActivatedUsers(License license);

    String readLicenseFile(String path);

    void shutDownApp();

    License validateLicense(final String encodedLicense);

    /**
     * Checks whether or not a plugin is allowed in the given license.
     * @throws LicenseSecurityException any sort of failure while checking the plugin's license.
     */
    void validateLicenseForPlugin(@NotNull License license, String plugin) throws LicenseSecurityException;

    LicenseInfo getLicenseInfo(@NotNull License license);

    /**
     * Reports validity as a flag, while validateLicenseForPlugin signals failure by throwing.
     */
    boolean isValidLicense(@NotNull License license);

    boolean isPluginEnabled(@NotNull License license, String plugin);

    /**
     * Retrieve license type.
     */
    String getLicenseType(@NotNull License license);

}
