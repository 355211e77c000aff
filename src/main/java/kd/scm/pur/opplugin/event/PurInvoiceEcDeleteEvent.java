/*
 * Responds to a purchase invoice (pur_invoice) event by reading a checkBillnos list from the
 * event's JSON variables. When the enable_auto_ecinvoice system control parameter is true, it runs
 * the unconfirm operation on the purchase bills (pur_check) with those bill numbers. handleEvent
 * filters out non-entity events and hands the rest on; the helper then parses the variables, maps
 * bill numbers to IDs and unconfirms those bills.
 */
package kd.scm.pur.opplugin.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;

/**
 * @Description 采购发票-发票删除后操作
 */
public class PurInvoiceEcDeleteEvent implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PurInvoiceEcDeleteEvent.class);

    public Object handleEvent(KDBizEvent evt) {
        logger.info("pur_invoice.delete.executePlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        // Only an EntityEvent has variables; other events are logged and returned by ID without
        // action.
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        if (entityEvent == null) {
            logger.info("pur_invoice.delete" + ".executePlugin: evt == null");
            return evt.getEventId();
        }
        unConfirmPurCheckWhenAutoInvoice(entityEvent);
        return evt.getEventId();
    }


    /**
     * 删除采购发票后，校验是否启用电子发票的自动推送，如果启用则从事件变量中获取采购账单的编号，
     * 根据编号对采购账单执行反确认
     */
    private void unConfirmPurCheckWhenAutoInvoice(EntityEvent entityEvent) {
        if (Boolean.parseBoolean(ParamUtil.getSysCtrlParam("UUPIH+47DAK","enable_auto_ecinvoice"))) {
            // Variables form a JSON object whose checkBillnos entry is itself a JSON string, so it
            // is parsed twice: {"checkBillnos":"[\"B1\",\"B2\"]"} yields the list B1, B2.
            String variables = entityEvent.getVariables();
            // Blank variables, a missing checkBillnos key or an empty list each end the method
            // without any query or operation.
            if (StringUtils.isNotBlank(variables)) {
                Map<String, String> variableMap = SerializationUtils.fromJsonString(variables, Map.class);
                if (variableMap != null && variableMap.get("checkBillnos") != null) {
                    List<String> checkBillnos = SerializationUtils.fromJsonStringToList(variableMap.get("checkBillnos"), String.class);
                    if (CollectionUtils.isNotEmpty(checkBillnos)) {
                        List<Long> purCheckIds = new ArrayList<>();
                        // Bill numbers are mapped to IDs by query; a number with no matching bill
                        // yields no ID, so fewer bills may be unconfirmed than were listed.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pur_check", "id",
                                new QFilter[]{new QFilter("billno", "in", checkBillnos)}, null);) {
                            dataSet.forEach(row -> purCheckIds.add(row.getLong("id")));
                        }
                        // The unconfirm runs with isStrict and WF false and ishasright and
                        // ignoreValidation true, as string variables.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("isStrict", String.valueOf(false));
                        option.setVariableValue("ishasright", String.valueOf(true));
                        option.setVariableValue("WF", String.valueOf(false));
                        option.setVariableValue("ignoreValidation", String.valueOf(true));
                        OperationResult operationResult = OperationServiceHelper.executeOperate("unconfirm", "pur_check", purCheckIds.toArray(), option);
                        CommonUtil.check(operationResult);
                    }
                }
            }
        }
    }

}
