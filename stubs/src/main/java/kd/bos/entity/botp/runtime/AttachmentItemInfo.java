// Stand-in for the host platform: one attachment of a bill's attachment panel (name and file url).
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {

    private String name;
    private String url;

    public AttachmentItemInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
