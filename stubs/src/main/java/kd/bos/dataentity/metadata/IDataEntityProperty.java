// Stand-in for the host platform's property description.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
