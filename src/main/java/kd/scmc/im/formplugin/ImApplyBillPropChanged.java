/*
 * Reacts to field edits on an application bill whose lines sit in the billentry entry. The form
 * plugin hands each property-changed event to propertyChanged, which switches on the field name,
 * calls that field's handler, and then puts back any negative value on qty, baseqty, auditqty or
 * qtyunit2nd. Picking a material clears the row's dependent fields, refills them from the material
 * and its master record, and sets the lot, version and serial controls. Quantity and unit edits go
 * through shared conversion helpers, and lot-number and date edits keep production and expiry
 * dates consistent. Business-type and line-type changes only ask for confirmation and hand the
 * answer to the plugin's callbacks, while assignCfgMap and the page caches carry state between
 * calls.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillAssginCfgHelper;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FieldUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 申请单据属性值变化类型
 * 
 */
@SdkDeprecated
public class ImApplyBillPropChanged {
  /**
   * 单据视图
   */
  private IFormView   view   = null;
  /**
   * 表单插件
   */
  private AbstractFormPlugin plugin = null;
  /**
   * Used only by update2Version, which logs the version service failure here before raising a
   * business exception.
   */
  private Log         logger = LogFactory.getLog(ImApplyBillPropChanged.class);

  /**
   * 按单据标识和字段缓存是否存在分配配置
   */
  private Map<String, Boolean> assignCfgMap = new HashMap<>(16);

  /**
   * 单据属性变化服务类构造方法。
   * 
   * @param view
   *          the view
   * @param plugin
   *          the plugin
   */
  public ImApplyBillPropChanged(final IFormView view, final AbstractFormPlugin plugin) {
    // The plugin is kept for two purposes: its page cache holds the per-row secondary unit rates,
    // and it is the target of the clearSupplierOrEntry and clearMaterial confirmation callbacks.
    this.view = view;
    this.plugin = plugin;
  }

  /**
   * Gets the model.
   *
   * @return the model
   */
  protected IDataModel getModel() {
    return view.getModel();
  }

  /**
   * Gets the view.
   *
   * @return the view
   */
  protected IFormView getView() {
    return view;
  }
  /**
   * Fields checked at the end of propertyChanged: a negative new value on any of them is replaced
   * by the old value, or by zero.
   */
  private static List<String> qtyFields = new ArrayList<String>();
  static {
	  qtyFields.add("qty");
	  qtyFields.add("baseqty");
	  qtyFields.add("auditqty");
	  qtyFields.add("qtyunit2nd");
  }
  
