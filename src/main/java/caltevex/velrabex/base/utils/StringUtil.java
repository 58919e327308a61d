/*
 * Counts the '\n' characters in a text, so a "\r\n" break counts once and a text without breaks
 * gives 0.
 */
package caltevex.velrabex.base.utils;

/**
 * Text helpers.
 */
public class StringUtil {

    /**
     * @return how many line breaks ('\n') the text holds
     */
    public static int countNewLineInString(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }
}
