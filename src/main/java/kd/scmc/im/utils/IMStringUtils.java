/*
 * Concatenates the string forms of its arguments in order and skips nulls; append("a", null, 1)
 * gives "a1".
 */
package kd.scmc.im.utils;

/**
 * 字符串工具
 */
public class IMStringUtils {

    /**
     * 依次拼接各部分，空值不拼接
     */
    public static String append(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
