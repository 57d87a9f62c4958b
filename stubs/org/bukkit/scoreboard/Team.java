// Stand-in for Paper's Team: a coloured team of entries.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private ChatColor color;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * Null or a format code is kept here; Bukkit's setColor rejects both.
     */
    public void setColor(ChatColor color) { this.color = color; }

    public ChatColor getColor() { return color; }

    public void addEntry(String entry) {
        board.teams.values().forEach(t -> t.entries.remove(entry));
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }

    public boolean hasEntry(String entry) { return entries.contains(entry); }

}
