package com.caltevex.velrabex.utils.printer;

/**
 * Tiny markup helper for printout content.
 *
 * <p>Every line of the print content may start with a tiny attribute prefix that controls
 * <em>per-line</em> size, alignment and weight:
 *
 * <pre>
 *   Plain (default):     line text
 *   Attributed:          {size,align} line text
 * </pre>
 *
 * Inside the braces, comma- or whitespace-separated tokens set attributes:
 * <ul><li>size keywords: {@code xs}={14px}, {@code s}/{@code small}={18px}, {@code m}/{@code medium}=default {22px}, {@code lg}/{@code large}={28px}, {@code xl}={36px};</li>
 * <li>any number is taken literally as a pixel size (clamped to [{@link #MIN_SIZE_PX},{@link #MAX_SIZE_PX}]);</li>
 * <li>alignment: {@code left}/{@code center}/{@code centre}/{@code right}/{@code l}/{@code c}/{@code r};</li>
 * <li>emphasis: {@code bold}/{@code b} render the line heavy.</li></ul>
 *
 * <p>Lines without a prefix get the defaults (22px, left, normal weight). A line starting with
 * {@code {{}} is printed with a single literal opening brace. There is no auto-wrap; a rough
 * per-line character budget is available via {@link #charactersPerLine(int)}.
 */
public final class PrintoutMarkup {

    /** Default content line size in pixels. */
    public static final int DEFAULT_SIZE_PX = 22;

    /** Smallest size the markup can request. */
    public static final int MIN_SIZE_PX = 10;
    /** Largest size the markup can request. */
    public static final int MAX_SIZE_PX = 48;

    /** Width of the printable content area in pixels. */
    public static final int CONTENT_WIDTH_PX = 545;
    /** Approximate glyph advance as a fraction of one EM. */
    private static final float ADVANCE_EM = 0.60009766f;

    /** Horizontal alignment of a content line on the page. */
    public enum Align { LEFT, CENTER, RIGHT }

    private PrintoutMarkup() {
    }

    /**
     * Approximate monospace-style character count for a text block at the selected pixel size.
     */
    public static int charactersPerLine(int sizePx) {
        // Rounding can reach 0 for tiny sizes, and max(1, ...) keeps the division below from
        // failing. Example: 22px gives round(13.2) = 13px per glyph, so 545 / 13 = 41 characters.
        int advancePx = Math.max(1, Math.round(sizePx * ADVANCE_EM));
        return CONTENT_WIDTH_PX / advancePx;
    }

    /** One parsed content line: stripped text plus the render attributes, with defaults applied. */
    public static final class Line {
        public final String text;
        public final Align align;
        /** Glyph size in pixels. */
        public final int sizePx;
        public final boolean bold;

        Line(String text, Align align, int sizePx, boolean bold) {
            this.text = text;
            this.align = align;
            this.sizePx = sizePx;
            this.bold = bold;
        }

        /** True when this line carries only default attributes. */
        public boolean isPlain() {
            // A line is plain only when all three attributes equal their defaults, even if it had
            // a prefix such as "{m,l}".
            return align == Align.LEFT && sizePx == DEFAULT_SIZE_PX && !bold;
        }
    }

    /**
     * Parse one raw content line. Never throws: a missing closing brace leaves the line as plain
     * default text with the brace kept literally.
     */
    public static Line parse(String raw) {
        // A null line is treated as an empty plain line, so callers always get a Line back.
        String line = raw == null ? "" : raw;
        // An escaped opening brace prints as a literal single brace and is never interpreted as markup.
        if (line.startsWith("{{")) {
            // Only the first brace is dropped, so "{{x}" prints as "{x}" with defaults.
            return new Line(line.substring(1), Align.LEFT, DEFAULT_SIZE_PX, false);
        }
        // Only a line whose very first character is a brace can carry attributes; a brace later in
        // the text is printed as is.
        int close = line.startsWith("{") ? line.indexOf('}') : -1;
        if (close < 0) {
            return new Line(line, Align.LEFT, DEFAULT_SIZE_PX, false);
        }
        Align align = Align.LEFT;
        int size = DEFAULT_SIZE_PX;
        boolean bold = false;
        // The split can yield a leading empty token for input like "{ ,c}", which the empty check
        // below skips.
        for (String token : line.substring(1, close).split("[,\\s]+")) {
            // The default-locale toLowerCase is used, so keyword matching follows the device
            // locale.
            String t = token.trim().toLowerCase();
            if (t.isEmpty()) continue;
            switch (t) {
                case "l":
                case "left":
                    align = Align.LEFT;
                    break;
                case "c":
                case "center":
                case "centre":
                    align = Align.CENTER;
                    break;
                case "r":
                case "right":
                    align = Align.RIGHT;
                    break;
                case "b":
                case "bold":
                    bold = true;
                    break;
                case "xs":
                    size = 14;
                    break;
                case "s":
                case "small":
                    size = 18;
                    break;
                case "m":
                case "medium":
                    size = DEFAULT_SIZE_PX;
                    break;
                case "lg":
                case "large":
                    size = 28;
                    break;
                case "xl":
                    size = 36;
                    break;
                default:
                    Integer px = numberOrNull(t);
                    if (px != null) {
                        // Numbers are clamped, not rejected: "{5}" gives 10px and "{100}" gives
                        // 48px. Later tokens override earlier ones, so "{lg,20}" ends at 20px.
                        size = Math.max(MIN_SIZE_PX, Math.min(MAX_SIZE_PX, px));
                    }
                    // Unknown token is silently ignored.
                    break;
            }
        }
        // Text right after the closing brace is kept unchanged, including any leading space, so
        // "{c} Total" prints " Total".
        return new Line(line.substring(close + 1), align, size, bold);
    }

    /** Integer token without throwing. */
    private static Integer numberOrNull(String text) {
        try {
            // Integer.valueOf accepts a sign, so "-3" parses and is clamped up to the minimum
            // size.
            return Integer.valueOf(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
