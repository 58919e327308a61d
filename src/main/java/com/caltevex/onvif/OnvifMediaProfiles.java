/*
 * Builds the GetProfiles request body for either media service version and walks the reply with a
 * pull parser, pairing each profile's token attribute with the first Name element that follows it.
 * OnvifDevice sends the command and uses the first profile in the list.
 */
package com.caltevex.onvif;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * GetProfiles request of the ONVIF media service and the profiles (name and token) of its reply.
 */
public final class OnvifMediaProfiles {
    public static String getProfilesCommand(int protocolVer) {
        // A protocolVer of 10 gives the ver10 request with no arguments. Any other value gives the
        // ver20 request with Type set to All.
        return protocolVer == 10
                ? "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>"
                : "<GetProfiles xmlns=\"http://www.onvif.org/ver20/media/wsdl\"><Type>All</Type></GetProfiles>";
    }

    /**
     * Each element whose local name is Profiles gives one profile: its token attribute and the
     * text of its Name child. Parse errors end the list where they occur.
     */
    public static List<MediaProfile> parseXML(String xmlString) {
        List<MediaProfile> profiles = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));
            String token = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Matching is on local names, so a Profiles element matches whatever namespace
                // prefix it carries.
                if (eventType == XmlPullParser.START_TAG && Objects.equals(xpp.getName(), "Profiles")) {
                    // A Profiles element without a token attribute leaves token null, and that
                    // profile is skipped.
                    token = xpp.getAttributeValue(null, "token");
                } else if (eventType == XmlPullParser.START_TAG && token != null && Objects.equals(xpp.getName(), "Name")) {
                    // Example: a Profiles element with token "P1" followed by a Name element
                    // containing "main" adds MediaProfile("main", "P1").
                    xpp.next();
                    profiles.add(new MediaProfile(xpp.getText(), token));
                    // Clearing the token means later Name elements nested in the profile's
                    // configurations are ignored until the next Profiles element.
                    token = null;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse error the profiles found so far are returned.
            e.printStackTrace();
        }
        return profiles;
    }

    public static final class MediaProfile {
        private final String name;
        private final String token;

        public MediaProfile(String name, String token) {
            this.name = name;
            this.token = token;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }
    }
}
