// Stand-in for the host platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String name);
    Object getValue(String name, int row);
    void setValue(String name, Object value);
    void setValue(String name, Object value, int row);
    void setValue(String name, Object value, int row, int parentRow);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    DynamicObjectType getDataEntityType();
    IDataEntityProperty getProperty(String name);
    DynamicObjectCollection getEntryEntity(String entry);
    DynamicObject[] getEntryEntity(String entry, int start, int end);
    DynamicObject getEntryRowEntity(String entry, int row);
    int getEntryRowCount(String entry);
    int getEntryCurrentRowIndex(String entry);
    void setEntryCurrentRowIndex(String entry, int row);
    int createNewEntryRow(String entry);
    int[] batchCreateNewEntryRow(String entry, int count);
    void deleteEntryRow(String entry, int row);
    void deleteEntryRows(String entry, int[] rows);
    void deleteEntryData(String entry);
    void beginInit();
    void endInit();
    void setDataChanged(boolean changed);
}
