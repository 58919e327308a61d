package com.torlarex.logic.fraud;

/**
 * The box of one container sighting: its position and its size.
 */
public final class ContainerReference {

    /**
     * Nothing is checked here: a negative position or a zero or negative size is stored as given.
     */
    private final int aiX;
    private final int aiY;
    private final int aiW;
    private final int aiH;

    /**
     * @param aiX x position of the box
     * @param aiY y position of the box
     * @param aiW width of the box
     * @param aiH height of the box
     */
    public ContainerReference(int aiX, int aiY, int aiW, int aiH) {
        this.aiX = aiX;
        this.aiY = aiY;
        this.aiW = aiW;
        this.aiH = aiH;
    }

    /** @return x position of the box */
    public int getAiX() {
        return aiX;
    }

    /** @return y position of the box */
    public int getAiY() {
        return aiY;
    }

    /** @return width of the box */
    public int getAiW() {
        return aiW;
    }

    /** @return height of the box */
    public int getAiH() {
        return aiH;
    }

    @Override
    public String toString() {
        // Prints position and size as "x,y WxH", e.g. a box at 120,40 of 60 by 200 gives
        // "ContainerReference[120,40 60x200]".
        return "ContainerReference[" + aiX + "," + aiY + " " + aiW + "x" + aiH + "]";
    }
}
