/*
 * Runs before inventory bills created through a business flow are saved, checking them and filling
 * missing values. Every bill's organization is first checked for started stock, so one failing
 * organization stops the save before any bill is changed. Each bill then gets a default line type
 * from its bill type, which is stored in instance fields together with the bill type and read by
 * addprop while that bill's header and entries are filled. Direct-transfer bills also have every
 * entry material checked against the receiving organization before filling.
 */
package kd.scmc.im.formplugin.ctbotp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InvBillCalcHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 库存单应用场景下,共性保存规则校验插件
 */
public class CtInvAfterBotpPlugin implements ICtSavePlugIn {

	/** 线型 */
	private DynamicObject defaultLineType;
	/**
	 * bizType and defaultLineType are reassigned for each bill in beforeSave and read by addprop,
	 * so addprop always sees the values of the bill currently being processed.
	 */
	private DynamicObject bizType;
	private boolean isExitLineType = false;

	@Override
	public void beforeSave(BeforeSaveEventArgs e) {
		ICtSavePlugIn.super.beforeSave(e);
		List<DynamicObject> bills = e.getDynamicObjects();
		if (bills == null || bills.isEmpty())
			return;
		DynamicObject billData = bills.get(0);
		String entityName = billData.getDataEntityType().getName();

		// 判断是否含有线型字段
		DynamicProperty property = billData.getDynamicObjectType().getProperty("linetype");
		// Whether the entries carry a linetype field is judged from the first bill's type only and
		// applied to every bill in the batch.
		isExitLineType = property != null;

		Long defaultLineTypeId = null;
		DynamicObject org = null;

		// Each bill's own org and bill type are used; a bill missing either is not checked or
		// filled.
		for (DynamicObject bill : bills) {
			bizType = bill.getDynamicObject("bizType");
			org = bill.getDynamicObject("org");
			if (org != null && bizType != null)
				checkOrg(org);
		}

		for (DynamicObject bill : bills) {
			bizType = bill.getDynamicObject("bizType");
			org = bill.getDynamicObject("org");
			if (org == null || bizType == null)
				continue;
			// Resetting here keeps one bill's default line type from carrying over to the next
			// bill.
			defaultLineTypeId = null;
			// 获取默认线型：单据类型对应的物料线型启用默认时取其默认线型
			List<Long> bizTypes = Collections.singletonList(bizType.getLong("id"));
			// key:单据类型ID value:物料线型
			Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
			// A default is taken only when the bill type has a mapping with its default enabled;
			// otherwise the id stays null.
			if (lineTypeByBillType.size() != 0) {
				LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
				if (lineTypeParam != null && lineTypeParam.isDeafaultEnable()) {
					defaultLineTypeId = lineTypeParam.getDeafaultLineType();
				}
			}
			QFilter filter_lineTyplist = new QFilter("id", "=", defaultLineTypeId);
			defaultLineType = BusinessDataServiceHelper.loadSingleFromCache("bd_linetype",
					"number", filter_lineTyplist.toArray());

			// For im_transdirbill, materials are checked before any entry values are filled, so a
			// failing material leaves this bill unchanged.
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			// (公共)校验,当前入库组织物料，是否在当前组织维护
			if ("im_transdirbill".equalsIgnoreCase(entityName))
				checkMaterial4InOrg(bill, entries);

			// A bill without entries skips addprop entirely, so its header defaults are not set
			// either.
			if (entries.size() > 0) {
				this.addprop(entityName, bill, entries);
			}
		}
		return;
	}

