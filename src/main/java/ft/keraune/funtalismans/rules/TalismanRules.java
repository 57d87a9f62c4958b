/*
 * The parsed rules of one block: a root rule or null, plus the denied actions.
 */
package ft.keraune.funtalismans.rules;

public record TalismanRules(RuleNode root, DenyActions denyActions) {}
