/*
 * Blocks unauditing a bill that already has downstream target bills. The ids of all bills in the
 * batch are collected and looked up once through BFTrackerServiceHelper.findDirtTargetBills under
 * the scp_moduledelivery entity. Every bill whose id is a key in the returned map gets an error.
 */
package kd.scm.pur.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public final class PurModuleReceiptUnauditValidator extends AbstractValidator {
  
  @Override
  public Set<String> preparePropertys() {
    // Adds no fields; only the id from the base set is read.
    return super.preparePropertys();
  }
  
  @Override
  public void validate() {
    ExtendedDataEntity[] rowDataEntity = getDataEntities();
    // The set drops duplicate ids before the single tracker lookup.
    Set<Long> idSet = new HashSet<>(8);
    for (ExtendedDataEntity dataEntity : rowDataEntity) {
      DynamicObject data = dataEntity.getDataEntity();
      idSet.add(data.getLong("id"));
    }
    Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills("scp_moduledelivery", idSet.toArray(new Long[] {}));
    // 循环每条数据进行校验
    for (ExtendedDataEntity dataEntity : rowDataEntity) {
      DynamicObject data = dataEntity.getDataEntity();
      Long id = data.getLong("id");
      // A null map is treated as having no downstream bills, so no error is added.
      if (dirtTargetBills != null && dirtTargetBills.containsKey(id)) {
        String errorMsg= ResManager.loadKDString("存在下游单据，不允许反审核。", "PurModuleReceiptUnauditValidator_1",
            "scm-pur-opplugin", new Object[0]);
        this.addErrorMessage(dataEntity,errorMsg);
      }
    }
  }
}
