// Stand-in for the host platform: the plug-ins of a convert rule, in their order.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class PlugInPolicy {

    private final List<CRPlugin> plugins = new ArrayList<>();

    public List<CRPlugin> getPlugins() {
        return plugins;
    }
}
