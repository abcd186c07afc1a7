// Stand-in for the host platform: the layout metadata of a tab page.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.control.ControlAp;

public class TabPageAp extends ControlAp {
}
