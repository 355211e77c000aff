/*
 * Fills amounts on er_publicreimbursebill bills converted from purchase receipts. For each bill it
 * sets company_id from the org. For each expense entry it reads a JSON map stored in the operation
 * variables under the source receipt entry id, holding actchecktaxamount, actchecktax and
 * actcheckamount. These set the original-currency fields. When the header currency differs from
 * the first entry's currency, they are converted for the local-currency fields, and the summed
 * tax-inclusive amount becomes the header totals.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;

public class PurReceipt2ErPublicReimburseBillConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(PurReceipt2ErPublicReimburseBillConvertPlugin.class);
    /**
     * One converter per plugin instance, reused for every amount conversion.
     */
    private final Cal4MultCurrencyObj currObj = new Cal4MultCurrencyObj();

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("er_publicreimbursebill");
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            //采购公共费用报销单 带入分录, company根据业务单元的部门去确定公司
            long org = dynamicObject.getLong("org_id");
            // The bill's org id is passed where initCompanyByDept expects a department id.
            Long companyId = initCompanyByDept(org);
            dynamicObject.set("company_id", companyId);

            //采购公共费用报销单 带入分录 处理金额字段
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("expenseentryentity");
            // Bills with no expense entries keep company_id but skip all amount handling.
            DynamicObject oneOfentry = entryentity.isEmpty() ? null : entryentity.get(0);
            if (oneOfentry == null) {
                continue;
            }
            // Currency, exchange rate and quote type come from the first entry only and are
            // applied to every entry and the header total.
            long curr = oneOfentry.getLong("entrycurrency.id");
            BigDecimal exchangerate = oneOfentry.getBigDecimal("exchangerate");
            String expquotetype = oneOfentry.getString("expquotetype");
            long loccurr = dynamicObject.getLong("currency.id");
            int amtprecision = dynamicObject.getInt("currency.amtprecision");
            // Conversion runs only when the header currency id differs from the first entry's
            // currency id; with equal ids the local-currency fields equal the original amounts.
            boolean isNeedConvertCurrency = (loccurr != curr);

            BigDecimal totalActCheckTaxAmount = BigDecimal.ZERO; //总的原币含税金额，只要报销单的币别不同，就需要把总的原币含税金额也进行汇率转换
            for (DynamicObject entry : entryentity) {
                //获取收货单的表体标识
                String receiptEntryId = entry.getString("wbsrcentryid");
                //通过收货单的表体标识获取之前存入paramMap的一个存入收货单表体与报销单表体的映射关系的集合
                String entryParamStr = paramMap.get(receiptEntryId);
                //通过映射关系 获取对应金额
                Map<String, String> receiptEntryId2ActCheckAmountMap = (Map<String, String>) SerializationUtils.fromJsonString(entryParamStr, Map.class);
                // Each of the three values must be present as a numeric string, since new
                // BigDecimal throws on null or malformed text.
                BigDecimal actCheckTaxAmount = new BigDecimal(receiptEntryId2ActCheckAmountMap.get("actchecktaxamount"));
                BigDecimal actCheckTax = new BigDecimal(receiptEntryId2ActCheckAmountMap.get("actchecktax"));
                BigDecimal actCheckAmount = new BigDecimal(receiptEntryId2ActCheckAmountMap.get("actcheckamount"));
                //设置原币(收货单表体）
                BigDecimal convertedActCheckTaxAmount = actCheckTaxAmount; //转汇率后的本位币金额（报销单表体）
                BigDecimal convertedactCheckAmount = actCheckAmount;
                if (isNeedConvertCurrency) {
                    convertedActCheckTaxAmount = currObj.convertByExrate(actCheckTaxAmount, exchangerate, amtprecision, expquotetype);
                    convertedactCheckAmount = currObj.convertByExrate(actCheckAmount, exchangerate, amtprecision, expquotetype);
                }
                // The tax-inclusive amount feeds the expense and approved amounts, the net amount
                // feeds the price fields, and the tax feeds taxamount and approvetax.
                entry.set("expenseamount", actCheckTaxAmount);
                entry.set("taxamount", actCheckTax);
                entry.set("orientryamount", actCheckAmount);
                //设置本位币(报销单表体）
                entry.set("currexpenseamount", convertedActCheckTaxAmount);
                entry.set("expeapproveamount", actCheckTaxAmount);
                entry.set("expeapprovecurramount", convertedActCheckTaxAmount);
                entry.set("price", actCheckAmount);
                entry.set("curprice", convertedactCheckAmount);
                entry.set("approvetax", actCheckTax);
                //累加
                totalActCheckTaxAmount = totalActCheckTaxAmount.add(actCheckTaxAmount);
            }
            //设置报销单的合计金额
            BigDecimal convertedTotalActCheckTaxAmount = totalActCheckTaxAmount;
            if (isNeedConvertCurrency) {
                convertedTotalActCheckTaxAmount = currObj.convertByExrate(totalActCheckTaxAmount, exchangerate, amtprecision, expquotetype);
            }
            // All four header totals get the same converted figure.
            dynamicObject.set("reimburseamount", convertedTotalActCheckTaxAmount);
            dynamicObject.set("approveamount", convertedTotalActCheckTaxAmount);
            dynamicObject.set("payamount", convertedTotalActCheckTaxAmount);
            dynamicObject.set("notpayamount", convertedTotalActCheckTaxAmount);

        }

    }


    /**
     * Resolves a company in two steps. First it tries the org-to-org mapping with both org types
     * "01". If that throws or yields null or 0, it uses the company from getCompanyfromOrg. The
     * result is null when neither step finds one.
     */
    private static Long initCompanyByDept(Long deptId) {
        Long companyId = 0L;
        String fromOrgType = "01";
        String toOrgType = "01";
        // Exceptions are logged and treated as not found, so the fallback still runs.
        try {
            companyId = OrgUnitServiceHelper.getToOrg(fromOrgType, toOrgType, deptId);
        } catch (Exception e) {
            logger.error("initCompanyByDept:" + e);
        }
        if (companyId == null || companyId == 0L) {
            // 找不到对应公司时，通过业务单元所属的公司获取
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            Long orgCompanyId = null;
            if (company != null) {
                // The map's id value is cast to Long.
                orgCompanyId = (Long) company.get("id");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("initCompanyByDept-companyId-1:{},deptId:{},-companyId-2:{}", companyId, deptId, orgCompanyId);
            }
            companyId = orgCompanyId;
        }
        return companyId;
    }

}
