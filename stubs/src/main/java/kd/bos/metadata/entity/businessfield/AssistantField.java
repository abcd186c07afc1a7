// Stand-in for the host platform: the metadata of an assistant-data field of one assistant type.
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {

    public AssistantField() {
        super("assistant");
    }

    public void setAsstTypeId(String asstTypeId) {
        props.put("asstTypeId", asstTypeId);
    }
}
