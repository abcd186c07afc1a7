/*
 * Drives maintenance of inventory balance tables from one form: clearing, zeroing, recalculating,
 * resetting key columns and clearing snapshots, for both the real-time and the period balance
 * tables. Each button handler reads the chosen tables from a comma-separated field and checks its
 * inputs. Most handlers then hand the work to a shared thread pool that calls BalanceUpdateHandle,
 * so the click returns at once. A progress bar is started when the page data is created, polls
 * BalReCalCache for a percent and text, and is stopped before the page closes. Bill-based
 * recalculation joins a bill-id day range with conditions from a filter grid whose columns follow
 * the chosen bill.
 */
package kd.scmc.im.formplugin.acc.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDRange;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balance.BalanceUpdateHandle;
import kd.scmc.im.business.balance.ReCalMonitorLog;
import kd.scmc.im.business.balance.recal.BalReCalCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 库存余额更新和校验
 */
public class BalanceUpdateEdit extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Shared default pool for every background balance job started from this form. The form thread
     * does not wait for these jobs, so failures inside them never reach the click handler.
     */
    private static final SCMCThread POOL = SCMCThread.getDefault();

    /** 即时余额表 ************************************************************/

    private static final String BT_REAL_CLEAR_ZERO = "real_clear_zero";//清理无效余额行

    private static final String BT_REAL_CLEAR = "real_clear"; // 清空余额
    private static final String BT_REAL_SET_0 = "real_set0"; // 全量余额置0
    private static final String BT_REAL_RECAL = "real_recal"; // 重新计算余额
    private static final String BT_REAL_RESET_KEYCOL = "real_reset_keycol";// 重新设置关键维度
    private static final String BT_REAL_CLEAR_SNAP = "real_clear_snap";// 清除有效性余额快照
    private static final String BT_REAL_CLEAR_BY_BAL_FS = "real_clear_bybalfs";
    private static final String BT_REAL_SET_0_BY_BAL_FS = "real_set0_bybalfs";
    private static final String BT_REAL_RECAL_BY_BAL_FS = "real_recal_bybalfs";
    private static final String BT_REAL_CHECK_BAL = "real_check_bal";
    private static final String F_REAL_BALS = "real_bals";
    private static final String F_REAL_ORG = "real_org";

    /** 期间余额表 ************************************************************/

    private static final String BT_PERIOD_CLEAR = "period_clear"; // 清空余额
    private static final String BT_PERIOD_SET_0 = "period_set0"; // 全量余额置0
    private static final String BT_PERIOD_RECAL = "period_recal"; // 重新计算余额
    private static final String BT_PERIOD_RESET_KEYCOL = "period_reset_keycol";// 重新设置关键维度
    private static final String BT_PERIOD_CLEAR_SNAP = "period_clear_snap";// 清除有效性余额快照

    private static final String BT_PERIOD_CHENGE_ENGINE = "period_chenge_engine";// 高性能库存余额

    private static final String BT_PERIOD_CLEAR_BY_BAL_FS = "period_clear_bybalfs";
    private static final String BT_PERIOD_SET_0_BY_BAL_FS = "period_set0_bybalfs";
    private static final String BT_PERIOD_RECAL_BY_BAL_FS = "period_recal_bybalfs";
    private static final String F_PERIOD_BALS = "period_bals";
    private static final String F_PERIOD_IS_NEW= "period_isnew";
    private static final String F_PERIOD_ORG = "period_org";
    private static final String F_START_PERIOD = "startperiod";


    /** 单据库存影响表 ********************************************************/

    private static final String F_BILL_IDS = "billids";

    private static final String BT_RECAL_BYBILLFS = "recal_bybillfs";
    private static final String BT_RECAL_BYBILL_IDS = "recal_bybillids";
    private static final String F_BILL = "bill";
    private static final String F_START_DATE = "startdate";
    private static final String F_END_DATE = "enddate";
    private static final String AP_BILL_FS = "bill_fs";

    /**
     * 通用
     */
    private static final String BT_SHOW_RECAL_TASKS = "show_recal_tasks";
    /** 重计算断点 */
    private static final String BT_SAVE_RECAL_POINT = "save_recal_point";
    private static final String BT_SHOW_RECAL_POINT = "show_recal_point";
    private static final String F_START = "start";
    private static final String F_PHONE = "pwd";
    private static final String F_RESULT_INFO = "resultinfo";
    private static final String TB_REAL = "realtb";
    private static final String TB_PERIOD = "periodtb";

    /**
     * Batch size field; its value is copied into BalReCalCache only when it lies in range, see
     * batchCountChanged.
     */
    private static final String F_BATCH_COUNT = "batchcount";


    /**
     * The progress listener must be attached here so that onProgress is invoked while the bar
     * runs. Only buttons listed in this array raise click events at all.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getProgressBar().addProgressListener(this);
        this.addClickListeners(new String[]{BT_REAL_CLEAR_ZERO, BT_REAL_CLEAR, BT_REAL_SET_0, BT_REAL_RECAL
                , BT_REAL_CLEAR_BY_BAL_FS, BT_REAL_SET_0_BY_BAL_FS, BT_REAL_RECAL_BY_BAL_FS, BT_REAL_RESET_KEYCOL
                , BT_REAL_CLEAR_SNAP, BT_REAL_CHECK_BAL
                , BT_PERIOD_CLEAR, BT_PERIOD_SET_0, BT_PERIOD_RECAL, BT_PERIOD_RESET_KEYCOL
                , BT_PERIOD_CLEAR_SNAP, BT_PERIOD_CHENGE_ENGINE, BT_PERIOD_CLEAR_BY_BAL_FS, BT_PERIOD_SET_0_BY_BAL_FS
                , BT_PERIOD_RECAL_BY_BAL_FS
                , BT_RECAL_BYBILLFS, BT_SHOW_RECAL_TASKS, BT_SAVE_RECAL_POINT, BT_SHOW_RECAL_POINT, BT_RECAL_BYBILL_IDS});
    }

    /**
     * Dispatches on the clicked control's key. Keys that have no case here fall into default and
     * do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        switch (((Control) evt.getSource()).getKey()) {
            case BT_REAL_CLEAR_ZERO: this.realClearZero(); break;
            case BT_REAL_CLEAR: this.realClear(); break;
            case BT_REAL_SET_0: this.realSet0(); break;
            case BT_REAL_RECAL: this.realReCal(); break;
            case BT_REAL_RESET_KEYCOL: this.realReSetKeyCol(); break;
            case BT_REAL_CLEAR_SNAP: this.realClearSnap(); break;
            case BT_REAL_CHECK_BAL: this.realCheckBal(); break;
            case BT_PERIOD_CLEAR: this.periodClear(); break;
            case BT_PERIOD_SET_0: this.periodSet0(); break;
            case BT_PERIOD_RECAL: this.periodReCal(); break;
            case BT_PERIOD_RESET_KEYCOL: this.periodReSetKeyCol(); break;
            case BT_PERIOD_CLEAR_SNAP: this.periodClearSnap(); break;
            case BT_PERIOD_CHENGE_ENGINE: this.periodChangeEngine(); break;
            case BT_PERIOD_CLEAR_BY_BAL_FS: this.periodClearByBalFs(); break;
            case BT_PERIOD_SET_0_BY_BAL_FS: this.periodSet0ByBalFs(); break;
            case BT_RECAL_BYBILLFS: this.reCalByBillFs(); break;
            case BT_SHOW_RECAL_TASKS: this.showReCalTask(); break;
            case BT_SHOW_RECAL_POINT: this.showReCalPoint(); break;
            default: break;
        }
    }

    /**
     * 校验实时余额
     */
    private void realCheckBal() {
        // Only the first selected table is passed to the check, even when several are chosen.
        final String[] balTBs = this.getRealBal(true);
        if (balTBs == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.realCheckBal(balTBs[0]);
            }
        });
    }


    /**
     * 按单据影响维度置0-期间余额表
     */
    private void periodSet0ByBalFs() {
        final String[] balTBs = this.getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        // The organisation is optional; when none is picked, a null orgId is handed to the
        // handler, and the period is read as an int from the start-period field.
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject org = data.getDynamicObject(F_PERIOD_ORG);
        final int period = data.getInt(F_START_PERIOD);
        final Long orgId = org == null ? null : Long.valueOf(org.getLong("id"));
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.periodSet0ByBalFs(balTBs, orgId, period);
            }
        });
    }

    /**
     * 按单据影响维度清空-期间余额表
     */
    private void periodClearByBalFs() {
        final String[] balTBs = this.getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject org = data.getDynamicObject(F_PERIOD_ORG);
        final int period = data.getInt(F_START_PERIOD);
        final Long orgId = org == null ? null : Long.valueOf(org.getLong("id"));
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.periodClearByBalFs(balTBs, orgId, period);
            }
        });
    }


    /**
     * 切换及高性能库存余额引擎
     */
    private void periodChangeEngine() {
        // Runs synchronously, not on the pool. It switches the engine to the opposite of the flag
        // shown, then re-reads the stored flag so the field reflects what was actually saved.
        boolean isNew = this.getModel().getDataEntity().getBoolean(F_PERIOD_IS_NEW);
        BalanceUpdateHandle.periodChangeEngine(!isNew);
        this.loadBalanceFlag();
    }

    /**
     * 清理即时余额表无效余额行
     */
    private void realClearZero() {
        String[] balTBs = this.getRealBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.realClearZero(balTBs);
            }
        });
    }

    /**
     * 重新设置关键维度-期间余额表
     */
    private void periodReSetKeyCol() {
        final String[] balTBs = this.getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.reSetKeyCol(balTBs);
            }
        });
    }

    /**
     * 清理快照数据
     */
    private void periodClearSnap() {
        final String[] balTBs = this.getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.clearSnapData(balTBs);
            }
        });
    }

    /**
     * 清理快照数据
     */
    private void realClearSnap() {
        final String[] balTBs = this.getRealBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.clearSnapData(balTBs);
            }
        });
    }

    /**
     * 重新设置关键维度-即时余额表
     */
    private void realReSetKeyCol() {
        final String[] balTBs = this.getRealBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.reSetKeyCol(balTBs);
            }
        });
    }

    private void showReCalPoint() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("im_bal_recal_point");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    private void showReCalTask() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("im_bal_recal_log");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 重算-期间余额表
     */
    private void periodReCal() {
        // Tables are checked before getStart, because getStart writes the current time into the
        // start field; checking them first means an empty selection leaves the form untouched.
        final String[] balTBs = this.getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        final Date start = this.getStart(true);
        if (start == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.periodReCal(start, balTBs);
            }
        });
    }

    /**
     * 全量余额置0-期间余额表
     */
    private void periodSet0() {
        final String[] balTBs = this.getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.setAll0(balTBs);
            }
        });
    }

    /**
     * 清空表
     */
    private void periodClear() {
        final String[] balTBs = this.getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.clearBals(balTBs);
            }
        });
    }

    /**
     * Turns the start and end dates into a range on bill ids, relying on ID.getIDRangeOfDay to map
     * a day to its smallest and largest id. With both dates the result is id >= min(start day) and
     * id <= max(end day); with one date it is one-sided; with neither it is null, meaning no id
     * restriction.
     */
    private QFilter getBillIdFs(){
        DynamicObject data = this.getModel().getDataEntity();
        Date startDate = data.getDate(F_START_DATE);
        Date endDate = data.getDate(F_END_DATE);
        QFilter fs = null;
        if (startDate != null) {
            IDRange idRange = ID.getIDRangeOfDay(startDate);
            fs = new QFilter("id", ">=", idRange.getMinId());
        }

        if (endDate != null) {
            IDRange idRange = ID.getIDRangeOfDay(endDate);
            if (fs == null) {
                fs = new QFilter("id", "<=", idRange.getMaxId());
            } else {
                fs.and("id", "<=", idRange.getMaxId());
            }
        }
        return fs;
    }

    /**
     * 按单据影响维度重算
     */
    private void reCalByBillFs() {
        // The tables come from whichever tab is active. If the active tab is neither of the two
        // balance tabs, balTBs stays null and the method returns without any message.
        Tab control = getControl("tabap");
        String currentTab = control.getCurrentTab();
        String[] balTBs = null;
        if(TB_PERIOD.equals(currentTab)){
            balTBs = this.getPeriodBal(true);
        }else if(TB_REAL.equals(currentTab)){
             balTBs = this.getRealBal(true);
        }
        if (balTBs == null) {
            return;
        }
        QFilter fs = this.getBillIdFs();
        String bill = this.getBill();
        QFilter billFs = this.getBillFs(bill);
        // With no bill chosen, the grid conditions are not used and only the id range (possibly
        // null) is passed on. With a bill chosen, its grid conditions are ANDed onto the id range,
        // or used alone when there is no range.
        if (bill != null) {
            if (fs == null) {
                fs = billFs;
            } else if (billFs != null) {
                fs = fs.and(billFs);
            }
        }

        // The start time is taken only after the filter is built; a null start means one is
        // already set, and the message has been shown.
        final Date finalStart = this.getStart(true);
        final QFilter finalFs = fs;
        final String[] finalBalTBs = balTBs;
        if (finalStart == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                // The bill id string is passed along with the filter so the handler knows which
                // bill type the grid conditions refer to.
                BalanceUpdateHandle.reCalByBillFs(finalStart, finalBalTBs, finalFs, bill);
            }
        });
    }


    /**
     * 重算-即时余额表
     */
    private void realReCal() {
        final String[] balTBs = this.getRealBal(true);
        if (balTBs == null) {
            return;
        }
        final Date start = this.getStart(true);
        if (start == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.realReCal(start, balTBs);
            }
        });
    }

    /**
     * 全量余额置0
     */
    private void realSet0() {
        final String[] balTBs = this.getRealBal(true);
        if (balTBs == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.setAll0(balTBs);
            }
        });
    }

    /**
     * 清空表
     */
    private void realClear() {
        final String[] balTBs = this.getRealBal(true);
        if (balTBs == null) {
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                BalanceUpdateHandle.clearBals(balTBs);
            }
        });
    }

    /**
     * 选择表读取到的值
     */
    private String[] getRealBal(boolean check) {
        // With check true, an empty selection shows the real-time-table prompt and yields null,
        // which every caller treats as "stop".
        return this.getBal(check, F_REAL_BALS, ResManager.loadKDString("请先选择要操作的即时余额表。", "IM-E-054341" ,"scmc-im-formplugin"));
    }

    /**
     * Builds a QFilter from the conditions currently entered in the bill filter grid, resolved
     * against the chosen bill's entity metadata. It returns null when no bill is chosen.
     */
    private QFilter getBillFs(String bill) {
        if (bill == null) {
            return null;
        }
        FilterGrid grid = this.getControl(AP_BILL_FS);
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(bill), condition);
        fb.buildFilter();
        QFilter fs = fb.getQFilter();
        return fs;
    }

    /**
     * Acts as a guard as well as a getter: if the start field already holds a value, it shows a
     * message asking the user to clear it and returns null. Otherwise it stamps the current time
     * into the field and returns it, so each run needs the field cleared before it can start. The
     * checkAndSet argument does not change this behaviour.
     */
    private Date getStart(boolean checkAndSet) {
        Date start = (Date) this.getModel().getDataEntity().getDate(F_START);
        if (start != null) {
            this.getView().showMessage(
                    ResManager.loadKDString("请清空开始时间，或者根据开始时间查询已开始的任务。", "IM-E-662042", "scmc-im-formplugin"));
            return null;
        }
        Calendar cd = Calendar.getInstance();
        // Milliseconds are zeroed, so the stored start time has whole-second precision.
        cd.set(Calendar.MILLISECOND, 0);
        start = cd.getTime();
        this.getModel().setValue("start", start);
        return start;
    }

    /**
     * 选择表读取到的值
     */
    private String[] getPeriodBal(boolean check) {
        return this.getBal(check, F_PERIOD_BALS, ResManager.loadKDString("请先选择要操作的期间余额表。", "IM-E-480066", "scmc-im-formplugin"));
    }

    /**
     * Splits the comma-separated selection and drops blank pieces. For example "a,,b" gives
     * {"a","b"}, while "," or an empty value gives no tables. In that case it returns null,
     * showing msg only when check is true; getParams passes false so that building log parameters
     * never pops up a message.
     */
    private String[] getBal(boolean check, String balCol, String msg){
        String bals = this.getModel().getDataEntity().getString(balCol);
        if (StringUtils.isNotBlank(bals)) {
            List<String> tbs = new ArrayList<>(2);
            String[] tempBals = bals.split(",");
            for (String tb : tempBals) {
                if (StringUtils.isNotBlank(tb)) {
                    tbs.add(tb);
                }
            }
            if (!tbs.isEmpty()) {
                return (String[]) tbs.toArray(new String[0]);
            }
        }
        if (check) {
            getView().showMessage(msg);
        }
        return null;
    }

    /**
     * 加载期间余额表引擎标识
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.loadBalanceFlag();
    }

    private void loadBalanceFlag() {
        //重新读取期间余额表引擎标识
        boolean isnew = BalanceUpdateHandle.reLoadPeriodBalFlag();
        getModel().setValue(F_PERIOD_IS_NEW, isnew);
    }

    /**
     * Called on each poll of the progress bar. The percent and text are read from BalReCalCache,
     * and the text is shown in the result field instead of on the bar.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        JSONObject data = BalReCalCache.getReCalPercent();
        int percent = data.getIntValue("percent");
        // The percent is capped at 99 so the bar itself never reaches completion; for example a
        // cached 100 is shown as 99.
        if (percent >= 100) {
            percent = 99;
        }
        e.setProgress(percent);
        e.setText("");
        this.getModel().setValue(F_RESULT_INFO, data.getString("text"));
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) this.getView().getControl("progressap");
    }

    /**
     * 关闭页面前停止进度条
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Stops the bar's polling so that onProgress is no longer triggered once the page is going
        // away.
        this.getProgressBar().stop();
    }

    /**
     * 每次打开页面后启动进度条
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts polling and resets the cached progress to 0 with a "no operation" text, replacing
        // whatever an earlier run left in the cache.
        this.getProgressBar().start();
        BalReCalCache.setReCalPercent(0, ResManager.loadKDString("暂无操作执行。", "IM-E-233144", "scmc-im-formplugin"));
    }

    /**
     * Returns the chosen bill's id as a string; it is null when no bill is selected.
     */
    private String getBill() {
        DynamicObject bill = this.getModel().getDataEntity().getDynamicObject(F_BILL);
        if (bill != null) {
            return bill.getString("id");
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case F_BILL:
                this.billChanged(e);
                break;
            case F_BATCH_COUNT:
                this.batchCountChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * 处理批次尺寸
     * 值类型:正整数
     * 值域范围:200-20000
     */
    private void batchCountChanged(PropertyChangedArgs e) {
        // Values outside 200 to 20000 are ignored silently, and the cache keeps its previous batch
        // size. For example, 150 or 30000 changes nothing, while 5000 is stored.
        int batch = this.getModel().getDataEntity().getInt(F_BATCH_COUNT);
        if (batch < 200) {
            return;
        }
        if (batch > 20000) {
            return;
        }
        BalReCalCache.setBatchCount(batch);
    }


    /**
     * The predicate compares against billName, but it is not reached when no bill is chosen,
     * because setCols4FilterGrid clears the columns for a blank name without filtering.
     */
    private void billChanged(PropertyChangedArgs e) {
        String billName = this.getBill();
        this.setCols4FilterGrid(billName, AP_BILL_FS, new Predicate<Map<String, Object>>() {
            @Override
            public boolean test(Map<String, Object> info) {
                return billName.equals(info.get("entryEntity").toString());
            }
        });

    }

    /**
     * First replaces the grid's value with an empty condition, so conditions written for a
     * previous bill do not carry over. A blank entity name leaves the grid with no columns.
     * Otherwise the entity's filter columns are kept only where the predicate accepts them.
     * updateView sends the changed grid to the client.
     */
    private void setCols4FilterGrid(final String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = this.getView().getControl(grid);
        FilterCondition fc = new FilterCondition();
        filterGrid.SetValue(fc);
        if (StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols =
				helper.getFilterColumns(entityType).stream().filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        this.getView().updateView(grid);
    }

    @SuppressWarnings("unused")
    private void addOpLog(Button tb) {
        try {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("im_invbal_oplog");
            log.set("optime", new Date());
            log.set("opuser", Long.parseLong(RequestContext.getOrCreate().getUserId()));
            log.set("op", tb.getKey());
            log.set("params", this.getParams());
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (Exception e) {
            ReCalMonitorLog.error(e);
        }
    }

    /**
     * Snapshots the current form inputs as JSON: real-time tables, both organisations as primary
     * keys, the bill-grid and bill-id filters, the start time and the start period. Missing
     * organisations are stored as null.
     */
    private String getParams() {
        JSONObject param = new JSONObject();
        DynamicObject data = this.getModel().getDataEntity();

        param.put("real_bals", this.getRealBal(false));
        DynamicObject org = data.getDynamicObject(F_REAL_ORG);
        param.put("real_org", org == null ? null : org.getPkValue());

        String bill = this.getBill();
        QFilter billFs = this.getBillFs(bill);
        param.put("billfs", billFs);

        QFilter billIdFs = this.getBillIdFs();
        param.put("billIdFs", billIdFs);
        param.put("start", data.getDate(F_START));

        org = data.getDynamicObject(F_PERIOD_ORG);
        param.put("period_org", org == null ? null : org.getPkValue());
        param.put("startperiod", data.getInt(F_START_PERIOD));
        return param.toJSONString();

    }

}
