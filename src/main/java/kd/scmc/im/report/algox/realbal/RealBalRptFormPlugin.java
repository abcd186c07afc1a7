/*
 * Before a real-time balance report query runs, ensures a RealBalRptParam sits in the query's
 * custom parameters under its class name.
 */
package kd.scmc.im.report.algox.realbal;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 即时库存报表（im_real_bal_rpt）表单插件：查询前放入报表查询参数，供其后的插件附加过滤。
 */
public class RealBalRptFormPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // putIfAbsent keeps an object that is already there.
        queryParam.getCustomParam().putIfAbsent(RealBalRptParam.class.getName(), new RealBalRptParam());
        return super.verifyQuery(queryParam);
    }
}
