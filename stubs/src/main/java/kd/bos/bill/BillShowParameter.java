// Stand-in for the host platform: opens a bill form, on the stored bill of the given id.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
