// Stand-in for the host platform: the type of a form's main entity, read from its metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table) {
        super(name, table, "fid");
    }
}
