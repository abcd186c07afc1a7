package kd.scmc.im.consts;

import java.util.ArrayList;
import java.util.List;

/**
 * What the count bill hands to the serial-number count form (im_invcountsn) and gets back: how it was opened
 * (loadsn, addsn or importsn) and one entry per bill row.
 */
public class SnCountParamModel {

    private String loadType;
    private List<SnCountEntryModel> snEntrys = new ArrayList<>();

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
}
