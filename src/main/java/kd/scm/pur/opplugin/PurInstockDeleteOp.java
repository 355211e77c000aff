/*
 * When purchase in-stock bills are deleted, collects the purchase order entry ids of the material
 * entries on non-return bills, plus the bill numbers. It then passes them to
 * WriteBackUtil.partRejWriteBack with action "delete". Return bills get no write-back here.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.WriteBackUtil;

/**
 * 采购入库单 删除服务插件
 */
public class PurInstockDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Read from the parameter configuration once for each plugin instance, when it is created.
     */
    private final Boolean scconsistencyservice = ParamConfigUtil.getBooleanParamConfig("scconsistencyservice");

    private static Log log = LogFactory.getLog(PurInstockAuditOp.class);

    /**
     * Loads the entry links to purchase order, source and sales outbound bills, plus the direction
     * and channel fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.poentryid");
        e.getFieldKeys().add("materialentry.pobillid");
        e.getFieldKeys().add("materialentry.pobillno");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.linetype");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("basicqty");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("businessdirect");
        e.getFieldKeys().add("jointdatachannelid");
        e.getFieldKeys().add("materialentry.saloutnum");
        e.getFieldKeys().add("materialentry.saloutid");
        e.getFieldKeys().add("materialentry.saloutentryid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        List<DynamicObject> normalDys = new ArrayList<>(8);
        for (DynamicObject dy : dyns) {
            String businessdirect = dy.getString("businessdirect");
            // Only bills whose businessdirect is exactly "return" are left out; null counts as
            // normal.
            if (!"return".equals(businessdirect)) {
                normalDys.add(dy);
            }
        }
        log.info("###执行反写!");
        DynamicObject[] normalDyArray = normalDys.toArray(new DynamicObject[0]);
        partRejWriteBack(normalDyArray);
    }

    /**
     * An empty or null array returns without calling the write-back.
     */
    private void partRejWriteBack(DynamicObject[] normalDyArray) {
        if(null == normalDyArray || normalDyArray.length == 0 ){
            return;
        }
        ArrayList<Object> poEntryIdList = new ArrayList<>();
        ArrayList<String> inOrRevList = new ArrayList<>();
        for(DynamicObject obj : normalDyArray){
            DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
            for(DynamicObject entry : cols){
                Object poEntryId = entry.get("poentryid");
                // Entries with no purchase order entry id are skipped; repeated ids are kept as
                // they come.
                if(null != poEntryId){
                    poEntryIdList.add(poEntryId);
                }
            }
            // Every normal bill's number is added, even when none of its entries carried a
            // purchase order entry id.
            inOrRevList.add(obj.getString("billno"));
        }
        // The same id list is passed as both the first and second argument, with null as the
        // third.
        WriteBackUtil.partRejWriteBack(poEntryIdList,poEntryIdList,null,inOrRevList,"delete");
    }
}
