// Stand-in for the host platform's "donothing" operation kind.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {

    public Donothing() {
        setOperateType("donothing");
    }
}