  /**
   * 单据属性变化服务接口。
   * 
   * @param e
   *          the e
   */
  @SdkDeprecated
  public void propertyChanged(final PropertyChangedArgs e) {
    // Only the first change-set entry is read. Its row index selects the entry row for every
    // row-level handler, and header fields such as applyuser or billtype ignore it.
    final String propName = e.getProperty().getName();
    final ChangeData[] valueSet = e.getChangeSet();
    final Object newValue = valueSet[0].getNewValue();
    final Object oldValue = valueSet[0].getOldValue();
    final int rowIndex = valueSet[0].getRowIndex();
    // 校验值是否被改变，避免重复触发
    if (newValue instanceof BigDecimal && oldValue instanceof BigDecimal && newValue != null && oldValue != null && ((BigDecimal)newValue).compareTo((BigDecimal)oldValue) == 0) {
        // compareTo ignores scale, so 5.00 replacing 5 ends here before the available quantity is
        // cleared or any handler or negative check runs.
        return;
    }
    
    // Runs for every change that passed the equality check, before the field-specific handler, and
    // is given the field name and row.
    InvAvbQtyQueryHelper.clearAvbQty(propName, valueSet[0].getRowIndex(), this.view);
    switch (propName) {
    case "material":
      // resetMaterial must run first: it clears the row's quantities, units, dates and name, then
      // refills them, before the later steps set the master id, aux property, lot, version and
      // serial controls for the new material.
      resetMaterial((DynamicObject) newValue, rowIndex);
      changeMaterialByMaterial(newValue, rowIndex);
      changeMaterialByBillAuxpty((DynamicObject) newValue, rowIndex);
      changeMaterialByBillLot((DynamicObject) newValue, rowIndex); // 初始化批号控制
      update2Version((DynamicObject) newValue, rowIndex);// 更新物料版本
      subEntryUI(rowIndex);
      String entityNumber = getModel().getDataEntityType().getName();
      // The key is the form name followed by the field name, so im_materialreqbill gives
      // im_materialreqbillmaterial. On a miss AssignCfgHelper is asked once and its answer, false
      // included, is stored, so later material edits on the same object skip the lookup.
      Boolean isCfg = assignCfgMap.get(entityNumber + propName);
      if (isCfg == null) {
    	  isCfg = AssignCfgHelper.hasAssignCfg(entityNumber, propName);
          assignCfgMap.put(entityNumber + propName, isCfg);
      }
      if (isCfg) {
    	  // The counter lives in the view's page cache as text. A missing entry counts as 0, so
    	  // the first assigned material change stores 1, and the new count is written only after
    	  // the assignment has been applied.
    	  String cfgCount = view.getPageCache().get("assignCfgCount");
    	  int assignCfgCount = cfgCount == null ? 0 : Integer.parseInt(cfgCount);
    	  assignCfgCount++;
          BillAssginCfgHelper.assginCfgWithPropertyChange(getView(), e, "material", -1);
          view.getPageCache().put("assignCfgCount", String.valueOf(assignCfgCount));
      }
      break;
    case "materialname":
      changeMaterialName(oldValue, newValue, rowIndex);
      break;
    case "applyuser":
      changeApplyUser(newValue);
      break;
    case "qty":
      changeQty(newValue,rowIndex);
      break;
    case "auditqty":
      changeAuditQty(oldValue, newValue, rowIndex);
      break;
    case "qtyunit2nd":
      changeQtyOrUnitByBillBizQty(propName, newValue, rowIndex);
      break;
    // unit, priceqty and priceunit use the same conversion path as qtyunit2nd and auditqty. A qty
    // edit only copies into auditqty, and that change then takes this path.
    case "unit":
    case "priceqty":
    case "priceunit":
      changeQtyOrUnitByBillBizQty(propName, newValue, rowIndex);
      break;
    case "lot":
      changeLotByBillLot(e, propName, rowIndex);
      break;
    case "lotnumber":
      relSpace(rowIndex, "lotnumber");
      // relSpace first normalises the stored lot number, so the value is read again from the model
      // instead of taken from newValue.
      changeLotNumber(oldValue, getModel().getValue("lotnumber", rowIndex), rowIndex);
      break;
    case "serialnumber":
      // Only the full-width-space cleanup applies to serial numbers; no lookup follows.
      relSpace(rowIndex, "serialnumber");
      break;
    case "billtype":
      changeBillType(newValue, oldValue);
      break;
    case "biztype":
      changeBizType(oldValue);
      break;
    case "linetype":
      changeLineType(oldValue, newValue, rowIndex);
      break;
    case "producedate":
        changeProduceDate((Date)newValue,rowIndex);
        break;
    case "expirydate":
        changeExpirydate((Date)oldValue, (Date)newValue, rowIndex);
        break;
    //项目wbs变更影响
    case "project":
      // Changing the project clears the row's wbs field, and the inproject case does the same for
      // inwbs.
      ImWBSHelper.clearWBS(rowIndex,getView(), "wbs");
      break;
    case "inproject":
      ImWBSHelper.clearWBS(rowIndex,getView(), "inwbs");
      break;
    case "wbs":
      // The paired project field name is passed along: project for wbs, inproject for inwbs.
      ImWBSHelper.changeWBSWithProject(newValue,rowIndex,getView(), "project");
      break;
    case "inwbs":
      ImWBSHelper.changeWBSWithProject(newValue,rowIndex,getView(), "inproject");
      break;
    default:
      break;
    }
    
    // Runs after the handler. A negative entry is replaced by the old value when that was above
    // zero, otherwise by zero: old 3 and new -2 restore 3, while old null or 0 and new -2 write 0.
    if (qtyFields.contains(propName) && newValue instanceof BigDecimal) {
    	BigDecimal value = (BigDecimal) newValue;
    	BigDecimal oldValueBigDecimal = BigDecimal.ZERO;
    	if (oldValue != null && ((BigDecimal) oldValue).compareTo(BigDecimal.ZERO) > 0) {
    		oldValueBigDecimal = (BigDecimal) oldValue;
    	}
    	if (value.compareTo(BigDecimal.ZERO) < 0) {
    		this.view.getModel().setValue(propName, oldValueBigDecimal, rowIndex);
    	}
    }
  }

  /**
   * 物料名称被清空时恢复原值。
   *
   * @param oldValue the old value
   * @param newValue the new value
   * @param rowIndex the row index
   */
  private void changeMaterialName(final Object oldValue, final Object newValue, final int rowIndex) {
    // Blank means null, empty, or only whitespace after trimming. The old name comes back only
    // while the row still has a material, so a row without a material can keep an empty name.
    if ((newValue == null || "".equals(newValue) || "".equalsIgnoreCase(newValue.toString().trim())) && (null != oldValue)) {
      Object value = this.getModel().getValue("material", rowIndex);
      if (value != null) {
        this.getModel().setValue("materialname", oldValue, rowIndex);
        this.getView().updateView("materialname", rowIndex);
      }
    }
  }

  /**
   * 变更申请人时，修改申请部门
   *
   * @param newValue the new value
   */
  private void changeApplyUser(final Object newValue) {
    if (ObjectUtils.isNotEmpty(newValue)) {
      DynamicObject applyUser = (DynamicObject) newValue;
      // The department list is requested with the flags TRUE and FALSE. A cleared user or an empty
      // list changes nothing, so the previous applydept stays.
      List<Long> userdeptIds = UserServiceHelper.getUserDepartments((Long) applyUser.getPkValue(), Boolean.TRUE, Boolean.FALSE);
      if (CollectionUtils.isNotEmpty(userdeptIds)) {
        // The department is written in init mode, like the other silent writes in this class, and
        // the view is refreshed afterwards.
        this.getModel().beginInit();
        this.getModel().setValue("applydept", userdeptIds.get(0));
        this.getModel().endInit();
        this.getView().updateView("applydept");
      }
    }
  }
  
