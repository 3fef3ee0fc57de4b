/* Stand-in for the host platform (not the real one): no translations here, so the given text. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String defaultText, String resourceId, String systemType, Object... args) {
        return defaultText;
    }
}
