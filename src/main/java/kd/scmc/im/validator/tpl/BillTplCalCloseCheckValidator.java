/*
 * Blocks inventory bills whose dates fall outside what inventory costing allows for their owners.
 * validate first gathers the entry owners and out-owners of the bills that are not flagged as
 * initial into shared fields. It then asks the costing service once for each owner's
 * current-period start date, close date and finished-initialization flag. Initial stock bills get
 * extra owner and stock-in date checks, and any bill rejected there is left out of the later
 * checks. Each remaining bill's book date, cut to the start of its day, is compared with its
 * owners' start and close dates, so getAllOwnerIds must run before getCloseDate, and both must run
 * before the checks.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 存货核算关账校验器
 */
public class BillTplCalCloseCheckValidator extends AbstractValidator {
    /** 日志 **/
    protected static final Log logger = LogFactory.getLog(BillTplCalCloseCheckValidator.class);
    /** 存货核算货主集合 **/
    private Set<Long> ownerIds = new HashSet<>(16);
    /** 货主id-[编码, 名称] **/
    private Map<Long, String[]> ownerInfo = new HashMap<>(16);
    /** 单据-其分录的货主id **/
    private Map<ExtendedDataEntity, Set<Long>> billOwnerIds = new HashMap<>(16);
    /** 有货主已结束初始化的初始库存单 **/
    private Set<ExtendedDataEntity> initErrorEntities = new HashSet<>(16);
    /** 货主-核算当前期间开始日期 **/
    private Map<Long, Object[]> startDateMap = new HashMap<>(16);
    /** 货主-核算关账日期 **/
    private Map<Long, Object[]> closeDateMap = new HashMap<>(16);
    /** 货主-已结束初始化标识 **/
    private Map<Long, Object[]> hasInitMap = new HashMap<>(16);

