/*
 * Shared helpers handed to rule checks. The WorldGuard hook is made once in the constructor, only
 * when config.conf turns it on, and otherwise stays null.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;

public final class RuleServices {

    private final WorldGuardHook worldGuard;

    public RuleServices(FunTalismans plugin) {
        // Null when config.conf's rules.worldguard is off.
        this.worldGuard = RulesServiceUtil.loadGlobal(plugin).worldGuardEnabled() ? new WorldGuardHook() : null;
    }

    public WorldGuardHook worldGuard() {
        return worldGuard;
    }
}
