/*
 * Single-method callback: cal gets a query row, a new DynamicObject, cost-name and org-id maps and
 * a map of BigDecimal lists, and returns an Object array.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

@FunctionalInterface
public interface RdesdFtMapInterface {
	Object[] cal(Row row, DynamicObject newDyo, Map<Long, String> costIdNameMap,
				 Map<Long, Long> orgIdMap, Map<Long, List<BigDecimal>> lastPeriodFytCostYftMap);
}
