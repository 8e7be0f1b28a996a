// Stand-in for the host platform's delete-entry-row operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.EntryGridOperate;

public class DeleteEntry extends EntryGridOperate {
}
