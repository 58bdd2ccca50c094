package unnamed;

/**
 * LocationTracker periodically obtains the current position, reports it
 * to the server and shows it as a marker on the map.
 */
public final class LocationTracker extends Thread implements ScaleDistances {

	/**
	 * A reference to the map component which displays the map and receives
	 * newly obtained position informations (if it is currently displayed).
	 */
	private MapController listener;
	
	/**
	 * The location source which provides the (GPS) location info.
	 */
	private LocationSource source;
	private boolean stopRequested;	
	protected MapPoint[] locationSlots;
	private int tickCount;
	private GeoPoint lastLocation;
	private int lastUploadedFixTime;
	private int speed;
	private int heading;
	private int altitude;
	private boolean firstRun;
	public boolean forceUpload;

	public LocationTracker (LocationSource source, MapController listener) {
		this.listener = listener;
		this.source = source;
		stopRequested = false;
		lastUploadedFixTime = 0;
		firstRun = true;
		
		locationSlots = new MapPoint[1];
		locationSlots[0] = new MapPoint(2, Localization.getMessage("GPS_POS"), 3);
		// start() comes last so run() sees every field set above.
		start(); // Start tracking loop
	}
	
	/**
	 * Get the most recent position marker (or null)
	 * @return the location of the position marker, or null
	 */
	protected final GeoPoint getPosition() {
		return locationSlots[0].location;
	}
	
	/*
	 * Main tracking loop, which polls for GPS position data and
	 * reports it to the server
	 */
	public final void run() {

		int previousIndex = -1;
		tickCount = 0;
		while (stopRequested == false) {
			int index = source.getIndex();
			try {
				if (index >= 0) {
					WorkerThread2 reader = source.sources[index];
					GeoPoint position = reader.getPosition();
					
					if (position != null) {
						reportPosition(position, reader, false);
					} else if (MapApp.sessionId == null) {
						MapApp.login(this);
					} else if ((MapApp.webTrackEnabled) && (((tickCount % (5 * MapApp.webTrackInterval)) == 0) || forceUpload)) {
						// No position available: upload the cell information only
						StringBuffer sb = new StringBuffer(MapApp.serverUrl);
						forceUpload = false;
						MapApp.readCellInfo();
						sb.append("&out=xml&m=location.set&sid=").append(MapApp.sessionId)
						  .append("&cellid=").append(MapApp.cellId)
						  .append("&lac=").append(MapApp.cellLac)
						  .append("&mnc=").append(MapApp.cellMnc)
						  .append("&cmcc=").append(MapApp.cellCmcc)
						  .append("&cmnc=").append(MapApp.cellCmnc)
						  .append("&mcc=").append(MapApp.cellMcc)
						  .append("&rat=").append(MapApp.cellRat);
						MapApp.netThread.enqueueUrl(sb.toString());
					}
				}				
			} catch (Exception m) {
				Logger.log("Exception updating position, normal at application startup"); 
			}
			
			// Repaints are limited to the same tick schedule that reportPosition uses for marker
			// updates.
			if (((index >= 0) || (index != previousIndex)) 
			  &&
			    ((MapApp.showGpsMarker) 
				  || 
				  (MapApp.followGps)) 
			  &&
				(MapApp.fastGpsUpdates
				  ||
				  ((tickCount % (5 * MapApp.gpsRefreshInterval)) 
				    == 0))) 
			{
				listener.repaintMap();
			}			
			previousIndex = index;
			// stopTracking calls notify, which ends this wait early so the loop sees
			// stopRequested.
			synchronized (this) { try { wait(MapApp.fastGpsUpdates ? 200 : 1000); } catch (java.lang.InterruptedException e) {} }
			++tickCount;
			// Without fastGpsUpdates one tick lasts 1000 ms and adds 5, rounded to a multiple of 5:
			// 0→5, 6→10. With fastGpsUpdates a 200 ms tick adds 1. Either way, 5*N ticks is about N
			// seconds.
			if (MapApp.fastGpsUpdates == false) { 
				tickCount += 4;
				tickCount = (tickCount / 5) * 5;
			}
		}
	}
	
