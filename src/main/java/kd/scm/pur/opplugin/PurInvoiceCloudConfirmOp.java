/*
 * Checks the invoice-cloud entries of purchase invoices during the confirm operation, then signs
 * the entries that passed. Before the transaction, each bill whose organization has invoice-cloud
 * configuration sends its not-yet-passed cloud entries to InvoiceCloudHelper.check. Passing
 * results are written back onto the matching entries, and failures are gathered into one cancel
 * message. After the transaction, entries now marked as passed and sourced from the cloud have
 * their serial numbers sent for signing. The signing step therefore relies on the status and
 * serial number written by the check step.
 */
package kd.scm.pur.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import kd.scm.common.invcloud.enums.InvSourceEnum;

/**
 * 业务组进行发票确认操作
 * 发票云-发票明细校验，校验后更新发票状态为校验通过
 */
public class PurInvoiceCloudConfirmOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PurInvoiceCloudConfirmOp.class);

    /**
     * Requests the header fields, the entry source and status used to filter entries, and every
     * entry field that is overwritten from check results.
     */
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

    /**
     * Failure text from all bills goes into one builder, so a failing entry on any bill cancels
     * the operation for every bill in the batch. Bills whose organization has no invoice-cloud
     * configuration are skipped entirely.
     */
    @Override public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] invoices = e.getDataEntities();
        StringBuilder sb = new StringBuilder();
        for(DynamicObject invoiceObject : invoices){
            //判断组织是否开启发票云
            DynamicObject org = invoiceObject.getDynamicObject("org");
            if(InvoiceCloudHelper.hasInvCloudConfig(org)){
                //校验发票，更新发票校验明细行
                sb.append(validInvioceAndUpdateCheckStatus(invoiceObject));
            }
        }
        if(!StringUtils.isEmpty(sb.toString())){
            e.setCancel(true);
            e.setCancelMessage(sb.toString());
        }
    }

    /**
     * Returns an empty builder when nothing failed, otherwise one line per failed result. Only
     * entries sourced from the invoice cloud and not yet passed are sent. For example, a bill with
     * three cloud entries, one of them already passed, sends two.
     */
    private StringBuilder validInvioceAndUpdateCheckStatus(DynamicObject invoiceObject){
        StringBuilder sb = new StringBuilder();
        String billno = invoiceObject.getString("billno");
        //筛选未查验通过且来源于发票云的明细行
        DynamicObjectCollection entryentityCol = invoiceObject.getDynamicObjectCollection(getEntryentitykey());
        List<DynamicObject> invoiceList = new ArrayList<>(8);
        for(DynamicObject dynamicObject : entryentityCol) {
            String invcheckstatus = dynamicObject.getString("invcheckstatus");
            String invsource = dynamicObject.getString("invsource");
            if(!InvCheckStatusEnum.PASS.getVal().equals(invcheckstatus) &&
                            InvSourceEnum.INVOICECLOUD.getVal().equals(invsource)) {
                //本次确认时，发票检查故障状态的，可以直接调用查验接口进行查验
                invoiceList.add(dynamicObject);
            }
        }
        // check is called with the bill and the filtered entries even when that list is empty. An
        // empty or missing result list ends processing with no message.
        List<ValidateInvocieRespParam> validateInvoices = InvoiceCloudHelper.check(invoiceObject, invoiceList);
        //没有查验结果时，则不需要做后面的校验处理
        if(CollectionUtils.isEmpty(validateInvoices)){
            return sb;
        }
        //根据查验返回结果更新发票明细，不通过的记录失败原因
        for(ValidateInvocieRespParam validateInvoice : validateInvoices) {
            // A failed result adds a line naming the bill number, the result's invoice number and
            // its message, and leaves the entries unchanged.
            if(!validateInvoice.isPass()){
                sb.append(ResManager.loadKDString(MessageFormat.format("单据编号为{0}的发票明细查验不通过。发票代码：{1},失败原因：{2}。"
                            ,billno, validateInvoice.getInvoiceNo(), validateInvoice.getMsg())
                            ,"PurInvoiceCloudConfirmOp_1","scm-pur-formplugin",new Object[0]));
                //换行拼接
                sb.append(System.lineSeparator());
                //存在不是认证通过的，整单不予以保存
            }else{
                // A passed result is matched by invoice number against the whole entry collection,
                // not only the filtered list, so every entry with that number is marked passed and
                // updated. These entries stay changed even if another result fails and the
                // operation is then cancelled.
                for(DynamicObject dynamicObject:entryentityCol){
                    String invno = dynamicObject.getString("invno");
                    if(invno!=null && invno.equals(validateInvoice.getInvoiceNo())){
                        //更新发票状态至认证通过
                        dynamicObject.set("invcheckstatus", InvCheckStatusEnum.PASS.getVal());
                        // Each returned value overwrites its entry field only when present, so a
                        // missing value keeps the entry's current one. The serial number also
                        // skips empty strings.
                        if(!StringUtils.isEmpty(validateInvoice.getSerialNo())){
                            //更新发票流水号
                            dynamicObject.set("invserialnum", validateInvoice.getSerialNo());
                        }
                        if(validateInvoice.getTotalAmount()!=null){
                            //价税合计
                            dynamicObject.set("invamount", validateInvoice.getTotalAmount());
                        }
                        if(validateInvoice.getInvoiceCode()!=null){
                            //发票代码
                            dynamicObject.set("invcode", validateInvoice.getInvoiceCode());
                        }
                        if(validateInvoice.getInvoiceNo()!=null){
                            //发票号码
                            dynamicObject.set("invno", validateInvoice.getInvoiceNo());
                        }
                        if(validateInvoice.getCheckCode()!=null){
                            //校验码
                            dynamicObject.set("invid", validateInvoice.getCheckCode());
                        }
                        if(validateInvoice.getInvoiceAmount()!=null){
                            //发票金额
                            dynamicObject.set("invoiceamount", validateInvoice.getInvoiceAmount());
                        }
                        if(validateInvoice.getTotalTaxAmount()!=null){
                            //发票税额
                            dynamicObject.set("invtax", validateInvoice.getTotalTaxAmount());
                        }
                        if(validateInvoice.getBuyerName()!=null){
                            //收票企业
                            dynamicObject.set("reccompany", validateInvoice.getBuyerName());
                        }
                        if(validateInvoice.getSalerName()!=null){
                            //开票企业
                            dynamicObject.set("invcompany", validateInvoice.getSalerName());
                        }
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Runs for every data entity after the transaction, without checking the organization's
     * invoice-cloud configuration.
     */
    @Override public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] invoices = e.getDataEntities();
        for(DynamicObject invoiceObject : invoices){
            signInvoice(invoiceObject);
        }
    }

    /**
     * Collects serial numbers of cloud-sourced entries whose status is passed, including entries
     * that had already passed before this confirmation, and sends them in one call per bill. A
     * bill with no such entry makes no call. Serial numbers are added as read, without an empty
     * check.
     */
    private void signInvoice(DynamicObject invoiceObject){
        DynamicObjectCollection entryEntityCol = invoiceObject.getDynamicObjectCollection(getEntryentitykey());
        List<String> serialNos = new ArrayList<>();
        for(DynamicObject dynamicObject : entryEntityCol){
            //检查发票是否查验通过且来源发票云
            String invCheckStatus = dynamicObject.getString("invcheckstatus");
            String invSource = dynamicObject.getString("invsource");
            if(InvCheckStatusEnum.PASS.getVal().equals(invCheckStatus)
                &&InvSourceEnum.INVOICECLOUD.getVal().equals(invSource)){
                //可以进行签收的发票
                String invSerialNum = dynamicObject.getString("invserialnum");
                serialNos.add(invSerialNum);
            }
        }
        //签收发票，需要调用发票云接口
        if(serialNos.size()>0) {
            InvoiceCloudHelper.signInvoice(invoiceObject, serialNos);
        }
    }

    /**
     * Entry collection key shared by the check step and the signing step.
     */
    private String getEntryentitykey(){
        return "entryentity";
    }
}
