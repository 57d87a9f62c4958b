// Stand-in for Paper's ScoreboardManager: gives the main scoreboard.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
