/*
 * After conversion, this code passes all target bills of the target main type, together with that
 * entity type, to ImBillBotpHelp.handleOperatorByBotp, which decides what is set on them.
 */
package kd.scmc.im.formplugin.botp;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scmc.im.business.helper.ImBillBotpHelp;

public class InvInspectToAdjustAfterBotpPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        ImBillBotpHelp.handleOperatorByBotp(entitys, getTgtMainType());
    }
}
