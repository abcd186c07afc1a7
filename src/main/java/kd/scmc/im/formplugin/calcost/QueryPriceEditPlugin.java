/*
 * Drives the edit form for a unit-cost lookup configuration tied to one business bill: the user
 * picks the bill (imbill, limited to bill form models), then an entry, a filter, a head date field
 * and a price field, and for each amountcalentry row an amount field and a formula. Clicks on
 * those fields open selector forms through FormShowHelper with a callback id, and closedCallBack
 * maps each id back to the fields holding the chosen text and key. propertyChanged keeps values
 * consistent by clearing whatever depends on a changed field. Switching the bill goes through a
 * confirm dialog whose answer either wipes the configuration or restores the old bill. The
 * traceprice and applyorg operations open price schemes or the apply-org form for the record.
 */
package kd.scmc.im.formplugin.calcost;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.helper.calcost.FormShowHelper;
import kd.scmc.im.business.helper.calcost.strategy.CalCostEntryStrategy;
import kd.scmc.im.business.helper.calcost.strategy.EntryFieldStrategy;
import kd.scmc.im.business.helper.calcost.strategy.HeadFieldStrategy;
import kd.scmc.im.utils.FormUtils;

/**
 * Implements BeforeF7SelectListener so the imbill lookup can be narrowed before its list opens;
 * everything else comes from bill plugin event overrides.
 */
