/*
 * Builds a 42 by 15 map through Rig, whose bottom row is solid, and checks Level against it.
 * scrollTo clamps the view to the limits and records the step in pendingX. addEntry writes blocks
 * of cells clipped to the map, and isSolid answers for cells outside it. drawLevel repaints its
 * buffer only while dirty. Each test starts a new Rig, which replaces GameCanvas.level, so no test
 * sees another's cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level's scroll limits, the cells scripts change, what lies outside the map, and the page buffer.
 */
public class LevelTest
{

    /**
     * Fifteen rows of 42 cells of 8 pixels make a map 336 pixels wide and 120 high, exactly one
     * page of the 120-pixel-high view Rig gives refresh.
     */
    static final String MAP[] = new String[15];
    static
    {
        for(int y = 0; y < 15; y++)
        {
            MAP[y] = y == 14 ? "##########################################" : "..........................................";
        }
    }

    @Test
    public void scrollStaysInsideTheLimitsAndRecordsTheChange() throws Exception
    {
        new Rig(MAP);
        Level level = GameCanvas.level;
        level.scrollTo(112, 0);
        assertEquals(112, level.scrollX);
        assertEquals("the change is recorded", 112, level.pendingX);
        assertTrue(level.dirty);
        level.scrollTo(112, 0);
        // pendingX holds only the last step, so a repeat scroll to 112 leaves it 0.
        assertEquals("no change, nothing pending", 0, level.pendingX);
        // 400 is past the right edge, so scrollX stops at 336 - 112 = 224, the map width less the
        // 112-pixel page.
        level.scrollTo(400, 50);
        assertEquals("the last page of the map", 224, level.scrollX);
        assertEquals("the map is one page high", 0, level.scrollY);
        // With limits only 96 pixels wide, narrower than the 112-pixel page, scrolling to 224
        // falls back to the left limit 0, and pendingX records the step 0 - 224.
        level.setLimits(0, 0, 96, 120);
        level.scrollTo(224, 0);
        assertEquals("limits smaller than a page keep their left edge", 0, level.scrollX);
        assertEquals(-224, level.pendingX);
    }

    @Test
    public void scriptsChangeCellsAndTheEdgesHold() throws Exception
    {
        new Rig(MAP);
        Level level = GameCanvas.level;
        // As the asserts bear out, this is a block 2 cells wide and 4 high at column 3, row 10,
        // covering columns 3 and 4 of rows 10 to 13; getCell then reads the last argument 5 there,
        // and column 5 stays open.
        level.layers[0].addEntry(7, 3, 10, 2, 4, 5);
        assertTrue(level.isSolid(4, 13));
        assertEquals(5, level.layers[0].getCell(3, 10));
        assertFalse("outside the block", level.isSolid(5, 12));
        level.layers[0].addEntry(0, 3, 10, 1, 4, 0);
        assertFalse("opened again", level.isSolid(3, 12));
        // Five columns from 40 would reach 44 on a map whose last column is 41, so the block is
        // clipped while column 41 still takes value 2.
        level.layers[0].addEntry(0, 40, 13, 5, 1, 2);
        assertEquals("cells past the edge are left out", 2, level.layers[0].getCell(41, 13));
        assertTrue("columns outside the map are solid", level.isSolid(-1, 5));
        assertTrue(level.isSolid(42, 5));
        assertFalse("rows outside the map are open", level.isSolid(5, 15));
        assertFalse(level.isSolid(5, -1));
    }

    @Test
    public void theBufferIsRedrawnWhenDirtyAtTheCameraOffset() throws Exception
    {
        Rig rig = new Rig(MAP);
        Level level = GameCanvas.level;
        // With offsets -16 and -55, screen pixel (0, 64) shows map pixel (16, 119), inside floor
        // cell column 2, row 14 (pixels 112 to 119), the cell cleared further down.
        GameCanvas.cameraOffsetX = -16;
        GameCanvas.cameraOffsetY = -55;
        level.drawLevel(rig.screen.getGraphics());
        assertFalse(level.dirty);
        int pixel[] = new int[1];
        rig.screen.getRGB(pixel, 0, 1, 0, 64, 1, 1);
        assertEquals("the floor tile at the bottom of the screen", 0xff555566, pixel[0]);
        // Clearing the cell changes the map but not the buffer: addEntry leaves dirty unset, so
        // drawLevel keeps the old picture until dirty is set by hand.
        level.layers[0].addEntry(0, 2, 14, 1, 1, 0);
        level.drawLevel(rig.screen.getGraphics());
        rig.screen.getRGB(pixel, 0, 1, 0, 64, 1, 1);
        assertEquals("a change shows only once the level is marked dirty", 0xff555566, pixel[0]);
        level.dirty = true;
        level.drawLevel(rig.screen.getGraphics());
        rig.screen.getRGB(pixel, 0, 1, 0, 64, 1, 1);
        assertEquals(0xff000000, pixel[0]);
    }
}
