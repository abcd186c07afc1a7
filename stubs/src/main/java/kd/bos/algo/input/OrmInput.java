// Stand-in for the host platform: one entity query that Algo turns into rows.
package kd.bos.algo.input;

import kd.bos.orm.query.QFilter;

public class OrmInput {

    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
