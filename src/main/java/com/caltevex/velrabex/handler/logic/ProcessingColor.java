/*
 * Maps each processing color to a ring board color code and a yellow-screen flag, and parses a
 * configured name into a color.
 */
package com.caltevex.velrabex.handler.logic;

/**
 * 封装业务流程中不同颜色对应底层环形灯与屏幕显示态的映射关系。
 */
public enum ProcessingColor {
    BLUE(3, false),
    YELLOW(4, true),
    RED(1, true);

    private final int ringBoardColor;
    private final boolean screenYellow;

    ProcessingColor(int ringBoardColor, boolean screenYellow) {
        this.ringBoardColor = ringBoardColor;
        this.screenYellow = screenYellow;
    }

    public int ringBoardColor() {
        return ringBoardColor;
    }

    public boolean screenYellow() {
        return screenYellow;
    }

    /**
     * Trims the setting and matches names ignoring case, so " yellow " gives YELLOW. Null or an
     * unknown name such as "green" falls back to BLUE.
     */
    public static ProcessingColor fromSetting(String setting) {
        if (setting == null) {
            return BLUE;
        }
        String trimmed = setting.trim();
        for (ProcessingColor color : values()) {
            if (color.name().equalsIgnoreCase(trimmed)) {
                return color;
            }
        }
        return BLUE;
    }
}
