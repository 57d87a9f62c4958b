// Stand-in for WorldGuard's ProtectedCuboidRegion: a box region between two corners, both inclusive.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {
    private final BlockVector3 a;
    private final BlockVector3 b;

    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id);
        this.a = pt1;
        this.b = pt2;
    }

    @Override
    public boolean contains(BlockVector3 p) {
        return in(p.getX(), a.getX(), b.getX()) && in(p.getY(), a.getY(), b.getY()) && in(p.getZ(), a.getZ(), b.getZ());
    }

    private static boolean in(int v, int a, int b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }
}
