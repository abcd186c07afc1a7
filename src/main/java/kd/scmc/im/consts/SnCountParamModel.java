package kd.scmc.im.consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the count bill hands to the serial-number count form (im_invcountsn) and gets back: how it was opened
 * (loadsn, addsn or importsn) and one entry per bill row.
 */
public class SnCountParamModel {

    private String loadType;
    private List<SnCountEntryModel> snEntrys = new ArrayList<>();

    private Map<Long, String> srcSubCountStatusMap = new HashMap<>();

    public static SnCountParamModel create() {
        return new SnCountParamModel();
    }

    public String getLoadType() {
        return loadType;
    }

    public void setLoadType(String loadType) {
        this.loadType = loadType;
    }

    public List<SnCountEntryModel> getSnEntrys() {
        return snEntrys;
    }

    public void setSnEntrys(List<SnCountEntryModel> snEntrys) {
        this.snEntrys = snEntrys;
    }

    /** The original count status of each counted serial row, by sub-entry id. */
    public Map<Long, String> getSrcSubCountStatusMap() {
        return srcSubCountStatusMap;
    }

    public void setSrcSubCountStatusMap(Map<Long, String> srcSubCountStatusMap) {
        this.srcSubCountStatusMap = srcSubCountStatusMap;
    }

    public void addSrcSubCountStatus(Long subEntryId, String status) {
        srcSubCountStatusMap.put(subEntryId, status);
    }
}
