/*
 * Recomputes link quantities and amounts on upstream bills from scratch instead of adjusting them
 * by differences. Each invoice or check row becomes a Share that holds a source type, a key, a
 * byBill flag, a quantity and an amount. Targets are gathered from the current bills and from the
 * maps of deleted rows. Shares are then summed over the stored bills of the same entity, with the
 * current in-memory bills added only when they should count. writeRows and writeBills load the
 * affected source rows or headers, set them to those sums (zero when nothing refers to them) and
 * save them. The validation methods use the same sums and compare them with each source row's
 * taxamount.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 发票关联数量、金额回写：发票的开票明细（entryentity1）、扣款明细（deductentry）回写源单行的关联开票数量（relateinvqty）、
 * 关联开票金额（relateinvamount）；来源为扣款单据（索赔单）的行按源单ID回写索赔单的关联开票金额；
 * 来自核对单扣款分录的扣款行回写核对单扣款分录的关联开票金额（relateinvamountde）。
 * <p>
 * 回写按源单重新汇总：一个源单行的关联数量、金额是引用它的所有发票行（已作废 E 的行除外）之和，
 * 本次操作的发票按内存中的数据计入（ADD_OP），或不计入（DEL_OP）。
 * 对账单同样回写源单行的关联对账数量（relatecheckqty）、关联对账金额（relatecheckamount，含税）。
 */
public class RelateInvoiceWriteBackUtil {
    public static final String ADD_OP = "add";
    public static final String DEL_OP = "del";

    static final String INVOICE = "pur_invoice";
    static final String CHECK = "pur_check";
    static final String RELATE_QTY = "relateinvqty";
    static final String RELATE_AMOUNT = "relateinvamount";
    static final String CHECK_DEDUCT_AMOUNT = "relateinvamountde";
    static final String RELATE_CHECK_QTY = "relatecheckqty";
    static final String RELATE_CHECK_AMOUNT = "relatecheckamount";
    private static final String CANCELLED = "E";

    /** 一行发票对一个源单行（或扣款单据）的数量、金额 */
    static final class Share {
        final String billType;
        final String key;
        /**
         * When true, key is a deduct bill's header ID and the total goes to the bill header; when
         * false, key is a source entry row ID.
         */
        final boolean byBill;
        final BigDecimal qty;
        final BigDecimal amount;

        Share(String billType, String key, boolean byBill, BigDecimal qty, BigDecimal amount) {
            this.billType = billType;
            this.key = key;
            this.byBill = byBill;
            // A null quantity or amount becomes zero, so the summing code never meets null.
            this.qty = qty == null ? BigDecimal.ZERO : qty;
            this.amount = amount == null ? BigDecimal.ZERO : amount;
        }
    }

