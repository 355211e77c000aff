/*
 * On audit of purchase check bills, sets cfmstatus to A on each bill before the transaction, so
 * the value is saved with the audit. After the transaction, it runs the purcheckaudit handle of
 * ScDataHandleServiceHelper over the audited bills. onPreparePropertys loads cfmstatus and the
 * materialentry source fields onto those entities, and endOperationTransaction does nothing.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;

/**
 * 采购对账单据 审核操作插件：重置对账状态，审核后执行数据处理
 */
public class PurCheckAuditOp extends AbstractOperationServicePlugIn {
	
    /**
     * The materialentry keys load source order, source line, bill type and amount fields onto the
     * entities that are later passed to the data handle.
     */
    @Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
    	//对账状态
    	 e.getFieldKeys().add("cfmstatus");
    	 //源单采购订单行ID
    	 e.getFieldKeys().add("materialentry.poentryid");
    	 //源单行ID
    	 e.getFieldKeys().add("materialentry.srcEntryId");
    	 //源单ID
    	 e.getFieldKeys().add("materialentry.srcbillid");
    	 //源单到货/退货,发票校验价税合计
    	 e.getFieldKeys().add("materialentry.actchecktaxamount");
    	 //源单发票校验的单据价税合计
    	 e.getFieldKeys().add("materialentry.taxamount");
    	 //源单类型
    	 e.getFieldKeys().add("materialentry.srcbilltype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] checkObjs = e.getDataEntities();
        
        //审核时将对账状态设为 A
        for(DynamicObject object :checkObjs){
            // Setting the value before the transaction means it is stored as part of the audit,
            // whatever status the bill had before.
            object.set("cfmstatus", "A");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
    }

    /**
     * This runs after the transaction, so the handle receives bills that already carry the audit
     * and cfmstatus A.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //审核后执行数据处理，刷新对账状态
        ScDataHandleServiceHelper.executeHandle("purcheckaudit", e.getDataEntities());
    }
}
