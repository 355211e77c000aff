package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 关联数量、金额的反写。
 * 对账单：源单分录的关联对账数量 relatecheckqty、关联对账金额 relatecheckamount（价税合计）
 * 是引用该行的所有对账单行（作废 E 的行除外）的数量、价税合计之和，每次按现存的对账单重算。
 * 对账明细按 srcbilltype/srcentryid 找源单行，扣款分录按 srcbilltypede/srcentryidde。
 */
public class RelateInvoiceWriteBackUtil {
    public static final String ADD_OP = "add";
    public static final String DEL_OP = "del";

    private static final String RELATE_CHECK_QTY = "relatecheckqty";
    private static final String RELATE_CHECK_AMOUNT = "relatecheckamount";
    private static final String DEDUCT_ENTRY = "deductentry";

    /** 分录，数量，价税合计，源单类型，源单分录ID，行状态 */
    private static String[] entryFields(String entryKey, String suffix) {
        if (DEDUCT_ENTRY.equals(entryKey)) {
            return new String[] {DEDUCT_ENTRY, "qtyde", "deducttaxamount", "srcbilltypede", "srcentryidde", "entrystatusde"};
        }
        return new String[] {entryKey + suffix, "qty" + suffix, "taxamount" + suffix, "srcbilltype" + suffix,
            "srcentryid" + suffix, "entrystatus" + suffix};
    }

    /**
     * 回写对账单的关联对账数量、金额到源单行：本次单据各行的源单行，以及删掉的行的源单行（按源单类型的源单分录ID）。
     * ADD_OP 按现存对账单重算；DEL_OP 时这些对账单正被删除，不计入。
     */
    public static void writeBackCheckRelateAmtAndQty(String entryKey, List<DynamicObject> checks,
            Map<String, Set<String>> tobeDelSrcEntryIdMap, Map<String, Set<String>> tobeDelSrcBillIdMap,
            Map<String, Set<String>> tobeDelDeductEntryIdMap, String op) {
        if (checks.isEmpty()) {
            return;
        }
        String checkEntity = checks.get(0).getDynamicObjectType().getName();
        Set<Object> excluded = new HashSet<>();
        if (DEL_OP.equals(op)) {
            checks.forEach(check -> excluded.add(check.getPkValue()));
        }
        for (String entry : new String[] {entryKey, DEDUCT_ENTRY}) {
            if (!checks.get(0).containsProperty(entry)) {
                continue;
            }
            String[] fields = entryFields(entry, "");
            Map<String, Set<String>> srcEntryIds = new LinkedHashMap<>();
            for (DynamicObject check : checks) {
                for (DynamicObject row : check.getDynamicObjectCollection(entry)) {
                    addId(srcEntryIds, row.getString(fields[3]), row.getString(fields[4]));
                }
            }
            Map<String, ?> deleted = entry.equals(entryKey) ? tobeDelSrcEntryIdMap : tobeDelDeductEntryIdMap;
            // 经 JSON 往返的映射，值是列表而不是集合
            for (Map.Entry<String, ?> ids : deleted.entrySet()) {
                ((Collection<?>) ids.getValue()).forEach(id -> addId(srcEntryIds, ids.getKey(), String.valueOf(id)));
            }
            srcEntryIds.forEach((srcBillType, ids) -> writeBack(checkEntity, fields, srcBillType, ids, excluded));
        }
    }

    private static void addId(Map<String, Set<String>> ids, String srcBillType, String srcEntryId) {
        if (StringUtils.isNotBlank(srcBillType) && StringUtils.isNotBlank(srcEntryId) && !"0".equals(srcEntryId)) {
            ids.computeIfAbsent(srcBillType, k -> new LinkedHashSet<>()).add(srcEntryId);
        }
    }

