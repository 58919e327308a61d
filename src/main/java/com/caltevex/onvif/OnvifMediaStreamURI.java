/*
 * Builds the ONVIF media ver20 GetStreamUri request body for one profile, asking for an RTSP
 * stream, and extracts the stream URI from the response XML.
 */
package com.caltevex.onvif;

import java.io.IOException;
import java.io.StringReader;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class OnvifMediaStreamURI {
    public static String getStreamURICommand(OnvifMediaProfiles.MediaProfile profile) {
        // The protocol is fixed to RTSP; no SOAP envelope is added here.
        return "<GetStreamUri xmlns=\"http://www.onvif.org/ver20/media/wsdl\">" + "<ProfileToken>" + profile.getToken()  + "</ProfileToken>" + "<Protocol>RTSP</Protocol>" + "</GetStreamUri>";
    }

    /**
     * Scans parser events until the first start tag whose local name is Uri; parsing is
     * namespace-aware, so prefixes are ignored. It then steps once to the element's text and
     * stops. Returns "" when no Uri element is found, or when an XmlPullParserException or
     * IOException is caught.
     */
    public static String parseStreamURIXML(String xmlString) {
        String streamURI = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));
            int eventType = xpp.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && Objects.equals(xpp.getName(), "Uri")) {
                    xpp.next();
                    streamURI = xpp.getText();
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

        return streamURI;
    }
}
