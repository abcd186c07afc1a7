// Stand-in for the host platform: the core (data permission) filter of a base-data field, or the QFilter a filter
// grid's condition gives on an entity (every row must hold; a field the entity lacks throws).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private QFilter qFilter;
    private MainEntityType entityType;
    private FilterCondition condition;

    public FilterBuilder(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (entityType.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
            }
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    /** The condition as a formula over the entity's fields: "field cp 'value'" for each row, joined by AND. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            script.append(script.length() == 0 ? "" : " AND ").append(row.getFieldName()).append(' ').append(row.getCompareType())
                    .append(" '").append(row.getValue() == null ? "" : row.getValue().replace("'", "''")).append('\'');
        }
        return new String[]{script.toString()};
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
