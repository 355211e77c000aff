// Stand-in for the platform's private operation option: the option a convert plugin gets, with its variables.
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
}
