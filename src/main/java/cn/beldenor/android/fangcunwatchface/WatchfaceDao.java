/*
 * Reads and writes watch face rows on a database handed in by the caller, using the tables that
 * DbHelper creates. Image files go through a cycle: batch inserts record name and URL with a null
 * imgsrc, and the list methods return the rows whose imgsrc is still null. The update methods then
 * store imgsrc once a file is fetched, after which the get methods return the full record. The
 * analog, digital and text methods store and load one layout per watch face id. Only
 * batchInsertUserImages and updateUserImage hold the instance lock; the other methods run
 * unsynchronized on the shared database.
 */
package cn.beldenor.android.fangcunwatchface;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class provides a set of methods used to manipulate records in {@link SQLiteDatabase}
 * 
 */

public class WatchfaceDao {

	/**
	 * log tag
	 */
	private static final String LOG_TAG = "FangcunWatchface";

	/**
	 * log prefix
	 */
	private static final String LOG_PREFIX = ".FangcunDAOImpl ";

	/**
	 * reference to {@link SQLiteDatabase} instance
	 */
	private SQLiteDatabase database;

	/**
	 * reference to {@link DbHelper} instance
	 */
	private DbHelper dbHelper;

	/**
	 * reference to {@link Context} instance
	 */
	private Context context;

	/**
	 * Constructor.
	 * 
	 * @param database the database to be used.
	 * @param context the context in which the resources exist.
	 */
	public WatchfaceDao(SQLiteDatabase database, Context context) {
		// The database is owned by the caller; no method in this class opens or closes it.
		this.database = database;
		this.context = context;
		this.dbHelper = new DbHelper(this.context);
	}

