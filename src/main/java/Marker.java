/**
 * One occluding tile to redraw over a cell: its edge shape, tile id and screen position. row holds
 * the map x index and col the y index of the cell it covers. The layer is not kept.
 */
public class Marker
{
    public int shape;
    public int typeId;
    public int screenX;
    public int screenY;
    public int mapX;
    public int mapY;

    public Marker(int shape, int typeId, int screenX, int screenY, int layer, int mapX, int mapY)
    {
        this.shape = shape;
        this.typeId = typeId;
        this.screenX = screenX;
        this.screenY = screenY;
        this.mapX = mapX;
        this.mapY = mapY;
    }
}
