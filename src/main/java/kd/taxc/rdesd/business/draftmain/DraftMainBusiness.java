/*
 * Thin entry point that passes a bill number through to DraftMainDao for an existence check or an
 * id lookup.
 */
package kd.taxc.rdesd.business.draftmain;

/**
 * 获取小草稿单据
 */
public class DraftMainBusiness {
	/**
	 * 根据单据标识判断数据存在与否
	 */
	public static Boolean existsDataWithBillNo(String queryParams) {
		return DraftMainDao.existsData(queryParams);
	}
	
	
	public static Long getDataIdByBillNo(String queryParams) {
		return DraftMainDao.queryDataIdByBillNo(queryParams);
	}
}
