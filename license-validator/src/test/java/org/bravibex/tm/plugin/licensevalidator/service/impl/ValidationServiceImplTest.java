/*
 * Checks ValidationServiceImpl against an in-memory H2 user table holding two activated users out
 * of three. The table is registered as the DataSource bean, so the service's injected setter
 * receives it. Licences come from ExternalPluginValidationServiceImplTest.license(), so status,
 * expiry and signed features are chosen directly. The user-cap tests also check whether the
 * shut-down path closed the context.
 */
package org.bravibex.tm.plugin.licensevalidator.service.impl;

import static org.bravibex.tm.plugin.licensevalidator.com.license4j.ValidationStatus.*;
import static org.bravibex.tm.plugin.licensevalidator.service.impl.ExternalPluginValidationServiceImplTest.license;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.dto.LicenseInfo;
import org.bravibex.tm.plugin.licensevalidator.exception.SquashLicenseValidatorException;
import org.bravibex.tm.plugin.licensevalidator.service.ValidationService;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ValidationServiceImplTest {

    private AnnotationConfigApplicationContext context;
    private ValidationService service;

    /** The host's user store: two activated users and one that is not. */
    @BeforeEach
    void startContext() throws SQLException {
        JdbcDataSource hostDatabase = new JdbcDataSource();
        hostDatabase.setURL("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
        try (Connection connection = hostDatabase.getConnection(); Statement statement = connection.createStatement()) {
            // The named database outlives each test through DB_CLOSE_DELAY=-1 and is shared within
            // the JVM, so it is emptied first; otherwise CREATE TABLE would fail from the second
            // test on.
            statement.execute("DROP ALL OBJECTS");
            // Only ID and ACTIVE are needed, since the count query filters on ACTIVE alone.
            statement.execute("CREATE TABLE APP_USER (ID INT PRIMARY KEY, ACTIVE BOOLEAN)");
            statement.execute("INSERT INTO APP_USER VALUES (1, TRUE), (2, TRUE), (3, FALSE)");
        }
        context = new AnnotationConfigApplicationContext();
        // Registered before refresh, so the DataSource is in place when refresh builds the service
        // and calls its setter.
        context.registerBean(DataSource.class, () -> hostDatabase);
        context.register(ValidationServiceImpl.class);
        context.refresh();
        service = context.getBean(ValidationService.class);
    }

    @AfterEach
    void closeContext() {
        context.close();
    }

    @Test
    void isValidLicenseAcceptsValidAndRecentlyExpiredLicences() {
        assertTrue(service.isValidLicense(license(LICENSE_VALID, 30)));
        // Expiry 61 days ago is still within grace and 62 days ago is not; a string passed through
        // validateLicense is invalid.
        assertTrue(service.isValidLicense(license(LICENSE_EXPIRED, -61)));
        assertFalse(service.isValidLicense(license(LICENSE_EXPIRED, -62)));
        assertFalse(service.isValidLicense(service.validateLicense("encoded licence")));
    }

    @Test
    void isPluginEnabledNeedsAValidLicenceThatGrantsThePlugin() {
        assertTrue(service.isPluginEnabled(license(LICENSE_VALID, 30, "plugin", "true"), "plugin"));
        // "false" grants nothing, and a licence past grace is refused even though it grants the
        // plugin.
        assertFalse(service.isPluginEnabled(license(LICENSE_VALID, 30, "plugin", "false"), "plugin"));
        assertFalse(service.isPluginEnabled(license(LICENSE_EXPIRED, -62, "plugin", "true"), "plugin"));
    }

    @Test
    void getLicenseInfoSummarisesTheLicence() {
        // Of the four signed features, max-users and license-type are settings, so only plugin
        // (TRUE) and other ("no" becomes FALSE) reach the plugin map, giving a size of 2.
        License license = license(LICENSE_VALID, 30, "max-users", "5", "license-type", "ULTIMATE", "plugin", "true", "other", "no");
        LicenseInfo info = service.getLicenseInfo(license);
        assertEquals(5, info.getMaxUsers());
        assertEquals(license.getLicenseText().getLicenseExpireDate(), info.getExpirationDate());
        assertEquals(Boolean.TRUE, info.getLicensePlugins().get("plugin"));
        assertEquals(Boolean.FALSE, info.getLicensePlugins().get("other"));
        assertEquals(2, info.getLicensePlugins().size());
        assertTrue(info.isValidLicense());
        // A licence with no text summarises as not valid.
        assertFalse(service.getLicenseInfo(service.validateLicense("encoded licence")).isValidLicense());
    }

    @Test
    void activatedUsersUpToTheCapKeepTheApplicationRunning() {
        // Two activated users against a cap of 2 is not above it, so there is no shut-down.
        service.checkTotalActivatedUsers(license(LICENSE_VALID, 30, "max-users", "2"));
        assertTrue(context.isActive());
    }

    @Test
    void activatedUsersAboveTheCapShutTheApplicationDown() {
        // Two activated users exceed a cap of 1, so the shut-down path throws and also closes the
        // context.
        assertThrows(SquashLicenseValidatorException.class,
                () -> service.checkTotalActivatedUsers(license(LICENSE_VALID, 30, "max-users", "1")));
        assertFalse(context.isActive());
    }

    @Test
    void aMissingUserCapCountsAsZero() {
        // With no max-users feature, two activated users are still over the cap, so the
        // application shuts down.
        assertThrows(SquashLicenseValidatorException.class, () -> service.checkTotalActivatedUsers(license(LICENSE_VALID, 30)));
        assertFalse(context.isActive());
    }
}
