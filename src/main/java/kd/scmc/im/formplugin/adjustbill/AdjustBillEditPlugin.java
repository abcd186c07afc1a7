/*
 * Edit-form logic for an adjust bill that keeps a parent entry ("billentry", the before-conversion
 * rows) and its nested sub-entry ("afterentity", the after-conversion rows) in step. Row-add and
 * property-change events copy parent values into the matching sub-entry fields. The business type,
 * read through AdjustBizTypeHelper, decides which fields are copied, kept in sync or locked. Grid
 * binding and row clicks reapply sub-row view state for the selected parent row. Most sub-entry
 * reads and writes act on the parent entry's current row, so several paths set that index before
 * touching "afterentity".
 */
package kd.scmc.im.formplugin.adjustbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.AdjustBizTypeHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.consts.AdjustBillConst;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

public class AdjustBillEditPlugin extends ImTransformBillEditPlugin {
	
	/**
	 * Parent-entry fields that every new parent row after the first takes from row 0 (see
	 * copyFirstEntry), so later rows start with the same warehouse, status, owner and keeper as
	 * the first.
	 */
	private static String[] beforeFields=new String[] {"warehouse","location","invstatus","invtype","owner","ownertype","keeper","keepertype"};
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "lot1" is registered alongside the toolbar; itemClick only acts on the "scmcgenlotnum"
		// item key.
		this.addItemClickListeners(new String[] { "advcontoolbarap1" });
		this.addItemClickListeners(new String[] { "lot1" });
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey=FormUtils.getOpKey(args);
		if ("newaferentry".equals(opKey)) {
			IDataModel model=this.getModel();
			int parentindex=model.getEntryCurrentRowIndex("billentry");
			Object material=model.getValue("material", parentindex);
			if(material==null) {	
			//物料字段为空，取消界面所有操作
			args.setCancel(true);
				this.getView().showTipNotification(ResManager
	                    .loadKDString("请先选择转换前物料。", "AdjustBillEditPlugin_7", "scmc-im-formplugin", new Object[0]));
			return;	
		}
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			this.getModel().setEntryCurrentRowIndex("billentry", entryCurrentRowIndex);
			DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
			Object bizTypeId = bizType == null ? null : bizType.getPkValue();
			if(AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)||AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)||AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)
					||AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)||AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
				// Counts only the sub rows of the current parent row, because the sub-entry count
				// is taken relative to the parent entry's current row.
				int entryRowCount = this.getModel().getEntryRowCount("afterentity");
				if(entryRowCount>0) {
					this.getView().showTipNotification(ResManager
		                    .loadKDString("当前业务类型，转换后分录不允许有多条。", "AdjustBillEditPlugin_0", "scmc-im-formplugin", new Object[0]));
					args.setCancel(true);
					
				}
			}
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
        IDataModel model = this.getView().getModel();
		switch (itemKey) {
        case "scmcgenlotnum":
        	getLotCode(model);
            break;
        default:
            break;
		}
	}
	/**
	 * The param map tells the lot-code service which entry, material field and lot field to use.
	 * The service is called only when at least one lot-enabled after row has a lot number that is
	 * null or blank after trimming. An empty sub-entry throws instead of
	 * silently doing nothing.
	 */
	private void getLotCode(IDataModel model) {
		Map<String,String> param  =new HashMap<>(16);
		param.put("entryfield", "afterentity");
		param.put("material", "material1");
		param.put("lotmap", "lotnumber1");
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");
		if (entryEntity != null && !entryEntity.isEmpty()) {
			// The parent row's seq is read through the first after row's parent object; it is
			// later passed to the service as "seq" after adding one.
			int selectIndex = (int)((DynamicObject)((DynamicObject) entryEntity.get(0)).getParent()).get("seq");
			boolean flag = false;
			if (dataEntity != null) {
				for (DynamicObject row : entryEntity) {
					String lotnum = row.getString("lotnumber1");
					if (row.getBoolean("material1.enablelot") && (lotnum == null
							|| StringUtils.isEmpty(lotnum.trim()))) {
						flag = true;
						break;
					}
				}
			}
			if (flag) {
				param.put("seq", String.valueOf(selectIndex + 1));
				//(entity,rowdys,param)
				Map<Integer, String> map = (Map) DispatchServiceHelper.invokeBizService("bd", "sbd",
						"LotCodeRuleService", "getLotCode", new Object[] { dataEntity, entryEntity, param });
				String lotKey="lotnumber1";
				StringBuilder sb = new StringBuilder();
				// Values are written between beginInit and endInit so no change events fire per
				// row; the touched rows are then refreshed one by one with updateView, because
				// writes made in init mode are not pushed to the view by themselves.
				this.getView().getModel().beginInit();
				List<Integer> index=new ArrayList<>();
				for (Map.Entry<Integer, String> entry : map.entrySet()) {
					Integer seq = entry.getKey();
					String msg = entry.getValue();
					if (msg.startsWith("ERROR")) {
						sb.append(msg.substring("ERROR".length())).append('\n');
					} else {
						this.getView().getModel().setValue(lotKey, msg, (int) seq - 1);
						index.add(seq-1);
					}
				}
				this.getView().getModel().endInit();
				index.forEach(p->this.getView().updateView(lotKey, p));
				if (sb.length() > 0) {
					this.getView().showMessage(ResManager.loadKDString("生成批号异常", "AdjustBillEditPlugin_6", "scmc-im-formplugin", new Object[0]),
							sb.toString(), MessageTypes.Commit);
				}
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("请添加转换后物料明细数据。", "DisassembleBillEdit_4", "scmc-im-formplugin", new Object[0]));
		}
		
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
		for(int i=0;i<entryEntity.size();i++) {
			setKeeperEnable(i);
		}
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		if(entryCurrentRowIndex!=-1)
			subBillEntryUI(entryCurrentRowIndex);
	}

	@Override
	protected void initNewBeforeEntry(int rowIndex) {
		super.initNewBeforeEntry(rowIndex);
		if(rowIndex!=0) {
			copyFirstEntry(rowIndex);
		}else {
			setKeeperDefaltValue(rowIndex);
		}
		setKeeperEnable(rowIndex);
		DynamicObject warehouse=(DynamicObject)this.getModel().getValue("warehouse", rowIndex);
    	boolean isopenlocation=warehouse==null?false:warehouse.getBoolean("isopenlocation");
    	getView().setEnable(isopenlocation, rowIndex,new String[]{"location"});
	}
	
	private void copyFirstEntry(int rowIndex) {
		IDataModel model=this.getModel();
		for(String field:beforeFields) {
			this.setValue(field, model.getValue(field, 0), rowIndex, false);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String name = e.getEntryProp().getName();
		switch (name) {
		case "afterentity":
			RowDataEntity[] rows = e.getRowDataEntities();
			int i = this.getModel().getEntryCurrentRowIndex("billentry");
			for (RowDataEntity row : rows) {
				addAfterRow(i, row);
			}
			break;
		default:
			break;
		}
	}

	
	private void addAfterRow(int rowIndex,RowDataEntity row) {
		int subRow = row.getRowIndex();
		copyBeforeRow(rowIndex, subRow);
		this.setSubRowAfterAddRow(rowIndex, subRow);
	}
	
	
	private void setSubRowAfterAddRow(int rowIndex,int subRow) {
		this.setSubEntryByMaterial(subRow, rowIndex);
		this.setSubRowViewAfterAddRow(rowIndex, subRow);
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0)// 没有选中时默认取第一行
			rows = new int[] { 0 };
		for (int i : rows) {
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) this.getModel().getValue("afterentity", i);
			if (subEntrys == null)
				continue;
			else {
				for (int n = 0; n < subEntrys.size(); n++) {
					setSubRowAfterAddRow(i, n);
				}
			}
		}
	}

	/**
	 * The lock list depends on the business type and is renamed to sub-entry keys before locking.
	 * location1 is enabled or disabled from warehouse1's isopenlocation. When warehouse1 is empty,
	 * the location state is left as it is.
	 */
	private void setSubRowViewAfterAddRow(int rowIndex,int subRow) {
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		List<String> fieldArray = AdjustBizTypeHelper.getNeedLockFields(bizTypeId);
		String[] fields = fieldArray.toArray(new String[0]);
		this.addSubKey(fields);
		this.lockEntryFields(subRow, fields);
		
		DynamicObject warehouse=(DynamicObject) this.getModel().getValue("warehouse1", subRow,rowIndex);
		if(warehouse==null)
			return;
		boolean isopenlocation=warehouse.getBoolean("isopenlocation");
		if (isopenlocation) {
            this.getView().setEnable(Boolean.TRUE, subRow, new String[]{"location1"});
        } else {
            this.getView().setEnable(Boolean.FALSE, subRow, new String[]{"location1"});
        }
	}
	
	//entryRowClick调用view视图
	private void setSubRowViewByEntryClick(int rowIndex,int subRowIndex) {
		// Same locking as after a row add, but the material-based setup uses the overload that
		// takes material1 and its masterid. Rows without material1 get only the locks.
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		List<String> fieldArray = AdjustBizTypeHelper.getNeedLockFields(bizTypeId);
		String[] fields = fieldArray.toArray(new String[0]);
		this.addSubKey(fields);
		this.lockEntryFields(subRowIndex, fields);
		DynamicObject material=(DynamicObject) this.getModel().getValue("material1", subRowIndex);
		if(material!=null) {
			DynamicObject masterMaterial = material.getDynamicObject("masterid");
			this.setSubEntryByMaterial(material,masterMaterial, subRowIndex);
			}
	}
	private void addSubKey(String[] lockFields) {
		// Renames the array in place, so callers must not reuse the original parent-field names
		// after the call. For example, "unit" becomes "unit" + subSuffix.
		for(int i=0;i<lockFields.length;i++) {
			lockFields[i]=lockFields[i]+subSuffix;
		}
	}
	
	private void lockEntryFields(int row,String[] lockFields) {
		if(lockFields.length>0)
			this.getView().setEnable(Boolean.FALSE, row, lockFields);
	}
	
	/**
	 * Copies each billentry field named in the business type's copy list into the same key plus
	 * subSuffix on sub row disRow. "id" and "invaccid" are skipped even when listed. The parent
	 * row is selected in the grid first, so the copy reads and writes against resRow.
	 */
	private void copyBeforeRow(int resRow,int disRow) {
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		if(!AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
			
		}
		
		List<String> needCopyFields = AdjustBizTypeHelper.getNeedCopyFields(bizTypeId);
		AbstractGrid grid = (AbstractGrid)this.getView().getControl("billentry");
		grid.selectRows(resRow);
		Map<String, EntityType> type = this.getModel().getDataEntityType().getAllEntities();
		EntityType entityType = type.get("billentry");
		Map<String, IDataEntityProperty> map = entityType.getFields();
		String[] notCopyFields = new String[] { "id","invaccid" };
		List<String> notCopyArrays = Arrays.asList(notCopyFields);
		
		for (Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
			String beforeKey = field.getKey();
			if (!needCopyFields.contains(beforeKey) || notCopyArrays.contains(beforeKey))
				continue;
			Object beforeValue = this.getModel().getValue(beforeKey, resRow);
			this.setValue((beforeKey + subSuffix), beforeValue, disRow, false);
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Header or out-of-range clicks report a negative row and are ignored.
		super.entryRowClick(evt);
		int rowIndex = evt.getRow();
		if (rowIndex >= 0) {
			subBillEntryUI(rowIndex);
		}
	}

	/**
	 * Sets the current parent row first, because the sub-row count and the material1 reads below
	 * are taken from that row's sub-entry.
	 */
	private void subBillEntryUI(int row) {
		IDataModel model=this.getModel();
		model.setEntryCurrentRowIndex("billentry", row);
		
		SubEntryGrid subEntry = (SubEntryGrid) this.getControl("afterentity");
		if (subEntry != null) {
			int entryRowCount = this.getModel().getEntryRowCount("afterentity");
			for(int i=0;i<entryRowCount;i++) {
				setSubRowViewByEntryClick(row, i);
			}
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A thread-local flag that is explicitly false suppresses all handling, including the
		// superclass. A missing flag (null) lets the event through.
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal)
			return;
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change in the set supplies the parent and sub row indexes used below.
		int row = valueSet[0].getRowIndex();
		int parentRowIndex = valueSet[0].getParentRowIndex();
		
		// Deletes the parent row's after rows before the base handling runs, so the old after rows
		// of the previous material are gone before anything else reacts to the change.
		if("material".equals(propName)) {
			changeMaterial(row);
		}
		
		super.propertyChanged(e);
		
		if(!isChanged(e))
			return;
		switch (propName) {
			case "biztype":
				changeBizType();
				break;
			case "warehouse1":
				changeAfterWarehouse(valueSet);
				break;
			default:
				break;
		}
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		List<String> fields = getNeedSyncFields();
		// Fields synced for the business type are pushed down to the after rows, and some fields
		// bring a partner field along: ownertype brings owner, keepertype brings keeper, and lot
		// and lotnumber bring each other. A unit, qty or qtyunit2nd change instead recomputes the
		// sub-entry quantities.
		if (fields.contains(propName)) {
			if("project".equalsIgnoreCase(propName)||"wbs".equalsIgnoreCase(propName))
				setAllSubEntryValueAsParentWithValueChange(propName,e.getChangeSet()[0].getRowIndex());
			copyFieldToAfterEntry(propName, row);
			if("ownertype".equals(propName)) {
				copyFieldToAfterEntry("owner", row);
			}else if("keepertype".equals(propName)) {
				copyFieldToAfterEntry("keeper", row);
			}
			else if("lot".equals(propName)) {
				copyFieldToAfterEntry("lotnumber", row);
				subBillEntryUI(this.getModel().getEntryCurrentRowIndex("billentry"));
			}
			else if("lotnumber".equals(propName)) {
				copyFieldToAfterEntry("lot", row);
			}
			else if("unit".equals(propName)||"qty".equals(propName)||"qtyunit2nd".equals(propName)) {
				dealQtyFieldToAfterEntry(propName, row);
			}
		}else if(propName.equals("qty") && AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)){
			copyFieldToAfterEntry("baseqty", row);
		}
		
		// Under unit adjustment, any change to a parent or after quantity recomputes qty1 of every
		// after row from baseqty1 and the current unit. The auxiliary quantity of each after row is
		// then set from its own unit1 and baseqty1, and both quantity cells are refreshed.
		if(("baseqty1".equals(propName) || "qty1".equals(propName) ||"baseqty".equals(propName) || "qty".equals(propName))&& AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
			IDataModel model = this.getModel();
			int parentIdx = ("baseqty".equals(propName) || "qty".equals(propName)) ? row : parentRowIndex;
			DynamicObjectCollection afterRows = (DynamicObjectCollection) model.getValue("afterentity", parentIdx);
			int size = afterRows == null ? 0 : afterRows.size();
			for (int i = 0; i < size; i++) {
				calQtyByAfterBaseQty(i, model, parentIdx);//数量单位修改后，修改数量
				setAfterAuxBizQtyAndUnit(model, i ,parentIdx , "unit1", model.getValue("unit1", i, parentIdx));
				getView().updateView("qtyunit2nd1",i,parentIdx);
				getView().updateView("qty1",i,parentIdx);
			}
		}

	}
	
	
	/**
	 * Writes the parent row's project or wbs value into every after row through the model without
	 * init mode, so the after rows' own change handling runs. The row count comes from the current
	 * parent row.
	 */
	private void setAllSubEntryValueAsParentWithValueChange(String parentKey, int parentIndex) {
		IDataModel model = this.getModel();
		DynamicObject row= model.getEntryRowEntity("billentry", parentIndex);
		String subkey = (parentKey + "1");
		
		Object value=row.get(parentKey);
		
		int entryRowCount = this.getModel().getEntryRowCount("afterentity");
		for(int i=0;i<entryRowCount;i++) {
			model.setValue(subkey, value, i);
		}
	}
	
	/**
	 * Each changed after row with a different warehouse reference gets location1 cleared, and its
	 * location editability is then reset from the new warehouse. A null warehouse disables
	 * location1.
	 */
	private void changeAfterWarehouse(ChangeData[] valueSet) {
		for(int i=0;i<valueSet.length;i++) {
			Object newValue=valueSet[i].getNewValue();
			Object oldValue=valueSet[i].getOldValue();
			if(newValue==oldValue)
				continue;
			int rowindex=valueSet[i].getRowIndex();
			//明细库位清空
			this.getModel().setValue("location1", null, rowindex);
			DynamicObject warehouse=(DynamicObject)newValue;
			this.setAfterLocationEnable(rowindex,warehouse);
		}
	}
	
	private void setAfterLocationEnable(int rowIndex,DynamicObject warehouse) {
		if (warehouse != null) {
			boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
			if (isOpenLocation) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"location1"});
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"location1"});
            }
		}else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"location1"});
		}
	}
	//单位，定量修改，同步修改
	private void dealQtyFieldToAfterEntry(String propName,int row) {
		IDataModel model = this.getModel();
		Object newValue = model.getValue(propName, row);
		propName = (propName + subSuffix);
		DynamicObjectCollection afterEntry = (DynamicObjectCollection)model.getValue("afterentity", row);
		if(afterEntry==null||afterEntry.size()==0) {
			return ;
		}
		int size = afterEntry.size();
		int nowRow=this.getModel().getEntryCurrentRowIndex("billentry");
		for(int i=0;i<size;i++) {	
			setAfterBizQtyAndUnit(model,i ,row , propName, newValue);
			setAfterAuxBizQtyAndUnit(model, i ,row , propName, newValue);
			if(nowRow==row)
				BillViewHelper.updateViewRow(this.getView(), i, nowRow, "afterentity");
		}
	}

	private void changeMaterial(int row) {
		// Deleting sub-entry data acts on the current parent row, so the changed row is made
		// current first.
		this.getModel().setEntryCurrentRowIndex("billentry", row);
		this.getModel().deleteEntryData("afterentity");
	}
	
	@Override
	protected void changeQty1OrUnit1(String propName,Object newValue,int rowIndex,int parentRowIndex) {
		IDataModel bill = this.getModel();
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		if("unit1".equals(propName)&&AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
			//修改单位或物料，修改定量
			calQtyByAfterBaseQty(rowIndex,bill,parentRowIndex);
		}
		else {
			super.changeQty1OrUnit1(propName, newValue, rowIndex, parentRowIndex);
		}
	}

	
	/**
	 * qty1 is baseqty1 divided by the material's unit-to-base rate, scaled to the unit's precision
	 * with the rounding mode from its precisionaccount. For example, baseqty1 24 with rate 12 and
	 * precision 2 gives 2.00. If material, either unit or baseqty1 is missing, or the rate or base
	 * quantity is zero, qty1 is set to null. The write runs in init mode so it does not trigger
	 * another recalculation.
	 */
	private void calQtyByAfterBaseQty(int rowIndex,IDataModel bill,int row){
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit1", rowIndex, row);
		DynamicObject unit = (DynamicObject) bill.getValue("unit1", rowIndex, row);
		DynamicObject materialInv = (DynamicObject) bill.getValue("material1", rowIndex, row);
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInv);
		
		BigDecimal baseQty = (BigDecimal) bill.getValue("baseqty1", rowIndex, row);
		BigDecimal unitRate = null;
		if(material != null && baseUnit != null && unit != null) {
			unitRate = this.getUnitRateConv((Long)material.getPkValue(), (Long)unit.getPkValue(), (Long)baseUnit.getPkValue());
		}
		
		BigDecimal qty = null;
		if( unitRate != null && baseQty != null && baseQty.compareTo(BigDecimal.ZERO)!= 0 && unitRate.compareTo(BigDecimal.ZERO) != 0) {//除数不能为0
			qty = baseQty.divide(unitRate, unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
		}
		bill.beginInit();
		bill.setValue("qty1", qty,rowIndex, row);
		bill.endInit();
	}
	
	
	private List<String> getNeedSyncFields() {
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		List<String> fieldArray = AdjustBizTypeHelper.getNeedSyncFields(bizTypeId);
		return fieldArray;
	}
	
	/**
	 * Writes straight onto the sub-row objects inside init mode, so no change events fire for
	 * after rows. Every affected key is then refreshed by hand at the end. A project change also
	 * refreshes projectname1.
	 */
	private void copyFieldToAfterEntry(String propName, int row) {
		IDataModel model = this.getModel();
		model.beginInit();
		DynamicObject rowDys = model.getEntryRowEntity("billentry", row);	
		DynamicObjectCollection entries = rowDys.getDynamicObjectCollection("afterentity");
		String subkey = (propName + "1");
		Set<String> updateViewKeyes = new HashSet<>();
		updateViewKeyes.add(subkey);
		
		if("project".equals(propName)) {
			updateViewKeyes.add("projectname1");
		}
		if("location".equals(propName)) {
			updateViewKeyes.add("warehouse1");
		}
		
		//生产日期/失效日期同步
		DynamicObject material=(DynamicObject) rowDys.getDynamicObject("material");
		boolean isOnShelf=false;
		Date produceDate=null,expireDate=null;
		if(material!=null) {
			// By operator precedence this is true for any "expirydate" change, or for a
			// "producedate" change when the material manages shelf life. A null material leaves it
			// false. When true, both dates are copied together instead of the single field.
			isOnShelf=material.getBoolean("enableshelflifemgr")&&"producedate".equals(propName)||"expirydate".equals(propName);
			if(isOnShelf) {
				produceDate = rowDys.getDate("producedate");
				expireDate = rowDys.getDate("expirydate");
				updateViewKeyes.add("producedate1");
				updateViewKeyes.add("expirydate1");
			}
		} 
		Object value=rowDys.get(propName);
		for (int i = 0; i < entries.size(); i++) {
			// A warehouse or location change fills only after rows whose warehouse1 is still
			// empty, so after rows that already have their own warehouse keep it.
			if("warehouse".equals(propName)||"location".equals(propName)) {
				if (((DynamicObject) entries.get(i)).get(("warehouse1")) == null) {
					if("location".equals(propName)) {
						entries.get(i).set("warehouse1", rowDys.get("warehouse"));
					}
					((DynamicObject)entries.get(i)).set((subkey), value);
					this.setAfterLocationEnable(i, entries.get(i).getDynamicObject("warehouse1"));
				}
			}
			else{
				if(isOnShelf) {
					DynamicObject entry= (DynamicObject) entries.get(i);
					entry.set("producedate1", produceDate);
					entry.set("expirydate1", expireDate);
				}else {
					((DynamicObject)entries.get(i)).set((subkey), value);
				}
			}
		}
		model.endInit();
		// update ui
		DynamicObjectCollection subEntrys = (DynamicObjectCollection) model.getValue("afterentity",
				row);
		int entryRowCount = subEntrys.size();
		for (int i = 0; i < entryRowCount; i++) {
			for (String updateViewKey : updateViewKeyes) {
				this.getView().updateView(updateViewKey, i,row);
			}
		}
	}
	
	
	private void changeBizType() {
		// Changing the business type discards all parent rows, and with them their after rows,
		// then starts over with one empty row. This is because copy, sync and lock rules all
		// depend on the type.
		this.getModel().deleteEntryData("billentry");
		this.getModel().createNewEntryRow("billentry");	
	}
	
	/**
	 * Only keeper type "bos_org" gets a default: the bill's org id, or null when the org is empty.
	 * Customer, supplier and unknown types leave keeper untouched.
	 */
	private void setKeeperDefaltValue(int row) {
		IDataModel model=this.getModel();
		String type=(String)model.getValue("keepertype", row);
		if(StringUtils.isEmpty(type))
			return;
		//设置keeper默认值
		switch(type) {
			case "bos_org":
				DynamicObject org1=(DynamicObject)model.getValue("org");
				this.setValue("keeper", org1==null?org1:org1.getPkValue(), row, false);
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				break;
		}
	}
	
	/**
	 * An org keeper is locked because it is filled from the bill's org; customer and supplier
	 * keepers stay editable. Empty or other keeper types leave the field's state unchanged.
	 */
	private void setKeeperEnable(int row) {
		IDataModel model=this.getModel();
		String type=(String)model.getValue("keepertype", row);
		if(StringUtils.isEmpty(type))
			return;
		//设置keeper属性
		switch(type) {
			case "bos_org":
				getView().setEnable(Boolean.FALSE, row,new String[]{"keeper"});
			break;
			case "bd_customer":
				getView().setEnable(Boolean.TRUE, row,new String[]{"keeper"});
			break;
			case "bd_supplier":
				getView().setEnable(Boolean.TRUE, row,new String[]{"keeper"});
			break;
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		IDataModel model=this.getModel();
		
        switch (fieldKey) {
		
		// 物料
		case "material":
		case "material1":
			this.beforeMaterialSelect(e);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Without a business type, the material list is not filtered. Serial-number adjustment shows
	 * only serial-managed materials, and lot adjustment shows only lot-managed ones.
	 */
	private void beforeMaterialSelect(BeforeF7SelectEvent e) {
		IDataModel model=this.getModel();
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject biztype=(DynamicObject) model.getDataEntity().getDynamicObject("biztype");
		if(biztype==null)
			return;
		Object bizType = biztype.getPkValue();
		if(AdjustBillConst.BIZTYPE_SNADJUST.equals(bizType)) {
			//序列调整业务类型选择物料过滤序列物料
			showParameter.getListFilterParameter().setFilter(new QFilter("enableserial", "=", Boolean.TRUE));
		}
		if(AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizType)) {
			showParameter.getListFilterParameter().setFilter(new QFilter("enablelot", "=", Boolean.TRUE));
		}
	}
	
	
    /**
     * Builds the owner candidates from the bill's org: the owners from OwnerHelper, followed by
     * the id of the company returned for that org when a company map comes back. An empty org
     * gives an empty list.
     */
    public ArrayList<Object> getOwnerList() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    	ArrayList<Object> array = new ArrayList<>();
    	if(org != null) {
    		Long orgId = (Long) org.getPkValue();
    		ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
    		array.addAll(ownerArray);
    		Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        	Object settleOrgId = null;
        	if(companyByOrg != null ) {
        		settleOrgId = companyByOrg.get("id");
        		array.add(settleOrgId);
        	}
    	}
    	return array;
    }

}
