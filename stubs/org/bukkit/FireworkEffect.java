// Stand-in for Paper's FireworkEffect: firework bursts.
package org.bukkit;

import java.util.*;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final List<Object> state;

    private FireworkEffect(List<Object> state) { this.state = state; }

    public static Builder builder() { return new Builder(); }

    @Override
    public boolean equals(Object o) { return o instanceof FireworkEffect f && f.state.equals(state); }

    @Override
    public int hashCode() { return state.hashCode(); }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fades = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        Builder() {
        }

        public Builder with(Type type) { this.type = type; return this; }

        /**
         * Null colours are not rejected here, unlike Bukkit; List.copyOf in build then throws
         * NullPointerException.
         */
        public Builder withColor(Color... colors) { Collections.addAll(this.colors, colors); return this; }

        public Builder withFade(Color... colors) { Collections.addAll(fades, colors); return this; }

        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }

        public Builder trail(boolean trail) { this.trail = trail; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("A firework effect needs a colour");
            return new FireworkEffect(List.of(type, List.copyOf(colors), List.copyOf(fades), flicker, trail));
        }
    }
}
