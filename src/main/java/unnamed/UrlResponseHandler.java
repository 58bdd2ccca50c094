/*
 * Routes finished downloads and download failures to the parts of the app that asked for them,
 * choosing the target by matching the request URL. handleResponse and handleError largely mirror
 * each other: tracking-server methods first, then the update check, language files, and the POI
 * services, icons, network test and problem report. Requests that fetch several files join their
 * URLs with '|' and get one byte array per URL in responseData, in the same order. Requests under
 * the osm path ending in network.test fall through both methods with no action.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class UrlResponseHandler implements ResponseHandler {
    private MapController app;

    public UrlResponseHandler(MapController app) {
        this.app = app;
    }

    public final void handleResponse(String url, byte[][] responseData) {
        // Method names are matched with surrounding ampersands, so each must sit between other
        // query parameters; only the history request is matched without them.
        if (url.startsWith(MapApp.serverUrl)) {
            if (url.indexOf("&m=login&") > 0) {
                MapApp.onLoginResponse(responseData[0]);
                return;
            }
            if (url.indexOf("&m=location.set&") > 0) {
                LocationTracker tracker = app.locationSource.monitor;
                byte[] responseBytes = responseData[0];
                try {
                    String responseText = TextUtils.decodeUtf8(responseBytes);
                    String xmlContent = TextUtils.extractXmlElement(responseText, "gmaptrack", false, false);
                    // A reply flagged isError="yes" logs the server's text element and marks the
                    // login as pending. A reply that cannot be decoded or parsed is counted as an
                    // upload error, just as a failed download is.
                    if (xmlContent.indexOf("isError=\"yes\"") >= 0) {
                        String errorMsg = TextUtils.extractXmlElement(xmlContent, "text", false, false);
                        Logger.warn(new StringBuffer().append("Error reporting position to server: ").append(errorMsg).toString());
                        MapApp.markLoginPending();
                    }
                } catch (Exception e) {
                    Logger.log(e, false, "Error processing position upload response");
                    LocationTracker.reportUploadError();
                }
                return;
            }
            if (url.indexOf("&m=friend.list&") > 0) {
                // The friends view gets the URL and every body, and does its own parsing.
                MapApp.trackingSession.handleFriendsResponse(url, responseData);
                return;
            }
            if (url.indexOf("m=location.get.history") > 0) {
                FriendsView session = MapApp.trackingSession;
                ByteArrayInputStream stream = new ByteArrayInputStream(responseData[0]);
                // The reader is left on the session for the parse thread to consume. It reads the
                // whole first response body.
                session.reader = new InputStreamReader(stream);
                // The task is queued only after the reader is set, since the session reads it when
                // the worker runs the task.
                MapApp.workerThread.addTask(session);
                return;
            }
            // Any other tracking-server method is only logged.
            Logger.warn(new StringBuffer().append("Unknown GPS tracking download request: ").append(url).toString());
            return;
        }
        if (url.startsWith("http://www.maps-vendor.example/update.php")) {
            String responseText = TextUtils.decodeUtf8(responseData[0]);
            boolean updateRequired = false;
            // The update reply is text lines. The first holds at least four space-separated
            // fields, and an optional second line reading hasToUpdate marks the update as
            // required.
            String[] lines = TextUtils.split(responseText.trim(), '\n');
            if (lines.length < 1) {
                // Passing the failure to handleError shows the main UI during startup, or the
                // update error screen later.
                handleError(url, (byte) 0);
                return;
            }
            String notes = "";
            if (lines.length >= 2 && lines[1].trim().equals("hasToUpdate")) {
                updateRequired = true;
            }
            // At most five parts are taken; a fifth part, when present, is handed on as the extra
            // text.
            String[] parts = TextUtils.split(lines[0], ' ', 5);
            if (parts.length < 4) {
                handleError(url, (byte) 0);
                return;
            }
            String extra = parts.length > 4 ? parts[4] : "";
            // Once started up, the update screen is shown, and it receives no
            // updateRequired flag.
            if (!MapApp.startingUp) {
                app.showUpdateStatus(parts[0], parts[1], parts[2], parts[3], notes, extra);
            } else {
                app.showUpdateAvailable(parts[0], parts[1], parts[2], parts[3], extra, updateRequired);
            }
            return;
        }
        if (url.equals("http://www.maps-vendor.example/mv.txt")) {
            String responseText = TextUtils.decodeUtf8(responseData[0]);
            String[] parts = TextUtils.split(responseText, '|');
            // The first '|' field is the version number. The whole text is stored only when that
            // number is above MapApp.mapVersion, and a non-numeric field throws
            // NumberFormatException out of this method.
            int newVersion = Integer.parseInt(parts[0]);
            if (newVersion > MapApp.mapVersion) {
                MapApp.setMapVersions(responseText);
                Logger.log("Updated map versions.");
            }
            return;
        }
        if (url.startsWith("http://www.maps-vendor.example/lang/")) {
            if (url.endsWith("languages.txt")) {
                try {
                    Localization.loadLanguages(responseData[0]);
                } catch (Exception e) {
                    Logger.log(e, false, "Error loading language list");
                    // A failed parse falls back to loading with a null stream. showLanguageForm
                    // below runs in both cases, so the caller always gets its callback.
                    Localization.loadLanguages((InputStream) null);
                }
                app.showLanguageForm();
            } else {
                try {
                    if (url.endsWith("properties")) {
                        // The bundle is loaded for the currently selected language code. Any
                        // failure in this branch goes to handleError, which falls back to en_us.
                        Localization.loadBundle(MapApp.languageCode, responseData[0]);
                        if (!MapApp.startingUp) {
                            app.showAlertThenTimed(Localization.getMessage("SAVED_T"),
                                  new StringBuffer().append(Localization.getMessage("SAVED")).append('\n')
                                  .append(Localization.getMessage("SAVED_RE_LANG")).toString(),
                                  null, 0);
                        }
                        // The choice is saved before the follow-up step: commands are created
                        // during startup, and the POI service URL is opened afterwards.
                        MapApp.saveLanguage();
                        if (MapApp.startingUp) {
                            MapApp.controller.createCommands();
                        } else {
                            PoiLayer2.openPoiServiceUrl(false);
                        }
                    }
                } catch (Exception e) {
                    handleError(url, (byte) 0);
                }
            }
        } else if (!url.startsWith("http://lbs.maps-vendor.example/osm") || !url.endsWith("network.test")) {
            if (url.startsWith("http://lbs.maps-vendor.example/osm/poiservices.php?lang=")) {
                String responseText = TextUtils.decodeUtf8(responseData[0]).trim();
                if (!"".equals(responseText)) {
                    String version = TextUtils.firstLine(responseText, '\n');
                    // The first line is the services version. The +1 also skips its newline, so
                    // only the list itself is stored. A reply of that line alone is an empty list.
                    responseText = responseText.substring(Math.min(version.length() + 1, responseText.length()));
                    // The selection is captured before parseTree replaces the list, then restored
                    // after.
                    int[] selections = PoiLayer2.poiList.getLayerIds();
                    PoiLayer2.poiList.parseTree(responseText, '\n');
                    // The PoiManager types are added after parseTree, so they become part of the
                    // new list.
                    PoiLayer2.poiList.addTypes(PoiManager.names, PoiManager.urls, PoiManager.categories, PoiManager.flags);
                    PoiLayer2 poiLayer = (PoiLayer2) app.screens[MapController.poiIndex];
                    PoiLayer2.updateSelections(selections);
                    poiLayer.saveDefaultPoiData(version, responseText);
                    // Icons are fetched afresh only while the layer is not loaded, and the stored
                    // icon record store is cleared first.
                    if (!poiLayer.loaded) {
                        TextUtils.deleteRecordStore("POI_TREE_ICONS_RMS");
                        PoiLayer2.openPoiIconsUrl();
                    }
                } else {
                    // An empty reply leaves the list untouched; icons are initialised and the
                    // layer's selections applied.
                    PoiManager.initIcons();
                    ((PoiLayer2) app.screens[MapController.poiIndex]).applySelections();
                }
            } else if (url.startsWith("http://lbs.maps-vendor.example/osm") && url.endsWith(".png")) {
                String[] parts = TextUtils.split(url, '|');
                // Each joined URL's file name, minus its 4-character extension, becomes the record
                // key, stored with the body at the same index: .../icons/cafe.png is saved as
                // cafe.
                for (int i = 0; i < parts.length; i++) {
                    ImageStore.saveImage("POI_TREE_ICONS_RMS",
                           parts[i].substring(parts[i].lastIndexOf('/') + 1, parts[i].length() - 4),
                           responseData[i]);
                }
                // Unless the joined URL ends in m.png or the layer is already loaded, icons are
                // initialised and selections applied; handleError does the same on failure.
                if (!url.endsWith("m.png") && !((PoiLayer2) app.screens[MapController.poiIndex]).loaded) {
                    PoiManager.initIcons();
                    ((PoiLayer2) app.screens[MapController.poiIndex]).applySelections();
                }
            } else if (url.equals("http://www.maps-vendor.example/testnet.txt|http://www.maps-vendor.example/testnet.png|http://www.maps-vendor.example/testnet.jpg")) {
                // The three network test bodies go to the result screen; on failure it gets null
                // instead.
                app.showTransferResult(responseData);
            } else if (url.equals("http://gw.maps-vendor.example/report.php")) {
                app.showAlertTimed(Localization.getMessage("REPORT_PROB"), Localization.getMessage("REP_SENT"), true, 0);
            }
        }
    }

    /**
     * Mirrors handleResponse for failed downloads, so each waiting screen or flow can continue
     * without data.
     */
    public final void handleError(String url, byte errorCode) {
        if (url.startsWith(MapApp.serverUrl)) {
            if (url.indexOf("&m=login&") > 0) {
                // The login handler is given null in place of a body.
                MapApp.onLoginResponse(null);
                return;
            }
            if (url.indexOf("&m=location.set&") > 0) {
                LocationTracker.reportUploadError();
                return;
            }
            if (url.indexOf("&m=friend.list&") > 0) {
                FriendsView.reportFriendListError(url);
                return;
            }
            if (url.indexOf("m=location.get.history") > 0) {
                // A failed history download stops the slideshow instead of queuing a parse.
                MapApp.trackingSession.slideshow.stop();
                return;
            }
            Logger.warn(new StringBuffer().append("Unknown GPS tracking download request: ").append(url).toString());
            return;
        }
        if (url.startsWith("http://www.maps-vendor.example/update.php")) {
            if (MapApp.startingUp) {
                MapApp.controller.showMainUi();
            } else {
                app.showUpdateError();
            }
            return;
        }
        if (!url.startsWith("http://lbs.maps-vendor.example/osm") || !url.endsWith("network.test")) {
            if (url.startsWith("http://www.maps-vendor.example/lang/")) {
                if (url.endsWith("languages.txt")) {
                    // The language form is still shown, as it is on success, so the flow
                    // continues.
                    app.showLanguageForm();
                } else if (url.endsWith("properties")) {
                    // A failed bundle download falls back to en_us, loaded without downloaded
                    // data, and saves that choice.
                    MapApp.languageCode = "en_us";
                    Localization.loadBundle(MapApp.languageCode);
                    MapApp.saveLanguage();
                    if (!MapApp.startingUp) {
                        app.showAlertThenTimed(Localization.getMessage("PROBLEM"),
                              new StringBuffer().append(Localization.getMessage("ERR_LANGUAGE")).append('\n')
                              .append(Localization.getMessage("SAVED_RE_LANG")).toString(),
                              null, 0);
                    }
                    // Commands are created during startup whether the chosen language or the
                    // fallback was loaded.
                    if (MapApp.startingUp) {
                        MapApp.controller.createCommands();
                    }
                }
            } else if (url.equals("http://www.maps-vendor.example/testnet.txt|http://www.maps-vendor.example/testnet.png|http://www.maps-vendor.example/testnet.jpg")) {
                app.showTransferResult(null);
            } else if (url.startsWith("http://lbs.maps-vendor.example/osm/poiservices.php?lang=")) {
                Logger.log("Unable to download POI services list");
                PoiLayer2 poiLayer = (PoiLayer2) app.screens[MapController.poiIndex];
                // Without the services list, an unloaded layer still gets its icons initialised
                // and its selections applied.
                if (!poiLayer.loaded) {
                    PoiManager.initIcons();
                    poiLayer.applySelections();
                }
            } else if (url.startsWith("http://lbs.maps-vendor.example/osm") && url.endsWith(".png")) {
                Logger.warn("Could not download POI images");
                if (!url.endsWith("m.png") && !((PoiLayer2) app.screens[MapController.poiIndex]).loaded) {
                    PoiManager.initIcons();
                    ((PoiLayer2) app.screens[MapController.poiIndex]).applySelections();
                }
            } else if (url.startsWith("http://lbs.maps-vendor.example/osm")) {
                Logger.warn("Could not download POI images");
                if (!((PoiLayer2) app.screens[MapController.poiIndex]).loaded) {
                    PoiManager.initIcons();
                    ((PoiLayer2) app.screens[MapController.poiIndex]).applySelections();
                }
            } else if (url.equals("http://gw.maps-vendor.example/report.php")) {
                app.showAlertTimed(Localization.getMessage("REPORT_PROB"), Localization.getMessage("ERR_REPORT"), true, 0);
            }
        }
    }
}
