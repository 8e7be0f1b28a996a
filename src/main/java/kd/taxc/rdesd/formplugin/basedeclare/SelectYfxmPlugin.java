/*
 * Drives a picker form for the "yfxmxx" field: registerListener routes both the F7 lookup on that
 * field and the "btnok" button to this plugin. When the lookup opens, beforeF7Select limits
 * "bd_project" records to the organisation given in the form's "orgid" custom parameter. When
 * "btnok" is clicked, beforeClick hands the picked record back to the parent view under the key
 * "yfxmxx" and closes the form.
 */
package kd.taxc.rdesd.formplugin.basedeclare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SelectYfxmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit yfxmEdit = getControl("yfxmxx");
        yfxmEdit.addBeforeF7SelectListener(this);
        // 监听确定事件
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();

        // 过滤基础项目
        if ("yfxmxx".equalsIgnoreCase(key)) {
            // The opener must pass "orgid" as a numeric string; Long.parseLong throws
            // NumberFormatException on null or non-digit text, so the lookup cannot open.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 组织
            String orgId = (String) customParams.get("orgid");
            // 项目按组织过滤
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_project", Long.parseLong(orgId));
            // The filter is only added for the "yfxmxx" field; other F7 fields open
            // unfiltered.
            evt.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Button) evt.getSource()).getKey();

        Map<String, DynamicObject> hashMap = new HashMap<>();
        // A click on any other button key leaves the map unused and the form open.
        if ("btnok".equals(key)) {
            hashMap.put("yfxmxx", this.getModel().getDataEntity(true).getDynamicObject("yfxmxx"));
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }
    }
}
