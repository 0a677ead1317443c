/*
 * License types, matched by name() against a license's license-type feature string.
 */
package org.bravibex.tm.plugin.licensevalidator.dto;

public enum LicenseType {
    ULTIMATE
}
