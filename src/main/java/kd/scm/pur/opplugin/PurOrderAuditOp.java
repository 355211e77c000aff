/*
 * Audits purchase orders in several stages. Before the transaction, it resets confirmation and
 * logistics statuses. For JD-sourced orders that pass the mall parameters, it also confirms the
 * order with JD and writes child order ids onto the material rows. Inside the transaction, each
 * row's own-order links are back-filled. endOperationTransaction sends confirmation messages,
 * writes available quantities and may sync orders to EAS. afterExecuteOperationTransaction runs
 * the module-list scene for the matching business type and then triggers the sendmsgtosup
 * operation.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JDOrderUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MessageSendUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.pur.business.PurOrderBillHelper;
import kd.scm.pur.opplugin.validator.PurOrderValidator;

/**
 * 采购订单审核
 */
public class PurOrderAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Key of the material entry collection that every stage iterates.
     */
    private static final String PUR_ENTRYENTITY = "materialentry";
    private static Log log = LogFactory.getLog(PurOrderAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.onPreparePropertys");
        // Adds the header and entry fields that the later stages read or write, including link
        // fields, statuses and quantity fields.
        List<String> filds = e.getFieldKeys();
        filds.add("materialentry.pobillid");
        filds.add("materialentry.pobillno");
        filds.add("materialentry.poentryid");
        filds.add("materialentry.entrystatus");
        filds.add("rowlogstatus");
        filds.add("materialentry.goods");
        filds.add("materialentry.jdorder");
        filds.add("cfmstatus");
        filds.add("jdorderid");
        filds.add("sumtaxamount");
        filds.add("srctype");
        filds.add("bizpartner");
        filds.add("logstatus");
        filds.add("settleorg");
        filds.add("org");
        filds.add("businesstype");
        filds.add("materialentry.mftorderentryid");
        e.getFieldKeys().add("materialentry.basicunit");
        e.getFieldKeys().add("materialentry.material");
        e.getFieldKeys().add("materialentry.unit");
        e.getFieldKeys().add("materialentry.basicqty");
        e.getFieldKeys().add("materialentry.iscontrolqty");
        e.getFieldKeys().add("materialentry.saloutbaseqtyup");
        e.getFieldKeys().add("materialentry.relateoutstockbaseqty");
        e.getFieldKeys().add("materialentry.sumoutstockbaseqty");
        e.getFieldKeys().add("materialentry.sumreceiptbaseqty");
        e.getFieldKeys().add("materialentry.suminstockbaseqty");
        e.getFieldKeys().add("materialentry.schedulebaseqty");
        e.getFieldKeys().add("materialentry.sumrejqty");
        e.getFieldKeys().add("materialentry.sumrefundbaseqty");
        e.getFieldKeys().add("materialentry.reavailableqty");
        e.getFieldKeys().add("materialentry.basereavailableqty");
        e.getFieldKeys().add("materialentry.reavailableqty");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("jointdatachannelid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.beforeExecuteOperationTransaction开始执行");
        String operationKey = e.getOperationKey();
        // Only the audit key does any work here; other keys just log.
        if (StringUtils.equals(operationKey, "audit")) {
            List<ExtendedDataEntity> Objs = e.getValidExtDataEntities();
            log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.beforeExecuteOperationTransaction审核开始执行");
            // One map is reused across bills and cleared at the end of each bill, so JD ids from
            // one order cannot reach the next bill's rows.
            Map<String, Long> numberJdOrderIdMap = new HashMap<>();
            for (ExtendedDataEntity obj : Objs) {
                DynamicObject bill = obj.getDataEntity();
                // Every bill starts as confirmation "A" with blank logistics status on the header
                // and on each row. A JD-sourced bill is then switched to "B", "C" and
                // all-out-stock rows.
                bill.set("cfmstatus", "A");
                bill.set("logstatus", "");
                DynamicObjectCollection maColl = bill.getDynamicObjectCollection(PUR_ENTRYENTITY);
                for (DynamicObject row : maColl) {
                    row.set("rowlogstatus", "");
                }
                String srctype = bill.getString("srctype");
                if (srctype.equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal())) {
                    bill.set("cfmstatus", "B");
                    bill.set("logstatus", "C");
                    for (DynamicObject row : maColl) {
                        row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
                    }
                }
                String jdOrderId = bill.getString("jdorderid");
                String remittanceCode = "";
                // JD confirmation runs only when all five conditions hold: JD source, a nonblank
                // jdorderid, confirmOrder returning "1", the default mall version off, and a biz
                // flow parameter other than "3" (case-insensitive).
                if (bill.getString("srctype")
                        .equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal())
                        && StringUtils.isNotBlank(jdOrderId) && "1".equals(MalOrderUtil.confirmOrder())
                        && !MalOrderParamUtil.getDefaultMalVersion()
                        && !StringUtils.equalsIgnoreCase(MalOrderParamUtil.getBizFlowParam(), "3")) {
                    DynamicObject jdOrder = JDOrderUtil.getJdOrder(jdOrderId);
                    // A missing local JD order, or a failed confirmation below, throws
                    // KDBizException and stops the audit before the transaction starts.
                    if (null == jdOrder) {
                        throw new KDBizException(
                                new ErrorCode(
                                        "Submit JD Order fail",
                                        ResManager.loadKDString("京东订单确认失败，请联系管理员。",
                                                "PurOrderAuditOp_2", "scm-pur-opplugin")),
                                new Object[0]);
                    }
                    // The access token is fetched once per bill for the current tenant and reused
                    // for confirmation and the child-order lookup.
                    String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
                    boolean confirmed = JDOrderUtil.confirmJDOrder(token, jdOrderId);
                    if (!confirmed) {
                        throw new KDBizException(
                                new ErrorCode(
                                        "Submit JD Order fail",
                                        ResManager.loadKDString("京东订单确认失败，请联系管理员。",
                                                "PurOrderAuditOp_2", "scm-pur-opplugin")),
                                new Object[0]);
                    }
                    Map<String, Object> childJdOrderIdMap = JDOrderUtil.getJdChildOrderIdMap(token,
                            jdOrderId);
                    // The remittance code is looked up with the bill's sumtaxamount and is passed
                    // into the map built from the child orders.
                    remittanceCode = JdApiUtil.selectRemittanceCode(
                            2, 0, jdOrderId, 0, 1, "", 0, bill.getBigDecimal("sumtaxamount"));
                    // When the child-order lookup returns null, the map stays empty and no row
                    // gets a jdorder value.
                    if (childJdOrderIdMap != null) {
                        numberJdOrderIdMap = JDOrderUtil.getNumberJdOrderIdMap(childJdOrderIdMap,
                                remittanceCode, jdOrder);
                    }
                    for (DynamicObject row : maColl) {
                        // With child orders, each row's jdorder is looked up by its goods number.
                        // Otherwise every row gets the single "jdorder" entry. isHasChildOrder is
                        // parsed from a String, so only "true" in any case counts as true, and
                        // null counts as false.
                        if (childJdOrderIdMap != null && bill.getString("srctype").equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                            if (Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))) {
                                row.set("jdorder", numberJdOrderIdMap.get(((DynamicObject) row.get("goods")).get("number")));
                            } else {
                                row.set("jdorder", numberJdOrderIdMap.get("jdorder"));
                            }
                        }
                    }
                }
                numberJdOrderIdMap.clear();
            }
        }
        log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.beforeExecuteOperationTransaction结束执行");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.beginOperationTransaction开始执行");
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Back-filling runs only for the audit key and only when the default mall version is off.
        if (!MalOrderParamUtil.getDefaultMalVersion() && "audit".equals(operationKey)) {
            for (DynamicObject bill : dataEntities) {
                Object billId = bill.getPkValue();
                String billNo = bill.getString("billno");
                DynamicObjectCollection maColl = bill.getDynamicObjectCollection(PUR_ENTRYENTITY);
                for (DynamicObject row : maColl) {
                    // Each link is filled only when blank after trimming, so existing links are
                    // kept. A row points at its own bill id, bill number and row pk.
                    if (row != null && row.getString("pobillid").trim().isEmpty()) {
                        row.set("pobillid", billId);
                    }
                    if (row != null && row.getString("pobillno").trim().isEmpty()) {
                        row.set("pobillno", billNo);
                    }
                    if (row != null && row.getString("poentryid").trim().isEmpty()) {
                        row.set("poentryid", row.getPkValue());
                    }
                }
            }
            log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.beginOperationTransaction结束执行");
        } else {
            new KDException(
                    new ErrorCode("illegality use opplugin",
                            ResManager.loadKDString("非法使用插件，请注意。", "PurOrderAuditOp_1",
                                    "scm-pur-opplugin")));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // PurOrderValidator is registered as this operation's validator.
        e.addValidator(new PurOrderValidator());
    }

    /**
     * Hook that receives the EAS sync result and the bills. It is empty here, and since the class
     * is public and not final, a subclass can override it.
     */
    public void handleAfterSynOrder(Object result, DynamicObject[] objs) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        for (DynamicObject obj : dyns) {
            // Only bills whose business type passes checkIsCpOmBussinessType run the manual
            // module-list scene on their material rows. Rows are keyed by pobillid and use
            // jointdatachannelid as the channel field.
            DynamicObject businesstype = obj.getDynamicObject("businesstype");
            if (businesstype != null) {
                if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                    List<DynamicObject> objList = new ArrayList<>();
                    objList.addAll(obj.getDynamicObjectCollection("materialentry"));
                    Map<String, String> customParam = new HashMap<>(1);
                    customParam.put("keyField", "pobillid");
                    customParam.put("billNoField", "pobillno");
                    MultiDataHandleResult dataHandleResult = ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualautocreatemodulelist", objList, "pobillid", "jointdatachannelid", customParam);
                    String messageJsonString = dataHandleResult.getMessage();
                    // The scene result message is JSON. A false isSuccess throws an error with its
                    // message, which, like any parse or cast failure, is just logged, so the audit
                    // still completes.
                    if (!StringUtils.isEmpty(messageJsonString)) {
                        try {
                            Map map = SerializationUtils.fromJsonString(messageJsonString, Map.class);
                            if (map != null && !map.isEmpty()) {
                                Boolean isSuccess = (Boolean) map.get("isSuccess");
                                if (!isSuccess) {
                                    Object errorMsg = map.get("errorMsg");
                                    throw new KDException(new ErrorCode("illegality use opplugin", String.valueOf(errorMsg)), new Object[0]);
                                }
                            }
                        } catch (Exception e1) {
                            log.warn(e1);
                        }
                    }
                }
            }
        }
        // After the loop, sendmsgtosup runs for all bills, whatever their business type, with
        // isStrict set to "false".
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        OperationServiceHelper.executeOperate("sendmsgtosup", "pur_order",
                dyns, option);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.afterExecuteOperationTransaction设置状态，发消息开始执行");
        String operationKey = e.getOperationKey();
        // Only the audit key does work here.
        if (StringUtils.equals(operationKey, "audit")) {
            log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.afterExecuteOperationTransaction设置状态，发消息开始执行");
            DynamicObject[] Objs = e.getDataEntities();
            // Collects ids of JD- and self-sourced bills for the EAS sync; the capacity matches
            // the bill count.
            List<Object> pks = new ArrayList<>(Objs.length);
            for (DynamicObject obj : Objs) {
                String srctype = obj.getString("srctype");
                if (srctype.equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal()) ||
                        srctype.equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal())) {
                    pks.add(obj.get("id"));
                }
                // ERP- and self-sourced bills get the order-confirm message, so a self-sourced
                // bill is both messaged and queued for sync.
                if (PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_ERP.getVal().equals(srctype) || PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal().equals(srctype)) {
                    Map<String, String> extraMap = new HashMap<>();
                    extraMap.put("tplScene", "purorderconfirm");
                    extraMap.put("configUrlForm", "scp_order_mob");
                    extraMap.put("orgScopeType", "purorgscope");
                    MessageSendUtil.send(obj, extraMap);
                }
            }
            // Writes available quantities for all bills, with the flag set to true.
            OrderUtil.writeReavailableqty(Objs, true);
            log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.afterExecuteOperationTransaction设置状态，发消息结束执行");
            log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.afterExecuteOperationTransaction同步EAS开始执行");
            // Sync runs only when all of these hold: the default mall version is off, the biz flow
            // parameter is "1" (which also excludes "3"), EAS is configured, the generate-ERP-bill
            // parameter is "1", and at least one JD or self-sourced bill was collected.
            if (!MalOrderParamUtil.getDefaultMalVersion()
                    && !StringUtils.equalsIgnoreCase(MalOrderParamUtil.getBizFlowParam(), "3")
                    && ApiConfigUtil.hasEASConfig() && StringUtils.equalsIgnoreCase("1", MalOrderUtil.getGenerateErpBill())
                    && StringUtils.equalsIgnoreCase("1", MalOrderParamUtil.getBizFlowParam())
                    && pks.size() > 0) {
                // A sync failure is only logged with its stack trace, so the audit still
                // completes.
                try {
                    Map<String, String> batchExtEntryPro = PurOrderBillHelper
                            .assembleCreateOrderExtEntryPro();
                    Object result = OrderUtil.synCreateEasOrder(pks, "pur_order", batchExtEntryPro);
                    handleAfterSynOrder(result, Objs);
                } catch (Exception exception) {
                    log.error("@@@kd.scm.pur.opplugin.PurOrderAuditOp.afterExecuteOperationTransaction(AfterOperationArgs)同步出错，出错原因："
                            + ExceptionUtil.getStackTrace(exception));
                }
                // Bills are saved again whether or not the sync succeeded, keeping any changes
                // made by the sync or its hook.
                SaveServiceHelper.update(Objs);
            }
            log.info("@@@kd.scm.pur.opplugin.PurOrderAuditOp.afterExecuteOperationTransaction同步EAS结束执行");
        } else {
            new KDException(
                    new ErrorCode("illegality use opplugin",
                            ResManager.loadKDString("非法使用插件，请注意。", "PurOrderAuditOp_1",
                                    "scm-pur-opplugin")));
        }
    }
}
