// Stand-in for the host platform's factory of row-set column lists.
package kd.bos.algo;

public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types != null && i < types.length ? types[i] : DataType.AnyType);
        }
        return new RowMeta(fields);
    }
}
