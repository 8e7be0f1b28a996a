package kd.taxc.rdesd.common.util;

import kd.bos.algo.Row;

/**
 * Being a single-method interface, a lambda can supply the row mapping.
 */
@FunctionalInterface
public interface RdesdWxFtMapInterface {
	/**
	 * Maps one row of the not-allocated detail to the report columns, or null to skip it.
	 */
	Object[] cal(Row row);
}
