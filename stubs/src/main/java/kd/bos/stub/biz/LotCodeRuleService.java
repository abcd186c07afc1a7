// Stand-in for the base-data module's lot coding service: lot numbers for the rows that need one, by a plain rule.
package kd.bos.stub.biz;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class LotCodeRuleService {

    private LotCodeRuleService() {
    }

    /**
     * For each row (by its 1-based position) whose material (field param.material) manages lots and whose lot
     * (field param.lotmap) is blank: the material number, then param.seq when given, then the position, joined by "-"; a material whose
     * lot coding rule (lotcoderule) is disabled gets "ERROR" and the reason instead.
     */
    public static Map<Integer, String> getLotCode(DynamicObject bill, List<DynamicObject> rows, Map<String, String> param) {
        Map<Integer, String> codes = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject material = row.getDynamicObject(param.get("material"));
            String lot = row.getString(param.get("lotmap"));
            if (material != null && material.getBoolean("enablelot") && (lot == null || lot.trim().isEmpty())) {
                DynamicObject rule = material.getDynamicObject("lotcoderule");
                codes.put(i + 1, rule != null && !rule.getBoolean("enable")
                        ? "ERROR" + "Row " + (i + 1) + ": lot coding rule " + rule.getString("number") + " is disabled."
                        : material.getString("masterid.number") + (param.get("seq") == null ? "" : "-" + param.get("seq")) + "-" + (i + 1));
            }
        }
        return codes;
    }
}
