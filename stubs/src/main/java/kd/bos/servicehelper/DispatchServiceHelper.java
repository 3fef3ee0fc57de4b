/* Stand-in for the host platform (not the real one): calls a service of another app; here only the costing services' stand-in. */
package kd.bos.servicehelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.cal.CalBizService;
import kd.bos.host.cal.CalCloseService;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        switch (service) {
            case "fi/cal/CalCloseService.getOwnerCloseDate":
                return CalCloseService.getOwnerCloseDate((Set<Long>) params[0]);
            case "fi/cal/CalBizService.doServiceSync":
                return CalBizService.doServiceSync((String) params[0], params[1], (DynamicObject[]) params[2]);
            // Other services throw here; the platform reaches any app's service.
            default:
                throw new IllegalArgumentException("no such service: " + service);
        }
    }
}
