// Stand-in for TFC's river water block: only its FLOW property, which other water lacks.
package net.dries007.tfc.common.blocks;

public final class RiverWaterBlock {

    public static final Object FLOW = new Object();

    private RiverWaterBlock() {
    }
}
