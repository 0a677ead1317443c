/*
 * Reads signed custom features from a License to get a user cap and to enforce per-plugin access.
 * It is a stateless singleton reached through INSTANCE, since the constructor is private. An
 * absent user cap becomes 0, and an absent plugin flag counts as false, which then raises
 * LicenseSecurityException.
 */
package org.bravibex.tm.plugin.licensevalidator.service.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;

public class ValidationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationHelper.class);

    public static final ValidationHelper INSTANCE = new ValidationHelper();

    private static final String MAX_USERS = "max-users";

    private ValidationHelper() {
    }

    public int getMaxAllowedUsersInLicense(License license) {
        String max = license.getLicenseText().getCustomSignedFeature(MAX_USERS);

        if (max == null) {
            LOGGER.warn("Number of authorized users is not indicated in your license file, please contact support.");
        }
        // A value that is present but not numeric, such as "ten", makes Integer.parseInt throw
        // NumberFormatException.
        return max == null ? 0 : Integer.parseInt(max);
    }

    public void isCurrentPluginAllowed(License license, String plugin, Boolean logAllowed) throws LicenseSecurityException {
        if (logAllowed) {
            LOGGER.debug("check if license valid for {} ...", plugin);
        }
        String isAllowed = license.getLicenseText().getCustomSignedFeature(plugin);
        if (isAllowed == null) {
            LOGGER.warn("{} is not indicated in your license file, please contact support.", plugin);
            isAllowed = "false";
        }

        // Boolean.valueOf is true only for "true" in any letter case, so values like "yes" or "1"
        // deny access.
        if(!Boolean.valueOf(isAllowed)) {
            throw new LicenseSecurityException("Current license does not grant access to this plugin: " + plugin);
        }
    }
}