	/**
	 * Escapes single quotes so that a value can be placed inside a quoted SQL literal
	 */
	private static String escapeSql(Object value) {
		// Doubling each single quote keeps a value inside its quoted SQL literal, e.g. it's
		// becomes it''s; a null value turns into the text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Insert AnalogWatchface record into the analogwatchface table
	 * 
	 * @param analogWatchface AnalogWatchface Object whose contents should be inserted into the table
	 */
	public void insertAnalogWatchface(AnalogWatchface analogWatchface) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "analogwatchfaceInsert");
		}
		// Insert or ignore skips the row without an error when the watchfaceid already exists, so
		// an existing analog layout for that id is kept, not replaced.
		database.execSQL("insert or ignore into analogwatchface(watchfaceid,indeximgname,hourhandimgname,minutehandimgname,secondhandimgname) values(?,?,?,?,?)", 
		                 new Object[] { analogWatchface.getWatchfaceid(),  analogWatchface.getIndexImgName(), 
						 analogWatchface.getHourhandImgName(), analogWatchface.getMinutehandImgName(), analogWatchface.getSecondhandImgName() });
	}

	/**
	 * Batch insert FileInfo records into the userimages table
	 * 
	 * @param userImagesFileInfoList user's image files waiting for downloading
	 */
	public void batchInsertUserImages(ArrayList userImagesFileInfoList) {
		// Holds the same instance lock as the synchronized updateUserImage, so an insert batch and
		// an update on one DAO never run at the same time.
		synchronized (this) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX
					+ "userimagesBatchInsertImages");
			}

			// An empty list returns early because the loop would otherwise leave the statement
			// ending in values with no row, which is not valid SQL.
			if(userImagesFileInfoList.size() == 0) {
				return;
			}

			StringBuffer sb = new StringBuffer();
			sb.append("insert or ignore into userimages values ");
			for (int i = 0; i < userImagesFileInfoList.size(); i++) {
        			FileInfo fileInfo = (FileInfo) userImagesFileInfoList.get(i);
        			// Each element must be a FileInfo or the cast throws. Values are spliced into
        			// the text after escaping instead of being bound; id and imgsrc are null so
        			// SQLite assigns the id and the row counts as not yet downloaded.
        			sb.append("(null,'"+escapeSql(fileInfo.getFileName())+"',null,'"+escapeSql(fileInfo.getUrl())+"'),");
			}
			// Removes the trailing comma after the last row; for files a.png and b.png the
			// statement becomes insert or ignore into userimages values
			// (null,'a.png',null,'url1'),(null,'b.png',null,'url2');
			sb.deleteCharAt(sb.length()-1);
			sb.append(";");
			// One statement inserts the whole batch; a row clashing with an existing unique
			// imgname or imgurl is skipped while the other rows still go in.
			database.execSQL(sb.toString());
		}
	}

	/**
	 * Update FileInfo record in the userimages table
	 * 
	 * @param fileInfo user's image file has downloaded
	 */
	public synchronized void updateUserImage(FileInfo fileInfo) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX
				+ "userimagesUpdateImage, fileInfo=" + fileInfo.toString());
		}

		// Matches on the unique imgname; a name with no row updates nothing and raises no error. A
		// non-null imgsrc takes the row out of listUserImagesToDownload.
		database.execSQL("update userimages set imgsrc = ? where imgname = ?", 
				new Object[] { fileInfo.getFileSrc(), fileInfo.getFileName() });
	}

	/**
	 * List downloadable FileInfo from userimages table
	 * 
	 * imgsrc is null stands for downloadable
	 */
	public ArrayList<FileInfo> listUserImagesToDownload() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "userimagesGetDownloadList");
		}

		// A null imgsrc marks a file not yet downloaded, so rows already given a source by
		// updateUserImage drop out of this list.
		Cursor fileCursor = database.rawQuery("select * from userimages where imgsrc is NULL" , null);

		FileInfo fileInfo = null;
		ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();

		while (fileCursor.moveToNext()) {
			fileInfo = new FileInfo();
			// Usage 1 tags entries from userimages, while entries from watchfacecomponents get 0.
			// Length is set to 0 and imgsrc is left unset because the query only returns rows
			// where it is null.
			fileInfo.setUsage(1);
			fileInfo.setFileName(fileCursor.getString(fileCursor.getColumnIndex("imgname")));
			fileInfo.setUrl(fileCursor.getString(fileCursor.getColumnIndex("imgurl")));
			fileInfo.setLength(0L);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX + "FileInfo = " + fileInfo.toString());
			}
			fileInfoList.add(fileInfo);
		}
		fileCursor.close();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + " fileInfoList = " + fileInfoList.toString());
		}

		// Returns an empty list, not null, when nothing is pending.
		return fileInfoList;
	}

	/**
	 * Query FileInfo of an image from the userimages table
	 * 
	 * @param imgName image name to query
	 */
	public FileInfo getUserImageFile(String imgName) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "userimagesGetImageFile");
		}

		// The name is bound as an argument, so it needs no escaping here.
		Cursor fileCursor = database.rawQuery("select * from userimages where imgname = ?", new String[] { imgName });

		FileInfo fileInfo = null;

		// imgname is unique, so the loop runs at most once; when no row matches, fileInfo stays
		// null and null is returned.
		while (fileCursor.moveToNext()) {
			fileInfo = new FileInfo();
			fileInfo.setUsage(1);
			fileInfo.setFileName(fileCursor.getString(fileCursor.getColumnIndex("imgname")));
			fileInfo.setFileSrc(fileCursor.getString(fileCursor.getColumnIndex("imgsrc")));
			fileInfo.setUrl(fileCursor.getString(fileCursor.getColumnIndex("imgurl")));
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX + "FileInfo = " + fileInfo.toString());
			}
		}
		fileCursor.close();

		return fileInfo;
	}

	/**
	 * Batch insert FileInfo records into the watchfacecomponents table
	 * 
	 * @param watchfaceComponentsFileInfoList files to download
	 */
	public void batchInsertWatchfaceComponents(ArrayList watchfaceComponentsFileInfoList) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX
				+ "watchfacecomponentsBatchInsertImages");
		}

		// Same early return as batchInsertUserImages, since an empty values list is not valid SQL;
		// unlike that method, this one takes no lock.
		if(watchfaceComponentsFileInfoList.size() == 0) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("insert or ignore into watchfacecomponents values ");
		for (int i = 0; i < watchfaceComponentsFileInfoList.size(); i++) {
			FileInfo fileInfo = (FileInfo) watchfaceComponentsFileInfoList.get(i);
			// Same row shape as userimages: null id for autoincrement, escaped name, null imgsrc,
			// escaped URL, followed by a comma that is removed after the loop.
			sb.append("(null,'" + escapeSql(fileInfo.getFileName()) + "',null" + ",'" + escapeSql(fileInfo.getUrl())
			+ "'),");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(";");
		database.execSQL(sb.toString());
	}

	/**
	 * Update FileInfo record in the watchfacecomponents table
	 * 
	 * @param fileInfo watchface component file has downloaded
	 */
	public void updateWatchfaceComponent(FileInfo fileInfo) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX
				+ "watchfacecomponentsUpdateImage");
		}

		// Stores the local source of a downloaded component, which takes it out of
		// listWatchfaceComponentsToDownload; this update is not synchronized.
		database.execSQL("update watchfacecomponents set imgsrc = ? where imgname = ?", 
				new Object[] { fileInfo.getFileSrc(), fileInfo.getFileName() });
	}

	/**
	 * List downloadable FileInfo from watchfacecomponents table
	 * 
	 * imgsrc is null stands for downloadable
	 */
	public ArrayList<FileInfo> listWatchfaceComponentsToDownload() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "watchfacecomponentsGetDownloadList");
		}

		Cursor fileCursor = database.rawQuery("select * from watchfacecomponents where imgsrc is NULL" , null);

		FileInfo fileInfo = null;
		ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();

		while (fileCursor.moveToNext()) {
			fileInfo = new FileInfo();
			// Usage 0 marks component files, as opposed to 1 for user images.
			fileInfo.setUsage(0);
			fileInfo.setFileName(fileCursor.getString(fileCursor.getColumnIndex("imgname")));
			fileInfo.setUrl(fileCursor.getString(fileCursor.getColumnIndex("imgurl")));
			fileInfo.setLength(0L);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX + "FileInfo = " + fileInfo.toString());
			}
			fileInfoList.add(fileInfo);
		}
		fileCursor.close();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + " fileInfoList = " + fileInfoList.toString());
		}

		return fileInfoList;
	}

	/**
	 * Query FileInfo of an image from the watchfacecomponents table
	 * 
	 * @param imgName image name to query
	 */
	public FileInfo getWatchfaceComponentFile(String imgName) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "watchfacecomponentsGetImageFile");
		}

		Cursor fileCursor = database.rawQuery("select * from watchfacecomponents where imgname = ?", new String[] { imgName });

		FileInfo fileInfo = null;

		while (fileCursor.moveToNext()) {
			fileInfo = new FileInfo();
			fileInfo.setUsage(0);
			fileInfo.setFileName(fileCursor.getString(fileCursor.getColumnIndex("imgname")));
			fileInfo.setFileSrc(fileCursor.getString(fileCursor.getColumnIndex("imgsrc")));
			fileInfo.setUrl(fileCursor.getString(fileCursor.getColumnIndex("imgurl")));
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX + "FileInfo = " + fileInfo.toString());
			}
		}
		fileCursor.close();

		return fileInfo;
	}

	/**
	 * Query AnalogWatchface from the analogwatchface table
	 * 
	 * @param watchfaceid watchfaceid to query
	 */
	public AnalogWatchface queryAnalogWatchface(int watchfaceid) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "analogwatchfaceQuery");
		}

		// The int id is passed as a string argument; SQLite applies the integer column's affinity
		// to it when comparing, so it matches the stored number.
		Cursor analogwatchfaceCursor = database.rawQuery("select * from analogwatchface where watchfaceid = ?", new String[] { Integer.toString(watchfaceid) });

		AnalogWatchface analogWatchface = null;

		// The unique watchfaceid yields at most one row, and null is returned when the id has no
		// analog layout. The id set on the result comes from the argument, not from the row.
		while (analogwatchfaceCursor.moveToNext()) {
			analogWatchface = new AnalogWatchface();
			analogWatchface.setWatchfaceid(watchfaceid);
			analogWatchface.setIndexImgName(analogwatchfaceCursor.getString(analogwatchfaceCursor.getColumnIndex("indeximgname")));
			analogWatchface.setHourhandImgName(analogwatchfaceCursor.getString(analogwatchfaceCursor.getColumnIndex("hourhandimgname")));
			analogWatchface.setMinutehandImgName(analogwatchfaceCursor.getString(analogwatchfaceCursor.getColumnIndex("minutehandimgname")));
			analogWatchface.setSecondhandImgName(analogwatchfaceCursor.getString(analogwatchfaceCursor.getColumnIndex("secondhandimgname")));
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX + "AnalogWatchface = " + analogWatchface.toString());
			}
		}
		analogwatchfaceCursor.close();

		return analogWatchface;
	}

	/**
	 * Query DigitalWatchface from the digitalwatchface table
	 * 
	 * @param watchfaceid watchfaceid to query
	 */
	public DigitalWatchfaceConfig queryDigitalWatchface(int watchfaceid) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "digitalwatchfaceQuery");
		}

		Cursor digitalwatchfaceCursor = database.rawQuery("select * from digitalwatchface where watchfaceid = ?", new String[] { Integer.toString(watchfaceid) });

		DigitalWatchfaceConfig digitalWatchface = null;

		while (digitalwatchfaceCursor.moveToNext()) {
			digitalWatchface = new DigitalWatchfaceConfig();
			// The watch face id goes through setStyle and the timeformat column through
			// setBackground, the same pairing insertDigitalWatchface uses when writing.
			digitalWatchface.setStyle(watchfaceid);
			digitalWatchface.setBackground(digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("timeformat")));
			// Positions are packed as a two-element array, x then y.
			digitalWatchface.setPositions(new int[] {digitalwatchfaceCursor.getInt(digitalwatchfaceCursor.getColumnIndex("position_x")), digitalwatchfaceCursor.getInt(digitalwatchfaceCursor.getColumnIndex("position_y")) });
			// Array order is digits 0 to 9 at indexes 0 to 9, colon at 10 and blank at 11;
			// insertDigitalWatchface writes the same indexes to the same columns.
			digitalWatchface.setDigitImgNames(new String[] { 
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_0_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_1_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_2_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_3_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_4_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_5_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_6_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_7_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_8_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_9_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_colon_imgname")),
				digitalwatchfaceCursor.getString(digitalwatchfaceCursor.getColumnIndex("digit_blank_imgname")),
			});
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX + "digitalWatchface = " + digitalWatchface.toString());
			}
		}
		digitalwatchfaceCursor.close();

		return digitalWatchface;
	}

	/**
	 * Query TextWatchface from the textwatchface table
	 * 
	 * @param watchfaceid watchfaceid to query
	 */
	public TextWatchface queryTextWatchface(int watchfaceid) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "textwatchfaceQuery");
		}

		Cursor textwatchfaceCursor = database.rawQuery("select * from textwatchface where watchfaceid = ?", new String[] { Integer.toString(watchfaceid) });

		TextWatchface textWatchface = null;

		// At most one row matches because watchfaceid is unique, and null is returned when the id
		// has none.
		while (textwatchfaceCursor.moveToNext()) {
			textWatchface = new TextWatchface();
			textWatchface.setWatchfaceId(watchfaceid);
			textWatchface.setPosition(textwatchfaceCursor.getInt(textwatchfaceCursor.getColumnIndex("position")));
			textWatchface.setLine1(textwatchfaceCursor.getInt(textwatchfaceCursor.getColumnIndex("line_1")));
			textWatchface.setLine2(textwatchfaceCursor.getInt(textwatchfaceCursor.getColumnIndex("line_2")));
			textWatchface.setLine3(textwatchfaceCursor.getInt(textwatchfaceCursor.getColumnIndex("line_3")));
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, LOG_PREFIX + "textWatchface = " + textWatchface.toString());
			}
		}
		textwatchfaceCursor.close();

		return textWatchface;
	}

	/**
	 * Insert DigitalWatchfaceConfig record into the digitalwatchface table
	 * 
	 * @param digitalWatchfaceConfig Object whose contents should be inserted into the table
	 */
	public void insertDigitalWatchface(DigitalWatchfaceConfig digitalWatchfaceConfig) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "digitalwatchfaceInsert");
		}
		// The config must supply at least two positions and twelve image names, or the indexing
		// below throws ArrayIndexOutOfBoundsException.
		int[] position = digitalWatchfaceConfig.getPositions();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "position[0]=" + position[0]);
			Log.d(LOG_TAG, LOG_PREFIX + "position[1]=" + position[1]);
		}
		String time_format = digitalWatchfaceConfig.getBackground();
		String[] digits_imgname = digitalWatchfaceConfig.getDigitImgNames();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[0]=" + digits_imgname[0]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[1]=" + digits_imgname[1]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[2]=" + digits_imgname[2]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[3]=" + digits_imgname[3]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[4]=" + digits_imgname[4]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[5]=" + digits_imgname[5]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[6]=" + digits_imgname[6]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[7]=" + digits_imgname[7]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[8]=" + digits_imgname[8]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[9]=" + digits_imgname[9]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[10]=" + digits_imgname[10]);
			Log.d(LOG_TAG, LOG_PREFIX + "digits_imgname[11]=" + digits_imgname[11]);
		}

		// Because the statement uses insert or ignore, a row whose watchfaceid already exists is
		// skipped without an error. A row with a null in any of the not-null columns is also
		// skipped without an error.
		database.execSQL("insert or ignore into digitalwatchface(watchfaceid, position_x,position_y,timeformat,digit_0_imgname,digit_1_imgname,digit_2_imgname,digit_3_imgname,digit_4_imgname,digit_5_imgname,digit_6_imgname,digit_7_imgname,digit_8_imgname,digit_9_imgname,digit_colon_imgname,digit_blank_imgname)"
		                 + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 
		                 new Object[] { digitalWatchfaceConfig.getStyle(), position[0], position[1], time_format, 
                                    digits_imgname[0], digits_imgname[1], digits_imgname[2], digits_imgname[3], 
                                    digits_imgname[4], digits_imgname[5], digits_imgname[6], digits_imgname[7], 
                                    digits_imgname[8], digits_imgname[9], digits_imgname[10], digits_imgname[11] });
	}

	/**
	 * Insert TextWatchface record into the textwatchface table
	 * 
	 * @param textWatchface Object whose contents should be inserted into the table
	 */
	public void insertTextWatchface(TextWatchface textWatchface) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, LOG_PREFIX + "textwatchfaceInsert");
		}
		// Insert or ignore leaves an existing row for the same watchfaceid untouched; position and
		// all three lines are not null in the schema, so a row with a null among them is also
		// skipped.
		database.execSQL("insert or ignore into textwatchface(watchfaceid, position, line_1, line_2, line_3)"
		                 + " values(?,?,?,?,?)", new Object[] { textWatchface.getWatchfaceId(), 
		                 textWatchface.getPosition(), textWatchface.getLine1(), 
		                 textWatchface.getLine2(), textWatchface.getLine3() });
	}

}
