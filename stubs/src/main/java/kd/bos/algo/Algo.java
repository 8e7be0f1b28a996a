// Stand-in for the host platform's row-set engine entry point (everything stays in memory).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.CollectionInput;

public class Algo {
    private final String name;

    private Algo(String name) { this.name = name; }

    public static Algo create(String name) { return new Algo(name); }

    /** Rows of all inputs in order; the columns are those of the first input. */
    public DataSet createDataSet(Input... inputs) {
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            CollectionInput ci = (CollectionInput) in;
            if (meta == null) { meta = ci.getRowMeta(); }
            rows.addAll(ci.getRows());
        }
        if (meta == null) { meta = new RowMeta(new Field[0]); }
        return new DataSet(meta, rows);
    }

    /** Row sets hold nothing but memory here, so there is nothing to release. */
    public static void closeAllDataSet() {
    }

    @Override
    public String toString() { return name; }
}
