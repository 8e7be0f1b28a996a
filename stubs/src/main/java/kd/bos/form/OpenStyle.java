// Stand-in for the host platform's form open style.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) { this.showType = showType; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}
