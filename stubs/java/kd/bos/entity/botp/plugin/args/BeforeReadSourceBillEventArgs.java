// Stand-in for the platform's arguments before a write-back reads the source bills: the source entity.
package kd.bos.entity.botp.plugin.args;

public class BeforeReadSourceBillEventArgs {
    private final String srcEntityNumber;

    public BeforeReadSourceBillEventArgs(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }
}
