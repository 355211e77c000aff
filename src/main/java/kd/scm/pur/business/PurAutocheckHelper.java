/*
 * Runs automatic reconciliation. getScheme loads the enabled pur_autocheck schemes with a given
 * number, and process turns one scheme into pur_check statements for a date window ending at
 * runDate. process loads source bills of the scheme's type with status "C" and bizdate in the
 * window. It groups their unreconciled entry quantities into one statement per supplier, with the
 * header built by newCheck, and saves all statements through one pur_check save operation. It then
 * writes one pur_autochecklog record and throws only after that, so a failed run still saves its
 * log.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自动对账：规则（pur_autocheck）即方案，按方案为期间内已审核的源单生成对账单（每个供应商一张），
 * 并记自动对账日志（pur_autochecklog）。
 */
public class PurAutocheckHelper {

    /** 编码为 autocheckNumber 的已启用规则，按ID */
    public static Map<Object, DynamicObject> getScheme(String autocheckNumber) {
        // LinkedHashMap keeps load order. Keys are primary keys, so the map is empty when no
        // enabled scheme has the number.
        Map<Object, DynamicObject> schemes = new LinkedHashMap<>();
        QFilter filter = new QFilter("number", "=", autocheckNumber).and("enable", "=", "1");
        for (DynamicObject scheme : BusinessDataServiceHelper.load("pur_autocheck", "", filter.toArray())) {
            schemes.put(scheme.getPkValue(), scheme);
        }
        return schemes;
    }

    /**
     * 期间为 runDate 前 days 天到 runDate：源单类型 srcbilltype 的已审核单据（业务日期 bizdate 在期间内，
     * 方案有供应商时只取该供应商的），其分录行未对账的数量（数量 - 关联对账数量）生成对账单，经对账单保存操作保存。
     * 记一条日志：成功 successflag 1，失败 0 并记错误，失败时抛出。
     */
    public static void process(DynamicObject scheme, Date runDate) {
        Calendar start = Calendar.getInstance();
        start.setTime(runDate);
        // The window starts days before runDate at the same time of day. Example: days 7 gives a
        // window from a week before runDate up to runDate, both ends inclusive.
        start.add(Calendar.DAY_OF_MONTH, -scheme.getInt("days"));
        String srcBillType = scheme.getString("srcbilltype");
        QFilter filter = new QFilter("billstatus", "=", "C").and("bizdate", ">=", start.getTime()).and("bizdate", "<=", runDate);
        // A supplier value of 0 adds no supplier condition, so bills of every supplier are taken.
        if (scheme.getLong("supplier") != 0L) {
            filter.and("supplier", "=", scheme.getLong("supplier"));
        }
        Map<Long, DynamicObject> checks = new LinkedHashMap<>();
        for (DynamicObject srcBill : BusinessDataServiceHelper.load(srcBillType, "", filter.toArray())) {
            for (DynamicObject srcRow : srcBill.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = srcRow.getBigDecimal("qty");
                // The open quantity is qty minus relatecheckqty. Example: qty 10 and
                // relatecheckqty 4 give 6 to reconcile now. A row at or below zero is skipped, so
                // a bill with nothing open never creates a statement.
                BigDecimal remaining = qty.subtract(srcRow.getBigDecimal("relatecheckqty"));
                if (remaining.signum() <= 0) {
                    continue;
                }
                // One statement per supplier id across all loaded bills. It is created on that
                // supplier's first open row, so its header comes from that row's bill.
                DynamicObject check = checks.computeIfAbsent(srcBill.getLong("supplier"), supplier -> newCheck(scheme, srcBill, runDate));
                DynamicObject row = check.getDynamicObjectCollection("materialentry").addNew();
                // seq is the entry count after addNew, so rows are numbered 1, 2, 3 within each
                // statement.
                row.set("seq", check.getDynamicObjectCollection("materialentry").size());
                row.set("srcbilltype", srcBillType);
                row.set("srcbillid", srcBill.getPkValue());
                row.set("srcentryid", srcRow.getPkValue());
                row.set("pobillid", srcRow.getString("pobillid"));
                row.set("pobillno", srcRow.getString("pobillno"));
                row.set("poentryid", srcRow.getString("poentryid"));
                row.set("material", srcRow.getLong("material"));
                row.set("qty", remaining);
                row.set("unmatchqty", remaining);
                // Amounts are prorated by remaining / qty and rounded half-up to 2 decimals.
                // Example: taxamount 100, qty 10 and remaining 6 give 60.00.
                row.set("taxamount", srcRow.getBigDecimal("taxamount").multiply(remaining).divide(qty, 2, RoundingMode.HALF_UP));
                row.set("amount", srcRow.getBigDecimal("amount").multiply(remaining).divide(qty, 2, RoundingMode.HALF_UP));
            }
        }
        String error = "";
        if (!checks.isEmpty()) {
            // All statements go through one save operation, and the messages from every error are
            // concatenated.
            OperationResult result = OperationServiceHelper.executeOperate("save", "pur_check",
                    checks.values().toArray(new DynamicObject[0]), OperateOption.create());
            StringBuilder messages = new StringBuilder();
            result.getAllErrorInfo().forEach(info -> messages.append(info.getMessage()));
            // error stays empty when nothing was generated or when the save reported success.
            error = result.isSuccess() ? "" : messages.toString();
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pur_autochecklog");
        log.set("username", RequestContext.get().getUserId());
        log.set("opdate", new Date());
        log.set("opname", "执行自动对账");
        // On success opdesc carries the number of statements, for example 3 statements give
        // "生成对账单3张".
        log.set("opdesc", error.isEmpty() ? "生成对账单" + checks.size() + "张" : "自动对账失败");
        log.set("autocheckid", scheme.getPkValue());
        log.set("autochecknumber", scheme.getString("number"));
        log.set("autocheckname", scheme.getString("name"));
        // startdate holds runDate and enddate the time the log is written, not the bounds of the
        // bill window.
        log.set("startdate", runDate);
        log.set("enddate", new Date());
        log.set("traceid", RequestContext.get().getTraceId());
        log.set("successflag", error.isEmpty() ? "1" : "0");
        log.set("errorlog", error);
        SaveServiceHelper.save(new DynamicObject[] {log});
        // The log has already been saved at this point, so the exception comes after the failure
        // record.
        if (!error.isEmpty()) {
            throw new KDBizException(error);
        }
    }

    private static DynamicObject newCheck(DynamicObject scheme, DynamicObject srcBill, Date runDate) {
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("pur_check");
        DynamicObject supplier = srcBill.getDynamicObject("supplier");
        // The bill number is scheme number, supplier number and runDate as yyyyMMdd, joined by
        // "-". A missing supplier leaves an empty middle part. The same scheme, supplier and day
        // always give the same number.
        check.set("billno", scheme.getString("number") + "-" + (supplier == null ? "" : supplier.getString("number")) + "-"
                + new SimpleDateFormat("yyyyMMdd").format(runDate));
        check.set("supplier", supplier);
        check.set("checksource", "2");
        return check;
    }
}
