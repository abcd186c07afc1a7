package kd.scmc.im.business.helper;

/**
 * Builds the data of a tail-difference (measure deviation) adjustment bill from the form's custom parameters.
 */
public interface TailDiffAdjust {

    void dealMeasureDeviAdjust();
}
