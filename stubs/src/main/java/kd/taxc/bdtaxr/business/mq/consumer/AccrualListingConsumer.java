// Small working replacement for the tax-base module's accrual-listing consumer; callers only name its class.
package kd.taxc.bdtaxr.business.mq.consumer;

public class AccrualListingConsumer {
}
