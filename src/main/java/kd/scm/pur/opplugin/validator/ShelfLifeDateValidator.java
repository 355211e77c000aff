/*
 * Checks each bill's material entries against the material's shelf life. A first pass gathers
 * material ids across all bills, and one query loads only the inventory records that have
 * shelf-life management enabled. A second pass reports each row whose due day falls after its
 * production day plus the shelf life. lastDay adds the shelf life in years, months or days. day
 * reduces both dates to calendar days in the system time zone.
 */
package kd.scm.pur.opplugin.validator;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保质期有效性校验：启用保质期管理的物料（物料库存信息 enableshelflifemgr，保质期 shelflife，单位 shelflifeunit：
 * day、month、year），“到期日期”不能晚于“生产日期”加保质期。缺日期的行不校验。
 */
public class ShelfLifeDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> materialIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("materialentry")) {
                materialIds.add(entry.getLong("material_id"));
            }
        }
        Map<Long, DynamicObject> shelfLives = new HashMap<>();
        // A material that appears in several bills is queried once. Materials without enabled
        // management are absent from the map, so their rows are skipped.
        for (DynamicObject info : QueryServiceHelper.query("bd_materialinventoryinfo", "materialid,enableshelflifemgr,shelflife,shelflifeunit",
                new QFilter("materialid", "in", materialIds).and("enableshelflifemgr", "=", true).toArray())) {
            shelfLives.put(info.getLong("materialid"), info);
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection entrys = dataEntity.getDataEntity().getDynamicObjectCollection("materialentry");
            // Row numbers in the messages are 1-based positions within materialentry, and skipped
            // rows are counted too.
            int i = 1;
            for (DynamicObject entry : entrys) {
                DynamicObject shelfLife = shelfLives.get(entry.getLong("material_id"));
                Date prodDate = entry.getDate("proddate");
                Date dueDate = entry.getDate("duedate");
                // A due day equal to the limit passes. With a 30-day shelf life, day D plus 30 is
                // accepted and D plus 31 is reported.
                if (shelfLife != null && prodDate != null && dueDate != null && day(dueDate).isAfter(lastDay(day(prodDate), shelfLife))) {
                    addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行，“到期日期”超出物料保质期。",
                            "ShelfLifeDateValidator_0", "scm-pur-opplugin", new Object[0]), i));
                }
                i++;
            }
        }
    }

    private static LocalDate day(Date date) {
        // Time of day is dropped before comparing, so only the calendar days in the JVM's default
        // zone matter.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** the production day plus the shelf life */
    private static LocalDate lastDay(LocalDate prodDay, DynamicObject shelfLife) {
        int length = shelfLife.getInt("shelflife");
        switch (shelfLife.getString("shelflifeunit")) {
            case "year": return prodDay.plusYears(length);
            case "month": return prodDay.plusMonths(length);
            // Any unit other than year or month counts as days. plusYears and plusMonths clamp to
            // the last valid day of the target month.
            default: return prodDay.plusDays(length);
        }
    }
}
