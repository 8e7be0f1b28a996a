// Small working replacement for the tax-base module's job-progress click handler (the job runs to its end here, so a click has nothing to do).
package kd.taxc.bdtaxr.common.taxdeclare.draft;

public class CalcTaskClick {
}
