// Stand-in for the host's channel of client actions; the stand-in view records them.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);
}
