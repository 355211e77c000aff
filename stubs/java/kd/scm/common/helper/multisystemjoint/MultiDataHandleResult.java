// Stand-in for the integration platform's result of a scene: a JSON message holding isSuccess and errorMsg.
package kd.scm.common.helper.multisystemjoint;

public class MultiDataHandleResult {
    private final String message;

    public MultiDataHandleResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
