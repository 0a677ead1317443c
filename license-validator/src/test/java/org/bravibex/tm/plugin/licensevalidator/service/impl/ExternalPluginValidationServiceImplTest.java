/*
 * Checks ExternalPluginValidationServiceImpl inside a fresh Spring context for each test. Licences
 * are built in memory by license() with a chosen validation status, expiry and signed features, so
 * each status and date case is set directly instead of coming from decoded files.
 * ValidationServiceImplTest reuses the same helper.
 */
package org.bravibex.tm.plugin.licensevalidator.service.impl;

import static org.bravibex.tm.plugin.licensevalidator.com.license4j.ValidationStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.LicenseText;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.ValidationStatus;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.licensevalidator.exception.SquashLicenseValidatorException;
import org.bravibex.tm.plugin.licensevalidator.service.ExternalPluginValidationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ExternalPluginValidationServiceImplTest {

    private AnnotationConfigApplicationContext context;
    private ExternalPluginValidationService service;

    /**
     * A licence behind the signature check (no key pair, no signed licence) with the given status,
     * expiring in the given days (negative: days ago).
     */
    static License license(ValidationStatus status, int expiresInDays, String... featuresAndValues) {
        LicenseText text = new LicenseText();
        // Generation is set one day short of the wanted expiry and the validity period to 1, so
        // expiry lands expiresInDays from now; for 30 the generation time is 29 days ahead, for
        // -61 it is 62 days back.
        text.setLicenseGenerationDateTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiresInDays - 1));
        text.setLicenseValidityPeriod(1);
        // Arguments come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on reaching the last name.
        for (int i = 0; i < featuresAndValues.length; i += 2) {
            text.setCustomSignedFeature(featuresAndValues[i], featuresAndValues[i + 1]);
        }
        // The empty braces make an anonymous subclass of License, built with no signature data and
        // the given status.
        return new License(text, null, status) { };
    }

    @BeforeEach
    void startContext() {
        // A new context for each test, because the ultimate-type test closes it through the
        // shut-down path.
        context = new AnnotationConfigApplicationContext(ExternalPluginValidationServiceImpl.class);
        service = context.getBean(ExternalPluginValidationService.class);
    }

    @AfterEach
    void closeContext() {
        context.close();
    }

    @Test
    void readLicenseFileGivesTheContentOrNull(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("licence.lic"), "encoded licence\n".getBytes(StandardCharsets.UTF_8));
        // The trailing newline survives, so the content comes back unchanged.
        assertEquals("encoded licence\n", service.readLicenseFile(file.toString()));
        // A missing file gives null rather than an exception.
        assertNull(service.readLicenseFile(dir.resolve("missing.lic").toString()));
    }

    @Test
    void validateLicenseRefusesEveryLicenceWithThePlaceholderKey() {
        // An arbitrary string yields a licence with status LICENSE_INVALID rather than an
        // exception.
        assertEquals(LICENSE_INVALID, service.validateLicense("encoded licence").getValidationStatus());
    }

    @Test
    void validateLicenseForPluginPassesOnlyAValidLicenceThatGrantsThePlugin() {
        // Only the value "true" grants the plugin; an absent feature, "yes", an invalid status or
        // a product mismatch are all refused.
        assertDoesNotThrow(() -> service.validateLicenseForPlugin(license(LICENSE_VALID, 30, "plugin", "true"), "plugin"));
        assertDenied(license(LICENSE_VALID, 30));
        assertDenied(license(LICENSE_VALID, 30, "plugin", "yes"));
        assertDenied(license(LICENSE_INVALID, 30, "plugin", "true"));
        assertDenied(license(MISMATCH_PRODUCT_ID, 30, "plugin", "true"));
    }

    @Test
    void anExpiredLicencePassesWithinTheGracePeriodOnly() {
        // An expired licence still passes 61 days after expiry and fails at 62;
        // checkExpirationDate applies the same limit to a bare date.
        assertDoesNotThrow(() -> service.validateLicenseForPlugin(license(LICENSE_EXPIRED, -61, "plugin", "true"), "plugin"));
        assertDenied(license(LICENSE_EXPIRED, -62, "plugin", "true"));
        assertDoesNotThrow(() -> service.checkExpirationDate(LocalDate.now().minusDays(61)));
        assertThrows(LicenseSecurityException.class, () -> service.checkExpirationDate(LocalDate.now().minusDays(62)));
    }

    @Test
    void onlyAnUltimateLicenceKeepsTheApplicationRunning() {
        License ultimate = license(LICENSE_VALID, 30, "license-type", "ULTIMATE");
        assertEquals("ULTIMATE", service.getLicenseType(ultimate));
        // Only the exact upper-case "ULTIMATE" passes and leaves the context active; lower case
        // throws and closes it, and a missing type throws as well.
        service.checkLicenseTypeIsUltimate(ultimate);
        assertTrue(context.isActive());
        assertThrows(SquashLicenseValidatorException.class,
                () -> service.checkLicenseTypeIsUltimate(license(LICENSE_VALID, 30, "license-type", "ultimate")));
        assertFalse(context.isActive());
        assertThrows(SquashLicenseValidatorException.class, () -> service.checkLicenseTypeIsUltimate(license(LICENSE_VALID, 30)));
    }

    /**
     * Refusal means LicenseSecurityException from validateLicenseForPlugin for the plugin named
     * "plugin".
     */
    private void assertDenied(License license) {
        assertThrows(LicenseSecurityException.class, () -> service.validateLicenseForPlugin(license, "plugin"));
    }
}
