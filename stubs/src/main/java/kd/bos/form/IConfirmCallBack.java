// Stand-in for the host's interface of plug-ins answering message boxes.
package kd.bos.form;

public interface IConfirmCallBack {
}
