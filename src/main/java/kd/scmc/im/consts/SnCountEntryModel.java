/*
 * A mutable holder for one count bill row, made by create() and filled through setters, carried in
 * SnCountParamModel's entry list. Its two serial lists start empty, so the adders work at once; a
 * setter replaces a list, and the getters return the live lists, so changes made through them
 * change the model.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One count bill row in the serial-number count: its ids, whether its material is serial-managed, its base quantity
 * limit, its dimensions, and its serial rows split into counted (src) and added (new) ones.
 */
public class SnCountEntryModel {

    /**
     * A primitive, so an unset row id reads 0.
     */
    private long entryId;
    /**
     * Row position; 0 until set.
     */
    private int seq;
    private boolean enableSn;
    /**
     * Starts at zero rather than null, so the quantity can be used before any setter runs;
     * setBaseQty(null) still stores null.
     */
    private BigDecimal baseQty = BigDecimal.ZERO;
    /**
     * The dimension ids are boxed, so an unset dimension is null, not 0.
     */
    private Long material;
    private Long auxpty;
    private Long warehouse;
    private Long location;
    private String lotNum;
    /**
     * Counted serial rows, kept apart from the rows added in newSnSubEntrys.
     */
    private List<SnCountSubEntryModel> srcSnSubEntrys = new ArrayList<>();
    private List<SnCountSubEntryModel> newSnSubEntrys = new ArrayList<>();

    /**
     * Gives the same result as the public no-argument constructor; every field keeps its default.
     */
    public static SnCountEntryModel create() {
        return new SnCountEntryModel();
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isEnableSn() {
        return enableSn;
    }

    public void setEnableSn(boolean enableSn) {
        this.enableSn = enableSn;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public Long getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Long warehouse) {
        this.warehouse = warehouse;
    }

    public Long getLocation() {
        return location;
    }

    public void setLocation(Long location) {
        this.location = location;
    }

    public String getLotNum() {
        return lotNum;
    }

    public void setLotNum(String lotNum) {
        this.lotNum = lotNum;
    }

    public List<SnCountSubEntryModel> getSrcSnSubEntrys() {
        return srcSnSubEntrys;
    }

    /**
     * Replaces the list; passing null makes later addSrcSnSubEntry calls throw
     * NullPointerException.
     */
    public void setSrcSnSubEntrys(List<SnCountSubEntryModel> srcSnSubEntrys) {
        this.srcSnSubEntrys = srcSnSubEntrys;
    }

    public List<SnCountSubEntryModel> getNewSnSubEntrys() {
        return newSnSubEntrys;
    }

    public void setNewSnSubEntrys(List<SnCountSubEntryModel> newSnSubEntrys) {
        this.newSnSubEntrys = newSnSubEntrys;
    }

    /**
     * Appends with no check for a duplicate serial number or a matching entrSeq.
     */
    public void addSrcSnSubEntry(SnCountSubEntryModel subEntry) {
        srcSnSubEntrys.add(subEntry);
    }

    public void addNewSnSubEntry(SnCountSubEntryModel subEntry) {
        newSnSubEntrys.add(subEntry);
    }
}
