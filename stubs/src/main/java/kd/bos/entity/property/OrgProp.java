// Stand-in for the host platform: a field that refers to an org of the given org function.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
