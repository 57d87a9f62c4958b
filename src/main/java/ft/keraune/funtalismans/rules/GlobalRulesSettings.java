/*
 * Global rule settings from config.conf: the WorldGuard switch, the root rule and the denied
 * actions.
 */
package ft.keraune.funtalismans.rules;

public record GlobalRulesSettings(boolean worldGuardEnabled, RuleNode root, DenyActions denyActions) {}
