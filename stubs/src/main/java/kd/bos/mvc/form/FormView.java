// Stand-in for the host platform's form view implementation base.
package kd.bos.mvc.form;

import kd.bos.mvc.base.BaseView;

public abstract class FormView extends BaseView {
}
