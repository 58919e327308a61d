/*
 * Unchecked exception that carries only a message, used for camera state errors.
 */
package com.dalvanix.uvc.state;

/**
 * Camera state exception
 */
public class CameraStateException extends RuntimeException{

    public CameraStateException(String message) {
        super(message);
    }

}
