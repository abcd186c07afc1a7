// Stand-in for the host platform: a bill was imported; carries the imported source data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    private final Map<String, Object> option = new java.util.HashMap<>();

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** The import's options, e.g. importtype (new / update). */
    public Map<String, Object> getOption() {
        return option;
    }
}
