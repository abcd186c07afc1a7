/*
 * Copies the requirement type from transfer-application entries onto converted target entries. The
 * mainbillid values of all target rows are collected first and their im_transapply bills are
 * loaded in a single query that reads only entry ids and inrequiretype. Then each target row's
 * requiretype is set to the inrequiretype of the source entry whose id equals its mainbillentryid.
 * A row with no matching source entry has requiretype set to null.
 */
package kd.scmc.im.formplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 需求类型传递
 * 由调拨申请单下推时，按源单分录的调入需求类型带出目标单分录的需求类型
 *
 */
public class TransApplyBillRequireTypeBotpPlugin extends AbstractConvertPlugIn{
	private static final String MAINBILLID = "mainbillid";
	private static final String MAINBILLENTRYID = "mainbillentryid";
	private static final String IN_REQUIRE_TYPE_KEY = "inrequiretype";
	private static final String REQUIRETYPE = "requiretype";

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
		//获取源单调拨申请单
		Map<Object, DynamicObject> dynamicObjectMap = TransApplyBillRequireTypeBotpPlugin.this.getDynamicObjectMap(entitys);
		// When no target row references a source bill, nothing is loaded and the target bills keep
		// their mapped values.
		if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()){
			return;
		}
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			//获取目标单单据体循环赋值需求类型
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				Object mainBillId = entry.get(MAINBILLID);
				// Ids are compared as strings, so a match does not depend on the numeric type each
				// side stores.
				String mainBillEntryId = String.valueOf(entry.get(MAINBILLENTRYID));
				Map<String, Object> inRequireType = getInRequireType(dynamicObjectMap, mainBillId, mainBillEntryId);
				// An empty map from the lookup gives null here, and that null is written to the
				// row as well.
				Object requireType = inRequireType.get(IN_REQUIRE_TYPE_KEY);
				entry.set(REQUIRETYPE,requireType);
			}
		}
	}

	/**
	 * 从查询的调拨申请中筛选出来符合要求的数据
	 * @param dynamicObjectMap
	 * @param mainBillId
	 * @param mainBillEntryId
	 * @return
	 */
	private Map<String, Object> getInRequireType(Map<Object, DynamicObject> dynamicObjectMap, Object mainBillId, String mainBillEntryId) {
		Map<String, Object> map = new HashMap<>(16);
		if (mainBillId != null){
			DynamicObject transApplyBill = dynamicObjectMap.get(mainBillId);
			if (transApplyBill != null){
				DynamicObjectCollection transApplyEntrys = transApplyBill.getDynamicObjectCollection("billentry");
				for (DynamicObject applyEntry : transApplyEntrys) {
					String pkValue = String.valueOf(applyEntry.getPkValue());
					// The loop does not stop at a match; if ids repeat, the last matching entry's
					// value is kept.
					if (mainBillEntryId.equals(pkValue)){
						Object inRequireType = applyEntry.get(IN_REQUIRE_TYPE_KEY);
						map.put(IN_REQUIRE_TYPE_KEY,inRequireType);
					}
				}
			}
		}
		return map;
	}

	/**
	 * 批量获取调拨申请单据
	 * @param entitys
	 * @return
	 */
	private Map<Object, DynamicObject> getDynamicObjectMap(ExtendedDataEntity[] entitys) {
		Map<Object, DynamicObject> dynamicObjectMap = new HashMap<>(entitys.length);
		// The set removes duplicates, since many target rows usually point to the same source
		// bill.
		Set<Object> mainBillIds = new HashSet<>(entitys.length);
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			//收集目标单单据体关联的源单id
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				Object mainBillId = entry.get(MAINBILLID);
				if (mainBillId != null){
					mainBillIds.add(mainBillId);
				}
			}
		}
		if(!mainBillIds.isEmpty()) {
			QFilter filter = new QFilter("id", "in", mainBillIds);
			// Only the id, entry id and inrequiretype fields are loaded, which is all the lookup
			// reads.
			DynamicObject[] transApplyObjs = BusinessDataServiceHelper.load("im_transapply","id,billentry.id,billentry.inrequiretype", filter.toArray());
			for (DynamicObject transApplyObj : transApplyObjs) {
				dynamicObjectMap.put(transApplyObj.getPkValue(),transApplyObj);
			}
		}
		return dynamicObjectMap;
	}

}
