/*
 * One rule check, where checkGlobal treats a true result as passing.
 */
package ft.keraune.funtalismans.rules;

public interface RuleNode {
    boolean test(RuleServices services, RuleContext ctx);
}
