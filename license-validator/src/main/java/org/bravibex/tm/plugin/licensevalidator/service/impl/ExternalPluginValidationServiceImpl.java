/*
 * Validates an encoded license against a bundled public key and enforces plugin access, license
 * type and an expiry grace period. validateLicense turns the encoded text into a License, and
 * validateLicenseForPlugin then checks its validation status, the grace period and the plugin's
 * signed flag, throwing LicenseSecurityException on any failure. A license type other than
 * Ultimate makes checkLicenseTypeIsUltimate call shutDownApp. That method closes the injected
 * application context if one is set and then always throws SquashLicenseValidatorException. A
 * failure to read the key or the license file is logged and yields null instead of an exception.
 */
package org.bravibex.tm.plugin.licensevalidator.service.impl;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.LicenseValidator;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.util.FileUtils;
import org.bravibex.tm.plugin.licensevalidator.dto.LicenseType;
import org.bravibex.tm.plugin.licensevalidator.exception.SquashLicenseValidatorException;
import org.bravibex.tm.plugin.licensevalidator.service.ExternalPluginValidationService;
import org.bravibex.tm.plugin.licensevalidator.service.helper.DateHelper;

public class ExternalPluginValidationServiceImpl implements ExternalPluginValidationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalPluginValidationServiceImpl.class);

    private static final String PUBLIC_KEY = "/org/bravibex/tm/plugin/licensevalidator/squash-tm.pub";
    private static final String PRODUCT_ID = "Squash-TM";
    /**
     * Remaining days turn negative once the license has expired, and only values below -61 are
     * rejected.
     */
    private static final int TWO_MONTH_TOLERANCE_PERIOD = -61;

    private ApplicationContext appCtx;

    private DateHelper dateHelper = DateHelper.INSTANCE;

    @Override
    public License validateLicense(final String encodedLicense) {
        String publicKey = null;
        try {
            publicKey = readPublicKeyFromResources();
        } catch (IOException e) {
            LOGGER.error("Error occurs while reading Squash public key.", e);
            // Callers get null, not an exception, when the public key resource cannot be read.
            return null;
        }
        // The current date comes from the shared DateHelper, the same source checkExpirationDate
        // uses for its day count.
        return LicenseValidator.validate(encodedLicense, publicKey, PRODUCT_ID, null, null, dateHelper.getCurrentDate(), null);
    }

    @Override
    public String readLicenseFile(String path) {
        String encodedLicense = null;
        try {
            encodedLicense = FileUtils.readFile(path);
        } catch (IOException e) {
            LOGGER.error("Error occurs while reading Squash license file.", e);
        }
        // Null when the file read fails; the error is only logged.
        return encodedLicense;
    }

    /**
     * Checks whether or not a plugin is allowed in the given license.
     * @throws LicenseSecurityException any sort of failure while checking the plugin's license.
     */
    @Override
    public void validateLicenseForPlugin(@NotNull License license, String plugin) throws LicenseSecurityException {
        // Runs first, so an invalid or long-expired license throws before the plugin flag is read.
        isLicenseValid(license);
        String isAllowed = license.getLicenseText().getCustomSignedFeature(plugin);
        if (isAllowed == null) {
            LOGGER.warn("{} is not indicated in your license file, please contact support.", plugin);
            // A missing flag denies access, the same as an explicit false.
            isAllowed = "false";
        }

        // Only "true" in any letter case grants access; other text such as "yes" throws.
        if(!Boolean.valueOf(isAllowed)) {
            throw new LicenseSecurityException("Current license does not grant access to this plugin: " + plugin);
        }
    }

    /**
     * Retrieve license type.
     */
    @Override
    public String getLicenseType(@NotNull License license) {
       // Null when the license carries no license-type feature.
       return license.getLicenseText().getCustomSignedFeatures().get("license-type");
    }

    /**
     * Checks whether or not license type is Ultimate.
     */
    @Override
    public void checkLicenseTypeIsUltimate(@NotNull License license){
        // Calling equals on the constant means a missing license-type (null) also counts as not
        // Ultimate and triggers shutdown.
        if(!LicenseType.ULTIMATE.name().equals(getLicenseType(license))) {
            LOGGER.warn("You do not have an Ultimate Squash license. Shut down initialized.");
            shutDownApp();
        }
    }

    @Override
    public void checkExpirationDate(LocalDate expirationDate) throws LicenseSecurityException {
        // The count is negative once the expiration date is past. For example, an expiry 70 days
        // ago gives -70, which is below -61 and throws, while 61 days ago gives -61 and passes.
        long remainingDays = dateHelper.getCurrentLocalDate().until(expirationDate, ChronoUnit.DAYS);
        if (remainingDays < TWO_MONTH_TOLERANCE_PERIOD) {
            //License expired more than two months
            throw new LicenseSecurityException("License has expired more than two months.");
        }
    }

    @Override
    public void shutDownApp() {
        // Without an injected context there is nothing to close, but the exception below is still
        // thrown.
        if(appCtx != null) {
            ((ConfigurableApplicationContext) appCtx).close();
        }
        // Thrown unconditionally, so a call to this method never returns normally.
        throw new SquashLicenseValidatorException("The license validation has failed, shutting down...");
    }

    private String readPublicKeyFromResources() throws IOException {
        URL url = getClass().getResource(PUBLIC_KEY);
        String result = Resources.toString(url, Charsets.UTF_8);
        // Line breaks are stripped so the key reaches the validator as one continuous string.
        return result.replace("\n", "").replace("\r", "");
    }

    protected void isLicenseValid(License license) throws LicenseSecurityException {
        switch(license.getValidationStatus()) {
            case LICENSE_VALID:
                // A valid status still goes through the grace-period check; a future expiry gives
                // positive remaining days and passes.
                checkExpirationDate(dateHelper.convertDateToLocalDate(license.getLicenseText().getLicenseExpireDate()));
                break;
            case LICENSE_INVALID:
                throw new LicenseSecurityException("License file is not valid.");
            case LICENSE_EXPIRED:
                final LocalDate expiredDate = dateHelper.convertDateToLocalDate(license.getLicenseText().getLicenseExpireDate());
                LOGGER.info("License has expired since {}", expiredDate);
                // An expired license is only logged here and fails only once it is past the 61-day
                // grace period.
                checkExpirationDate(expiredDate);
                break;
            // Any other validation status is treated as a failure.
            default:
                throw new LicenseSecurityException("Errors occurs when validating the license file.");
        }
    }

    /**
     * Setter injection; until it runs, appCtx is null and shutDownApp skips closing the context.
     */
    @Inject
    public void setAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

}
