// Stand-in for the host's listener after rows were picked in a basedata pick list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
