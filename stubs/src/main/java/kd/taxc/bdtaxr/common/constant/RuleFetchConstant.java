// Small working replacement for the tax-base module's rule-fetch constants (none are read by the callers).
package kd.taxc.bdtaxr.common.constant;

public interface RuleFetchConstant {
}
