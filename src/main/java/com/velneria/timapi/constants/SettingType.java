/*
 * Enumerates kinds of terminal setting, covering display, tones, language and power management.
 */
package com.velneria.timapi.constants;

/**
 * setting type
 */
public enum SettingType
{
    DISPLAY_BRIGHTNESS,
    DISPLAY_CONTRAST,
    KEYPAD_TONES,
    ALERT_TONES,
    LANGUAGE,
    POWER_MANAGEMENT_MODE,
    OWN_RISK2ACTIVATION,
    
}
