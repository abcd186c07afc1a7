// Stand-in for the host platform: the write-back of an operation is done.
package kd.bos.entity.botp.plugin.args;

public class FinishWriteBackEventArgs {
}