	/**
	 *  Check position and transmit to server if necessary
	 */
	protected final void reportPosition (GeoPoint currentPosition, WorkerThread2 reader, boolean forceCenter) {
		boolean success = reader.isFixValid();
		if (firstRun) { 
			if (MapApp.moveOnStartup) { forceCenter = true; } 
			if (MapApp.webTrackEnabled) { forceUpload = true; }
			firstRun = false; 
		}
		// With no map centre yet, the first session map point gives the zoom and map type.
		TileCoord centerPoint = listener.mapCanvas.mapPosition == null ? MapApp.favoritePlaces.favorites[0].screenPoint : listener.mapCanvas.mapPosition;
		
		if (forceCenter) {
			// A forced centre zooms out to at most level 5.
			listener.mapCanvas.setMapPosition(currentPosition, 
				   ((centerPoint.zoom > 5) 
					 ? 5 
					 : centerPoint.zoom),
				centerPoint.mapType, true, false);
		}
		
		if ((MapApp.showGpsMarker) 
		    || 
		    (MapApp.followGps)) 
		{
			if ((MapApp.fastGpsUpdates)
				||
				((tickCount % (5 * MapApp.gpsRefreshInterval)) 
			     == 0))
			{
				// Auto-recentring needs an external source, a mapCanvas keyMode other than 1, a valid
				// fix and more than timeoutSeconds since MapApp.lastMoveTime.
				if ((MapApp.followGps) 
					&& 
					(listener.mapCanvas.keyMode != 1) 
					&& 
					(success)
					&&
					(System.currentTimeMillis() - MapApp.lastMoveTime > MapApp.timeoutSeconds * 1000))
				{
					listener.mapCanvas.setMapPosition(currentPosition, 
							 centerPoint.zoom,
							centerPoint.mapType, true, false);
				}			

				if (MapApp.showGpsMarker) {				
					locationSlots[0].location = currentPosition;
					locationSlots[0].screenPoint = null;
					listener.refreshMapLayers(true, false);
				}
			}
		}
		
		// Periodic upload of the position to the server
		if ((MapApp.webTrackEnabled)
			&&
			(((tickCount % (5 * MapApp.webTrackInterval)) == 0) 
			||
			forceUpload))
		{
			forceUpload = false;
			int fixTime = reader.getFixTime();
			// Only a reading with a higher getFixTime than lastUploadedFixTime is uploaded. It rises
			// only once MapApp.sessionId is set, so a reading taken before login can still
			// be sent afterwards.
			if (fixTime > lastUploadedFixTime) {
				lastLocation = currentPosition;
				if (MapApp.sessionId != null) {
					lastUploadedFixTime = fixTime;
				}
				if (reader.isFixReceived()) {
					speed = reader.getSpeed();
					heading = reader.getCourse();
				} else {
					heading = speed = 0;
				}
				altitude = reader.getAltitude();
				if (MapApp.sessionId == null) {
					MapApp.login(this);
				} else {
					StringBuffer sb = new StringBuffer(MapApp.serverUrl); 
					sb.append("&out=xml&m=location.set&sid=").append(MapApp.sessionId)
						.append("&lon=").append(TextUtils.formatDecimal(lastLocation.lon, 6))
						.append("&lat=").append(TextUtils.formatDecimal(lastLocation.lat, 6));
								
					// (speed+50)/100 rounds to hundredths with integer division: 1234→12, 1250→13.
					if (speed > 0) { sb.append("&spd=").append(TextUtils.formatDecimal((speed+50) /100, 1)); }
					// Rounds to whole units and wraps at 360: 45499→45, 359600→0.
					if (heading > 0) { sb.append("&hd=").append(((heading + 500) % 360000) / 1000); }
					// -1000000000 marks a missing altitude, so no alt parameter is sent.
					if (altitude != -1000000000) { sb.append("&alt=").append(TextUtils.formatDecimal((altitude+50) /100, 1)); }
					MapApp.readCellInfo();
					sb.append("&cellid=").append(MapApp.cellId)
					  .append("&lac=").append(MapApp.cellLac)
			  		  .append("&mnc=").append(MapApp.cellMnc)
			  		  .append("&cmcc=").append(MapApp.cellCmcc)
			  		  .append("&cmnc=").append(MapApp.cellCmnc)
			  		  .append("&mcc=").append(MapApp.cellMcc)
			  		  .append("&rat=").append(MapApp.cellRat);
					MapApp.netThread.enqueueUrl(sb.toString());									
				}
			}
		}
	}
	
	/**
	 * Stop the tracker thread of this object when listening is no longer required
	 */
	public synchronized final void stopTracking() { stopRequested = true; notify(); }

	/**
	 * Inform the user that there is a problem uploading data to the server
	 */
  public static void reportUploadError() {
	Logger.error("Error uploading data to server (server unreachable?)");
	BaseScreen.midlet.postAction(3);  
  }	
}
