// Stand-in for the host platform: the client answers a request of the form (such as reading its local storage).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class ClientCallBackEvent extends EventObject {

    private final Map<String, Object> param;

    public ClientCallBackEvent(Object source, Map<String, Object> param) {
        super(source);
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
