package kd.scmc.im.business.helper.linetype;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * The line types a business type allows and its default one.
 */
public class LineTypeParam {

    private final Set<Long> lineTypeIds = new LinkedHashSet<>();
    private Long deafaultLineType;

    public Set<Long> getLineTypeIds() {
        return lineTypeIds;
    }

    /** The filter of the allowed line types: its value is a list of their ids that the caller may change. */
    public QFilter[] getLineTypeQf() {
        return new QFilter[] {new QFilter("id", "in", new ArrayList<>(lineTypeIds))};
    }

    public boolean isDeafaultEnable() {
        return deafaultLineType != null;
    }

    public Long getDeafaultLineType() {
        return deafaultLineType;
    }

    public void setDeafaultLineType(Long deafaultLineType) {
        this.deafaultLineType = deafaultLineType;
    }
}
