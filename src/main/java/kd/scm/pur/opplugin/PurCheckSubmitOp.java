/*
 * Validates and submits check bills whose lines sit in the "materialentry" collection, then keeps
 * related invoice amounts in step with them. It adds two library validators and an inline one that
 * checks related-invoice tax amounts and deductions. At transaction start it applies unmatched
 * quantities passed in as operation variables and recalculates unmatched amounts. It then compares
 * each bill with its stored copy to collect the ids of deleted entries. Those ids travel as JSON
 * in operation variables to the transaction-end callback, which passes them to the invoice
 * write-back, so the begin step must run before the end step.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.pur.opplugin.validator.PurCheckMatchQtyValidator;
import kd.scm.pur.opplugin.validator.PurCheckSaveValidator;

/**
 * @description: 采购对账单提交操作插件
 */
public final class PurCheckSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field of the bill type is loaded rather than a chosen list, so a field added to
        // the bill is present here without changing this method.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new PurCheckSaveValidator());
        e.getValidators().add(new PurCheckMatchQtyValidator());
        // 校验关联发票的含税金额及抵扣信息
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                List<DynamicObject> dyoList = new ArrayList<>(8);
                // Each bill is checked with the bills before it that passed, so a message goes on the
                // bill that causes it, and that bill is left out of the rest.
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    dyoList.add(bill);
                    StringBuilder sb = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(
                            dyoList, "scp_check", "materialentry", "");
                    if(sb.length() > 0) {
                    	addErrorMessage(extendedDataEntity, sb.toString());
                    	// Dropping the failed bill keeps its amounts out of the cumulative check.
                    	// For example, with bills A, B and C where B fails, C is checked against
                    	// the list [A, C].
                    	dyoList.remove(bill);
                    }
                    // The deduction check looks at one bill at a time and runs even when the
                    // tax-amount check failed, so one bill can get two error messages.
                    StringBuilder sb1 = PurCheckMappingUtils.validateDeduction(List.of(bill), "materialentry", "");
                    if(sb1.length() > 0) {
                    	addErrorMessage(extendedDataEntity, sb1.toString());
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // This is reassigned for every bill from that bill's row type, and only the last value is
        // kept.
        DynamicProperty unMatchQtyPro = null;
        // This holder is required by tryGetVariableValue, but its content is not read; the value
        // is fetched again with getVariableValue.
        RefObject<String> result = new RefObject<String>();
        List<Object> pkValues = new ArrayList<>(8);
        // 回写未对账数量及未对账金额
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (DynamicObject bill : dynamicObjects) {
            Object pkValue = bill.getPkValue();
            pkValues.add(pkValue);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            unMatchQtyPro = rows.getDynamicObjectType().getProperty("unmatchqty");

            for (DynamicObject row : rows) {
                String entryId = row.getString("id");
                // An operation variable named by the entry id carries a new unmatched quantity as
                // a decimal string. For example, variable "123" with value "5.5" sets that row's
                // unmatchqty to 5.5. Rows without such a variable keep their value, and a
                // non-numeric string makes the BigDecimal constructor throw.
                if (getOption().tryGetVariableValue(entryId, result)) {
                    String needUpdateQtyString = getOption().getVariableValue(entryId);
                    if (needUpdateQtyString != null) {
                        unMatchQtyPro.setValue(row, new BigDecimal(needUpdateQtyString));
                    }
                }
            }
            // The amounts are recalculated after the quantity loop, so they use the quantities
            // that were just overridden.
            iCalDynamic.calEntryUnmatchAmt(bill, "materialentry");
            iCalDynamic.calEntryUnmatchAmount(bill, "materialentry");
        }

        // 对比已保存的数据，找出被删除的分录
        DynamicObject[] olddatas = BusinessDataServiceHelper.load(pkValues.toArray(),
                dynamicObjects[0].getDynamicObjectType());
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // The helper fills the three maps from the difference between the stored and the submitted
        // entries.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(olddatas, dynamicObjects, tobeDelSrcEntryIdMap,
                tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, "materialentry", "");
        //将待删除的id保存至操作参数
        getOption().setVariableValue("tobeDelSrcEntryIds", SerializationUtils.toJsonString(tobeDelSrcEntryIdMap));
        getOption().setVariableValue("tobeDelSrcBillIds", SerializationUtils.toJsonString(tobeDelClaimSrcBillIdMap));
        getOption().setVariableValue("tobeDelDeductEntryIdMap",
                SerializationUtils.toJsonString(tobeDelDeductEntryIdMap));

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        /**
         * 回写关联发票信息
         */
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Each map is rebuilt from JSON, and a blank or missing variable leaves it empty. The
        // third map is parsed as Map.class, while the other two are parsed as HashMap.class.
        String tobeDelSrcEntryIds = getOption().getVariableValue("tobeDelSrcEntryIds");
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelSrcEntryIds)) {
            Map<String, Set<String>> map = (Map<String, Set<String>>)SerializationUtils.fromJsonString(
                    tobeDelSrcEntryIds, HashMap.class);
            tobeDelSrcEntryIdMap.putAll(map);
        }
        String tobeDelSrcBillIds = getOption().getVariableValue("tobeDelSrcBillIds");
        Map<String, Set<String>> tobeDelSrcBillIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelSrcBillIds)) {
            Map<String, Set<String>> map = (Map<String, Set<String>>)SerializationUtils.fromJsonString(
                    tobeDelSrcBillIds, HashMap.class);
            tobeDelSrcBillIdMap.putAll(map);
        }
        String tobeDelDeductEntryIds = getOption().getVariableValue("tobeDelDeductEntryIdMap");
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelDeductEntryIds)) {
            Map<String, Set<String>> map = (Map<String, Set<String>>)SerializationUtils.fromJsonString(
                    tobeDelDeductEntryIds, Map.class);
            tobeDelDeductEntryIdMap.putAll(map);
        }
        // All bills in this operation are written back in addition mode, together with the ids of
        // entries deleted since the last save.
        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(
                "materialentry", Arrays.asList(dynamicObjects), tobeDelSrcEntryIdMap, tobeDelSrcBillIdMap,
                tobeDelDeductEntryIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
    }

}
