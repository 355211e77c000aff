/*
 * Handles a business event raised for purchase bills (pur_check) by turning the event's business
 * keys into IDs. When the enable_auto_ecinvoice system control parameter is true, it selects those
 * bills whose checksource is "3" and pushes them through the conversion service to purchase
 * invoices (pur_invoice), which are then saved. Control flows handleEvent, then
 * confirmPurCheckWhenAutoInvoice, then purCheckPushPurInvoice. Any failed source bill in the push
 * aborts with a KDBizException carrying per-bill messages, before anything is saved.
 */
package kd.scm.pur.opplugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;

/**
 * @Description 采购账单协议勾选事件：启用自动推送电子发票时，电子账单下推生成采购发票
 */
public class PurCheckEcAgreeCheckEvent implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PurCheckEcAgreeCheckEvent.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("pur_check.agreecheck.executePlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        // Only an EntityEvent carries business keys, so any other event is logged and acknowledged
        // by returning its event ID, with no further work.
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        if (entityEvent == null) {
            logger.info("pur_check.agreecheck" + ".executePlugin: evt == null");
            return evt.getEventId();
        }
        // Each business key is a string primary key; Long.valueOf throws NumberFormatException on
        // a non-numeric key, which ends the handler before any query runs.
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }
        confirmPurCheckWhenAutoInvoice(pkIds);
        return evt.getEventId();
    }

    /**
     * 如果启用自动推送电子发票，将来源为电子账单的采购账单下推生成采购发票
     */
    private void confirmPurCheckWhenAutoInvoice(List<Long> pkIds) {
        // The whole push depends on the system control parameter; parseBoolean yields false for
        // null or any value other than "true", so the step is skipped unless the parameter is
        // explicitly true.
        if (Boolean.parseBoolean(ParamUtil.getSysCtrlParam("UUPIH+47DAK", "enable_auto_ecinvoice"))) {
            QFilter qFilter = new QFilter("id", "in", pkIds);
            // Narrows the event's bills to those with checksource "3", so bills of other sources
            // are left untouched even when their IDs arrive in the event.
            qFilter.and("checksource", "=", "3");
            List<Long> ecCheckIds = new ArrayList<>(pkIds.size());
            // try-with-resources closes the DataSet once its rows have been copied into
            // ecCheckIds.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pur_check",
                    "id", qFilter.toArray(), null)) {
                dataSet.forEach(row -> ecCheckIds.add(row.getLong("id")));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("WF", String.valueOf(false));
            option.setVariableValue("ignoreValidation", String.valueOf(true));
            purCheckPushPurInvoice(ecCheckIds);
        }
    }

    /**
     * 采购账单下推采购发票并保存
     */
    private void purCheckPushPurInvoice(List<Long> pur_check_ids) {
        // Builds a push from pur_check to pur_invoice under the pur app with hasRight and autoSave
        // set; each selected row holds only a bill's primary key, so the conversion rules decide
        // what is carried over.
        PushArgs pushArgs = PushArgsFactory.newInstances();
        pushArgs.setAppId("pur");
        pushArgs.setHasRight(true);
        pushArgs.setSourceEntityNumber("pur_check");
        pushArgs.setTargetEntityNumber("pur_invoice");
        pushArgs.setAutoSave(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<>(1024);
        pur_check_ids.forEach(pur_check_id -> {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(pur_check_id);
            selectedRowList.add(listSelectedRow);
        });
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
        StringBuilder sb = new StringBuilder();
        boolean success = true;
        // Collects one line per failed source bill, so the exception reports every failure at once
        // rather than only the first.
        for (SourceBillReport sourceBillReport : convertResult.getBillReports()) {
            if (!sourceBillReport.isSuccess()) {
                String detail = sourceBillReport.getFailMessage();
                if (StringUtils.isNotBlank(detail)) {
                    // Keeps only the text after the first full-width colon: "X：amount mismatch"
                    // becomes "amount mismatch", and "a：b：c" keeps only "b"; a message without
                    // that colon is kept whole.
                    String[] detailSplit = sourceBillReport.getFailMessage().split("：");
                    if (detailSplit.length > 1) {
                        detail = detailSplit[1];
                    }
                    sb.append(sourceBillReport.getBillNo()).append("：").append(detail)
                            .append(System.lineSeparator());
                }
                success = false;
            }
        }
        if (!success) {
            String msg = sb.toString();
            // A failed bill with a blank message adds nothing to sb, so when every failure is
            // blank the overall conversion message is used instead.
            if (StringUtils.isBlank(msg)) {
                msg = convertResult.getMessage();
            }
            throw new KDBizException(msg);
        }
        // The converted invoices are materialized as DynamicObjects against the pur_invoice
        // metadata, with reference fields resolved through BusinessDataServiceHelper.loadRefence.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
        List<DynamicObject> targetDatas = convertResult.loadTargetDataObjects(refDataProvider, mainType);
        // Saves the invoices with isStrict and WF set to false and ishasright and ignoreValidation
        // set to true, all passed as string variables.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        OperationResult opResult = OperationServiceHelper.executeOperate("save", "pur_invoice",
                targetDatas.toArray(new DynamicObject[0]), option);
        CommonUtil.check(opResult);
    }

}
