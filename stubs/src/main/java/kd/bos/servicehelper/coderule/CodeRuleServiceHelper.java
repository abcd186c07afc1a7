// Stand-in for the host platform: bill numbers by code rule: <entity>-<serial>, the serial counting the entity's stored bills.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        return getNumbers(entityNumber, List.of(bill)).get(0);
    }

    public static List<String> getNumbers(String entityNumber, List<DynamicObject> bills) {
        int stored = Store.loadAll(entityNumber).size();
        List<String> numbers = new ArrayList<>();
        for (int i = 1; i <= bills.size(); i++) {
            numbers.add(entityNumber.toUpperCase() + "-" + String.format("%04d", stored + i));
        }
        return numbers;
    }
}