    /**
     * 回写源单的关联开票数量和金额。ADD_OP：本次发票的现有行计入，删除行、删除扣款行、删除的索赔单（map：单据类型 → ID）重新汇总；
     * DEL_OP：本次发票不再计入。
     */
    public static void writeBackInvoiceRelateAmtAndQty(List<DynamicObject> invoices, Map<String, Set<String>> tobeDelSrcEntryIdMap,
            Map<String, Set<String>> tobeDelDeductEntryIdMap, Map<String, Set<String>> tobeDelClaimSrcBillIdMap, String op) {
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        Map<String, Set<String>> rowTargets = new HashMap<>(8);
        Map<String, Set<String>> billTargets = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            // Cancelled rows are included here so that their source rows are still recomputed, and
            // the recomputed totals leave the cancelled amounts out.
            for (Share share : relateShares(invoice, deductBills, false)) {
                (share.byBill ? billTargets : rowTargets).computeIfAbsent(share.billType, k -> new HashSet<>()).add(share.key);
            }
        }
        // Deleted detail rows and deleted deduction rows are both keyed by entry ID, so they join
        // the same row targets; deleted claim bills are keyed by bill ID.
        merge(rowTargets, tobeDelSrcEntryIdMap);
        merge(rowTargets, tobeDelDeductEntryIdMap);
        merge(billTargets, tobeDelClaimSrcBillIdMap);
        List<Share> shares = new ArrayList<>();
        // othersAnd loads stored invoices except the current ones; with ADD_OP the in-memory
        // versions are appended, otherwise the current invoices contribute nothing.
        for (DynamicObject invoice : othersAnd(invoices, ADD_OP.equals(op))) {
            shares.addAll(relateShares(invoice, deductBills, true));
        }
        rowTargets.forEach((billType, keys) -> writeRows(billType, keys, shares, RELATE_QTY, RELATE_AMOUNT));
        billTargets.forEach((billType, keys) -> writeBills(billType, keys, shares, RELATE_AMOUNT));
    }

    /**
     * 回写核对单扣款分录：发票扣款行的上游分录（upstreamentryidde）为核对单扣款分录，回写其关联开票金额；
     * tobeDelCheckDeductEntryIds 为释放的核对单扣款分录，一并重新汇总。DEL_OP 时本次发票不再计入。
     */
    public static void writeBackCheckDeductentry(DynamicObject[] invoices, Set<Long> tobeDelCheckDeductEntryIds, String op) {
        Set<String> keys = new HashSet<>(8);
        // IDs become strings to match the string keys read from upstreamentryidde.
        for (Object id : tobeDelCheckDeductEntryIds) {
            keys.add(String.valueOf(id));
        }
        for (DynamicObject invoice : invoices) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("deductentry")) {
                if (StringUtils.isNotBlank(row.getString("upstreamentryidde"))) {
                    keys.add(row.getString("upstreamentryidde"));
                }
            }
        }
        if (keys.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> sums = new HashMap<>(8);
        // Any op other than DEL_OP counts the current invoices.
        for (DynamicObject invoice : othersAnd(List.of(invoices), !DEL_OP.equals(op))) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("deductentry")) {
                String upstream = row.getString("upstreamentryidde");
                if (keys.contains(upstream) && !CANCELLED.equals(row.getString("entrystatusde"))) {
                    // Signed deducttaxamount values are added with no abs; for example, rows of
                    // 100 and 50 on one upstream entry give 150.
                    sums.merge(upstream, row.getBigDecimal("deducttaxamount"), BigDecimal::add);
                }
            }
        }
        DynamicObject[] checks = BusinessDataServiceHelper.load(CHECK, "id,deductentry.id," + CHECK_DEDUCT_AMOUNT,
                new QFilter[] {new QFilter("deductentry.id", "in", keys)});
        for (DynamicObject check : checks) {
            for (DynamicObject row : check.getDynamicObjectCollection("deductentry")) {
                String id = String.valueOf(row.getPkValue());
                if (keys.contains(id)) {
                    // An entry that no remaining row refers to, such as a released one, is written
                    // as zero.
                    row.set(CHECK_DEDUCT_AMOUNT, sums.getOrDefault(id, BigDecimal.ZERO));
                }
            }
        }
        SaveServiceHelper.save(checks);
    }

    /**
     * 扣减核对单的开票数量和金额：发票行（entryKey，字段后缀 suffix）中 ID 在 invoiceEntryIds 内且来源为核对单的行不再计入，
     * 重新汇总其核对单行的已开票数量、金额（已审核发票的行之和）。
     */
    public static void writeBackCheckSumInvAmtAndQty(DynamicObject[] invoices, Set<Long> invoiceEntryIds, String suffix, String entryKey) {
        // add=false and checkOnly=true: the listed rows stop counting and only check rows are
        // rewritten.
        ScpWriteBackUtil.writeBackInvoiced(List.of(invoices), invoiceEntryIds, false, entryKey, suffix, true);
    }

    /**
     * 校验关联开票含税金额：每个源单行上，引用它的各发票行含税金额之和不能超过源单行的含税金额（taxamount）。返回错误信息，无错误时为空。
     */
    public static StringBuilder checkRelateTaxAmount(List<DynamicObject> invoices) {
        StringBuilder sb = new StringBuilder();
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        Map<String, Set<String>> targets = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            // Only non-cancelled rows keyed by entry ID become targets, so claim bills referenced
            // by header are not checked here.
            for (Share share : relateShares(invoice, deductBills, true)) {
                if (!share.byBill) {
                    targets.computeIfAbsent(share.billType, k -> new HashSet<>()).add(share.key);
                }
            }
        }
        List<Share> shares = new ArrayList<>();
        // The current invoices are counted from memory together with all other stored invoices.
        for (DynamicObject invoice : othersAnd(invoices, true)) {
            shares.addAll(relateShares(invoice, deductBills, true));
        }
        for (Map.Entry<String, Set<String>> target : targets.entrySet()) {
            String entry = entryOf(target.getKey(), RELATE_AMOUNT);
            // Source types whose link entry has no taxamount field are skipped, since there is no
            // limit to compare with.
            if (entry == null || !EntityMetadataCache.getDataEntityType(target.getKey()).getProperty(entry).getEntryType().getProperties().containsKey("taxamount")) {
                continue;
            }
            overSourceTaxAmount(shares, target, entry, ResManager.loadKDString("源单{0}第{1}行：关联开票含税金额{2}超出源单含税金额{3}。",
                    "RelateInvoiceWriteBackUtil_1", "scm-common")).forEach(message -> sb.append(sb.length() == 0 ? "" : System.lineSeparator()).append(message));
        }
        return sb;
    }

    /**
     * 找出修改后删除的行：原单据（oldObjects）有、现单据没有的行（分录 entryKey + suffix，字段 srcbilltype/srcentryid/srcbillid + suffix）
     * 及扣款行（deductentry），按源单类型放入删除的源单行、扣款源单行、扣款单据（索赔单）ID。
     */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] oldObjects, DynamicObject[] objects, Map<String, Set<String>> tobeDelSrcEntryIdMap,
            Map<String, Set<String>> tobeDelDeductEntryIdMap, Map<String, Set<String>> tobeDelClaimSrcBillIdMap, String entryKey, String suffix) {
        if (oldObjects == null || oldObjects.length == 0) {
            return;
        }
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        // Holds the row IDs still present on any current object; an old row whose ID is found here
        // is treated as kept.
        Set<Object> rowIds = new HashSet<>(16);
        for (DynamicObject object : objects) {
            object.getDynamicObjectCollection(entryKey + suffix).forEach(row -> rowIds.add(row.getPkValue()));
            if (object.containsProperty("deductentry")) {
                object.getDynamicObjectCollection("deductentry").forEach(row -> rowIds.add(row.getPkValue()));
            }
        }
        for (DynamicObject oldObject : oldObjects) {
            for (DynamicObject row : oldObject.getDynamicObjectCollection(entryKey + suffix)) {
                if (!rowIds.contains(row.getPkValue())) {
                    String billType = row.getString("srcbilltype" + suffix);
                    // Rows of deduct bill types are recorded by source bill ID, because their
                    // shares are keyed by bill header.
                    if (deductBills.contains(billType)) {
                        add(tobeDelClaimSrcBillIdMap, billType, row.getString("srcbillid" + suffix));
                    } else {
                        add(tobeDelSrcEntryIdMap, billType, row.getString("srcentryid" + suffix));
                    }
                }
            }
            // Entities without a deduction entry have only the detail entry to compare.
            if (!oldObject.containsProperty("deductentry")) {
                continue;
            }
            for (DynamicObject row : oldObject.getDynamicObjectCollection("deductentry")) {
                if (!rowIds.contains(row.getPkValue())) {
                    String billType = row.getString("srcbilltypede");
                    if (deductBills.contains(billType)) {
                        add(tobeDelClaimSrcBillIdMap, billType, row.getString("srcbillidde"));
                    } else {
                        add(tobeDelDeductEntryIdMap, billType, row.getString("srcentryidde"));
                    }
                }
            }
        }
    }

    /** 作废（E）的扣款行所引用的核对单扣款分录，需释放 */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] objects, Set<Long> tobeDelCheckDeductEntryIds) {
        for (DynamicObject object : objects) {
            for (DynamicObject row : object.getDynamicObjectCollection("deductentry")) {
                String upstream = row.getString("upstreamentryidde");
                if (CANCELLED.equals(row.getString("entrystatusde")) && StringUtils.isNotBlank(upstream)) {
                    // The upstream value must be numeric text for Long.valueOf to accept it.
                    tobeDelCheckDeductEntryIds.add(Long.valueOf(upstream));
                }
            }
        }
    }

    /**
     * 回写对账单的关联对账数量、金额：对账明细（entryKey）与扣款分录的源单行，及删掉的行、扣款行的源单行（map：单据类型 → 分录ID）
     * 重新汇总；按单据扣款的索赔单（扣款行只有源单ID）及删掉的索赔单（map：单据类型 → 单据ID）重新汇总其表头的关联对账金额；
     * ADD_OP 时本次对账单计入，DEL_OP 时不再计入。
     */
    public static void writeBackCheckRelateAmtAndQty(String entryKey, List<DynamicObject> checks, Map<String, Set<String>> tobeDelSrcEntryIdMap,
            Map<String, Set<String>> tobeDelSrcBillIdMap, Map<String, Set<String>> tobeDelDeductEntryIdMap, String op) {
        if (checks.isEmpty()) {
            return;
        }
        Map<String, Set<String>> targets = new HashMap<>(8);
        Map<String, Set<String>> billTargets = new HashMap<>(8);
        // Cancelled rows are included so that their sources are recomputed without them.
        checks.forEach(check -> checkShares(check, entryKey, "", false).forEach(share -> add(share.byBill ? billTargets : targets, share.billType, share.key)));
        merge(targets, tobeDelSrcEntryIdMap);
        merge(billTargets, tobeDelSrcBillIdMap);
        // Deduction rows keyed by entry ID share the row targets with detail rows.
        merge(targets, tobeDelDeductEntryIdMap);
        List<Share> shares = new ArrayList<>();
        // The entity of the first check decides which stored bills are loaded, so every element of
        // checks must be of that entity.
        othersAnd(checks.get(0).getDynamicObjectType().getName(), checks, ADD_OP.equals(op))
                .forEach(check -> shares.addAll(checkShares(check, entryKey, "", true)));
        targets.forEach((billType, keys) -> writeRows(billType, keys, shares, RELATE_CHECK_QTY, RELATE_CHECK_AMOUNT));
        billTargets.forEach((billType, keys) -> writeBills(billType, keys, shares, RELATE_CHECK_AMOUNT));
    }

    /**
     * 校验关联对账含税金额：每个源单行上，引用它的各对账单行（本次单据及库中其他对账单）含税金额之和不能超过源单行的含税金额。
     * 返回错误信息，无错误时为空。
     */
    public static StringBuilder checkRelateTaxAmount(List<DynamicObject> bills, String entityKey, String entryKey, String suffix) {
        StringBuilder sb = new StringBuilder();
        if (bills.isEmpty()) {
            return sb;
        }
        Map<String, Set<String>> targets = new HashMap<>(8);
        bills.forEach(bill -> checkShares(bill, entryKey, suffix, true).forEach(share -> add(targets, share.billType, share.key)));
        List<Share> shares = new ArrayList<>();
        othersAnd(bills.get(0).getDynamicObjectType().getName(), bills, true).forEach(bill -> shares.addAll(checkShares(bill, entryKey, suffix, true)));
        for (Map.Entry<String, Set<String>> target : targets.entrySet()) {
            // Source types without an entry holding relatecheckamount are not checked.
            String entry = entryOf(target.getKey(), RELATE_CHECK_AMOUNT);
            if (entry == null) {
                continue;
            }
            overSourceTaxAmount(shares, target, entry, ResManager.loadKDString("源单{0}第{1}行：关联对账含税金额{2}超出源单含税金额{3}。",
                    "RelateInvoiceWriteBackUtil_2", "scm-common")).forEach(message -> sb.append(message).append(System.lineSeparator()));
        }
        return sb;
    }

    /** 与库中保存的单据比较，找出删掉的行（同七个参数的形式） */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] objects, Map<String, Set<String>> tobeDelSrcEntryIdMap,
            Map<String, Set<String>> tobeDelDeductEntryIdMap, Map<String, Set<String>> tobeDelClaimSrcBillIdMap, String entryKey, String suffix) {
        if (objects.length == 0) {
            return;
        }
        List<Object> pks = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            pks.add(object.getPkValue());
        }
        // This must run before the current objects are saved; otherwise the loaded versions match
        // them and no deleted rows are found.
        DynamicObject[] oldObjects = BusinessDataServiceHelper.load(pks.toArray(), objects[0].getDynamicObjectType());
        getDeleteEntrySrcEntryIds(oldObjects, objects, tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, entryKey, suffix);
    }

    // ---- 汇总

    /** 对账单的关联份额：对账明细（entryKey + suffix）与扣款分录；只有源单ID（源单分录ID为空或0）的扣款单据（索赔单）行按单据计；
     *  skipCancelled 时不含已作废（E）的行 */
    private static List<Share> checkShares(DynamicObject check, String entryKey, String suffix, boolean skipCancelled) {
        List<Share> shares = new ArrayList<>();
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        // Each array lists the entry name, then the quantity, amount, source type, source entry
        // ID, status and source bill ID fields; the indexes below depend on this order.
        String[][] entries = {{entryKey + suffix, "qty" + suffix, "taxamount" + suffix, "srcbilltype" + suffix, "srcentryid" + suffix, "entrystatus" + suffix, "srcbillid" + suffix},
            {"deductentry", "qtyde", "deducttaxamount", "srcbilltypede", "srcentryidde", "entrystatusde", "srcbillidde"}};
        for (String[] fields : entries) {
            if (!check.containsProperty(fields[0])) {
                continue;
            }
            for (DynamicObject row : check.getDynamicObjectCollection(fields[0])) {
                String billType = row.getString(fields[3]);
                String key = row.getString(fields[4]);
                // Example: a row of a deduct bill type with source entry ID "0" or blank is
                // counted against srcbillid; one with a real entry ID stays a row share.
                boolean byBill = deductBills.contains(billType) && (StringUtils.isBlank(key) || "0".equals(key));
                key = byBill ? row.getString(fields[6]) : key;
                // Rows with a blank source type or key produce no share.
                if (!(skipCancelled && CANCELLED.equals(row.getString(fields[5]))) && StringUtils.isNotBlank(billType) && StringUtils.isNotBlank(key)) {
                    shares.add(new Share(billType, key, byBill, row.getBigDecimal(fields[1]), row.getBigDecimal(fields[2])));
                }
            }
        }
        return shares;
    }

    /** 发票的关联份额：开票明细与扣款明细；skipCancelled 时不含已作废（E）的行（汇总时不计，找回写目标时仍要） */
    private static List<Share> relateShares(DynamicObject invoice, Set<String> deductBills, boolean skipCancelled) {
        List<Share> shares = new ArrayList<>();
        addShares(shares, invoice.getDynamicObjectCollection("entryentity1"), "1", "qty1", "taxamount1", deductBills, skipCancelled);
        addShares(shares, invoice.getDynamicObjectCollection("deductentry"), "de", "qtyde", "deducttaxamount", deductBills, skipCancelled);
        return shares;
    }

    /** 一个分录的关联份额：来源字段为 srcbilltype/srcbillid/srcentryid 加后缀 suffix，状态为 entrystatus 加后缀 */
    private static void addShares(List<Share> shares, List<DynamicObject> rows, String suffix, String qtyField, String amountField,
            Set<String> deductBills, boolean skipCancelled) {
        for (DynamicObject row : rows) {
            if (skipCancelled && CANCELLED.equals(row.getString("entrystatus" + suffix))) {
                continue;
            }
            String billType = row.getString("srcbilltype" + suffix);
            // Unlike checkShares, every invoice row of a deduct bill type is keyed by bill ID,
            // whatever its entry ID holds.
            boolean byBill = deductBills.contains(billType);
            String key = byBill ? row.getString("srcbillid" + suffix) : row.getString("srcentryid" + suffix);
            if (StringUtils.isNotBlank(billType) && StringUtils.isNotBlank(key)) {
                shares.add(new Share(billType, key, byBill, row.getBigDecimal(qtyField), row.getBigDecimal(amountField)));
            }
        }
    }

    /** 库中的其他发票，及（withThese 时）本次操作的发票 */
    static List<DynamicObject> othersAnd(Collection<DynamicObject> invoices, boolean withThese) {
        return othersAnd(INVOICE, invoices, withThese);
    }

    /** 库中该实体的其他单据，及（withThese 时）本次操作的单据 */
    static List<DynamicObject> othersAnd(String entity, Collection<DynamicObject> invoices, boolean withThese) {
        Set<Object> ids = new HashSet<>(8);
        invoices.forEach(invoice -> ids.add(invoice.getPkValue()));
        // Current bills are excluded by ID, so their stored versions are never counted alongside
        // their in-memory versions.
        List<DynamicObject> all = new ArrayList<>(List.of(BusinessDataServiceHelper.load(entity, "", new QFilter[] {new QFilter("id", "not in", ids)})));
        if (withThese) {
            all.addAll(invoices);
        }
        return all;
    }

    /**
     * Returns key → [quantity, amount] for the matching shares; for example, shares of key "7"
     * with (2, 20) and (3, 30) give [5, 50].
     */
    static Map<String, BigDecimal[]> sums(List<Share> shares, String billType, Set<String> keys, boolean byBill) {
        Map<String, BigDecimal[]> sums = new HashMap<>(8);
        for (Share share : shares) {
            if (share.byBill == byBill && billType.equals(share.billType) && keys.contains(share.key)) {
                BigDecimal[] sum = sums.computeIfAbsent(share.key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(share.qty);
                sum[1] = sum[1].add(share.amount);
            }
        }
        return sums;
    }

    private static Map<String, BigDecimal> sum(List<Share> shares, String billType, Set<String> keys, boolean byBill) {
        Map<String, BigDecimal> amounts = new HashMap<>(8);
        sums(shares, billType, keys, byBill).forEach((key, sum) -> amounts.put(key, sum[1]));
        return amounts;
    }

    /** 源单行（单据类型 billType，分录行 ID keys）的数量、金额字段写为份额之和，保存源单 */
    static void writeRows(String billType, Set<String> keys, List<Share> shares, String qtyField, String amountField) {
        // The entry is found by the amount field; if no entry of the type has it, nothing is
        // written.
        String entry = entryOf(billType, amountField);
        if (entry == null || keys.isEmpty()) {
            return;
        }
        Map<String, BigDecimal[]> sums = sums(shares, billType, keys, false);
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(billType, "id," + entry + "." + qtyField + "," + entry + "." + amountField,
                new QFilter[] {new QFilter(entry + ".id", "in", keys)});
        for (DynamicObject srcBill : srcBills) {
            for (DynamicObject row : srcBill.getDynamicObjectCollection(entry)) {
                String id = String.valueOf(row.getPkValue());
                if (keys.contains(id)) {
                    // Keys with no shares are reset to zero, which clears amounts from deleted or
                    // cancelled references.
                    BigDecimal[] sum = sums.getOrDefault(id, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                    // The quantity field is optional on the source entry, while the amount field
                    // is always set.
                    if (row.containsProperty(qtyField)) {
                        row.set(qtyField, sum[0]);
                    }
                    row.set(amountField, sum[1]);
                }
            }
        }
        SaveServiceHelper.save(srcBills);
    }

    /** 扣款单据（索赔单）表头的关联金额（关联开票金额或关联对账金额 amountField） */
    private static void writeBills(String billType, Set<String> keys, List<Share> shares, String amountField) {
        // A header without the amount field is left untouched.
        if (!EntityMetadataCache.getDataEntityType(billType).getProperties().containsKey(amountField)) {
            return;
        }
        Map<String, BigDecimal> sums = sum(shares, billType, keys, true);
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(billType, "id," + amountField, new QFilter[] {new QFilter("id", "in", keys)});
        for (DynamicObject srcBill : srcBills) {
            srcBill.set(amountField, sums.getOrDefault(String.valueOf(srcBill.getPkValue()), BigDecimal.ZERO));
        }
        SaveServiceHelper.save(srcBills);
    }

    /** 单据类型中含该字段的分录；没有时为 null */
    static String entryOf(String billType, String field) {
        // Returns the first entry, in the order of the property map, whose row type has the field.
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(billType).getProperties().values()) {
            if (property.isEntry() && property.getEntryType().getProperties().containsKey(field)) {
                return property.getName();
            }
        }
        return null;
    }

    private static void merge(Map<String, Set<String>> targets, Map<String, ? extends Collection<?>> more) {
        if (more != null) {
            // Keys are converted to strings, so maps of Long IDs merge into the same string sets.
            more.forEach((billType, keys) -> keys.forEach(key -> add(targets, billType, String.valueOf(key))));
        }
    }

    private static void add(Map<String, Set<String>> map, String billType, String key) {
        // Blank types or keys are dropped, so they never reach a load filter.
        if (StringUtils.isNotBlank(billType) && StringUtils.isNotBlank(key)) {
            map.computeIfAbsent(billType, k -> new HashSet<>()).add(key);
        }
    }

    /** 源单行中，引用它的各行含税金额之和（shares）超出其含税金额（taxamount）的，按 pattern 给出信息（源单编号、行号、关联金额、源单金额） */
    private static List<String> overSourceTaxAmount(List<Share> shares, Map.Entry<String, Set<String>> target, String entry, String pattern) {
        List<String> messages = new ArrayList<>();
        Map<String, BigDecimal> sums = sum(shares, target.getKey(), target.getValue(), false);
        for (DynamicObject src : BusinessDataServiceHelper.load(target.getKey(), "id,billno," + entry + ".taxamount",
                new QFilter[] {new QFilter(entry + ".id", "in", target.getValue())})) {
            for (DynamicObject row : src.getDynamicObjectCollection(entry)) {
                // Rows with no summed share are skipped.
                BigDecimal related = sums.get(String.valueOf(row.getPkValue()));
                BigDecimal limit = row.getBigDecimal("taxamount");
                // Absolute values are compared, so negative amounts are checked by size; for
                // example, a related amount of -120 against a limit of -100 is reported.
                if (related != null && related.abs().compareTo(limit.abs()) > 0) {
                    messages.add(MessageFormat.format(pattern, src.getString("billno"), row.getInt("seq"), related.toPlainString(), limit.toPlainString()));
                }
            }
        }
        return messages;
    }
}