    /**
     * Failed checks add errors to the bill instead of throwing, so one bill can collect several
     * messages, one per owner and per failing date.
     */
    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("BillTplCalCloseCheckValidator", "validate")) {
            // 判断是否业务应用是否存在存货核算
            if (!MetaDataHelper.isBizAppExistCal()) {
                // Without the costing application there are no costing dates to compare, so every
                // bill passes.
                return;
            }
            // 获取所有货主id
            this.getAllOwnerIds();
            // 调用存货核算接口获取货主核算当前期间的开始日期和关账日期
            getCloseDate();
            // The entity type name selects the initial stock bill path here, and isBeforeStartDate
            // reverses its start-date rule for the same name.
            String entityName = this.getValidateContext().getBillEntityType().getName();
            // Initial stock bills get two extra checks. A bill with an owner that has already
            // finished costing initialization skips the date checks, so it shows only the more
            // basic error.
            if ("im_initbill".equals(entityName)) {
                // 判断是否有货主已结束初始化
                checkOwnerInit();
                //判断分录入库日期是否大于等于存货核算当前期间的开始日期，如果是则给出提示信息
                checkStockInDate();
            }
            // Each bill is compared against the owners on its own entries.
            for (ExtendedDataEntity entity : this.dataEntities) {
                // Null data entities, bills with the isinitbill flag and bills already rejected by
                // checkOwnerInit skip every date check below.
                DynamicObject invBill = entity.getDataEntity();
                // 初始化单据跳过校验
                if (null == invBill || isSkip(invBill) || initErrorEntities.contains(entity)) {
                    continue;
                }
                // 初始化记账日期
                if (!"unaudit".equals(this.getOperateKey()) && !"unsubmit".equals(this.getOperateKey())) {
                    // CloseDateHelper.initBookDate runs on the bill before its book date is read,
                    // except for unaudit and unsubmit, which read the book date as stored.
                    CloseDateHelper.initBookDate(entityKey, invBill);
                }
                Date bookDate = invBill.getDate("bookdate");
                // Cutting the book date to the start of its day keeps the time of day out of the
                // comparisons, so an afternoon book time becomes midnight of the same day.
                bookDate = DateUtils.getDayStartTime(bookDate);
                if (bookDate == null) {
                    // A bill without a book date has nothing to compare; the next bill is checked.
                    continue;
                }
                // getAllOwnerIds creates a set, possibly empty, for every non-null bill that
                // isSkip lets through, which are exactly the bills that reach here, so this lookup
                // finds a set.
                for (Long id : billOwnerIds.get(entity)) {
                    // An owner missing from a non-empty map gets null here, and isBeforeStartDate
                    // ignores null.
                    if (!startDateMap.isEmpty()) {
                        Object[] startDateValues = startDateMap.get(id);
                        // 判断当前计算后记账日期是否小于存货核算成本账簿编码「编码」名称「名称」的核算当前期间的开始日期「实际核算起始日期」
                        this.isBeforeStartDate(entity, bookDate, startDateValues);
                    }
                    // The same rule holds for close dates: a null entry for this owner is ignored
                    // by isAfterCloseDate.
                    if (!closeDateMap.isEmpty()) {
                        Object[] closeDateValues = closeDateMap.get(id);
                        // 判断当前计算后记账日期是否小于等于货主的核算关账日期
                        this.isAfterCloseDate(entity, bookDate, closeDateValues, id);
                    }
                }
            }
        }
    }

    /**
     * 判断是否初始化单据
     */
    private boolean isSkip(DynamicObject invBill) {
        // Bill types without an isinitbill field are never skipped, because the flag is read only
        // when the field exists.
        boolean isExist = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
        return isExist && invBill.getBoolean("isinitbill");
    }

    /**
     * 校验货主是否已在存货核算结束初始化
     */
    private void checkOwnerInit() {
        // Only the keys of hasInitMap are used; any owner present as a key counts as initialized,
        // and the map's values are not read.
        if (hasInitMap == null || hasInitMap.isEmpty()) {
            return;
        }
        Set<Long> initOwners = hasInitMap.keySet();
        // Unlike getAllOwnerIds and the main loop, this loop does not apply isSkip, and it checks
        // only the entry owner, not outowner.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                DynamicObject owner = entry.getDynamicObject("owner");
                if (owner != null) {
                    Long ownerId = owner.getLong("id");
                    if (initOwners.contains(ownerId)) {
                        // Recording the bill makes checkStockInDate and the book-date checks skip
                        // it. An error is added for every matching entry, so two such entries give
                        // two messages.
                        initErrorEntities.add(dataEntity);
                        String ownerName = owner.getString("name");
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("入库货主【%s】在存货核算模块已结束初始化，不允许录入初始库存单。", "StartDateValidator_5",
                                        "scmc-im-opplugin", new Object[0]), ownerName));
                    }
                }
            }
        }
    }

    /**
     * 校验分录入库日期是否大于等于核算当前期间的开始日期
     */
    private void checkStockInDate() {
        // With no start dates from the service there is nothing to compare, so no stock-in date
        // error is raised.
        if (startDateMap == null || startDateMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A bill already rejected for an initialized owner gets only that message.
            if (initErrorEntities.contains(dataEntity)) {
                continue;
            }
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                Date stockInDate = entry.getDate("stockindate");
                DynamicObject owner = entry.getDynamicObject("owner");
                // Entries without a stock-in date or an owner are not checked.
                if (null == stockInDate || null == owner) {
                    continue;
                }

                long ownerId = owner.getLong("id");
                Object[] startDateValues = startDateMap.get(ownerId);
                if (startDateValues == null || startDateValues.length <= 0) {
                    continue;
                }
                // Element 0 is the period start date; elements 1 and 2 supply the book code and
                // name shown in the message.
                Date startDate = (Date) startDateValues[0];
                // The stock-in date must fall before the period start, and a date equal to the
                // start also fails. Row numbers are 1-based, so the first entry reports row 1.
                if (stockInDate.compareTo(startDate) >= 0) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                            "分录第%1s行，当前计算后入库日期【%2s】大于等于存货核算成本账簿编码【%3s】名称【%4s】的核算当前期间的开始日期【%5s】",
                                            "BillTplCalCloseCheckValidator_0", "scmc-im-opplugin", new Object[0]), i + 1,
                                    DateUtils.getDateString(stockInDate), startDateValues[1], startDateValues[2],
                                    DateUtils.getDateString(startDate)));
                }
            }
        }
    }

    /**
     * 获取所有货主id
     */
    private void getAllOwnerIds() {
        // The bills skipped here must match those skipped in the main loop, or billOwnerIds would
        // hold no set for a bill that is checked there.
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject invBill = entity.getDataEntity();
            // 初始化单据跳过
            if (null == invBill || isSkip(invBill)) {
                continue;
            }
            // 获取货主
            Set<Long> billOwners = billOwnerIds.computeIfAbsent(entity, key -> new HashSet<>(16));
            // Entries without an owner add nothing, so a bill whose entries have no owners keeps
            // an empty set and reaches no date check.
            DynamicObjectCollection invBillEntryList = invBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : invBillEntryList) {
                DynamicObject owner = entry.getDynamicObject("owner");
                if (owner != null) {
                    long ownerId = owner.getLong("id");
                    String ownerNum = owner.getString("number");
                    String ownerName = owner.getString("name");
                    ownerIds.add(ownerId);
                    billOwners.add(ownerId);
                    // The number and name stored for each owner id feed the close-date messages;
                    // an owner seen again is simply stored again under the same id.
                    ownerInfo.put(ownerId, new String[] {ownerNum, ownerName});
                }
                // The out-owner of each entry is collected as well, except on im_locationtransfer
                // bills, where only the owner counts.
                if (!"im_locationtransfer".equals(entityKey) && entry.getDynamicObject("outowner") != null) {
                    DynamicObject outOwner = entry.getDynamicObject("outowner");
                    long outOwnerId = outOwner.getLong("id");
                    String outOwnerNum = outOwner.getString("number");
                    String outOwnerName = outOwner.getString("name");
                    ownerIds.add(outOwnerId);
                    billOwners.add(outOwnerId);
                    ownerInfo.put(outOwnerId, new String[] {outOwnerNum, outOwnerName});
                }
            }
        }
    }

    /**
     * 获取货主核算开始日期、关账日期及初始化信息
     */
    private void getCloseDate() {
        // One service call covers all owners collected above. The result holds three maps under
        // the keys startDate, closeDate and hasInit, each mapping an owner id to an array of
        // values.
        Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[] { ownerIds });
        // These assignments replace the maps created at field initialization with the service's
        // own maps.
        startDateMap = ownerCloseDate.get("startDate");
        closeDateMap = ownerCloseDate.get("closeDate");
        hasInitMap = ownerCloseDate.get("hasInit");
    }

    /**
     * 校验当前计算后记账日期与存货核算成本账簿编码「编码」名称「名称」的核算当前期间的开始日期「实际核算起始日期」
     */
    private void isBeforeStartDate(ExtendedDataEntity entity, Date bookDate, Object[] startDateValues) {

        // An owner with no start date from the service raises no error.
        if (startDateValues == null || startDateValues.length <= 0) {
            return;
        }
        Date startDate = (Date) startDateValues[0];
        String entityName = this.getValidateContext().getBillEntityType().getName();
        // Normal bills fail when the book date is before the period start, while initial stock
        // bills fail when it is on or after the start. For example, with a period starting on the
        // first of a month, a normal bill booked on the previous day fails, and an initial stock
        // bill booked that day passes.
        if (bookDate.compareTo(startDate) < 0 && !"im_initbill".equals(entityName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "当前计算后记账日期【%1s】小于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
                        DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
                        DateUtils.getDateString(startDate)));
            }
            this.addErrorMessage(entity,
                    String.format(ResManager.loadKDString(
                            "当前计算后记账日期【%1s】小于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
                            "AdjustBillCalCloseCheckValidator_1", "scmc-im-opplugin", new Object[0]),
                            DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
                            DateUtils.getDateString(startDate)));
        } else if (bookDate.compareTo(startDate) >= 0 && "im_initbill".equals(entityName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "当前计算后记账日期【%1s】大于等于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
                        DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
                        DateUtils.getDateString(startDate)));
            }
            this.addErrorMessage(entity,
                    String.format(ResManager.loadKDString(
                            "当前计算后记账日期【%1s】大于等于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
                            "AdjustBillCalCloseCheckValidator_3", "scmc-im-opplugin", new Object[0]),
                            DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
                            DateUtils.getDateString(startDate)));
        }
    }

    /**
     * 判断当前计算后记账日期是否小于等于货主编码「编码」名称「名称」的核算关账日期
     */
    private void isAfterCloseDate(ExtendedDataEntity entity, Date bookDate, Object[] closeDateValues, Long ownerId) {
        // An owner with no close date from the service raises no error.
        if (closeDateValues == null || closeDateValues.length <= 0) {
            return;
        }
        Date closeDate = (Date) closeDateValues[0];
        // The close date is inclusive: a book date equal to it or earlier fails, and the next day
        // passes. The message adds the current operation name and the owner's number and name from
        // ownerInfo.
        if (bookDate.compareTo(closeDate) <= 0) {
            String[] ownerNumName = ownerInfo.get(ownerId);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "当前计算后记账日期【%1$s】小于等于货主编码【%2$s】名称【%3$s】的核算关账日期【%4$s】，不能%5$s当前及以前记账日期单据。",
                        DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1], DateUtils.getDateString(closeDate), getOperationName()));
            }
            this.addErrorMessage(entity,
                    String.format(
                            ResManager.loadKDString(
                                    "当前计算后记账日期【%1$s】小于等于货主编码【%2$s】名称【%3$s】的核算关账日期【%4$s】，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。",
                                    "AdjustBillCalCloseCheckValidator_2", "scmc-im-opplugin", new Object[0]),
                            DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1], DateUtils.getDateString(closeDate), getOperationName()));
        }
    }
}
