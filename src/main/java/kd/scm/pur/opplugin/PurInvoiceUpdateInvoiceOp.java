/*
 * Before the transaction, bills with source type "1" must all share one platform. At transaction
 * start, those bills not yet in status "C" are sent by id to the mall service queryEcInvoiceInfo.
 * Its result, keyed by id, is parsed and copied onto each bill. States "4" or "6" add an invoice
 * entry, set cfmstatus to "B" and later audit the bill. States "3" or "8", or no state, unsubmit
 * it. Any exception from the service call or from the update is logged and swallowed, so the
 * surrounding operation still goes on.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DateUtil;

/**
 * 根据接口查询到的服务解析填充到发票单界面，完成审核。
 *
 */
public class PurInvoiceUpdateInvoiceOp extends AbstractOperationServicePlugIn {
    /**
     * Static and shared by all instances; records the raw result for each bill and any exception
     * caught in beginOperationTransaction.
     */
    private static Log log = LogFactory.getLog(PurInvoiceSubmitOp.class);

    /**
     * Bill fields are loaded only if listed here, so setEntryValue depends on org.ffirmname,
     * bizpartner.name, curr and invtypeid being added, along with the entry fields it writes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        String markId = "markId";// 业务数据上的markId
        filds.add(markId);
        filds.add("ecinvoicestate");
        filds.add("srcinvtype");
        filds.add("ecinvoiceresult");
        filds.add("curr");   //结算币种
        filds.add("bizpartner.name");
        filds.add("invtypeid");
        filds.add("billstatus");
        filds.add("platform");
        filds.add("cfmstatus");// 确认状态
        filds.add("org.ffirmname");
        filds.add("entryentity");
        filds.add("entryentity.invoicetype");
        filds.add("entryentity.invcode");
        filds.add("entryentity.invno");
        filds.add("entryentity.invamount");
        filds.add("entryentity.invtax");
        filds.add("entryentity.invoiceamount");
        filds.add("entryentity.invcurr");
        filds.add("entryentity.invcompany");
        filds.add("entryentity.reccompany");
        filds.add("entryentity.invdate");
        filds.add("entryentity.invserialnum");
        filds.add("entryentity.invaddr");
        filds.add("entryentity.invid");
        filds.add("entryentity.invremark");
        filds.add("entryentity.invattachment");
        filds.add("entryentity.invsource");
        filds.add("entryentity.invcurr");
        filds.add("sumtaxamount");// 价税合计
        filds.add("sumamount");// 不含税金额
        filds.add("sumtax");// 税额
        filds.add("sumqty");// 商品总数量
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if (null == datas || datas.length == 0) {
            return;
        }
        // The first bill's platform is the starting reference even when its own source type is not
        // "1". Only bills with source type "1" are compared against it afterwards.
        String oldplatform = datas[0].getString("platform");
        for (DynamicObject info : datas) {
            String srcinvtype = info.getString("srcinvtype");
            if (null != srcinvtype && "1".equals(srcinvtype)) {
                String platform = info.getString("platform");
                // A null platform skips the check but still becomes the reference on the next
                // line. Any later non-null platform then differs from null and cancels the batch;
                // for example, platforms null then P1 are rejected.
                if (platform != null && !platform.equals(oldplatform)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("请选择同一个电商平台的数据。",
                        "PurInvoiceUpdateInvoiceStateOp_0", "scm-pur-opplugin", new Object[0]));
                }
                // Each matching bill becomes the reference for the next one, so every adjacent
                // pair must match. Example: P1, P1, P2 cancels at the third bill.
                oldplatform = info.getString("platform");
            }
        }
    }

    /**
     * 发票单同步成功的单据自动审核。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        // Sized to the batch, since at most one id is added per bill.
        List<Long> purInvoiceIds = new ArrayList<>(datas.length);
        // 获取本次操作涉及到的所有的采购发票
        for (DynamicObject info : datas) {
            String billstatus = info.getString("billstatus");
            // Bills in status "C" are never queried or updated.
            if (!"C".equals(billstatus)) {
                String srcinvtype = info.getString("srcinvtype");
                if (null != srcinvtype && "1".equals(srcinvtype)) {
                    purInvoiceIds.add(info.getLong("id"));
                }
            }
        }
        if (purInvoiceIds.size() == 0) {
            return;
        }
        // A failure anywhere below is only logged, including the save and the audit or unsubmit
        // calls; the bills in this operation are left as they are in memory.
        try {
            // The returned map is keyed by the bill id as a string, and each value is a JSON text.
            Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "mal",
                    "MalInvoiceMService", "queryEcInvoiceInfo", new Object[]{purInvoiceIds}
            );
            updateInvoiceBill(e, resMap);
        } catch (Exception ex) {
            log.error(ex.toString(), ex);
        }
    }

    /**
     * 根据接口查询到的服务解析填充到发票单界面，完成审核
     */
    private void updateInvoiceBill(BeginOperationTransactionArgs e, Map<String, Object> resMap) {
        DynamicObject[] dyos = e.getDataEntities();
        if (null == dyos || dyos.length == 0) {
            return;
        }
        Set<Long> successids = new HashSet<>(64);
        Set<Long> errorids = new HashSet<>(64);
        for (DynamicObject bill : dyos) {
            // 按ID对返回结果进行分组
            String id = bill.getPkValue().toString();
            Object res = resMap.get(id);
            if (res != null) {
                log.info("开票单结果返回值" + res.toString());
                Map invoiceResultMap = SerializationUtils.fromJsonString(res.toString(), Map.class);
                // A blank list means no results for this bill, so it is skipped untouched.
                if (StringUtils.isBlank(invoiceResultMap.get("malEcInvoiceInfoList").toString())) {
                    continue;
                }
                Object malEcInvoiceInfoListObj = invoiceResultMap.get("malEcInvoiceInfoList");
                // 保证数据类型的安全性
                if (malEcInvoiceInfoListObj instanceof List) {
                    List malEcInvoiceInfoList = (List) malEcInvoiceInfoListObj;
                    // Each element is handled in turn: later elements overwrite ecinvoiceresult
                    // and ecinvoicestate. A bill can land in both successids and errorids when
                    // elements differ, and each successful element appends another entry.
                    for (Object result : malEcInvoiceInfoList) {
                        if (result == null || !(result instanceof Map)) {
                            continue;
                        }
                        Map invoiceMap = (Map) result;
                        bill.set("ecinvoiceresult", invoiceMap.get("resultMessage"));
                        bill.set("ecinvoicestate", invoiceMap.get("invoiceState"));
                        // States other than "3", "4", "6" and "8" only record the state and
                        // message; the bill is neither audited nor unsubmitted.
                        if (invoiceMap.get("invoiceState") != null) {
                            String invoiceState = invoiceMap.get("invoiceState").toString();
                            // 任务成功 返回开票成功
                            if ("4".equals(invoiceState)
                                    || "6".equals(invoiceState)) {
                                successids.add(bill.getLong("id"));
                                bill.set("cfmstatus", "B");
                                setEntryValue(bill, invoiceMap);
                            } else if ("3".equals(invoiceState)
                                    || "8".equals(invoiceState)) {
                                errorids.add(bill.getLong("id"));
                            }
                        } else {
                            // A result element without invoiceState counts as a failure.
                            errorids.add(bill.getLong("id"));
                        }
                    }
                }
            }
        }
        // All bills of the batch are saved before the operations below run. Those operations
        // receive only ids, not these in-memory objects.
        SaveServiceHelper.save(dyos);
        // Audit runs before unsubmit, so a bill in both sets gets both operations in that order.
        if (successids.size() > 0) {
            doOperation(successids, "audit");
        }
        if (errorids.size() > 0) {
            doOperation(errorids, "unsubmit");
        }
    }

