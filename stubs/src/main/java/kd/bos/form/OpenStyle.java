// Stand-in for the host platform: how and where a form opens.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    private String targetKey;
    private kd.bos.form.StyleCss inlineStyleCss;

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public kd.bos.form.StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(kd.bos.form.StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setClientShowType(ShowType showType) {
        this.showType = showType;
    }
}
