// Stand-in for the host platform: a convert rule (source, target, field map, plug-ins, linked entries), read from botp/<source>-<target>.json.
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private final PlugInPolicy plugInPolicy = new PlugInPolicy();
    private final LinkEntityPolicy linkEntityPolicy;

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber, LinkEntityPolicy linkEntityPolicy) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.linkEntityPolicy = linkEntityPolicy;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public PlugInPolicy getPlugInPolicy() {
        return plugInPolicy;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }
}
