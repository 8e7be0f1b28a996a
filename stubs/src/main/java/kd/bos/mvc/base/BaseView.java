// Stand-in for the host platform's base form view.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public abstract class BaseView implements IFormView {
}
