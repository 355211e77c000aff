/*
 * Blocks saving a reconciliation bill whose materialentry detail collection is empty, adding one
 * error per such bill.
 */
package kd.scm.pur.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

public class PurCheckSaveValidator extends AbstractValidator {

  @Override
  public void validate() {
      ExtendedDataEntity[] dataEntities = getDataEntities();
      for(ExtendedDataEntity extendedDataEntity : dataEntities){
          DynamicObject bill = extendedDataEntity.getDataEntity();
          // The bill number is read only to fill the {0} placeholder in the message, so the user
          // can tell which bill in a batch failed.
          String billno = bill.getString("billno");
          DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
          if (CollectionUtils.isEmpty(materialentry)) {
             this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“对账明细”不能为空。（单据编号：{0}）", "PurCheckSaveValidator_0", "scm-pur-opplugin", billno));
          }
      }
  }

}
