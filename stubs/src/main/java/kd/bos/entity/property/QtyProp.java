// Stand-in for the host's quantity property: a decimal field with the range a quantity may take.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QtyProp extends DynamicProperty {
    private static final BigDecimal MAX = new BigDecimal("9999999999999");

    public QtyProp(String name) {
        super(name);
    }

    public BigDecimal getMax() {
        return MAX;
    }

    public BigDecimal getMin() {
        return MAX.negate();
    }
}
