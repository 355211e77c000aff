// Stand-in for the platform's extended data entity: a bill under operation, with its place in the batch;
// for an entry-row operation, one selected row (rowIndex) of that bill.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return bill().getPkValue();
    }

    public String getBillNo() {
        return bill().containsProperty("billno") ? bill().getString("billno") : "";
    }

    /** the bill itself, or the bill that holds this entry row */
    private DynamicObject bill() {
        return dataEntity.getParent() == null ? dataEntity : dataEntity.getParent();
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
