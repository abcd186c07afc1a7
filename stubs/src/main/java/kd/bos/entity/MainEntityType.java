// Stand-in for the host platform: the type of a form's main entity, read from its metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {

    private String displayName;

    public MainEntityType(String name, String table) {
        super(name, table, "fid");
    }

    /** The entity's name as users see it (the metadata's "name", else its id). */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    /** Stand-in only: set from the metadata. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The field holding the org that owns the data: "org" where the entity has one. */
    public String getMainOrg() {
        return getProperty("org") == null ? null : "org";
    }
}
