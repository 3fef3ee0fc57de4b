/* Stand-in for the host platform (not the real one): org facts from the "bos_org" records of the store. */
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class OrgUnitServiceHelper {

    /** The company ("company" of the org record, or the org itself when it has none); null for an unknown org. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkPermission) {
        DynamicObject org = find(orgId);
        if (org == null) {
            return null;
        }
        DynamicObject company = org.getDynamicObject("company");
        Map<String, Object> result = new HashMap<>();
        result.put("id", company == null ? org.getPkValue() : company.getPkValue());
        return result;
    }

    /** Whether the org's "orgfunctions" (comma separated) hold the function. */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = find(orgId);
        String functions = org == null ? null : org.getString("orgfunctions");
        return functions != null && Arrays.asList(functions.split(",")).contains(orgFunction);
    }

    private static DynamicObject find(Long orgId) {
        return DataStore.records("bos_org").stream().filter(o -> orgId.equals(o.getPkValue())).findFirst().orElse(null);
    }
}
