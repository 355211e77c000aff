/*
 * Hooks into a purchase order operation in two phases: before the transaction it runs the shared
 * save helper, writes invoiceable quantities and records, for each bill number, whether an order
 * with that number already exists. After the transaction it runs the follow-up helper and, when a
 * default eas or xkcloud joint channel is found, sends the newly created orders to suppliers
 * through the sendmsgtosup operation. The two phases share state only through the option variable
 * isUpdateMap, a JSON map from bill number to true for a change and false for a new order. The
 * before phase must therefore run first for changed orders to be left out of the send.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.isc.util.PurOrderSaveUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurOrderBillHelper;

public class PurOrderDefaultOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PurOrderDefaultOp.class);
    private static final String PUR_ENTRYENTITY = "materialentry";

    /**
     * Registers the header and materialentry fields that the before and after phases read from the
     * data entities, such as billno for the new-or-changed check.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("logstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("srctype");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("cfm");
        e.getFieldKeys().add("cfmdate");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("materialentry.*");
        e.getFieldKeys().add("materialentry.seq");
        e.getFieldKeys().add("iscontrolqty");
        e.getFieldKeys().add("saloutratedown");
        e.getFieldKeys().add("saloutrateup");
        e.getFieldKeys().add("saloutqtydown");
        e.getFieldKeys().add("saloutbaseqtydown");
        e.getFieldKeys().add("saloutqtyup");
        e.getFieldKeys().add("saloutbaseqtyup");
        e.getFieldKeys().add("rowlogstatus");

        e.getFieldKeys().add("jointdatachannelid");// 协同渠道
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
        e.getFieldKeys().add("materialentry.reavailableqty"); // 可开票数量
        e.getFieldKeys().add("qty");
    }

    /***
    * 操作执行之前
    */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        // The same two channel flags are computed again from the entities in the after phase;
        // either one being true turns on the channel-specific handling passed to the helper.
        boolean easConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas");
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud");

        PurOrderSaveUtil helper = new PurOrderSaveUtil();
        helper.handleBeforeExecute(e.getDataEntities(), easConfig || xkConfig);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Every bill number in the batch starts as false (new); a number repeated in the batch
        // shares one key, so the map holds one entry per distinct number.
        Map<String, Boolean> isUpdateMap = new HashMap<>(8);// 是否更新标记 true--变更 false--新增
        Set<String> billnos = new HashSet<>(8);
        for (DynamicObject dy : dataEntities) {
            String billno = dy.getString("billno");
            isUpdateMap.put(billno, false);
            billnos.add(billno);
        }
        // 直接更新可开票数量
        OrderUtil.writeReavailableqty(dataEntities, false);

        // Any bill number already stored in pur_order is flipped to true. Because this runs before
        // the transaction writes, a match is an order saved earlier: for batch numbers A and B
        // with only A stored, the map becomes {A=true, B=false}.
        DynamicObjectCollection query = QueryServiceHelper.query("pur_order", "id,billno", new QFilter[] { new QFilter("billno", "in", billnos) });
        if (!CollectionUtils.isEmpty(query)) {
            for (DynamicObject dy : query) {
                String billno = dy.getString("billno");
                isUpdateMap.put(billno, true);
            }
        }
        // Stored as a JSON string under the key isUpdateMap, which
        // afterExecuteOperationTransaction reads and parses back.
        getOption().setVariableValue("isUpdateMap", SerializationUtils.toJsonString(isUpdateMap));
    }

    /***
    * 操作执行成功后事务提交后触发插件
    */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        boolean easConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas");
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud");

        PurOrderSaveUtil helper = new PurOrderSaveUtil();
        // The second and third flags take either channel, while the last one takes xkcloud alone.
        helper.handleAfterExecute(e.getDataEntities(), xkConfig || easConfig, xkConfig || easConfig, xkConfig);

        if (xkConfig) { // 兴可云 采购订单协同更新
            PurOrderBillHelper.assembleJointXKReqUpdate(e.getDataEntities());
        }

        if (xkConfig || easConfig) { // 兴可云、EAS 自动发送采购订单到供应商
            List<DynamicObject> sendMsgDys = new ArrayList<>(8);
            // A blank value means the before phase stored no map, and then every entity is sent
            // below.
            String isUpdateMap = getOption().getVariableValue("isUpdateMap");
            if (StringUtils.isNotBlank(isUpdateMap)) { // 表示前面处理过
                Map<String, Boolean> map = SerializationUtils.fromJsonString(isUpdateMap, HashMap.class);
                for (DynamicObject dy : e.getDataEntities()) {
                    String billno = dy.getString("billno");
                    Boolean isUpdate = map.get(billno);// 是否是更新 true--变更 false--新增
                    // A bill missing from the map is treated as new, so only bills marked true are
                    // kept out of the message.
                    if (isUpdate == null || !isUpdate) {// 变更的不需要发消息
                        sendMsgDys.add(dy);
                    }
                }
            } else {
                for (DynamicObject dy : e.getDataEntities()) {
                    sendMsgDys.add(dy);
                }
            }
            // Returns without starting the send operation when every bill in the batch was a
            // change.
            if (CollectionUtils.isEmpty(sendMsgDys)) {
                return;
            }
            OperateOption option = OperateOption.create();
            // The send runs as a separate pur_order operation on just the new bills, with isStrict
            // set to false in its own option.
            option.setVariableValue("isStrict", "false");
            OperationServiceHelper.executeOperate("sendmsgtosup", "pur_order", sendMsgDys.toArray(new DynamicObject[0]), option);
        }
    }
}
