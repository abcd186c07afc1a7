/*
 * Reacts to field changes on an inventory bill form and keeps dependent header and entry fields
 * consistent. The entry point is propertyChanged. It drops an event whose first change did not
 * really alter the value, clears cached available quantity and, outside inventory-query callbacks,
 * re-matches logistics bills. It then dispatches header fields by name, walks every changed row
 * for entry fields, and finally applies field-triggered assignment configurations up to a limit.
 * Some edits are not written at once: they open confirm dialogs whose callbacks
 * ("MaterialLifeDate", "clearSupplierOrEntry", "clearMaterial") go to the owning plugin with a
 * JSON payload. The per-instance caches and the assignment counter live as long as this object.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImLotHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillModel;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.DaysCalcHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Not a form plugin itself: it receives the view and plugin through its constructor and uses the
 * plugin only as the owner of confirm callbacks and as the source of the page cache for auxiliary
 * quantities.
 */
@SdkDeprecated
public class ImBillPropChanged {

	/**
	 * Used only to record failures raised by the assignment-configuration step.
	 */
	private static final Log log = LogFactory.getLog(ImBillPropChanged.class);
	private static final String QUOTETYPE = "quoteType";
	private static final String EXCHANGERATE = "exchangeRate";
	/**
	 * Counts property changes that had an assignment configuration, over the life of this
	 * instance; it is never reset here, so once it passes the limit no later change triggers
	 * configurations.
	 */
	private int assignCfgCount = 0;
	/**
	 * Row fields nulled and refreshed by clearMaterialInfo on a material change; materialname is
	 * handled separately because the initial bill keeps it.
	 */
	private static String[] clearFields = {
			"materialmasterid", "auxpty", "producedate", "expirydate",
			"unit", "qty", "baseunit", "baseqty",
			"unit2nd", "qtyunit2nd",
			"lotnumber", "lot", "serialnumber", "mversion", "configuredcode"};

	/**
	 * Every model read and write goes through this view; getModel asks it for the model on each
	 * call.
	 */
	private IFormView view;
	/**
	 * Passed as owner of every ConfirmCallBackListener; changeQtyOrUnit casts it to
	 * AbstractFormPlugin to reach the page cache, so quantity changes need a plugin of that type.
	 */
	private IFormPlugin plugin;

	/**
	 * Fetched lazily from LogisticsBillModel.getInstance on the first event.
	 */
	private LogisticsBillModel logisticsBillModel = null;
	
	/**
	 * Built once from InverseBillHelper's columns for this entity on the first row loop; a
	 * negative BigDecimal typed into any of these fields is rolled back.
	 */
	private Set<String> inverseFields;
	
	/**
	 * Caches, per entity number concatenated with property name (for example "im_purinbill" +
	 * "qty" gives "im_purinbillqty"), whether AssignCfgHelper reports a configuration, so the
	 * lookup runs once per key.
	 */
	private Map<String, Boolean> assignCfgMap = new HashMap<>(16);
	/**
	 * Stores references only; no model access happens until the first event arrives.
	 */
	public ImBillPropChanged(IFormView view, IFormPlugin plugin) {
		this.view = view;
		this.plugin = plugin;
	}

	/**
	 * Steps run in a fixed order: change check, available-quantity clear, logistics match, one
	 * header branch, the per-row switch, then assignment configurations. The header branches use
	 * only the first ChangeData, while the row switch visits every entry in the change set. A
	 * rejected negative value returns early and skips the rest of the rows as well as the
	 * configuration step.
	 */
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {//校验是否需要执行；1、值改变了，可执行；2、值没改变，就不要执行
		// Only the first ChangeData is compared, so a multi-row change whose first row is
		// unchanged is dropped for every row.
		if(!isChanged(e)) {
			return;
		}

		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// These first-row values feed the header handlers; the row loop below reassigns them per
		// change.
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();

		InvAvbQtyQueryHelper.clearAvbQty(propName, valueSet[0].getRowIndex(), view);

		String invQueryCallBack = view.getPageCache().get("isinvquerycallback");
		// 库存查询回调时不匹配物流单
		if (StringUtils.isBlank(invQueryCallBack)) {
			updateLogisticBill(propName);
		}

		// billno stops here, after the logistics match but before any dispatch or assignment
		// configuration.
		if (propName.equals("billno")) {
			return;
		}

		// At most one branch runs. Some names are matched exactly and others ignoring case; the
		// date and number branches act only on the first change's row.
		if ("billtype".equals(propName)) {
			changeBillType((DynamicObject) newValue, (DynamicObject) oldValue);
		} else if ("biztype".equals(propName)) {
			changeBizType(newValue, oldValue);
		} else if ("warehouse".equals(propName)) {
			changeWarehouse(valueSet);
		} else if ("biztime".equals(propName)) {
			bizDateChange((Date) newValue);
		} else if ("invscheme".equals(propName)) {
			changeInvScheme(newValue);
		} else if (propName.equalsIgnoreCase("org")) {
			changeOrg(newValue);
		} else if (propName.equalsIgnoreCase("dept")) {
			changeDept(newValue);
		} else if (propName.equalsIgnoreCase("operatorgroup")) {
			changeOperatorGroup((DynamicObject) newValue);
		} else if (propName.equalsIgnoreCase("outoperatorgroup")) {
			changeOutOperatorGroup((DynamicObject) newValue);
		} else if (propName.equalsIgnoreCase("operator")
				|| propName.equalsIgnoreCase("outoperator")) {
			changeOperatorOrOutOperator((DynamicObject) newValue, propName);
		} else if (propName.equalsIgnoreCase("producedate")) {
			int rowIndex = valueSet[0].getRowIndex();
			changeProduceDate(oldValue, (Date) newValue, rowIndex);
		} else if (propName.equalsIgnoreCase("expirydate")) {
			int rowIndex = valueSet[0].getRowIndex();
			changeExpiryDate(oldValue, (Date) newValue, rowIndex);
		} else if (propName.equalsIgnoreCase("lotnumber")) {
			int rowIndex = valueSet[0].getRowIndex();
			relSpace(rowIndex, "lotnumber");
		} else if (propName.equalsIgnoreCase("serialnumber")) {
			int rowIndex = valueSet[0].getRowIndex();
			relSpace(rowIndex, "serialnumber");
		}

		// For material changes the first selected grid row is captured once, before the loop;
		// resetMaterialInfo copies its linetype into each changed row. It stays -1 when nothing is
		// selected.
		int selectedRow = -1;
		if ("material".equals(propName)) {
			EntryGrid grid = getView().getControl("billentry");
			int[] selectRows = grid.getSelectRows();
			if (selectRows != null && selectRows.length != 0) {
				selectedRow = grid.getSelectRows()[0];
			}
		}
		rowLoop:
		for (int i = 0; i < valueSet.length; i++) {
			newValue = valueSet[i].getNewValue();
			oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();

			if (inverseFields == null) {
				inverseFields = new HashSet<>(Arrays.asList(getNeedInverseColumns()));
			}
			// Only BigDecimal values are checked, so clearing such a field to null passes through.
			if (inverseFields.contains(propName)
					&& newValue instanceof BigDecimal) {

				BigDecimal value = (BigDecimal) newValue;
				// The restore value keeps the old number only if it was positive. For example, old
				// 4 and new -2 restores 4, while old -5 and new -3 restores 0.
				BigDecimal oldValueBigDecimal = BigDecimal.ZERO;
				if(oldValue != null && BigDecimal.ZERO.compareTo((BigDecimal)oldValue) < 0) {
					oldValueBigDecimal = (BigDecimal)oldValue;
				}

				// Only qty is restored with the change-event flag on, so its dependent quantities
				// follow. The return leaves propertyChanged entirely.
				if (BigDecimal.ZERO.compareTo(value) > 0) {
					if ("qty".equals(propName)) {
						setValue(propName, oldValueBigDecimal, rowIndex, true);
					} else {
						setValue(propName, oldValueBigDecimal, rowIndex, false);
					}
					return;
				}
			}
			switch (propName) {
				case "linetype":
					changeLineType(oldValue, newValue, rowIndex);
					break;
				case "materialname":
					changeMaterialName(oldValue, newValue, rowIndex);
					break;
				case "material":
					changeMaterial((DynamicObject) newValue, rowIndex, selectedRow);
					// Each row of the change set is handled for a material change.
					break;
				// Any of these five fields recomputes the related quantities for the row through
				// changeQtyOrUnit.
				case "unit":
				case "qtyunit2nd":
				case "qtybizunit":
				case "baseqty":
				case "qty":
					changeQtyOrUnit(propName, newValue, rowIndex);
					break;
				case "lot":
					changeLot(e, propName, rowIndex);
					break;
				case "lotnumber":
					// The model value is read instead of newValue so the number trimmed by
					// relSpace in the header dispatch is used.
					changeLotNumber(oldValue, getModel().getValue("lotnumber", rowIndex), rowIndex);
					break;
				case "invtype":
					changeInvType(newValue, rowIndex);
					break;
				case "outinvtype":
					changeOutInvType(newValue, rowIndex);
					break;
				case "project":
					// Changing a project clears its WBS; changing a WBS lets the helper set the
					// matching project field.
					ImWBSHelper.clearWBS(rowIndex, getView(), "wbs");
					break;
				case "inproject":
					ImWBSHelper.clearWBS(rowIndex, getView(), "inwbs");
					break;
				case "wbs":
					ImWBSHelper.changeWBSWithProject(newValue, rowIndex,
							getView(), "project");
					break;
				case "inwbs":
					ImWBSHelper.changeWBSWithProject(newValue, rowIndex,
							getView(), "inproject");
					break;
				default:break;
			}
		}
		// Any Throwable from the configuration step is logged at info level and swallowed, so it
		// never aborts the field change.
		try {

			triggerByField(getModel(), e);
		} catch (Throwable throwable) {
			log.info("取值配置执行异常", throwable);
		}
	}

