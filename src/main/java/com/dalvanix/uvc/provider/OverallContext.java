/*
 * The static field stays null until it is assigned, so any read before that gets null.
 */
package com.dalvanix.uvc.provider;

import android.content.Context;

/**
 * The application context the UVC library reaches system services through; set by the
 * Application at start.
 */
public class OverallContext {
    public static Context baseContext;
}
