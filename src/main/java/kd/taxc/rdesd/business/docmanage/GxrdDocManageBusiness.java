/*
 * Loads rdesd_gxrd_docmanage records in three ways: a single record by id with only id, url and
 * docname; many records by an id list with every field; and many records that match a set of
 * document names, one org and one year, again with every field.
 */
package kd.taxc.rdesd.business.docmanage;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;

/**
 * 获取高新认定打上标签的文档管理
 */
public class GxrdDocManageBusiness {
	//rdesd_gxrd_docmanage
	
	/**
	 * getGxrdDocMange  
	 * 获取文档标签单据
	 */  
	public static DynamicObject getGxrdDocMange(Long primaryKeyValue) {
		return BusinessDataServiceHelper.loadSingle(
				"rdesd_gxrd_docmanage",
				"id,url,docname",
				new QFilter[] { new QFilter("id", "in", primaryKeyValue) });
	}
	
	/**
	 * getGxrdDocMange  
	 * 获取文档标签单据
	 */  
	public static DynamicObject[] getGxrdDocMange(List<Long> idsList) {
		return BusinessDataServiceHelper.load(
				"rdesd_gxrd_docmanage",
				MetadataUtil.getAllSubFieldString("rdesd_gxrd_docmanage"),
				new QFilter[] { new QFilter("id", "in", idsList) });
	}
	
	/**
	 * getGxrdDocMangeByFilter  
	 * 获取文档标签单据 根据标签名称、组织和年度
	 */  
	public static DynamicObject[] getGxrdDocMangeByFilter(List<String> name ,Long id ,Date year) {
		// All three conditions must hold; year is compared by equality with the given Date, so it
		// has to match the stored value exactly.
		return BusinessDataServiceHelper.load(
				"rdesd_gxrd_docmanage",
				MetadataUtil.getAllSubFieldString("rdesd_gxrd_docmanage"),
				new QFilter[] { new QFilter("docname", "in", name),new QFilter("orgfield.id", "=", id),
						new QFilter("year", "=", year)
				});
	}
	
}
