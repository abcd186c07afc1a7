/*
 * Fills in and checks target bills after a push-down conversion. afterConvert takes the business
 * type and organisation from the converted bills and rejects an organisation with no matching
 * im_invstart record. It looks up the default line type for that business type, then passes each
 * bill that has entry rows to addprop. addprop sets header defaults, then per row fills the line
 * type and material name, sets the auxiliary unit, converts quantity where no mapping exists, and
 * calls the setOtherProp hook. For im_transdirbill, checkMaterial4InOrg first checks that every
 * material has inventory info in the bill's organisation.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InvBillCalcHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 下推单据处理插件
 */
public class InvAfterBotpPlugin extends AbstractConvertPlugIn {
	
	/**
	 * Line type set on rows with none of their own; stays null when the business type has no
	 * enabled default.
	 */
	private DynamicObject defaultLineType;

	private DynamicObject bizType;

	/**
	 * True only when the target bill type defines a linetype property, so addprop never reads a
	 * field that is not there.
	 */
	private boolean isExitLineType = false;

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		IDataEntityProperty property = this.getTgtMainType().findProperty("linetype");
		this.isExitLineType = property == null ? false : true;
		DynamicObject org = null;
		ImBillBotpHelp.handleOperatorByBotp(entitys,getTgtMainType());
		// Every bill's organisation is checked; bizType and org keep the last bill's values for the
		// gates below; with no bills org stays null and the method returns.
		for (ExtendedDataEntity entity : entitys) {
			 this.bizType = entity.getDataEntity().getDynamicObject("bizType");
			 org = entity.getDataEntity().getDynamicObject("org");
			 if(org != null) {
				 this.checkOrg(org);
			 }
		}
		// Without an organisation nothing is checked or filled in, and the target bills are left
		// as converted.
		if(org == null) {
			return;
		}
		if(bizType == null) {
			return;
		}
		for (int i = 0; i < entitys.length; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject obj = entity.getDataEntity();
			this.bizType = obj.getDynamicObject("bizType");
			this.defaultLineType = this.getDefaultLineType();
			DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
			// The inventory-info check runs before the empty-entry skip, but with no rows it finds
			// no materials and returns early.
			if("im_transdirbill".equalsIgnoreCase(tgtMainType)){
				this.checkMaterial4InOrg(obj,entrycols);
			}
			if (entrycols.size() <= 0)
				continue;
			addprop(tgtMainType, obj, entrycols);
		}
	}

	/**
	 * Default line type of the current bizType, or null when it has none enabled.
	 */
	private DynamicObject getDefaultLineType() {
		if(bizType == null) {
			return null;
		}
		Long defaultLineTypeId = LineTypeHelper.getDefaultLineType(bizType.getLong("id"));
		return BusinessDataServiceHelper.loadSingleFromCache("bd_linetype", "number", new QFilter("id", "=", defaultLineTypeId).toArray());
	}

	/**
	 * Throws, which stops the whole conversion, unless an im_invstart record with startstatus B
	 * exists for this organisation.
	 */
	private void checkOrg(DynamicObject org) {
		Object pkValue = org.getPkValue();
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and("org", "=", pkValue);
		boolean exists = QueryServiceHelper.exists("im_invstart", qFilter.toArray());
		if(!exists){
			throw new KDBizException(String.format(ResManager.loadKDString("组织‘%s’未启用库存。", "InvAfterBotpPlugin",
					"scmc-im-formplugin", new Object[0]), org.getString("name")));
		}
		
	}

	/**
	 *  完善相关字段
	 * @param tgtMainType 目标单据标识
	 * @param obj 目标单据
	 * @param entrycoll 目标单据单据体
	 */
	private void addprop(String tgtMainType, DynamicObject obj, DynamicObjectCollection entrycoll) {
		// Header defaults and entry schemes are set before the row loop, which depends on the bill
		// already being filled in.
		ImBillBotpHelp.setDefultVaule(tgtMainType, obj);
		DynamicObject invScheme = obj.getDynamicObject("invscheme");
		ImBillBotpHelp.dealEntryScheme(obj, entrycoll, invScheme);
		String billName = this.getTgtMainType().getName();
		if("im_purinbill".equals(billName)){
			SetValueForBotpWBHelper.purInSetValueByImport(obj);
		}
		// Looked up once per bill; null means the rule does not map qtyunit2nd.
		Object fieldKeyRule = this.getFieldKeyRule("qtyunit2nd");
		int size = entrycoll.size();
		// Shared by every row of this bill, so entryAuxptyQtyCalc can reuse its entries from one
		// row to the next.
		Map<String, String> cacheMap = new HashMap<>(size);
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			DynamicObject entry = (DynamicObject) entrycoll.get(rowIndex);
			DynamicObject linetype = null;
			if(isExitLineType) {
				linetype = entry.getDynamicObject("linetype");
			}
			// When the bill type has no linetype field, the row's line type is left untouched.
			if (isExitLineType && linetype == null) {
				entry.set("linetype", this.defaultLineType);
			} else if (linetype != null) {
				entry.set("linetype", linetype);
			}

			String materialname = entry.getString("materialname");
			// Only fills a blank name, so a name carried over from the source row is kept.
			if (materialname == null || materialname.equals("")) {
				DynamicObject material = entry.getDynamicObject("material");
				if (material != null)
					entry.set("materialname", material.getString("masterid.name"));
			}
			ImBillBotpHelp.setEntryAuxptyUnit(entry);
			// 未配置辅助数量映射时按规则换算
			if (fieldKeyRule == null) {
				InvBillCalcHelper.entryAuxptyQtyCalc(entry, tgtMainType, cacheMap);
			}
			this.setOtherProp(entry);
		}
	}

	/**
	 * Returns what the rule maps to tarField: the source field key for SourceField, the formula,
	 * the condition set or the constant; any other convert type or no mapping gives null. If
	 * several items target the field, the last one wins.
	 */
	private Object getFieldKeyRule(String tarField) {
		Object fieldKeyRule = null;
		List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
		if (fieldMaps == null)
			return fieldKeyRule;

		if (tarField == null)
			return fieldKeyRule;

		for (FieldMapItem fieldMapItem : fieldMaps) {
			String targetFieldKey = fieldMapItem.getTargetFieldKey();
			if (tarField.equals(targetFieldKey)) {
				final String sourceFieldKey = fieldMapItem.getSourceFieldKey();
				final CRFormula formula = fieldMapItem.getFormula();
				final CRFormula constant = fieldMapItem.getConstant();
				final CRValByConditions valByConditions = fieldMapItem.getValByConditions();
				final int fieldConvertTypeValue = fieldMapItem.getFieldConvertType().getValue();
				if (fieldConvertTypeValue == FieldConvertType.SourceField.getValue())
					fieldKeyRule = sourceFieldKey;
				if (fieldConvertTypeValue == FieldConvertType.Formula.getValue())
					fieldKeyRule = formula;
				if (fieldConvertTypeValue == FieldConvertType.ByCondition.getValue())
					fieldKeyRule = valByConditions;
				if (fieldConvertTypeValue == FieldConvertType.CONSTANT.getValue())
					fieldKeyRule = constant;
			}
		}
		return fieldKeyRule;
	}

	/**
	 * 校验物料在调入组织下是否存在库存信息
	 */
	private void checkMaterial4InOrg(DynamicObject obj, DynamicObjectCollection entrycoll) {
		// The organisation here is the transfer-in organisation whose inventory info the rows must
		// have.
		DynamicObject inOrg = obj.getDynamicObject("org");
		if (inOrg == null)
			return;

		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
				(Long) inOrg.getPkValue());

		// Keyed by master id, so rows sharing a master id are checked once, and the last such
		// row's material names it in the error.
		Map<Object, DynamicObject> materialMap = new HashMap<>(entrycoll.size());
		for (DynamicObject entry : entrycoll) {
			DynamicObject material = entry.getDynamicObject("material");
			if (material != null) {
				materialMap.put(material.getLong("masterid.id"), material);
			}
		}
		
		if(materialMap.size() == 0){
			return;
		}
		
		List<String> errMaterialList = new ArrayList<>();
		Map<Object, DynamicObject> materialInfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
				"enablelot", new QFilter[] { new QFilter("masterid.id", "in", materialMap.keySet()), baseDataFilter });
		// Master ids that do have inventory info under the in-organisation's base-data filter.
		Set<Object> inOrgMasterIds =  new HashSet<>(8); 
		if (materialInfo != null) {
			for (Map.Entry<Object, DynamicObject> materialEntry : materialInfo.entrySet()) {
				DynamicObject kv = materialEntry.getValue();
				inOrgMasterIds.add(kv.get("masterid.id"));
			}
		}
		
		for (Map.Entry<Object, DynamicObject> entry : materialMap.entrySet()) {
			DynamicObject entryValue = entry.getValue();
			Object masterId = entry.getKey();
			if (!inOrgMasterIds.contains(masterId)) {
				errMaterialList.add(entryValue.getString("masterid.name"));
			}
		}
		// All missing materials go into one comma-separated message with the organisation name,
		// rather than one error each.
		if (errMaterialList.size() > 0) {
			String errMaterials = StringUtils.join(errMaterialList, ',');
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(),
					new Object[] { errMaterials, inOrg.getString("name") }));

		}
	}

	/**
	 * 填写其他字段属性值
	 */
	public void setOtherProp(DynamicObject entry) {
	}
}
