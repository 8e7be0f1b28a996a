/*
 * Narrows the override-field choices offered in batch import to "org" and "number". It keeps only
 * the parent's items whose value matches one of these names, ignoring case, and keeps their order.
 * A name the parent doesn't offer is simply absent from the result.
 */
package kd.taxc.rdesd.opplugin.sbxmxx;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public class SbxmxxImportPlugin extends BatchImportPlugin {
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<String> fields = Stream.of("org", "number").collect(Collectors.toList());
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        return comboItems.stream()
                .filter(item -> fields.stream().anyMatch(field -> field.equalsIgnoreCase(item.getValue())))
                .collect(Collectors.toList());
    }
}
