/*
 * Each method takes a tag and a message, computes a limit of 2001 minus the tag length, and
 * repeatedly cuts that many leading characters off the message until it fits within the limit; the
 * remainder is not passed anywhere.
 */
package caltevex.velrabex.base.utils;

public class LogUtil {


    public static void e(String TAGS, String content) {
        int MAX_LOG_LENGTH = 2001 - TAGS.length();
        while (content.length() > MAX_LOG_LENGTH) {
            content = content.substring(MAX_LOG_LENGTH);

        }
    }

    public static void i(String TAGS, String content) {
        int MAX_LOG_LENGTH = 2001 - TAGS.length();
        while (content.length() > MAX_LOG_LENGTH) {
            content = content.substring(MAX_LOG_LENGTH);

        }
    }

    public static void d(String TAGS, String content) {
        int MAX_LOG_LENGTH = 2001 - TAGS.length();
        while (content.length() > MAX_LOG_LENGTH) {
            content = content.substring(MAX_LOG_LENGTH);

        }
    }
}