	/**
	 * The existence check is cached; the counter is raised only for configured fields and before
	 * the limit test. The limit is read from im_invdbparam on every configured call and defaults
	 * to 1000. For example, with a limit of 3, calls 1 to 3 apply, call 3 also shows the tip, and
	 * call 4 onward return early.
	 */
	private void triggerByField(IDataModel model, PropertyChangedArgs e) {

		String propName = e.getProperty().getName();
		String entityNumber  = model.getDataEntityType().getName();

		Boolean isCfg = assignCfgMap.get(entityNumber + propName);
		if (isCfg == null) {
			isCfg = AssignCfgHelper.hasAssignCfg(entityNumber, propName);
			assignCfgMap.put(entityNumber + propName, isCfg);
		}

		if (!isCfg){
			return;
		}
		//判断是否超过取值配置执行次数上限
		assignCfgCount++;

		int triggerLimit = 1000;
		DynamicObject triggerLimitCfg = QueryServiceHelper.queryOne("im_invdbparam","key, value", new QFilter("key", "=", "assigncfgTriggerLim").toArray());
		if (triggerLimitCfg != null) {
			// A non-numeric parameter value throws NumberFormatException here, which
			// propertyChanged catches and logs.
			triggerLimit = Integer.parseInt(triggerLimitCfg.getString("value"));
		}
		if (assignCfgCount > triggerLimit) {
			return;
		}
		// Maps each changed row index to the entry name of the last configured object written for
		// it, so each row is refreshed once after all writes.
		Map<Integer, String> updateRows = new HashMap<>(e.getChangeSet().length);
		for (ChangeData changeData : e.getChangeSet()) {

			int rowIdx = changeData.getRowIndex();
			// The helper is given the whole bill and the property name, not the row, so it is
			// called again for every entry in the change set.
			DynamicObject trgEntity = model.getDataEntity(true);
			Map<DynamicObject, Map<String, Object>> map = AssignCfgHelper
					.triggerByField(entityNumber, trgEntity, propName);
			if (ObjectUtils.isNotEmpty(map)) {
				for (Map.Entry<DynamicObject, Map<String, Object>> entry : map.entrySet()) {

					DynamicObject dym = entry.getKey();

					String entryName = dym.getDataEntityType().getName();
					// A RowDataModel bound to the returned object lets configured values be
					// written by field key into that object, whether header or entry.
					RowDataModel rowDataModel = new RowDataModel(entryName, model);
					rowDataModel.setRowContext(dym);
					model.beginInit();
					Map<String, Object> updateFields = entry.getValue();
					for (Map.Entry<String, Object> updateField : updateFields.entrySet()) {

						rowDataModel.setValue(updateField.getKey(), updateField.getValue());
					}
					model.endInit();
					// The refresh key is the changed row index, not the position of the written
					// object.
					updateRows.put(rowIdx, entryName);
				}
			}
		}
		for (Map.Entry<Integer, String> updateRow : updateRows.entrySet()) {

			getView().updateView(updateRow.getValue(), updateRow.getKey());
		}

		// The tip appears only on the call that reaches the limit exactly; later calls have
		// already returned.
		if (assignCfgCount == triggerLimit) {

			getView().showTipNotification(ResManager.loadKDString("根据字段触发单据取值已达上限{0}，后续将不根据字段触发单据取值。",
					"ImBillPropChanged_18", "scmc-im-formplugin", new Object[]{triggerLimit}));
		}
	}

	/**
	 * Acts only when noInvScheme is true, that is, for forms other than im_initbill and
	 * im_locationtransfer. A null type clears the four in-side owner and keeper fields. Otherwise
	 * the owner and keeper types come from the scheme's invtypeentry row with the same primary
	 * key, and the helper fills default owner and keeper.
	 */
	private void changeInvType(Object newValue, int rowIndex) {
		// 初始化单、位置转移单不需要设置默认存货信息
		if (noInvScheme()) {
			InvSchemeService service = InvSchemeServiceFactory.getService(getView());
			if (newValue == null) {
				getModel().setValue("ownertype", null, rowIndex);
				getModel().setValue("keepertype", null, rowIndex);
				getModel().setValue("owner", null, rowIndex);
				getModel().setValue("keeper", null, rowIndex);
			} else {
				DynamicObject newInvType = (DynamicObject)newValue;
				DynamicObject invScheme = getModel().getDataEntity().getDynamicObject("invscheme");
				if (invScheme == null) {
					// Without a header scheme the method ends before the enable step below.
					return;
				}
				DynamicObjectCollection invTypeEntrys = invScheme.getDynamicObjectCollection("invtypeentry");
				if(invTypeEntrys != null && invTypeEntrys.size() > 0) {
					for(DynamicObject invTypeEntry : invTypeEntrys) {
						DynamicObject invType = invTypeEntry.getDynamicObject("invtype");
						// The first entry with a matching primary key wins; if none matches, the
						// types are left as they were but defaults are still applied.
						if(newInvType.getPkValue().equals(invType.getPkValue())) {
							String ownerType = invTypeEntry.getString("ownertype1");
							String keeperType = invTypeEntry.getString("keepertype1");
							getModel().setValue("ownertype", ownerType, rowIndex);
							getModel().setValue("keepertype", keeperType, rowIndex);
							break;
						}
					}
				}
				InvSchemeHelper.setDefaultInOwnerAndKeeper(service, getView(), rowIndex);
			}
			// 控制货主、保管者可录入性
			InvSchemeHelper.setEntrySchemeInEnable(service, rowIndex);
		}
	}
	
