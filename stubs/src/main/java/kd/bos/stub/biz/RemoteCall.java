// Stand-in internals: a call that reaches another module's or system's server, which does not run here: the console prints it
// with the command that made it, as "called <service>.<method>(<args>)" (maps with sorted keys).
package kd.bos.stub.biz;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.stub.Console;

final class RemoteCall {

    private RemoteCall() {
    }

    static void note(String service, String method, Object... args) {
        List<String> texts = new ArrayList<>();
        for (Object a : args) {
            texts.add(a instanceof String ? (String) a : JSON.toJSONString(a, SerializerFeature.MapSortField));
        }
        Console.note("called " + service + "." + method + "(" + String.join(", ", texts) + ")");
    }
}
