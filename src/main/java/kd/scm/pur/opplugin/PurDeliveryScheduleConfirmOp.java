/*
 * Confirms delivery-schedule rows against supplier promises. Before the transaction, each valid
 * row is flagged ismeets when its delivery and promise dates fall on the same local day and qty
 * equals promiseqty. The operation variable isOnlyValidator decides every phase. When it is
 * "true", the transaction is cancelled so that only validation takes place. Otherwise the after
 * step writes back promised quantities for the selected rows and marks selected rows that miss
 * their promise with status "D". It then updates stored data and sends a confirmation message for
 * the affected bills. Finally it runs agreeorder on the source orders named in srcbillid.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pur.business.PurDeliveryScheduleHelper;

/**
 * 采购订单确认排程
 */
@Deprecated
public final class PurDeliveryScheduleConfirmOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PurDeliveryScheduleConfirmOp.class);

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // The variable is stored at initialization, before any later callback of this plugin runs.
        getOption().setVariableValue("currbizappid", "scp");
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("qty");
        fieldKeys.add("basicqty");
        fieldKeys.add("deliverydate");
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisebasicqty");
        fieldKeys.add("promisedate");
        fieldKeys.add("promisestatus");
        fieldKeys.add("ismeets");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcentryid");

    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // A missing variable defaults to "false", so the flag is calculated unless the caller asks
        // for validation only.
        String isOnlyValidator = getOption().getVariableValue("isOnlyValidator", "false");
        if ("false".equalsIgnoreCase(isOnlyValidator)) {
            for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
                DynamicObject row = extendedDataEntity.getDataEntity();
                Date deliverydate = row.getDate("deliverydate");
                Date promisedate = row.getDate("promisedate");
                if (deliverydate == null || promisedate == null) {
                    //交付日期promisedate->promise + 交货日期deliverydate->delivery
                    //如果交付日期、交货日期存在为空的 跳过当前行执行
                    continue;
                }
                // Both dates are reduced to calendar days in the server's default zone, so a
                // delivery at 08:00 and a promise at 17:00 on the same day count as equal.
                LocalDate deliveryLocalDate = deliverydate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate promiseLocalDate = promisedate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                BigDecimal qty = row.getBigDecimal("qty");
                // BigDecimal compareTo ignores scale, so 10 and 10.00 match, whereas equals would
                // treat them as different.
                if (deliveryLocalDate.compareTo(promiseLocalDate) == 0 && qty.compareTo(promiseqty) == 0) {
                    //交付日期、交货日期相等 且承诺数量、交付数量相等 标识 ismeets 为true。
                    row.set("ismeets", Boolean.TRUE);
                } else {
                    row.set("ismeets", Boolean.FALSE);
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String isOnlyValidator = getOption().getVariableValue("isOnlyValidator", "false");
        // The cancellation happens at transaction start, after validators have already produced
        // their results.
        if ("true".equalsIgnoreCase(isOnlyValidator)) {
            //仅执行校验器 不执行后续的
            e.setCancelOperation(true);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String isOnlyValidator = getOption().getVariableValue("isOnlyValidator", "false");
        // This comparison is case-sensitive, so a value of "FALSE" skips this block but still runs
        // the order-agreement block below.
        if ("false".equals(isOnlyValidator)) {
            String listselectedrowcollection = getOption().getVariableValue("bos_listselectedrowcollection", "");
            //得到被选中的entryid的ids集合
            Set<Long> selectRowIds = PurDeliveryScheduleHelper.assembleSelectRowIds(listselectedrowcollection);
            //对应源单明细的回写
            PurDeliveryScheduleHelper.promiseWriteBackScheduleQty(e.getDataEntities(), PurDeliveryScheduleHelper.assembleSelectRowIds(listselectedrowcollection), Boolean.TRUE);

            //检查当前排程中被选中的明细是否交货日期未等于承诺日期或者承诺数量未等于交货计划数量
            //如未相等，排程明细承诺状态更新为“待追加”，并发送排程确认消息
            Set<Object> needSendMsgIds = new HashSet<>(56);
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject bill : dynamicObjects) {
                // 根据选中的数据源,检查选中的排程相关数据是否需要更新承诺状态,如果是,对应排程状态更新为"D:待追加"
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    // A row becomes "D" only if it is selected and did not meet its promise. Rows
                    // that are unselected or that met their promise keep their status.
                    Long entryId = row.getLong("id");
                    if (selectRowIds.contains(entryId) && !row.getBoolean("ismeets")) {
                        row.set("promisestatus", "D");
                        //通告排程异动处理消息
                        needSendMsgIds.add(bill.get("id"));
                    }
                }
            }
            //更新存储数据
            SRMStoreDataTraceHelper.updateStoreData(dynamicObjects);
            // The set holds each bill id once, so the message operation runs once per bill. A
            // failure is only logged, which lets the rest of the confirmation continue.
            if (!needSendMsgIds.isEmpty()) {
                try {
                    //发送供应商确认排程消息
                    OperationServiceHelper.executeOperate(
                            "confirmsendmsg",
                            "pur_deliveryschedule",
                            needSendMsgIds.toArray(),
                            OperateOption.create());
                } catch (Throwable throwable) {
                    //当发送消息失败时 只记录异常 不退出
                    log.error(throwable);
                }
            }
        }
        if ("false".equalsIgnoreCase(isOnlyValidator)) {
            //获得确认排程的源头订单id 执行订单确定
            HashSet<Long> billIds = new HashSet<>(56);
            for (DynamicObject bill : e.getDataEntities()) {
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    String srcbillid = row.getString("srcbillid");
                    // Rows with an empty or null srcbillid are skipped, and orders shared by
                    // several rows are collected once. A non-numeric id makes parseLong throw
                    // inside this loop.
                    if (srcbillid != null && !srcbillid.isEmpty()) {
                        billIds.add(Long.parseLong(srcbillid));
                    }
                }
            }
            if (!billIds.isEmpty()) {
                try {
                    // All collected orders are agreed in a single call on scp_order.
                    OperationResult agreeorder = OperationServiceHelper.executeOperate("agreeorder", "scp_order", billIds.toArray(), OperateOption.create());
                    //获取操作结果
                    if (!agreeorder.isSuccess() && agreeorder.getSuccessPkIds().size() <= 0) {
                        // 0-> 全部失败
                        if (log.isInfoEnabled()) {
                            // 操作结果--错误或验证的信息
                            String errorTitle = agreeorder.getMessage() + "\t\n"
                                    + ExceptionUtil.getErrorInfoDetails(agreeorder.getAllErrorOrValidateInfo());
                            log.info(errorTitle);
                        }
                    }
                } catch (Exception exception) {
                    // An exception is logged and its message is placed on this operation's result
                    // with display turned off, so it does not propagate to the caller.
                    log.error(exception);
                    getOperationResult().setMessage(exception.getMessage() != null ? exception.getMessage() : "exception");
                    getOperationResult().setShowMessage(false);
                }
            }
        }
    }
}
