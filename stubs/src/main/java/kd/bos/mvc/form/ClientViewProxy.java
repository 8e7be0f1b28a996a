// Stand-in for the host platform's client view proxy implementation.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
    }
}
