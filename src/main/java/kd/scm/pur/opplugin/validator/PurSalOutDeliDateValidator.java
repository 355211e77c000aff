/*
 * Rejects a bill whose expected arrival date delidate falls on an earlier calendar day than its
 * billdate, raising a fatal error; bills missing either date pass.
 */
package kd.scm.pur.opplugin.validator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验预计到货日期不早于业务日期
 */
public final class PurSalOutDeliDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Date billDate = dataEntity.getDate("billdate");
            Date deliDate = dataEntity.getDate("delidate");
            if (billDate != null && deliDate != null) {
                // Both dates are cut to calendar days in the server's default zone, so only the
                // day counts: a bill dated 10:00 with an arrival at 08:00 the same day passes.
                LocalDate localBillDate =
                    billDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate localDeliDate =
                    deliDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                if (localBillDate.isAfter(localDeliDate)) {
                    this.addFatalErrorMessage(extendedDataEntity, ResManager
                        .loadKDString("“预计到货日期”须晚于或等于“业务日期”。", "PurSalOutDeliDateValidator_0",
                            "scm-pur-opplugin"));
                }
            }

        }
    }

    @Override
    public Set<String> preparePropertys() {
        // Both dates are added to the loaded fields so validate can read them.
        Set<String> propertys = super.preparePropertys();
        propertys.add("billdate");
        propertys.add("delidate");
        return propertys;
    }
}
