/*
 * The actions a deny list may name, matched regardless of case.
 */
package ft.keraune.funtalismans.rules;

public enum TalismanAction { USE, PASSIVE }
