package kd.scmc.im.enums;

/**
 * The kinds of inventory-plan initialization data (im_invplaninit.inittype, by name).
 */
public enum InitContextEnum {
    AlgoModule;

    /** The kind of that name; null for a name that is none. */
    public static InitContextEnum fromName(String name) {
        for (InitContextEnum e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
