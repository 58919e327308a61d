package com.velneria.timapi.protocol;

/**
 * Base class for all Ogone Direct request and response messages.
 */
public abstract class SaferpayMessage extends SaferpayContainer {

    /**
     * Initializes an <code>SaferpayMessage</code> object.
     */
    public SaferpayMessage() {

    }

    /**
     * Copy contructor. Subclasses copy their parameters from the other message.
     *
     * @param other The other message object.
     */
    public SaferpayMessage(SaferpayMessage other) {
        // Only forwards to the base copy constructor; subclasses copy their own fields.
        super(other);
    }

}
