// Stand-in for the host's message box kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
