// Stand-in for the host platform: a property (field or entry) of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
