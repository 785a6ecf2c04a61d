// Stand-in for the host's open style of a form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;

    /** The container control the form opens in, for ShowType.InContainer. */
    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
