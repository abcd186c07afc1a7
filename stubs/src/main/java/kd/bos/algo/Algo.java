// Stand-in for the host platform: builds data sets from entity queries; several queries give the union of their rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.stub.Query;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(OrmInput[] inputs) {
        List<String> columns = null;
        List<Object[]> rows = new ArrayList<>();
        for (OrmInput in : inputs) {
            Query.Result r = Query.rows(in.getEntityName(), in.getSelectFields(), in.getFilters(), null);
            columns = columns == null ? r.columns : columns;
            rows.addAll(r.rows);
        }
        return new DataSet(columns == null ? new ArrayList<>() : columns, rows);
    }
}
