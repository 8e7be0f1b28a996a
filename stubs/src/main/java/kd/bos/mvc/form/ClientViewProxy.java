// Stand-in for the host platform's client view proxy implementation.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> invokedMethods = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(key);
        call.add(methodName);
        call.addAll(Arrays.asList(args));
        invokedMethods.add(call.toArray());
    }
}
