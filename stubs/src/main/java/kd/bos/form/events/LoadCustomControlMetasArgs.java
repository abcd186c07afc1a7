// Stand-in for the host platform: a form's layout is loading; plug-ins add control metadata (maps) to its containers.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class LoadCustomControlMetasArgs extends EventObject {

    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(FormShowParameter source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
