/*
 * Pins three DateUtil rules. changeUtcToBeijing turns an ISO UTC instant into local text eight
 * hours later, and isStsExpired compares that text with now and treats null as expired.
 * getDiff2FormToday gives the whole days from a formatted date to today, or -1 when the text does
 * not parse.
 */
package caltevex.velrabex.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The time rules the OSS upload (STS expiry) and the video cleanup (age of an order) rest on.
 */
public class DateUtilTest {

    @Test
    public void stsExpiryIsReadInBeijingTime() {
        assertEquals("2024-01-01 20:30:00", DateUtil.changeUtcToBeijing("2024-01-01T12:30:00Z"));
        assertTrue(DateUtil.isStsExpired(DateUtil.changeUtcToBeijing("2020-01-01T00:00:00Z")));
        assertFalse(DateUtil.isStsExpired(DateUtil.changeUtcToBeijing("2999-01-01T00:00:00Z")));
        assertTrue(DateUtil.isStsExpired(null));
    }

    @Test
    public void orderAgeInDaysFromItsIdPrefix() {
        String threeDaysAgo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 60_000));
        assertEquals(3, DateUtil.getDiff2FormToday(threeDaysAgo, "yyyyMMddHHmmss"));
        assertEquals(-1, DateUtil.getDiff2FormToday("not-a-date", "yyyyMMddHHmmss"));
    }
}
