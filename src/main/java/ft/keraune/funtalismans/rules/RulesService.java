/*
 * Decides whether a player may use talismans by combining global config rules, a WorldGuard custom
 * flag and per-talisman rule trees. The constructor calls reload, which replaces the helper
 * services and global settings, so every check uses the latest config. Action checks run the
 * global rules first and then reject only when the region flag resolves to DENY. A null player,
 * talisman or rule tree gives a permissive result, and a null action is treated as USE.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;

import org.bukkit.entity.Player;

public final class RulesService {

    private final FunTalismans plugin;

    private RuleServices services;
    private GlobalRulesSettings global;

    public RulesService(FunTalismans plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.services = new RuleServices(plugin);
        this.global = RulesServiceUtil.loadGlobal(plugin);

        // Only logs a warning: reload still finishes and checks still run.
        if (global.worldGuardEnabled() && !services.worldGuard().isAvailable()) {
            plugin.getLogger().warning("WorldGuard enabled in config, but WorldGuard is not installed. Region rules will be ignored.");
        }
    }

    /** Global check using the default use action */
    public boolean isGloballyAllowed(Player player) {
        return isActionAllowed(player, TalismanAction.USE);
    }

    /** Global check using the supplied runtime action semantics */
    public boolean isActionAllowed(Player player, TalismanAction action) {
        if (player == null) return true;
        TalismanAction checkedAction = action == null ? TalismanAction.USE : action;

        if (!RulesServiceUtil.checkGlobal(player, global, services)) return false;

        WorldGuardHook.FlagState flag = getCustomFlagState(player, checkedAction);
        // Any state other than DENY counts as allowed, including UNSET when no hook is present.
        return flag != WorldGuardHook.FlagState.DENY;
    }

    /** Returns true when the resolved WorldGuard custom flag denies the action. */
    public boolean isBlockedByWorldGuardFlag(Player player, TalismanAction action) {
        if (player == null) return false;
        TalismanAction checkedAction = action == null ? TalismanAction.USE : action;
        return getCustomFlagState(player, checkedAction) == WorldGuardHook.FlagState.DENY;
    }

    /** Message key that describes why a specific custom-flag deny happened. */
    public String getWorldGuardMessageKey(TalismanAction action) {
        // A null action uses the same key as USE, matching how the checks default it.
        if (action == null) return "worldguard.blockedUse";
        return switch (action) {
            case USE -> "worldguard.blockedUse";
            case PASSIVE -> "worldguard.blockedPassive";
        };
    }

    private WorldGuardHook.FlagState getCustomFlagState(Player player, TalismanAction action) {
        // Without a hook the flag is UNSET, so it never blocks anything.
        if (services == null || services.worldGuard() == null) return WorldGuardHook.FlagState.UNSET;
        return services.worldGuard().queryCustomFlag(player.getLocation(), action);
    }

    public DenyActions globalDeny() {
        return global.denyActions();
    }

    public RuleServices services() {
        return services;
    }

    /**
     * Returns whether the player is allowed to use the given talisman.
     */
    public boolean isTalismanAllowed(Player player, Talisman talisman) {
        if (talisman == null) return true;
        if (talisman.getRules() == null || talisman.getRules().root() == null) return true;

        // The tree is tested against the current services, so it reflects whatever reload last
        // built.
        return talisman.getRules().root().test(services, new RuleContext(player, null));
    }

    /**
     * Returns talisman-level deny rules (may be null).
     */
    public DenyActions talismanDeny(Talisman talisman) {
        // Null means the talisman defines no deny actions of its own.
        if (talisman == null || talisman.getRules() == null) return null;
        return talisman.getRules().denyActions();
    }
}
