// Small working replacement for the tax-base module's rule calculation: runs every registered engine.
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

public abstract class AbstractRuleCalculateService {
    protected abstract List<RuleEngineService> registerRuleEngineService();

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto paramDto) {
        List<RuleFetchMainDto> result = new ArrayList<>();
        List<RuleEngineService> engines = registerRuleEngineService();
        if (engines != null) {
            for (RuleEngineService engine : engines) {
                result.add(engine.calculate(paramDto));
            }
        }
        return result;
    }
}
