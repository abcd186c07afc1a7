/*
 * Keeps a transfer bill form consistent as the user edits it. The bill has an outgoing
 * organization, an incoming organization, a transfer type and operators on the header, and
 * billentry rows with lot, location and price fields. Framework events (binding, new data,
 * property change, row add, grid bind, F7 select, operation and confirm) reach the overrides,
 * which read and write the shared IDataModel and toggle field enablement through IFormView.
 * Incoming-lot handling is layered: setLotValue clears or copies lot values, and setLotEnable
 * enables fields from the organizations and the material's enablelot flag.
 * dealWithMaterialStrategy then narrows that enablement using the incoming organization's material
 * inventory records, which getMaterialInvs loads. When a new incoming organization leaves
 * materials without inventory info, a confirm opens, and its callback either reapplies the lot
 * rules or restores the old organization.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.ImBillEdit;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 调拨单表单插件
 */
public class TransBillDir extends AbstractTransBill {

	/**
	 * Registers F7 listeners so beforeF7Select receives the header organization fields and the row
	 * warehouse, location, owner, keeper, lot and department fields, plus a click listener on
	 * inlotnumber. super runs first so the parent's listeners stay registered.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FormUtils.addF7Listener(this, new String[] { "warehouse", "location", "outwarehouse", "outlocation", "outowner",
				"owner", "keeper", "outkeeper", "outorg", "org", "inlot", "outdept", "oemorg" });
		addClickListeners(new String[] { "inlotnumber" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// outoperatorgroup is always disabled after binding; in this class it is filled only by
		// code in initOutOperatorAndGroup.
		view.setEnable(Boolean.FALSE, new String[] { "outoperatorgroup" });
		// 调拨类型为A时调入组织禁用
		Object transType = model.getValue("transtype");
		if ("A".equals(transType)) {
			view.setEnable(Boolean.FALSE, new String[] { "org" });
		}

		// Recomputes each row's outlocation enablement from that row's outwarehouse through
		// updateEnableLocation, the same loop initEntry runs.
		int entryRowCount = getModel().getEntryRowCount("billentry");
		List<String> errMsg = new ArrayList<>();
		for (int i = 0; i < entryRowCount; i++) {
			String location = "outlocation";
			DynamicObject outWarehouse = (DynamicObject) model.getValue("outwarehouse", i);
			this.updateEnableLocation(location, outWarehouse, i);
		}

		// oemorg visibility depends only on the first row's srcbillentity: it is shown for
		// om_mftstock or pom_mftstock and hidden otherwise. With no rows, the field keeps its
		// current visibility.
		if (0 < entryRowCount) {
			Object srcBillEntity = model.getValue("srcbillentity", 0);
			view.setVisible(
					"om_mftstock".equals(srcBillEntity) || "pom_mftstock".equals(srcBillEntity),
					new String[] { "oemorg" });
		}
		// 下推生成且试算方案业务方向为1时，调拨类型禁用
		if (this.isDrawByBOTP()) {
			// Only for bills drawn through BOTP: a scheme whose bizdirection is "1" locks
			// transtype. Binding never unlocks it; changeInvScheme applies the same rule and also
			// unlocks it otherwise.
			DynamicObject invScheme = (DynamicObject) model.getValue("invscheme");
			if (invScheme != null) {
				String bizDirection = invScheme.getString("bizdirection");
				if ("1".equals(bizDirection)) {
					view.setEnable(Boolean.valueOf(false), new String[] { "transtype" });
				}
			}
		}
		// setLotValue is false, so binding only adjusts enablement and never rewrites stored lot
		// values. Names of materials without inventory info in the incoming organization are
		// collected into errMsg, and the material is cleared on those rows.
		multiInLot4Enable(errMsg, entryRowCount, false);
		if (errMsg.isEmpty()) {
			return;
		}
		// Reached only with a non-empty errMsg, and multiInLot4Enable adds names only after
		// confirming org is non-null, so org is loaded here.
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		// The message joins the missing material names with commas and adds the incoming
		// organization's name.
		String notification = CommonUtils.getCodeErrorMessage(
				new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(), String.join(",", errMsg),
				org.getString("name"));
		getView().showErrorNotification(notification);
	}

	/**
	 * 新建时初始化调入组织、结算币别、调出操作员及分录
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		DynamicObject org = (DynamicObject) this.getModel().getValue(getTransInOrgKey());
		boolean orgIsNull = CommonUtils.isNull(org);
		// setOrg runs only when an incoming organization was already defaulted. The local org is
		// read before that call, so initEntry below receives the pre-setOrg value even if setOrg
		// cleared or replaced it.
		if (!orgIsNull) {
			String transType = this.getModel().getDataEntity().getString("transtype");
			this.setOrg(transType);
		}

		DynamicObject outorg = (DynamicObject) this.getModel().getValue(getTransOutOrgKey());
		// The settle currency is set from the outgoing organization, which may be null on a fresh
		// bill.
		setSettleCurrency(outorg);
		initOutOperatorAndGroup();
		initEntry(org, outorg);
		// 批号禁用
		getView().setEnable(false, 0, new String[] { "inlotnumber" });
		getView().setEnable(false, 0, new String[] { "inlot" });

	}

	/** 默认调出操作员、调出操作组和调出部门 */
	private void initOutOperatorAndGroup() {
		// The header operator and operator group are copied to the outgoing fields by primary key
		// when they hold objects; non-object values are skipped.
		Object operator = this.getModel().getValue("operator");
		if (operator instanceof DynamicObject) {
			this.getModel().setValue("outoperator", ((DynamicObject) operator).getPkValue());
		}
		Object operatorGroup = this.getModel().getValue("operatorgroup");
		if (operatorGroup instanceof DynamicObject) {
			this.getModel().setValue("outoperatorgroup", ((DynamicObject) operatorGroup).getPkValue());
		}

		String transType = (String) this.getModel().getValue("transtype");
		Object objOrg = this.getModel().getValue(getTransOutOrgKey());
		// The fallback lookup runs only when no operator is set, transtype is "B" and an outgoing
		// organization exists. It loads the enabled INVENTORYGRP operator groups visible to that
		// organization, then a non-invalid operator record for the current user inside those
		// groups.
		if (operator == null && "B".equals(transType) && objOrg != null) {
			DynamicObject org = (DynamicObject) objOrg;
			QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", org.getLong("id"));
			QFilter qFilter02 = new QFilter("operatorgrouptype", "=",
					OperatorGrpTypeEnum.INVENTORYGRP.getValue());
			qFilter02.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
			Map<Object, DynamicObject> operatorGroupMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
					new QFilter[] { qFilter01, qFilter02 });
			// An empty group map skips the operator query, so no "in" filter is built over an
			// empty key set.
			if (operatorGroupMap.size() != 0) {
				QFilter qFilter11 = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
				QFilter qFilter12 = new QFilter("operatorid", "=", UserServiceHelper.getCurrentUserId());
				QFilter qFilter13 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
				// loadSingle returns one record. If the user is in several matching groups, the
				// service decides which group's record is used, and that record fills both
				// outoperator and outoperatorgroup.
				DynamicObject outOperator = BusinessDataServiceHelper.loadSingle("bd_operator",
						"operatorid,operatorgrpid", new QFilter[] { qFilter11, qFilter12, qFilter13 });
				if (outOperator != null) {
					this.getModel().setValue("outoperator", outOperator.getPkValue());
					this.getModel().setValue("outoperatorgroup", outOperator.getLong("operatorgrpid"));

					// The first department returned for the operator's user fills outdept; an
					// empty list leaves outdept unchanged.
					List<Long> userdeptIds = UserServiceHelper.getUserDepartments(
							(Long) outOperator.getDynamicObject("operatorid").getPkValue(), true, false);
					if (CollectionUtils.isNotEmpty(userdeptIds)) {
						Long deptId = userdeptIds.get(0);
						this.getModel().setValue("outdept", deptId);
					}
				}
			}
		}
	}

	/**
	 * 字段值变更处理；物料、调入组织及批号变更时同步处理调入批次
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// The parent's isPropertyChange gates the whole handler. After it, only the first
		// ChangeData is used, so a change set with several rows is handled for the first row's
		// index only.
		if (!isPropertyChange(e)) {
			return;
		}
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		int index = changeSet.getRowIndex();
		// A non-null new value equal to the old one counts as no change. A null new value always
		// proceeds, so clearing a field runs the handlers even when it was already empty.
		if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue)) {
			return;
		}
		String key = e.getProperty().getName();

		// updateLogisticBill runs for every key, before the dispatch below.
		updateLogisticBill(key);

		// Keys are lowercased for the switch. Unlisted keys, including material and lotnumber,
		// reach the parent's propertyChanged. For outinvtype, changeOutinvtype calls the parent
		// itself.
		switch (key.toLowerCase(Locale.ENGLISH)) {
			case "outorg":
				changeOutorg(e);
				break;
			case "org":
				changeOrg(e);
				break;
			case "transtype":
				changeTranstype(e);
				break;
			case "owner":
				changeOwner(e);
				break;
			case "invscheme":
				changeInvScheme(e);
				break;
			case "isfreegift":
				changeIsPresent(newValue, index);
				break;
			case "outinvtype":
				changeOutinvtype(e, newValue, index);
				break;
			case "inlot":
				changeLot(e, key, index);
				break;
			case "inlotnumber":
				changeInLotNumber(index);
				break;
			case "outinvstatus":
				changeOutinvstatus(newValue, index);
				break;
			default:
				super.propertyChanged(e);
				break;
		}
		// 物料修改时，初始化调拨批次
		if (key.equalsIgnoreCase("material")) {
			// For material, the parent's handling from the default branch has already run. Both
			// incoming lot fields on the row are then cleared, and inLot4Enable recomputes lot
			// values and enablement for the new material.
			getModel().setValue("inlotnumber", null, index);
			getModel().setValue("inlot", (DynamicObject) null, index);
			List<String> errMsg = new ArrayList<>();
			inLot4Enable(index, (DynamicObject) newValue, errMsg);
			// When the new material has no inventory info in the incoming organization, the
			// handler shows the error and returns early. inLot4Enable has already cleared the
			// material on that row.
			if (!errMsg.isEmpty()) {
				DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
				String notification = CommonUtils.getCodeErrorMessage(
						new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(), String.join(",", errMsg),
						org.getString("name"));
				getView().showErrorNotification(notification);
				return;
			}
		}

		// For org, changeOrg already ran in the switch; changeInOrg then checks every row's
		// material against the new organization and may open a confirm.
		if (key.equalsIgnoreCase("org")) {
			List<String> errMsg = new ArrayList<>();
			changeInOrg(newValue, oldValue, index, errMsg);
			if (!errMsg.isEmpty()) {
				return;
			}
		}
		
		// With transtype "A", editing the outgoing lotnumber or lot copies both outgoing lot
		// fields into the incoming ones, so both sides stay identical. Other types leave the
		// incoming lot editable on its own.
		String transType = (String) getModel().getValue("transtype");
		if (key.equalsIgnoreCase("lotnumber") && "A".equals(transType)) {
			getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
			getModel().setValue("inlot", getModel().getValue("lot", index), index);
		}
		if (key.toLowerCase(Locale.ENGLISH).equals("lot") && "A".equals(transType)) {
			getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
			getModel().setValue("inlot", getModel().getValue("lot", index), index);
		}
	}

	/**
	 * 调入批次变更处理
	 * 
	 * @param e
	 * @param fieldKey
	 * @param index
	 */
	private void changeLot(PropertyChangedArgs e, String fieldKey, int index) {
		// Builds the paths the lot helper expects, "billentry.inlot" for the lot id and
		// "inlotnumber" for the number, and delegates the synchronisation to
		// LotMainFileHelper.changeLot.
		final String entryName = "billentry";
		final String lotidField = "billentry." + fieldKey;
		final String lotnumberField = "inlotnumber";

		final IDataModel model = getModel();
		final IFormView view = getView();
		LotMainFileHelper.changeLot(e, model, view, entryName, index, lotidField, lotnumberField);
	}

	/**
	 * 调拨批号去除全角空格及首尾空白，并清空调入批次
	 * 
	 * @param rowIndex
	 */
	private void changeInLotNumber(int rowIndex) {
		// Normalises the typed number first, then clears inlot through setValue with false as the
		// last argument, so a lot picked earlier does not stay linked to a hand-edited number.
		relInLotNumberSpace(rowIndex);
		this.setValue("inlot", null, rowIndex, false);
	}

	/**
	 * 根据所选物料控制调入批次是否能控制录入
	 * 
	 * @param index
	 * @param material
	 * @param errMsg
	 */
	private void inLot4Enable(int index, DynamicObject material, List<String> errMsg) {
		// setLotValue and setLotEnable always run for the row. The inventory check below is
		// skipped for transtype "A", where incoming lots mirror outgoing ones, and for an empty
		// material.
		String transType = (String) getModel().getValue("transtype");
		setLotValue(transType, index);
		setLotEnable(index, material);
		if ("A".equals(transType) || material == null) {
			return;
		}

		final DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			return;
		}
		// Loads the material's inventory info records under the incoming organization's base data
		// filter that are enabled and have status "C", reading only enablelot and ctrlstrategy.
		final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
		final QFilter enableF = new QFilter("enable", "=", true);
		final QFilter auditF = new QFilter("status", "=", "C");
		final DynamicObject[] materialinventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo", "enablelot,ctrlstrategy",
				new QFilter[] { new QFilter("masterid.id", "=", material.getLong("masterid.id")), baseDataFilter, enableF, auditF });
		dealWithMaterialStrategy(materialinventory, material, errMsg, index);
	}

	/**
	 * 调入组织变更时校验物料信息，并控制调入批次是否能录入
	 * 
	 * @param newValue
	 * @param oldValue
	 * @param index
	 * @param errMsg
	 */
	private void changeInOrg(Object newValue, Object oldValue, int index, List<String> errMsg) {
		// 校验调入组织是否维护了物料信息
		int entryRowCount = getModel().getEntryRowCount("billentry");
		// First pass: collects every row's masterid.id, skipping rows without material, so one
		// batched query serves all rows.
		List<Object> ids = new ArrayList<>(entryRowCount);
		int i = 0;
		for (; i < entryRowCount; i++) {
			final DynamicObject material = (DynamicObject) getModel().getValue("material", i);
			if (material != null) {
				ids.add(material.get("masterid.id"));
			}
		}
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(entryRowCount);
		// getMaterialInvs leaves the map empty when org is null, so every material row is then
		// reported. Example: rows with materials M1 and M2, where the new organization has info
		// only for M1, put only M2's name in errMsg.
		getMaterialInvs(org, ids, masterIdToInvsMap);
		for (i = 0; i < entryRowCount; i++) {
			final DynamicObject material = (DynamicObject) getModel().getValue("material", i);
			if (material != null) {
				Set<DynamicObject> materialInvs = masterIdToInvsMap.get(material.get("masterid.id"));
				if (materialInvs == null || materialInvs.size() == 0) {
					errMsg.add(material.getString("masterid.name"));
				}
			}
		}
		if (!errMsg.isEmpty()) {
			// 清空并禁用调入批次
			if (org == null) {
				for (i = 0; i < entryRowCount; i++) {
					getModel().setValue("inlotnumber", null, i);
					getModel().setValue("inlot", 0, i);
					getView().setEnable(false, i, new String[] { "inlotnumber", "inlot" });
				}
				return;
			}
			// Otherwise a confirm opens under the id clearMaterialInfo. The old and new
			// organization keys and the row count are serialized as its custom value so
			// confirmCallBack can restore or reapply them. The model already holds the new
			// organization at this point.
			ConfirmCallBackListener cb = new ConfirmCallBackListener("clearMaterialInfo", this);
			Map<Object, Object> confirmInfo = new HashMap<>(4);
			confirmInfo.put("oldvalue", oldValue == null ? null : ((DynamicObject) oldValue).getPkValue());
			confirmInfo.put("newvalue", newValue == null ? null : ((DynamicObject) newValue).getPkValue());
			confirmInfo.put("rowcount", entryRowCount);
			String notification = CommonUtils.getCodeErrorMessage(
					new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(), String.join(",", errMsg),
					org.getString("name"));
			getView().showConfirm(IMStringUtils.append(
					notification,
					new Object[] {
						ResManager.loadKDString("确认清除物料行信息？", "TransDirBillClearMatetial_0", "scmc-im-formplugin")
					}),
					null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
		}
		else {
			// No missing info: every row's lot values and enablement are recomputed, and the
			// inventory strategy is applied per row with a throwaway error list.
			String transType = (String) getModel().getValue("transtype");
			for (i = 0; i < entryRowCount; i++) {
				final DynamicObject material = (DynamicObject) getModel().getValue("material", i);
				setLotValue(transType, i);
				setLotEnable(i, material);
				if (material == null || org == null) {
					continue;
				}
				else {
					Set<DynamicObject> materialInvs = masterIdToInvsMap.get(material.get("masterid.id"));
					// A missing map entry becomes an empty array, which dealWithMaterialStrategy
					// treats as no inventory info.
					DynamicObject[] array = materialInvs == null ? new DynamicObject[0] : materialInvs.toArray(new DynamicObject[0]);
					dealWithMaterialStrategy(array, material, new ArrayList<>(), i);
				}
			}
		}
		return;
	}

	/**
	 * 根据各行物料控制调入批次是否能控制录入
	 * 
	 * @param errMsg
	 * @param entryRowCount
	 * @param setLotValue
	 */
	private void multiInLot4Enable(List<String> errMsg, int entryRowCount, boolean setLotValue) {
		// Uses the same two-pass pattern as changeInOrg but never confirms. The setLotValue flag
		// lets binding paths keep stored values, while the confirm callback rewrites them.
		String transType = (String) getModel().getValue("transtype");
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// 校验调入组织是否维护了物料信息
		List<Object> ids = new ArrayList<>(entryRowCount);
		int index = 0;
		for (; index < entryRowCount; index++) {
			final DynamicObject material = (DynamicObject) getModel().getValue("material", index);
			if (setLotValue) {
				setLotValue(transType, index);
			}
			setLotEnable(index, material);
			if (material == null) {
				continue;
			}
			ids.add(material.get("masterid.id"));
		}
		// Transtype "A" or an empty incoming organization stops after the enablement pass, so no
		// inventory query runs.
		if ("A".equals(transType) || org == null) {
			return;
		}
		Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(entryRowCount);
		getMaterialInvs(org, ids, masterIdToInvsMap);
		for (index = 0; index < entryRowCount; index++) {
			final DynamicObject material = (DynamicObject) getModel().getValue("material", index);
			if (material == null) {
				continue;
			}
			else {
				Set<DynamicObject> materialInvs = masterIdToInvsMap.get(material.get("masterid.id"));
				DynamicObject[] array = materialInvs == null ? new DynamicObject[0] : materialInvs.toArray(new DynamicObject[0]);
				dealWithMaterialStrategy(array, material, errMsg, index);
			}
		}
	}

	/** 调入和调出批次是否能启用 */
	private void setLotEnable(int index, DynamicObject material) {
		// Incoming lot fields need an incoming organization, and the outgoing lotnumber needs an
		// outgoing one; both also need a material with enablelot set. Example: org set, outorg
		// empty and a lot-enabled material enable inlotnumber and inlot but disable lotnumber.
		final DynamicObject org = (DynamicObject) getModel().getValue("org");
		final DynamicObject outOrg = (DynamicObject) getModel().getValue("outorg");
		final boolean enableInLot = org != null && material != null && material.getBoolean("enablelot");
		final boolean enableOutLot = outOrg != null && material != null && material.getBoolean("enablelot");
		getView().setEnable(enableInLot, index, new String[] { "inlotnumber", "inlot" });
		getView().setEnable(enableOutLot, index, new String[] { "lotnumber" });
	}

	/**
	 * Clears the side whose organization is missing, setting numbers to null and lot ids to 0.
	 * Only when both organizations exist and transtype is "A" are the outgoing lot values copied
	 * to the incoming side.
	 */
	private void setLotValue(String transType, int index) {
		final DynamicObject org = (DynamicObject) getModel().getValue("org");
		final DynamicObject outOrg = (DynamicObject) getModel().getValue("outorg");
		if (org == null) {
			getModel().setValue("inlotnumber", null, index);
			getModel().setValue("inlot", 0, index);
		}
		if (outOrg == null) {
			getModel().setValue("lotnumber", null, index);
			getModel().setValue("lot", 0, index);
		}
		if (outOrg == null || org == null) {
			return;
		}
		if ("A".equals(transType)) {
			getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
			getModel().setValue("inlot", getModel().getValue("lot", index), index);
		}
	}

	/**
	 * 根据物料库存信息的控制策略控制调入批次是否可录入；无库存信息时清空物料
	 * 
	 * @param materialinventory
	 * @param material
	 * @param errMsg
	 * @param index
	 */
	private void dealWithMaterialStrategy(DynamicObject[] materialinventory, DynamicObject material, List<String> errMsg, int index) {
		// No inventory records: the material's name is reported and the row's material is set to
		// null.
		if (materialinventory == null || materialinventory.length == 0) {
			errMsg.add(material.getString("masterid.name"));
			// 撤销界面物料信息
			getModel().setValue("material", null, index);
		}
		else {
			// 优先取控制策略为7的库存信息
			DynamicObject materialInfo = materialinventory[0];
			// The records are scanned for ctrlstrategy "7", and if none matches, the first record
			// is used. Example: records with strategies ["5","7"] pick the second; ["5","6"] pick
			// the first.
			final String privateCtrlStrategy = "7";
			for (DynamicObject dynamicObject : materialinventory) {
				String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
				if (privateCtrlStrategy.equals(ctrlStrategy)) {
					materialInfo = dynamicObject;
					break;
				}
			}
			// The chosen record's enablelot overrides whatever enablement setLotEnable gave the
			// incoming lot fields.
			final boolean enableLot = materialInfo.getBoolean("enablelot");
			getView().setEnable(enableLot, index, new String[] { "inlotnumber" });
			getView().setEnable(enableLot, index, new String[] { "inlot" });
		}
	}

	/**
	 * Issues one query over all master ids and groups the results into a set per masterid.id. Ids
	 * without records get no map entry, and the caller handles a null lookup. An empty
	 * organization adds nothing.
	 */
	private void getMaterialInvs(final DynamicObject org, List<Object> ids, Map<Object, Set<DynamicObject>> masterIdToInvsMap) {
		if (org == null) {
			return;
		}
		final QFilter enableF = new QFilter("enable", "=", true);
		final QFilter auditF = new QFilter("status", "=", "C");
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
		final DynamicObject[] materialInventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
				"enablelot,ctrlstrategy,masterid", new QFilter[] {
					new QFilter("masterid.id", "in", ids),
					baseDataFilter, enableF,
					auditF });
		for (DynamicObject materialInv : materialInventory) {
			Object masterId = materialInv.get("masterid.id");
			Set<DynamicObject> set = masterIdToInvsMap.computeIfAbsent(masterId, key -> new HashSet<>());
			set.add(materialInv);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only the clearMaterialInfo callback is handled here; a blank custom value ends it
		// without changes.
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		if ("clearMaterialInfo".equals(callBackId)) {
			String customValue = e.getCustomVaule();
			if (StringUtils.isBlank(customValue)) {
				return;
			}
			Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
			// Confirming reapplies lot values and enablement over the stored row count with
			// setLotValue true, which also clears materials lacking inventory info in the new
			// organization.
			if (MessageBoxResult.Yes.equals(result)) {
				Object rowCount = confirmInfo.get("rowcount");
				if (rowCount != null) {
					multiInLot4Enable(new ArrayList<>(), Integer.parseInt(rowCount.toString()), true);
				}
			}
			else {
				// Cancelling puts the old organization key back inside beginInit and endInit, then
				// refreshes the org control. The stored key is null if org was empty before the
				// change.
				getModel().beginInit();
				getModel().setValue("org", confirmInfo.get("oldvalue"));
				getView().updateView("org");
				getModel().endInit();
			}
		}
	}

	@Override
	protected void changeInvScheme(PropertyChangedArgs e) {
		// After the parent handles the new scheme, BOTP-drawn bills lock transtype when
		// bizdirection is "1" and unlock it otherwise; a null scheme leaves transtype as it is.
		// The entries are then reinitialised with the current organizations.
		super.changeInvScheme(e);
		DynamicObject inorg = (DynamicObject) this.getModel().getValue(getTransInOrgKey());
		DynamicObject outorg = (DynamicObject) this.getModel().getValue(getTransOutOrgKey());
		if (this.isDrawByBOTP()) {
			DynamicObject invScheme = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (invScheme != null) {
				String bizDirection = invScheme.getString("bizdirection");
				if ("1".equals(bizDirection)) {
					getView().setEnable(Boolean.valueOf(false), new String[] { "transtype" });
				}
				else {
					getView().setEnable(Boolean.valueOf(true), new String[] { "transtype" });
				}
			}
		}
		this.initEntry(inorg, outorg);
	}

	protected void changeTranstype(PropertyChangedArgs e) {
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		// A new transfer type reassigns the incoming organization through setOrg and clears
		// warehouse through clearDTFiled.
		this.setOrg(newValue);
		this.clearDTFiled("warehouse");
	}

	/**
	 * 设置调入组织
	 * 
	 * @param transType
	 */
	private void setOrg(Object transType) {
		IDataModel model = this.getModel();
		DynamicObject outOrg = (DynamicObject) model.getDataEntity().getDynamicObject(getTransOutOrgKey());
		// Does nothing without an outgoing organization or a type. Example: outorg with
		// fisinventory false and type "A" falls to the else branch, clearing org, dept, operator
		// and operatorgroup and unlocking org.
		if (CommonUtils.isNull(outOrg) || CommonUtils.isNull(transType)) {
			return;
		}

		boolean isInv = outOrg.getBoolean("fisinventory");
		if (isInv && "A".equals(transType)) {
			model.setValue("org", outOrg);
			getView().setEnable(Boolean.FALSE, new String[] { "org" });
		}
		else {
			model.setValue("org", null);
			model.setValue("dept", null);
			model.setValue("operator", null);
			model.setValue("operatorgroup", null);
			getView().setEnable(Boolean.TRUE, new String[] { "org" });
		}

	}

	protected void changeOrg(PropertyChangedArgs e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue(getTransInOrgKey());
		// Clears warehouse, reprocesses keeper and owner on every row, and enables warehouse and
		// owner per row only while an incoming organization exists.
		this.clearDTFiled("warehouse");

		DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
		for (int i = 0; i < entry.size(); i++) {
			this.dealKeeper("keepertype", i);
			this.dealOwner("ownertype", i);
			this.getView().setEnable(org != null, i, new String[] { "warehouse", "owner" });
		}

		this.getView().sendFormAction(this.getView());
	}

	/**
	 * 调拨类型为A且货主类型不为空时，重设货主
	 * 
	 * @param e
	 */
	protected void changeOwner(PropertyChangedArgs e) {
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		int index = changeSet.getRowIndex();

		Object transType = this.getModel().getValue("transtype");
		// Acts only for transtype "A" and rows whose ownertype is set. It writes the new owner's
		// primary key to owner on that row; a null new value writes null.
		if ("A".equals(transType)) {
			Long inOwnerId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
			if (this.getModel().getValue("ownertype", index) != null) {
				this.getModel().setValue("owner", inOwnerId, index);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// For scmcgenlotnum with transtype "B", an empty incoming organization cancels the
		// operation with a tip. Other keys and types pass through after the parent.
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (operateKey) {
			case "scmcgenlotnum":
				String transType = (String) getModel().getValue("transtype");
				if("B".equals(transType)){
					Object org = getModel().getValue("org");
					if(null == org){
						this.getView().showTipNotification(ResManager.loadKDString("调入组织不能为空，请选择调入组织。", "TransBillDir_0",
					            "scmc-im-formplugin"));
						e.setCancel(true);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();

		// Every F7 is cancelled unless ImBillEditHelper.isMainOrgByF7 accepts the field for the
		// current view and model.
		boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(this.getView(), this.getModel(), fieldKey);
		if (!isMainOrg) {
			e.setCancel(true);
			return;
		}

		// Every field reaching the switch has its show parameter cast to ListShowParameter, even
		// when its case does not use it.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (fieldKey) {
			case "org":
				this.beforeSelectOrg(e);
				break;
			case "outorg":
				this.beforeSelectOutOrg(e);
				break;
			case "oemorg":
				showParameter.setMultiSelect(false);
				break;
			case "material":
				this.beforeSelectMaterial(e);
				MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, getModel(), "warehouse");
				break;
			case "inlot":
				beforeSelectInlot(e, fieldKey);
				break;
			case "outowner":
				beforeSelectOutOwner(e);
				break;
			default:
				super.beforeF7Select(e);
				break;
		}
	}

	public void beforeSelectOutOwner(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		int rowIndex = e.getRow();
		// Calls the parent's F7 handling first. For a supplier owner type and a biztype whose
		// domain is "6", it then replaces the list filter with enablevmi true.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 调出货主类型为供应商且业务类型领域为6时，只显示启用VMI的供应商
		String type = (String) getModel().getValue("outownertype", rowIndex);
		DynamicObject bizType = (DynamicObject) getModel().getDataEntity().getDynamicObject("biztype");
		if ("bd_supplier".equals(type)) {
			if (bizType != null && "6".equals(bizType.get("domain"))) {
				QFilter f = new QFilter("enablevmi", "=", Boolean.TRUE);
				showParameter.getListFilterParameter().setFilter(f);
			}
		}
	}
	
	/**
	 * 过滤调入批号、设置批号字段界面数据包字段名
	 * @param e
	 * @param fieldKey
	 */
	private void beforeSelectInlot(BeforeF7SelectEvent e, String fieldKey) {
		IDataModel model = this.getModel();
		DynamicObject bill = (DynamicObject) model.getDataEntity();
		// The entry is taken from the grid's current row index, not e.getRow(), and is passed with
		// path "billentry.inlot" to the lot F7 filter helper.
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject selectEntry = (DynamicObject) model.getEntryRowEntity("billentry", rowIndex);
		String lotidField = "billentry."+fieldKey;
		LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
	}

	private void beforeSelectMaterial(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		if (org == null) {
			// With no incoming organization, the always-false '1' != '1' filter makes the material
			// list empty instead of failing.
			QFilter orgFilter = new QFilter("'1'", "!=", "'1'");
			showParameter.getListFilterParameter().getQFilters().add(orgFilter);
		}
		else {
			// With an organization set, billtype, biztype and linetype are required in that order,
			// and the first missing one aborts with a KDBizException.
			DynamicObject billType = (DynamicObject) model.getValue("billtype");
			if (billType == null) {
				throw new KDBizException(ResManager.loadKDString("请录入单据类型。", "ImBillBeforeF7Select_1", "scmc-im-formplugin"));
			}
			DynamicObject bizType = (DynamicObject) model.getValue("biztype");
			if (bizType == null) {
				throw new KDBizException(ResManager.loadKDString("请录入业务类型。", "ImBillBeforeF7Select_2", "scmc-im-formplugin"));
			}
			DynamicObject lineType = (DynamicObject) model.getValue("linetype");
			if (lineType == null) {
				throw new KDBizException(ResManager.loadKDString("请录入行类型。", "ImBillBeforeF7Select_3", "scmc-im-formplugin"));
			}

			QFilter qFilter = new QFilter("masterid.status", "=", "C");
			qFilter.and(new QFilter("masterid.enable", "=", "1"));
			// When the line-type helper returns filters, its first filter's value drives an inner
			// join on t_bd_mtsserviceattribute matching fbasedataid; a null value or 1 adds no
			// join.
			QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType(billType.getLong("id"),
					bizType.getLong("id"), lineType.getLong("id"), true);
			if (qFilterByLineType != null) {
				Object value = qFilterByLineType[0].getValue();
				if (value != null && !value.equals(1)) {
					String leftJoinStr = "INNER JOIN t_bd_mtsserviceattribute mst ON mst.fid = bd_materialinventoryinfo.fmasterid"
							+ " AND mst.fbasedataid = ? ";
					qFilter.and(QFilter.joinSQL("bd_materialinventoryinfo", leftJoinStr, new Object[] { value }));
				}
			}

			Object domain = bizType.get("domain");
			// A biztype domain of "6" limits the list to materials whose master has enablevmi set.
			if("6".equals(domain)){//VMI
				qFilter.and("masterid.enablevmi" ,"=",Boolean.TRUE);
			}

			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}

	/**
	 * 调入组织过滤：排除调出组织，只显示库存已启用的组织
	 * 
	 * @param e
	 */
	protected void beforeSelectOrg(BeforeF7SelectEvent e) {
		// 排除调出组织
		DynamicObject org = (DynamicObject) getModel().getValue("outorg");
		// Starts with a filter excluding the outgoing organization and then ANDs in organizations
		// from im_invstart records with startstatus "B". Example: outorg 100 and started orgs 100
		// and 200 leave only 200. With neither part present, the list filter stays untouched.
		QFilter qFilter = null;
		if (org != null) {
			qFilter = new QFilter("id", "!=", org.getPkValue());
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		// 只显示库存启用状态为B的组织
		QFilter invFilter = new QFilter("startstatus", "=", "B");
		Map<Object, DynamicObject> tempInvAccs = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate",
				new QFilter[] { invFilter });
		List<Object> orgIds = new ArrayList<>(tempInvAccs.size());
		for (DynamicObject tempInvAcc : tempInvAccs.values()) {
			DynamicObject invOrg = tempInvAcc.getDynamicObject("org");
			if (invOrg != null) {
				orgIds.add(invOrg.getPkValue());
			}
		}
		if (!orgIds.isEmpty()) {
			if (qFilter == null) {
				qFilter = new QFilter("id", "in", orgIds);
			}
			else {
				qFilter.and("id", "in", orgIds);
			}
		}

		if (qFilter != null) {
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		// orgFuncId "05" is passed to the organization list as a custom parameter on every call.
		showParameter.setCustomParam("orgFuncId", "05");
	}

	/**
	 * 调出组织过滤
	 * @param e
	 */
	protected void beforeSelectOutOrg(BeforeF7SelectEvent e) {
		String formid = this.getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 只显示有权限且已启用库存的组织
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, this.getView().getFormShowParameter().getAppId());
		QFilter filter = new QFilter("id", "in", orgIdList);
		showParameter.getListFilterParameter().setFilter(filter);
	}

	@Override
	protected String getTransOutOrgKey() {
		return "outorg";
	}

	@Override
	protected String getTransInOrgKey() {
		return "org";
	}

	@Override
	protected void initEntry(DynamicObject inorg, DynamicObject outorg) {
		// After the parent's initialisation, every row's outlocation enablement is recomputed from
		// its outwarehouse.
		super.initEntry(inorg, outorg);
		int entryRowCount = getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			String location = "outlocation";
			DynamicObject outWarehouse = (DynamicObject) getModel().getValue("outwarehouse", i);
			this.updateEnableLocation(location, outWarehouse, i);
		}
	}

	private void initPriceField(boolean isPresent, int rowIndex) {
		IFormView view = getView();
		// Free-gift rows lock price and amount; other rows unlock them.
		boolean isEnable = !isPresent;
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "price" });
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "amount" });
	}

	@Override
	protected void setBillEntryEnable(RowDataEntity row) {
		// Price enablement follows isfreegift, and rows without material stop there. Outgoing lot
		// fields follow enablelot, incoming lot fields also need an incoming organization, and
		// outlocation follows the outgoing warehouse's isopenlocation.
		super.setBillEntryEnable(row);
		DynamicObject dynamicObject = row.getDataEntity();

		Boolean isPresent = (Boolean) dynamicObject.getBoolean("isfreegift");
		int rowIndex = row.getRowIndex();
		this.initPriceField(isPresent, rowIndex);

		DynamicObject stockMaterial = (DynamicObject) dynamicObject.getDynamicObject("material");
		if (stockMaterial == null) {
			return;
		}
		boolean enableLot = stockMaterial.getBoolean("enablelot");
		Object org = getModel().getValue("org");
		getView().setEnable(Boolean.valueOf(enableLot), rowIndex, new String[] { "lotnumber", "lot" });
		getView().setEnable(Boolean.valueOf(enableLot && org != null), rowIndex,
				new String[] { "inlotnumber", "inlot" });
		DynamicObject warehouse = (DynamicObject) dynamicObject.getDynamicObject("outwarehouse");
		final boolean isOpenLocation = warehouse != null && warehouse.getBoolean("isopenlocation");
		getView().setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[] { "outlocation" });
	}

	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);
		IFormView view = getView();
		int index = row.getRowIndex();
		// Drawn rows get isfreegift locked; non-drawn rows keep whatever enablement the parent
		// set.
		if (isDraw) {
			view.setEnable(Boolean.valueOf(!isDraw), index, new String[] { "isfreegift" });
		}
	}

	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = getModel();
		// newValue is unboxed directly. Checking free gift zeroes price and amount; unchecking
		// only unlocks them and keeps the zeros.
		boolean isPresent = ((Boolean) newValue).booleanValue();
		initPriceField(isPresent, rowIndex);

		if (isPresent) {
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("amount", Constants.ZERO, rowIndex);
		}
	}

	/**
	 * 根据选择的出库状态，带出对应的入库状态
	 * 
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeOutinvstatus(Object newValue, int rowIndex) {
		// Compares the chosen status's masterid with each invstatus in the header scheme's
		// invstatusentry; on a match, the row's invstatus is set to the chosen value.
		if (newValue == null) {
			return;
		}
		IDataModel bill = getModel();
		DynamicObject dynewValue = (DynamicObject) newValue;
		String masterid = String.valueOf(dynewValue.get("masterid"));
		if (masterid != null) {
			DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
			DynamicObjectCollection invstatusentry = scheme.getDynamicObjectCollection("invstatusentry");
			for (DynamicObject dynamicObject : invstatusentry) {
				DynamicObject invstatus = (DynamicObject) dynamicObject.getDynamicObject("invstatus");
				String smasterid = String.valueOf(invstatus.get("masterid"));
				if (masterid.equals(smasterid)) {
					getModel().setValue("invstatus", newValue, rowIndex);
				}
			}
		}
	}

	/**
	 * 根据选择的出库类型，带出对应的入库类型
	 * 
	 * @param e
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeOutinvtype(PropertyChangedArgs e, Object newValue, int rowIndex) {
		// The parent handles the change first. The same masterid matching then runs against
		// invtypeentry and, on a match, sets the row's invtype.
		super.propertyChanged(e);
		if (newValue == null) {
			return;
		}
		IDataModel bill = getModel();
		DynamicObject dynewValue = (DynamicObject) newValue;
		String masterid = String.valueOf(dynewValue.get("masterid"));
		if (masterid != null) {
			DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
			DynamicObjectCollection invtypeentry = scheme.getDynamicObjectCollection("invtypeentry");
			for (DynamicObject dynamicObject : invtypeentry) {
				DynamicObject invtype = (DynamicObject) dynamicObject.getDynamicObject("invtype");
				String smasterid = String.valueOf(invtype.get("masterid"));
				if (masterid.equals(smasterid)) {
					getModel().setValue("invtype", newValue, rowIndex);
				}
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		DynamicObject org = (DynamicObject) this.getModel().getValue(getTransInOrgKey());
		// New billentry rows enable warehouse and owner only while an incoming organization
		// exists. Their lot and location fields start disabled until the material or warehouse
		// handlers enable them.
		if ("billentry".equals(entryName)) {
			RowDataEntity[] rows = e.getRowDataEntities();
			for (RowDataEntity row : rows) {
				getView().setEnable(org != null, row.getRowIndex(), new String[] { "warehouse", "owner" });

				getView().setEnable(
						false,
						row.getRowIndex(),
						new String[] { "lotnumber", "inlotnumber", "inlot", "outlocation",
							"location" });
			}
		}
	}

	private void relInLotNumberSpace(int row) {
		DynamicObject dynamicObject = (DynamicObject) getModel().getEntryRowEntity("billentry", row);
		String lotnumber = dynamicObject.getString("inlotnumber");
		if (lotnumber != null) {
			lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
			this.setValue("inlotnumber", lotnumber, row, false);
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		int entryRowCount = getModel().getEntryRowCount("billentry");
		// Every grid bind reruns the incoming-lot enablement across all rows without rewriting
		// values. Errors go to a discarded list, but rows lacking inventory info still have their
		// material cleared.
		multiInLot4Enable(new ArrayList<>(), entryRowCount, false);
	}
}