    /**
     * 根据电商发票处理结果给分录进行赋值
     */
    private void setEntryValue(DynamicObject bill, Map invoiceMap) {
        // These references come from the fields prepared in onPreparePropertys. Any of them may be
        // null, which is why each is checked before use below.
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject curr = bill.getDynamicObject("curr");
        DynamicObject bizpartner = bill.getDynamicObject("bizpartner");
        DynamicObject invtypeid = bill.getDynamicObject("invtypeid");
        // addNew appends a fresh row and keeps existing entries, so repeated successes add one row
        // each.
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("invno", invoiceMap.get("invoiceId"));
        entry.set("invcode", invoiceMap.get("invoiceCode"));
        if (null != invoiceMap.get("invoiceDate")) {
            // The text must match the pattern exactly, for example "2021-03-05 14:30:00", since it
            // goes to DateUtil.string2date with that fixed format.
            entry.set("invdate",
                    DateUtil.string2date(invoiceMap.get("invoiceDate").toString(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (null != invoiceMap.get("invoiceNakedAmount")) {
            // The text is trimmed first, so "12.50 " becomes 12.50. Non-numeric text throws
            // NumberFormatException, which the caller catches and logs. A missing amount becomes
            // zero.
            entry.set("invoiceamount", new BigDecimal(invoiceMap.get("invoiceNakedAmount").toString().trim()));
        } else {
            entry.set("invoiceamount", BigDecimal.ZERO);
        }
        if (null != invoiceMap.get("invoiceTaxAmount")) {
            entry.set("invtax", new BigDecimal(invoiceMap.get("invoiceTaxAmount").toString().trim()));
        } else {
            entry.set("invtax", BigDecimal.ZERO);
        }
        if (null != invoiceMap.get("invoiceAmount")) {
            entry.set("invamount", new BigDecimal(invoiceMap.get("invoiceAmount").toString().trim()));
        } else {
            entry.set("invamount", BigDecimal.ZERO);
        }
        entry.set("invaddr", invoiceMap.get("invoiceFileUrl"));
        // The invoice type, receiving company, currency and issuing company are copied from the
        // bill header rather than from the service result.
        if (invtypeid != null) {
            entry.set("invoicetype", invtypeid);
        }
        if (org != null) {
            String ffirmname = org.getString("ffirmname");
            entry.set("reccompany", ffirmname);
        }
        if (curr != null) {
            entry.set("invcurr", curr);
        }
        if (bizpartner != null) {
            String bizpartnerName = bizpartner.getString("name");
            entry.set("invcompany", bizpartnerName);
        }
    }

    /**
     * 执行操作
     */
    private void doOperation(Set ids, String opName) {
        // Runs the named operation on pur_invoice for the given ids. The two options are passed as
        // the strings "true" and "false".
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationServiceHelper.executeOperate(opName, "pur_invoice", ids.toArray(new Object[0]), option);

    }
}
