// Stand-in for the host platform: a plug-in named by a convert rule.
package kd.bos.entity.botp;

public class CRPlugin {

    private final String className;

    public CRPlugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
