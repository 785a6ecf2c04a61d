// Stand-in for the host's date data type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    protected DateType() {
        super("Date");
    }
}
