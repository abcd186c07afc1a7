// Stand-in for the host platform: a field that refers to assistant data (bos_assistantdata_detail) of one type.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    private String asstTypeId;

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
