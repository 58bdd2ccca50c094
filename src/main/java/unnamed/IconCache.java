package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Caches thumbnail icons in a hastable
 */
public final class IconCache {
  /** last used keys, in order of addition to the cache */
  private static Vector recentKeys = new Vector(30);

  /** icons cached in memory, by key */
  private static Hashtable memoryCache = new Hashtable();

  /**
   * A shared 14x14 placeholder is returned for null keys and for icons still downloading.
   * cacheIcon tells it apart by reference.
   */
  public static final Image emptyIcon = Image.createImage(14, 14);

  static {
    // remove old cached items from RMS storage
    int nDeleted = ImageStore.expireImages("PoiIconsCache", 60 * 60 * 24 * 9);
    Logger.log("Removed " + nDeleted + " images from RMS cache");
  }

  /** Obtain an icon, in order of decreasing cost:
   * first look at memoryCache, then in the RMS cache, and finally loads from net. */
  public static Image getIcon(String key) {
    if (key == null) {
      return emptyIcon;
    }

    Image result = (Image) memoryCache.get(key);
    if (result == null) {
      Logger.log(key + " not found in memory cache. Searching from RMS.");
      result = ImageStore.loadImage("PoiIconsCache", key);
      
      if (result == null) {
        Logger.log(key + " not found in RMS cache. Downloading.");
        // The placeholder is cached under this key. Later calls then return it without queuing
        // another download until storeIcon replaces it or the key is evicted.
        MapApp.netThread.enqueueRequest(new IconSink(key));
        
        // use the empty image as a placeholder
        result = emptyIcon;
      }
    
      // cache this thing ...
      cacheIcon(key, result);
    }

    return result;
  }

  /** put an icon to the in-memory cache */
  private static void cacheIcon(String key, Image icon) {
    Logger.log("adding " + (icon == emptyIcon ? "empty icon" : "new image") + " for " + key);

    // put it to memory cache
    memoryCache.put(key, icon);
    // Most recent keys come first. Removing before inserting keeps each key in the list only once.
    recentKeys.removeElement(key);
    recentKeys.insertElementAt(key, 0);

    // Past 30 entries the oldest key is dropped from both the list and the table.
    if (recentKeys.size() > 30) {
      String expendableKey = (String) recentKeys.lastElement();
      memoryCache.remove(expendableKey);
      recentKeys.removeElement(expendableKey);
    }
  }

  /**
   * Store icon permanently in cache and add it to the in-memory cache
   * @param rmsKey key of the icon
   * @param rawData encoded image data
   */
  public static void storeIcon(String rmsKey, byte[] rawData) {
    // store this in permanent cache
    ImageStore.saveImage("PoiIconsCache", rmsKey, rawData);

    // create image object
    Image newIcon = Image.createImage(rawData, 0, rawData.length);

    // put it in the in-memory cache
    cacheIcon(rmsKey, newIcon);

    // in-memory cache will automatically remove oldest elements as needed

    // release resources held by the place browser screen
    BaseScreen.releaseResources();
  }
}
