/*
 * Answers the host's licence questions on top of the inherited plugin checks. It turns the
 * inherited validity check's LicenseSecurityException into a boolean, tells whether a named plugin
 * is enabled and builds a LicenseInfo summary. It also compares the count of activated users in
 * the host database with the licence's cap. That count needs the DataSource set through the
 * injected setter first, and an over-cap count goes to the inherited shut-down path.
 */
package org.bravibex.tm.plugin.licensevalidator.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.LicenseText;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.licensevalidator.dto.LicenseInfo;
import org.bravibex.tm.plugin.licensevalidator.exception.SquashLicenseValidatorException;
import org.bravibex.tm.plugin.licensevalidator.service.ValidationService;
import org.bravibex.tm.plugin.licensevalidator.service.helper.ValidationHelper;

/**
 * The application's checks. Those shared with the plugins are inherited unchanged.
 */
public class ValidationServiceImpl extends ExternalPluginValidationServiceImpl implements ValidationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationServiceImpl.class);

    /** The host's user table: one row a user, ACTIVE true for an activated one. */
    private static final String COUNT_ACTIVATED_USERS = "SELECT COUNT(*) FROM APP_USER WHERE ACTIVE = ?";
    /**
     * Signed-feature keys that are licence settings rather than plugin grants, so getLicenseInfo
     * leaves them out of the plugin map.
     */
    private static final String MAX_USERS = "max-users";
    private static final String LICENSE_TYPE = "license-type";

    private ValidationHelper validationHelper = ValidationHelper.INSTANCE;

    private DataSource dataSource;

    @Override
    public void checkTotalActivatedUsers(License license) {
        int maxUsers = validationHelper.getMaxAllowedUsersInLicense(license);
        int activatedUsers;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(COUNT_ACTIVATED_USERS)) {
            // Binds true to the single parameter so only rows with ACTIVE true are counted.
            statement.setBoolean(1, true);
            try (ResultSet result = statement.executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next() need not be
                // checked.
                result.next();
                activatedUsers = result.getInt(1);
            }
        } catch (SQLException e) {
            // A database failure is reported as a validator exception instead of letting the check
            // pass.
            throw new SquashLicenseValidatorException("Error occurs while counting activated users.", e);
        }
        // Strictly greater, so a count equal to the cap passes: with two active users, a cap of 2
        // keeps running and a cap of 1 shuts down, as the tests check.
        if (activatedUsers > maxUsers) {
            LOGGER.warn("{} activated users exceed the {} allowed by your license. Shut down initialized.", activatedUsers, maxUsers);
            shutDownApp();
        }
    }

    @Override
    public LicenseInfo getLicenseInfo(@NotNull License license) {
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // An invalid license carries no text: nothing to report but its invalidity.
            return new LicenseInfo();
        }
        Map<String, Boolean> plugins = new HashMap<>();
        // Every signed feature other than the two setting keys becomes a plugin entry;
        // Boolean.valueOf maps "true" in any letter case to TRUE and anything else, such as "no",
        // to FALSE.
        licenseText.getCustomSignedFeatures().forEach((feature, value) -> {
            if (!MAX_USERS.equals(feature) && !LICENSE_TYPE.equals(feature)) {
                plugins.put(feature, Boolean.valueOf(value));
            }
        });
        return new LicenseInfo(validationHelper.getMaxAllowedUsersInLicense(license),
                licenseText.getLicenseExpireDate(), plugins, isValidLicense(license));
    }

    @Override
    public boolean isValidLicense(@NotNull License license) {
        try {
            // Only the exception matters: a normal return means valid, and the tests show an
            // expired licence still passes within 61 days of expiry.
            isLicenseValid(license);
            return true;
        } catch (LicenseSecurityException e) {
            return false;
        }
    }

    @Override
    public boolean isPluginEnabled(@NotNull License license, String plugin) {
        // Validity comes first, so a licence that grants the plugin but is past its grace period
        // still reports false.
        if (!isValidLicense(license)) {
            return false;
        }
        try {
            // A refusal comes back as LicenseSecurityException and is turned into false.
            validationHelper.isCurrentPluginAllowed(license, plugin, false);
            return true;
        } catch (LicenseSecurityException e) {
            return false;
        }
    }

    /**
     * Spring calls this when the context is refreshed; checkTotalActivatedUsers dereferences
     * dataSource, so this must run before that method.
     */
    @Inject
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

}