  /**
   * 变更核准数量。
   *
   * @param oldValue the old value
   * @param newValue the new value
   * @param rowIndex the row index
   */
  private void changeAuditQty(final Object oldValue, final Object newValue, final int rowIndex) {
    // qty is read as non-null here. An approved quantity equal to qty is allowed: with qty 10, an
    // auditqty of 10 goes on to conversion, while 11 shows the error and restores the old value.
    BigDecimal qty = (BigDecimal) view.getModel().getValue("qty", rowIndex);
    if (qty.compareTo((BigDecimal) newValue) < 0) {
      view.showErrorNotification(ResManager.loadKDString("核准数量不能大于数量。", "ImApplyBillPropChanged_4", "scmc-im-formplugin"));
      view.getModel().setValue("auditqty", oldValue, rowIndex);
    } else {
      changeQtyOrUnitByBillBizQty("auditqty", newValue, rowIndex);
    }
  }
  
  /**
   * 变更数量
   * *
   * @param newValue the new value
   * @param rowIndex the row index
   */
  private void changeQty(final Object newValue, final int rowIndex) {
    // Quantity copies into the approved quantity unless negative (the negative guard puts qty back,
    // whose change copies the old value). The equal value passes the limit in changeAuditQty.
    if (!(newValue instanceof BigDecimal) || ((BigDecimal) newValue).signum() >= 0) {
      view.getModel().setValue("auditqty", newValue, rowIndex);
    }
  }
  /**
   * 重置物料信息。
   *
   * @param material the material
   * @param rowIndex the row index
   */
  private void resetMaterial(final DynamicObject material, final int rowIndex) {
    final IDataModel bill = this.view.getModel();
    // Clearing runs for every material change, including clearing the material. configuredcode is
    // disabled, and only resetMaterialInfo can enable it again, for a master whose
    // configproperties is "2".
    clearMaterialInfo(bill, rowIndex);
    this.getView().setEnable(Boolean.FALSE, rowIndex, "configuredcode");
    if (material == null) {
      return;
    }

    resetMaterialInfo(bill, material, rowIndex);
  }

  /**
   * All clears run in init mode, and the row is redrawn once at the end. Fields that this form's
   * billentry lacks are skipped by clearEntryField, so the same list works for entries with fewer
   * fields.
   */
  private void clearMaterialInfo(IDataModel bill, int rowindex) {
    bill.beginInit();
    this.clearEntryField("auditqty", rowindex);
    this.clearEntryField("unit", rowindex);
    this.clearEntryField("qty", rowindex);
    this.clearEntryField("baseunit", rowindex);
    this.clearEntryField("baseqty", rowindex);
    this.clearEntryField("priceqty", rowindex);
    this.clearEntryField("priceunit", rowindex);
    this.clearEntryField("priceunitrate", rowindex);
    this.clearEntryField("bizunit", rowindex);
    this.clearEntryField("qtybizunit", rowindex);
    this.clearEntryField("bizunitrate", rowindex);
    this.clearEntryField("unit2nd", rowindex);
    this.clearEntryField("qtyunit2nd", rowindex);
    this.clearEntryField("auxpty", rowindex);
    this.clearEntryField("producedate", rowindex);
    this.clearEntryField("expirydate", rowindex);
    this.clearEntryField("materialname", rowindex);
    this.clearEntryField("configuredcode", rowindex);
    this.clearEntryField("serialnumber", rowindex);
    bill.endInit();
    BillViewHelper.updateViewRow(view, rowindex, "billentry");
  }

  /**
   * The billentry metadata is checked first, so setValue is never called for a field this entry
   * does not define.
   */
  private void clearEntryField(String fieldkey, int rowIndex) {
    IDataModel model = this.getModel();
    if (MetaDataHelper.isExistField(model, "billentry", fieldkey)) {
      model.setValue(fieldkey, null, rowIndex);
    }
  }

