// Stand-in for the platform's arguments before a write-back saves the source bills: the bills it will save.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeSaveSourceBillEventArgs {
    private final DynamicObject[] srcDataEntities;

    public BeforeSaveSourceBillEventArgs(DynamicObject[] srcDataEntities) {
        this.srcDataEntities = srcDataEntities;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
