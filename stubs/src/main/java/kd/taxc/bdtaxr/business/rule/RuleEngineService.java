// Small working replacement for the tax-base module's rule engine: one run gives one fetch result.
package kd.taxc.bdtaxr.business.rule;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

public interface RuleEngineService {
    RuleFetchMainDto calculate(RuleEngineParamDto paramDto);
}
