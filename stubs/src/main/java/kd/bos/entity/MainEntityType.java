// Stand-in for the host platform: the type of a form's main entity, read from its metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table) {
        super(name, table, "fid");
    }

    /** The field holding the org that owns the data: "org" where the entity has one. */
    public String getMainOrg() {
        return getProperty("org") == null ? null : "org";
    }
}
