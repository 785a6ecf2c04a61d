// Stand-in for the host's merge type of a mapped field when conversion merges rows.
package kd.bos.entity.botp;

public enum FieldSumType {
    None, Sum, Max, Min
}
