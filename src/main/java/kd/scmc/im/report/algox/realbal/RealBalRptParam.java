/*
 * Carries one optional extra filter from report plug-ins to the query plug-in; null means no extra
 * condition.
 */
package kd.scmc.im.report.algox.realbal;

import kd.bos.orm.query.QFilter;

/**
 * 即时库存报表查询参数：报表插件放入 ReportQueryParam.getCustomParam()（键为本类类名），查询时附加到库存余额上的过滤。
 */
public class RealBalRptParam {

    private QFilter materialFs;

    public QFilter getMaterialFs() {
        return materialFs;
    }

    public void setMaterialFs(QFilter materialFs) {
        this.materialFs = materialFs;
    }
}
