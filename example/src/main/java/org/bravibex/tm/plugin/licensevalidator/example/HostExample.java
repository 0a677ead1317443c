/*
 * Runs the licence checks the way a host application would at start-up. It builds a Spring context
 * holding an H2 user store and both validation services. It then decodes the licence file named by
 * the first argument and prints its status, validity, summary and whether the plugin named by the
 * second argument is enabled. The gating checks run in order inside one try, so the first refusal
 * skips the rest and is printed.
 */
package org.bravibex.tm.plugin.licensevalidator.example;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.licensevalidator.dto.LicenseInfo;
import org.bravibex.tm.plugin.licensevalidator.exception.SquashLicenseValidatorException;
import org.bravibex.tm.plugin.licensevalidator.service.ExternalPluginValidationService;
import org.bravibex.tm.plugin.licensevalidator.service.ValidationService;
import org.bravibex.tm.plugin.licensevalidator.service.impl.ExternalPluginValidationServiceImpl;
import org.bravibex.tm.plugin.licensevalidator.service.impl.ValidationServiceImpl;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the host application: its Spring context and its user store (an in-memory H2
 * database with a few users). It checks the licence file and plugin named on the command line
 * as a host does at start.
 */
public class HostExample {

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The supplier runs while the context is refreshed, so the user table exists before any
        // service counts users; ValidationServiceImpl receives this bean through its injected
        // setter.
        context.registerBean(DataSource.class, HostExample::hostUserStore);
        context.registerBean("externalPluginValidationService", ExternalPluginValidationServiceImpl.class);
        context.registerBean("validationService", ValidationServiceImpl.class);
        context.refresh();
        // Fetched by name: ValidationServiceImpl extends ExternalPluginValidationServiceImpl, so
        // two beans match this interface and a lookup by type alone would not be unique.
        ExternalPluginValidationService external = context.getBean("externalPluginValidationService", ExternalPluginValidationService.class);
        ValidationService validation = context.getBean(ValidationService.class);
        // With fewer than two arguments this throws ArrayIndexOutOfBoundsException before any
        // licence is read.
        String plugin = args[1];

        License license = validation.validateLicense(validation.readLicenseFile(args[0]));
        System.out.println("Licence status: " + license.getValidationStatus());
        boolean valid = validation.isValidLicense(license);
        System.out.println("Valid licence: " + valid);
        LicenseInfo info = validation.getLicenseInfo(license);
        System.out.println("Summary: max users " + info.getMaxUsers() + ", expires " + info.getExpirationDate()
                + ", plugins " + info.getLicensePlugins() + ", valid " + info.isValidLicense());
        System.out.println("Plugin " + plugin + " enabled: " + validation.isPluginEnabled(license, plugin));

        try {
            // The tests expect the shut-down path to close the context and throw
            // SquashLicenseValidatorException, so an invalid licence ends in the catch below and
            // the later checks never run.
            if (!valid) {
                validation.shutDownApp();
            }
            validation.validateLicenseForPlugin(license, plugin);
            validation.checkTotalActivatedUsers(license);
            external.checkLicenseTypeIsUltimate(license);
            System.out.println("Licence accepted.");
        } catch (LicenseSecurityException | SquashLicenseValidatorException e) {
            System.out.println("Refused: " + e.getMessage());
        }
        // Prints false after any shut-down has closed the context.
        System.out.println("Context active: " + context.isActive());
    }

    private static DataSource hostUserStore() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
        // without it the table would vanish when this try block closes its connection.
        dataSource.setURL("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE APP_USER (ID INT PRIMARY KEY, LOGIN VARCHAR(50), ACTIVE BOOLEAN)");
            // Two of the three users are active, so the licence needs a max-users cap of at least
            // 2 to pass.
            statement.execute("INSERT INTO APP_USER VALUES (1, 'admin', TRUE), (2, 'tester', TRUE), (3, 'former', FALSE)");
        } catch (SQLException e) {
            // Wrapped unchecked because the bean supplier cannot throw SQLException.
            throw new IllegalStateException(e);
        }
        return dataSource;
    }
}
