/*
 * Unchecked exception that carries only a message string; the two-argument constructor builds that
 * message from showMsg alone and does not store the code.
 */
package caltevex.velrabex.base.http;

/**
 * 异常错误处理类，在请求错误的时候抛出
 */

public class ApiException extends RuntimeException {

    public static final int SERVER_EXCEPTION = 400;

    public ApiException(int errCode, String showMsg) {
        this(getApiExceptionMessage(errCode, showMsg));
    }

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    private static String getApiExceptionMessage(int errCode, String detailMessage) {
        return detailMessage;
    }

}
