// Stand-in for the host's field map item of a conversion rule: the target field and its merge type.
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final FieldSumType fieldSumType;

    public FieldMapItem(String targetFieldKey, FieldSumType fieldSumType) {
        this.targetFieldKey = targetFieldKey;
        this.fieldSumType = fieldSumType;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public FieldSumType getFieldSumType() {
        return fieldSumType;
    }
}
