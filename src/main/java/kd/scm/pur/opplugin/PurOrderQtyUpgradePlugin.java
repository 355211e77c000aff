/*
 * Upgrade step that fills the base-unit cumulative quantity columns of purchase order entries from
 * their existing cumulative quantities. beforeExecuteSqlWithResult drives upgrade, which reads
 * every entry id in ascending order and splits the ids into pages of PAGE_SIZE. For each page,
 * selectData builds one parameter row per entry, converting quantities to the basic unit where the
 * units differ, and updateData writes the page as one batch update. A basic-unit cache map is
 * created once per run and shared across all pages through getBaseUnit.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Description:采购订单新增累计数量字段升级
 *
 */
public class PurOrderQtyUpgradePlugin implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurOrderQtyUpgradePlugin.class);// 日志

    /**
     * Page size for both the IN list built in selectData and each batch update.
     */
    private static final int PAGE_SIZE = 500;// 单次查询条数

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Starts at warning level; the success flag and error text are set later by setResultInfo.
        result.setEl("warning");
        StringBuilder processInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行协同采购订单分录新增的累计数量字段升级。", "PurOrderQtyUpgradePlugin_1",
                    "scm-pur-opplugin", new Object[0]));
            // upgrade either returns true or throws, so success is false only through the catch
            // branch.
            boolean upgradeResult = this.upgrade(processInfo, dbKey);
            this.setResultInfo(result, upgradeResult, processInfo.toString());
            // The completion text is appended after setResultInfo, so it reaches the log but not
            // the error info.
            processInfo.append(ResManager.loadKDString("旧数据升级完毕。", "PurOrderQtyUpgradePlugin_2", "scm-pur-opplugin", new Object[0]));
            result.setLog(processInfo.toString());
            return result;
        } catch (Exception e) {
            // On any failure, the progress text gathered so far plus the exception message is
            // recorded, and the stack trace is then rethrown as a KDBizException.
            this.setResultInfo(result, false, processInfo.append(e.getMessage()).toString());
            logger.error(ResManager.loadKDString("旧数据升级执行异常。", "PurOrderQtyUpgradePlugin_3", "scm-pur-opplugin", new Object[0]), e);
            throw new KDBizException(ExceptionUtil.getStackTrace(e));
        }
    }

    private void setResultInfo(UpgradeResult result, boolean success, String message) {
        result.setSuccess(success);
        result.setErrorInfo(message);
    }

    private boolean upgrade(StringBuilder processInfo, String dbKey) {
        DBRoute dbRoute = new DBRoute(dbKey);
        // The join keeps every entry; selectData copies the sums where the order unit is the basic
        // unit and converts them otherwise. Ordering by entry id fixes the page order.
        String sqlAll = " select tp.fentryid from t_pur_orderentry tp,t_pur_orderentry_a tpa where tp.fid =tpa.fid and tp.fentryid =tpa.fentryid order by tp.fentryid ";
        // Cache of basic-unit rows keyed by unit id, kept for the whole run so a unit that is
        // found is queried only once.
        Map<Long, DynamicObject> basicunitMap = new HashMap<>(1024);
        try (DataSet dataSet = DB.queryDataSet("PurOrderQtyUpgradePlugin.beforeExecuteSqlWithResult", dbRoute,
                sqlAll, null)) {
            List<Long> idList = new ArrayList<>();
            dataSet.forEach(row -> {
                idList.add(row.getLong("fentryid"));
            });
            processInfo.append(ResManager.loadKDString("获取总数据量。", "PurOrderQtyUpgradePlugin_4", "scm-pur-opplugin", new Object[0])).append(idList.size())
                    .append("\n");
            int count = idList.size();
            // Ceiling division: 1203 ids give 1203 / 500 = 2 full pages, plus one page for the
            // remainder of 203, so 3 pages.
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages += 1;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Long> subIdList;
                // The last page is cut at the end of the list: for 1203 ids, page index 2 takes
                // subList(1000, 1203).
                if ((pageIndex + 1) * PAGE_SIZE > idList.size()) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (subIdList == null || subIdList.isEmpty()) {
                    continue;
                }
                // Each page is selected and written before the next page's ids are read.
                List<Object[]> params = this.selectData(subIdList, dbRoute, basicunitMap);
                if (params == null || params.isEmpty()) {
                    continue;
                }
                this.updateData(dbRoute, params);
            }
        }
        return true;
    }


    private List<Object[]> selectData(List<Long> subIdList, DBRoute dbRoute, Map<Long, DynamicObject> basicunitMap) {
        List<Object[]> params = new ArrayList<>(PAGE_SIZE);
        if (!subIdList.isEmpty()) {
            StringBuilder selectFields = new StringBuilder();
            selectFields
                    .append("select ta.fentryid,te.fqty,ta.fsuminstockqty,ta.fsumreceiptqty,ta.fsumoutstockqty ");
            selectFields.append(",ta.fsumrecretqty,ta.fsuminstockretqty,te.fmaterialid,te.funitid ,ta.fbasicunitid ");
            selectFields.append(" from t_pur_orderentry te,t_pur_orderentry_a ta");
            selectFields.append(" where te.fentryid = ta.fentryid ");
            selectFields.append(" and te.fentryid in (")
                    .append(StringUtils.join(subIdList.toArray(new Long[subIdList.size()]), ",")).append(")");
            try (DataSet dataSet = DB.queryDataSet("PurOrderQtyUpgradePlugin.selectData", dbRoute,
                    selectFields.toString(), null)) {
                // A page with no matching rows returns an empty list, which upgrade skips without
                // updating.
                if (dataSet == null || dataSet.isEmpty()) {
                    return params;
                }
                dataSet.forEach(entry -> {
                    Long entryid = entry.getLong("fentryid");
                    BigDecimal sumoutstockqty = entry.getBigDecimal("fsumoutstockqty");
                    BigDecimal sumreceiptqty = entry.getBigDecimal("fsumreceiptqty");
                    BigDecimal suminstockqty = entry.getBigDecimal("fsuminstockqty");
                    BigDecimal sumrecretqty = entry.getBigDecimal("fsumrecretqty");
                    BigDecimal suminstockretqty = entry.getBigDecimal("fsuminstockretqty");
                    Long fmaterialid = entry.getLong("fmaterialid");
                    Long funitid = entry.getLong("funitid");
                    Long fbasicunitid = entry.getLong("fbasicunitid");
                    BigDecimal sumoutstockbaseqty, sumreceiptbaseqty, suminstockbaseqty, sumrecretbaseqty, suminstockretbaseqty;
                    // Conversion happens only when material, order unit and basic unit are all set
                    // and the order unit differs from the basic unit; otherwise the five sums are
                    // copied unchanged.
                    if (fmaterialid != null && funitid != null && fbasicunitid != null
                            && funitid.longValue() != fbasicunitid.longValue()) {
                        DynamicObject basicUnitObj = getBaseUnit(fbasicunitid, basicunitMap);
                        sumoutstockbaseqty = getDesQtyConv(fmaterialid, funitid, sumoutstockqty, basicUnitObj);
                        sumreceiptbaseqty = getDesQtyConv(fmaterialid, funitid, sumreceiptqty, basicUnitObj);
                        suminstockbaseqty = getDesQtyConv(fmaterialid, funitid, suminstockqty, basicUnitObj);
                        sumrecretbaseqty = getDesQtyConv(fmaterialid, funitid, sumrecretqty, basicUnitObj);
                        suminstockretbaseqty = getDesQtyConv(fmaterialid, funitid, suminstockretqty, basicUnitObj);
                        // Parameter order must match the placeholders in updateData: the outbound
                        // sum appears twice because it fills both fsumoutstockbaseqty and
                        // frelateoutstockbaseqty, and entryid comes last for the WHERE clause.
                        Object[] param = new Object[] { sumoutstockbaseqty, sumoutstockbaseqty, sumreceiptbaseqty,
                                suminstockbaseqty, sumrecretbaseqty,suminstockretbaseqty, entryid };
                        params.add(param);
                    } else {
                        sumoutstockbaseqty = sumoutstockqty;
                        sumreceiptbaseqty = sumreceiptqty;
                        suminstockbaseqty = suminstockqty;
                        sumrecretbaseqty = sumrecretqty;
                        suminstockretbaseqty = suminstockretqty;
                        Object[] param = new Object[] { sumoutstockbaseqty, sumoutstockbaseqty, sumreceiptbaseqty,
                                suminstockbaseqty, sumrecretbaseqty,suminstockretbaseqty, entryid };
                        params.add(param);
                    }
                });
            }
        }
        return params;
    }

    /***
     * 获取基本单位相关信息
     * 
     * @param desUnitId 基本单位ID
     * @param baseUnitMap 基本单位缓存
     * @return 基本单位对象
     */
    public static DynamicObject getBaseUnit(Long desUnitId, Map<Long, DynamicObject> baseUnitMap) {
        // A null result from queryOne is also stored, but get returns null for it as well, so that
        // unit is queried again on the next call.
        DynamicObject dyn = baseUnitMap.get(desUnitId);
        if (dyn == null) {
            dyn = QueryServiceHelper.queryOne("bd_measureunits", "id,precision,precisionaccount",
                    new QFilter("id", "=", desUnitId).toArray());
            baseUnitMap.put(desUnitId, dyn);
        }
        return dyn;
    }

    /***
     * 数量别转换为基本单位数量，基于物料ID源单位ID及源单位数量转换物品目标单位数量
     * 
     * @param materialId 物料ID
     * @param srcUnitId 源单位ID
     * @param srcQty 源单位数量
     * @param baseUnit 目标查询单位
     * @return 目标单位数量
     */
    public static BigDecimal getDesQtyConv(Long materialId, Long srcUnitId, BigDecimal srcQty, DynamicObject baseUnit){
        BigDecimal qty = BigDecimal.ZERO;
        // Any null input gives zero instead of throwing.
        if (materialId != null && srcUnitId != null && baseUnit != null && srcQty != null) {
            Long baseUnitId = baseUnit.getLong("id");
            // When the source unit already is the target unit, the quantity is returned unchanged
            // and no conversion is looked up.
            if (srcUnitId.longValue() == baseUnitId.longValue()) {
                qty = srcQty;
            } else {
                // 根据物料信息带出的转换率
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, baseUnitId);
                // A missing conversion or a zero numerator leaves the result at zero, which also
                // avoids dividing by zero.
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    // 换算率
                    BigDecimal unitRate = new BigDecimal(muConv.getInt("denominator"))
                            .divide(new BigDecimal(muConv.getInt("numerator")), 10, BigDecimal.ROUND_HALF_UP);
                    if (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0) {
                        return BigDecimal.ZERO;
                    }
                    // The target unit's precision is used as the scale of the converted quantity.
                    int unitPrecision = baseUnit.getInt("precision");// 获取该单位精度
                    // 取精
                    if (StringUtils.isNotEmpty(baseUnit.getString("precisionaccount"))) {
                        int account = baseUnit.getInt("precisionaccount");
                        int unitPrecisionType = BigDecimal.ROUND_HALF_UP;
                        if (account == 2) {// 向下取精
                            unitPrecisionType = BigDecimal.ROUND_DOWN;
                        } else if (account == 3) {// 向上
                            unitPrecisionType = BigDecimal.ROUND_UP;
                        }
                        qty = srcQty.divide(unitRate, unitPrecision, unitPrecisionType);
                    }
                }
            }
        } else {
            qty = BigDecimal.ZERO;
        }
        return qty;
    }

    /**
     * Overwrites six base-quantity columns of t_pur_orderentry_a per entry. The source sums are
     * not touched, so running it again recomputes the same values.
     */
    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        StringBuilder updateSb = new StringBuilder();
        updateSb.append(" update t_pur_orderentry_a set ")
                .append("  fsumoutstockbaseqty = ?,frelateoutstockbaseqty = ?, ")
                .append("  fsumreceiptbaseqty = ?,fsuminstockbaseqty = ?, fsumrecretbaseqty= ? , fsuminstockretbaseqty= ? ")
                .append("  where  fentryid = ? ");
        // One executeBatch call per page, with one parameter array per entry row.
        DB.executeBatch(dbRoute, updateSb.toString(), parms);
    }
}
