// Stand-in for the host platform: the client channel of a form; a control method called on the client is remembered as the control's state.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.stub.View;

public abstract class ClientViewProxy implements IClientViewProxy {

    private final View view;

    protected ClientViewProxy(View view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.setState(key, methodName, Arrays.toString(args));
    }
}
