// Stand-in for the host's multi-language string interface.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
