/*
 * Supplies the rows of a dynamic list from the summary table entries for one organization and tax
 * period. The org id and period bounds come from the request's extended params, and
 * FzzEditUtils.queryHzTable returns the head record with its entries. Each entry becomes one map
 * keyed as rdesd_fzz_hz_entity#field. Errors are logged and rethrown unchecked.
 */
package kd.taxc.rdesd.formplugin.fzzedit.fetchdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class FzzHcDetailFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final Log logger = LogFactory.getLog(FzzHcDetailFetchDataPlugin.class);

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
            String orgdStr = (String) extendParams.get("orgid");
            String skssqz = (String) extendParams.get("skssqz");
            String skssqq = (String) extendParams.get("skssqq");
            // Only the right element, the entry list, is read here; the head record on the left is
            // not used.
            ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgdStr, skssqq, skssqz, true);
            for (DynamicObject hcEntity : hzTable.right) {
                HashMap<String, Object> capitalMap = new HashMap<>();
                // Project number and name are read through the sbxm reference. The remaining keys
                // copy wcqk, zclx and the same thirteen amount columns listed in
                // RdesdHzInitParams.FILEDS.
                capitalMap.put("rdesd_fzz_hz_entity#xmbh", hcEntity.get("sbxm.number"));
                capitalMap.put("rdesd_fzz_hz_entity#xmmc", hcEntity.get("sbxm.name"));
                capitalMap.put("rdesd_fzz_hz_entity#wcqk", hcEntity.get("wcqk"));
                capitalMap.put("rdesd_fzz_hz_entity#zclx", hcEntity.get("zclx"));
                capitalMap.put("rdesd_fzz_hz_entity#jjkc", hcEntity.get("jjkc"));
                capitalMap.put("rdesd_fzz_hz_entity#ryrg", hcEntity.get("ryrg"));
                capitalMap.put("rdesd_fzz_hz_entity#zjtr", hcEntity.get("zjtr"));
                capitalMap.put("rdesd_fzz_hz_entity#zjfy", hcEntity.get("zjfy"));
                capitalMap.put("rdesd_fzz_hz_entity#wxzctx", hcEntity.get("wxzctx"));
                capitalMap.put("rdesd_fzz_hz_entity#xcpsjf", hcEntity.get("xcpsjf"));
                capitalMap.put("rdesd_fzz_hz_entity#qwxxj", hcEntity.get("qwxxj"));
                capitalMap.put("rdesd_fzz_hz_entity#qt", hcEntity.get("qt"));
                capitalMap.put("rdesd_fzz_hz_entity#xeqt", hcEntity.get("xeqt"));
                capitalMap.put("rdesd_fzz_hz_entity#jnjg", hcEntity.get("jnjg"));
                capitalMap.put("rdesd_fzz_hz_entity#jwjg", hcEntity.get("jwjg"));
                capitalMap.put("rdesd_fzz_hz_entity#wtjwjg", hcEntity.get("wtjwjg"));
                capitalMap.put("rdesd_fzz_hz_entity#xehjw", hcEntity.get("xehjw"));
                // Rows keep the order of the entry list, and an empty entry list yields an empty
                // result.
                list.add(capitalMap);
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("加载辅助账数据出现异常:" + exceptionStackTraceMessage);
            // Rethrowing keeps a failed load from looking like an empty list, whereas the dialog
            // plugin only logs its errors.
            throw new RuntimeException(e);
        }
        return list;
    }


}
