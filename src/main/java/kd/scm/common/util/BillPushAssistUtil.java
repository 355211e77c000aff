/*
 * Pushes source bill entries to a target entity through the platform's conversion service, with
 * auto-save, then audits the created targets and reloads them. Any failure during the push or the
 * audit ends in a KDBizException carrying the collected messages, so callers get either audited
 * bills or an exception.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 下推
 */
public class BillPushAssistUtil {

    /**
     * 源单（作为 srcEntity 的单据，分录 srcEntryKey 的各行）下推目标单并保存、审核，返回审核后的目标单。
     * 下推、保存或审核失败时抛出业务异常。
     */
    public static List<DynamicObject> pushToTargetAuditBill(List<DynamicObject> srcBills, String srcEntity, String srcEntryKey, String targetEntity) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(targetEntity);
        // Rights are marked as granted and auto-save is on, so the pushed targets are stored
        // before the audit reads them by id.
        args.setHasRight(true);
        args.setAutoSave(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (DynamicObject bill : srcBills) {
            // Every row of the named entry is selected, one ListSelectedRow per row keyed by bill
            // and entry id. A bill with three rows adds three selections and a bill with none adds
            // nothing.
            for (DynamicObject row : bill.getDynamicObjectCollection(srcEntryKey)) {
                ListSelectedRow selected = new ListSelectedRow(bill.getPkValue());
                selected.setEntryEntityKey(srcEntryKey);
                selected.setEntryPrimaryKeyValue(row.getPkValue());
                selectedRows.add(selected);
            }
        }
        args.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
        if (!pushResult.isSuccess()) {
            OperationResult saveResult = pushResult.getSaveResult();
            // Without a save result the push's own message is used; otherwise every error and
            // validation message is joined, one per line.
            throw new KDBizException(saveResult == null ? pushResult.getMessage() : ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
        }
        // The ids of the pushed targets drive both the audit and the final reload.
        Object[] ids = pushResult.getTargets().stream().map(DynamicObject::getPkValue).toArray();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntity, ids, option);
        if (!auditResult.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
        }
        // Targets are reloaded by id after the audit, so the returned objects reflect the audited
        // data rather than the push results.
        return Arrays.asList(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(targetEntity)));
    }
}
