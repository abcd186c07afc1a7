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

    public void setClientShowType(ShowType showType) {
        this.showType = showType;
    }
}
