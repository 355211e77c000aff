// Stand-in for the platform's write-back plugin: the events of a write-back rule, called by kd.bos.stub.WriteBack
// when a bill whose metadata names the rule is saved or deleted.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

public abstract class AbstractWriteBackPlugIn {
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
    }
}
