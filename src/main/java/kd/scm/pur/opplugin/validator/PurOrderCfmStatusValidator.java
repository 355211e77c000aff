/*
 * Blocks the operation for any bill whose material rows point at a purchase order entry that is
 * not yet confirmed. validate first groups the submitted bills by the poentryid on each material
 * row. It then runs one pur_order query for all collected ids, limited to a cfmstatus other than
 * confirmed or auto-confirmed. For each returned row it adds an error carrying that order's billno
 * to every bill grouped under its poentryid.
 */
package kd.scm.pur.opplugin.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * @Description 校验关联的采购订单是否已确认
 */
public class PurOrderCfmStatusValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] rowDataEntity = getDataEntities();
        // Maps each poentryid to the bills that reference it; a bill is added once per row
        // carrying the id, so a bill with two rows on the same id is listed twice.
        Map<String, List<ExtendedDataEntity>> poBillMap = new HashMap<>(1024);
        for (ExtendedDataEntity dataEntity : rowDataEntity) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("materialentry");
            for (DynamicObject obj : entrys) {
                String poentryid = obj.getString("poentryid");
                // Rows without a linked order entry are not checked.
                if (StringUtils.isBlank(poentryid)) {
                    continue;
                }
                if (poBillMap.containsKey(poentryid)) {
                    poBillMap.get(poentryid).add(dataEntity);
                } else {
                    List<ExtendedDataEntity> checkData = new ArrayList<>(rowDataEntity.length);
                    checkData.add(dataEntity);
                    poBillMap.put(poentryid, checkData);
                }
            }
        }

        // A single query covers the whole batch; only rows that fail the status rule come back, so
        // each returned row is an error.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_order", "billno,materialentry.poentryid poentryid",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poBillMap.keySet()).and(new QFilter("cfmstatus",
                        "not in", new String[]{ConfirmStatusEnum.CONFIRM.getVal(), ConfirmStatusEnum.AUTOCONFIRM.getVal()}))}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poentryid = row.getString("poentryid");
                String tempBillNo = row.getString("billno");
                List<ExtendedDataEntity> checkData = poBillMap.get(poentryid);
                // Guards against a returned poentryid that is not a key in the map.
                if (checkData != null) {
                    for (ExtendedDataEntity extendedDataEntity : checkData) {
                        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                                "订单（编号：{0}）不是已确认状态，请确认订单后再发货。", "PurOrderCfmStatusValidator_0",
                                "scm-pur-opplugin", new Object[0]), tempBillNo));
                    }
                }
            }
        }
    }
}
