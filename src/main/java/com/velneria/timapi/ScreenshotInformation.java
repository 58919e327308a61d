package com.velneria.timapi;

/** A screenshot notification of the terminal. */
public class ScreenshotInformation {
}
