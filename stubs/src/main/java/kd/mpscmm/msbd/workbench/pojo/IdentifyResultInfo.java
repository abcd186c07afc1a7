// Stand-in for the other module's OCR result item; only carried in a list here.
package kd.mpscmm.msbd.workbench.pojo;

import java.io.Serializable;

public class IdentifyResultInfo implements Serializable {
}
