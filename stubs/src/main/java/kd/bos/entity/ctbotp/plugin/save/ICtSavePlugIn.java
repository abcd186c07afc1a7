// Stand-in for the host platform: a plug-in of the cross-org save, told before the generated bills are saved.
package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

public interface ICtSavePlugIn {

    default void beforeSave(BeforeSaveEventArgs e) {
    }
}
