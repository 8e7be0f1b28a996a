/*
 * Registers a validator on this operation whose validate body is empty, so it never adds an error
 * and never blocks the operation.
 */
package kd.taxc.rdesd.opplugin.kjjkc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class KjjkcSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator abstractValidator = new Validator();
        e.addValidator(abstractValidator);
    }

    private static class Validator extends AbstractValidator {

        @Override
        public void validate() {
        }
    }
}
