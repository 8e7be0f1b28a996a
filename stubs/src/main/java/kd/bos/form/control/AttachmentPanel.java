// Stand-in for the host platform's attachment panel control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() { return attachmentData; }
    public void setAttachmentData(List<Map<String, Object>> data) { this.attachmentData = data; }
}
