/*
 * Rule calculation service whose engine list holds exactly one entry, a new
 * RdesdDraftEngineServiceImpl created on each call.
 */
package kd.taxc.rdesd.business.rule;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;

public class RdesdDraftCalculateServiceImpl extends AbstractRuleCalculateService {


    @Override
    protected List<RuleEngineService> registerRuleEngineService() {
        List<RuleEngineService> list = new ArrayList<RuleEngineService>();
        list.add(new RdesdDraftEngineServiceImpl());
        return list;
    }
}
