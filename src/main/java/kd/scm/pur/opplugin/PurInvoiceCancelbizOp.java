/*
 * Serves the invoice "cancelbiz" and "cancelbizdeduct" operations. Before the transaction, for
 * cancelbiz, it stores the primary keys of the validated data entities as JSON in the operation
 * option under "cancelbizSuccessRows". endOperationTransaction reads those keys back, so the
 * before step must run first. Inside the transaction both keys reverse the relate write-backs and
 * recompute deductions before saving ledger data. cancelbiz also reverses invoiced amounts and
 * check bill sums for the stored keys, while cancelbizdeduct clears check sums with an empty key
 * set. After the transaction, cancelbiz cancels the linked pur_check bills when the first
 * invoice's source type is "1".
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.common.util.invoice.ScpWriteBackUtil;
import kd.scm.pur.opplugin.validator.PurInvoiceApFinalBillHasWriteenoffValidator;

/**
 * 
 * 发票取消确认及取消扣款,回写关联单据数据
 */
public class PurInvoiceCancelbizOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads all bill fields because the write-backs, the deduction recalculation and the
        // after-transaction step read header and entry data.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Invoices rejected by this validator are left out of getValidExtDataEntities and of the
        // transaction.
        e.addValidator(new PurInvoiceApFinalBillHasWriteenoffValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // Only cancelbiz stores keys; for cancelbizdeduct nothing is written to the option.
        if ("cancelbiz".equals(operationKey)) {
            List<Long> entryIds = new ArrayList<>(8);
            for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
                DynamicObject row = extendedDataEntity.getDataEntity();
                Object entryPrimaryKeyValue = row.getPkValue();
                // getPkValue is cast to Long, so this expects a long primary key on each data
                // entity.
                entryIds.add((Long) entryPrimaryKeyValue);
            }
            // The keys are saved in the option because they must last until
            // endOperationTransaction. For example, valid bills with ids 101 and 102 are stored as
            // a JSON list of those two numbers.
            this.getOption().setVariableValue("cancelbizSuccessRows", SerializationUtils.toJsonString(entryIds));
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] invoiceObjects = e.getDataEntities();
        // 业务状态是注销的开票核对单据，删除核销回写的数据；
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        // The three maps and the set below start empty and are handed to the helpers; this method
        // does not read them afterward.
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // This relate write-back and the deduction-entry write-back run for every operation key,
        // before any key-specific step.
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(invoiceObjects), tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap,
            RelateInvoiceWriteBackUtil.ADD_OP);
        // 删除核销回写扣款分录数据
        Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
        RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(invoiceObjects, tobeDelCheckDeductEntryIdSet, RelateInvoiceWriteBackUtil.ADD_OP);

        String operationKey = e.getOperationKey();
        if ("cancelbiz".equals(operationKey)) {
            // If the option value is missing or empty, the set stays empty and the write-backs
            // below receive no ids.
            String cancelbizSuccessRows = this.getOption().getVariableValue("cancelbizSuccessRows");
            Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
            if (!StringUtils.isEmpty(cancelbizSuccessRows)) {
                List<Long> list = SerializationUtils.fromJsonStringToList(cancelbizSuccessRows, Long.class);
                entryPrimaryKeyValues.addAll(list);
            }
            // 反写开票数量与金额
            ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), entryPrimaryKeyValues, ScpWriteBackUtil.DEL_OP, ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
            // 扣减核对单的开票数量和金额
            RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(invoiceObjects, entryPrimaryKeyValues, "1", "entryentity1");
            // 如果临时数据中有删除中间层外部单据状态表数据id,则需写入到外部单据状态表
            ECCheckHelper.writeBackTobeDeleteMalstatdataidByDelete(invoiceObjects);
        }

        // 重新计算扣款
        if ("cancelbizdeduct".equals(operationKey) || "cancelbiz".equals(operationKey)) {
            // Runs after the cancelbiz write-backs above. The deduction bill set is fetched once
            // and reused for each invoice.
            Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
            // Each invoice is recalculated in memory; the save that follows then stores the ledger
            // data for all of them.
            for (DynamicObject invoiceObject : invoiceObjects) {
                PurInvoiceDeductionCalHelper.calDeduction(invoiceObject, deductBills);
            }
            // 保存台账实体数据
            SRMStoreDataTraceHelper.saveStoreData(invoiceObjects);
        }
        
        // 清除核对单数据
        if ("cancelbizdeduct".equals(operationKey)) {
            // cancelbizdeduct passes a new empty set where cancelbiz passes the stored keys.
            RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(invoiceObjects, new HashSet<>(1), "1", "entryentity1");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only cancelbiz cancels the linked check bills; cancelbizdeduct leaves them as they are.
        if ("cancelbiz".equals(operationKey)) {
            DynamicObject[] invoiceObjects = e.getDataEntities();
            // The first invoice's srcinvtype decides for the whole batch, so at least one data
            // entity is assumed.
            DynamicObject dynamicObject = invoiceObjects[0];
            String srcinvtype = dynamicObject.getString("srcinvtype"); // 发票来源
            if (null != srcinvtype && "1".equals(srcinvtype)) {
                // 获取发票中的关联核对单
                Set<String> checkBillnos = new HashSet<>(8);
                // Check bill numbers go into a set, so a bill referenced by several invoice
                // entries is queried only once.
                for (DynamicObject dyo : invoiceObjects) {
                    DynamicObjectCollection dyoCol = dyo.getDynamicObjectCollection("entryentity1");
                    for (DynamicObject temp : dyoCol) {
                        String checkBillno = temp.getString("checkbillno1");
                        checkBillnos.add(checkBillno);
                    }
                }
                QFilter srcEntryQFilter = new QFilter("billno", "in", checkBillnos);
                String selectProperties = "id,billno,materialentry.id entryId";
                // One row is returned per material entry of each matching check bill, with the
                // entry id aliased as entryId.
                DynamicObjectCollection querys = QueryServiceHelper.query("pur_check", selectProperties, new QFilter[] {srcEntryQFilter});
                List<Long> ids = new ArrayList<>(8);
                ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();
                for (DynamicObject query : querys) {
                    ListSelectedRow listSelectedRow = new ListSelectedRow();
                    // 设置分录信息
                    listSelectedRow.setEntryEntityKey("materialentry");
                    // 设置单据编号信息
                    listSelectedRow.setBillNo(query.getString("billno"));
                    // 设置分录ID信息
                    listSelectedRow.setEntryPrimaryKeyValue(query.getLong("entryId"));
                    // 设置单据ID信息
                    listSelectedRow.setPrimaryKeyValue(query.getLong("id"));
                    listSelectedRow.setSelected(true);
                    // ids gains the bill id once per entry row, so a bill with two entries is
                    // listed twice.
                    ids.add(query.getLong("id"));
                    selectedRowCollection.add(listSelectedRow);
                }
                // The selected rows travel as JSON in the option, together with isStrict "false"
                // and ishasright "true".
                String listStr = SerializationUtils.toJsonString(selectedRowCollection);
                OperateOption option = OperateOption.create();
                option.setVariableValue("bos_listselectedrowcollection", listStr);
                option.setVariableValue("isStrict", "false");
                option.setVariableValue("ishasright", String.valueOf(true));
                // The pur_check cancelbiz runs after this invoice transaction; its result is not
                // checked here.
                OperationServiceHelper.executeOperate("cancelbiz", "pur_check", ids.toArray(), option);
            }
        }
    }
}
