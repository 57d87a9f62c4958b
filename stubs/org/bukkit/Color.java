// Stand-in for Paper's Color: RGB colours.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    /**
     * Masks extra bits; Bukkit's fromRGB throws instead.
     */
    public static Color fromRGB(int rgb) { return new Color(rgb & 0xFFFFFF); }

    public static Color fromRGB(int red, int green, int blue) { return fromRGB(red << 16 | green << 8 | blue); }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }
}
