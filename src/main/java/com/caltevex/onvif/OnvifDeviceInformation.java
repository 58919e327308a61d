/*
 * Builds the GetDeviceInformation request body and reads the manufacturer and model out of the
 * reply using a namespace-aware pull parser. Because the parser is namespace-aware, getName
 * returns local names, so a prefixed Manufacturer element still matches.
 */
package com.caltevex.onvif;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * GetDeviceInformation request of the ONVIF device service and the fields of its reply.
 */
public final class OnvifDeviceInformation {
    private String manufacturer;
    private String model;

    public static String getDeviceInformationCommand() {
        // Only the body element is built here; OnvifDevice.soap wraps it in the SOAP envelope.
        return "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
    }

    /**
     * Returns null when the reply holds no GetDeviceInformationResponse (e.g. a SOAP fault).
     */
    public static OnvifDeviceInformation parseDeviceInformationXML(String xmlString) {
        OnvifDeviceInformation information = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    // The result object is created only when the response element appears. Tags
                    // before it are skipped, so a reply without that element returns null.
                    if ("GetDeviceInformationResponse".equals(name)) {
                        information = new OnvifDeviceInformation();
                    } else if (information != null) {
                        // Moves to the element's content and reads its text. For an empty element
                        // the next event is the end tag, whose text is null. Children other than
                        // Manufacturer and Model are read and then dropped.
                        xpp.next();
                        String text = xpp.getText();
                        if ("Manufacturer".equals(name)) information.manufacturer = text;
                        else if ("Model".equals(name)) information.model = text;
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse error, whatever was built so far is returned: null, or an object with
            // only some fields set.
            e.printStackTrace();
        }
        return information;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }
}
