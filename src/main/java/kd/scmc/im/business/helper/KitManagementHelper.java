package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Kits: a parent material sold as a set of child materials.
 */
public class KitManagementHelper {

    private KitManagementHelper() {
    }

    /**
     * Per kit pid of the expansion result ({children: [{baseQty per parent base unit, outBaseQty shipped}], fullset}):
     * "maxOutBaseQty", the parent base quantity shipped as complete kits (negative for red pids), and the full-set flags.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<String, Object>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult, List<Long> bluePids, List<Long> redPids) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> kit : kitResult.entrySet()) {
            Long pid = Long.valueOf(kit.getKey().toString());
            boolean red = redPids.contains(pid);
            if (!red && !bluePids.contains(pid)) {
                continue;
            }
            BigDecimal kits = null;
            for (Map<String, Object> child : (List<Map<String, Object>>) kit.getValue().get("children")) {
                BigDecimal perKit = new BigDecimal(child.get("baseQty").toString());
                BigDecimal shipped = new BigDecimal(child.get("outBaseQty").toString()).abs();
                BigDecimal complete = perKit.signum() == 0 ? BigDecimal.ZERO : shipped.divide(perKit, 0, RoundingMode.DOWN);
                kits = kits == null || complete.compareTo(kits) < 0 ? complete : kits;
            }
            Map<String, Object> max = new HashMap<>();
            max.put("maxOutBaseQty", kits == null ? BigDecimal.ZERO : red ? kits.negate() : kits);
            boolean fullSet = Boolean.TRUE.equals(kit.getValue().get("fullset"));
            max.put("hasredorderfullset", fullSet && red);
            max.put("hasblueorderfullset", fullSet && !red);
            result.put(pid, max);
        }
        return result;
    }

    /** qty in srcUnit converted to desUnit of the material (bd_material) at desUnit's precision, with that rounding mode. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit, int roundingMode) {
        if (material == null || srcUnit == null || desUnit == null || qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (conv == null || conv.getInt("denominator") == 0) {
            return BigDecimal.ZERO;
        }
        return qty.multiply(new BigDecimal(conv.getInt("numerator"))).divide(new BigDecimal(conv.getInt("denominator")),
                desUnit.getInt("precision"), RoundingMode.valueOf(roundingMode));
    }
}
