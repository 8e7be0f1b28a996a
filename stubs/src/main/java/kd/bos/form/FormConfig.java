// Stand-in for the host platform's form configuration.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private String appId;
    private LocaleString caption;

    public FormConfig(String appId, String caption) {
        this.appId = appId;
        this.caption = new LocaleString(caption);
    }

    public String getAppId() { return appId; }
    public LocaleString getCaption() { return caption; }
}
