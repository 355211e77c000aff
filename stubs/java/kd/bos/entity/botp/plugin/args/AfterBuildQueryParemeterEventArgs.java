// Stand-in for the platform's event after a push has listed the source fields it reads: a plugin adds more.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String fieldKey) {
        if (!srcFields.contains(fieldKey)) {
            srcFields.add(fieldKey);
        }
    }
}
