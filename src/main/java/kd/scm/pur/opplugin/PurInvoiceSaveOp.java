/*
 * Runs on the save and submit operations of purchase invoices. It loads the extra fields the
 * checks need, then checks related tax amounts across the batch. Before the transaction it checks
 * goods line quantities. At transaction start it compares the stored bills with the incoming ones
 * to find source rows, deduct rows and claim bills that were removed, and stores them as JSON in
 * operation option variables. endOperationTransaction reads those variables back, so
 * beginOperationTransaction must run first within the same operation. At the end, related amounts
 * and quantities are written back in add mode.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.invoice.PurInvoiceUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 采购发票 保存/提交 操作插件
 */
public class PurInvoiceSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added to this list are loaded with each bill; the entryentity1 and deductentry keys
        // feed the quantity and amount write-back at the end of the transaction.
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("srcinvtype");

        // 创建数量回写使用
        filds.add("entryentity1.qty1"); // 发票数量
        filds.add("entryentity1.taxamount1"); // 含税金额
        filds.add("entryentity1.poentryid1");
        filds.add("entryentity1.linetype1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcentryid1");
        filds.add("entryentity1.srcbillid1");
        filds.add("entryentity1.checkbillno1");
        filds.add("entryentity1.actchecktaxamount");
        filds.add("entryentity1.malstatdataid1");
        filds.add("entryentity1.entrystatus1");
        filds.add("deductentry.qtyde"); // 发票数量 抵扣
        filds.add("deductentry.srcbilltypede");
        filds.add("deductentry.srcbillidde");
        filds.add("deductentry.srcentryidde");
        filds.add("deductentry.deducttaxamount");
        filds.add("deductentry.upstreamentryidde");
        filds.add("deductentry.entrystatusde");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 实现校验器
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Holds the bills that have passed so far in this validate call, so each new bill
                // is checked together with them.
                List<DynamicObject> dyoList = new ArrayList<>(8);
                // Each bill is checked with the bills before it that passed, so the message goes on the
                // bill that goes over the source amount, and that bill is left out of the rest.
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    dyoList.add(bill);
                    StringBuilder sb = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(dyoList);
                    if (sb.length() > 0) {
                        addErrorMessage(extendedDataEntity, sb.toString());
                        dyoList.remove(bill);
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // There is no operation key check here, so the goods line quantity check runs for every
        // operation this plugin is bound to.
        PurInvoiceUtil.checkGoodsLineQuantity(e, objs);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        Map<String/*srcbilltype*/, Set<String>/*srcentryids*/> tobeDelSrcEntryIdMap;
        Map<String/*srcbilltype*/, Set<String>/*srcentryids*/> tobeDelDeductEntryIdMap;
        Map<String/*srcbilltype*/, Set<String>/*srcbillids*/> tobeDelClaimSrcBillIdMap;
        // Only "save" and "submit" work out removed rows; for any other key no option variables
        // are set, and endOperationTransaction ignores that key as well.
        switch (operationKey) {
            case "save":
            case "submit":
                tobeDelSrcEntryIdMap = new HashMap<>(8);
                tobeDelDeductEntryIdMap = new HashMap<>(8);
                tobeDelClaimSrcBillIdMap = new HashMap<>(8);
                // The stored copies are read from the database before this transaction writes the
                // new ones, so comparing old with new shows which source rows the user removed
                // from the bill.
                DynamicObject[] oldinvoiceObjects = getOldInvoiceObjects(invoiceObjects);
                // 放入操作参数，供事务结束时回写使用
                RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(oldinvoiceObjects, invoiceObjects,
                        tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap,
                        "entryentity", "1");
                // The maps travel to endOperationTransaction as JSON strings in the operation
                // option; the variable names here must match the ones read there, or the removed
                // rows are not written back.
                getOption().setVariableValue("tobeDelSrcEntryIds", SerializationUtils.toJsonString(tobeDelSrcEntryIdMap));
                getOption().setVariableValue("tobeDelDeductEntryIdMap", SerializationUtils.toJsonString(tobeDelDeductEntryIdMap));
                getOption().setVariableValue("tobeDelClaimSrcBillIdMap", SerializationUtils.toJsonString(tobeDelClaimSrcBillIdMap));
                // Collects the deduct entry ids of the statement lines tied to these bills, using
                // the current bills only, for the statement write-back at the end.
                Set<Long> tobeDelCheckDeductEntryIds = new HashSet<>(8);
                // 对账单抵扣单据行状态数据
                RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(invoiceObjects, tobeDelCheckDeductEntryIds);
                getOption().setVariableValue("tobeDelCheckDeductEntryIds", SerializationUtils.toJsonString(tobeDelCheckDeductEntryIds));

                // A null or empty result means no stored copy was found, and the bills are treated
                // as new; otherwise the old and new bills are compared.
                if (oldinvoiceObjects == null || oldinvoiceObjects.length == 0) {
                    // 新增的时候
                    ECCheckHelper.writeBackTobeDeleteMalstatdataidByAdd(invoiceObjects);
                } else {
                    // 修改的时候
                    ECCheckHelper.writeBackTobeDeleteMalstatdataidBySave(oldinvoiceObjects, invoiceObjects);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the primary keys of all bills and loads their stored copies in one call. Returns
     * null for a null or empty array.
     */
    private DynamicObject[] getOldInvoiceObjects(DynamicObject[] invoiceObjects) {
        List<Object> pkValues = new ArrayList<>(8);
        DynamicObject[] oldinvoiceObjects = null;
        if (invoiceObjects != null && invoiceObjects.length > 0) {
            DynamicObject invoiceDy = invoiceObjects[0];
            for (DynamicObject dy : invoiceObjects) {
                Object pkValue = dy.getPkValue();
                pkValues.add(pkValue);
            }
            // The entity type of the first bill is used for every key, so all bills in the array
            // are expected to share one type.
            oldinvoiceObjects = BusinessDataServiceHelper.load(pkValues.toArray(), invoiceDy.getDynamicObjectType());
        }
        return oldinvoiceObjects;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        Map<String/*srcbilltype*/, Set<String>/*srcentryids*/> tobeDelSrcEntryIdMap;
        Map<String/*srcbilltype*/, Set<String>/*srcentryids*/> tobeDelDeductEntryIdMap;
        Map<String/*srcbilltype*/, Set<String>/*srcbillids*/> tobeDelClaimSrcBillIdMap;
        Map<String/*srcbilltype*/, Set<String>/*srcentryids*/> map;
        switch (operationKey) {
            case "save":
            case "submit":
                // Each variable is read back and decoded; a blank or missing value leaves an empty
                // map, so write-back still runs with nothing to remove.
                String tobeDelSrcEntryIds = getOption().getVariableValue("tobeDelSrcEntryIds");
                tobeDelSrcEntryIdMap = new HashMap<>(8);
                if (StringUtils.isNotBlank(tobeDelSrcEntryIds)) {
                    map = (Map<String, Set<String>>) SerializationUtils.fromJsonString(tobeDelSrcEntryIds, Map.class);
                    tobeDelSrcEntryIdMap.putAll(map);
                }
                String tobeDelDeductEntryIds = getOption().getVariableValue("tobeDelDeductEntryIdMap");
                tobeDelDeductEntryIdMap = new HashMap<>(8);
                if (StringUtils.isNotBlank(tobeDelDeductEntryIds)) {
                    map = (Map<String, Set<String>>) SerializationUtils.fromJsonString(tobeDelDeductEntryIds, Map.class);
                    tobeDelDeductEntryIdMap.putAll(map);
                }
                String tobeDelClaimBillIds = getOption().getVariableValue("tobeDelClaimSrcBillIdMap");
                tobeDelClaimSrcBillIdMap = new HashMap<>(8);
                if (StringUtils.isNotBlank(tobeDelClaimBillIds)) {
                    map = (Map<String, Set<String>>) SerializationUtils.fromJsonString(tobeDelClaimBillIds, Map.class);
                    tobeDelClaimSrcBillIdMap.putAll(map);
                }
                // ADD_OP adds the current bills' amounts and quantities to their sources, and the
                // three maps name the rows and bills whose earlier links were dropped.
                RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(invoiceObjects),
                        tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, RelateInvoiceWriteBackUtil.ADD_OP);

                // 处理对账信息反写删除数据
                String tobeDelCheckDeductEntryIds = getOption().getVariableValue("tobeDelCheckDeductEntryIds");
                // A blank value gives an empty set, so writeBackCheckDeductentry then only handles
                // the current bills' deduct rows.
                Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
                if (StringUtils.isNotBlank(tobeDelCheckDeductEntryIds)) {
                    Set<Long> set = (Set<Long>) SerializationUtils.fromJsonString(tobeDelCheckDeductEntryIds, Set.class);
                    tobeDelCheckDeductEntryIdSet.addAll(set);
                }
                RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(
                        invoiceObjects, tobeDelCheckDeductEntryIdSet, RelateInvoiceWriteBackUtil.ADD_OP);

                break;
            default:
                break;
        }
    }
}
