// Stand-in for the host platform's "save" operation kind.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {

    public Save() {
        setOperateType("save");
    }
}