    private static void writeBack(String checkEntity, String[] fields, String srcBillType, Set<String> srcEntryIds, Set<Object> excluded) {
        Map<String, BigDecimal[]> sums = relatedSums(checkEntity, fields, srcBillType, srcEntryIds, excluded);
        DynamicObject[] srcBills = loadSourceBills(srcBillType, srcEntryIds);
        for (DynamicObject srcBill : srcBills) {
            for (DynamicObject row : sourceRows(srcBill, srcEntryIds)) {
                if (row.containsProperty(RELATE_CHECK_QTY)) {
                    BigDecimal[] sum = sums.getOrDefault(row.getString("id"), new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                    row.set(RELATE_CHECK_QTY, sum[0]);
                    row.set(RELATE_CHECK_AMOUNT, sum[1]);
                }
            }
        }
        SaveServiceHelper.save(srcBills);
    }

    /** 源单分录ID → {数量, 价税合计}：引用它的现存对账单行之和，作废行与 excluded 中的单据除外 */
    private static Map<String, BigDecimal[]> relatedSums(String checkEntity, String[] fields, String srcBillType,
            Set<String> srcEntryIds, Set<Object> excluded) {
        String entry = fields[0] + ".";
        String select = "id," + entry + fields[1] + " qty," + entry + fields[2] + " amount," + entry + fields[4] + " srcentryid,"
                + entry + fields[5] + " status";
        QFilter filter = new QFilter(entry + fields[3], "=", srcBillType).and(entry + fields[4], "in", srcEntryIds);
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(checkEntity, select, filter.toArray())) {
            if ("E".equals(row.getString("status")) || excluded.contains(row.get("id"))) {
                continue;
            }
            BigDecimal[] sum = sums.computeIfAbsent(row.getString("srcentryid"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(row.getBigDecimal("qty"));
            sum[1] = sum[1].add(row.getBigDecimal("amount"));
        }
        return sums;
    }

    /** 源单：有分录行ID在其中的单据 */
    private static DynamicObject[] loadSourceBills(String srcBillType, Collection<String> srcEntryIds) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(srcBillType).getProperties().values()) {
            if (property.isEntry()) {
                QFilter filter = new QFilter(property.getName() + ".id", "in", srcEntryIds);
                for (DynamicObject bill : BusinessDataServiceHelper.load(srcBillType, "id", filter.toArray())) {
                    bills.putIfAbsent(bill.getPkValue(), bill);
                }
            }
        }
        return bills.values().toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> sourceRows(DynamicObject srcBill, Collection<String> srcEntryIds) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicProperty property : srcBill.getDynamicObjectType().getProperties().values()) {
            if (property.isEntry()) {
                for (DynamicObject row : srcBill.getDynamicObjectCollection(property.getName())) {
                    if (srcEntryIds.contains(row.getString("id"))) {
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    /**
     * 对账价税合计不得超过源单行的价税合计：本批单据引用同一源单行的行，加上其他对账单已关联的，
     * 绝对值大于源单行价税合计时，按行给出提示。
     */
    public static StringBuilder checkRelateTaxAmount(List<DynamicObject> bills, String entityKey, String entryKey, String suffix) {
        StringBuilder sb = new StringBuilder();
        if (bills.isEmpty()) {
            return sb;
        }
        String checkEntity = bills.get(0).getDynamicObjectType().getName();
        String[] fields = entryFields(entryKey, suffix);
        Set<Object> own = new HashSet<>();
        Map<String, Set<String>> srcEntryIds = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            own.add(bill.getPkValue());
            for (DynamicObject row : bill.getDynamicObjectCollection(fields[0])) {
                addId(srcEntryIds, row.getString(fields[3]), row.getString(fields[4]));
            }
        }
        for (Map.Entry<String, Set<String>> type : srcEntryIds.entrySet()) {
            Map<String, BigDecimal[]> sums = relatedSums(checkEntity, fields, type.getKey(), type.getValue(), own);
            Map<String, BigDecimal> srcAmounts = new LinkedHashMap<>();
            for (DynamicObject srcBill : loadSourceBills(type.getKey(), type.getValue())) {
                sourceRows(srcBill, type.getValue()).forEach(row -> srcAmounts.put(row.getString("id"), row.getBigDecimal("taxamount")));
            }
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection(fields[0])) {
                    String srcEntryId = row.getString(fields[4]);
                    if (!type.getKey().equals(row.getString(fields[3])) || !srcAmounts.containsKey(srcEntryId)
                            || "E".equals(row.getString(fields[5]))) {
                        continue;
                    }
                    BigDecimal[] sum = sums.computeIfAbsent(srcEntryId, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                    sum[1] = sum[1].add(row.getBigDecimal(fields[2]));
                    if (sum[1].abs().compareTo(srcAmounts.get(srcEntryId).abs()) > 0) {
                        sb.append(ResManager.loadKDString("单据{0}第{1}行：关联对账价税合计{2}超过源单价税合计{3}。", "RelateInvoiceWriteBackUtil_0",
                                "scm-common", bill.getString("billno"), row.get("seq"), sum[1].toPlainString(),
                                srcAmounts.get(srcEntryId).toPlainString())).append(System.lineSeparator());
                    }
                }
            }
        }
        return sb;
    }

    /** 与已保存的单据比较，找出被删掉的分录行的源单分录ID（按源单类型） */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] bills, Map<String, Set<String>> tobeDelSrcEntryIdMap,
            Map<String, Set<String>> tobeDelDeductEntryIdMap, Map<String, Set<String>> tobeDelClaimSrcBillIdMap,
            String entryKey, String suffix) {
        if (bills.length == 0) {
            return;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            pks.add(bill.getPkValue());
        }
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pks.toArray(), bills[0].getDynamicObjectType());
        getDeleteEntrySrcEntryIds(oldBills, bills, tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, entryKey, suffix);
    }

    public static void getDeleteEntrySrcEntryIds(DynamicObject[] oldBills, DynamicObject[] bills,
            Map<String, Set<String>> tobeDelSrcEntryIdMap, Map<String, Set<String>> tobeDelDeductEntryIdMap,
            Map<String, Set<String>> tobeDelClaimSrcBillIdMap, String entryKey, String suffix) {
        Map<Object, DynamicObject> current = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            current.put(bill.getPkValue(), bill);
        }
        for (DynamicObject oldBill : oldBills) {
            DynamicObject bill = current.get(oldBill.getPkValue());
            if (bill != null) {
                addRemoved(oldBill, bill, entryFields(entryKey, suffix), tobeDelSrcEntryIdMap);
                if (bill.containsProperty(DEDUCT_ENTRY)) {
                    addRemoved(oldBill, bill, entryFields(DEDUCT_ENTRY, suffix), tobeDelDeductEntryIdMap);
                }
            }
        }
    }

    private static void addRemoved(DynamicObject oldBill, DynamicObject bill, String[] fields, Map<String, Set<String>> removed) {
        Set<Object> rowIds = new HashSet<>();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(fields[0]);
        rows.forEach(row -> rowIds.add(row.getPkValue()));
        for (DynamicObject oldRow : oldBill.getDynamicObjectCollection(fields[0])) {
            if (!rowIds.contains(oldRow.getPkValue())) {
                addId(removed, oldRow.getString(fields[3]), oldRow.getString(fields[4]));
            }
        }
    }
}
