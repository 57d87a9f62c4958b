/*
 * Builds the global rule settings from config.conf and checks a player against their root rule.
 * loadGlobal reads the configuration through the config handler on every call. checkGlobal builds
 * its context with a null action.
 */
package ft.keraune.funtalismans.rules;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.FunTalismans;

import org.bukkit.entity.Player;

public final class RulesServiceUtil {

    /** Reads config.conf's {@code rules} block; a missing block gives no WorldGuard, no rule, no deny. */
    public static GlobalRulesSettings loadGlobal(FunTalismans plugin) {
        Config config = plugin.getConfigHandler().getConfig("config.conf");
        Config rules = config.hasPath("rules") ? config.getConfig("rules") : ConfigFactory.empty();
        TalismanRules parsed = RulesParser.parseTalismanRules(rules);
        // A missing worldguard key and a false one both give false.
        boolean worldGuard = rules.hasPath("worldguard") && rules.getBoolean("worldguard");
        return new GlobalRulesSettings(worldGuard, parsed.root(), parsed.denyActions());
    }

    public static boolean checkGlobal(Player player, GlobalRulesSettings global, RuleServices services) {
        // With no root rule, every player passes.
        return global.root() == null || global.root().test(services, new RuleContext(player, null));
    }
}
