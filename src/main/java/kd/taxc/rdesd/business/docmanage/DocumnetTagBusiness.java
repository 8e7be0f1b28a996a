/*
 * Looks up the document tag base data that is enabled (enable = "1") and visible to the given org
 * through the platform's base-data helper, returning only the id field.
 */
package kd.taxc.rdesd.business.docmanage;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class DocumnetTagBusiness {

	/**
	 * 获取文档标签单据
	 */
	public static DynamicObjectCollection getDocTagDocMange(Long orgId) {
		// 查找所有启用的文档标签
		QFilter fetchItemsFilter = new QFilter("enable", "=", "1");
		return BaseDataServiceHelper.queryBaseData("rdesd_document_tag", orgId, fetchItemsFilter, "id");
	}
}
