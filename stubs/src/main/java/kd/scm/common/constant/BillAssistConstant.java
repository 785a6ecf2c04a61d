// Replacement for the common module's constants: the id of the basic material group standard.
package kd.scm.common.constant;

public class BillAssistConstant {
    public static final Long MATERIAL_STANDARD_ID = 730148448254487552L;
}
