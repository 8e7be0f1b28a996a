// Stand-in host: the page cache a view keeps.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class ViewCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) { return values.get(key); }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) { values.remove(key); }

    @Override
    public Map<String, String> getAll() { return values; }

    @Override
    public void saveChanges() {
    }
}
