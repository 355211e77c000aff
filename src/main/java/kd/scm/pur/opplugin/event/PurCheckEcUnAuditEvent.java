/*
 * Reacts to a purchase bill (pur_check) event by converting its business keys to IDs. When the
 * enable_auto_ecinvoice system control parameter is true, it deletes those bills whose checksource
 * is "3" through the standard delete operation. handleEvent does the parsing, and the helper then
 * does the parameter check, the query and the delete, in that order.
 */
package kd.scm.pur.opplugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;

/**
 * @Description 采购账单-账单反审核后操作
 */
public class PurCheckEcUnAuditEvent implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PurCheckEcUnAuditEvent.class);

    public Object handleEvent(KDBizEvent evt) {
        logger.info("pur_check.unaudit.executePlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        // Only EntityEvent instances carry business keys; any other event is logged and
        // acknowledged with its event ID.
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        if (entityEvent == null) {
            logger.info("pur_check.unaudit" + ".executePlugin: evt == null");
            return evt.getEventId();
        }
        // Keys are parsed with Long.valueOf, so a non-numeric key throws before any query or
        // deletion.
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }
        deletePurCheckWhenAutoInvoice(pkIds);
        return evt.getEventId();
    }

    /**
     * 反审核采购账单后，如果启用自动推送电子发票，删除来源为电子账单的采购账单
     */
    private void deletePurCheckWhenAutoInvoice(List<Long> pkIds) {
        // parseBoolean returns false for null or any value other than "true", so deletion happens
        // only when the parameter is explicitly enabled.
        if (Boolean.parseBoolean(ParamUtil.getSysCtrlParam("UUPIH+47DAK","enable_auto_ecinvoice"))) {
            QFilter qFilter = new QFilter("id", "in", pkIds);
            // Only bills with checksource "3" are deleted; the event's other IDs drop out of the
            // query.
            qFilter.and("checksource", "=", "3");
            List<Long> ecCheckIds = new ArrayList<>(pkIds.size());
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pur_check",
                    "id", qFilter.toArray(), null);){
                dataSet.forEach(row -> ecCheckIds.add(row.getLong("id")));
            }
            // The delete runs with isStrict and WF false and ishasright and ignoreValidation true,
            // set as string variables.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("WF", String.valueOf(false));
            option.setVariableValue("ignoreValidation", String.valueOf(true));
            OperationResult opResult = OperationServiceHelper.executeOperate("delete", "pur_check",
                    ecCheckIds.toArray(), option);
            CommonUtil.check(opResult);
        }
    }

}
