/*
 * Checks and adjusts converted transfer bills. Each bill's outorg must have an im_invstart record
 * with startstatus "B", otherwise a KDBizException naming the org stops the conversion. When the
 * system parameter INV0003 is enabled and the lot uniqueness control range is 3 or 4, inlot is
 * cleared on every entry row of bills whose transtype is "B".
 */
package kd.scmc.im.formplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

public class TransapplyToTransdirBotpPlugin extends AbstractConvertPlugIn {
	// 批号唯一性控制范围取值 3
	private static final int UNIQUERANGE_THREE = 3;
	// 批号唯一性控制范围取值 4
	private static final int UNIQUERANGE_FOUR = 4;

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);

		DynamicObject org = null;
		// Bills without an outorg are not checked, and the first org that fails aborts the
		// conversion for every bill.
		for (ExtendedDataEntity entity : entitys) {
			org = entity.getDataEntity().getDynamicObject("outorg");
			if (org != null) {
				checkOrg(org);
			}
		}

		// 参数启用且批号唯一性控制范围为3或4时，清空调入批号
		if (SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0003")) {
			// The control range is read once and applied to all bills in this conversion.
			int lotCodeuniRangeVal = LotMainFileHelper.getUnqctrl();
			if (lotCodeuniRangeVal == UNIQUERANGE_THREE || lotCodeuniRangeVal == UNIQUERANGE_FOUR) {
				for (int i = 0; i < entitys.length; i++) {
					DynamicObject bill = entitys[i].getDataEntity();
					String transtype = bill.getString("transtype");
					DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
					// 调拨类型为B时，清空调入批号
					if ("B".equals(transtype)) {
						for (DynamicObject row : billentry) {
							row.set("inlot", null);
						}
					}
				}
			}
		}
	}

	/**
	 * 校验：校验组织是否启用库存
	 * 
	 * @param org
	 *            组织
	 */
	private void checkOrg(DynamicObject org) {
		Object pkValue = org.getPkValue();
		// The filter requires both conditions on the same record: the given org and startstatus
		// "B".
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and("org", "=", pkValue);
		boolean exists = QueryServiceHelper.exists("im_invstart", qFilter.toArray());
		if (!exists) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("组织‘%s’未启用库存。", "InvAfterBotpPlugin", "scmc-im-formplugin"),
					org.getString("name")));
		}
	}

}
