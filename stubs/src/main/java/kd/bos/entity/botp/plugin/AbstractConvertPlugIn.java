// Stand-in for the host platform: base of a convert (push) plug-in; every event does nothing by default.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private ConvertRuleElement rule;
    private OperateOption option;

    /** Called by the conversion runner before the first event. */
    public void initialize(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
        this.option = option;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
