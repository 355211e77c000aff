// Stand-in for the platform's arguments of an operation plugin's initialize: the operation's key.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
    private final String operationKey;

    public InitOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
