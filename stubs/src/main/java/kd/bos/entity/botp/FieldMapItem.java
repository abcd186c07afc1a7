// Stand-in for the host platform: one target field of a convert rule, filled from a source field or a constant.
package kd.bos.entity.botp;

public class FieldMapItem {

    private final String targetFieldKey;
    private final String sourceFieldKey;
    private final FieldConvertType fieldConvertType;
    private final CRFormula constant;

    public FieldMapItem(String targetFieldKey, String sourceFieldKey, FieldConvertType fieldConvertType) {
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = fieldConvertType == FieldConvertType.SourceField ? sourceFieldKey : null;
        this.fieldConvertType = fieldConvertType;
        this.constant = fieldConvertType == FieldConvertType.CONSTANT ? new CRFormula(sourceFieldKey) : null;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public FieldConvertType getFieldConvertType() {
        return fieldConvertType;
    }

    public CRFormula getConstant() {
        return constant;
    }

    /** Stand-in rules have no formulas. */
    public CRFormula getFormula() {
        return null;
    }

    /** Stand-in rules have no conditional values. */
    public CRValByConditions getValByConditions() {
        return null;
    }
}
