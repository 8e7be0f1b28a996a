// Stand-in for the host platform's column list of an in-memory row set.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    RowMeta(Field[] fields) { this.fields = fields; }

    public Field[] getFields() { return fields.clone(); }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) { names[i] = fields[i].getName(); }
        return names;
    }

    /** Index of a column, names compared ignoring case; -1 or an error when it is missing. */
    int indexOf(String name, boolean mustExist) {
        String n = name == null ? "" : name.trim();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(n)) { return i; }
        }
        if (mustExist) { throw new IllegalArgumentException("Field not found in DataSet: " + name); }
        return -1;
    }

    Field field(int i) { return fields[i]; }

    int size() { return fields.length; }
}
