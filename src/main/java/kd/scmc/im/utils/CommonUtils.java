/*
 * Helpers for emptiness checks and for formatting ErrorCode messages.
 */
package kd.scmc.im.utils;

import java.lang.reflect.Array;
import java.util.Collection;

import kd.bos.exception.ErrorCode;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 为空：null、空字符串、空集合或空数组
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        // Any other object counts as not empty, including an empty map or a string of spaces.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * 错误码的提示信息，按参数格式化
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
        // With no arguments the message is returned unformatted, so a literal % in it is not read
        // as a format specifier.
        return args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
    }
}
