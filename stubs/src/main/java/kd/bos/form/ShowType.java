// Stand-in for the host's ways of showing a form.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer
}
