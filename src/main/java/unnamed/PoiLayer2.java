package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// POI layer selection screen
public class PoiLayer2 extends BaseScreen {
    public static int TYPE_POI; /** this integer value will be equals 0 */            /** Integer values representing different POI types*/
    public static int TYPE_FON; /** this integer value will be equals 1 */
    public static int TYPE_WIKI; /** this integer value will be equals 2 */
    /**
     * Set only by applySelections. Until then refresh requests the service list instead of showing
     * selections.
     */
    public boolean loaded;
    public static boolean withVersion = true;

    /**
     * Shared by all instances. It is created in loadFromRms, which must run before any method that
     * uses it.
     */
    public static PoiManager poiList;
    public PoiLayer2[] layers;

    public PoiLayer2() {
        initPlaces(Localization.getMessage("POI_POIS")); // POI
    }

    /**
     * Loads data from RMS
     */
    public final void loadFromRms() {
        TYPE_POI = 0;
        TYPE_FON = 1;
        TYPE_WIKI = 2;
        layers = new PoiLayer2[3];
        layers[TYPE_POI] = new PoiLayer();
        layers[TYPE_FON] = new FonPlaces();
        layers[TYPE_WIKI] = new WikimapiaPlaces();
        poiList = new PoiManager();

        readRecords("NUTI_MAPLAYER");
        DataInputStream dais = null; // input
        try {
            byte[] data = TextUtils.readRecord("NUTI_MAPLAYER", recordIdFor((byte) 1));

            if (data == null)
                throw new Exception("Didn't get RECORD_DEFAULT_POIS");

            dais = new DataInputStream(new ByteArrayInputStream(data));

            byte version = dais.readByte(); // version

            if (version != 1)
                resetRecord((byte) 1);
            else {
                // Only the version and the tree string are read here. Any bytes saveDefaultPoiData
                // writes after them are ignored.
                String poiListString = dais.readUTF();
                poiList.parseTree(poiListString, '\n');
            }
        } catch (Exception e) {
            Logger.log(e, false, "loadMapLayerDataFromRMS(), default POIS");
            resetRecord((byte) 1);
        } finally {
            TextUtils.closeQuietly(dais);
        }

        try {
            byte[] data = TextUtils.readRecord("NUTI_MAPLAYER", recordIdFor((byte) 2));

            if (data == null)
                throw new Exception("Didn't get RECORD_CUSTOM_POIS");

            dais = new DataInputStream(new ByteArrayInputStream(data));

            byte version = dais.readByte(); // version

            if (version != 2)
                resetRecord((byte) 2);
            else {
                // The count comes from storage. A negative value makes the array allocation throw,
                // which is caught and resets this record to empty.
                PoiManager.poiCount = dais.readInt();
                PoiManager.names = new String[PoiManager.poiCount];
                PoiManager.urls = new String[PoiManager.poiCount];
                PoiManager.categories = new String[PoiManager.poiCount];
                PoiManager.flags = new boolean[PoiManager.poiCount];
                for (int i = 0; i < PoiManager.poiCount; i++) {
                    PoiManager.names[i] = dais.readUTF();
                    PoiManager.urls[i] = dais.readUTF();
                    PoiManager.categories[i] = dais.readUTF();
                    PoiManager.flags[i] = dais.readBoolean();
                }

                // Reached only after every entry was read. A read failure partway through is reset
                // by resetRecord(2) instead.
                poiList.addTypes(PoiManager.names, PoiManager.urls, PoiManager.categories, PoiManager.flags);
            }
        } catch (Exception e) {
            Logger.log(e, false, "loadMapLayerDataFromRMS, custom POIs");
            resetRecord((byte) 2);
        } finally {
            TextUtils.closeQuietly(dais);
        }

        try {
            byte[] data = TextUtils.readRecord("NUTI_MAPLAYER", recordIdFor((byte) 3));
            if (data == null)
                throw new Exception("Didn't get RECORD_DEFAULT_POI_SELECTIONS");

            dais = new DataInputStream(new ByteArrayInputStream(data));

            byte version = dais.readByte(); // version

            if (version != 3)
                resetRecord((byte) 3);
            else {
                // Selections are accepted only if the stored count equals PoiManager.baseIndex and
                // is at most 500. Otherwise they reset to baseIndex entries, all false.
                int pois = dais.readInt();
                if (pois != PoiManager.baseIndex)
                    throw new Exception("Some kind of mismatch in numbers");
                if (pois > 500)
                    throw new Exception("Too many saved POIs, can't be right...");
                PoiManager.enabled = new boolean[pois];
                for (int i = 0; i < pois; i++) {
                    PoiManager.enabled[i] = dais.readBoolean();
                }
                // Assumes the list has at least PoiManager.enabled.length entries.
                LayerEntry[] layers = poiList.getLayers();
                for (int i = 0; i < PoiManager.enabled.length; i++) {
                    layers[i].selected = PoiManager.enabled[i];
                }
            }
        } catch (Exception e) {
            Logger.log(e, false, "loadMapLayerDataFromRMS(), default POI selections");
            resetRecord((byte) 3);
        } finally {
            TextUtils.closeQuietly(dais);
        }

        rebuildLayers();
    }