public class QueryPriceEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    // Each key here must match a case in click, which routes the control to its selector; an
    // unregistered control never reaches click.
    addClickListeners("billentry", "billfilter", "pricefield", "exratedatefield", "amountfield", "formula");
    // Registers this plugin as the F7 listener of imbill so beforeF7Select runs when that lookup
    // list opens.
    FormUtils.addF7Listener(this, new String[] {"imbill"});
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String propertyName = e.getProperty().getName();
    // The cast assumes the F7 shows a list form, which beforeF7Bill needs in order to set a list
    // filter.
    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
    // 关联单据
    if ("imbill".equals(propertyName)) {
      beforeF7Bill(showParameter);
    }
  }

  @Override
  public void afterCopyData(EventObject e) {
    // A copied configuration is a user record, so the preset flag taken from the source is reset
    // to false.
    this.getModel().setValue("ispreset", false);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // Fills the operation dropdown from the bill in imbill before binding, so a record opened with
    // a bill already set shows matching choices.
    FormShowHelper.setOperationItems(this.getModel(), this.getView(), "imbill", "operation");
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);

    IDataModel model = this.getModel();

    Control control = (Control) evt.getSource();
    String field = control.getKey();

    // The callback ids passed by the handlers (billentryCB and the rest) are the keys
    // closedCallBack switches on.
    switch (field) {
      case "billentry":
        clickBillEntry(model);
        break;

      case "billfilter":
        clickBillFilter(model);
        break;

      case "pricefield":
        clickPriceField(model);
        break;

      case "exratedatefield":
        clickExrateDateField(model);
        break;

      case "amountfield":
        clickAmountField(model);
        break;

      case "formula":
        clickFormula(model);
        break;

      default:
        break;

    }

  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    IDataModel model = this.getModel();
    String returnData = (String) evt.getReturnData();
    String actionId = evt.getActionId();

    IPageCache pageCache = this.getPageCache();
    // When the selector returns no data or has no action id, nothing is written back.
    if (returnData == null || actionId == null)
      return;

    // Head fields are stored as a display text plus a hidden key field; amountfield is handled
    // locally because it lives in an entry row and is checked against the price field first.
    switch (actionId) {
      case "billentryCB":
        FormShowHelper.closeCallSetField(model, returnData, "billentry", "billentrykey");
        break;

      case "billfilterCB":
        FormShowHelper.closeCallSetFilter(model, pageCache, returnData, "billfilter", "billfilterjson_tag",
            "billfilterscript_tag");
        break;

      case "pricefieldCB":
        FormShowHelper.closeCallSetField(model, returnData, "pricefield", "pricefieldkey");
        break;

      case "exratedatefieldCB":
        FormShowHelper.closeCallSetField(model, returnData, "exratedatefield", "exratedatefieldkey");
        break;

      case "amountfieldCB":
        closeCallSetEntryField(model, pageCache, returnData, "amountfield", "amountfieldkey");
        break;

      case "formulajsonCB":
        // The formula's display, JSON and script parts are written together; the json tag is what
        // clickFormula reopens the editor with.
        FormShowHelper.closeCallSetEntryFormula(model, pageCache, returnData, "formula", "formulajson_tag",
            "formulascript_tag");
        break;

      default:
        break;
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();

    ChangeData[] changeSet = e.getChangeSet();
    // Only the first change in the set is used; rowIndex matters only for the entry fields
    // amountfield and formula.
    Object newValue = changeSet[0].getNewValue();
    Object oldValue = changeSet[0].getOldValue();
    int rowIndex = changeSet[0].getRowIndex();

    // Each case clears or refreshes values that depend on the changed field; the clearing setValue
    // calls raise propertyChanged in turn, so clearing pricefield also runs fieldChange.
    switch (propertyName) {
      case "imbill":
        imBillChange(oldValue);
        break;

      case "billentry":
        billEntryChange(newValue, oldValue);
        break;

      case "operation":
        operationChange(newValue);
        break;

      case "pricefield":
        fieldChange(newValue, "pricefieldkey");
        break;

      case "exratedatefield":
        fieldChange(newValue, "exratedatefieldkey");
        break;

      case "billfilter":
        filterChange(newValue);
        break;

      case "amountfield":
        entryFieldChange(newValue, rowIndex);
        break;

      case "formula":
        entryFormulaChange(newValue, rowIndex);
        break;

      default:
        break;
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
    super.confirmCallBack(closedEvent);

    String callBackId = closedEvent.getCallBackId();
    MessageBoxResult result = closedEvent.getResult();
    // For imbillCB this carries the JSON written by imBillChange, holding the previous bill's
    // primary key.
    String customValue = closedEvent.getCustomVaule();

    switch (callBackId) {

      case "imbillCB":
        imBillConfirmCb(result, customValue);
        break;

      default:
        break;
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    String key = ((AbstractOperate) e.getSource()).getOperateKey();
    // applyorg needs the id of a stored record, so an unsaved form only gets a tip.
    if ("applyorg".equals(key)) {
      // 判断数据是否保存
      DynamicObject dataEntity = this.getModel().getDataEntity();
      // getFromDatabase is false for an entity never saved, so a new or copied record stops here.
      boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
      if (!fromDatabase) {
        this.getView().showTipNotification(ResManager.loadKDString("请保存获取单位成本配置。", "FormShowHelper_0",
            "scmc-im-business", new Object[] {}));
        return;
      }
      long priceConfId = dataEntity.getLong("id");

      FormShowHelper.showApplyOrgForm(this.getView(), priceConfId);
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);

    String key = e.getOperateKey();
    if ("traceprice".equals(key)) {
      tracePrice(e);
    }
  }

  /**
   * 查看价格追溯
   */
  private void tracePrice(AfterDoOperationEventArgs e) {

    IDataModel model = this.getModel();

    // Both values are needed to match cal_pricescheme records by entityobject and priceobject; if
    // either is empty the save tip is shown.
    DynamicObject imBill = (DynamicObject) model.getValue("imbill");
    String priceObject = (String) model.getValue("priceobject");
    if (imBill == null || priceObject == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请保存获取单位成本配置。", "FormShowHelper_0",
          "scmc-im-business", new Object[] {}));
      return;
    }

    QFilter[] queryFilter = new QFilter("entityobject", "=", imBill.getPkValue())
        .and(new QFilter("priceobject", "=", priceObject)).toArray();

    // Only id and number are loaded; the map is keyed by primary key and just its values' keys are
    // used below.
    Map<Object, DynamicObject> priceSchemeMap = BusinessDataServiceHelper.loadFromCache("cal_pricescheme", "id,number",
        queryFilter);

    if (priceSchemeMap == null || priceSchemeMap.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "SBS-W-223745", "scmc-im-formplugin", new Object[] {}));
      return;
    }

    // 打开查看价格方案
    List<Long> idList = new ArrayList<>(priceSchemeMap.size());
    // With exactly one scheme the first pass opens it in view mode in a new main tab and returns;
    // with several, every id is collected, e.g. three schemes give a three-element idList shown as
    // a filtered list.
    for (DynamicObject priceScheme : priceSchemeMap.values()) {
      if (priceSchemeMap.size() == 1) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cal_pricescheme");
        billShowParameter.setPkId(priceScheme.getPkValue());
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        billShowParameter.getOpenStyle().setClientShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
        return;
      }

      idList.add((Long) priceScheme.getPkValue());
    }

    ListShowParameter listShowParameter = new ListShowParameter();
    listShowParameter.setBillFormId("cal_pricescheme");

    ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
    // The list is limited to the collected schemes by an id-in filter.
    listFilterParameter.setFilter(new QFilter("id", "in", idList));
    listShowParameter.getOpenStyle().setClientShowType(ShowType.MainNewTabPage);
    this.getView().showForm(listShowParameter);
  }

  private void beforeF7Bill(ListShowParameter showParameter) {
    // Only metadata of bill form models can be picked as the business bill.
    QFilter billFilter = new QFilter("modeltype", "=", "BillFormModel");// 单据模型
    showParameter.getListFilterParameter().setFilter(billFilter);
  }

  private void clickBillEntry(IDataModel model) {
    // Every selector needs the chosen bill's number, so each click handler first requires imbill
    // and otherwise shows the same tip.
    DynamicObject imBill = (DynamicObject) model.getDataEntity().getDynamicObject("imbill");
    if (imBill == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0",
          "scmc-im-formplugin", new Object[] {}));
      return;
    }
    String imBillNum = imBill.getString("number");

    // CalCostEntryStrategy decides which entries of the bill are offered; the choice returns
    // through billentryCB.
    FormShowHelper.showEntrySelectForm(this, imBillNum, new CalCostEntryStrategy(), "billentryCB");
  }

  private void clickBillFilter(IDataModel model) {

    DynamicObject bill = (DynamicObject) model.getDataEntity().getDynamicObject("imbill");
    if (bill == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0",
          "scmc-im-formplugin", new Object[] {}));
      return;
    }
    String billNum = bill.getString("number");

    FormShowHelper.showFilterForm(this, model, billNum, "billfilterjson_tag", "billfilterCB");

  }

  private void clickPriceField(IDataModel model) {
    DynamicObject imBill = (DynamicObject) model.getDataEntity().getDynamicObject("imbill");
    if (imBill == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0",
          "scmc-im-formplugin", new Object[] {}));
      return;
    }
    String billEntry = model.getDataEntity().getString("billentrykey");

    String imBillNum = imBill.getString("number");
    // The strategy limits the field tree to PriceProp fields of the entry stored in billentrykey.
    EntryFieldStrategy fieldStrategy = new EntryFieldStrategy(billEntry, new IDataEntityProperty[] {new PriceProp()});
    // 已选中
    List<String> filterList = new ArrayList<String>(16);
    String priceFieldKey = model.getDataEntity().getString("pricefieldkey");
    // The current key, if any, is passed as already selected.
    if (StringUtils.isNotBlank(priceFieldKey))
      filterList.add((String) priceFieldKey);

    // No amountcalentry row is involved here, unlike clickAmountField, which passes the current
    // row in this argument.
    FormShowHelper.showColsTreeForm(this, imBillNum, -1, fieldStrategy, null, filterList, "pricefieldCB");

  }

  private void clickExrateDateField(IDataModel model) {
    DynamicObject imBill = (DynamicObject) model.getDataEntity().getDynamicObject("imbill");
    if (imBill == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0",
          "scmc-im-formplugin", new Object[] {}));
      return;
    }
    String imBillNum = imBill.getString("number");
    // The exchange-rate date is chosen from head DateTimeProp fields only, so no entry key is
    // given.
    HeadFieldStrategy fieldStrategy = new HeadFieldStrategy(new IDataEntityProperty[] {new DateTimeProp()});
    // 已选中
    List<String> filterList = new ArrayList<String>(16);
    String exrateDateFieldKey = model.getDataEntity().getString("exratedatefieldkey");
    if (StringUtils.isNotBlank(exrateDateFieldKey))
      filterList.add((String) exrateDateFieldKey);
    FormShowHelper.showColsTreeForm(this, imBillNum, -1, fieldStrategy, null, filterList, "exratedatefieldCB");

  }

  private void clickAmountField(IDataModel model) {
    DynamicObject imBill = (DynamicObject) model.getDataEntity().getDynamicObject("imbill");
    if (imBill == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0",
          "scmc-im-formplugin", new Object[] {}));
      return;
    }

    String priceKey = (String) model.getValue("pricefieldkey");
    // Returned amount fields are checked against the price field's currency, so the price field
    // must be chosen first.
    if (StringUtils.isBlank(priceKey)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请先选择单位成本回填字段。", "SBS-E-716514", "scmc-im-formplugin", new Object[] {}));
      return;
    }

    // The current row goes to the selector; closeCallSetEntryField later reads the target row from
    // the page cache key rowindex.
    int rowIndex = model.getEntryCurrentRowIndex("amountcalentry");
    String billEntry = model.getDataEntity().getString("billentrykey");

    String imBillNum = imBill.getString("number");
    EntryFieldStrategy fieldStrategy = new EntryFieldStrategy(billEntry,
        new IDataEntityProperty[] {new AmountProp()});
    List<String> filterList = new ArrayList<String>(16);
    // Amount keys already used by any row are passed as selected, e.g. rows holding keys a and b
    // give filterList [a, b].
    DynamicObjectCollection calEntrys = model.getDataEntity(true).getDynamicObjectCollection("amountcalentry");
    for (DynamicObject calEntry : calEntrys) {
      String amountField = calEntry.getString("amountfieldkey");
      if (StringUtils.isNotBlank(amountField))
        filterList.add(amountField);
    }

    FormShowHelper.showColsTreeForm(this, imBillNum, rowIndex, fieldStrategy, null, filterList, "amountfieldCB");

  }

  private void clickFormula(IDataModel model) {
    DynamicObject imBill = (DynamicObject) model.getDataEntity().getDynamicObject("imbill");
    if (imBill == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0",
          "scmc-im-formplugin", new Object[] {}));
      return;
    }

    String imBillNum = imBill.getString("number");

    int rowIndex = model.getEntryCurrentRowIndex("amountcalentry");
    // The row's saved formula JSON is passed so the editor opens with the current formula; it is
    // null for a row with none.
    String formulaJson = (String) model.getValue("formulajson_tag", rowIndex);

    FormShowHelper.showEntryFormulaForm(this, rowIndex, imBillNum, formulaJson, "formulajsonCB");
  }

  private void imBillChange(Object oldValue) {
    // A first choice of bill (old value null) needs no confirm; replacing one does, because
    // confirming clears most of the configuration.
    if (oldValue != null) {

      DynamicObject oldImBill = (DynamicObject) oldValue;
      Map<Object, Object> confirmInfo = new HashMap<>(16);
      // The old bill's primary key is serialized into the confirm's custom value so
      // imBillConfirmCb can restore it on cancel.
      confirmInfo.put("imbill", oldImBill.getPkValue());

      String msg = ResManager.loadKDString("切换业务单据将清除页面的信息，是否继续操作？", "QueryPriceEditPlugin_1",
          "scmc-im-formplugin", new Object[] {});
      ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("imbillCB", this);
      this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null,
          SerializationUtils.toJsonString(confirmInfo));
    } else
      // 设置操作项下拉显示
      FormShowHelper.setOperationItems(this.getModel(), this.getView(), "imbill", "operation");
  }

  private void billEntryChange(Object newValue, Object oldValue) {
    // A cleared entry removes its key, the price field and all amount rows; a change from one
    // entry to another drops the price field and rows but leaves billentrykey alone. A first
    // choice (old value blank) clears nothing.
    if (StringUtils.isBlank(newValue)) {
      this.getModel().setValue("billentrykey", null);
      this.getModel().setValue("pricefield", null);
      // 清空算法
      this.getModel().deleteEntryData("amountcalentry");
    } else if (StringUtils.isNotBlank(newValue) && StringUtils.isNotBlank(oldValue)) {
      this.getModel().setValue("pricefield", null);
      // 清空算法
      this.getModel().deleteEntryData("amountcalentry");

    }
  }

  private void operationChange(Object newValue) {
    // Copies the name of the operation whose key matches the new value into operationname; if no
    // key matches, operationname keeps its value.
    if (newValue != null) {
      DynamicObject imBill = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("imbill");
      if (imBill == null)
        return;
      String imBillNum = imBill.getString("number");
      List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(imBillNum);
      for (Map<String, Object> operation : operations) {
        String opKey = (String) operation.get("key");
        if (opKey.equals(newValue))
          this.getModel().setValue("operationname", operation.get("name"));
      }
    } else
      this.getModel().setValue("operationname", null);
  }

  private void fieldChange(Object newValue, String filedKey) {
    // A new price or exchange-rate date field clears every row's amount field, since amount fields
    // are validated against the price field; e.g. three rows get amountfield and amountfieldkey
    // cleared.
    int count = this.getModel().getEntryRowCount("amountcalentry");
    for (int i = 0; i < count; i++) {
      this.getModel().setValue("amountfieldkey", null, i);
      this.getModel().setValue("amountfield", null, i);
    }
    // The key is cleared only when the display field is blanked; a new choice's key is written by
    // closedCallBack.
    if (StringUtils.isBlank(newValue)) {
      this.getModel().setValue(filedKey, null);
    }
  }

  private void filterChange(Object newValue) {
    // Clearing the filter text also drops its JSON and script, so no hidden filter remains.
    if (StringUtils.isBlank(newValue)) {
      this.getModel().setValue("billfilterjson_tag", null);
      this.getModel().setValue("billfilterscript_tag", null);
    }
  }

  private void entryFieldChange(Object newValue, int rowIndex) {
    // A blanked amount field also loses its key in the same row.
    if (StringUtils.isBlank(newValue)) {
      this.getModel().setValue("amountfieldkey", null, rowIndex);
    }
  }

  private void entryFormulaChange(Object newValue, int rowIndex) {
    // A blanked formula also loses its JSON and script in the same row.
    if (StringUtils.isBlank(newValue)) {
      this.getModel().setValue("formulajson_tag", null, rowIndex);
      this.getModel().setValue("formulascript_tag", null, rowIndex);
    }
  }

  /**
   * 切换业务单据单确认回调
   */

  private void imBillConfirmCb(MessageBoxResult result, String customValue) {
    // Without the stored old key the dialog result is ignored.
    if (StringUtils.isBlank(customValue))
      return;

    @SuppressWarnings("unchecked")
    Map<Object, Object> confirmInfo = (Map<Object, Object>) SerializationUtils.fromJsonString(customValue, Map.class);

    // Yes resets every bill-dependent field, display and key alike, and deletes all amount rows;
    // imbill already holds the new bill, so the operation list is rebuilt from it before operation
    // is cleared.
    if (MessageBoxResult.Yes.equals(result)) {
      this.getModel().setValue("billentry", null);
      FormShowHelper.setOperationItems(this.getModel(), this.getView(), "imbill", "operation"); // 设置操作项下拉显示
      this.getModel().setValue("operation", null);
      this.getModel().setValue("billfilter", null);
      this.getModel().setValue("billfilterjson_tag", null);
      this.getModel().setValue("billfilterscript_tag", null);
      this.getModel().setValue("pricefield", null);
      this.getModel().setValue("pricefieldkey", null);
      this.getModel().setValue("exratedatefield", null);
      this.getModel().setValue("exratedatefieldkey", null);

      // 清空算法
      this.getModel().deleteEntryData("amountcalentry");
    } else {
      // Any other result puts the previous bill back.
      Object imBill = confirmInfo.get("imbill");
      // 打开事务不触发propertychanged
      this.getModel().beginInit();
      this.getModel().setValue("imbill", imBill);
      this.getModel().endInit();
      this.getView().updateView("imbill");
    }
  }

  private void closeCallSetEntryField(IDataModel dataModel, IPageCache pageCache, String returnData, String field,
      String fieldKey) {
    // returnData is a JSON array of chosen fields; only the first element is used, with id as the
    // field key and text as the display.
    JSONArray fieldArr = (JSONArray) SerializationUtils.fromJsonString(returnData, JSONArray.class);
    if (fieldArr == null || fieldArr.isEmpty())
      return;
    // The target row comes from the page cache key rowindex and must parse as an integer when the
    // row is written.
    String rowIndex = pageCache.get("rowindex");
    Map<String, Object> fieldMap = (Map<String, Object>) fieldArr.get(0);

    String amountKey = (String) fieldMap.get("id");
    if (StringUtils.isNotBlank(amountKey)) {
      String costKey = (String) dataModel.getValue("pricefieldkey");
      if (StringUtils.isNotBlank(costKey)) // 此处判断的amountKey必定为单列字段，但costKey可能为关联据理字段
      {
        // Keys are dotted paths and only the last segment is looked up on the bill's main entity,
        // e.g. costKey x.y.price resolves property price.
        String[] costKeys = costKey.split("\\.");
        String[] amountKeys = amountKey.split("\\.");
        // imbill_id holds the bill's form id for loading its entity metadata; without it nothing
        // is written.
        String formId = (String) dataModel.getValue("imbill_id");
        if (StringUtils.isBlank(formId))
          return;
        MainEntityType entity = MetadataServiceHelper.getDataEntityType(formId);
        IDataEntityProperty costProp = entity.findProperty(costKeys[costKeys.length - 1]);
        IDataEntityProperty amProp = entity.findProperty(amountKeys[amountKeys.length - 1]);
        // If either resolved property is not an AmountProp, no currency comparison is made and the
        // method returns without writing the row.
        if (!(costProp instanceof AmountProp) || !(amProp instanceof AmountProp))
          return;

        // Two AmountProps with different control property names follow different currency fields,
        // so the selection is rejected with a tip.
        if (!((AmountProp) costProp).getControlPropName().equals(((AmountProp) amProp).getControlPropName())) {
          this.getView().showTipNotification(ResManager.loadKDString("重算字段与单位成本的币别不一致，请重新选择。", "SBS-E-141282",
              "scmc-im-formplugin", new Object[] {}));
          return;
        }
      }
    }
    // Reached when the amount key is blank, the price key is blank, or the control properties
    // match; writes the display text and the key into the remembered row.
    dataModel.setValue(field, fieldMap.get("text"), Integer.parseInt(rowIndex));
    dataModel.setValue(fieldKey, fieldMap.get("id"), Integer.parseInt(rowIndex));
  }
}
