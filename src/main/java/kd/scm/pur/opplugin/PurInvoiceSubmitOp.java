/*
 * Runs on the submit operation of purchase invoices. It re-checks related tax amounts and goods
 * line quantities. Bills whose srcinvtype is "1" are turned into maps and sent to the mall service
 * "submitEcInvoiceByPurInvoiceInfo". The per-bill answers are written back as markid,
 * ecinvoicestate and ecinvoiceresult. Bills the service rejects get error entries and are removed
 * from the valid set. Any exception from the call cancels the whole operation with its message.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.invoice.PurInvoiceUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.pur.opplugin.util.PurInvoiceInfoToMapHelper;

/**
 * @Description 提交操作
 **/
public final class PurInvoiceSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * One logger for the class, used for the service replies and failures.
     */
    private static Log  log = LogFactory.getLog(PurInvoiceSubmitOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Besides the amount check fields, this loads the org and invoicing org details and the
        // receiver fields, which PurInvoiceInfoToMapHelper reads to build the request maps.
        List<String> filds = e.getFieldKeys();
        filds.add("markId");
        filds.add("ecinvoicestate");
        filds.add("srcinvtype");
        filds.add("invtypeid");
        filds.add("invtypeid.number");
        filds.add("platform");
        filds.add("ecorder");
        filds.add("invtype");

        filds.add("org.id");
        filds.add("org.ffirmname");
        filds.add("org.ftaxregnum");
        filds.add("org.faddress");
        filds.add("org.phone");
        filds.add("org.depositbank");
        filds.add("org.bankaccount");

        filds.add("invorg.id");
        filds.add("invorg.ffirmname");
        filds.add("invorg.ftaxregnum");
        filds.add("invorg.faddress");
        filds.add("invorg.phone");
        filds.add("invorg.depositbank");
        filds.add("invorg.bankaccount");

        filds.add("revname");
        filds.add("revphone");
        filds.add("revaddress");
        filds.add("admindivision");
        filds.add("email");
        filds.add("invdetail");
        filds.add("wishinvdate");
        filds.add("ecorderqty");

        filds.add("remark");
        filds.add("entryentity1.ecorderno1");
        filds.add("entryentity1.amount1");
        filds.add("entryentity1.tax1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.linetype1");
        filds.add("entryentity1.actchecktax");
        filds.add("entryentity1.actchecktaxamount");
        filds.add("entryentity1.entrystatus1");
        filds.add("ecinvoiceresult");

        filds.add("deductentry.qtyde"); // 发票数量 抵扣
        filds.add("deductentry.srcbilltypede");
        filds.add("deductentry.srcbillidde");
        filds.add("deductentry.srcentryidde");
        filds.add("deductentry.deducttaxamount");
        filds.add("deductentry.upstreamentryidde");
        filds.add("deductentry.entrystatusde");
    }

    /**
     * Same amount check as on save, bill by bill.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 实现校验器
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                List<DynamicObject> dyoList = new ArrayList<>(8);
                // Each bill is checked with the bills before it that passed, so the message goes on the
                // bill that goes over the source amount, and that bill is left out of the rest.
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    dyoList.add(bill);
                    // An empty builder means the accumulated bills stay within their source
                    // amounts. For bills A, B and C where B fails, the list goes [A], then [A, B]
                    // (fails, B removed), then [A, C].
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
        DynamicObject[] datas = e.getDataEntities();
        // The quantity check runs for every bill, before any bill is sent to the mall.
        PurInvoiceUtil.checkGoodsLineQuantity(e, datas);
        List<Long> purInvoiceIds = new ArrayList<>(datas.length);
        List<DynamicObject> malInvoices = new ArrayList<>(datas.length);
        for (DynamicObject info : datas) {
            String srcinvtype = info.getString("srcinvtype");
            // Only bills with srcinvtype "1" are sent to the mall. Other bills skip the call but
            // still pass in updateInvoiceBill.
            if (null != srcinvtype && "1".equals(srcinvtype)) {
                purInvoiceIds.add(info.getLong("id"));
                malInvoices.add(info);
            }
        }
        // With no mall bills there is no remote call and the valid set is left as it is.
        if (purInvoiceIds.size() == 0) {
            return;
        }
        try {
            PurInvoiceInfoToMapHelper purInvoiceInfoToMap = new PurInvoiceInfoToMapHelper();
            List<Map<String, Object>> submitDatas = purInvoiceInfoToMap.getPurInvoiceMap(malInvoices.toArray(new DynamicObject[0]));

            // The reply is a map keyed by each bill's primary key as a string. Each value is a
            // JSON string with success, markId, invoiceState and errorInfo.
            Map<String, Object> resMap = (Map) DispatchServiceHelper.invokeBizService("scm", "mal",
                    "MalInvoiceMService", "submitEcInvoiceByPurInvoiceInfo", new Object[]{submitDatas});
            updateInvoiceBill(e, resMap);
        } catch (Exception ee) {
            log.error(ee.toString(), ee);
            // Any failure in building the maps, calling the service or applying the reply cancels
            // the operation for all bills, not only the mall ones.
            e.setCancel(true);
            e.setCancelMessage(ee.getMessage());
        }
    }

    /**
     * 更新提交结果到发票单据
     */
    private void updateInvoiceBill(BeforeOperationArgs e, Map<String, Object> resMap) {
        // Only bills that passed validation are considered; if none remain, the valid set is left
        // untouched.
        List<ExtendedDataEntity> dyos = e.getValidExtDataEntities();
        if (null == dyos || dyos.size() == 0) {
            return;
        }
        // 剩余通过校验数据
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dyos) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The lookup key is the primary key as text, which must match the keys the service
            // puts in its reply.
            String id = bill.getPkValue().toString();
            Object res = resMap.get(id);
            if (res != null) {
                log.info("提交开票单返回结果：" + res.toString());
                Map<Object, Object> invoiceMap = (Map<Object, Object>)
                        SerializationUtils.fromJsonString(res.toString(), Map.class);
                // A missing success flag counts as failure, as does any value other than the text
                // "true"; the bill is reported and not kept.
                if (invoiceMap.get("success") == null || !"true".equals(invoiceMap.get("success").toString())) {
                    String error = "";
                    if (StringUtils.isNotBlank(invoiceMap.get("errorInfo"))) {
                        error = invoiceMap.get("errorInfo").toString();
                    }
                    String msg =  ResManager.loadKDString("调用电商提交发票接口失败。",
                            "PurInvoiceSubmitOp_1", "scm-pur-opplugin", new Object[0]);
                    addErrMessage(dataEntity, msg + error);
                    continue;
                }
                // markId is copied as returned, including null when the reply has none.
                bill.set("markid", invoiceMap.get("markId"));
                if (invoiceMap.get("invoiceState") != null) {
                    String ecinvoicestate = invoiceMap.get("invoiceState").toString();
                    bill.set("ecinvoicestate", invoiceMap.get("invoiceState"));
                    // An invoiceState of "8" is treated as a failure even though success was
                    // "true"; the state is still stored on the bill before it is dropped.
                    if ("8".equals(ecinvoicestate)) {
                        String error = "";
                        if (invoiceMap.get("errorInfo") != null) {
                            error = invoiceMap.get("errorInfo").toString();
                        }
                        String msg =  ResManager.loadKDString("调用电商提交发票接口失败。",
                                "PurInvoiceSubmitOp_1", "scm-pur-opplugin", new Object[0]);
                        addErrMessage(dataEntity, msg + error);
                        continue;
                    }
                }
                // Whatever errorInfo the reply holds is stored as the result text, even on
                // success; a blank value stores an empty string.
                String result = "";
                if (StringUtils.isNotBlank(invoiceMap.get("errorInfo"))) {
                    result = invoiceMap.get("errorInfo").toString();
                }
                bill.set("ecinvoiceresult", result);
                passDataEntitys.add(dataEntity);
            } else if (!"1".equals(bill.getString("srcinvtype"))) {
                // Bills of other sources are not sent to the mall and go on.
                passDataEntitys.add(dataEntity);
            }
        }
        // Only bills that passed remain valid for the rest of the operation. Failed or unanswered
        // mall bills go no further.
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passDataEntitys);
    }

    /**
     * 添加错误信息
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        // Builds the error by hand and adds it straight to the operation result, since this runs
        // after the validators. Row index 0 and the stage name "BeforeExecuteOperationTransaction"
        // go with it. The title is the "submit failed" resource text and the detail is errMsg.
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg =  ResManager.loadKDString("提交开票失败。", "PurInvoiceSubmitOp_0",
                "scm-pur-opplugin", new Object[0]);
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex,
                rowIndex, "BeforeExecuteOperationTransaction", msg, errMsg, errorLevel);
        operationResult.addErrorInfo(errInfo);
    }

}
