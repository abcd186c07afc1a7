// Stand-in for the base-data module's lot code rule part: its order, separator, type, value and whether it counts in the serial.
package kd.bd.sbd.business.pojo;

import kd.bd.sbd.enums.LotCodeItemTypeEnum;

public class LotCodeRuleEntryInfo {

    private final int seq;
    private final String splitsign;
    private final LotCodeItemTypeEnum propType;
    private String propValue;
    private final boolean numAccord;

    public LotCodeRuleEntryInfo(int seq, String splitsign, LotCodeItemTypeEnum propType, String propValue, boolean numAccord) {
        this.seq = seq;
        this.splitsign = splitsign;
        this.propType = propType;
        this.propValue = propValue;
        this.numAccord = numAccord;
    }

    public int getSeq() {
        return seq;
    }

    public String getSplitsign() {
        return splitsign;
    }

    public LotCodeItemTypeEnum getPropType() {
        return propType;
    }

    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }

    public boolean isNumAccord() {
        return numAccord;
    }
}
