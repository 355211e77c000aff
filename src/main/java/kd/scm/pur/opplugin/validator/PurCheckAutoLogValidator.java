/*
 * Checks a retry of automated statement processing. The retry must cover exactly one record, and
 * that record must not already be marked successful. Both failures are reported on the first
 * entity.
 */
package kd.scm.pur.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 对账单自动化重试操作校验
 */
public class PurCheckAutoLogValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // With no entities there is nothing to check, and entities[0] below would fail.
        if (entities == null || entities.length == 0) {
            return;
        }

        // 只能重试一个
        if (entities.length > 1) {
            // The error is attached to the first entity only, and validation goes on.
            addErrorMessage(entities[0],
                    ResManager.loadKDString("每次只能重试一个。", "PurCheckAutoLogValidator_0", "scm-pur-opplugin",
                            new Object[0]));
        }

        // Only the first entity's success flag is checked, even when more were selected.
        DynamicObject dataEntity = entities[0].getDataEntity();
        String successflag = dataEntity.getString("successflag");
        // 只有失败才需要重试
        if ("1".equals(successflag)) {
            addErrorMessage(entities[0],
                    ResManager.loadKDString("只有失败才需要重试。", "PurCheckAutoLogValidator_1", "scm-pur-opplugin",
                            new Object[0]));
        }
    }

}
