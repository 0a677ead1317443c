/*
 * Plain mutable holder for a license summary: a user cap, an expiration date, a map of Boolean
 * flags keyed by name, and a validity flag. It is filled either by the four-argument constructor
 * or by setters on an empty instance. Neither path copies the Date or the Map, so later changes to
 * those objects show up in what the getters return.
 */
package org.bravibex.tm.plugin.licensevalidator.dto;

import java.util.Date;
import java.util.Map;

public class LicenseInfo {

    private int maxUsers;
    private Date expirationDate;
    private Map<String, Boolean> licensePlugins;
    private boolean isValidLicense;

    public LicenseInfo() { }

    public LicenseInfo(int maxUsers, Date expirationDate, Map<String, Boolean> licensePlugins, boolean isValidLicense) {
        this.maxUsers = maxUsers;
        this.expirationDate = expirationDate;
        this.licensePlugins = licensePlugins;
        this.isValidLicense = isValidLicense;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Map<String, Boolean> getLicensePlugins() {
        return licensePlugins;
    }

    public void setLicensePlugins(Map<String, Boolean> licensePlugins) {
        this.licensePlugins = licensePlugins;
    }

    public boolean isValidLicense() {
        return isValidLicense;
    }

    public void setValidLicense(boolean validLicense) {
        isValidLicense = validLicense;
    }

}
