// Stand-in for the host platform: an expression of a convert rule; in the stand-in only a constant's text.
package kd.bos.entity.botp;

public class CRFormula {

    private final String expression;

    public CRFormula(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
