/*
 * Saves purchase check bills in two phases that are tied together by operation option variables.
 * Before the transaction writes, beginOperationTransaction recalculates the unmatched amounts on
 * each bill's material entries. It also collects the source entry, source bill and deduction entry
 * ids the write-back util marks for deletion, storing each map as JSON under its own option key.
 * After the transaction, endOperationTransaction reads the three keys back, passes them with
 * ADD_OP to the related quantity and amount write-back, and then refreshes the purchase order
 * check data. Two validators run first: PurCheckSaveValidator and an inline check of the related
 * tax amount.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.pur.opplugin.validator.PurCheckSaveValidator;

/**
 * @desc 采购对账单保存操作插件
 */
public class PurCheckBillSaveOp extends AbstractOperationServicePlugIn {

    private static final String PUR_ENTRYENTITY = "materialentry";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The material entry keys listed here, unmatchamt among them, are loaded so that the
        // unmatched amount calculation and the write-back util can read them on the saved bills.
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "qty");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "srcbilltype");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "srcentryid");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "srcbillid");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "taxamount");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "discounttype");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "dctrate");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "dctamount");
        e.getFieldKeys().add("deductsumtaxamount");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "actchecktaxamount");
        e.getFieldKeys().add("inputamount");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "unmatchamt");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "entrystatus");
        e.getFieldKeys().add("checksource");

        //扣款分录
        e.getFieldKeys().add("deductentry.qtyde");
        e.getFieldKeys().add("deductentry.srcbilltypede");
        e.getFieldKeys().add("deductentry.srcbillidde");
        e.getFieldKeys().add("deductentry.srcentryidde");
        e.getFieldKeys().add("deductentry.deducttaxamount");
        e.getFieldKeys().add("deductentry.entrystatusde");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //保存校验器
        e.getValidators().add(new PurCheckSaveValidator());
        // The inline validator runs alongside PurCheckSaveValidator. It gives a failing bill the
        // text built by checkRelateTaxAmount as its error message.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<DynamicObject> dyoList = new ArrayList<DynamicObject>(8);
                // Each bill is checked with the bills before it that passed, so the message goes on the
                // bill that goes over the source amount, and that bill is left out of the rest.
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    // Worked case: for bills A, B and C where B goes over, A is checked as [A] and
                    // B as [A, B]. B is then removed, so C is checked as [A, C].
                    dyoList.add(bill);
                    // 通用校验所有分录
                    StringBuilder sb = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(dyoList, "scp_check", PUR_ENTRYENTITY, "");
                    // A non-empty builder means at least one entry was reported; an empty builder
                    // means the bill passes and stays in the list.
                    if (sb.length() > 0) {
                        this.addErrorMessage(extendedDataEntity, sb.toString());
                        dyoList.remove(bill);
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] checkObjects = e.getDataEntities();

        // These option variables are set by beginOperationTransaction of the same operation. When
        // a value is blank or missing, the matching map stays empty and the write-back gets no ids
        // for it.
        String tobeDelSrcEntryIds = this.getOption().getVariableValue("tobeDelSrcEntryIds");
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelSrcEntryIds)) {
            // Each JSON string is parsed back into a map and copied into a fresh HashMap before it
            // reaches the write-back.
            Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelSrcEntryIds, HashMap.class);
            tobeDelSrcEntryIdMap.putAll(map);
        }
        String tobeDelSrcBillIds = this.getOption().getVariableValue("tobeDelSrcBillIds");
        Map<String, Set<String>> tobeDelSrcBillIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelSrcBillIds)) {
            Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelSrcBillIds, HashMap.class);
            tobeDelSrcBillIdMap.putAll(map);
        }
        //扣款分录
        String tobeDelDeductEntryIds = this.getOption().getVariableValue("tobeDelDeductEntryIdMap");
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelDeductEntryIds)) {
            Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelDeductEntryIds, Map.class);
            tobeDelDeductEntryIdMap.putAll(map);
        }
        //1、回写采购订单
        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(PUR_ENTRYENTITY, Arrays.asList(checkObjects), tobeDelSrcEntryIdMap, tobeDelSrcBillIdMap, tobeDelDeductEntryIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
        //2、对账单保存后，更新订单结算状态表
        updateOrderCheckData(Arrays.asList(checkObjects));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] checkObjects = e.getDataEntities();

        // The calculator from the factory fills the unmatched amount fields on each bill's
        // material entries before any ids are collected.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (DynamicObject temp : checkObjects) {
            iCalDynamic.calEntryUnmatchAmt(temp, PUR_ENTRYENTITY);
            iCalDynamic.calEntryUnmatchAmount(temp, PUR_ENTRYENTITY);
        }

        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // Fills the three maps in place from the bills, each grouped by a string key. The first
        // map holds source entry ids, the second holds deduction entry ids and the third holds
        // source bill ids.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(checkObjects, tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, PUR_ENTRYENTITY, "");
        // The maps reach endOperationTransaction only as JSON strings, so these three keys must
        // match the ones read there. Note that the bill id map is stored under tobeDelSrcBillIds.
        this.getOption().setVariableValue("tobeDelSrcEntryIds", SerializationUtils.toJsonString(tobeDelSrcEntryIdMap));
        this.getOption().setVariableValue("tobeDelSrcBillIds", SerializationUtils.toJsonString(tobeDelClaimSrcBillIdMap));
        this.getOption().setVariableValue("tobeDelDeductEntryIdMap", SerializationUtils.toJsonString(tobeDelDeductEntryIdMap));
    }

    /**
     * @param checkDynamicList 动态对象的集合
     * @desc 更新对账单订单信息
     */
    protected void updateOrderCheckData(final List<DynamicObject> checkDynamicList) {

        // Bills whose checksource is "1" are skipped, so only the other bills contribute purchase
        // order numbers.
        List<DynamicObject> checkObjList = new ArrayList<>(8);
        for (DynamicObject checkObj : checkDynamicList) {
            String checkSource = checkObj.getString("checksource");
            if ("1".equals(checkSource)) {
                continue;
            }
            checkObjList.add(checkObj);
        }

        List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkObjList.toArray(new DynamicObject[0]), PUR_ENTRYENTITY, "pobillno");

        // The filter has the form {billno: {in: [order numbers]}}. For example, order numbers P1
        // and P2 give billno in (P1, P2), which is handed to updateOrderCheckentry for
        // pur_ordercheck.
        Map<String, Map<String, Object>> param = new HashMap<String, Map<String, Object>>(1);
        Map<String, Object> billNoMap = new HashMap<String, Object>();
        billNoMap.put("in",poBillNoList);
        param.put("billno",billNoMap);

        OrderCheckUtil.updateOrderCheckentry("pur_ordercheck",param);

        // Then refreshes the order check data for the same order numbers, passing the audit key
        // rather than the save key.
        OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, "audit");
    }

}
