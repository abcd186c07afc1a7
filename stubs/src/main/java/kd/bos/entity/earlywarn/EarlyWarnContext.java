// Stand-in for the host platform: what the early-warning service hands a data source: the warning's custom condition data.
package kd.bos.entity.earlywarn;

import java.util.HashMap;
import java.util.Map;

public class EarlyWarnContext {

    private Map<String, Object> customConditionDataMap = new HashMap<>();

    public Map<String, Object> getCustomConditionDataMap() {
        return customConditionDataMap;
    }

    public void setCustomConditionDataMap(Map<String, Object> customConditionDataMap) {
        this.customConditionDataMap = customConditionDataMap;
    }
}
