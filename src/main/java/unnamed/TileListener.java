package unnamed;

/**
 * Receives map tiles once their download has finished or failed.
 */
public interface TileListener {

    public void addTile(MapTile tile);
}
