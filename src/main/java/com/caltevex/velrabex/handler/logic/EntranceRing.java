package com.caltevex.velrabex.handler.logic;

import com.caltevex.yyyiotlib.serial.manager.helper.IRvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

/**
 * Helper for the RGB entrance ring (sub-id {@code 0x13} / 19 on bus 1).
 *
 * <h3>What's here</h3>
 * <ul>
 *   <li><b>Status codes</b> ({@link #STATUS_GREEN} / {@link #STATUS_RED} /
 *       {@link #STATUS_BLUE}): logical names for what the ring should signal.</li>
 *   <li><b>Board codes</b> ({@link #OFF} / {@link #RED} / {@link #GREEN} /
 *       {@link #BLUE} / {@link #YELLOW}): numeric colour values sent to the board.</li>
 *   <li>{@link #boardColorFor(int, ProcessingColor)}: translates a status code
 *       to a board code, resolving {@link #STATUS_BLUE} via the given
 *       {@link ProcessingColor}.</li>
 *   <li>{@link #show(int)}: pushes a board code to the ring LED.</li>
 * </ul>
 *
 * <h3>Wiring</h3>
 * <ul>
 *   <li>bus: 1</li>
 *   <li>sub-id: {@value #SUB_RING_LED} ({@code 0x13})</li>
 *   <li>cmd: {@value #CMD_RING_LED} ({@code 0x5A})</li>
 *   <li>payload: board code as text (see above)</li>
 * </ul>
 */
public final class EntranceRing {

    private EntranceRing() { /* no instances */ }

    // ------------------------------------------------------------------------
    // Logical STATUS codes — what the machine intends to communicate.
    // ------------------------------------------------------------------------

    /** Green status. */
    public static final int STATUS_GREEN  = 2;
    /** Red status. */
    public static final int STATUS_RED    = 4;
    /**
     * Blue status. Concrete colour depends on the current material
     * (see {@link #boardColorFor(int, ProcessingColor)}).
     */
    public static final int STATUS_BLUE   = 3;
    /** Board code: off. */
    public static final int OFF           = 0;

    // ------------------------------------------------------------------------
    // BOARD codes — what actually goes on the wire.
    // ------------------------------------------------------------------------

    /** Board code: red. */
    public static final int RED    = 1;
    /** Board code: green. */
    public static final int GREEN  = 2;
    /** Board code: blue. */
    public static final int BLUE   = 3;
    /** Board code: yellow. */
    public static final int YELLOW = 4;

    // ------------------------------------------------------------------------
    // Wiring.
    // ------------------------------------------------------------------------
    private static final int RING_1            = 1;
    /**
     * Status codes and board codes share values (2 and 3 mean green and blue in both sets) but red
     * differs: STATUS_RED is 4 while board RED is 1, so a status must go through boardColorFor
     * before show.
     */
    private static final int SUB_RING_LED      = 19;     // 0x13 on bus 1
    private static final int CMD_RING_LED      = 90;     // 0x5A

    // ------------------------------------------------------------------------
    // Status → board-code mapping.
    // ------------------------------------------------------------------------

    /**
     * What board code should be drawn for a given logical status,
     * optionally tailored to the item currently in the chute.
     *
     * @param statusCode one of {@link #STATUS_GREEN}, {@link #STATUS_RED},
     *                   {@link #STATUS_BLUE}.
     * @param color      currently loaded material — picks the shade
     *                   when {@code statusCode == STATUS_BLUE}. Pass
     *                   {@code null} to fall back to BLUE.
     * @return the board code, or {@code -1} when {@code statusCode} is
     *         unrecognised.
     */
    public static int boardColorFor(int statusCode, ProcessingColor color) {
        switch (statusCode) {
            case STATUS_GREEN:
                return GREEN;
            case STATUS_BLUE:
                // A null colour falls back to ProcessingColor.BLUE, so a caller that does not know
                // the current material still gets a valid board code instead of a
                // NullPointerException.
                ProcessingColor resolved = (color != null) ? color : ProcessingColor.BLUE;
                return resolved.ringBoardColor();
            case STATUS_RED:
                return RED;
            default:
                // An unknown status returns -1, which is not a board code; callers must check for
                // it before passing the result to show, since show forwards any int unchanged.
                return -1;
        }
    }

    // ------------------------------------------------------------------------
    // The actual ring write.
    // ------------------------------------------------------------------------

    /**
     * Light the entrance ring with the given board code.
     *
     * <p>Implementation notes:</p>
     * <ul>
     *   <li>If the helper is not an {@link RvmHelper}, the colour goes through
     *       {@code set360LedColor}, with input 1 sent as 4 (yellow).</li>
     *   <li>Otherwise a JSON command is sent on {@link
     *       RvmHelper.DeviceInterface#RECYCLE} targeting bus {@link #RING_1},
     *       sub-id {@link #SUB_RING_LED}, cmd {@link #CMD_RING_LED}.</li>
     * </ul>
     *
     * @param boardColor board code: 0 / 1 / 2 / 3 / 4.
     * @return {@code true} if the JSON command path was used, {@code false}
     *         for the {@code set360LedColor} path.
     */
    public static boolean show(int boardColor) {
        IRvmHelper rvmHelper = RvmHelper.getInstance();
        if (!(rvmHelper instanceof RvmHelper)) {
            // On the non-RvmHelper path, board code 1 (red) is sent as 4 (yellow) and every other
            // code goes through unchanged, so red never reaches set360LedColor as 1.
            rvmHelper.set360LedColor(boardColor == RED ? YELLOW : boardColor);
            return false;
        }

        RvmHelper serialHelper = (RvmHelper) rvmHelper;

        // The payload is the board code as decimal text, e.g. GREEN gives "2"; the empty string
        // fills the argument slot between sub-id and payload.
        serialHelper.sendCmdToPort(
                RvmHelper.DeviceInterface.RECYCLE,
                serialHelper.testJsonCmdStr(
                        RING_1, CMD_RING_LED, SUB_RING_LED,
                        "", "" + boardColor));
        return true;
    }
}
