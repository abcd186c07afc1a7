/*
 * Side-slide form showing why closing the inventory accounts failed, either as a plain reason or
 * as three grids of blocking bills. Filling happens in two steps: customEvent clears the grids and
 * asks the client for its locally stored "reasonMap", and the reply arrives later in
 * clientCallBack, which parses the JSON and fills fields, grids and panel visibility. Clicking a
 * bill number opens a list of those bills in a new tab through linkQueryBill, then hides the
 * slide; the close icon only hides it. showBillInfo writes the grid rows that linkQueryBill later
 * reads back, so the field keys in both must stay paired.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description  存货核算关账信息确认界面
 **/
public class CloseAcctReasonEditPlugin extends AbstractFormPlugin implements ClickListener, HyperLinkClickListener {
    /**
     * Key of the custom event the client raises once the slide is shown; customEvent ignores every
     * other key.
     */
    private static final String SHOW_SLIDE_KEY="afterShowSlideBill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册关闭事件
        Vector vector = this.getView().getControl("svg_close");
        // The close icon goes to click(), and hyperlinks in all three bill grids go to
        // hyperLinkClick().
        vector.addClickListener(this);
        //注册所有超链接点击事件
        ((EntryGrid) getControl("execbillentry")).addHyperClickListener(this);
        ((EntryGrid) getControl("execbillentry1")).addHyperClickListener(this);
        ((EntryGrid) getControl("execbillentry2")).addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //点击关闭按钮时隐藏界面
        Control control =(Control) evt.getSource();
        String key = control.getKey();
        // Only the close icon is handled; any other control key falls through and does nothing.
        switch (key){
            case "svg_close":
                hideCloseReasonForm();
                break;
            default:
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //打开单据列表界面，查看单据
        linkQueryBill(evt);
        //隐藏相关界面
        hideCloseReasonForm();
    }

    /**
     * Runs each time the slide is shown, so earlier rows are removed before new data arrives;
     * showBillInfo relies on this because it never deletes rows.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        //界面显示后，清空界面数据
        if (SHOW_SLIDE_KEY.equals(key)){
            //清空单据分录
            getModel().deleteEntryData("execbillentry");
            getModel().deleteEntryData("execbillentry1");
            getModel().deleteEntryData("execbillentry2");
            //读取客户端缓存的原因信息，结果在clientCallBack中处理
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The read is asynchronous: the stored value comes back through clientCallBack under
            // the parameter "actonResult".
            proxy.getClientLocalStorage("reasonMap");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String, Object> param = e.getParam();
        String actionResult = (String) param.get("actonResult");
        // Nothing stored means the form keeps its cleared state.
        if (StringUtils.isBlank(actionResult)){
            return;
        }
        Map<String, Object> resultMap =(Map<String, Object>) SerializationUtils.fromJsonString(actionResult, Map.class);
        if (resultMap == null|| resultMap.isEmpty()){
            return;
        }
        Object orgName = resultMap.get("orgName");
        Object wareHouseName = resultMap.get("warehouseName");
        Object reason = resultMap.get("failreason");
        // Each info string is itself JSON of a map whose keys look like "message#formId" and whose
        // values are comma-separated bill numbers.
        String unAuditBillInfo = (String)resultMap.get("unAuditBillInfo");
        String unOmcBillInfo = (String)resultMap.get("unOmcBillInfo");
        String unSettleBillInfo = (String)resultMap.get("unSettleBillInfo");
        Map<String, String> unAuditBillMap = new HashMap<>(16);
        Map<String, String> unOmcBillMap = new HashMap<>(16);
        Map<String, String> unSettleBillMap = new HashMap<>(16);
        // Only when all three strings are non-blank are any of them parsed; if even one is blank,
        // all three maps stay empty and the plain reason panel is shown.
        if (StringUtils.isNotBlank(unAuditBillInfo) &&StringUtils.isNotBlank(unOmcBillInfo)&&StringUtils.isNotBlank(unSettleBillInfo)) {
            unAuditBillMap =(Map<String, String>) SerializationUtils.fromJsonString(unAuditBillInfo, Map.class);
            unOmcBillMap = (Map<String, String>)SerializationUtils.fromJsonString(unOmcBillInfo, Map.class);
            unSettleBillMap =(Map<String, String>) SerializationUtils.fromJsonString(unSettleBillInfo, Map.class);
        }
        getModel().setValue("org", orgName);
        getModel().setValue("warehouse", wareHouseName);
        // No bills at all means only the failure reason text is shown.
        if (unAuditBillMap.isEmpty() && unOmcBillMap.isEmpty() && unSettleBillMap.isEmpty()) {
            getView().setVisible(Boolean.FALSE,"submitpanelap","omcpanelap","settlepanelap");
            getView().setVisible(Boolean.TRUE,"reasonpanelap");
            getModel().setValue("reasonlabel", reason);
        }else {
            // Each grid is filled from its own map, and an empty map leaves its grid untouched.
            showBillInfo(unAuditBillMap,"execbillentry","execinfo","billno","billmsg");
            showBillInfo(unOmcBillMap,"execbillentry1","execinfo1","billno1","billmsg1");
            showBillInfo(unSettleBillMap,"execbillentry2","execinfo2","billno2","billmsg2");
            getView().setVisible(Boolean.FALSE,"reasonpanelap");
            // A bill panel is visible only when its map has entries.
            getView().setVisible(!unAuditBillMap.isEmpty(),"submitpanelap");
            getView().setVisible(!unOmcBillMap.isEmpty(),"omcpanelap");
            getView().setVisible(!unSettleBillMap.isEmpty(),"settlepanelap");
        }
    }

    /**
     * Show bill info.
     *
     * @param billMap the bill map
     * @param entrykey the entrykey
     * @param execInfoKey the exec info key
     * @param billNoKey the bill no key
     * @param billMsgKey the bill msg key
     */
    private void showBillInfo(Map<String, String> billMap, String entrykey,String execInfoKey,String billNoKey, String billMsgKey ) {
        // An empty map leaves the grid as customEvent cleared it.
        if (billMap.isEmpty()){
            return;
        }
        int billMapSize = billMap.size();
        int entryRowCount = getModel().getEntryRowCount(entrykey);
        // Rows are only added, never removed: with 1 existing row and 3 map entries, 2 rows are
        // created.
        if (entryRowCount < billMapSize) {
            getModel().batchCreateNewEntryRow(entrykey, billMapSize - entryRowCount);
        }
        // The inner loop writes one row per map entry and advances i itself, so a single pass
        // fills rows 0 to size-1. When it finishes, i is past billMapSize and the outer loop
        // stops.
        for (int i=0;i<billMapSize;i++){
            for(Map.Entry<String, String> map: billMap.entrySet()){
                String tipMsg = map.getKey();
                String billNo = map.getValue();
                // Only the first number is displayed, with a count when there are more: "A1,A2,A3"
                // shows as "A1..." followed by the localized text for 3.
                String[] billNoSplits = billNo.split(",");
                String billNoMsg= billNoSplits[0];
                if (billNoSplits.length > 1) {
                    String billSize = String.format(ResManager.loadKDString("共%s个","CloseAccountPlugin_1", "scmc-im-formplugin",new Object[0]), billNoSplits.length);
                    billNoMsg=billNoMsg+"..."+billSize;
                }
                // The text before "#" becomes the message column. The part after it is stored in
                // the billMsgKey field and later used by linkQueryBill as the form id to open.
                String[] splits = tipMsg.split("#");
                String execInfo =splits[0];
                String entityName = splits[1];
                getModel().setValue(execInfoKey,execInfo,i);
                getModel().setValue(billNoKey,billNoMsg,i);
                // The full comma-separated list is kept in the hidden "_tag" field so
                // linkQueryBill can filter on every number, not just the displayed one.
                getModel().setValue(billMsgKey+"_tag",billNo,i);
                getModel().setValue(billMsgKey,entityName,i);
                i++;
            }
        }
    }

