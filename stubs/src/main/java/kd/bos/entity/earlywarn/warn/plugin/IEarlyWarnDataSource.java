// Stand-in for the host platform: an early-warning data source, called by the early-warning service (the console's warn runner).
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface IEarlyWarnDataSource {

    List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext context);

    DynamicObjectCollection getData(String dataSource, List<QFilter> filters, EarlyWarnContext context);

    List<Map<String, Object>> getCommonFilterColumns(String dataSource);

    TreeNode getSingleMessageFieldTree(String entityNumber);

    TreeNode getMergeMessageFieldTree(String entityNumber);
}
