/*
 * Prepares purchase orders for saving. It loads the fields the later steps read, sets each valid
 * order's business partner from its supplier, and rewrites the receiver details on the entry rows
 * before the save transaction starts. For orders whose srctype matches the JD or SELF source
 * value, the receiver name, phone and address come from the mal address service, keyed by the
 * first source bill id found on the rows. For other sources, only the receiver name is copied from
 * the rcvpersonid reference. Inside the transaction, rows of goods-type orders get their own order
 * number, order id and entry id in any blank pobillno, pobillid and poentryid field.
 */
package kd.scm.pur.opplugin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.MalOrderHelper;

/**
 * 采购订单保存插件类
 */
public class PurOrderSaveOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PurOrderSaveOp.class);

    /** 采购订单分录 */
    private static final String PUR_ENTRYENTITY = "materialentry";

    /**
     * Fields read or set below, such as srcbillid, rcvpersonid, pobillno and businesstype, are
     * listed here so they are loaded onto the entities passed to the later hooks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("srctype");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("materialentry.pobillid");
        e.getFieldKeys().add("materialentry.pobillno");
        e.getFieldKeys().add("materialentry.poentryid");
        e.getFieldKeys().add("materialentry.entryrcvorg");
        e.getFieldKeys().add("materialentry.entrysettleorg");
        e.getFieldKeys().add("materialentry.rcvpersonname");
        e.getFieldKeys().add("materialentry.rcvpersontel");
        e.getFieldKeys().add("materialentry.deliaddr");
        e.getFieldKeys().add("materialentry.rcvpersonid");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.pcbillno");
        e.getFieldKeys().add("materialentry.pcbillid");
        e.getFieldKeys().add("materialentry.pcentryid");
        e.getFieldKeys().add("deliaddress");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("saloutqtydown");
        e.getFieldKeys().add("saloutbaseqtydown");
        e.getFieldKeys().add("saloutqtyup");
        e.getFieldKeys().add("saloutbaseqtyup");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("basicunit");
    }

    /**
     * The partner lookup covers only the entities that passed validation, while the receiver
     * update that follows is given every entity of the operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取有效的数据包
        List<ExtendedDataEntity> extendedDataEntities = e.getValidExtDataEntities();
        // 校验提交数据
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 获取数据实体
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            dataEntity.getLong("supplier_id");
            dataEntity.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(dataEntity.getLong("supplier_id")));
        }
        updateGoodsReceiver(e.getDataEntities());
    }

    //根据京东协议单上参数  更新分录收货信息
    private void updateGoodsReceiver(DynamicObject[] dyos) {
        //更新头分录相关信息
        for (DynamicObject dyo : dyos) {
            String srctype = dyo.getString("srctype");
            // Only the JD and SELF source values take the remote address lookup; every other
            // source, including a null srctype, goes to the else branch.
            if (PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal().equals(srctype) || PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal().equals(srctype)) {
                DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection("materialentry");
                try {
                    // Stays 0 when no row has a non-empty srcbillid, and the service is then still
                    // called with 0. The first row with a value wins, so a different source bill
                    // id on a later row is ignored.
                    Long srcBillId = 0L;
                    if (null != entryCol && entryCol.size() > 0) {
                        for (DynamicObject entrydyo : entryCol) {
                            String srcBillIdStr = entrydyo.getString("srcbillid");
                            if (StringUtils.isNotEmpty(srcBillIdStr)) {
                                // A non-numeric srcbillid throws NumberFormatException here; the
                                // catch below records it, and the order keeps its current receiver
                                // fields.
                                srcBillId = Long.valueOf(srcBillIdStr);
                                break;
                            }
                        }
                    }
                    Object successRes = getAddressByMalOrderId(srcBillId);
                    // The reply is used only when it is a map whose result entry is also a map;
                    // the null reply from a failed call skips the update.
                    if (successRes instanceof Map) {
                        Map<String, Object> successMap = (Map<String, Object>) successRes;
                        Object resultObj = successMap.get("result");
                        if (resultObj instanceof Map) {
                            Map<String, Object> result = (Map<String, Object>) resultObj;
                            //返回的map, 联系人:receiptName 电话:receiptPhone 地址: receiptWholeaddress 如果调用失败 result是为null的,不会进入resultobj为map的逻辑里
                            Object receiptPhone = result.get("receiptPhone");
                            Object receiptWholeaddress = result.get("receiptWholeaddress");
                            Object receiptName = result.get("receiptName");
                            // The same receiver values go to every row, and a value that is null
                            // in the result leaves that row field as it was. For example, a result
                            // with only receiptName set changes rcvpersonname on all rows and
                            // nothing else.
                            for (DynamicObject entrydyo : entryCol) {
                                if (Objects.nonNull(receiptName)) {
                                    entrydyo.set("rcvpersonname", (String) receiptName);
                                }
                                if (Objects.nonNull(receiptPhone)) {
                                    entrydyo.set("rcvpersontel", (String) receiptPhone);
                                }
                                if (Objects.nonNull(receiptWholeaddress)) {
                                    entrydyo.set("deliaddr", (String) receiptWholeaddress);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    SRMStoreExceptionTraceHelper.saveExceptionData(exception);
                }
            } else {//如果来源非京东 将收货组织取值 内部负责人得改名字
                // Copies the name of each row's rcvpersonid reference into rcvpersonname; rows
                // without a person keep their current name.
                DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection("materialentry");
                for (DynamicObject entrydyo : entryCol) {
                    DynamicObject rcvpersonid = entrydyo.getDynamicObject("rcvpersonid");
                    if (rcvpersonid != null) {
                        entrydyo.set("rcvpersonname", rcvpersonid.getString("name"));
                    }
                }
            }
        }
        // Runs once for the whole batch, after every order's receiver rows have been handled.
        MalOrderHelper.writeOrderProtocolFiled(dyos);
    }

    /**
     * Wraps the remote call so that any Throwable, not only an Exception, is recorded and turned
     * into a null result, which the caller treats as no address.
     */
    private Object getAddressByMalOrderId(Long srcBillId) {
        Object successRes = null;
        try {
            successRes = DispatchServiceHelper.invokeBizService("scm", "mal", "MalAddressService",
                    "getAddressByMalOrderId", new Object[]{srcBillId});
        } catch (Throwable e) {
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
        }
        return successRes;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 在事务中补充分录的订单编号、订单id和分录id
        DynamicObject[] dyos = e.getDataEntities();
        for (DynamicObject dyo : dyos) {
            DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection(PUR_ENTRYENTITY);
            // Rows are filled only for orders with at least one row whose business type id passes
            // the goods check. Fields that already hold a value are kept; for example, a row with
            // a blank pobillno but a set poentryid gets only the order's billno and id.
            if (null != entryCol && entryCol.size() > 0 && MalNewOrderUtils.checkIsGoodsBizTypeId(dyo.getLong("businesstype.id"))) {

                for (DynamicObject entrydyo : entryCol) {
                    if (StringUtils.isBlank(entrydyo.getString("pobillno"))) {
                        entrydyo.set("pobillno", dyo.get("billno"));
                    }
                    if (StringUtils.isBlank(entrydyo.getString("pobillid"))) {
                        entrydyo.set("pobillid", dyo.get("id"));
                    }
                    if (StringUtils.isBlank(entrydyo.getString("poentryid"))) {
                        // Each row points at its own id, so poentryid identifies the row itself.
                        entrydyo.set("poentryid", entrydyo.get("id"));
                    }
                }
            }
        }
    }

}