	/**
	 * 增加属性值
	 * 
	 * @param tgtMainType
	 * @param obj
	 * @param entrycoll
	 */
	private void addprop(String tgtMainType, DynamicObject obj, DynamicObjectCollection entrycoll) {

		// 单据主表字段处理
		ImBillBotpHelp.setDefultVaule(tgtMainType, obj);

		DynamicObject invScheme = obj.getDynamicObject("invscheme");
		// 将方案上的值带入分录
		ImBillBotpHelp.dealEntryScheme(obj, entrycoll, invScheme);

		// 采购入库单的赋值处理
		String billName = obj.getDataEntityType().getName();
		if ("im_purinbill".equals(billName))
			SetValueForBotpWBHelper.purInSetValueByImport(obj);

		int size = entrycoll.size();
		// The cache map is new for each bill and shared by all of that bill's rows during the
		// auxiliary quantity calculation.
		Map<String, String> cacheMap = new HashMap<>(size);
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			DynamicObject entry = entrycoll.get(rowIndex);
			// 线型赋值：
			DynamicObject linetype = null;
			// An entry's own line type is kept only when the field exists and is set; otherwise
			// the bill type's default, possibly null, is written.
			if (isExitLineType) {
				linetype = entry.getDynamicObject("linetype");
			}

			if (linetype == null)
				entry.set("linetype", defaultLineType);
			else
				entry.set("linetype", linetype);

			// 物料名称为空时取物料的名称
			String materialname = entry.getString("materialname");
			// Only a null or empty name is filled, so names brought over from the source bill are
			// kept.
			if (materialname == null || materialname.equals("")) {
				// 物料名称
				DynamicObject material = entry.getDynamicObject("material");
				if (material != null)
					entry.set("materialname", material.getString("masterid.name"));
			}
			// 设置辅助属性和辅助单位
			ImBillBotpHelp.setEntryAuxptyUnit(entry);

			// 辅助属性，辅助数量 自动带上计算的辅助数量；
			if (entry.get("qtyunit2nd") == null)
				InvBillCalcHelper.entryAuxptyQtyCalc(entry, tgtMainType, cacheMap);
		}
	}

	/**
	 * (公共)校验当前入库组织物料，是否在当前组织维护
	 * 
	 * @param obj
	 * @param entrycoll
	 */
	private void checkMaterial4InOrg(DynamicObject obj, DynamicObjectCollection entrycoll) {
		// 入库组织
		DynamicObject inOrg = obj.getDynamicObject("org");
		if (inOrg == null)
			return;
		// The base-data filter scopes the material inventory records to those visible to the
		// receiving organization.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
				(Long) inOrg.getPkValue());
		// 分录物料 <masterid.id,物料>
		Map<Object, DynamicObject> materialMap = new HashMap<>(entrycoll.size());
		// Keying by masterid.id removes duplicates: entries with materials 1, 2, 2 give the keys
		// {1, 2}, and if only 1 has an inventory record, only material 2's name is reported.
		for (DynamicObject entry : entrycoll) {
			DynamicObject material = entry.getDynamicObject("material");
			if (material != null)
				materialMap.put(material.getLong("masterid.id"), material);
		}
		if (materialMap.size() == 0)
			return;

		List<String> errMaterialList = new ArrayList<>();
		Map<Object, DynamicObject> materialInfo = BusinessDataServiceHelper.loadFromCache(
				"bd_materialinventoryinfo", "enablelot",
				new QFilter[] { new QFilter("masterid.id", "in", materialMap.keySet()), baseDataFilter });

		// 属于入库组织的物料ID
		Set<Object> inOrgMasterIds = new HashSet<>(8);
		if (materialInfo != null) {
			for (Map.Entry<Object, DynamicObject> materialEntry : materialInfo.entrySet()) {
				// <id,MaterialInventoryEntity>
				DynamicObject materialValue = materialEntry.getValue();
				inOrgMasterIds.add(materialValue.get("masterid.id"));
			}
		}

		// 单据分录物料ID在当前入库组织中不存在
		for (Map.Entry<Object, DynamicObject> entry : materialMap.entrySet()) {
			DynamicObject entryValue = entry.getValue();
			Object masterId = entry.getKey();
			// 如果不包含，说明此分录中物料在当前组织中不存在
			if (!inOrgMasterIds.contains(masterId))
				errMaterialList.add(entryValue.getString("masterid.name"));
		}

		// All missing material names are joined with commas into one exception, which aborts the
		// save.
		if (errMaterialList.size() > 0) {
			String errMaterials = StringUtils.join(errMaterialList, ',');
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(),
							new Object[] { errMaterials, inOrg.getString("name") }));
		}
	}

	/** 校验组织是否启用库存状态 */
	private void checkOrg(DynamicObject org) {
		// An organization passes only when an im_invstart record with status B exists for it;
		// otherwise the save fails with the organization's name.
		Object pkValue = org.getPkValue();
		// B代表启用库存状态
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and("org", "=", pkValue);
		boolean exists = QueryServiceHelper.exists("im_invstart", qFilter.toArray());
		if (!exists) {// 组织‘%s’未启用库存。
			throw new KDBizException(String.format(
					ResManager.loadKDString("组织‘%s’未启用库存。", "InvAfterBotpPlugin", "scmc-im-formplugin", new Object[0]),
					org.getString("name")));
		}
	}

}
