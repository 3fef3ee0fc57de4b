/* Stand-in for the host platform (not the real one): the options of an import run. */
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {

    private final Map<String, Object> option = new HashMap<>();

    public Map<String, Object> getOption() {
        return option;
    }
}
