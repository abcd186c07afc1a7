// Stand-in for the host platform: data was imported into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
