// Stand-in for the host platform: runs a bill operation (save, submit, audit, unsubmit, unaudit, delete) on objects or
// stored ids: checks the status each one needs and the metadata's must-input fields on submit, sets the new status and
// writes the store; refusals come back per object in the result.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;
import kd.bos.stub.WriteBack;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entityNumber, pk);
            if (o == null) {
                refuse(result, new OperateErrorInfo(entityNumber + " " + pk + ": the data does not exist.", pk));
            } else {
                objects.add(o);
            }
        }
        return run(operationKey, entityNumber, objects, result);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            objects.add(o);
        }
        return run(operationKey, entityNumber, objects, new OperationResult());
    }

    /**
     * This stub only checks a fixed bill status for each operation key, and the metadata's
     * must-input fields on submit, and it ignores the OperateOption passed to both executeOperate
     * overloads. The platform's operation service runs the operation as configured on the entity,
     * with its validators and operation plug-ins, and passes them the option.
     */
    private static OperationResult run(String operationKey, String entityNumber, List<DynamicObject> objects, OperationResult result) {
        Meta meta = Meta.of(entityNumber);
        ValidateResult validate = new ValidateResult();
        for (DynamicObject o : objects) {
            String status = o.getString("billstatus");
            String needs = "submit".equals(operationKey) || "delete".equals(operationKey) ? "A"
                    : "audit".equals(operationKey) || "unsubmit".equals(operationKey) ? "B" : "unaudit".equals(operationKey) ? "C" : null;
            String name = o.getString("billno") == null || o.getString("billno").trim().isEmpty() ? String.valueOf(o.getPkValue()) : o.getString("billno");
            if (needs != null && !needs.equals(status) && !("A".equals(needs) && (status == null || status.trim().isEmpty()))) {
                refuse(result, new OperateErrorInfo(name + ": " + operationKey + " is not allowed in status " + status + ".", o.getPkValue()));
                continue;
            }
            if ("submit".equals(operationKey) && !mustInput(meta, o, validate)) {
                continue;
            }
            if ("delete".equals(operationKey)) {
                Store.delete(entityNumber, o.getPkValue());
            } else {
                if (o.getDataEntityType().getProperty("billno") != null && name.equals(String.valueOf(o.getPkValue()))) {
                    o.set("billno", CodeRuleServiceHelper.getNumber(entityNumber, o, null));
                }
                String after = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : needs == null ? status : "A";
                if (o.getDataEntityType().getProperty("billstatus") != null) {
                    o.set("billstatus", after == null || after.trim().isEmpty() ? "A" : after);
                }
                WriteBack.run(o, operationKey, status);
                Store.save(o);
                if (o.getDataEntityType().getProperty("billno") != null) {
                    result.getBillNos().put(o.getPkValue(), o.getString("billno"));
                }
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        if (!validate.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(validate);
            result.getAllErrorOrValidateInfo().addAll(validate.getAllErrorInfo());
            result.setSuccess(false);
        }
        return result;
    }

    private static void refuse(OperationResult result, OperateErrorInfo error) {
        result.getAllErrorOrValidateInfo().add(error);
        result.setSuccess(false);
        result.setMessage(error.getMessage());
    }

    /** The metadata's must-input fields ("field" on the head, "entry.field" on each row) must hold a value. */
    private static boolean mustInput(Meta meta, DynamicObject o, ValidateResult validate) {
        int before = validate.getAllErrorInfo().size();
        for (String field : meta.mustInput) {
            int dot = field.indexOf('.');
            if (dot < 0) {
                if (empty(o.get(field))) {
                    validate.getAllErrorInfo().add(new OperateErrorInfo("请填写“" + field + "”。", o.getPkValue()));
                }
                continue;
            }
            for (DynamicObject row : o.getDynamicObjectCollection(field.substring(0, dot))) {
                if (empty(row.get(field.substring(dot + 1)))) {
                    validate.getAllErrorInfo().add(new OperateErrorInfo("第" + row.getInt("seq") + "行：请填写“" + field.substring(dot + 1) + "”。", o.getPkValue()));
                }
            }
        }
        return validate.getAllErrorInfo().size() == before;
    }

    private static boolean empty(Object v) {
        return v == null || v.toString().trim().isEmpty() || v instanceof java.math.BigDecimal && ((java.math.BigDecimal) v).signum() == 0;
    }
}
