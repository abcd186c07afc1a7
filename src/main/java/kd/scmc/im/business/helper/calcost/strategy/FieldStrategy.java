package kd.scmc.im.business.helper.calcost.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Which fields of a bill the unit-cost configuration offers in its field tree.
 */
public interface FieldStrategy {

    List<IDataEntityProperty> getFields(MainEntityType billType);
}
