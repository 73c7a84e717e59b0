// Stand-in for Sable's read-only box of block positions, max inclusive.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3ic(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** The count of blocks the box holds. */
    public int volume() {
        return (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }
}
