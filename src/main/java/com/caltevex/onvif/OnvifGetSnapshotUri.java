/*
 * Builds the ONVIF media ver20 GetSnapshotUri request body for one profile and pulls the snapshot
 * URI out of the response XML.
 */
package com.caltevex.onvif;

import java.io.IOException;
import java.io.StringReader;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class OnvifGetSnapshotUri {
    public static String getSnapShorUriCommand(OnvifMediaProfiles.MediaProfile profile) {
        // Only the body element is produced; no SOAP envelope is added here.
        return ("<GetSnapshotUri xmlns=\"http://www.onvif.org/ver20/media/wsdl\">" + "<ProfileToken>" + profile.getToken()) + "</ProfileToken>" + "</GetSnapshotUri>";

    }

    /**
     * Namespace-aware parsing makes getName return the local name, so a prefixed element such as
     * tr2:Uri matches "Uri". After the first match, one next() moves to its text. If no Uri
     * element exists or parsing fails, "" is returned.
     */
    public static String parseSnapUriXML(String xmlString) {
        String snapUri = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && Objects.equals(xpp.getName(), "Uri")) {
                    xpp.next();
                    snapUri = xpp.getText();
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

        return snapUri;
    }
}
