/*
 * Queries rdesd_draft_main by bill number, either to check whether a record exists or to fetch the
 * id of one match.
 */
package kd.taxc.rdesd.business.draftmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DraftMainDao {
	public static final String entityName = "rdesd_draft_main";

	/**
	 * 根据单据标识判断数据存在与否
	 */
	public static Boolean existsData(String billNo) {
		return existsData(new QFilter[]{new QFilter("billno", "=", billNo)});
	}

	public static Long queryDataIdByBillNo(String billNo){
		DynamicObject object = QueryServiceHelper.queryOne(entityName, "id",
				new QFilter[]{new QFilter("billno", "=", billNo)});
		// A missing record yields 0L rather than null, so callers test for zero.
		if(object == null){
			return 0L;
		}
		return object.getLong("id");
	}

	/**
	 * 判断数据是否存在
	 */
	public static Boolean existsData(QFilter[] filters) {
		return QueryServiceHelper.exists(entityName, filters);
	}


}
