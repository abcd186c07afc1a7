// Stand-in for the host platform: a plug-in that hears the data a form it showed returns on closing.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
