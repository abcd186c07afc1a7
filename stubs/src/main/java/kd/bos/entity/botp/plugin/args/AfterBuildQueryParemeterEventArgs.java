// Stand-in for the host platform: convert event args naming extra source fields to read.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
