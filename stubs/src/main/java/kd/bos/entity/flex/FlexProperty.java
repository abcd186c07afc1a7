// Stand-in for the host platform: the definition of one auxiliary (flex) property: how its value is given and typed.
package kd.bos.entity.flex;

import java.math.BigDecimal;

public class FlexProperty {

    /** How a value is shown: the property of the referenced record that is displayed. */
    public static class DisplayStyle {
        private final String displayProperty;

        public DisplayStyle(String displayProperty) {
            this.displayProperty = displayProperty;
        }

        public Object getDisplayProperty() {
            return displayProperty;
        }
    }

    /** A manually entered decimal value. */
    public static class FlexDecimal {
        private final int precision;
        private final int scale;
        private final BigDecimal max;
        private final BigDecimal min;

        public FlexDecimal(int precision, int scale, BigDecimal max, BigDecimal min) {
            this.precision = precision;
            this.scale = scale;
            this.max = max;
            this.min = min;
        }

        public int getPrecision() {
            return precision;
        }

        public int getScale() {
            return scale;
        }

        public BigDecimal getMax() {
            return max;
        }

        public BigDecimal getMin() {
            return min;
        }
    }

    /** A manually entered text value. */
    public static class FlexVarchar {
        private final int length;

        public FlexVarchar(int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }
    }

    long id;
    String name;
    String valueType;
    String flexField;
    String valueSource;
    String assistantType;
    DisplayStyle displayStyle;
    long orgFunc;
    String orgFuncNumber;
    Object dataTypeObject;

    public long getId() {
        return id;
    }

    public String getGLName() {
        return name;
    }

    public String getValueType() {
        return valueType;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getAssistantType() {
        return assistantType;
    }

    public DisplayStyle getDisplayStyle() {
        return displayStyle;
    }

    public long getOrgFunc() {
        return orgFunc;
    }

    public String getOrgFuncNumber() {
        return orgFuncNumber;
    }

    public Object getDataTypeObject() {
        return dataTypeObject;
    }
}
