/*
 * Applies optional rewrites to SIXML message trees, each enabled by a numbered entry in the
 * terminal settings' enabled-hack set. The constructor reads the flags once;
 * processReceivedMessage and processSendMessage then run the enabled rewrites on incoming and
 * outgoing messages in a fixed order. Each rewrite changes the given XmlNode in place and first
 * checks the node's name and attributes, leaving a message of any other kind untouched. Both entry
 * points return the node they were given.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.constants.sixml.FeatureType;
import com.velneria.timapi.protocol.constants.sixml.Function;
import com.velneria.timapi.protocol.constants.sixml.OptionType;
import com.velneria.timapi.protocol.sixml.ProtocolOption;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class SixmlMessageHacks
{
    /**
     * Kept so that a replaced feature response can receive the terminal ID.
     */
    private final TerminalSettingsImmutable settings;
    private final boolean fillEmptyCardExpiryDatesEnabled;
    private final boolean replaceFailedFeatureResponseEnabled;
    private final boolean raiseProtocolLevelEnabled;
    private final boolean escapeNonAsciiMerchantDataEnabled;
    private final boolean addAutoCommitOptionEnabled;

    public SixmlMessageHacks(TerminalSettingsImmutable settings)
    {
        this.settings = settings;

        Set<Integer> hacks = settings.getEnabledHacks();
        fillEmptyCardExpiryDatesEnabled = hacks.contains(240);
        replaceFailedFeatureResponseEnabled = hacks.contains(257);
        raiseProtocolLevelEnabled = hacks.contains(1306);
        escapeNonAsciiMerchantDataEnabled = hacks.contains(654);
        addAutoCommitOptionEnabled = hacks.contains(763);
    }

    /**
     * Replacement runs before raising, so a substituted feature list, which already sets protocol
     * level "3", passes through raiseProtocolLevel unchanged.
     */
    XmlNode processReceivedMessage(XmlNode message)
    {
        if(fillEmptyCardExpiryDatesEnabled)
            fillEmptyCardExpiryDates(message);
        if(replaceFailedFeatureResponseEnabled)
            replaceFailedFeatureResponse(message);
        if(raiseProtocolLevelEnabled)
            raiseProtocolLevel(message);
        return message;
    }

    void fillEmptyCardExpiryDates(XmlNode message)
    {
        // Fill empty CardExpiryDate attributes anywhere in the tree
        for(Map.Entry<String, String> entry : message.getAttributes().entrySet()) {
            switch(entry.getKey()) {
                case "CardExpiryDate":
                    if(entry.getValue().isEmpty()) {
                        entry.setValue("0418");
                    }
                    break;
            }
        }
        // Recurses depth-first, so elements nested at any level are covered.
        for(XmlNode node: message.getChildren()) {
            fillEmptyCardExpiryDates(node);
        }
    }

    void replaceFailedFeatureResponse(XmlNode message)
    {
        //!! Intercept a failed FeatureRequest 'Response' and replace it with a default feature list
        if(!message.getName().equals("sixml:Response"))
            return;
        // Only a failed FeatureRequest response (ResultCode other than "0") is rewritten; a
        // successful one keeps the feature list the terminal sent.
        if(message.getAttributes().get("ResultCode").equals("0"))
            return;
        if(!message.getAttributes().get("Function").equals(Function.FEATURE_REQUEST.value))
            return;

        // Clearing the children drops any error content; the message is then rebuilt as a success
        // holding a fixed Features element followed by a TerminalId element taken from settings.
        message.getAttributes().put("ResultCode", "0");
        message.getChildren().clear();
        XmlNode appData = new XmlNode("sixml:Features");
        addContentNode(appData, "sixml:Feature", "3", "FeatureType", FeatureType.SIXML_PROTOCOL_LEVEL.value);
        addContentNode(appData, "sixml:Feature", "1", "FeatureType", FeatureType.SIXML_GUIDES.value);
        addContentNode(appData, "sixml:Feature", "1", "FeatureType", FeatureType.SIXML_STATUS_FUNCTIONS.value);
        addContentNode(appData, "sixml:Feature", "263", "FeatureType", FeatureType.SIXML_ADMIN_FUNCTIONS.value);
        addContentNode(appData, "sixml:Feature", "7", "FeatureType", FeatureType.SIXML_FINANCIAL_TRANSACTIONS.value);
        addContentNode(appData, "sixml:Feature", "1", "FeatureType", FeatureType.SIXML_NON_FINANCIAL_TRANSACTIONS.value);
        addContentNode(appData, "sixml:Feature", "1", "FeatureType", FeatureType.EP2_AVAILABLE.value);
        addContentNode(appData, "sixml:Feature", "1", "FeatureType", FeatureType.HARDWARE_DISPLAY_CARDHOLDER_INSTALLED.value);
        message.getChildren().add(appData);
        addContentNode(message, "sixml:TerminalId", settings.getTerminalId());
    }

    void raiseProtocolLevel(XmlNode message)
    {
        if(!message.getName().equals("sixml:Response"))
            return;
        if(!message.getAttributes().get("Function").equals(Function.FEATURE_REQUEST.value))
            return;

        // Raise an empty or lower ProtocolLevel feature to 3
        XmlNode features = null;
        // Only the first Features child is examined, and a response without one is left as is.
        for(XmlNode node : message.getChildren()) {
            if(node.getName().equals("sixml:Features")) {
                features = node;
                break;
            }
        }
        if(features == null)
            return;
        for(XmlNode node : features.getChildren()) {
            if(node.getName().equals("sixml:Feature")) {
                if(node.getAttributes().containsKey("FeatureType") && node.getAttributes().get("FeatureType").equals(FeatureType.SIXML_PROTOCOL_LEVEL.value)) {
                    // Empty text or a level below 3 becomes "3", e.g. "2" becomes "3" while "4" is
                    // kept; the loop stops after the first raise.
                    if(node.getTextContent().isEmpty() || Integer.parseInt(node.getTextContent()) < 3) {
                        node.setTextContent("3");
                        break;
                    }
                }
            }
        }
    }

    XmlNode processSendMessage(XmlNode message)
    {
        if(escapeNonAsciiMerchantDataEnabled)
            escapeNonAsciiMerchantData(message);
        if(addAutoCommitOptionEnabled)
            addAutoCommitOption(message);
        return message;
    }

    void escapeNonAsciiMerchantData(XmlNode message)
    {
        if(!message.getName().equals("sixml:Request"))
            return;

        // Only the first MerchantOptionList of a Request is handled, and within it only options
        // whose type is AdditionalMerchantData.
        XmlNode optionList = findChild(message, "sixml:MerchantOptionList");
        if(optionList == null)
            return;
        for(XmlNode optionNode : optionList.getChildren()) {
            if(optionNode.getAttributes().containsKey("MerchantOptionType") && optionNode.getAttributes().get("MerchantOptionType").equals("AdditionalMerchantData")) {
                String text = optionNode.getTextContent();
                StringBuilder sb = new StringBuilder();
                // Iterates by code point so surrogate pairs become one numeric reference, e.g.
                // U+00E9 becomes "&#x00E9;"; ASCII passes unchanged.
                for(int i = 0; i < text.length(); ) {
                    int cp = text.codePointAt(i);
                    if(cp > 127) {
                        // %04X pads to at least four hex digits, so code points beyond U+FFFF
                        // produce more, e.g. U+1F600 becomes "&#x1F600;".
                        sb.append(String.format("&#x%04X;", cp));
                    } else {
                        sb.append((char) cp);
                    }
                    i += Character.charCount(cp);
                }
                optionNode.setTextContent(sb.toString());
            }
        }
    }

    void addAutoCommitOption(XmlNode message)
    {
        // Only Admin Login requests receive the option.
        if(!message.getName().equals("sixml:Request"))
            return;

        if(!message.getAttributes().get("FunctionGroup").equals("Admin"))
            return;

        if(!message.getAttributes().get("Function").equals("Login"))
            return;

        XmlNode pol = findChild(message, "sixml:ProtocolOptionList");

        // If an auto-commit option is already listed, the message stays unchanged, so the option
        // is never added twice.
        for(XmlNode node: pol.getChildren()) {
            if(node.getAttributes().get("OptionType").equals(OptionType.SIXML_AUTO_COMMIT.value))
                return;
        }

        ProtocolOption opt = new ProtocolOption();
        opt.setOptionType(OptionType.SIXML_AUTO_COMMIT.value);
        opt.setValue("1");
        // Appended with value "1" after the existing protocol options.
        pol.getChildren().add(opt.toXmlNode());
    }

    /**
     * Adds a child element holding the given text; the overload below also sets one attribute on
     * it.
     */
    private void addContentNode(XmlNode node, String name, String content) {
        XmlNode content_node = new XmlNode(name);
        content_node.setTextContent(content);
        node.getChildren().add(content_node);
    }

    private void addContentNode(XmlNode node, String name, String content, String attribute, String value) {
        XmlNode content_node = new XmlNode(name);
        content_node.setTextContent(content);
        content_node.getAttributes().put(attribute, value);
        node.getChildren().add(content_node);
    }

    /**
     * Returns the first direct child with that name, or null; grandchildren are not searched.
     */
    private XmlNode findChild(XmlNode parent, String name) {
        for(XmlNode node : parent.getChildren()) {
            if(node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }
}
