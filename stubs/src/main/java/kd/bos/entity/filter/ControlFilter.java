// Stand-in for the host platform's list filter value of one field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value == null ? new ArrayList<Object>() : value;
    }

    public List<Object> getValue() { return value; }
}
