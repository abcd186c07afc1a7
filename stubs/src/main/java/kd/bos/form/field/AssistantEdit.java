// Stand-in for the host platform: the editor of an assistant-data field.
package kd.bos.form.field;

public class AssistantEdit extends BasedataEdit {
}
