/*
 * Stand-in for the host platform (not the real one): the costing app's close service. It answers from the
 * cost books in the store ("cal_costbook": number, name, owner, startdate = start of the current costing
 * period, closedate, finishinit = costing initialization finished).
 */
package kd.bos.host.cal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalCloseService {

    /**
     * Per owner id: "startDate" [period start, cost book number, cost book name], "closeDate" [close date],
     * and "hasInit" only for owners that finished initialization. Owners without a cost book are absent.
     */
    public static Map<String, Map<Long, Object[]>> getOwnerCloseDate(Set<Long> ownerIds) {
        Map<Long, Object[]> startDate = new HashMap<>();
        Map<Long, Object[]> closeDate = new HashMap<>();
        Map<Long, Object[]> hasInit = new HashMap<>();
        for (DynamicObject book : BusinessDataServiceHelper.loadFromCache("cal_costbook", new QFilter("owner", "in", ownerIds).toArray()).values()) {
            long owner = book.getLong("owner_id");
            if (book.getDate("startdate") != null) {
                startDate.put(owner, new Object[] {book.getDate("startdate"), book.getString("number"), book.getString("name")});
            }
            if (book.getDate("closedate") != null) {
                closeDate.put(owner, new Object[] {book.getDate("closedate")});
            }
            if (book.getBoolean("finishinit")) {
                hasInit.put(owner, new Object[] {Boolean.TRUE});
            }
        }
        Map<String, Map<Long, Object[]>> result = new HashMap<>();
        result.put("startDate", startDate);
        result.put("closeDate", closeDate);
        result.put("hasInit", hasInit);
        return result;
    }
}
