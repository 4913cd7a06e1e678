/**
 * One layer of a level's map: a tile number per cell, 0 for an empty cell. In the level's last
 * layer every non-empty cell is solid.
 */
public class Layer
{

    public int width;
    public int height;
    public byte cells[];

    public Layer(int width, int height)
    {
        this.width = width;
        this.height = height;
        cells = new byte[width * height];
    }

    /**
     * Cells outside the layer read as empty.
     */
    public int getCell(int x, int y)
    {
        if(x < 0 || y < 0 || x >= width || y >= height)
        {
            return 0;
        }
        return cells[y * width + x] & 0xff;
    }

    /**
     * Script opcodes 1 and 3: sets the block of w x h cells from cell (x, y) to tile, so a script
     * can open a passage (tile 0) or close one. tag names the entry in the script (for opcode 3 it
     * is the actor that takes control) and does not change the cells. Cells past the edges are
     * left out.
     */
    public void addEntry(int tag, int x, int y, int w, int h, int tile)
    {
        for(int row = y; row < y + h; row++)
        {
            for(int col = x; col < x + w; col++)
            {
                if(col >= 0 && row >= 0 && col < width && row < height)
                {
                    cells[row * width + col] = (byte)tile;
                }
            }
        }
    }
}
