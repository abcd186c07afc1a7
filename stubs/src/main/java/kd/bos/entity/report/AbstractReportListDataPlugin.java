// Stand-in for the host platform: base of a report's query plug-in, which returns the report's rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);
}
