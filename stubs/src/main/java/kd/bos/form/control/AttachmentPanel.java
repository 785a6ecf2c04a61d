// Stand-in for the host's attachment panel control: keeps the attachments bound to it.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments;

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }

    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }
}
