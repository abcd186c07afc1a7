/*
 * Runs the account close in batches as soon as the progress form binds its data. The selected row
 * indexes passed in by the opener are cut into batches of at most BATCH_ROWS. Each batch gets its
 * own copy of the shared parameters, with successRows, dateEqualLastDateRows and the row dates
 * narrowed to its rows, and ExecutorService runs CloseAccountTask on it. Each batch's returndata
 * map is merged into one map keyed by row index as text, which goes back to the parent form before
 * this form closes itself.
 */
package kd.scmc.im.formplugin.acc.close;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.ExecutorService;

/**
 * 关账进度界面 (im_account_closing): runs CloseAccountTask on the rows that CloseAccountPlugin hands over, one batch
 * at a time, and returns {"returndata": {row: {field: value}}} to it.
 */
public class ClosingAccountPlugin extends AbstractFormPlugin {

    /**
     * For example, 250 selected rows make three tasks of 100, 100 and 50 rows.
     */
    private static final int BATCH_ROWS = 100;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Integer> selectRows = rows(parameter.getCustomParam("selectRows"));
        List<Integer> successRows = rows(parameter.getCustomParam("successRows"));
        List<Integer> dateEqualLastDateRows = rows(parameter.getCustomParam("dateEqualLastDateRows"));
        Map<?, ?> rowIdxToDate = parameter.getCustomParam("rowIdxToDate");
        // Dates reach the task as text in this pattern, not as Date objects.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> returnData = new HashMap<>(16);
        for (int start = 0; start < selectRows.size(); start += BATCH_ROWS) {
            // subList gives a view over selectRows; it is serialized to JSON text before the next
            // batch is cut.
            List<Integer> batch = selectRows.subList(start, Math.min(start + BATCH_ROWS, selectRows.size()));
            Map<Integer, String> batchDates = new HashMap<>(batch.size() * 2);
            for (Map.Entry<?, ?> date : rowIdxToDate.entrySet()) {
                // Keys may arrive as strings or as numbers, so they go through toString. Only Date
                // values whose row is in this batch are kept.
                if (date.getValue() instanceof Date && batch.contains(Integer.valueOf(date.getKey().toString()))) {
                    batchDates.put(Integer.valueOf(date.getKey().toString()), format.format((Date) date.getValue()));
                }
            }
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("requestId", parameter.getCustomParam("requestId"));
            customParams.put("itemKey", parameter.getCustomParam("itemKey"));
            customParams.put("checkMap", parameter.getCustomParam("checkMap"));
            customParams.put("pks", parameter.getCustomParam("pks"));
            // totalRows is the size of the whole selection, not of the batch, so every task sees
            // the overall count.
            customParams.put("totalRows", selectRows.size());
            customParams.put("selectRows", SerializationUtils.toJsonString(batch));
            customParams.put("successRows", SerializationUtils.toJsonString(within(successRows, batch)));
            customParams.put("dateEqualLastDateRows", SerializationUtils.toJsonString(within(dateEqualLastDateRows, batch)));
            customParams.put("rowIdxToDate", batchDates);
            Map<String, Object> taskParams = new HashMap<>(2);
            taskParams.put("customParams", customParams);
            ExecutorService executor = ExecutorService.getInstance();
            String taskId = executor.execute(CloseAccountTask.class.getName(), taskParams);
            // The batch result is read from the task's stored data under returndata; a batch with
            // no map there adds nothing.
            Object batchResult = executor.getObjectFactory().getTaskDao().queryTask(taskId).getData().get("returndata");
            if (batchResult instanceof Map) {
                ((Map<?, ?>) batchResult).forEach((row, values) -> returnData.put(row.toString(), values));
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("returndata", returnData);
        // The round trip through JSON hands the parent a plain map made only of JSON types.
        this.getView().returnDataToParent(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), Map.class));
        this.getView().close();
    }

    /**
     * Each element's text is parsed as an Integer, so "3" and 3 both give 3.
     */
    private static List<Integer> rows(Object value) {
        List<Integer> rows = new ArrayList<>();
        for (Object row : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(value), List.class)) {
            rows.add(Integer.valueOf(row.toString()));
        }
        return rows;
    }

    /**
     * Keeps the order of rows and drops any row outside the batch; for example, rows [2, 5, 9]
     * with batch [5, 6] give [5].
     */
    private static List<Integer> within(List<Integer> rows, List<Integer> batch) {
        List<Integer> found = new ArrayList<>(rows);
        found.retainAll(batch);
        return found;
    }
}
