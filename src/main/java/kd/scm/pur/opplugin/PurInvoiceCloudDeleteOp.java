/*
 * Asks the invoice cloud to delete a purchase invoice after the delete transaction when the
 * invoice still holds cloud entries that have not passed checking. onPreparePropertys requests the
 * entry source and check status that decide this, along with the other invoice entry fields.
 * afterExecuteOperationTransaction acts only for the "delete" operation key.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import kd.scm.common.invcloud.enums.InvSourceEnum;

public class PurInvoiceCloudDeleteOp extends AbstractOperationServicePlugIn {

    @Override public void onPreparePropertys(PreparePropertysEventArgs e) {
        //org
        e.getFieldKeys().add("org");
        //单据编号
        e.getFieldKeys().add("billno");
        //invcode
        e.getFieldKeys().add("entryentity.invcode");
        //invno
        e.getFieldKeys().add("entryentity.invno");
        //发票流水号(发票云返回)
        e.getFieldKeys().add("entryentity.invserialnum");
        //发票来源
        e.getFieldKeys().add("entryentity.invsource");

        //发票检查结果
        e.getFieldKeys().add("entryentity.invcheckstatus");
        //发票校验码(发票云返回)
        e.getFieldKeys().add("entryentity.invid");
        //开票日期
        e.getFieldKeys().add("entryentity.invdate");
        //发票金额(发票云返回)
        e.getFieldKeys().add("entryentity.invoiceamount");
        //发票金额
        e.getFieldKeys().add("entryentity.invamount");
        //发票税额
        e.getFieldKeys().add("entryentity.invtax");
        //收票企业
        e.getFieldKeys().add("entryentity.reccompany");
        //开票企业
        e.getFieldKeys().add("entryentity.invcompany");
    }


    @Override public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
        case "delete":
            for(DynamicObject dynamicObject : invoiceObjects){
                DynamicObjectCollection entryentityCol = dynamicObject.getDynamicObjectCollection(getEntryentitykey());
                // The list only serves as a flag. It receives the bill itself once per qualifying
                // entry, and deleteInvoice is called once per bill when the list is non-empty. A
                // bill whose cloud entries have all passed, or that has no entries, is not sent.
                // For example, two cloud entries, one passed and one not, give exactly one call.
                List<DynamicObject> invoiceList = new ArrayList<>(8);
                for(DynamicObject dy : entryentityCol) {
                    String invcheckstatus = dy.getString("invcheckstatus");
                    String invsource = dy.getString("invsource");
                    if(!InvCheckStatusEnum.PASS.getVal().equals(invcheckstatus) &&
                        InvSourceEnum.INVOICECLOUD.getVal().equals(invsource)) {
                        // 存在未查验通过且来源于发票云的明细行
                        invoiceList.add(dynamicObject);
                    }
                }

                //当发票明细行中存在待校验明细行时，则进行作废操作
                if(!CollectionUtils.isEmpty(invoiceList)){
                    InvoiceCloudHelper.deleteInvoice(dynamicObject);
                }
            }
            break;
        }
    }

    private String getEntryentitykey(){
        return "entryentity";
    }
}