	/**
	 * Mirror of changeInvType for the outbound side: uses outinvtypeentry and the outownertype1
	 * and outkeepertype1 columns, and the out-side default and enable helpers.
	 */
	private void changeOutInvType(Object newValue, int rowIndex) {
		if (noInvScheme()) {
			InvSchemeService service = InvSchemeServiceFactory.getService(getView());
			if (newValue == null) {
				getModel().setValue("outownertype", null, rowIndex);
				getModel().setValue("outkeepertype", null, rowIndex);
				getModel().setValue("outowner", null, rowIndex);
				getModel().setValue("outkeeper", null, rowIndex);
			} else {
				DynamicObject newOutInvType = (DynamicObject)newValue;
				DynamicObject invScheme = getModel().getDataEntity().getDynamicObject("invscheme");
				if (invScheme == null) {
					return;
				}
				DynamicObjectCollection outInvTypeEntrys = invScheme.getDynamicObjectCollection("outinvtypeentry");
				if(outInvTypeEntrys != null && outInvTypeEntrys.size() > 0) {
					for(DynamicObject outInvTypeEntry : outInvTypeEntrys) {
						DynamicObject outInvType = outInvTypeEntry.getDynamicObject("outinvtype");
						if(newOutInvType.getPkValue().equals(outInvType.getPkValue())) {
							String outOwnerType = outInvTypeEntry.getString("outownertype1");
							String outKeeperType = outInvTypeEntry.getString("outkeepertype1");
							getModel().setValue("outownertype", outOwnerType, rowIndex);
							getModel().setValue("outkeepertype", outKeeperType, rowIndex);
							break;
						}
					}
				}
				InvSchemeHelper.setDefaultOutOwnerAndKeeper(service, getView(), rowIndex);
			}
			// 控制调出货主、调出保管者可录入性
			InvSchemeHelper.setEntrySchemeOutEnable(service, rowIndex);
		}
	}
	
	/**
	 * True unless the form id is im_initbill or im_locationtransfer, compared ignoring case.
	 */
	private boolean noInvScheme() {
		String formId = getModel().getDataEntityType().getName();
		return !("im_initbill".equalsIgnoreCase(formId)
				|| "im_locationtransfer".equalsIgnoreCase(formId));
	}

	private void changeMaterialName(Object oldValue, Object newValue, int rowIndex) {

		// A blank or whitespace-only name on a row that still has a material is reverted to the
		// old name; rows without a material may be left blank.
		if ((newValue == null || newValue == "" || "".equalsIgnoreCase(newValue.toString().trim())) && oldValue != null) {
			Object value = getModel().getValue("material", rowIndex);
			if (value != null) {
				getModel().setValue("materialname", oldValue, rowIndex);
				getView().updateView("materialname", rowIndex);
			}
		}
	}

	/**
	 * Delegates with the entry "billentry", the lot id path "billentry.lot" and the "lotnumber"
	 * field.
	 */
	private void changeLot(PropertyChangedArgs e, String fieldKey, int rowIndex) {
		String entryName = "billentry";
		String lotidField = "billentry" + "." + fieldKey;
		String lotnumberField = "lotnumber";
		LotMainFileHelper.changeLot(e, getModel(),getView(),entryName,rowIndex,lotidField,lotnumberField);
	}

	private void updateLogisticBill(String propName) {
		if(logisticsBillModel == null){
			logisticsBillModel = LogisticsBillModel.getInstance();
		}

		String formId = getModel().getDataEntityType().getName();
		Set<Object> keySet = logisticsBillModel.getKeySet(formId);

		// Matching runs only when this form has registered key fields and the changed property is
		// one of them.
		if(!keySet.isEmpty()) {
			if(keySet.contains(propName)){
				logisticsBillModel.matchLogisticsBill(getModel());
			}
		}
	}

