// Small working replacement for the tax-base module's template field description.
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class EntityField {
    private final String fieldId;
    private final String entityId;
    private final String ewblxh;
    private final String fieldType;
    private final List<ValueMapItem> comboItems;

    public EntityField(String fieldId, String entityId, String ewblxh, String fieldType, List<ValueMapItem> comboItems) {
        this.fieldId = fieldId;
        this.entityId = entityId;
        this.ewblxh = ewblxh;
        this.fieldType = fieldType;
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEwblxh() {
        return ewblxh;
    }

    public String getFieldType() {
        return fieldType;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