  /**
   * 重置物料信息。
   *
   * @param bill     the bill
   * @param material the material
   * @param rowIndex the row index
   */
  private void resetMaterialInfo(final IDataModel bill, final DynamicObject material, final int rowIndex) {
    // material is the record from the event and masterMaterial its master from MaterialHelper. The
    // base unit, disposable flag, name, config property and aux unit come from the master, while
    // the inventory unit, shelf-life and serial settings come from the passed record.
    final DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
    boolean isdisposable = masterMaterial.getBoolean("isdisposable");
    String materialName = masterMaterial.getString("name");

    this.getView().setEnable(Boolean.valueOf("2".equals(masterMaterial.get("configproperties"))), rowIndex, "configuredcode");
    this.getModel().beginInit();
    // Both branches write the master's name; the disposable flag decides only whether the user may
    // edit it.
    if (isdisposable) {

      bill.setValue("materialname", materialName, rowIndex);
      this.getView().setEnable(Boolean.TRUE, rowIndex, "materialname");
    } else {
      bill.setValue("materialname", materialName, rowIndex);
      this.getView().setEnable(Boolean.FALSE, rowIndex, "materialname");
    }
    this.getView().updateView("materialname", rowIndex);

    // The row takes the line type of the first selected grid row: if row 0 is selected and row 3
    // gets a material, row 3 takes row 0's linetype. With no selection the line type is left as it
    // is.
    EntryGrid grid = getView().getControl("billentry");
    int[] selectRows = grid.getSelectRows();
    if (selectRows != null && selectRows.length != 0) {
      int selectedRow = grid.getSelectRows()[0];
      bill.setValue("linetype", bill.getValue("linetype", selectedRow), rowIndex);
      this.getView().updateView("linetype", rowIndex);
    }
    this.getModel().endInit();

    // 基本单位
    DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
    // A master without a base unit aborts the material change with a business exception, after the
    // name and line type have already been written.
    if (baseUnit == null) {
      throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
    }

    bill.setValue("baseunit", baseUnit.getPkValue(), rowIndex);

    // 数量单位
    DynamicObject unit = material.getDynamicObject("inventoryunit");
    bill.setValue("unit", unit == null ? null : unit.getPkValue(), rowIndex);

    // 保质期管理
    boolean isOnShelf = material.getBoolean("enableshelflifemgr");
    this.getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, "producedate");
    this.getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, "expirydate");

    // 序列号
    boolean enableSerialNum = SerialNumberHelper.isEnableSerial(material);
    this.getView().setEnable(Boolean.valueOf(enableSerialNum), rowIndex, "serialnumber");

    // 库存单位处理
    DynamicObject invUnit = material.getDynamicObject("inventoryunit");
    // This is the same inventoryunit read above, but it is checked only here. A material without
    // it has already had unit cleared and baseunit set when the exception is raised.
    if (invUnit == null) {
      throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INVUNIT()));
    }

    // 启用多计量单位，父计量单位
    DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit"); // 多计量单位
    Boolean isUseAuxptyUnit = auxptyUnit != null;

    // 辅单位
    if (isUseAuxptyUnit) {
      // The rate converts from the aux unit to the base unit for this master, and a null rate is
      // stored as 0. It is cached under unit2ndrate_ plus the row index, so row 2 uses
      // unit2ndrate_2; the same plugin page cache is passed to AuxQtyAndUnitHelper in
      // changeQtyOrUnitByBillBizQty.
      BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
          (Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue());
      bill.setValue("unit2nd", auxptyUnit.getPkValue(), rowIndex);
      IPageCache pageCache = this.plugin.getPageCache();
      unit2ndRate = unit2ndRate == null ? BigDecimal.ZERO : unit2ndRate;
      pageCache.put("unit2ndrate_" + rowIndex, unit2ndRate.toString());
      // Visibility applies to the whole grid and is only ever turned on here. Editability of
      // qtyunit2nd is set per row from whether an aux unit exists.
      this.getView().setVisible(Boolean.TRUE, new String[] { "unit2nd" });
      this.getView().setVisible(Boolean.TRUE, new String[] { "qtyunit2nd" });
    }
    this.getView().setEnable(isUseAuxptyUnit, rowIndex, "qtyunit2nd");
    BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
  }

  /**
   * 变更物料。
   *
   * @param newValue the newValue
   * @param rowIndex the row index
   */
  private void changeMaterialByMaterial(final Object newValue, final int rowIndex) {
    // A null newValue is not a DynamicObject, so clearing the material does nothing here. The
    // master id is cleared only when CommonUtils.isNull reports the object as empty.
    IDataModel bill = this.view.getModel();
    if (newValue instanceof DynamicObject) {
      DynamicObject material = (DynamicObject) newValue;
      if (CommonUtils.isNull(material)) {
        if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
          bill.beginInit();
          bill.setValue("materialmasterid", null, rowIndex);
          bill.endInit();
        }
        return;
      }

      DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
      if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
        bill.beginInit();
        // The master record is stored in init mode, and only that cell is refreshed, not the whole
        // row.
        bill.setValue("materialmasterid", masterMaterial, rowIndex);
        bill.endInit();
        BillViewHelper.updateViewField(this.view, rowIndex, "billentry", new String[] { "materialmasterid" });
      }

      if (masterMaterial.getBoolean("isdisposable")) {
        this.view.setEnable(Boolean.TRUE, rowIndex, "materialname");
      } else {
        this.view.setEnable(Boolean.FALSE, rowIndex, "materialname");
      }
    }
  }
  /**
   * 根据物料的辅助属性控制是否启用 辅助属性
   *
   * @param materialInvInfo  物料信息
   * @param rowIndex 分录行号
   */
  private void changeMaterialByBillAuxpty(final DynamicObject materialInvInfo, final int rowIndex) {
    // The auxpty column is shown only when the flag is on and the field exists, and it is never
    // hidden here. The row's editability always follows isuseauxpty of the master.
    IDataModel bill = this.view.getModel();
    DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
    if (!CommonUtils.isNull(material)) {
      Boolean isuseauxpty = material.getBoolean("isuseauxpty");
      if (isuseauxpty && FieldUtils.isExistField(bill, "auxpty")) {
        this.view.setVisible(Boolean.TRUE, new String[] { "auxpty" });
      }
      this.view.setEnable(isuseauxpty, rowIndex, new String[] { "auxpty" });
    }
  }
  
  
  /**
   * 根据物料的启用批号维度控制批号隐藏显示 录入批号初始化和只读控制
   *
   * @param materialInvInfo  物料信息
   * @param rowIndex 分录行号
   */
  private void changeMaterialByBillLot(final DynamicObject materialInvInfo, final int rowIndex) {
    IDataModel bill = this.view.getModel();
    // The lot number is cleared with an ordinary setValue before the null check, so a cleared
    // material also loses it. The lotnumber and lot editability then follows enablelot of the
    // passed record.
    bill.setValue("lotnumber", null, rowIndex);
    if (null == materialInvInfo) {
      return; 
    }
    Boolean enablelot = materialInvInfo.getBoolean("enablelot");
    this.view.setEnable(enablelot, rowIndex, new String[] { "lotnumber" });
    this.view.setEnable(enablelot, rowIndex, new String[] { "lot" });
  }

  /**
   * 变更单据数量
   *
   * @param propName the prop name
   * @param newValue the new value
   * @param rowIndex the row index
   */
  private void changeQtyOrUnitByBillBizQty(final String propName, final Object newValue, final int rowIndex) {
    // 数量更改后，单据标准数量和计算数量根据单据转换率进行换算
    if("unit".equals(propName))
      view.setEnable(Boolean.valueOf(newValue !=null), rowIndex, "qty");
    
    // A row with neither a material nor a master id rejects the edit with an exception before any
    // conversion. When the entry has no materialmasterid field, the material stands in for the
    // master.
    IDataModel bill = this.getModel();
    Object material = bill.getValue("material", rowIndex);
    Object masterMaterial = material;
    if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
      masterMaterial = bill.getValue("materialmasterid", rowIndex);
    }
    if (StringUtils.isBlank(material) && StringUtils.isBlank(masterMaterial)) {
      throw new KDBizException(ResManager.loadKDString("请选择物料编码。", "IM-E-320406", "scmc-im-formplugin"));
    }
    // Main quantities and units are recomputed first, then the aux quantity or unit using the rate
    // cached per row, and finally the row is redrawn.
    BillUnitAndQtytHelper.setBizQtyAndUnitWithAuditQty(bill, rowIndex, propName, newValue);
    
    // 设置辅数量或者辅单位
    AuxQtyAndUnitHelper.setAuxBizQtyAndUnit(this.plugin.getPageCache(), bill,  rowIndex,  propName, newValue);
    
    // 刷新界面，避免界面显示有问题
    BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
  }

  /**
   * 根据批号启用情况修改批号控制
   *
   * @param e        the e
   * @param rowIndex the row index
   */
  private void changeLotByBillLot(final PropertyChangedArgs e, final String propName, final int rowIndex) {
    // The qualified key is built from the property name, giving billentry.lot, and passed to
    // LotMainFileHelper together with lotnumber as the number field.
    String entryName = "billentry";
    String lotidField = entryName + "." + propName;
    String lotnumberField = "lotnumber";
    LotMainFileHelper.changeLot(e, getModel(), getView(), entryName, rowIndex, lotidField, lotnumberField);
  }

  private void changeLotNumber(Object oldValue, Object newValue, int rowIndex) {
    IDataModel model = this.getModel();
    // A typed lot number breaks the link to any lot record. The lot is cleared without firing a
    // change event, and then dates are looked up for the new number.
    DataChangeHelper.setValue(model, "lot", null, rowIndex, false);

    setLifeDateByLotNmber(rowIndex, (String) newValue, model);
  }

  private void setLifeDateByLotNmber(int rowIndex, String lotNumber, IDataModel model) {
	// 启用保质期管理的物料，根据物料+批号带出生产日期和到期日期
    String orgKey = "org";
    // im_materialreqbill keeps its organisation in bizorg; other forms keep it in org.
    String formId = getModel().getDataEntityType().getName();
    if ("im_materialreqbill".equals(formId)) {
      orgKey = "bizorg";
    }
    DynamicObject org = (DynamicObject) model.getValue(orgKey);
    DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
    if (org == null || material == null) {
      return;
    }
    if (!material.getBoolean("enableshelflifemgr"))
      return;
    // Finds the newest im_lotintrack row for this master, organisation and lot number, ordered by
    // biztime then createtime and limited to one row. Its dates overwrite producedate and
    // expirydate without events, nulls included; no match leaves the dates as they were.
    QFilter qFilter = new QFilter("materialmaster", "=", material.getLong("masterid.id"));
    qFilter.and("org", "=", org.getPkValue());
    qFilter.and("lotnumber", "=", lotNumber);
    DynamicObjectCollection query = QueryServiceHelper.query("im_lotintrack", "producedate,expirydate", qFilter.toArray(),"biztime desc, createtime desc", 1);
    if (query != null && query.size() > 0) {
      DynamicObject lotinTrack = query.get(0);
      Date producedate = lotinTrack.getDate("producedate");
      Date expirydate = lotinTrack.getDate("expirydate");
      this.setValue("producedate", producedate, rowIndex, false);
      this.setValue("expirydate", expirydate, rowIndex, false);
    }
  }

  /**
   * 通过单据类型变更业务类型
   *
   * @param newValue 单据类型的值
   * @param oldValue the old value
   */
  private void changeBillType(final Object newValue, final Object oldValue) {
    // Clearing the bill type is undone by writing the old value back in init mode.
    if (newValue == null) {
      this.getModel().beginInit();
      this.getModel().setValue("billtype", oldValue);
      this.getModel().endInit();
    } else {
      if (!CommonUtils.isNull(newValue) && newValue instanceof DynamicObject) {
        String formid = this.getModel().getDataEntityType().getName();
        DynamicObject billType = (DynamicObject) newValue;
        // 取单据类型时，只取新增的业务类型
        DynamicObject bizType = BizTypeHelper.getBizTypeByBillType(formid, billType);
        // Without a business type for this form and bill type, biztype is shown and made editable
        // for a manual choice. Otherwise it is set by id with an ordinary setValue, which goes
        // through the biztype handling.
        if (CommonUtils.isNull(bizType)) {
          this.view.setVisible(Boolean.TRUE, new String[] { "biztype" });
          this.view.setEnable(Boolean.TRUE, new String[] { "biztype" });
        } else {
          this.view.getModel().setValue("biztype", Long.valueOf(bizType.getLong("id")));
        }
      }
    }
  }

  /**
   * 在更改业务类型时，根据要求提示用户，当确认清除时，则清除业务字段,未确认则不变换业务类型
   * 
   */
  private void changeBizType(final Object oldValue) {
    // The new type is already in the model and is not reverted here. The old type id travels in
    // the confirmation data for the plugin's clearSupplierOrEntry callback.
    showBizTypeChangeConfirm(oldValue);
  }

  /**
   * 显示业务类型变更提示，需清除信息。
   * 
   * @param oldValue 原业务类型
   */
  private void showBizTypeChangeConfirm(final Object oldValue) {
    final IDataModel model = this.getModel();

    // Gathers the new type's domain, the old type id and every entry row index; three rows give
    // [0, 1, 2]. This map, serialised to JSON, becomes the confirmation's custom data.
    DynamicObject bizType = (DynamicObject) model.getValue("biztype");
    Object domain = bizType == null ? null : bizType.get("domain");
    DynamicObject oldBizType = oldValue == null ? null : (DynamicObject) oldValue;
    int entryRowCount = model.getEntryRowCount("billentry");
    String formId = this.getModel().getDataEntityType().getName();

    Map<Object, Object> confirmInfo = new HashMap<Object, Object>(4);
    List<Integer> clearEntryIndexList = new ArrayList<Integer>(entryRowCount);
    for (int i = 0; i < entryRowCount; i++) {
      clearEntryIndexList.add(i);
    }

    confirmInfo.put("newBizDomain", domain);
    confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
    confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());

    // Only material requisition forms add the clearSupplier flag.
    if (formId.equals("im_materialreqbill")) {
      validateClearInfo(confirmInfo);
    }
    ConfirmCallBackListener cb = new ConfirmCallBackListener("clearSupplierOrEntry", this.plugin);
    this.getView().showConfirm(ResManager.loadKDString("切换业务类型将清除当前单据分录信息，是否确认切换？",
        "ImApplyBillPropChanged_2", "scmc-im-formplugin"), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
        SerializationUtils.toJsonString(confirmInfo));
  }

  /**
   * 校验是否需要清除信息
   * 
   * @param confirmInfo
   */
  private void validateClearInfo(final Map<Object, Object> confirmInfo) {
    // The preset false is overwritten by the result of the check.
    confirmInfo.put("clearSupplier", false);

    boolean clearSupplier = checkIfClearSupplier();
    confirmInfo.put("clearSupplier", clearSupplier);
  }

  /**
   * 检查是否需要清除供货组织
   * 检查规则：
   * 供应商VMI模式下，不清除供货组织以及分录信息
   *
   * @return true, if successful
   */
  private boolean checkIfClearSupplier() {
    // True only when the supply owner is a supplier (type bd_supplier) whose enablevmi flag is
    // off. No owner or any other owner type gives false, and the supplier is reloaded from cache
    // with only id and enablevmi.
    IDataModel model = this.getModel();
    boolean clearSupplier = false;
    DynamicObject supplier = (DynamicObject) model.getValue("supplyowner");
    String supplyownerType = (String) model.getValue("supplyownertype");

    if (supplier != null && "bd_supplier".equals(supplyownerType)) {
      supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier", "id,enablevmi");
      clearSupplier = !supplier.getBoolean("enablevmi");
    }
    return clearSupplier;
  }

  /**
   * 在需求变更行类型时候，提示用户，当确认清除时，则仅仅清除当前行的物料信息，未确认则不变换行类型
   * 
   * @param oldValue old Value
   * @param newValue new Value
   * @param rowIndex rowIndex
   */
  private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
    // A cleared line type gets its old value back, and a first value is written again as it is. A
    // change between two types asks for confirmation, and so does the case where both values are
    // null.
    if (newValue == null && oldValue != null) {
      // 行类型被清空时，恢复原值
      getModel().setValue("linetype", oldValue, rowIndex);
      return;
    } else if (oldValue == null && newValue != null) {
      // 从行类型为空改成有值,则直接赋值生效
      getModel().setValue("linetype", newValue, rowIndex);
      return;
    }

    DynamicObject oldLineType = oldValue == null ? null : (DynamicObject) oldValue;

    // The old type id and the row index go to the plugin's clearMaterial callback as JSON custom
    // data.
    Map<Object, Object> confirmInfo = new HashMap<Object, Object>(4);
    confirmInfo.put("oldLineTypeId", oldLineType == null ? null : oldLineType.getPkValue());
    confirmInfo.put("rowIndex", rowIndex);
    // 清除物料
    ConfirmCallBackListener cb = new ConfirmCallBackListener("clearMaterial", this.plugin);
    this.getView().showConfirm(
        ResManager.loadKDString("切换行类型将清除当前分录的物料信息，是否切换？", "ImApplyBillPropChanged_3", "scmc-im-formplugin"), null,
        MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
  }

  /**
   * 更新物料版本。
   *
   * @param materialInvInfo the material inv info
   * @param rowIndex        the row index
   */
  private void update2Version(final DynamicObject materialInvInfo, final int rowIndex) {
    // A cleared material clears mversion. Otherwise the bd IMasterDataService getVersionByMaterial
    // call gets masterid_id; a blank or "0" answer clears mversion and any other id is stored as a
    // Long. Any failure, including a non-numeric id in Long.valueOf, is logged and rethrown as a
    // business exception.
    if (materialInvInfo == null) {
      this.getModel().setValue("mversion", (DynamicObject) null, rowIndex);

    } else {

      try {
        String versionId = (String) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataService",
            "getVersionByMaterial", new Object[] { materialInvInfo.getLong("masterid_id") });
        // 如果有版本号则写入，没有则清空。
        if (StringUtils.isNotBlank(versionId) && !"0".equals(versionId))
          this.getModel().setValue("mversion", Long.valueOf(versionId), rowIndex);
        else
          this.getModel().setValue("mversion", (DynamicObject) null, rowIndex);
      } catch (Exception e) {
        logger.error(e);
        throw new KDBizException(ResManager.loadKDString("物料版本“查询服务”出错，请稍后重试。", "ImApplyBillPropChanged_0",
            "scmc-im-formplugin"));
      }
    }

  }

  /**
   * 根据物料是否启用序列号带出序列号字段的控制
   *
   * @param row 行号
   */
  private void subEntryUI(int row) {
    // The two serial panels are disabled for row -1, a missing row or a row without a material;
    // otherwise they follow enableserial. They are form-level controls, so the latest material
    // change decides their state.
    if (row == -1) {
      this.getView().setEnable(Boolean.FALSE, "seradvconap", "serialimptpanelap");
      return;
    }
    DynamicObject rowEntity = this.getModel().getEntryRowEntity("billentry", row);
    if (null == rowEntity) {
      this.getView().setEnable(Boolean.FALSE, "seradvconap", "serialimptpanelap");
      return;
    }
    DynamicObject mat = (DynamicObject) rowEntity.getDynamicObject("material");
    if (null == mat) {
      this.getView().setEnable(Boolean.FALSE, "seradvconap", "serialimptpanelap");
      return;
    }
    boolean enableSer = mat.getBoolean("enableserial");
    // 扩展Button
    this.getView().setEnable(Boolean.valueOf(enableSer), "seradvconap", "serialimptpanelap");
  }
  
  /**
   * 生产日期变化
   * @param date
   */
  private void changeProduceDate(Date date, int rowIndex) {
    // Ends early for a cleared date or a material without shelf-life management. When
    // isCalShelflife with true returns false, the two dates are only checked against each other.
    if(date == null) return;
    DynamicObject materialInvInfo = (DynamicObject)getModel().getValue("material", rowIndex);
    if(materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")){
        return;
    }
    if(!MaterialHelper.isCalShelflife(materialInvInfo,true)){
        Date expirydate = (Date)getModel().getValue("expirydate", rowIndex);
        checkShelflifeDate(date,expirydate,rowIndex,"producedate",materialInvInfo);
    }else{
          //到期日 = 生产日期 +/- 保质期
          String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
          int shelflife = materialInvInfo.getInt("shelflife");
          String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
          int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);
          // The expiry is derived from shelflifeunit, shelflife, the new date and the end-date
          // calculation settings. If it falls before the production date, the production date is
          // cleared without an event and the message shows rowIndex + 1, so index 0 reads as row
          // 1; otherwise the expiry is written without an event.
          Date expirydate =  ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate,calculationForEnddateNum);
          if(expirydate.before(date)){
              String newExpirydateStr = getDateStr(expirydate);
              String newProduceDateStr = getDateStr(date);
              String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期“%3$s”小于生产日期“%4$s”，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置。","ImApplyBillPropChanged_1","scmc-im-formplugin"), rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr,newProduceDateStr);
              this.getView().showErrorNotification(msg);
              setValue("producedate", null, rowIndex, false);
          }else{
              setValue("expirydate", expirydate, rowIndex, false);
        }
    }
  }
  
  /**
   * 有效期变化
   * @param oldExpirydate
   * @param date
   * @param rowIndex
   */
  private void changeExpirydate(Date oldExpirydate,Date date, int rowIndex) {
      // Follows changeProduceDate but asks isCalShelflife with false, and works backward from the
      // expiry date.
      if(date == null) return;
      IDataModel model = getModel();
      DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", rowIndex);
      if(materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")){
          return;
      }
      // Without calculation the production date is left as it is, and checkShelflifeDate clears
      // the new expiry date if it falls before it.
      if(!MaterialHelper.isCalShelflife(materialInvInfo,false)){
          Date oldProducedate = (Date)model.getValue("producedate", rowIndex);
          checkShelflifeDate(oldProducedate,date,rowIndex,"expirydate",materialInvInfo);
      }else{
          String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
          int shelflife = materialInvInfo.getInt("shelflife");
          String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
          int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);
          Date oldProducedate = (Date)model.getValue("producedate", rowIndex);
          Date producedate = oldProducedate;
          //有效期录入，更改生产日期
          if(!"2".equals(calculationForEndDate)){
              //有效期计算方式：有效期 = 生产日期 +/- 保质期
              producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit,shelflife*-1,date,calculationForEndDate,calculationForEnddateNum);
          }else if(producedate!=null && date.before(producedate)){
              // On rejection the old expiry is restored, unless it also lay before the production
              // date. With production on day 10, old expiry on day 5 and new on day 8, the field
              // becomes empty rather than day 5.
              if(oldExpirydate!=null && oldExpirydate.before(producedate)){
                  oldExpirydate = null;
              }
              String newExpirydateStr = getDateStr(date);
              String newProduceDateStr = getDateStr(producedate);
              String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期“%3$s”小于生产日期“%4$s”，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置。","ImApplyBillPropChanged_1","scmc-im-formplugin"), rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr,newProduceDateStr);
              this.getView().showErrorNotification(msg);
              setValue("expirydate", oldExpirydate, rowIndex, false);
              return;
          }
          // Reached for every mode other than "2" and for accepted mode "2" edits, where the same
          // production date, possibly null, is written back; no change event fires.
          setValue("producedate", producedate, rowIndex, false);
      }
    }
  
  
  
  /**
   * 获取时间的字符串形式
   * @param date
   * @return
   */
  private String getDateStr(Date date){
      // A null date gives null. Otherwise a new formatter on each call gives yyyy-MM-dd text for
      // the messages.
      String dateStr = null;
      if(date == null) return dateStr;
      
      SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
      dateStr = sd.format(date);
      return dateStr;
  }

  
  /**
   * Pass-throughs to DataChangeHelper, where the flag chooses whether the write fires change
   * events. Every row-level call in this class passes false.
   */
  public void setValue(String key,Object value,boolean isTriggerChangeEvent){
    DataChangeHelper.setValue(getModel(), key, value,isTriggerChangeEvent);
  }
  public void setValue(String key,Object value, int i,boolean isTriggerChangeEvent){
    DataChangeHelper.setValue(getModel(), key, value, i ,isTriggerChangeEvent);
  }
  /**
   * Replaces each ideographic space U+3000 with an ordinary space, then trims both ends and writes
   * back without an event, so a trailing full-width space disappears. A null value is left alone;
   * the row entity is read without a null check.
   */
  private void relSpace(int row, String field) {
    DynamicObject dynamicObject = getModel().getEntryRowEntity("billentry", row);
    String fieldValue = dynamicObject.getString(field);
    if (fieldValue != null) {
      fieldValue = fieldValue.replaceAll("\u3000", " ").trim();
      setValue(field, fieldValue, row, false);
    }
  }
  
  
  /**
   * 校验保质期日期
   * 1.生产日期大于到期日期，则提示错误信息
   * @param produceDate
   * @param expirydate
   * @param rowIndex
   * @param key
   * @param materialInvInfo
   */
  private void checkShelflifeDate(Date produceDate,Date expirydate, int rowIndex,String key,DynamicObject materialInvInfo ) {
      // Acts only when both dates are set and the expiry comes before the production date. It then
      // clears the field named by key, which is the one just edited, for example producedate when
      // called from changeProduceDate.
      if(expirydate!=null && produceDate!=null && expirydate.before(produceDate)){
          String newExpirydateStr = getDateStr(expirydate);
          String newProduceDateStr = getDateStr(produceDate);
          String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。", "ImBillPropChanged_9", "scmc-im-formplugin"), rowIndex + 1, materialInvInfo.get("masterid.name"),newExpirydateStr,newProduceDateStr );
          this.getView().showErrorNotification(msg);
          setValue(key, null, rowIndex, false);
      }
 }
}
