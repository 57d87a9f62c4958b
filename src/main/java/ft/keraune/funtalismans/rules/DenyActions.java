package ft.keraune.funtalismans.rules;

import java.util.Set;

/** The actions listed under a rules block's {@code deny}. */
public record DenyActions(Set<TalismanAction> actions) {}
