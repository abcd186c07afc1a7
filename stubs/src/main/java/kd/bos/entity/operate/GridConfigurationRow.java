// Stand-in for the host platform: one column of a saved grid layout: field, caption, width, hidden, frozen, alignment.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {

    private String fieldKey;
    private LocaleString fieldName;
    private int colWidth;
    private boolean freeze;
    private boolean hide;
    private String textAlign;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
