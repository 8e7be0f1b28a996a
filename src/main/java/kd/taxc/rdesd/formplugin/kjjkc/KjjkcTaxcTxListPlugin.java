/*
 * Sets up a list page that limits the tax organization filter to organizations the current user
 * has permission for. When the filter panel is built, the "taxcorg.number" filter defaults to the
 * current organization if the user may use it, and otherwise to the first permitted one. The
 * organization picker for "taxcorg.id" only offers the same permitted ids. The "donothingsync"
 * operation opens the import form as a modal child, and closing that child reloads the list.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

public class KjjkcTaxcTxListPlugin extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[] { "toolbarap" });

	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumnList) {
			String fieldName = filterColumn.getFieldName();

			if ("taxcorg.number".equals(fieldName)) {
				// Permitted tax organization ids for the current user are fetched again for each
				// column that matches, so the default follows the latest permissions.
				List<Long> orgList = RdesdTaxOrgCommonBusiness
						.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
				CommonFilterColumn column = (CommonFilterColumn) filterColumn;
				// If the user has no permitted organization, no default is set and the filter
				// opens with no value.
				if(CollectionUtils.isNotEmpty(orgList)) {
					// The current organization wins only when it is in the permitted list;
					// otherwise the first id in the returned order is used.
					if (orgList.contains(RequestContext.get().getOrgId())) {
						// 当前组织有权限时默认选中当前组织
						column.setDefaultValues(new Object[]{String.valueOf(RequestContext.get().getOrgId())});
					} else {
						column.setDefaultValues(new Object[]{orgList.get(0).toString()});
					}
				}
				

			}

		}

	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// The picker is restricted on the "taxcorg.id" field, while the default value above is set
		// on "taxcorg.number".
		if ("taxcorg.id".equals(args.getFieldName())) {
			List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());

			// An "in" filter with the permitted ids hides every organization outside the user's
			// permissions. It is added before calling super so the base handling sees it.
			args.getCustomQFilters().add(new QFilter("id", "in", orgList));

		}
		super.filterContainerBeforeF7Select(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Only the "donothingsync" operation key opens the import page; every other operation
		// passes through with no effect.
		if (StringUtils.isNotEmpty(operateKey) && StringUtils.equals("donothingsync", operateKey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("rdesd_importdata");
			showParameter.setParentPageId(this.getView().getPageId());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// This plugin is registered as the close callback, so closedCallBack runs when the
			// import dialog closes.
			CloseCallBack closeCallBack = new CloseCallBack(this, "rdesd_kjjkccost");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}

	}

	/**
	 * The action id is not checked, so any child form closed with this plugin as callback reloads
	 * the grid. This is how freshly imported rows appear.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		BillList billlist = this.getView().getControl("billlistap");
		billlist.refresh();

	}

}
