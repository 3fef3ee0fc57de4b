/* Stand-in for the host platform (not the real one): a text per language, zh_CN being current. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(CURRENT, value);
    }

    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
