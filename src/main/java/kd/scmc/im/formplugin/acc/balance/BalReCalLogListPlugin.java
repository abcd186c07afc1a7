/*
 * Limits the balance-recalculation log list when it is opened with a "startTime" custom parameter.
 * The parameter is parsed as a timestamp, and only entries whose start is later than it are shown.
 * Without the parameter, the list keeps its default filter.
 */
package kd.scmc.im.formplugin.acc.balance;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * description 库存余额更新重计算操作日志
 */
public class BalReCalLogListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(BalReCalLogListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (getView().getFormShowParameter().getCustomParam("startTime") != null) {
            // Any parse failure is only logged, and the list then shows without the time filter.
            try {
                String time = getView().getFormShowParameter().getCustomParam("startTime").toString();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startTime = simpleDateFormat.parse(time);
                // The comparison is strictly greater-than, so an entry that started in the same
                // second as the parameter is excluded.
                e.getQFilters().add(new QFilter("start", ">", startTime));
            } catch (Exception ex) {
                log.error(ex);
            }
        }

    }
}
