/*
 * Runs the audit of purchase receipts. At the start of the transaction, each receipt row that
 * references a purchase order entry gets that entry's goods and goods description. At its end, for
 * pur_receipt bills only, the auto-confirm status is updated, cumulative received quantities are
 * written back by one of two routes, and the linked sales outbound is closed. After the
 * transaction, each bill sends a receipt or return message to the supplier through a separate
 * operation.
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurSalOutStockHelper;

/**
 * 采购收货单审核插件类
 */
public class PurReceiptAuditOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PurReceiptAuditOp.class);

    /**
     * Fields listed here are loaded for the hooks below; goods and goodsdesc are among them
     * because saveGoodInfo sets them on the rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 业务类型
        e.getFieldKeys().add("businesstype.number");
        // 数量
        e.getFieldKeys().add("qty");
        // 采购订单分录
        e.getFieldKeys().add("poentryid");
        //采购订单主单
        e.getFieldKeys().add("pobillid");
        //确认状态
        e.getFieldKeys().add("cfmstatus");
        //是否退货
        e.getFieldKeys().add("isreturn");
        e.getFieldKeys().add("materialentry");
        e.getFieldKeys().add("goods");
        e.getFieldKeys().add("goods.number");
        e.getFieldKeys().add("goodsdesc");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("srcentryid");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("materialentry.linetype");
        e.getFieldKeys().add("materialentry.taxamount");
        e.getFieldKeys().add("basicqty");
        e.getFieldKeys().add("materialentry.sumreceiptbaseqty");
        e.getFieldKeys().add("materialentry.saloutentryid");//出库条目
        e.getFieldKeys().add("materialentry.saloutnum");//出库数量
        e.getFieldKeys().add("materialentry.saloutid");//出库单id
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject dyn : objs) {
            // A fresh option with isStrict set to false is passed to each message operation, one
            // bill per call.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            // isreturn picks both the operation and the entity: return receipts use
            // sendretmsgtosup on pur_receipt_return, and all others use sendmsgtosup on
            // pur_receipt.
            if (dyn.getBoolean("isreturn")) {
                //发送退货消息给供应商
                OperationServiceHelper.executeOperate("sendretmsgtosup", "pur_receipt_return",
                        new DynamicObject[]{dyn}, option);
            } else {
                //发送收货消息给供应商
                OperationServiceHelper.executeOperate("sendmsgtosup", "pur_receipt",
                        new DynamicObject[]{dyn}, option);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dyns = e.getDataEntities();
        saveGoodInfo(dyns);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }
        // The first bill's entity name decides for the whole batch, so a batch of another entity,
        // such as pur_receipt_return, skips every step below.
        String entityKey = objs[0].getDataEntityType().getName();
        if (!"pur_receipt".equals(entityKey)) {
            return;
        }

        PurInStockHelper.updateAutoConfirmStatus(objs);
        // The two write-back routes exclude each other: when RecOrInvWriteBackUtil reports an
        // update, ScmcUtil is not called, even for self channels or goods business types. The
        // second route runs when any of its three checks holds, and the goods check reads only the
        // first bill's business type.
        if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
            List<DynamicObject> normalDys = Arrays.stream(objs).collect(Collectors.toList());
            RecOrInvWriteBackUtil.writeBackSumReceiveQtyOrAmount(normalDys, "audit");
        } else if (PurJointChannelHelper.hasDefaultJointChannel(objs, "self") || ApiConfigUtil.hasRepcConfig()
                || MalNewOrderUtils.checkIsGoodsBizType(objs[0].getDynamicObject("businesstype"))) {
            //执行累计收货数量的反写
            log.info("###执行反写!");
            ScmcUtil.writeBackData(objs, "audit");
        }
        //关闭销售出库
        PurSalOutStockHelper.closePurSaloutStock(objs, "audit");

    }

    /**
     * Copies goods data from purchase orders onto receipt rows in one query. Rows are keyed by
     * poentryid, pur_order rows with those entry ids and a goods number are fetched, and each
     * fetched row's goods and goodsdesc are set on the matching receipt row.
     */
    private void saveGoodInfo(DynamicObject[] dyns) {
        Set<String> poEntryIds = new HashSet(16);
        Map<String, DynamicObject> poEntryIdMap = new HashMap(16);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("materialentry");

            for (DynamicObject entry : entryCol) {
                String poEntryId = entry.getString("poentryid");
                if (StringUtils.isNotBlank(poEntryId)) {
                    poEntryIds.add(poEntryId);
                    // When two receipt rows share a poentryid, the later one replaces the earlier
                    // one in the map, so only that later row receives the goods values.
                    poEntryIdMap.put(poEntryId, entry);
                }
            }

        }
        if (!poEntryIds.isEmpty()) {
            QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryIds);
            // Order rows without a goods number are left out, so the matching receipt rows keep
            // their own goods and description.
            qFilter.and("materialentry.goods.number", "is not null", null);
            String selectFields =
                    "id,billno,materialentry.goods goods,materialentry.goodsdesc goodsdesc,materialentry.poentryid poentryid";
            DynamicObjectCollection dyos = QueryServiceHelper.query("pur_order", selectFields, qFilter.toArray());
            if (dyos != null && !dyos.isEmpty()) {
                for (DynamicObject dyo : dyos) {
                    String poEntryId = dyo.getString("poentryid");
                    if (StringUtils.isNotBlank(poEntryId)) {
                        DynamicObject receive = poEntryIdMap.get(poEntryId);
                        if (receive != null) {
                            receive.set("goods", dyo.get("goods"));
                            receive.set("goodsdesc", dyo.get("goodsdesc"));
                        }
                    }
                }
            }
        }
    }

}
