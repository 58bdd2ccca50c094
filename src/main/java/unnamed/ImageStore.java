package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Each record holds a UTF name, a long save time in milliseconds and the raw image bytes, in that
 * order.
 */
public final class ImageStore
{
	public static void saveImage(final String rmsName, final String imageNameIn,
								 final byte[] imageData)
	{
		Logger.log(rmsName + " save " + imageNameIn);

		//make sure we have an identifier and data
		if(imageNameIn == null || imageData == null)
		{
			return;
		}

		RecordStore rms = null;

		try
		{
			final ByteArrayOutputStream rmsByteStream = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(rmsByteStream);

			// Write the file name
			out.writeUTF(imageNameIn);

			//write the current time in milliseconds
			out.writeLong(System.currentTimeMillis());

			//write the data
			for(int i = 0; i < imageData.length; i++)
			{
				out.writeByte(imageData[i]);
			}

			out.flush();
			//save
			final byte [] b = rmsByteStream.toByteArray();

			// Every save adds a new record, so one name can have several records.
			rms = RecordStore.openRecordStore(rmsName, true);
			rms.addRecord(b, 0, b.length);

			TextUtils.closeQuietly(out);
			TextUtils.closeQuietly(rmsByteStream);
		}
		catch(Exception exception)
		{
			Logger.error("Could not save " + imageNameIn + " to rms!");
		}
		finally
		{
			closeStore(rms);
		}
	}

	/**
	 * Loads an image from the record store.
	 * @param rmsName Name of the record store.
	 * @param imageToLoad Name of the image to retrieve.
	 * @return The last stored image with that name or null if no image was found
	 */
	public static Image loadImage(final String rmsName, final String imageToLoad)
	{
		Image rawImg = null;
		RecordStore rms = null;

		try
		{
			//open the rms
			rms = RecordStore.openRecordStore(rmsName, false);
			//get all identifiers of stored image
			final RecordEnumeration re = rms.enumerateRecords(null, null, true);

			final int len = re.numRecords();

			//we will check every id for the correct name
			for(int i = 0; i < len; ++i)
			{
				final byte[] b = rms.getRecord(re.nextRecordId());
				final ByteArrayInputStream rmsByteStream = new ByteArrayInputStream(b);
				final DataInputStream in = new DataInputStream(rmsByteStream);
				final String imageName = in.readUTF();

				// The scan does not stop at a match, so a later record with the same name replaces
				// an earlier one.
				if(imageToLoad.equals(imageName))
				{
					// Read the file timestamp
					in.readLong();

					rawImg = Image.createImage(in);

					TextUtils.closeQuietly(in);
					TextUtils.closeQuietly(rmsByteStream);
				}
			}
		}
		catch(Exception exception)
		{
			Logger.error("Could not load " + imageToLoad + " from RMS!");
		}
		finally
		{
			closeStore(rms);
		}

		return rawImg;
	}

	/**
	 * loads all images from the record store.
	 * @param rmsName Name of the record store.
	 * @return The retrieved images keyed by name; empty if none could be read
	 */
	public static Hashtable loadAllImages(final String rmsName)
	{
		Logger.log("Read all images from " + rmsName + " to hash");

		// A later record overwrites an earlier one with the same name. An exception ends the scan
		// and returns whatever was read before it.
		final Hashtable rawImages = new Hashtable();

		RecordStore rms = null;

		try
		{
			//open the rms
			rms = RecordStore.openRecordStore(rmsName, false);
			//get all identifiers of stored image
			final RecordEnumeration re = rms.enumerateRecords(null, null, true);

			final int len = re.numRecords();

			for(int i = 0; i < len; ++i)
			{
				final byte[] b = rms.getRecord(re.nextRecordId());
				final ByteArrayInputStream rmsByteStream = new ByteArrayInputStream(b);
				final DataInputStream in = new DataInputStream(rmsByteStream);
				final String imageName = in.readUTF();

				// Read the file timestamp
				in.readLong();

				rawImages.put(imageName, Image.createImage(in));

				TextUtils.closeQuietly(in);
				TextUtils.closeQuietly(rmsByteStream);
			}
		}
		catch(Exception exception)
		{
			Logger.error("Could not load " + rmsName + " images into hash");
		}
		finally
		{
			closeStore(rms);
		}

		Logger.log("Returning " + rawImages.size() + " images");

		return rawImages;
	}

	/**
	 * Remove all images from the RMS that are older than the supplied age.
	 * @param rmsName The record store to check
	 * @param maxAgeSeconds The maximum age in seconds an image may have
	 * @return The number of records with old images that were removed
	 */
	public static final int expireImages(final String rmsName,
										 final int maxAgeSeconds)
	{
		RecordStore rms = null;
		int imgCount = 0;

		try
		{
			rms = RecordStore.openRecordStore(rmsName, false);
			final RecordEnumeration re = rms.enumerateRecords(null, null, true);
			final int len = re.numRecords();
			int availID;

			for(int i = 0; i < len; ++i)
			{
				availID = re.nextRecordId();
				final byte[] b = rms.getRecord(availID);
				final ByteArrayInputStream rmsByteStream = new ByteArrayInputStream(b);
				final DataInputStream in = new DataInputStream(rmsByteStream);
				final String imageName = in.readUTF();
				//we read the timestamp of the file
				final long imageCreated = in.readLong();
				final long now = System.currentTimeMillis();
				final long age = now - imageCreated;

				// Age is truncated to whole seconds. With maxAgeSeconds 86400, a record 86400999 ms
				// old is kept and one 86401000 ms old is deleted.
				if((age / 1000L) > maxAgeSeconds)
				{
					rms.deleteRecord(availID);
					++imgCount;
				}
			}
		}
		catch(Exception exception)
		{
			Logger.error("Could not load expire images in " + rmsName);
		}
		finally
		{
			closeStore(rms);
		}

		return imgCount;
	}

	/**
	 * Errors while closing are ignored, so the finally blocks never throw.
	 */
	private static void closeStore(final RecordStore store)
	{
		try
		{
			if(store != null)
			{
				store.closeRecordStore();
			}
		}
		catch(final RecordStoreException error)
		{
		}
	}
}
