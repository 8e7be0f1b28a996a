// Stand-in for the host platform's entry grid operation.
package kd.bos.form.operate;

public class EntryGridOperate extends AbstractOperate {
    private String entryKey;

    public String getEntryKey() { return entryKey; }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }
}
