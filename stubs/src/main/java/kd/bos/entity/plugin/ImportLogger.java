// Stand-in for the host platform's import row logger.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final Set<Integer> failed = new LinkedHashSet<>();
    private final Set<Integer> ok = new LinkedHashSet<>();
    private Integer last;

    public ImportLogger log(Integer rowIndex, String message) {
        last = rowIndex;
        if (message != null) {
            messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        }
        return this;
    }

    public ImportLogger fail() {
        failed.add(last);
        ok.remove(last);
        return this;
    }

    public ImportLogger ok() {
        if (!failed.contains(last)) {
            ok.add(last);
        }
        return this;
    }

    public String getMessage(int rowIndex) {
        List<String> list = messages.get(rowIndex);
        return list == null ? null : String.join("\n", list);
    }

    public boolean isFailed(int rowIndex) { return failed.contains(rowIndex); }
    public List<Integer> getFailedRows() { return new ArrayList<>(failed); }
    public List<Integer> getOkRows() { return new ArrayList<>(ok); }

    @Override
    public String toString() { return "ImportLogger[ok=" + ok + ", failed=" + failed + ", messages=" + messages + "]"; }
}
