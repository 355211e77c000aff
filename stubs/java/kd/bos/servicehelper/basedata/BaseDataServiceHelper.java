// Stand-in for the platform's base-data service: unit conversions from the store's bd_measureunitconv base data.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {
    /** the material's conversion from the source unit to the target unit (numerator, denominator), or null */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        List<DynamicObject> convs = Store.get().select("bd_measureunitconv", filter.toArray());
        return convs.isEmpty() ? null : convs.get(0);
    }
}
