// Stand-in for the host platform: an existing object is being loaded into a form's model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
