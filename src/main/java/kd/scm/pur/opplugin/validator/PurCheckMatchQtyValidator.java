/*
 * Warns when a reconciliation row's unmatched quantity no longer equals the quantity still
 * available at its source entry. validate runs doValidate only for certain operation keys or
 * types. doValidate first groups each row's source entry id by source bill type, then asks
 * PurAvailableCheckBasicQtyHelper for the available basic quantity of each source entry, then
 * compares that with each row's unmatchqty. A differing quantity is written into the operate
 * option under the row id, and a warning is added; the class adds only warnings, never errors.
 */
package kd.scm.pur.opplugin.validator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.pur.business.PurAvailableCheckBasicQtyHelper;

/**
 * 对账明细可开票数量校验器
 */
public final class PurCheckMatchQtyValidator extends AbstractValidator{
    @Override
    public void validate() {
        String operateType = getOperateType();
        String operateKey = getOperateKey();
        Collection<String> operateKeys = new HashSet<>(16);
        operateKeys.add("agreecheck");
        operateKeys.add("confirm");
        operateKeys.add("submit");
        Collection<String> operateTypes = new HashSet<>(16);
        operateTypes.add("submit");
        operateTypes.add("statusconvert");
        operateTypes.add("audit");
        // A match on either set is enough, so an audit operation runs the check whatever its key,
        // and so does an operation keyed agreecheck whatever its type.
        if (operateKeys.contains(operateKey) || operateTypes.contains(operateType)) {
            // Passed through to the helper empty; nothing here adds entries to it.
            Map<String, String> customParamMap = new HashMap<String, String>(16);
            this.doValidate(this.getDataEntities(), customParamMap);
        }
    }

    /**
     * Used by preparePropertys to build the path of the entry's seq field.
     */
    public String getEntityKey() {
        return  "materialentry";
    }

    @Override
    public Set<String> preparePropertys() {
        // The base set is extended with the row fields that doValidate reads, so they are loaded
        // before validate runs.
        Set<String> propertys = super.preparePropertys();
        propertys.add(getEntityKey() + ".seq");
        propertys.add("linetype1");
        propertys.add("jointdatachannelid");
        propertys.add("srcbilltype");
        propertys.add("srcentryid");
        propertys.add("unmatchqty");
        propertys.add("businesstype_in");
        propertys.add("malstatdataid");
        return propertys;
    }

    /**
     * Makes two passes over the same entities: the first builds source bill type to source entry
     * ids, the second compares quantities once the helper has answered for all rows together.
     */
    private void doValidate(ExtendedDataEntity[] extendedDataEntities,Map<String,String> customParamMap){
        // 按照行数据来源类型处理行数据
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject row = extendedDataEntity.getDataEntity();
            // malstatdataid 有值的行不需要校验
            Long malstatdataid = row.getLong("malstatdataid");
            // Only this grouping pass skips such rows; the comparison pass below still visits
            // them.
            if(malstatdataid != null && malstatdataid.longValue() != 0L) {
               continue;
            }
            String srcBillType = row.getString("srcbilltype");
            DynamicObject businesstype = row.getDynamicObject("businesstype_in");
            // Purchase in-stock rows of an outsourcing business type are grouped under another
            // bill type, chosen by license mode: mode 2 or 4 gives sfc_processsettlebill, and any
            // other mode gives im_mdc_omcmplinbill.
            if (CheckUtils.isPurInstock(srcBillType) && BussinessTypeUtils.checkOmBussinessType(businesstype)) {
              int modeType = LicenseServiceHelper.getModeType();
              boolean isxk = modeType == 2 || modeType == 4;
              if(isxk){
                srcBillType = "sfc_processsettlebill";
              }else{
                srcBillType = "im_mdc_omcmplinbill";
              }
            }
            // The set is created on first use, but it is stored only when a non-empty id is added,
            // so bill types with no ids never enter checkData.
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if(stepSrcEntryIds == null){
                stepSrcEntryIds = new HashSet<>(1024);
            }
            // 原始行单据体ID
            String srcEntryId = row.getString("srcentryid");
            if (!srcEntryId.isEmpty()) {
              // Ids are kept as Long and de-duplicated per bill type, so rows sharing a source
              // entry are queried once.
              stepSrcEntryIds.add(Long.parseLong(srcEntryId));
              checkData.put(srcBillType, stepSrcEntryIds);
            }
        }
        // 查询可用的匹配数量
        if(!CollectionUtils.isEmpty(checkData)){
            // 原始行ID:可用匹配基本数量
            Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
            // The result is keyed by source entry id as a string, which matches the srcentryid
            // string read in the loop below.
            matchAvailableBasicQty.putAll(PurAvailableCheckBasicQtyHelper.assembleAvailableMatchQty(checkData, customParamMap));
            for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
                DynamicObject row = extendedDataEntity.getDataEntity();
                // 比较未匹配数量与可用数量
                BigDecimal unMatchQty = row.getBigDecimal("unmatchqty");
                String seq = row.getString("seq");
                String srcEntryId = row.getString("srcentryid");
                // A row whose source entry has no returned quantity falls back to its own
                // unmatchqty, so it compares equal and gets no warning.
                BigDecimal availableQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unMatchQty);
                // compareTo ignores scale, so 10 and 10.00 count as equal. For example, unmatchqty
                // 10 and available 7 store "7" under the row id and warn that the quantity changed
                // from 10 to 7.
                if(availableQty.compareTo(unMatchQty) != 0){
                    // 按行ID记录可用数量到操作选项变量中
                    getOption().setVariableValue(row.getString("id"), availableQty.toPlainString());
                    addMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：可开票数量已从{1}变成{2}。", "PurCheckMatchQtyValidator_0", "scm-pur-opplugin",
                            seq, unMatchQty.toPlainString(), availableQty.toPlainString()), ErrorLevel.Warning);
                }
            }
        }
    }
}
