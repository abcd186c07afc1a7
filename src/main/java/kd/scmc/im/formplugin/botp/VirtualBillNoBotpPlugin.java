/*
 * After a conversion, marks each target bill flagged as virtual by prefixing its bill number with
 * "*". Numbered bills get the prefix at once, unless they already have it. Bills without a number
 * are batched, numbered by the code rule service, and then prefixed.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

//新增虚拟单据单据编号规则
public class VirtualBillNoBotpPlugin extends AbstractConvertPlugIn {
	
	private static final String BILL_NO = "billno";
	private static final String IS_VIRTUAL_BILL = "isvirtualbill";
	private static final String SIGN = "*";

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		String entityKey = getTgtMainType().getName();
		ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(entityKey);
		// With no target bills of the main type, there is nothing to mark.
		if(dataEntities == null || dataEntities.length <= 0)
			return;
		List<DynamicObject> billList = new ArrayList<>(dataEntities.length);
		for(final ExtendedDataEntity data : dataEntities) {
			final DynamicObject bill = data.getDataEntity();
			if(bill.getBoolean(IS_VIRTUAL_BILL)) {
				final String billNo = bill.getString(BILL_NO);
				// Unnumbered bills are deferred so numbers are fetched in one call; "A001" becomes
				// "*A001", while "*A001" is left alone.
				if(StringUtils.isEmpty(billNo))
					billList.add(bill);
				else if(!billNo.startsWith(SIGN))
					bill.set(BILL_NO, SIGN.concat(billNo));
			}
		}
		if(!billList.isEmpty()) {
			final List<String> billNos = CodeRuleServiceHelper.getNumbers(entityKey, billList);
			// Generated numbers are matched to bills by list position.
			for(int i = 0;i < billList.size();i++) {
				final String billNo = billNos.get(i);
				// An empty generated number leaves that bill unnumbered.
				if(StringUtils.isNotEmpty(billNo))
					billList.get(i).set(BILL_NO, SIGN.concat(billNo));
			}
		}
	}
	
}
