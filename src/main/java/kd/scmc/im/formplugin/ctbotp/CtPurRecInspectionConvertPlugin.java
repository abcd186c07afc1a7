/*
 * Marks the entries of each saved bill that need quality inspection, passing every entry index to
 * InspectionHelper and setting isinspect on the indexes it returns.
 */
package kd.scmc.im.formplugin.ctbotp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.scmc.im.business.helper.InspectionHelper;

/**
 * 应用协同共性插件,保存时设置是否需要质检的标识字段
 */
public class CtPurRecInspectionConvertPlugin implements ICtSavePlugIn {

	@Override
	public void beforeSave(BeforeSaveEventArgs e) {
		ICtSavePlugIn.super.beforeSave(e);
		List<DynamicObject> bills = e.getDynamicObjects();
		if (bills == null || bills.isEmpty())
			return;

		for (DynamicObject bill : bills) {
			DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
			// Indexes 0 to size-1 are passed, so each entry of the bill is evaluated; a bill
			// without entries passes an empty list.
			List<Integer> indexs = new ArrayList<>(16);
			for (int j = 0; j < billentrys.size(); j++) {
				indexs.add(j);
			}
			Set<Integer> needInspectIndex = InspectionHelper.getNeedInspectByIndex(bill, indexs);
			// Only the returned entries are set to true; the others keep their current isinspect
			// value.
			if (needInspectIndex != null && needInspectIndex.size() > 0) {
				for (Integer index : needInspectIndex) {
					DynamicObject entry = billentrys.get(index.intValue());
					entry.set("isinspect", Boolean.TRUE);
				}
			}
		}
	}

}
