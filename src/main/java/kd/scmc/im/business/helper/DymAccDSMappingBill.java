package kd.scmc.im.business.helper;

import java.util.Map;

/**
 * A bill that updates a balance data source, and its map of balance fields to bill field paths.
 */
public class DymAccDSMappingBill {

    private final String srcbill;
    private final Map<String, String> mapping;

    public DymAccDSMappingBill(String srcbill, Map<String, String> mapping) {
        this.srcbill = srcbill;
        this.mapping = mapping;
    }

    public String getSrcbill() {
        return srcbill;
    }

    public Map<String, String> getMapping() {
        return mapping;
    }
}
