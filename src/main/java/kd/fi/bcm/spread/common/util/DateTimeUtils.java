package kd.fi.bcm.spread.common.util;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Dates of rule scripts.
 */
public class DateTimeUtils {

    /**
     * A script's yyyy-MM-dd value as a date for an XDM filter; null when it is not such a date.
     */
    public static Date trans2DateFilter4BizRule(String value) {
        try {
            return value == null ? null : DateUtils.parseDateStrictly(value.trim(), "yyyy-MM-dd");
        } catch (ParseException e) {
            return null;
        }
    }
}
