// Stand-in for Paper's CustomModelDataComponent: model data strings.
package org.bukkit.inventory.meta.components;

import java.util.List;

public class CustomModelDataComponent {
    private List<String> strings = List.of();

    public List<String> getStrings() { return strings; }

    public void setStrings(List<String> strings) { this.strings = List.copyOf(strings); }
}
