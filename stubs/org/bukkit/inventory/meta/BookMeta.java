// Stand-in for Paper's BookMeta: written book title, author, pages.
package org.bukkit.inventory.meta;

import java.util.*;
import net.kyori.adventure.text.Component;

public class BookMeta extends ItemMeta implements Damageable {
    /**
     * Accepts a title of any length and always reports success; Paper refuses titles over 32
     * characters and returns false.
     */
    public boolean setTitle(String title) {
        put("title", title);
        return true;
    }

    public String getTitle() { return get("title"); }

    public void setAuthor(String author) { put("author", author); }

    public String getAuthor() { return get("author"); }

    public void addPages(Component... pages) {
        List<Component> all = new ArrayList<>(pages());
        Collections.addAll(all, pages);
        put("pages", List.copyOf(all));
    }

    public List<Component> pages() {
        List<Component> pages = get("pages");
        return pages == null ? List.of() : pages;
    }
}