    /**
     * 打开单据列表
     * @param evt 点击事件对象
     */
    private void linkQueryBill(HyperLinkClickEvent evt) {
        // The row index and the clicked field together identify the grid and the row to read back.
        int index = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        Object formId = null;
        QFilter filter = null;
        // Each case reads the form id and the "_tag" bill list from the same row of its own grid,
        // then builds a "billno in (...)" filter from the list.
        switch (fieldName){
            case "billno":{
                formId =getModel().getValue("billmsg", index);
                String billNo = (String)getModel().getValue("billmsg_tag", index);
                if (StringUtils.isNotBlank(billNo)){
                    filter = new QFilter("billno", "in", billNo.split(","));
                }
                break;
            }
            case  "billno1":{
                formId =getModel().getValue("billmsg1", index);
                String billNo = (String)getModel().getValue("billmsg1_tag", index);
                if (StringUtils.isNotBlank(billNo)){
                    filter = new QFilter("billno", "in", billNo.split(","));
                }
                break;
            }
            case  "billno2":{
                formId =getModel().getValue("billmsg2", index);
                String billNo = (String)getModel().getValue("billmsg2_tag", index);
                if (StringUtils.isNotBlank(billNo)){
                    filter = new QFilter("billno", "in", billNo.split(","));
                }
                break;
            }
            default:
        }
        // An unknown field, or a row with a blank bill list, opens nothing.
        if (formId == null|| filter == null){
            return;
        }
        /*
          跳转单据列表界面查询单据数据
         */
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(formId.toString(), filter.toArray(), (String) null, -1);
        LinkQueryPkIdCollection linkQueryPkIdCollection=new LinkQueryPkIdCollection();
        for (Object id:ids){
            linkQueryPkIdCollection.addLinkQueryPkId(id);
        }
        ListShowParameter showParameter = new ListShowParameter();
        //设置成不显示筛选面板
        showParameter.setShowFilter(false);
        // Both filter panels are hidden, so the list shows exactly the linked bills.
        showParameter.setShowQuickFilter(false);
        showParameter.setBillFormId(formId.toString());
        showParameter.setAppId("im");
        showParameter.getListFilterParameter().setFilter(filter);
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A flag passed to the opened list form as a custom parameter.
        showParameter.setCustomParam("checkMMCData",true);
        this.getView().showForm(showParameter);
    }
    /**
     * 隐藏关闭原因界面
     */
    private void hideCloseReasonForm(){
        //关闭侧边滑窗
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,Object> param =new HashMap<>(2);
        param.put("formId", "im_closeaccount_reason");
        param.put("show",Boolean.FALSE);
        // Asks the client to hide the slide for the "im_closeaccount_reason" form; the server-side
        // model is left unchanged.
        proxy.addAction("showSlideBill", param);
    }
}
