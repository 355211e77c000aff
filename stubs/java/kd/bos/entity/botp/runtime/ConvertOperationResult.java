// Stand-in for the platform's result of a push: the report of each source bill, the target bills built, and,
// where they were saved, the save's result.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private OperationResult saveResult;
    private String message = "";

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** true where target bills were built and, where asked, saved */
    public boolean isSuccess() {
        return !targets.isEmpty() && (saveResult == null || saveResult.isSuccess());
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public OperationResult getSaveResult() {
        return saveResult;
    }

    public void setSaveResult(OperationResult saveResult) {
        this.saveResult = saveResult;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** the target bills, their references filled by the provider */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, DynamicObjectType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
