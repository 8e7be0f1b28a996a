// Stand-in for the host platform's close call-back of a shown form.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private IFormPlugin plugin;
    private String className;
    private String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() { return plugin; }
    public String getControllerClassName() { return className; }
    public String getActionId() { return actionId; }
}
