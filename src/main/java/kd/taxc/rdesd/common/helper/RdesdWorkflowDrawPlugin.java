/*
 * After the bill's data loads, replays a click on the viewdetails control; the click handler then
 * opens rdesd_fzz_create inside the current form, passing the bill's tax organisation and period
 * as custom parameters.
 */
package kd.taxc.rdesd.common.helper;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.form.IFormController;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang.reflect.MethodUtils;

public class RdesdWorkflowDrawPlugin extends AbstractBillPlugIn {
	private static Log LOGGER = LogFactory.getLog(RdesdWorkflowDrawPlugin.class);
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[]{"viewdetails"});
	}
	@Override
	public void click(EventObject evt) {
		Control c = (Control)evt.getSource();
		if("viewdetails".equals(c.getKey())) {
			//返回到明细
			Map<String, Object> customParams = new HashMap(4);
			// taxorg must be filled; a null organisation throws a NullPointerException here before
			// any form opens.
			DynamicObject org=(DynamicObject) getModel().getValue("taxorg");
			customParams.put("orgid",org.getString("id"));
			customParams.put("orgname",org.getString("name"));
			Date skssqq = (Date)getModel().getValue("startdate");
			Date skssqz = (Date)getModel().getValue("enddate");
			// Dates go to the target form as yyyy-MM-dd strings; checkisopenbyworkflow is put as a
			// Boolean while the other flags are strings.
			String start=DateUtils.format(skssqq, "yyyy-MM-dd");
			String end=DateUtils.format(skssqz, "yyyy-MM-dd");
			customParams.put("skssqq", start);
			customParams.put("skssqz", end);
			customParams.put("refresh","false");
			customParams.put("checkisopenbyworkflow",true);
			customParams.put("isHyperLinkClick","Y");
			FormShowParameter param = new FormShowParameter();
			param.setFormId("rdesd_fzz_create");
			param.setCustomParams(customParams);
			param.getOpenStyle().setShowType(ShowType.InCurrentForm);
			getView().showForm(param);
		}
	}
	@Override
	public void afterLoadData(EventObject e) {
		// 加载后模拟点击“viewdetails”
		String methodCall = "[{\"key\":\"viewdetails\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
		List<Map<String,Object>> params = (List<Map<String,Object>>)SerializationUtils.fromJsonString(methodCall, List.class);
		invokeOperation(this.getView(),params);
	}
	/**
	 * Each entry posts its postData to the form controller, then invokes the named method by
	 * reflection on the controller when key is blank, or on the control with that key otherwise; a
	 * missing control is skipped.
	 */
	private   void invokeOperation(IFormView view, List<Map<String, Object>> params) {
		IFormController srv = (IFormController)view.getService(IFormController.class);
		for (Map<String,Object> param : params) {
			String key = (String)param.get("key");
			String methodName = (String)param.get("methodName");
			Object _args = param.get("args");
			Object post = param.get("postData");
			Object[] args = ((List)_args).toArray();
			List<Map<String,Object>> postData = (List)post;
			srv.postData(postData);
			try {
				if (StringUtils.isBlank(key)) {
					MethodUtils.invokeMethod(srv, methodName, args);
				} else {
					// Registers listeners first so the viewdetails click listener added in
					// registerListener is in place when the control's click runs.
					srv.registerListener();
					Object ctl = view.getControl(key);
					if (ctl != null) {
						MethodUtils.invokeMethod(ctl, methodName, args);
					}
				}
			} catch (Exception e) {
				// Failures are only logged and the loop continues, so a failed replay leaves the
				// loaded bill shown with no error raised.
				LOGGER.error(e);
			}
		}
	}
}
