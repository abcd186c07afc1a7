package kd.scmc.im.consts;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Names of the count scheme (im_invcountscheme): the dimensions of the inventory balance a scheme may split or sort
 * the count bills by.
 */
public class InvCountSchemeConst {

    private InvCountSchemeConst() {
    }

    /** The dimensions of the balance model without its quantity fields, key to caption, in display order. */
    public static Map<String, LocaleString> getDymaccModelDimensionMapExcludeQty() {
        Map<String, LocaleString> dims = new LinkedHashMap<>();
        String[][] keys = {{"org", "库存组织"}, {"biztime", "业务日期"}, {"material", "物料"}, {"auxpty", "辅助属性"},
            {"lotnumber", "批号"}, {"warehouse", "仓库"}, {"location", "仓位"}, {"invtype", "库存类型"},
            {"invstatus", "库存状态"}, {"ownertype", "货主类型"}, {"owner", "货主"}, {"keepertype", "保管者类型"},
            {"keeper", "保管者"}, {"project", "项目号"}, {"tracknumber", "跟踪号"}};
        for (int i = 0; i < keys.length; i++) {
            dims.put(keys[i][0], new LocaleString(ResManager.loadKDString(keys[i][1], "InvCountSchemeConst_" + i, "scmc-im-common")));
        }
        return dims;
    }
}
