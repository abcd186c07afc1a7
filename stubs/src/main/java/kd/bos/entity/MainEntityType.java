// Stand-in for the host platform: the type of a form's main entity, read from its metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private String displayName;
    private String mainOrg;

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

    /** A copy holding the same properties, to which a form adds its run-time fields. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName(), getTable());
        copy.getProperties().addAll(getProperties());
        copy.mainOrg = mainOrg;
        return copy;
    }

    /** The app the entity belongs to: the prefix of its id (im for im_purinbill). */
    public String getAppId() {
        return getName().split("_")[0];
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) super.getProperty(name);
    }

    public void addProperty(DynamicProperty property) {
        registerSimpleProperty(property);
    }

    public void registerComplexProperty(DynamicProperty property) {
        registerSimpleProperty(property);
    }

    /** Every field of the head, its entries and sub-entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            all.putAll(t.getFields());
        }
        return all;
    }

    /** The field holding the org that owns the data: the metadata's "mainOrg", else "org" where the entity has one. */
    public String getMainOrg() {
        return mainOrg != null ? mainOrg : getProperty("org") == null ? null : "org";
    }

    /** Stand-in only: set from the metadata. */
    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
