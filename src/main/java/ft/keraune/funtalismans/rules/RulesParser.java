/*
 * Turns a rules config block into TalismanRules, made of an optional gamemode root rule and the
 * set of denied actions. Action names match regardless of case and surrounding spaces. An unknown
 * name throws, so the whole block fails to parse.
 */
package ft.keraune.funtalismans.rules;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.rules.nodes.GamemodeNode;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class RulesParser {

    /** {@code gamemode} gives the root rule (none: null); {@code deny} is one action name or a list. */
    public static TalismanRules parseTalismanRules(Config rules) {
        RuleNode root = rules.hasPath("gamemode") ? new GamemodeNode(rules.getString("gamemode")) : null;
        // An EnumSet drops repeats, so deny = [USE, use] gives just USE.
        Set<TalismanAction> deny = EnumSet.noneOf(TalismanAction.class);
        if (rules.hasPath("deny")) {
            List<String> names = rules.getValue("deny").valueType() == ConfigValueType.LIST
                    ? rules.getStringList("deny") : List.of(rules.getString("deny"));
            for (String name : names) deny.add(action(name));
        }
        return new TalismanRules(root, new DenyActions(deny));
    }

    private static TalismanAction action(String name) {
        for (TalismanAction a : TalismanAction.values()) {
            if (a.name().equalsIgnoreCase(name.trim())) return a;
        }
        // The message carries the raw name, for example Unknown deny action: FLY.
        throw new IllegalArgumentException("Unknown deny action: " + name);
    }
}