	/**
	 * 生产日期改变时：
	 * 1、物料启用保质期管理且自动计算到期日时，根据生产日期计算到期日期
	 * 2、未自动计算到期日时，校验到期日期不小于生产日期
	 * 3、校验到期日期是否即将过期
	 *
	 * @param oldValue
	 * @param date 生产日期
	 * @param rowIndex
	 */
	private void changeProduceDate(Object oldValue, Date date, int rowIndex) {
		// Clearing the produce date triggers no validation and leaves the expiry date as it is.
		if (date == null) {
			return;
		}
		IDataModel model = getModel();
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", rowIndex);
		// Rows without a material, or whose material does not use shelf-life management, skip all
		// checks.
		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}
		// 如果未设置自动计算到期日
		if (!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
			// When expiry is not auto-calculated, only the order of the two dates is checked,
			// against the expiry already on the row.
			Date oldExpirydate = (Date) model.getValue("expirydate", rowIndex);
			checkShelflifeDate(date, oldExpirydate, rowIndex, "producedate", materialInvInfo);
			return;
		}

		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		int shelflife = materialInvInfo.getInt("shelflife");
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);

		// The expiry is derived from the new produce date and the material's shelf-life unit,
		// length and end-date method.
		Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate, calculationForEnddateNum);

		// 到期日期小于生产日期，弹窗提示并清空生产日期
		if (expirydate.before(date)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(date);
			String msg = String.format(
					ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
							"ImBillPropChanged_9", "scmc-im-formplugin"),
					rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
			getView().showErrorNotification(msg);
			// The offending produce date is cleared without the change-event flag, and the derived
			// expiry is not written.
			setValue("producedate", null, rowIndex, false);
			return;
		}

		Date oldExpirydate = (Date) model.getValue("expirydate", rowIndex);
		// Writes happen only inside showExpiryDateConfirm: directly if the new expiry is not near
		// overdue, otherwise after the user confirms.
		showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate, (Date) oldValue, date);
	}

	/**
	 * Mirror of changeProduceDate for an edited expiry date: no checks on null or for materials
	 * without shelf-life management.
	 */
	private void changeExpiryDate(Object oldValue, Date date, int rowIndex) {
		if (date == null) {
			return;
		}
		IDataModel model = getModel();
		Date oldProducedate = (Date) model.getValue("producedate", rowIndex);
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", rowIndex);
		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}
		// 如果未设置自动计算到期日
		if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
			// checkShelflifeDate may null the expiry; the re-read below stops the confirm in that
			// case.
			checkShelflifeDate(oldProducedate, date, rowIndex, "expirydate", materialInvInfo);
			if (model.getValue("expirydate", rowIndex) == null) {
				return;
			}
			// The produce date is unchanged here, so it is passed as both its old and new value.
			showExpiryDateConfirm(rowIndex, materialInvInfo, (Date) oldValue, date, oldProducedate, oldProducedate);
			return;
		}

		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		int shelflife = materialInvInfo.getInt("shelflife");
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);

		// Defaults to the row's current produce date, which method "2" keeps.
		Date producedate = oldProducedate;
		// 到期日计算方式不为2时根据到期日期反算生产日期，否则校验到期日期不小于生产日期
		if (!"2".equals(calculationForEndDate)) {
			// A negated shelf life counts back from the expiry date to derive the produce date
			// with the same unit and end-date method.
			producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife * -1,
					date, calculationForEndDate, calculationForEnddateNum);
		} else if (producedate != null && date.before(producedate)) {
			Date oldExpirydate = (Date) oldValue;
			// An old expiry that is itself before the produce date is not restored; the field is
			// nulled instead.
			if (oldExpirydate != null && oldExpirydate.before(producedate)) {
				oldExpirydate = null;
			}
			String newExpirydateStr = getDateStr(date);
			String newProduceDateStr = getDateStr(producedate);
			String msg = String.format(
					ResManager.loadKDString("第%1$s行的物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，不允许录入。请确认物料库存信息保质期到期日计算方式和保质期设置。",
							"ImBillPropChanged_99", "scmc-im-formplugin"),
					rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
			getView().showErrorNotification(msg);
			//到期日期恢复为原值
			setValue("expirydate",oldExpirydate, rowIndex, false);
			return;
		}
		// 显示确认窗口
		showExpiryDateConfirm(rowIndex, materialInvInfo, (Date) oldValue, date, oldProducedate, producedate);
	}


	/**
	 * The overdue lead is the larger of the in and out values for a bill that is both, the
	 * matching one otherwise, and 0 for neither (for example out 10, in 5, both gives 10). If the
	 * current instant is after the date derived from the new expiry and that lead, nothing is
	 * written; a confirm carries a one-element list of the old and new dates as yyyy-MM-dd strings
	 * plus the row index to the plugin's "MaterialLifeDate" callback. Otherwise both dates are
	 * written with the change-event flag off.
	 */
	private void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo, Date oldExpiryDate, Date newExpiryDate, Date oldProducedate, Date newProducedate) {
		String billName = getModel().getDataEntityType().getName();
		String entryName = "billentry";
		boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
		boolean isInBill = InvBillHelper.isInEntry(billName, entryName);

		String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
		int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
		int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
		int dateOfOverdue = 0;
		if (isOutBill && isInBill) {
			dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
		} else if (isOutBill) {
			dateOfOverdue = dateOfOverdueForOut;
		} else if (isInBill) {
			dateOfOverdue = dateOfOverdueForIn;
		}

		// 获取最早过期的日期
		Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);

		Date nowDate = new Date();
		boolean dateOver = nowDate.after(overdueDate);

		List<Map<String, Object>> alertMsgList = new ArrayList<>(2);

		if (dateOver) {
			Map<String, Object> params = new HashMap<>();
			String newExpirydateStr = getDateStr(newExpiryDate);
			String oldExpirydateStr = getDateStr(oldExpiryDate);
			String newProducedateStr = getDateStr(newProducedate);
			String oldProducedateStr = getDateStr(oldProducedate);
			params.put("newProduceDate", newProducedateStr);
			params.put("oldProduceDate", oldProducedateStr);
			params.put("newExpiryDate", newExpirydateStr);
			params.put("oldExpiryDate", oldExpirydateStr);
			params.put("index", rowIndex);
			alertMsgList.add(params);
			ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", plugin);
			// 弹窗提示
			String msg = String.format(
					ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？",
							"ImBillPropChanged_7", "scmc-im-formplugin"),
					rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr);
			getView().showConfirm(msg, null,
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(alertMsgList));
		} else {
			// The produce date is written before the expiry date.
			setValue("producedate", newProducedate, rowIndex, false);
			setValue("expirydate", newExpiryDate, rowIndex, false);
		}
	}
	/**
	 * 日期转为yyyy-MM-dd形式
	 *
	 * @param date
	 * @return
	 */
	private String getDateStr(Date date) {
		String dateStr = null;
		// A null date yields null rather than text, so absent old dates travel as null in the
		// confirm payload.
		if (date == null) {
			return null;
		}
		// A new formatter per call uses the JVM's default time zone and avoids sharing a
		// non-thread-safe SimpleDateFormat.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);
		return dateStr;
	}

	/**
	 * 调用接口获取物料对应的版本
	 *
	 * @param materialInfo 物料库存信息
	 */
	private void update2Version(DynamicObject materialInfo, int rowIndex) {

		// Any exception in this block, including one from the model writes, is replaced by a
		// generic KDBizException and the cause is not kept.
		try {
			IDataModel model = getModel();
			String versionIdStr = (String) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataService", "getVersionByMaterial", new Object[] { materialInfo.getLong("masterid_id") });
			Long versionId = null;
			// A blank or "0" reply from the service means no version, so mversion is set to null.
			if (StringUtils.isNotBlank(versionIdStr) && !"0".equals(versionIdStr)) {
				versionId = Long.valueOf(versionIdStr);
			}
			model.beginInit();
			model.setValue("mversion", versionId, rowIndex);
			model.endInit();
			getView().updateView("mversion", rowIndex);

		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("物料版本“查询服务”出错，请稍后重试。","ImBillPropChanged_0", "scmc-im-formplugin"));
		}
	}

	/**
	 * 获取控件的名称
	 *
	 * @param key
	 * @return
	 */
	protected String getControlDisplayName(String key) {
		// The control must be a FieldEdit; the label is the bound property's display name.
		FieldEdit bizOrgEdit = (FieldEdit) getView().getControl(key);
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}

	/**
	 * 判断值是否变化
	 */
	private boolean isChanged(PropertyChangedArgs e) {
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		// Only DynamicObjects with equal primary keys, or BigDecimals equal by compareTo (1.0 and
		// 1.00 count as equal), are unchanged. Strings, dates and null-to-null changes are always
		// treated as changed.
		if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {//先判断DynamicObject
			if (newValue != null && oldValue != null && ((DynamicObject) newValue).getPkValue().equals(((DynamicObject) oldValue).getPkValue())) {
				return false;
			}
		}
		if(newValue instanceof BigDecimal && oldValue instanceof BigDecimal) {
			if (newValue != null && oldValue != null && ((BigDecimal) newValue).compareTo(((BigDecimal) oldValue))==0) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 物料信息改变
	 */
	private void changeMaterial(DynamicObject materialInvInfo, int rowIndex, int selectedRow) {
		IDataModel bill = getModel();
		// 配置码
		if (materialInvInfo != null && "2".equals(materialInvInfo.get("masterid.configproperties")) ) {
			getView().setEnable(Boolean.TRUE,rowIndex,new String[] {"configuredcode"});
		} else {
			getView().setEnable(Boolean.FALSE,rowIndex,new String[] {"configuredcode"});
		}
		// The row is cleared even for a null material, so removing the material leaves an empty
		// row.
		this.clearMaterialInfo(bill, rowIndex);
		if (materialInvInfo != null) {
			resetMaterialInfo(bill, materialInvInfo, rowIndex, selectedRow);
		}
	}

	/**
	 * 清除物料信息
	 *
	 * @param bill
	 * @param rowIndex
	 */
	private void clearMaterialInfo(IDataModel bill, int rowIndex) {

		String formId = getModel().getDataEntityType().getName();

		// All clears happen in one init block, then each field is refreshed in the view.
		bill.beginInit();
		for (String key : clearFields) {
			bill.setValue(key, null, rowIndex);
		}
		bill.endInit();
		for (String key : clearFields) {
			getView().updateView(key, rowIndex);
		}
		// 初始化单不清除物料名称
		if (!formId.equals("im_initbill")) {
			bill.setValue("materialname", null, rowIndex);
			getView().updateView("materialname", rowIndex);
		}
	}

	/**
	 * 物料信息重置
	 *
	 * @param bill
	 * @param materialInvInfo
	 * @param rowIndex
	 * @param selectedRow
	 */
	private void resetMaterialInfo(IDataModel bill, DynamicObject materialInvInfo, int rowIndex, int selectedRow) {

		DynamicObject material = null;
		material = materialInvInfo.getDynamicObject("masterid");
		// A material record without a master throws before any row field is written.
		if (material == null) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL()));
		}

		String formId = getModel().getDataEntityType().getName();

		// im_initbill rows keep their existing name and linetype.
		if (!formId.equals("im_initbill")) {

			// 一次性物料允许编辑物料名称，否则不可编辑
			boolean isdisposable = material.getBoolean("isdisposable");

			getModel().beginInit();
			String materialName = material.getString("name");
			// Both branches write the master's name; only the editability differs.
			if (isdisposable) {

				bill.setValue("materialname", materialName, rowIndex);
				getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"materialname"});
			} else {

				bill.setValue("materialname", materialName, rowIndex);
				getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialname"});
			}
			getView().updateView("materialname", rowIndex);

			// linetype is copied from the captured selected row, not from the row being changed.
			if (selectedRow != -1) {
				bill.setValue("linetype", bill.getValue("linetype", selectedRow), rowIndex);
				getView().updateView("linetype", rowIndex);
			}
			getModel().endInit();
		}
		// Units are set before lot and shelf-life fields; missing base or inventory units throw
		// from there.
		resetMaterialUnits(bill, materialInvInfo, material, rowIndex);
		Boolean isuseauxpty = material.getBoolean("isuseauxpty");
		getView().setEnable(isuseauxpty, rowIndex, new String[]{"auxpty"});
		// The lot number and lot id are cleared again here, and their editability follows the
		// material's lot setting.
		bill.setValue("lotnumber", null, rowIndex);
		bill.setValue("lot", null, rowIndex);
		Boolean enablelot = materialInvInfo.getBoolean("enablelot");
		getView().setEnable(enablelot, rowIndex, new String[]{"lotnumber"});
		getView().setEnable(enablelot, rowIndex, new String[]{"lot"});
		boolean isOnShelf = materialInvInfo.getBoolean("enableshelflifemgr");
		getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[]{"producedate"});
		getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[]{"expirydate"});

		//有源单的行不允许录入序列号
		long srcbillid = 0L;
		//位置转移单没有源单字段
		if (!formId.equals("im_locationtransfer")) {
			// im_locationtransfer has no srcbillid, so its rows count as having no source bill.
			srcbillid = (Long)bill.getValue("srcbillid",  rowIndex);
		}

		// Serial numbers are editable only when the material enables them and the row has no
		// source bill id (0).
		boolean enableSerialNum = SerialNumberHelper.isEnableSerial(materialInvInfo) && srcbillid == 0;
		getView().setEnable(Boolean.valueOf(enableSerialNum), rowIndex, new String[] { "serialnumber" });
		// 物料版本
		boolean isVersionManage = material.getBoolean("isenablematerialversion");
		// Only version-managed materials query the master data service, which can throw
		// KDBizException.
		if (isVersionManage) {
			update2Version(materialInvInfo, rowIndex);
		}

		//根据物料是否启用保质期管理，控制是否可以录入生产日期、到期日期
		boolean isEnableShelfLife = materialInvInfo.getBoolean("enableshelflifemgr");
		view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, new String[] { "producedate" });
		view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, new String[] { "expirydate" });
	}

	/**
	 * The base unit comes from the master, the bill unit from the inventory info's inventoryunit,
	 * and the second unit from the master's auxptyunit. A missing base unit or inventory unit
	 * throws the same error code. qtyunit2nd is editable only when an auxiliary unit exists, and
	 * all three units are written with the change-event flag off.
	 */
	private void resetMaterialUnits(IDataModel bill, DynamicObject materialInvInfo, DynamicObject material, int rowIndex) {

		bill.setValue("materialmasterid", material, rowIndex);
		DynamicObject baseUnit = material.getDynamicObject("baseunit");
		if (baseUnit == null) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
		}
		Object auxptyUnitId = null;
		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		Boolean isUseAuxptyUnit = auxptyUnit != null;
		if (isUseAuxptyUnit) {
			auxptyUnitId = auxptyUnit.getPkValue();
		}
		getView().setEnable(isUseAuxptyUnit, rowIndex, new String[] { "qtyunit2nd" });
		DynamicObject unit = materialInvInfo.getDynamicObject("inventoryunit");
		if (unit == null) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
		}
		setValue("unit", unit.getPkValue(), rowIndex, false);
		setValue("baseunit", baseUnit.getPkValue(), rowIndex, false);
		setValue("unit2nd", auxptyUnitId, rowIndex, false);
	}

	/**
	 * 单位、数量改变，重新设置基本单位数量和辅助单位数量
	 */
	private void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {

		if ("unit".equals(propName)) {
			// qty becomes read-only while the row has no unit.
			view.setEnable(Boolean.valueOf(newValue != null), rowIndex, new String[]{ "qty" });
		}

		IDataModel bill = getModel();
		String formId = getModel().getDataEntityType().getName();
		// 初始化单不需要针对其他业务类型特殊处理
		if (!"im_initbill".equals(formId)) {
			//业务类型为370、380时不处理数量单位
			DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
			if (bizType != null ) {
				// For these business type numbers the method returns before any quantity or unit
				// recalculation.
				if ("370".equals(bizType.get("number")) || "380".equals(bizType.get("number"))) {
					return;
				}
			}
		}

		Object material = bill.getValue("material", rowIndex);
		Object masterMaterial = bill.getValue("materialmasterid", rowIndex);
		// A quantity or unit edit on a row with neither material nor material master throws
		// instead of converting.
		if (material == null && masterMaterial == null) {

			throw new KDBizException(ResManager.loadKDString("请选择物料编码。","IM-E-320406", "scmc-im-formplugin"));
		}

		// Bill quantities are converted first, then auxiliary quantities through the plugin's page
		// cache; the three quantity fields are refreshed afterwards.
		BillUnitAndQtytHelper.setBizQtyAndUnit(bill, rowIndex, propName, newValue);

		IPageCache pageCache = ((AbstractFormPlugin) plugin).getPageCache();
		AuxQtyAndUnitHelper.setAuxBizQtyAndUnit(pageCache, bill, rowIndex, propName, newValue);

		getView().updateView("qty", rowIndex);
		getView().updateView("baseqty", rowIndex);
		getView().updateView("qtyunit2nd", rowIndex);
	}

	/**
	 * The lot id is cleared without the change-event flag so it cannot disagree with the new
	 * number, then dates are looked up for the new number.
	 */
	private void changeLotNumber(Object oldValue, Object newValue, int rowIndex) {

		IDataModel model = getModel();
		setValue("lot", null, rowIndex, false);
		// 批号变化以后，重新带出生产日期和到期日期
		setLifeDateByLotNumber(rowIndex, (String) newValue, model);

	}
	/**
	 * 根据批号带出生产日期、到期日期
	 * @param rowIndex
	 * @param lotNumber
	 * @param model
	 */
	private void setLifeDateByLotNumber(int rowIndex, String lotNumber, IDataModel model) {
		// Needs both the header org and the row material, and only runs for shelf-life-managed
		// materials.
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		if (org == null || material == null) {
			return;
		}
		if (!material.getBoolean("enableshelflifemgr")) {
			return;
		}
		List<Object> orgIds = new ArrayList<>(1);
		List<Object> materialIds = new ArrayList<>(1);
		List<String> lotNumbers = new ArrayList<>(1);
		orgIds.add(org.getPkValue());
		materialIds.add(material.getPkValue());
		lotNumbers.add(lotNumber);
		Map<String, DynamicObject> lotIntrackMap = ImLotHelper.getLotIntrackMap(orgIds, materialIds, lotNumbers);
		// The lookup key joins org id, material id and lot number with underscores, for example
		// "100_200_L01".
		String key = org.getPkValue() + "_" + material.getPkValue() + "_" + lotNumber;
		DynamicObject lotinTrack = lotIntrackMap.get(key);
		if (lotinTrack != null) {
			Date producedate = lotinTrack.getDate("producedate");
			Date oldProducedate = (Date) model.getValue("producedate", rowIndex);
			Date expirydate = lotinTrack.getDate("expirydate");
			Date oldExpirydate = (Date) model.getValue("expirydate", rowIndex);
			// A track record without an expiry date copies its produce date and a null expiry
			// straight onto the row.
			if(expirydate == null) {
				setValue("producedate", producedate, rowIndex, false);
				setValue("expirydate", expirydate, rowIndex, false);
			} else {
				// An unchanged expiry date leaves the row alone, including its produce date.
				if (oldExpirydate != null && expirydate.compareTo(oldExpirydate) == 0) {
					return;
				}
				DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", rowIndex);
				// Otherwise the track record's dates go through the overdue check and may need
				// confirmation.
				showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate, oldProducedate, producedate);
			}
		}
	}

	/**
	 * 主业务组织改变
	 *
	 * @param newValue
	 */
	private void changeOrg(Object newValue) {

		Map<String, Object> customParas = getView().getFormShowParameter().getCustomParams();
		// Only when the form was opened with both sourceformid and orgViewType custom parameters
		// are dept, operator group and operator cleared.
		if (customParas != null && customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
			//来自组织显示方案的跳转时清空部门、经办人组、经办人
			getModel().setValue("dept", null);
			getModel().setValue("operatorgroup", null);
			getModel().setValue("operator", null);
		}
	}

	private void changeDept(Object newValue) {

	}

	/**
	 * 经办人改变，联动改变经办人组和部门
	 *
	 * @param operator
	 */
	private void changeOperatorOrOutOperator(DynamicObject operator, String propName) {

		IDataModel model = getModel();
		// A cleared operator clears the matching group and department: the header pair for
		// operator, the bizoperator pair for that name, and the out pair otherwise.
		if (operator == null) {
			if (propName.equalsIgnoreCase("operator")) {
				model.setValue("operatorgroup", null);
				model.setValue("dept", null);
			} else if (propName.equalsIgnoreCase("bizoperator")) {
				model.setValue("bizoperatorgroup", null);
				model.setValue("bizdept", null);
			} else {
				model.setValue("outoperatorgroup", null);
				model.setValue("outdept", null);
			}
			// The phone label is optional on the form and is touched only when present.
			if (getView().getControl("operatorphone") != null) {
				((Label) getView().getControl("operatorphone")).setText(null);
			}
		} else {
			// The operator is reloaded from the bd_operator cache to read its group and linked
			// user.
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
			if (propName.equalsIgnoreCase("operator")) {
				model.setValue("operatorgroup", operator.get("operatorgrpid"));
			} else if (propName.equalsIgnoreCase("bizoperator")) {
				model.setValue("bizoperatorgroup", operator.get("operatorgrpid"));
			} else {
				model.setValue("outoperatorgroup", operator.get("operatorgrpid"));
			}
			String deptField = "dept";
			String fromID = getModel().getDataEntityType().getName();
			// Only im_transdirbill sends an outoperator's department to outdept; on other forms it
			// lands in dept.
			if ("im_transdirbill".equals(fromID) && "outoperator".equalsIgnoreCase(propName)) {
				deptField = "outdept";
			}
			List<Long> userdeptIds = UserServiceHelper.getUserDepartments((Long) operator.getDynamicObject("operatorid").getPkValue(), true, false);
			// The user's first department is used; with none, the department field is left
			// unchanged.
			if (CollectionUtils.isNotEmpty(userdeptIds)) {
				getModel().setValue(deptField, userdeptIds.get(0));
			}
			if (getView().getControl("operatorphone") != null) {
				((Label) getView().getControl("operatorphone")).setText((String) operator.getDynamicObject("operatorid").get("phone"));
			}
		}
	}

	/**
	 * 经办人组改变，清除经办人信息
	 *
	 * @param operatorGroup
	 */
	private void changeOperatorGroup(DynamicObject operatorGroup) {

		// Clearing the group clears the operator; choosing a group leaves the current operator in
		// place.
		if (operatorGroup == null) {

			getModel().setValue("operator", null);
		}
	}

	/**
	 * 调出经办人组改变，清除调出经办人信息
	 *
	 * @param operatorGroup
	 */
	private void changeOutOperatorGroup(DynamicObject operatorGroup) {

		if (operatorGroup == null) {

			getModel().setValue("outoperator", null);
		}
	}



	/**
	 * 方案发生改变，设置业务单据方案存货相关分录信息
	 *
	 * @param newValue
	 */
	private void changeInvScheme(Object newValue) {

		// A cleared scheme nulls owner, keeper, type and status fields on every row and skips
		// everything below.
		if (newValue == null) {
			// 清空所有行对应字段后返回
			clearOwnerAndKeeperInfo();
			return;
		}

		String[] needInverseColumns = getNeedInverseColumns();
		if (needInverseColumns != null && needInverseColumns.length > 0) {

			// Inverse columns are recoloured before the scheme is applied.
			InverseBillHelper.setNegativeColumnColor(view, needInverseColumns);
		}
		//是否启用库存匹配规则、匹配规则
		handleMatchingRuleEnable();

		IDataModel bill = view.getModel();
		// 获取方案基础档案对象
		DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
		if (scheme == null) {
			return;
		}
		DynamicObject invScheme = null;
		if (scheme != null && scheme.getPkValue() != null) {
			// The full scheme record is loaded from cache because the model holds only the
			// reference.
			invScheme = BusinessDataServiceHelper.loadSingleFromCache(
					scheme.getPkValue(), "im_invscheme");
		}
		if (invScheme == null) {
			return;
		}
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

		int size = bill.getEntryRowCount("billentry");

		// 初始化分录行数组，用于批量设置默认字段
		int[] rows = new int[size];
		for (int i = 0; i < rows.length; i++) {

			rows[i] = i;
		}

		InvSchemeService invSchemeservice = InvSchemeServiceFactory.getService(view);
		// 批量设置默认字段
		InvSchemeHelper.initEntrysValue(view, invScheme, rows);
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			// 设置默认货主、保管者、入库存货状态、调出货主、调出保管者、调出存货状态
			InvSchemeHelper.setDefalutOwnerAndKeeeper(invSchemeservice, view, rowIndex);
		}
		// 设置默认行入库属性、默认行调出属性
		InvSchemeHelper.setViewByUpdate(view, isInUpdate, isOutUpdate);

		for (int i = 0; i < size; i++) {
			// 控制收货货主、收货保管者可录入性、调出收货货主、调出收货保管者可录入
			InvSchemeHelper.setEntrySchemeEnable(invSchemeservice, view, i);
		}
	}
	
	/**
	 * Looked up by the model's entity name on every call; the row loop caches it in inverseFields.
	 */
	private String[] getNeedInverseColumns() {
		String billEntity = view.getModel().getDataEntity().getDataEntityType().getName();
		String[] needInverseColumns = InverseBillHelper.getNeedInverseColumns(billEntity);
		return needInverseColumns;
	}

	/**
	 * 根据行号设置方案相关字段null
	 */
	private void clearOwnerAndKeeperInfo() {

		IDataModel bill = getModel();
		// Every row is cleared with the change-event flag off.
		int size = bill.getEntryEntity("billentry").size();
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {

			// 货主
			setValue("owner", null, rowIndex, false);
			// 保管者
			setValue("keeper", null, rowIndex, false);
			// 货主类型
			setValue("ownertype", null, rowIndex, false);
			// 保管者类型
			setValue("keepertype", null, rowIndex, false);
			// 入库存货状态
			setValue("invstatus", null, rowIndex, false);
			// 存货类型
			setValue("invtype", null, rowIndex, false);
			// 调出货主
			setValue("outowner", null, rowIndex, false);
			// 调出保管者
			setValue("outkeeper", null, rowIndex, false);
			// 调出货主类型
			setValue("outownertype", null, rowIndex, false);
			// 调出保管者类型
			setValue("outkeepertype", null, rowIndex, false);
			// 出库存货状态
			setValue("outinvstatus", null, rowIndex, false);
			// 调出存货类型
			setValue("outinvtype", null, rowIndex, false);
		}
	}

	/**
	 * 比较业务日期与当前日期，提示超过系统参数配置期限的信息
	 *
	 * @param bizDate
	 */
	private void bizDateChange(Date bizDate) {

		if (bizDate == null) {
			return;
		}

		String formId = getModel().getDataEntityType().getName();

		// Checks whether this entity defines an isinitbill field before reading it.
		boolean includeInitBizBill = MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(formId), "isinitbill");

		//初始化单据不需要控制提交单据时的业务日期
		if ("im_initbill".equals(formId)
				|| includeInitBizBill && (Boolean)getModel().getValue("isinitbill")) {
			getModel().setValue("bookdate", bizDate);
			return;
		}

		// Uses the header org and throws KDBizException when it is empty.
		DynamicObject org = getOrgDyc(null);

		// 带出组织所在时区
		TimeZone orgZone = getOrgZone(org);
		if(orgZone == null) {
			getView().showErrorNotification(
					ResManager.loadKDString("获取“组织时区”和“系统时区”有误，请联系管理员。","ImBillPropChanged_5", "scmc-im-formplugin"));
			return;
		}
		Date now = new Date();
		int fallowDays = 0;
		int differDays = 0;
		boolean before = false;
		// A future date is checked against the before-days parameter and a past one against the
		// after-days parameter; a missing parameter counts as 0 and an identical instant passes.
		// Example: a date 3 days ahead with an allowance of 2 fails, with 3 it passes.
		if (now.before(bizDate)) {

			Object beforeDays = AppParameterHelper.getAppParameter(
					"=9Q86DR2P+Q", "05",
					(Long)org.getPkValue(), "fallowbeforedays");
			// Day differences are computed in the org's zone, and the absolute value is taken.
			differDays = DaysCalcHelper.differentDays(bizDate, now, orgZone.toZoneId());
			differDays = Math.abs(differDays);

			fallowDays = Integer.parseInt(beforeDays == null ? "0" : beforeDays.toString());
			before = true;
		} else if (now.after(bizDate)) {

			Object afterDays = AppParameterHelper.getAppParameter(
					"=9Q86DR2P+Q", "05",
					(Long)org.getPkValue(), "fallowafterdays");
			differDays = DaysCalcHelper.differentDays(bizDate, now, orgZone.toZoneId());
			differDays = Math.abs(differDays);

			fallowDays = Integer.parseInt(afterDays == null ? "0" : afterDays.toString());
		}
		// When out of range, only an error is shown: biztime stays as entered and bookdate is not
		// updated.
		if (differDays > fallowDays) {

			LocaleString bizTimeName = getModel().getDataEntityType().findProperty("biztime").getDisplayName();
			String tip = before ? ResManager.loadKDString("允许提前录单期限","ImBillPropChanged_16", "scmc-im-formplugin") : ResManager.loadKDString("允许事后补录期限", "ImBillPropChanged_17","scmc-im-formplugin");
			getView().showErrorNotification(IMStringUtils.append(bizTimeName.getLocaleValue(), String.format(ResManager.loadKDString("超出%s，如仍需提交单据，请到系统参数中修改相关设置。","ImBillPropChanged_6", "scmc-im-formplugin"), tip)));
		} else {
			changeBookDate(bizDate);
		}
	}

	/**
	 * 业务日期输入之后，设置入账日期，默认同业务日期。
	 * 参数INV0004未启用且业务日期早于关账日期次日时，入账日期取关账日期次日。
	 *
	 * @param bizDate
	 */
	private void changeBookDate(Date bizDate) {

		String formId = getModel().getDataEntityType().getName();
		// Unless INV0004 is enabled, a business date before the day after the close date moves
		// bookdate to that next day. With close date D, a business date of D gives D + 1, while D
		// + 1 or later stays as entered; without a close-date map bookdate equals the business
		// date.
		Date bookDate = bizDate;
		if(!SystemCallParamHelper.isEnable("sbs_scmcapplevelparam",
				"INV0004")) {
			DynamicObject bill = getModel().getDataEntity(true);
			Map<String, Object> closeDateMap = CloseDateHelper.getCloseDateMap(formId, bill);
			if(null != closeDateMap) {
				Date closeDate = (Date) closeDateMap.get("closeDate");
				Date addDate = DateUtils.addOneDay(closeDate);
				if (bizDate.before(addDate)) {
					bookDate = addDate;
				}
			}
		}
		getModel().setValue("bookdate", bookDate);
	}

	/**
	 * Uses the org's time zone number as a Java zone id and falls back to the system zone when the
	 * org has none; TimeZone.getTimeZone gives GMT for an id it does not recognise.
	 */
	protected TimeZone getOrgZone(DynamicObject org) {

		TimeZone timeZone = null;
		DynamicObject timezone = org.getDynamicObject("timezone");
		if (timezone == null) {
			timeZone = this.getSysTimezone();
		} else {
			String timeArea = timezone.getString("number");
			timeZone = TimeZone.getTimeZone(timeArea);
		}
		return timeZone;
	}

	protected TimeZone getSysTimezone() {

		// Reads the platform's system time zone record through IInteService and converts its
		// number the same way.
		IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);
		DynamicObject sysTimezoneMeta = service.getSysTimezone();
		String timeArea = sysTimezoneMeta.getString("number");
		return TimeZone.getTimeZone(timeArea);
	}

	/**
	 * 1.仓库改变，先清空仓位
	 * 2.判断新仓库是否开启仓位采集：是可录入，否不可录入
	 *
	 * @param valueSet
	 */
	private void changeWarehouse(ChangeData[] valueSet) {

		// Unlike most header branches, every row in the change set is processed.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();

			// Identity comparison; each changed row has its location cleared, and location stays
			// editable only for a warehouse with location collection on.
			if (newValue != oldValue) {
				int rowIndex = valueSet[i].getRowIndex();
				setValue("location", null, rowIndex, false);
				if (newValue != null) {
					boolean isOpenLocation = ((DynamicObject) newValue).getBoolean("isopenlocation");
					if (isOpenLocation) {
						getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"location"});
					} else {
						getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"location"});
					}
				} else {
					getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"location"});
				}
			}
		}
	}

	/**
	 * 切换业务类型后，确认是否清除分录信息或者供应商信息
	 *
	 * @param newValue
	 * @param oldValue
	 */
	private void changeBizType(Object newValue, Object oldValue) {
		showBizTypeChangeConfirm(oldValue);
	}

	/**
	 * Called after the new business type is already in the model; nothing is cleared here. The
	 * confirm always lists every entry row index (3 rows give [0, 1, 2]) with the old and new type
	 * ids. For three purchase and requisition forms a clearSupplier flag is added, and the
	 * plugin's "clearSupplierOrEntry" callback acts on the user's answer.
	 */
	private void showBizTypeChangeConfirm(Object oldValue) {
		IDataModel model = getModel();
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		DynamicObject oldBizType = oldValue == null ? null : (DynamicObject)oldValue;
		int entryRowCount = model.getEntryRowCount("billentry");
		String formId = getModel().getDataEntityType().getName();
		Map<Object, Object> confirmInfo = new HashMap<>(4);
		List<Integer> clearEntryIndexList = new ArrayList<>(entryRowCount);
		for (int i = 0; i < entryRowCount; i++) {
			clearEntryIndexList.add(i);
		}
		confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
		confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());
		confirmInfo.put("newBizTypeId", bizType == null ? null : bizType.getPkValue());
		if(formId.equals("im_materialreqoutbill") || formId.equals("im_purinbill") || formId.equals("im_purreceivebill")) {
			//validateClearInfo方法的主要功能是对confirmInfo进行赋值
			validateClearInfo(confirmInfo);
		}
		ConfirmCallBackListener cb = new ConfirmCallBackListener("clearSupplierOrEntry", plugin);
		getView().showConfirm(
				// 切换业务类型将清除当前单据分录信息，是否确认切换？
				ResManager.loadKDString("切换业务类型将清除当前单据分录信息，是否确认切换？",
						"ImBillPropChanged_14", "scmc-im-formplugin"),
				null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
	}

	/**
	 * 切换业务类型与用户确认后插入清空分录的确认信息
	 * 对于物料申请出库单：判断当前供应商“是否支持VMI供货”，不支持VMI供货则清除供应商，否则不清除供应商
	 * 对于采购入库单、采购收货单：供应商不支持VMI供货则清除供应商
	 * @param confirmInfo 存放清空原分录数据、源分录ID、目标分录ID等相关数据
	 */
	private void validateClearInfo(Map<Object, Object> confirmInfo){
		// Defaults to keeping the supplier.
		confirmInfo.put("clearSupplier", false);
		String formId = getModel().getDataEntityType().getName();
		if (formId.equals("im_materialreqoutbill")) {
			boolean clearSupplier = checkIfClearSupplier();
			confirmInfo.put("clearSupplier", clearSupplier);
		} else if (formId.equals("im_purinbill")) {
			// Purchase inbound and receipt bills clear a supplier only when one is set and it does
			// not support VMI.
			DynamicObject supplier = (DynamicObject) getModel().getValue("supplier");
			if(supplier != null) {
				boolean clearSupplier = !supplier.getBoolean("enablevmi");
				confirmInfo.put("clearSupplier", clearSupplier);
			}
		}else if (formId.equals("im_purreceivebill")) {
			DynamicObject supplier = (DynamicObject) getModel().getValue("supplier");
			if(supplier != null) {
				boolean clearSupplier = !supplier.getBoolean("enablevmi");
				confirmInfo.put("clearSupplier", clearSupplier);
			}
		}
	}

	/**
	 * Going to or from empty needs no confirm: an emptied line type is restored and a first one is
	 * kept. A real switch has already been stored when the confirm opens; the plugin's
	 * "clearMaterial" callback gets the old type id and row index.
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		if (newValue == null && oldValue != null) {
			getModel().setValue("linetype", oldValue, rowIndex);
			return;
		}
		if (oldValue == null && newValue != null) {
			getModel().setValue("linetype", newValue, rowIndex);
			return;
		}
		DynamicObject oldLineType = oldValue == null ? null : (DynamicObject)oldValue;

		Map<Object, Object> confirmInfo = new HashMap<>(4);
		confirmInfo.put("oldLineTypeId", oldLineType == null ? null : oldLineType.getPkValue());
		confirmInfo.put("rowIndex", rowIndex);
		ConfirmCallBackListener cb = new ConfirmCallBackListener("clearMaterial", plugin);
		getView().showConfirm(
				// 切换行类型将清除当前分录的物料信息，是否切换？
				ResManager.loadKDString("切换行类型将清除当前分录的物料信息，是否切换？",
						"ImBillPropChanged_15", "scmc-im-formplugin"),
				null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
	}

	/**
	 * 根据单据是否负单，控制库存匹配规则字段
	 */
	private void handleMatchingRuleEnable(){
		// The outbound matching rule is editable only on bills the helper does not treat as
		// negative.
		boolean enable = true;
		if (InverseBillHelper.isNegativeBill(getModel())) {
			enable = false;
		}
		getView().setEnable(Boolean.valueOf(enable), new String[]{"matchingruleout"});
	}

	/**
	 * 物料申请出库单切换业务类型时，如果包含供应商，且供应商“是否支持VMI供货”，供应商不会被清除
	 * @return
	 */
	private boolean checkIfClearSupplier(){
		IDataModel model = getModel();
		boolean clearSupplier = false;
		// The supply owner counts as a supplier only when its type is bd_supplier; it is reloaded
		// with just id and enablevmi to read the VMI flag.
		DynamicObject supplier = (DynamicObject) model.getValue("supplyowner");
		String supplyownerType = (String) model.getValue("supplyownertype");
		if (supplier != null && "bd_supplier".equals(supplyownerType)) {
			//如果包含供应商，且供应商“是否支持VMI供货”，供应商不会被清除
			supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(),
					"bd_supplier", "id,enablevmi");
			clearSupplier = !supplier.getBoolean("enablevmi");
		}
		return clearSupplier;
	}

	/**
	 * 切换单据类型
	 *
	 * @param newBillType
	 */
	private void changeBillType(DynamicObject newBillType, DynamicObject oldBillType) {
		// An emptied bill type is put back to the old one inside an init block and nothing else
		// changes.
		if (newBillType == null) {
			this.getModel().beginInit();
			this.getModel().setValue("billtype", oldBillType);
			this.getModel().endInit();
			return;
		}
		String formId = view.getModel().getDataEntityType().getName();
		DynamicObject bizType = null;
		// The initial bill picks its business type from the entity's own list; other forms ask
		// BizTypeHelper by bill type. Either way biztype is written with the change-event flag
		// off, or not at all when nothing matches.
		if (formId.equals("im_initbill")) {
			List<DynamicObject> bizTypes = BizTypeHelper.getBizTypeByEntityID(formId);
			if (!bizTypes.isEmpty()) {
				bizType = BizTypeHelper.getBillType(formId, bizTypes, newBillType);
				if (bizType != null) {
					// 切换单据类型时，自动切换业务类型
					setValue("biztype", bizType.getPkValue(), false);
				}
			}
		} else {
			bizType = BizTypeHelper.getBizTypeByBillType(formId, newBillType);
			if (bizType != null) {
				// 切换单据类型时，自动切换业务类型
				setValue("biztype", bizType.getLong("id"),false);
			}
		}
	}

	private IDataModel getModel() {
		return getView().getModel();
	}

	private IFormView getView() {
		return view;
	}

	/**
	 * Header-level write through DataChangeHelper; the flag says whether the change event should
	 * fire.
	 */
	public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
		DataChangeHelper.setValue(this.getModel(), key, value, isTriggerChangeEvent);
	}

	/**
	 * Row-level write for entry row i, with the same change-event flag.
	 */
	public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
		DataChangeHelper.setValue(this.getModel(), key, value, i, isTriggerChangeEvent);
	}

	private DynamicObject getOrgDyc(String propName) {
		DynamicObject org = null;
		String fromID = getModel().getDataEntityType().getName();
		// outorg is used only for im_transdirbill with outoperator; this class passes null, so it
		// always reads org.
		if ("im_transdirbill".equals(fromID) && "outoperator".equalsIgnoreCase(propName)) {
			org = (DynamicObject) getModel().getValue("outorg");
		} else {
			org = (DynamicObject) getModel().getValue("org");
		}
		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("请选择主业务组织。","ImBillPropChanged_8", "scmc-im-formplugin"));
		}
		return org;
	}

	private void relSpace(int row, String field){
		DynamicObject dynamicObject = getModel().getEntryRowEntity("billentry", row);
		String fieldValue = dynamicObject.getString(field);
		if (fieldValue !=null) {
			//全角空格替换为半角空格
			fieldValue = fieldValue.replaceAll("　", " ").trim();
			setValue(field,fieldValue,row,false);
		}
	}

	/**
	 * 生产日期、到期日期不允许录到期日期小于生产日期的
	 * @param produceDate
	 * @param expirydate
	 * @param rowIndex
	 * @param key
	 * @param materialInvInfo
	 */
	private void checkShelflifeDate(Date produceDate, Date expirydate, int rowIndex, String key, DynamicObject materialInvInfo) {
		// Equal dates pass; only a strictly earlier expiry clears the field named by key, the one
		// just edited.
		if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(produceDate);
			String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。", "ImBillPropChanged_9", "scmc-im-formplugin")
					, rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
			getView().showErrorNotification(msg);
			setValue(key, null, rowIndex, false);
		}
	}
}
