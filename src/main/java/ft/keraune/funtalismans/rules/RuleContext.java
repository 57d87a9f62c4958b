/*
 * The player and the action a rule is checked for; the action may be null.
 */
package ft.keraune.funtalismans.rules;

import org.bukkit.entity.Player;

public record RuleContext(Player player, TalismanAction action) {}
