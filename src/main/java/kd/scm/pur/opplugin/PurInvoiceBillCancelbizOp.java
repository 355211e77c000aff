/*
 * Handles the cancel of a purchase invoice. Inside the transaction it sets status "E" on every
 * invoice entry and deduction entry and saves ledger trace data. It then reverses the related
 * write-backs (relate amounts, check deduction entries, invoiced amount and quantity, and check
 * bill sums) using the collected invoice entry ids. After the transaction, when the first
 * invoice's source type is "1", it gathers the check bill numbers on the invoice entries and runs
 * the "cancelbiz" operation on those pur_check bills, selecting each of their material entries.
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.common.util.invoice.ScpWriteBackUtil;
import kd.scm.pur.opplugin.validator.PurInvoiceCancelWriteenoffValidator;

/**
 * 
 * 发票注销,将分录状态赋值为E
 */
public class PurInvoiceBillCancelbizOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of the bill entity, since the write-back helpers and the
        // after-transaction step read header and entry fields.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before the transaction; invoices it rejects do not reach
        // endOperationTransaction.
        e.addValidator(new PurInvoiceCancelWriteenoffValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] invoiceObjects = e.getDataEntities();
        // Collecting entry ids in a set means the later write-backs receive each invoice entry
        // once.
        Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
        for (DynamicObject dyo : invoiceObjects) {
            DynamicObjectCollection dyoCol = dyo.getDynamicObjectCollection("entryentity1");
            // Each entry's id is read before its status is set to "E" in memory.
            for (DynamicObject temp : dyoCol) {
                Long entryId = temp.getLong("id");
                entryPrimaryKeyValues.add(entryId);
                temp.set("entrystatus1", "E");
            }
            DynamicObjectCollection deductentryCol = dyo.getDynamicObjectCollection("deductentry");
            // Deduction entries get the same "E" status through their own field, entrystatusde.
            for (DynamicObject temp : deductentryCol) {
                temp.set("entrystatusde", "E");
            }
        }
        // 保存台账实体数据
        SRMStoreDataTraceHelper.saveStoreData(invoiceObjects);
        // 业务状态是注销的开票核对单据，删除核销回写的数据；
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        // These three maps and the set below start empty and are passed to the helper calls; this
        // method does not read them afterward.
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // The relate and deduction-entry write-backs are called with ADD_OP, while the invoice
        // amount write-back below uses DEL_OP with the collected entry ids.
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(invoiceObjects), tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap,
            RelateInvoiceWriteBackUtil.ADD_OP);
        // 删除核销回写扣款分录数据
        Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
        RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(invoiceObjects, tobeDelCheckDeductEntryIdSet, RelateInvoiceWriteBackUtil.ADD_OP);
        
        // 反写开票数量与金额
        ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), entryPrimaryKeyValues, ScpWriteBackUtil.DEL_OP, ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
        // 清除核对单数据
        RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(invoiceObjects, entryPrimaryKeyValues, "1", "entryentity1");
        // 如果临时数据中有删除中间层外部单据状态表数据id,则需写入到外部单据状态表
        ECCheckHelper.writeBackTobeDeleteMalstatdataidByDelete(invoiceObjects);
    }

    /**
     * Runs after the transaction, so the pur_check cancel starts only once the invoice changes are
     * done.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] invoiceObjects = e.getDataEntities();
        // Only the first invoice's srcinvtype decides for the whole batch, so at least one data
        // entity is assumed.
        DynamicObject dynamicObject = invoiceObjects[0];
        String srcinvtype = dynamicObject.getString("srcinvtype"); // 发票来源
        // 来源为"1"时注销关联核对单
        if (null != srcinvtype && "1".equals(srcinvtype)) {
            // 获取发票中的关联核对单
            Set<String> checkBillnos = new HashSet<>(8);
            // Check bill numbers are gathered in a set, so a bill referenced by several invoice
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
            // The query returns one row per material entry of each matching check bill, with the
            // entry id aliased as entryId.
            DynamicObjectCollection querys = QueryServiceHelper.query("pur_check", selectProperties, new QFilter[] {srcEntryQFilter});
            List<Long> ids = new ArrayList<>(8);
            ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();
            // Each row becomes a selected list row carrying the bill id, bill number and entry id,
            // which tells the cancel operation which entries are chosen.
            for (DynamicObject query : querys) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                //设置分录信息
                listSelectedRow.setEntryEntityKey("materialentry");
                //设置单据编号信息
                listSelectedRow.setBillNo(query.getString("billno"));
                //设置分录ID信息
                listSelectedRow.setEntryPrimaryKeyValue(query.getLong("entryId"));
                //设置单据ID信息
                listSelectedRow.setPrimaryKeyValue(query.getLong("id"));
                listSelectedRow.setSelected(true);
                // A bill id is added once per entry row, so a bill with three entries appears
                // three times in ids.
                ids.add(query.getLong("id"));
                selectedRowCollection.add(listSelectedRow);
            }
            String listStr = SerializationUtils.toJsonString(selectedRowCollection);
            OperateOption option = OperateOption.create();
            // The selection is passed as JSON in the option, with isStrict "false" and ishasright
            // "true" set alongside it.
            option.setVariableValue("bos_listselectedrowcollection", listStr);
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", String.valueOf(true));
            // Runs the pur_check cancelbiz operation on the collected ids; its result is not
            // checked here.
            OperationServiceHelper.executeOperate("cancelbiz", "pur_check", ids.toArray(), option);
        }
    }
}
