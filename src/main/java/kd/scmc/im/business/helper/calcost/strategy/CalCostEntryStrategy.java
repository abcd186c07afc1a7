package kd.scmc.im.business.helper.calcost.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

/**
 * The entries of a bill that a unit-cost configuration may take its rows from: the bill's own (first-level) entries.
 */
public class CalCostEntryStrategy {

    public List<IDataEntityProperty> getEntries(MainEntityType billType) {
        List<IDataEntityProperty> entries = new ArrayList<>();
        for (IDataEntityProperty p : billType.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof SubEntryProp)) {
                entries.add(p);
            }
        }
        return entries;
    }
}
