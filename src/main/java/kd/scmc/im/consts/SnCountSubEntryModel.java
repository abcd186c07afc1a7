package kd.scmc.im.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * One serial row of a count bill row: its place, id (null for a new row), serial number, count status ("0" normal,
 * "1" gain, "2" loss), source ("0" counted, "1" added by hand) and the values of extension fields.
 */
public class SnCountSubEntryModel {

    private int entrSeq;
    private int subEntrSeq;
    private Long subEntryId;
    private String sn;
    private String countStatus;
    private String srcType;
    private Map<String, Object> otherProps = new HashMap<>();

    public static SnCountSubEntryModel create() {
        return new SnCountSubEntryModel();
    }

    public int getEntrSeq() {
        return entrSeq;
    }

    public void setEntrSeq(int entrSeq) {
        this.entrSeq = entrSeq;
    }

    public int getSubEntrSeq() {
        return subEntrSeq;
    }

    public void setSubEntrSeq(int subEntrSeq) {
        this.subEntrSeq = subEntrSeq;
    }

    public Long getSubEntryId() {
        return subEntryId;
    }

    public void setSubEntryId(Long subEntryId) {
        this.subEntryId = subEntryId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getCountStatus() {
        return countStatus;
    }

    public void setCountStatus(String countStatus) {
        this.countStatus = countStatus;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public Map<String, Object> getOtherProps() {
        return otherProps;
    }

    public void setOtherProps(Map<String, Object> otherProps) {
        this.otherProps = otherProps;
    }
}
