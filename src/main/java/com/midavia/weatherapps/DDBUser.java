/*
 * A serializable user record, written to a private app file with Java serialization and read back
 * whole. save writes the file under a lock on the class. When called with MainActivity, save also
 * uploads the record on a new thread through that activity's DynamoDB mapper. Its userId getter is
 * the table's hash key. Most other fields have setters only, while the share counters can be both
 * read and written.
 */
package com.midavia.weatherapps;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * The user's record: device, locale and sharing data. It is kept in the app's files and, from
 * MainActivity, in the users table.
 */
@DynamoDBTable(tableName = "WeatherKittyUsers")
public class DDBUser implements Serializable {
	/**
	 * Both load and save use this one private file, so each save replaces the previous record.
	 */
	private static final String FILE_NAME = "ddb_user";

	private String userId;
	private String appKey;
	private String adIdType;
	private String country;
	private String ipAddress;
	private String advertisingId;
	private String timeZone;
	private String device;
	private String manufacturer;
	private String language;
	private String installVersion;
	private Date createdAtDate;
	private Date shareClickedDate;
	private long createdAtTimestamp;
	private boolean legacy;
	private int legacyBannerAds;
	private boolean viralLoopConfirmed;
	private int shareClicked;
	private int shareConfirmed;

	/** The record kept in the app's files; IOException when there is none. */
	public static DDBUser load(Context context) throws IOException, ClassNotFoundException {
		// load and save lock the same class object, so a read never sees a file that is only half
		// written.
		synchronized (DDBUser.class) {
			// openFileInput throws FileNotFoundException, an IOException, when no record has been
			// saved yet.
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME));
			try {
				// A file written by an incompatible class version fails here, with
				// InvalidClassException or ClassNotFoundException.
				return (DDBUser)in.readObject();
			} finally {
				in.close();
			}
		}
	}

	/** Keeps the record in the app's files and, from MainActivity, sends it to the users table. */
	public void save(Context context) {
		synchronized (DDBUser.class) {
			try {
				// MODE_PRIVATE truncates the file, so the record written here is the only one
				// kept.
				ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
				out.writeObject(this);
				out.close();
			} catch (IOException e) {
				// A failed file write is only reported. The upload below still runs.
				Crashlytics.logException(e);
			}
		}
		// Only MainActivity provides the mapper, so a save from any other context stays local.
		if (context instanceof MainActivity) {
			final MainActivity activity = (MainActivity)context;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The upload runs off the UI thread because the mapper makes a network
						// call. Its failures are reported and not retried.
						activity.getDynamoMapper().save(DDBUser.this);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				}
			}).start();
		}
	}

	/**
	 * The mapper uses userId as the table's key, so a save with an existing userId overwrites that
	 * row.
	 */
	@DynamoDBHashKey(attributeName = "userId")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setAdIdType(String adIdType) {
		this.adIdType = adIdType;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setInstallVersion(String installVersion) {
		this.installVersion = installVersion;
	}

	public void setCreatedAtDate(Date createdAtDate) {
		this.createdAtDate = createdAtDate;
	}

	public void setShareClickedDate(Date shareClickedDate) {
		this.shareClickedDate = shareClickedDate;
	}

	public void setCreatedAtTimestamp(long createdAtTimestamp) {
		this.createdAtTimestamp = createdAtTimestamp;
	}

	public void setLegacy(boolean legacy) {
		this.legacy = legacy;
	}

	public void setLegacyBannerAds(int legacyBannerAds) {
		this.legacyBannerAds = legacyBannerAds;
	}

	public void setViralLoopConfirmed(boolean viralLoopConfirmed) {
		this.viralLoopConfirmed = viralLoopConfirmed;
	}

	public int getShareClicked() {
		return shareClicked;
	}

	public void setShareClicked(int shareClicked) {
		this.shareClicked = shareClicked;
	}

	public int getShareConfirmed() {
		return shareConfirmed;
	}

	public void setShareConfirmed(int shareConfirmed) {
		this.shareConfirmed = shareConfirmed;
	}
}
