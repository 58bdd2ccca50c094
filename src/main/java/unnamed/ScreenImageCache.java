package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenImageCache implements ScaleDistances
{
    private Graphics compositeGraphics;
    private Image composite = null;
    public MapCanvas context;

    public Image[]      images;
    public byte[][][]   imageData;
    public boolean[]    occupied;
    public MapTile[]    keys;
    public int          capacity;
    public Image        pendingImage = null;


    /**
     * ScreenImageCache()
     * Creates a new Screen Image Cache for the specified maximum number
     * of images.
     * 
     * @param   newContext owning Canvas.
     * @param   newCapacity The number of images to be stored.
     */
    public ScreenImageCache(MapCanvas newContext, int newCapacity)
    {
        context = newContext;
        resize(newCapacity, true);
    }


    /**
     * addToScreenImageCache
     * Adds the Screen Image for the given tile to the ScreenCache.
     * Screen cache is of constant size.
     * 
     * @param   tile the tile to add
     * @returns index of the slot holding the tile, or -1 on failure
     */
    public final int addToCache(MapTile tile)
    {
        int newIndex = 0;
        // Tiles outside the current viewport are turned away before any slot is touched or any
        // image is decoded.
        if (!tile.isInViewport(context.mapPosition))
        {
            return -1; //yes, we can optionally reject tiles at load time
        }

        //recycle this MapTile
        int recycled = -1;
        // The scan does not stop at a match, so every occupied slot outside the viewport is freed
        // on each call.
        for (int recycleIndex = 0; recycleIndex < capacity; recycleIndex++)
        {
            if (occupied[recycleIndex])
            {
                if (keys[recycleIndex].equals(tile))
                {
                    recycled = recycleIndex;
                }
                else if (!keys[recycleIndex].isInViewport(context.mapPosition)) //yes, we can optionally dump old tiles here
                {
                    occupied[recycleIndex] = false;
                    keys[recycleIndex] = null;

                    if (MapApp.memSave)
                        imageData[recycleIndex] = null;
                    else
                        images[recycleIndex] = null;
                }
            }
        }
        // A tile that is already cached keeps its slot and image, and nothing is decoded again.
        if (recycled >= 0)
            return recycled; //recycled it!

        //fill in an unoccupied slot.
        pendingImage = null;
        // The image is decoded before a free slot is found. pendingImage carries the result into
        // the loop.
        if (!MapApp.memSave)
            loadImage(tile.mapType, tile.tileData);
        while (newIndex < capacity)
        {
            // The first free slot wins, so freed low slots are reused before higher ones.
            if ((!occupied[newIndex]) || tile.equals(keys[newIndex]))
            {
                occupied[newIndex] = true;
                keys[newIndex] = tile;
                if (MapApp.memSave)
                    imageData[newIndex] = tile.tileData;
                else
                    images[newIndex] = pendingImage;

                    // This line runs after either branch, so pendingImage is null again once the
                    // tile is stored.
                    pendingImage = null;
                return newIndex;
            }
            newIndex += 1;
        }

        //Should never be here!
        Logger.error("Screen cache full, tried to add " + tile.toKeyString());

        return -1;
    } //addToScreenImageCache()


    /**
     * loadImage()
     * Loads image data to an Image and stores it in pendingImage.
     * Multiple blocks are drawn onto a 256x256 buffer.
     *
     * @param   index index of the desired image
     * @param   arrayData blocks of image data
     */
    public void loadImage(int index, byte[][] arrayData)
    {
        try
        {
            // A missing or empty first block goes to the catch, which substitutes
            // MapTile.tileImage.
            if (arrayData == null || arrayData.length == 0 || arrayData[0] == null || arrayData[0].length == 0)
                throw new Exception("No image data (download error)");

            // A single block is decoded directly, with no 256x256 buffer.
            if (arrayData.length == 1)
                pendingImage = Image.createImage(arrayData[0], 0, arrayData[0].length);
            else if (arrayData.length > 1)
            {
                composite = Image.createImage(256, 256);
                compositeGraphics = composite.getGraphics();
                int i = 0;
                while (i < arrayData.length)
                {

                    try
                    {
                        Image block = Image.createImage(arrayData[i], 0, arrayData[i].length);
                        // Every block is drawn at 0,0, so later blocks paint over earlier ones.
                        compositeGraphics.drawImage(block, 0, 0, Graphics.LEFT | Graphics.TOP);
                        Logger.log("i is: " + i);
                    }
                    catch (Exception e)
                    {
                        // Only a bad first block fails the whole tile. Bad later blocks are
                        // skipped.
                        if (i == 0) throw e;
                    }
                    i++;
                }
                pendingImage = composite;
            }
            else throw new Exception("No image data (download error)");
        }
        catch (Exception e)
        {
            Logger.log(e, false, "Invalid image data");
            pendingImage = MapTile.tileImage;
        }
        // The composite fields are cleared so that only pendingImage still refers to the composed
        // image.
        compositeGraphics = null;
        composite = null;
    } //loadImage()


    /**
     * indexOfScreenImage
     * Finds the cache slot holding the specified tile.
     *
     * @param   target the tile to look for.
     * @returns Returns the slot index, or -1 if it isn't found.
     */
    public final int indexOf(MapTile target)
    {

        for (int i = 0; i < capacity; i++) {
            if (occupied[i]) {
                // Only occupied slots are compared, because freed slots hold null keys.
                if (keys[i].equals(target)) {
                    return i;
                }
            }
        }
        return -1;
    } //indexOfScreenImage()
    
    
    /**
     * resize()
     * Sets the size of the Screen Image Cache, preserving what it can
     * 
     * @param newSize New size of the cache
     * @param isInit true when called at construction, nothing is preserved
     */
    public final void resize(int newSize, boolean isInit)
    {
        // Slots below min(old, new) survive. For example, 9 to 4 keeps slots 0-3, and 4 to 9 keeps
        // 0-3 and leaves 4-8 empty.
        int markCapacity = Math.min(capacity, newSize);
        capacity = newSize;

        // At construction the old arrays are null and capacity is 0, so nothing is copied.
        boolean copy = (isInit || markCapacity <= 0) ? false : true;
       
        // Only the store for the current memSave mode is kept. The other store is set to null.
        if (MapApp.memSave)
        {
            images = null;
            final byte[][][] oldImageData = imageData;
            imageData = new byte[capacity][][];

            if (copy)
            {
                int i = 0;
                while (i < markCapacity) {
                    imageData[i] = oldImageData[i];
                    i++;
                }
            }
        }
        else
        {
            imageData = null;

            final Image[] oldImages = images;
            images = new Image[capacity];

            if (copy)
                System.arraycopy(oldImages, 0, images, 0, markCapacity);
        }

        //creates new slot bookkeeping arrays
        final boolean[] oldOccupied = occupied;
        occupied = new boolean[capacity];
        if (copy) System.arraycopy(oldOccupied, 0, occupied, 0, markCapacity);

        final MapTile[] oldKeys = keys;
        keys = new MapTile[capacity];
        if (copy) System.arraycopy(oldKeys, 0, keys, 0, markCapacity);
    }
}
