// Stand-in for WorldGuard's RegionAssociable: the subject of a region query (here always null).
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {}
