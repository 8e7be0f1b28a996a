// Helpers that build and read the stand-in in-memory row sets.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;

public final class DataSets {
    private DataSets() {
    }

    /** A row set with these columns; each column's type is taken from its first non-null value. */
    public static DataSet of(String[] fields, List<Object[]> rows) {
        List<Object[]> data = rows == null ? new ArrayList<Object[]>() : rows;
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (Object[] r : data) {
                if (r != null && i < r.length && r[i] != null) { sample = r[i]; break; }
            }
            types[i] = DataSet.typeOf(sample);
        }
        RowMeta meta = RowMetaFactory.createRowMeta(fields, types);
        return Algo.create("standin").createDataSet(new CollectionInput(meta, data));
    }

    /** The unread rows as maps keyed by column name, in column order; the set itself is not consumed. */
    public static List<Map<String, Object>> toMaps(DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : ds.copy()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) { m.put(names[i], row.get(i)); }
            out.add(m);
        }
        return out;
    }
}