    /**
     * Rebuilds the request categories of the three sub-layers from the currently selected entries.
     * All three are emptied first, so nothing from an earlier build survives.
     */
    private void rebuildLayers() {
        LayerEntry[] layers = poiList.getLayers();
        int layerCount = layers.length;
        int customRequestId = -1;
        // rebuild categories for the POI request
        PoiLayer custom = (PoiLayer) this.layers[TYPE_POI];
        custom.categoryIds = new String[0];
        custom.serviceUrls = new String[0];
        FonPlaces fon = (FonPlaces) this.layers[TYPE_FON];
        fon.urls = new String[0];
        WikimapiaPlaces wiki = (WikimapiaPlaces) this.layers[TYPE_WIKI];
        wiki.urls = new String[0];

        for (int i = 0; i < layerCount; i++) {
            if (layers[i].selected) {
                // All custom entries share one request on the POI service URL. Their ids are
                // joined with commas in the categoryIds slot at the same index as that URL in
                // serviceUrls. CustomRequestId caches that index after the first custom entry.
                if (layers[i].serviceUrl == null) { // must be custom
                    String id = layers[i].category;
                    if (customRequestId == -1) {
                        // same service and key, just add additional type
                        boolean exists = false;
                        for (int j = 0; j < custom.serviceUrls.length; j++) {
                            if (custom.serviceUrls[j].equals("http://lbs.maps-vendor.example/osm/poi.php")) {
                                custom.categoryIds[j] += "," + id;
                                customRequestId = j;
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            // rebuild urls and categories array
                            String[] newUrls = new String[custom.serviceUrls.length + 1];
                            System.arraycopy(custom.serviceUrls, 0, newUrls, 0, custom.serviceUrls.length);
                            newUrls[custom.serviceUrls.length] = "http://lbs.maps-vendor.example/osm/poi.php";
                            customRequestId = custom.serviceUrls.length;
                            custom.serviceUrls = newUrls;

                            // rebuild categories array
                            String[] newcat = new String[custom.categoryIds.length + 1];
                            System.arraycopy(custom.categoryIds, 0, newcat, 0, custom.categoryIds.length);
                            newcat[custom.categoryIds.length] = id;
                            custom.categoryIds = newcat;
                        }
                    } else {
                        custom.categoryIds[customRequestId] += "," + id;
                    }
                } else {
                    String cat = layers[i].serviceUrl;
                    // Entries whose url is not null, "kml", "fon" or "wiki" are not added to any
                    // layer.
                    if (layers[i].serviceType == null || layers[i].serviceType.equals("kml")) {
                        custom.addCategory(cat, layers[i].category);
                    } else if (layers[i].serviceType.equals("fon")) {
                        fon.addUrl(cat);
                    } else if (layers[i].serviceType.equals("wiki")) {
                        wiki.addUrl(cat);
                    }
                }
            }
        } // for
        custom.hasCategories();
        fon.hasPlaces();
        wiki.hasPlaces();
    }

    /**
     * save default POI data to RMS
     * @param version
     */
    public final void saveDefaultPoiData(String version, String poiList) {
        // save
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
        	// tree structure of POIs
        	dos.writeByte(1); // version
        	dos.writeUTF(poiList);
            // Default POI data:
            dos.writeInt(PoiManager.baseIndex);
            for (int i = 0; i < PoiManager.baseIndex; i++) {
                dos.writeBoolean(PoiManager.enabled[i]);
            }
            if (TextUtils.writeRecord(baos.toByteArray(), "NUTI_MAPLAYER", recordIdFor((byte) 1)) == 0)
                throw new Exception("Could not write RECORD_DEFAULT_POIS");
            readRecords("NUTI_MAPLAYER");
        } catch (Exception e) {
            Logger.log(e, false, "in saveDefPOIData");
            // The old version stays, so the list is fetched again.
            return;
        } finally {
            TextUtils.closeQuietly(dos);
            TextUtils.closeQuietly(baos);
        }
        // store new version value
        TextUtils.saveServicesVersion(version);
    }

