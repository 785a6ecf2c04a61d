// Stand-in for the host's message box answers.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
