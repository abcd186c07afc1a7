// Stand-in for the host platform: base of a convert (push) plug-in; every event does nothing by default.
package kd.bos.entity.botp.plugin;

public abstract class AbstractConvertPlugIn {
}
