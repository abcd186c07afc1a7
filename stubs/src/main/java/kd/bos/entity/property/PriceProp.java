// Stand-in for the host platform: a price field, an amount in the currency of its control field ("price:<currency field>").
package kd.bos.entity.property;

public class PriceProp extends AmountProp {

    public PriceProp() {
        this(null, null);
    }

    public PriceProp(String name, String controlPropName) {
        super(name, "price", controlPropName);
    }
}
