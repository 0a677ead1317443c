/*
 * Gives the current moment as a Date or LocalDate through one shared instance, and maps a Date to
 * its calendar day.
 */
package org.bravibex.tm.plugin.licensevalidator.service.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateHelper {

    public static final DateHelper INSTANCE = new DateHelper();

    private DateHelper() {
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public LocalDate getCurrentLocalDate() {
        return LocalDate.now();
    }

    public LocalDate convertDateToLocalDate(Date date) {
        // The day depends on the JVM default zone, so it can differ between machines; a null date
        // throws NullPointerException.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
