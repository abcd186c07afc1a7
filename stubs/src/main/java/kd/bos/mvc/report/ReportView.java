// Stand-in for the host platform: an open report form. Its search fires verifyQuery on the report plug-ins in
// order, then runs the query plug-in named in the report's metadata ("query") and prints the rows it returns.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.stub.Meta;
import kd.bos.stub.Values;
import kd.bos.stub.View;

public class ReportView extends View implements IReportView {

    private final ReportFilter filter = new ReportFilter(this);
    private boolean searched;

    public ReportView(Meta meta, FormShowParameter parameter) {
        super(meta, parameter);
    }

    public ReportFilter getCustomFilterContainer() {
        return filter;
    }

    public boolean isSearched() {
        return searched;
    }

    /** Runs the query with the filter's current values and prints its rows. */
    public void search() {
        searched = true;
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(getModel().getDataEntity()));
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                print("query refused by " + p.getClass().getSimpleName());
                return;
            }
        }
        String query = meta().query;
        if (query == null) {
            throw new KDException("Report " + meta().id + " names no query plug-in");
        }
        DataSet rows;
        try {
            rows = ((AbstractReportListDataPlugin) Class.forName(query).getDeclaredConstructor().newInstance()).query(param, null);
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create query plug-in " + query + ": " + e);
        }
        int count = 0;
        for (Row row : rows) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.getColumns().size(); i++) {
                cells.add(row.getColumns().get(i) + "=" + Values.text(row.get(i)));
            }
            print("row " + count++ + ": " + String.join(", ", cells));
        }
        print(count + " rows");
    }
}
