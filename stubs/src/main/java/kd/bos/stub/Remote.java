// Stand-in internals: calls that reach another module's or system's server, which does not run here; each is recorded and the
// console prints it after the command that made it ("called <service>.<method>(<args>)").
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Remote {

    private static final List<String> CALLS = new ArrayList<>();

    private Remote() {
    }

    public static synchronized void called(String service, String method, Object... args) {
        List<String> texts = new ArrayList<>();
        Arrays.stream(args).forEach(a -> texts.add(a instanceof String ? (String) a : JSON.toJSONString(a, SerializerFeature.MapSortField)));
        CALLS.add("called " + service + "." + method + "(" + String.join(", ", texts) + ")");
    }

    /** The calls recorded since the last take. */
    public static synchronized List<String> take() {
        List<String> calls = new ArrayList<>(CALLS);
        CALLS.clear();
        return calls;
    }
}
