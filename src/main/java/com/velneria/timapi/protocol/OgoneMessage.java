package com.velneria.timapi.protocol;

/**
 * Base class for all Ogone Direct request and response messages.
 */
public abstract class OgoneMessage extends OgoneContainer {

    /**
     * Initializes an <code>OgoneMessage</code> object.
     */
    public OgoneMessage() {

    }

    /**
     * Copy contructor. Subclasses copy their parameters from the other message.
     *
     * @param other The other message object.
     */
    public OgoneMessage(OgoneMessage other) {
        // Only forwards to the base copy constructor; subclasses copy their own fields.
        super(other);
    }

}
