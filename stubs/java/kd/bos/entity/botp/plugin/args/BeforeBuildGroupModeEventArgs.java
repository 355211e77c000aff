// Stand-in for the platform's event before a push groups source rows into target bills (one per source bill).
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
}
