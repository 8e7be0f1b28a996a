/*
 * Loads rdesd_yfjj_docmanage records in three ways: a single record by id with only id, url and
 * docname; many records by an id list with every field; and many records whose docname is in the
 * given list and whose linked sbxmxx number equals the given code.
 */
package kd.taxc.rdesd.business.docmanage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;

/**
 * 获取研发加计打上标签的文档管理
 */
public class YfjjDocManageBusiness {
	//rdesd_yfjj_docmanage
	
	/**
	 * getYfjjDocMange  
	 * 获取文档标签单据
	 */  
	public static DynamicObject getYfjjDocMange(Object primaryKeyValue) {
		// The id is typed as Object and passed to an "in" filter, so either a single id value or a
		// collection fits.
		return BusinessDataServiceHelper.loadSingle(
				"rdesd_yfjj_docmanage",
				"id,url,docname",
				new QFilter[] { new QFilter("id", "in", primaryKeyValue) });
	}
	
	/**
	 * getYfjjDocMange  
	 * 获取文档标签单据
	 */  
	public static DynamicObject[] getYfjjDocMange(List<Long> idsList) {
		return BusinessDataServiceHelper.load(
				"rdesd_yfjj_docmanage",
				MetadataUtil.getAllSubFieldString("rdesd_yfjj_docmanage"),
				new QFilter[] { new QFilter("id", "in", idsList) });
	}
	
	/**
	 * getYfjjDocMangeByFilter  
	 * 获取文档标签单据 根据标签名称和申报项目编码
	 */  
	public static DynamicObject[] getYfjjDocMangeByFilter(List<String> name ,String number) {
		return BusinessDataServiceHelper.load(
				"rdesd_yfjj_docmanage",
				MetadataUtil.getAllSubFieldString("rdesd_yfjj_docmanage"),
				new QFilter[] { new QFilter("docname", "in", name),new QFilter("sbxmxx.number", "=", number),
				});
	}
	
}
