package caltevex.velrabex.base.utils;

/**
 * Byte, hex and number conversions of the RVM app: those of the serial SDK
 * ({@link com.caltevex.yyyiotlib.util.DataConvertUtil}).
 */
public class DataConvertUtil extends com.caltevex.yyyiotlib.util.DataConvertUtil {
}
