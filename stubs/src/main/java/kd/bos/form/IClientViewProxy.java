// Stand-in for the host platform: sends actions to the client and reads or writes its local storage.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
    void addAction(String action, Object param);

    void setClientLocalStorage(String key, String value);

    /** Asks the client for the stored value; it answers through the form's clientCallBack, param "actonResult". */
    void getClientLocalStorage(String key);
}
