// Stand-in for the host platform: the channel to the client that shows a form.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
