/*
 * Builds an ONVIF device SetSystemDateAndTime request body that sets the clock manually from this
 * device's current calendar, and offers a pull-parser scan of response XML.
 */
package com.caltevex.onvif;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class OnvifSetSystemDateAndTime {
    /**
     * Calendar.getInstance() uses the default time zone. Its local field values are written into
     * UTCDateTime, with a fixed TZ string and daylight saving off.
     */
    public static String setSystemDateAndTime() {
        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH counts from 0, hence the +1: March gives 2 and is sent as 3. Numbers are
        // not zero-padded, so 09:05:07 is sent as Hour 9, Minute 5, Second 7.
        return "<SetSystemDateAndTime xmlns=\"http://www.onvif.org/ver10/device/wsdl\">"
                + "<DateTimeType>Manual</DateTimeType>"
                + "<DaylightSavings>false</DaylightSavings>"
                + "<TimeZone>\n"
                + "<TZ xmlns=\"http://www.onvif.org/ver10/schema\">CST-0:00:00</TZ>\n"
                + "</TimeZone>"
                + "<UTCDateTime>\n"
                + "<Date xmlns=\"http://www.onvif.org/ver10/schema\">\n"
                    + "<Year>" + calendar.get(Calendar.YEAR) + "</Year>\n"
                    + "<Month>" + (calendar.get(Calendar.MONTH) + 1) + "</Month>\n"
                    + "<Day>" + calendar.get(Calendar.DAY_OF_MONTH) + "</Day>\n"
                + "</Date>\n"
                + "<Time xmlns=\"http://www.onvif.org/ver10/schema\">\n"
                    + "<Hour>" + calendar.get(Calendar.HOUR_OF_DAY) + "</Hour>\n"
                    + "<Minute>" + calendar.get(Calendar.MINUTE) + "</Minute>\n"
                    + "<Second>" + calendar.get(Calendar.SECOND) + "</Second>\n"
                + "</Time>\n"
                + "</UTCDateTime>"
                + "</SetSystemDateAndTime>";
    }

    /**
     * Returns the text after the first start tag whose local name is Uri, or "" when there is none
     * or parsing throws. No date or time element is read.
     */
    public static String parseDateAndTimeXML(String xmlString) {
        String utcTime = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && Objects.equals(xpp.getName(), "Uri")) {
                    xpp.next();
                    utcTime = xpp.getText();
                    break;
                } else {
                    eventType = xpp.next();
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return utcTime;
    }
}