    /**
     * save custom POI data to RMS
     */
    public final void saveCustomPoiData() {
        // save
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Custom POI data:
            dos.writeByte(2); // version
            dos.writeInt(PoiManager.poiCount);
            for (int i = 0; i < PoiManager.poiCount; i++) {
                dos.writeUTF(PoiManager.names[i]);
                dos.writeUTF(PoiManager.urls[i]);
                dos.writeUTF(PoiManager.categories[i]);
                dos.writeBoolean(PoiManager.flags[i]);
            }
            TextUtils.writeRecord(baos.toByteArray(), "NUTI_MAPLAYER", recordIdFor((byte) 2));
            readRecords("NUTI_MAPLAYER");
        } catch (Exception e) {
            Logger.log(e, false, "in saveCustomPOIData");
        } finally {
            TextUtils.closeQuietly(dos);
            TextUtils.closeQuietly(baos);
        }
    }

    /**
     * oldIds holds the ids from before the list was parsed again, by index, compared with
     * layers[i].id as the new id. Matching
     * indices keep their selection. Mismatched ones start from the layer's own selected state and
     * are then looked up among the other mismatched or extra indices for an equal id. Requires
     * oldIds and the layer list to have at least baseIndex entries.
     */
    public static void updateSelections(int[] oldIds) {
        // copy selections from the old state where the ids still match
        boolean[] newEnabled = new boolean[PoiManager.baseIndex];
        int[] newIds = new int[PoiManager.baseIndex];
        LayerEntry[] layers = poiList.getLayers();
        int[] tempPOIs = new int[0];
        // check if new ID does not match, find all non-matching records
        for (int i = 0; i < PoiManager.baseIndex; i++) {
            // The length check covers PoiManager.enabled being shorter than baseIndex, for example
            // empty after resetRecord(1).
            if (i < PoiManager.enabled.length && layers[i].id == oldIds[i]) {
                // same, so copy selections
                newEnabled[i] = PoiManager.enabled[i];
                newIds[i] = oldIds[i];
            } else {
                int[] oldCopy = tempPOIs;
                tempPOIs = new int[oldCopy.length + 1];
                StringBuffer printString = new StringBuffer();
                for (int j = 0; j < oldCopy.length; j++) {
                    tempPOIs[j] = oldCopy[j];
                    printString.append(tempPOIs[j] + ",");
                }
                tempPOIs[oldCopy.length] = i;
                printString.append(i);
                Logger.log("Now tempPOIs is: " + printString.toString());
                Logger.log("id that didn't match: " + layers[i].id + ", " + layers[i].value);
                newEnabled[i] = layers[i].selected;
                newIds[i] = layers[i].id;
            }
        }
        int count = tempPOIs.length;
        // Old indices beyond baseIndex are added only as sources to copy from. Count stops before
        // them, so they never receive a value.
        if (PoiManager.enabled.length > PoiManager.baseIndex) {
            for (int j = PoiManager.baseIndex; j < PoiManager.enabled.length; j++) {
                int[] oldCopy = tempPOIs;
                tempPOIs = new int[oldCopy.length + 1];
                StringBuffer printString = new StringBuffer();
                for (int k = 0; k < oldCopy.length; k++) {
                    tempPOIs[k] = oldCopy[k];
                    printString.append(tempPOIs[k] + ",");
                }
                tempPOIs[oldCopy.length] = j;
                printString.append(j);
                Logger.log("Now tempPOIs is: " + printString.toString());
            }
        }
        // look up new locations for the non-matching POIs
        for (int j = 0; j < count; j++) {
            for (int k = 0; k < tempPOIs.length; k++) {
                // Source indices past the end of the old id list or the old selections are skipped.
                if (tempPOIs[k] < oldIds.length && tempPOIs[k] < PoiManager.enabled.length && (newIds[tempPOIs[j]] == oldIds[tempPOIs[k]])) {
                            newEnabled[tempPOIs[j]] = PoiManager.enabled[tempPOIs[k]];
                }
            }
        }
        for (int j = 0; j < PoiManager.baseIndex; j++) {
            // debug output
            if (PoiManager.enabled.length > j) {
                System.out.println(j + " \t " + layers[j].value + " \t "
                        + layers[j].id + " \t "
                        + newIds[j] + " \t " + newEnabled[j]
                        + " \t " + oldIds[j] + " \t "
                        + PoiManager.enabled[j]);
            }
        }
        PoiManager.enabled = newEnabled;
    }

    /**
     * Resets the in-memory data of the given record type to its defaults
     *
     * @param recordType
     */
    private static void resetRecord(byte recordType) {
        if (recordType == 1) {
            PoiManager.enabled = new boolean[0];
            // required to start loading data
            TextUtils.saveServicesVersion("000000");
        } else if (recordType == 2) {
            PoiManager.poiCount = 0;
            PoiManager.names = new String[PoiManager.poiCount];
            PoiManager.urls = new String[PoiManager.poiCount];
            PoiManager.categories = new String[PoiManager.poiCount];
            PoiManager.flags = new boolean[PoiManager.poiCount];
        } else if(recordType == 3){
            // Sized to baseIndex so that applySelections and saveSelections can index every base
            // entry.
            PoiManager.enabled = new boolean[PoiManager.baseIndex];
        }
    }

    public String getServiceUrl() {
        return Localization.getMessage("POI_POIS"); // POI
    }

    public Image getIcon() {
        return MapPoint.getMarkerImage(36);
    }

    /**
     * Called to open relevant POI data screen (list or selection screen)
     */
    public final void refresh() {
        poiList.createMenu();
        if (!loaded) {
            openPoiServiceUrl(withVersion);
            poiList.list.append("loading...", null);
            midlet.showScreen(poiList.list);
        } else {
            applySelections();
            midlet.showScreen(poiList.list);
        }
    }

    /**
     * Entries below baseIndex read PoiManager.enabled. Later entries read PoiManager.flags shifted
     * by baseIndex. Requires the list length to be at most baseIndex + flags.length.
     */
    public final void applySelections() {
        LayerEntry[] layers = poiList.getLayers();
        // set selections according to the current state
        for (int i = 0; i < layers.length; i++) {
            if (i < PoiManager.baseIndex)
                layers[i].setSelected(PoiManager.enabled[i]);
            else
                layers[i].setSelected(PoiManager.flags[i - PoiManager.baseIndex]);
        }
        poiList.refresh();
        loaded = true;
        withVersion = true;
    }

    /**
     * The version parameter lets the server compare against the stored services version. Without
     * it the full list is requested.
     */
    public static void openPoiServiceUrl(boolean withVersion) {
        StringBuffer url = new StringBuffer("http://lbs.maps-vendor.example/osm/poiservices.php?lang=");
        url.append(MapApp.languageCode);
        if (withVersion) {
            url.append("&version=");
            url.append(TextUtils.loadServicesVersion());
        }
        MapApp.netThread.enqueueUrl(url.toString());
    }

    /**
     * Builds all icon URLs into one '|'-separated string for a single fetch. With no types, an
     * empty string is fetched.
     */
    public static void openPoiIconsUrl() {
        String[] categories = poiList.getDistinctTypes();
        StringBuffer url = new StringBuffer();
        for (int i = 0; i < categories.length; i++) {
            if (url.length() > 0)
                url.append("|");
            url.append("http://lbs.maps-vendor.example/osm");
            url.append("/").append(categories[i]).append(".png");
        }
        MapApp.netThread.enqueueUrl(url.toString());
    }

    public void commandAction(Command c, Displayable d) {
    }

    /**
     * Only entries with a null url are copied back, using the same index split as applySelections.
     * RebuildLayers runs before the sub-layers rebuild so they see the new categories.
     */
    public final void saveSelections() {
        LayerEntry[] layers = poiList.getLayers();
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].serviceType == null) { // predefined layer
                if (i < PoiManager.baseIndex)
                    PoiManager.enabled[i] = layers[i].selected;
                else
                    PoiManager.flags[i - PoiManager.baseIndex] = layers[i].selected;
            }
        }
        rebuildLayers();

        // rebuild internal POI lists
        PoiLayer favs = (PoiLayer) this.layers[TYPE_POI];
        favs.rebuildLayers();
        FonPlaces fon = (FonPlaces) this.layers[TYPE_FON];
        fon.rebuildLayers();
        WikimapiaPlaces wiki = (WikimapiaPlaces) this.layers[TYPE_WIKI];
        wiki.rebuildLayers();

        // save
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Default POI data:
            dos.writeByte(3); // version
            dos.writeInt(PoiManager.baseIndex);
            for (int i = 0; i < PoiManager.baseIndex; i++) {
                dos.writeBoolean(PoiManager.enabled[i]);
            }
            if (TextUtils.writeRecord(baos.toByteArray(), "NUTI_MAPLAYER", recordIdFor((byte) 3)) == 0)
                throw new Exception("Could not write RECORD_DEFAULT_POI_SELECTIONS");
            readRecords("NUTI_MAPLAYER");
        } catch (Exception e) {
            Logger.log(e, false, "in saveSelections -> def. POI");
            saveCustomPoiData();
            midlet.showAlertThen(Localization.getMessage("PROBLEM"), Localization.getMessage("POI_ERROR"), null);
            return;
        } finally {
            TextUtils.closeQuietly(dos);
            TextUtils.closeQuietly(baos);
        }
        //now save custom POI data
        saveCustomPoiData();
        midlet.showAlertThen(Localization.getMessage("SAVED_T"), Localization.getMessage("SAVED"), null); // Saved
    }
}
