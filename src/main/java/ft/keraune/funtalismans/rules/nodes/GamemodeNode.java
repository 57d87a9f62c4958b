/*
 * Rule condition that passes only when the player's current gamemode equals the one named in the
 * rule, which is parsed once at construction rather than on every test.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import org.bukkit.GameMode;

public final class GamemodeNode implements RuleNode {
    private final GameMode expected;

    public GamemodeNode(String gm) {
        GameMode parsed = null;
        try {
            // Upper-casing lets lower-case names match the enum constant, and an unknown name
            // makes valueOf throw, which leaves expected as null.
            parsed = gm == null ? null : GameMode.valueOf(gm.toUpperCase());
        } catch (Exception ignored) {}
        this.expected = parsed;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        // A missing or unknown gamemode never restricts the rule
        if (expected == null) return true;
        return ctx.player().getGameMode() == expected;
    }
}
