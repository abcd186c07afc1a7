// Stand-in for the host platform: the margins of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setRight(String right) {
        sides.put("r", right);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    public void setLeft(String left) {
        sides.put("l", left);
    }
}
