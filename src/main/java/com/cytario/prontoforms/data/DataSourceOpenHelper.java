/*
 * Stores a JSON data source in its own encrypted SQLite database and answers lookup queries
 * against it. Each data source id gets one cached helper, created through getInstance and guarded
 * by mLock. Its database holds a "headers" table that describes each column and a data table whose
 * columns are named C plus the header identifier. Headers tagged as latitude or longitude get
 * extra sine and cosine columns, filled at import or backfilled later, so queries can compute a
 * distance in SQL. Query methods check that the table and the needed columns exist, then return
 * null or report the missing column through Callback.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.cytario.forms.DataSourceRow;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.manage.EncryptionManager;
import com.cytario.forms.manage.models.formdefinitions.Filter;
import com.cytario.forms.manage.models.formdefinitions.SortOrder;
import com.cytario.prontoforms.DataSourceHeader;
import com.cytario.prontoforms.DataSourceQueryParams;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.DataSourceMetadataUtils;
import com.cytario.prontoforms.utils.DistanceUtil;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.slf4j.event.Level;

/**
 * Instances are created only through getInstance, which keeps one helper per data source id.
 */
public final class DataSourceOpenHelper extends DatabaseHelper {

	/**
	 * The first %s is the data table name and the second is the comma-joined column definitions
	 * from buildCreateTableQuery. The _id column gives rows an increasing id that sorting,
	 * position lookup and row lookups depend on.
	 */
	private static final String DATASOURCE_TABLE_CREATE = "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s);";

	public static final String COLUMN_PREFIX = "C";
	public static final String COLUMN_ID = "_id";
	/**
	 * Used in place of _id when duplicate rows are hidden. With GROUP BY on the display column,
	 * each group reports its smallest _id under the alias _id, so callers still read a column
	 * called _id.
	 */
	public static final String COLUMN_AGREGATE_ID = "min(" + COLUMN_ID + ") AS " + COLUMN_ID;

	/**
	 * Guards compound steps on the instance map, such as check-then-put in getInstance and
	 * close-then-remove in the delete methods. The synchronized map alone covers only single
	 * calls.
	 */
	private static final Object mLock = new Object();
	private static final Map<String, DataSourceOpenHelper> _instances = Collections
			.synchronizedMap(new HashMap<String, DataSourceOpenHelper>());

	private static final String HEADERS_TABLE_NAME = "headers";

	/**
	 * The table name is formatted into the SQL rather than bound, and the query yields one row
	 * when that table exists.
	 */
	private static final String DATASOURCE_TABLE_EXIST = "SELECT name FROM sqlite_master WHERE type='table' AND name='%s'";

	public static class HeaderColumns {
		public static final String IDENTIFIER = "identifier";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
	}

	private static final String LOCATION_CORRUPTED = "corrupted";
	public static final String DISTANCE = "distance";
	public static final String POSITION = "position";

	/**
	 * These columns describe a pseudo header row for distance. Its _id is one more than the
	 * largest stored header id, so it never clashes with a real header, and identifier, name and
	 * description all read "distance". There are four columns to match the four columns of the
	 * headers table in the union built by queryHeaders.
	 */
	private static final String[] LOCATION_RELATED_COLUMNS = {
			String.format("(SELECT MAX(%s) + 1 FROM %s) as %s", COLUMN_ID, HEADERS_TABLE_NAME, COLUMN_ID),
			String.format("'" + DISTANCE + "' as %s", HeaderColumns.IDENTIFIER),
			String.format("'" + DISTANCE + "' as %s", HeaderColumns.NAME),
			String.format("'" + DISTANCE + "' as %s", HeaderColumns.DESCRIPTION), };

	/**
	 * After formatting, this reads name LIKE '{%:lat}%' OR name LIKE '{%:lon}%'. It matches names
	 * that start with a brace tag ending in :lat} or :lon}, for example "{a:lat}City".
	 */
	private static final String LOCATION_RELATED_WHERE_CLAUSE = String.format("%1$s LIKE '{%%:%2$s}%%' OR %1$s LIKE '{%%:%3$s}%%' ", HeaderColumns.NAME, "lat", "lon");

	public static final String DATABASE_NAME = "DataSource";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Set once in the constructor to TABLE_PREFIX plus the data source id.
	 */
	private String mDataSourceTable;

	public static final String TABLE_PREFIX = "T";

	/**
	 * Receives the name of a column that a query needs but the table lacks. The query method then
	 * returns null.
	 */
	public static interface Callback {
		public void onColumnMissing(String columnName);
	}

	// region cleanup

	public static void deleteAll(Context context) {
		// Closes every cached helper and deletes each app database whose name starts with
		// DATABASE_NAME. It then clears the cache so the next getInstance call builds fresh
		// helpers.
		synchronized (mLock) {
			for (DataSourceOpenHelper helper : _instances.values()) {
				helper.close();
			}
			for (String name : context.databaseList()) {
				if (name.startsWith(DATABASE_NAME)) {
					context.deleteDatabase(name);
				}
			}
			_instances.clear();
		}
	}

	public static void deleteDataSource(Context context, String dataSourceId) {
		synchronized (mLock) {
			// Works even when no helper is cached for this id. The database file DATABASE_NAME +
			// id is deleted either way, and any cached helper is dropped.
			DataSourceOpenHelper helper = _instances.get(dataSourceId);
			if (helper != null) {
				helper.close();
			}
			context.deleteDatabase(DATABASE_NAME + dataSourceId);
			_instances.remove(dataSourceId);
		}
	}

	// endregion

	// region save

	public static void createDataSource(Context context, String formSettingsId, InputStream content, boolean stripExpression) throws IOException {
		// Runs the whole import under the lock, so no deletion or second import for any id can
		// interleave with it.
		synchronized (mLock) {
			DataSourceOpenHelper dataSourceOpenHelper = getInstance(context, formSettingsId);
			dataSourceOpenHelper.addDataSource(content, stripExpression);
		}
	}

	public static void createDataSourceInCache(Context context, String dataSourceId, InputStream content) throws IOException {
		// openReadable is used only to learn the database path. The raw stream is written,
		// encrypted, into a side directory so that createDataSourceFromCache can import it later.
		synchronized (mLock) {
			DataSourceOpenHelper dataSourceOpenHelper = getInstance(context, dataSourceId);
			writeToFile(dataSourceOpenHelper.openReadable().getPath(), dataSourceId, content);
		}
	}

	public static void createDataSourceFromCache(Context context, String dataSourceId, boolean stripExpression) throws IOException {
		// This method takes no lock itself. deleteDataSource and createDataSource each take mLock
		// on their own.
		DataSourceOpenHelper dataSourceOpenHelper = getInstance(context, dataSourceId);
		File file = getFile(dataSourceOpenHelper.openReadable().getPath(), dataSourceId);
		if (file.exists()) {
			// Deleting first closes this helper and removes it from the cache. createDataSource
			// therefore gets a new helper and imports into an empty database. Nothing happens when
			// no cached file exists.
			deleteDataSource(context, dataSourceId);
			createDataSource(context, dataSourceId, EncryptionManager.getInstance().createInputStream(file), stripExpression);
			// Removes the "-files" directory that held the cached file once the import has
			// finished.
			FileUtils.deleteDirectory(file.getParentFile(), true);
		}
	}

	private static void writeToFile(String rootPath, String dataSourceId, InputStream content) throws IOException {
		File file = getFile(rootPath, dataSourceId);
		// Creates the "-files" directory if needed. The output stream is closed in finally even if
		// the copy fails, and the input stream is left for the caller to close.
		file.getParentFile().mkdirs();
		OutputStream output = null;
		try {
			output = EncryptionManager.getInstance().createOutputStream(file);
			IOUtils.copy(content, output);
		} finally {
			IOUtils.closeQuietly(output);
		}
	}

	private static File getFile(String rootPath, String dataSourceId) {
		// For a database path ending in DataSource42 and id 42, the file is DataSource42-files/42
		// in the same folder.
		File filesDir = new File(rootPath + "-files");
		return new File(filesDir, dataSourceId);
	}

	// endregion

	// region query

	public static DataSourceOpenHelper getInstance(Context context, String dataSourceId) {
		// Returns the cached helper for the id, creating it on first request. The application
		// context is stored so the helper does not keep the caller's context. Native libraries are
		// loaded only while the cache is empty, which is the first call and the first call after
		// deleteAll.
		synchronized (mLock) {
			context = context.getApplicationContext();
			if (_instances.isEmpty()) {
				DBUtil.loadDependantLibs(context);
			}
			if (!_instances.containsKey(dataSourceId)) {
				_instances.put(dataSourceId, new DataSourceOpenHelper(context, dataSourceId));
			}
			return _instances.get(dataSourceId);
		}
	}

	private DataSourceOpenHelper(Context context, String dataSourceId) {
		super(context, DATABASE_NAME + dataSourceId, DATABASE_VERSION);

		// For example, id "abc" gives table "Tabc" inside database "DataSourceabc".
		mDataSourceTable = TABLE_PREFIX + dataSourceId;
	}

	private static final String COLUMN_MATCH_DELIMITER = "_";
	private static final String METADATA_TYPE_LATITUDE = "lat";
	private static final String METADATA_TYPE_LONGITUDE = "lon";
	/**
	 * The location helper column names join the header column, the type and sin or cos with "_".
	 * Header column C3 as a latitude gives C3_lat_sin and C3_lat_cos.
	 */
	private static final String COLUMN_APP_LATITUDE_SIN = METADATA_TYPE_LATITUDE + COLUMN_MATCH_DELIMITER + "sin";
	private static final String COLUMN_APP_LATITUDE_COS = METADATA_TYPE_LATITUDE + COLUMN_MATCH_DELIMITER + "cos";
	private static final String COLUMN_APP_LONGITUDE_SIN = METADATA_TYPE_LONGITUDE + COLUMN_MATCH_DELIMITER + "sin";
	private static final String COLUMN_APP_LONGITUDE_COS = METADATA_TYPE_LONGITUDE + COLUMN_MATCH_DELIMITER + "cos";

	/**
	 * There is only schema version 1, so this has no steps.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	@Override
	public void onCreate(SQLiteDatabase db) {		
		// Only the headers table is created here. Each import creates its data table in
		// createTable.
		db.execSQL(String.format("CREATE TABLE %s ("
				+ " %s INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " %s TEXT,"
				+ " %s TEXT,"
				+ " %s TEXT );",
				HEADERS_TABLE_NAME,
				COLUMN_ID,
				HeaderColumns.IDENTIFIER,
				HeaderColumns.NAME,
				HeaderColumns.DESCRIPTION));
	}
	
	/*
	 * DATA QUERERS
	 */

	public Cursor queryAll(DataSourceQueryParams params, LookupMetadata metadata, Callback callback) {
		// createQuery fills filtersParams in the same order as the ? placeholders in the SQL it
		// returns. The result is null when the table is absent or a requested column is missing.
		List<String> filtersParams = new ArrayList<>();
	    final String query = createQuery(params, metadata, filtersParams, callback);
	    if (query != null) {
	    	return openReadable().rawQuery(query, filtersParams.toArray(new String[filtersParams.size()]));
	    }

		return null;
	}

	private String createQuery(DataSourceQueryParams params,
							   LookupMetadata metadata,
							   List<String> filterParams,
							   Callback callback) {
		// createQuery builds a query with one selected expression per requested header plus a
		// trailing id column. With no headers, selectColumns stays null and all columns are
		// selected. Where clauses come from free-text filters and then metadata filters, followed
		// by optional grouping and the sort order from createSortOrderString.
		if (!isDataSourceAvailable()) {
			return null;
		}

		final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(mDataSourceTable);

		String[] selectColumns = null;
		if (params.getHeaders() != null && !params.getHeaders().isEmpty()) {
			// The extra slot holds _id, or its min() alias, after the header columns.
			selectColumns = new String[params.getHeaders().size() + 1];

			for (int i = 0; i < params.getHeaders().size(); i++) {
				String select;
				final DataSourceHeader header = params.getHeaders().get(i);
				if (LangUtils.equals(DISTANCE, header.getName())) {
					String sinLatOneCol = null;
					String cosLatOneCol = null;
					String sinLonOneCol = null;
					String cosLonOneCol = null;

					// With metadata, the latitude and longitude columns come from its location
					// filter. Tables built before those sin/cos columns existed get them added
					// here with ALTER TABLE, and the new columns are then backfilled.
					if (metadata != null) {
						String oneLatHeaderId = COLUMN_PREFIX + metadata.getLocationFilter().getLatitudeHeaderId();
						sinLatOneCol = getLatitudeSinColumn(oneLatHeaderId);
						cosLatOneCol = getLatitudeCosColumn(oneLatHeaderId);

						String oneLonHeaderId = COLUMN_PREFIX + metadata.getLocationFilter().getLongitudeHeaderId();
						sinLonOneCol = getLongitudeSinColumn(oneLonHeaderId);
						cosLonOneCol = getLongitudeCosColumn(oneLonHeaderId);

						List<String> oneHeadersIds = new ArrayList<>();
						List<String> sinColumns = new ArrayList<>();
						List<String> cosColumns = new ArrayList<>();

						SQLiteDatabase database = openWritable();

						// Only the sine column is checked, because the cosine column is always
						// added together with it.
						if (!columnExists(sinLatOneCol)) {
							oneHeadersIds.add(COLUMN_PREFIX + metadata.getLocationFilter().getLatitudeHeaderId());
							sinColumns.add(sinLatOneCol);
							cosColumns.add(cosLatOneCol);
							database.execSQL(("ALTER TABLE " + mDataSourceTable + " ADD COLUMN " + quoteIdentifier(sinLatOneCol)));
							database.execSQL(("ALTER TABLE " + mDataSourceTable + " ADD COLUMN " + quoteIdentifier(cosLatOneCol)));
						}

						if (!columnExists(sinLonOneCol)) {
							oneHeadersIds.add(COLUMN_PREFIX + metadata.getLocationFilter().getLongitudeHeaderId());
							sinColumns.add(sinLonOneCol);
							cosColumns.add(cosLonOneCol);
							database.execSQL(("ALTER TABLE " + mDataSourceTable + " ADD COLUMN " + quoteIdentifier(sinLonOneCol)));
							database.execSQL("ALTER TABLE " + mDataSourceTable + " ADD COLUMN " + quoteIdentifier(cosLonOneCol));
						}

						// Only axes whose columns were just added are backfilled. Existing columns
						// were filled at import.
						if (!oneHeadersIds.isEmpty()) {
							updateLocationColumns(oneHeadersIds, sinColumns, cosColumns);
						}
					} else {
						// Without metadata, the latitude and longitude columns are found by
						// metadata type among the requested headers themselves.
						DataSourceHeader latFilter = findLatitudeHeader(params.getHeaders());
						DataSourceHeader lonFilter = findLongitudeHeader(params.getHeaders());

						if (latFilter == null || lonFilter == null) {
							// skip distance selection if lat/lon missing
							continue;
						}

						sinLatOneCol = getLatitudeSinColumn(latFilter.getIdentifier());
						cosLatOneCol = getLatitudeCosColumn(latFilter.getIdentifier());

						sinLonOneCol = getLongitudeSinColumn(lonFilter.getIdentifier());
						cosLonOneCol = getLongitudeCosColumn(lonFilter.getIdentifier());
					}

					// Without a reference position the distance is an empty string, so the column
					// still exists. Otherwise the reference position's sines and cosines are
					// computed in Java and embedded as literals. With the reference at lat 0, lon
					// 0 and a row at lat 0, lon 90: 0*0 + 1*1*(0*1 + 1*0) = 0, which is the cosine
					// of 90 degrees. Larger results mean nearer points, and 1 means the same
					// point.
					if (params.getRelativePosition() == null) {
						select = "'' as " + DISTANCE;
					} else {
						// Cosine of the angular distance (angles in radians):
						// SIN(lat1) * SIN(lat2) + COS(lat1) * COS(lat2) * (SIN(lon1) * SIN(lon2) + COS(lon1) * COS(lon2))
						// Rows with corrupted coordinates get an empty distance.
						select = (String.format("CASE WHEN %1$s = '%5$s' OR %3$s = '%5$s' THEN '' ELSE cast(%6$s * %1$s + %7$s * %2$s * (%8$s * %3$s + %9$s * %4$s) as TEXT) END " + DISTANCE,
								quoteIdentifier(sinLatOneCol), quoteIdentifier(cosLatOneCol), quoteIdentifier(sinLonOneCol), quoteIdentifier(cosLonOneCol), LOCATION_CORRUPTED,
								Math.sin(Math.toRadians(params.getRelativePosition().latitude)),
								Math.cos(Math.toRadians(params.getRelativePosition().latitude)),
								Math.sin(Math.toRadians(params.getRelativePosition().longitude)),
								Math.cos(Math.toRadians(params.getRelativePosition().longitude))));
					}
				}
				else {
					// A missing plain column aborts the whole query after notifying the callback.
					String headerColumn = header.getIdentifier();
					select = quoteIdentifier(headerColumn);

					String missingColumn = findMissingColumn(headerColumn);
					if (missingColumn != null) {
						if (callback != null) {
							callback.onColumnMissing(headerColumn);
						}
						return null;
					}
				}

				selectColumns[i] = select;
			}

			// min(_id) pairs with the GROUP BY on the display column that is set below when
			// duplicates are hidden.
			selectColumns[params.getHeaders().size()] = (metadata != null && metadata.isHideDuplicateRows()) ?
					COLUMN_AGREGATE_ID : COLUMN_ID;
		}

		List<String> whereFilters = new ArrayList<>();

		if (!params.getFilters().isEmpty()) {
			// Each free-text filter becomes a contains match with a bound argument, so the value
			// "ab" is bound as "%ab%".
			for(Map.Entry<DataSourceHeader, String> entry : params.getFilters().entrySet()) {
				whereFilters.add(String.format("%s LIKE ?", quoteIdentifier(entry.getKey().getIdentifier())));
				filterParams.add("%" + entry.getValue() + "%");
			}
		}

		String groupBy = null;
		if (metadata != null) {

			// Case-insensitive filters use LIKE with % wildcards. The rest use GLOB with *
			// wildcards, because SQLite GLOB is case-sensitive. Filters with empty text add no
			// clause.
			for (Filter filter : metadata.getFilters()) {
				String value = metadata.getFilterText(filter);
				if (TextUtils.isEmpty(value)) {
					continue; // SKIP EMPTY STRINGS!!!
				}

				String columnIndex = COLUMN_PREFIX + metadata.getFilterColumnIndex(filter);
				LookupMetadata.FilterMatchType matchType = LookupMetadata.FilterMatchType.fromValue(filter.getMatch());
				if (filter.isCaseInsensitive()) {
					whereFilters.add(columnIndex + " LIKE ?");
					filterParams.add(createFilterSearchString(value, matchType, "%"));
				}
				else {
					whereFilters.add(columnIndex + " GLOB ?");
					filterParams.add(createFilterSearchString(value, matchType, "*"));
				}
			}

			if (metadata.isHideDuplicateRows()) {
				groupBy = COLUMN_PREFIX + metadata.getDisplayColumnIndex();
			}
		}

		// All conditions are ANDed together. Their arguments were appended in the same order:
		// free-text filters first, then metadata filters.
		String whereClause = whereFilters.isEmpty() ? null : StringUtil.join(whereFilters, " AND ");

		return builder.buildQuery(selectColumns, whereClause, null, groupBy, null, createSortOrderString(params, metadata), null);
	}

	private DataSourceHeader findLatitudeHeader(List<DataSourceHeader> headers) {
		return findMetadataTypeHeader(headers, DataSourceHeader.Latitude.class);
	}

	private DataSourceHeader findLongitudeHeader(List<DataSourceHeader> headers) {
		return findMetadataTypeHeader(headers, DataSourceHeader.Longitude.class);
	}

	/**
	 * Returns the first header whose parsed metadata type is an instance of the given class, or
	 * null.
	 */
	private DataSourceHeader findMetadataTypeHeader(List<DataSourceHeader> headers, Class<? extends DataSourceHeader.Type> type) {
		for(DataSourceHeader header : headers) {
			if (header.getMetadata() != null && type.isInstance(header.getMetadata().getType())) {
				return header;
			}
		}

		return null;
	}

	private String getLatitudeSinColumn(String headerColumnName) {
		return headerColumnName + "_" + COLUMN_APP_LATITUDE_SIN;
	}

	private String getLatitudeCosColumn(String headerColumnName) {
		return headerColumnName + "_" + COLUMN_APP_LATITUDE_COS;
	}

	private String getLongitudeSinColumn(String headerColumnName) {
		return headerColumnName + "_" + COLUMN_APP_LONGITUDE_SIN;
	}

	private String getLongitudeCosColumn(String headerColumnName) {
		return headerColumnName + "_" + COLUMN_APP_LONGITUDE_COS;
	}

	private void updateLocationColumns(List<String> latAndLonColumns, List<String> latAndLonSinColumns, List<String> latAndLonCosColumns) {
		// The three lists are parallel: entry i is a source column, its sine column and its cosine
		// column. Every row is read and updated by _id inside one transaction. Values that do not
		// parse as coordinates store the "corrupted" marker, which the distance expression turns
		// into an empty string.
		SQLiteDatabase database = openWritable();

		try {
			database.beginTransaction();

			try (Cursor cursor = database.query(mDataSourceTable,
					null,
					null,
					null,
					null,
					null,
					null)) {

				while (cursor.moveToNext()) {
					String id = CursorUtils.getString(cursor, COLUMN_ID);
					ContentValues contentValues = new ContentValues();

					for(int i = 0; i < latAndLonColumns.size(); i++) {
						String columnValue = CursorUtils.getString(cursor, latAndLonColumns.get(i));
						Double latOneValue = DistanceUtil.parseCoordinate(columnValue);
						String sinValue = latOneValue == null ? LOCATION_CORRUPTED : String.valueOf(Math.sin(Math.toRadians(latOneValue)));
						String cosValue = latOneValue == null ? LOCATION_CORRUPTED : String.valueOf(Math.cos(Math.toRadians(latOneValue)));

						contentValues.put(quoteIdentifier(latAndLonSinColumns.get(i)), sinValue);
						contentValues.put(quoteIdentifier(latAndLonCosColumns.get(i)), cosValue);
					}

					database.update(mDataSourceTable,
							contentValues,
							COLUMN_ID + " = ?",
							new String[] { id });
				}
			}

			// Success is marked only after every row is updated. An exception skips this line, and
			// endTransaction then rolls the backfill back.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private String createSortOrderString(DataSourceQueryParams params, LookupMetadata metadata) {
		// Metadata sort orders win. Each becomes C plus the header id, a space and the direction,
		// and they are joined with commas. Metadata with no sort orders falls back to _id, as does
		// a query without metadata and without a sorted column.
		if (metadata != null) {
			List<SortOrder> sortOrders = metadata.getSortOrders();
			if (sortOrders != null && !sortOrders.isEmpty()) {
				return StringUtil.join(sortOrders, ",", new StringUtil.Converter<SortOrder>() {
					@Override
					public String convert(SortOrder sortOrder) {
						return COLUMN_PREFIX
								+ sortOrder.getHeaderId()
								+ ' '
								+ sortOrder.getDirection();
					}
				});
			}

			return COLUMN_ID;
		}
		else {
			if (params.getSortedColumn() != null) {
				return quoteIdentifier(params.getSortedColumn().getIdentifier()) + ' ' + params.getSortedOrder();
			}

			return COLUMN_ID;
		}
	}

	public Cursor queryDataSource(LookupMetadata metadata, String searchTxt, Callback callback) {
		// Filter and search values are escaped into the SQL as literals, so no arguments are
		// passed. The result is null when the table or a needed column is missing.
		String query = createLookupRowsQuery(metadata, searchTxt, callback);

		if (query != null) {
			return openReadable().rawQuery(query, null);
		}

		return null;
	}

	public Cursor queryLookupRowPosition(LookupMetadata metadata,
										 DataSourceQueryParams params,
										 String dataSourceRowId) {
		// params2 first receives the arguments of the inner query. createRowsWithPositionsQuery
		// then duplicates them, and the row id is appended last to match the final LIKE
		// placeholder. This order must follow the order of placeholders in the nested SQL.
		List<String> params2 = new ArrayList<>();
		String rowsWithPositionQuery = createRowsWithPositionsQuery(createQuery(params, metadata, params2, null), params2);
	    
		if (rowsWithPositionQuery != null) {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(String.format("(%s) AS rows_with_positions", rowsWithPositionQuery));

			params2.add(dataSourceRowId);
			
			// Returns a cursor with one position column for the row whose _id matches, or an empty
			// cursor if the row is not among the filtered rows.
			return builder.query(openReadable(), 
					new String[]{POSITION}, 
					"rows_with_positions." + COLUMN_ID + " LIKE ?",
					params2.toArray(new String[params2.size()]), 
					null, 
					null, 
					null);
		}

		return null;
	}
	    
	/**
	 * Each row's position is the count of rows in the same filtered query that have a smaller _id,
	 * so it is zero-based and follows _id order. For matching ids 3, 7 and 9, row 9 gets position
	 * 2. A null query passes through as null.
	 */
	private String createRowsWithPositionsQuery(String query, List<String> params) {
		if (query != null) {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(String.format("(%s) as rows", query));
			
			String[] columns = new String[] { 
					"rows.*",  
					String.format("(SELECT COUNT(*) FROM (%s) AS rows2 WHERE rows.%s > rows2.%s) as %s", 
							query,
							COLUMN_ID,
							COLUMN_ID,
							POSITION) 
			};

			// the query is used twice, so its arguments are needed twice
	        Collections.addAll(params, params.toArray(new String[params.size()]));
			
			return builder.buildQuery(columns, null, null, null, null, null, null);
		}
		
		return null;
	}

	private String createLookupRowsQuery(LookupMetadata metadata, String searchTxt, Callback callback) {
		if (!isDataSourceAvailable()) {
			return null;
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		// Selects id, answer and display columns, plus latitude and longitude when the metadata
		// names a latitude column. Rows are ordered by _id ascending, and grouped on the display
		// column when duplicates are hidden.
		builder.setTables(mDataSourceTable);

		String answerColumnName = COLUMN_PREFIX + metadata.getAnswerColumnIndex();
		String displayColumnName = COLUMN_PREFIX + metadata.getDisplayColumnIndex();
		String latitudeColumnName = metadata.getLatitudeColumnIndex() == null ? null : (COLUMN_PREFIX + metadata.getLatitudeColumnIndex());
		String longitudeColumnName = metadata.getLongitudeColumnIndex() == null ? null : (COLUMN_PREFIX + metadata.getLongitudeColumnIndex());

		String idColumnName = COLUMN_ID;
		String groupBy = null;
		
		if (metadata.isHideDuplicateRows()) {
			idColumnName = COLUMN_AGREGATE_ID;
			groupBy = displayColumnName;
		}

		String[] selectColumns;

		if (latitudeColumnName == null) {
			selectColumns = new String[] { idColumnName, answerColumnName, displayColumnName };
		}
		else {
			selectColumns = new String[] { idColumnName, answerColumnName, displayColumnName, latitudeColumnName, longitudeColumnName };
		}

		// findMissingColumn treats _id and its min() alias as present, so only data columns are
		// checked. Filter columns are checked next. The first missing column is reported to the
		// callback.
		String missingColumn = findMissingColumn(selectColumns);
		if (missingColumn == null) {
			missingColumn = findMissingFilterColumn(metadata.getFilters());
		}

		if (missingColumn != null) {
			if (callback != null) {
				callback.onColumnMissing(missingColumn);
			}
			return null;
		}

		return builder.buildQuery(selectColumns, createFilterWhereClause(metadata, searchTxt), null, groupBy, null, COLUMN_ID + " ASC", null);
	}

	private String findMissingFilterColumn(List<Filter> filters) {
		// Filters with an empty header id are ignored. The result is the first missing C-prefixed
		// filter column, or null.
		List<String> columns = new ArrayList<>();

		for (Filter filter : filters) {
			if (!LangUtils.isEmpty(filter.getHeaderId())) {
				columns.add(COLUMN_PREFIX + filter.getHeaderId());
			}
		}

		return findMissingColumn(columns.toArray(new String[columns.size()]));
	}

	public Cursor queryLookupRow(LookupMetadata metadata, String rowId, String lookupKey, String lookupValue) {
		// Returns null when the table is absent. findLookupRow can also return null when a column
		// is missing, and it does not call a callback.
		if (isDataSourceAvailable()) {
			return findLookupRow(metadata, rowId, lookupKey, lookupValue);
		}

		return null;
	}

	public Cursor queryLookupRows(LookupMetadata metadata, List<DataSourceRow> rows) {
		// One slot per requested row, in input order. The slots stay null when the table is absent
		// or when a lookup returns null.
		Cursor[] results = new Cursor[rows.size()];

		if (isDataSourceAvailable()) {
			for(int i = 0; i < rows.size(); i++) {
				DataSourceRow row = rows.get(i);
				Cursor result = findLookupRow(metadata, row.getId(), row.getValue(metadata.getAnswerColumnIndex()), row.getValue(metadata.getDisplayColumnIndex()));
				results[i] = result;
			}
		}

		return new MergeCursor(results);
	}

	private Cursor findLookupRow(LookupMetadata metadata, String rowId, final String answerValue, final String displayValue) {
		// Matches answer and display values exactly, plus any metadata filters, and returns at
		// most one row. When duplicates are shown and rowId is given, that exact row is tried
		// first. Otherwise, or when it does not match, the lowest matching _id is returned.
		String oldAnswerColumn = COLUMN_PREFIX + metadata.getAnswerColumnIndex();
		final String oldDisplayColumn = COLUMN_PREFIX + metadata.getDisplayColumnIndex();
		String[] selectColumns = new String[] { COLUMN_ID, oldAnswerColumn, oldDisplayColumn };

		String missingColumn = findMissingColumn(selectColumns);
		if (missingColumn == null) {
			missingColumn = findMissingFilterColumn(metadata.getFilters());
		}

		if (missingColumn != null) {
			return null;
		}
		
		String where = oldAnswerColumn + "= ? AND " + oldDisplayColumn + "= ?";
		String[] args = new String[] {answerValue, displayValue};
		String filtersWhereClause = createFilterWhereClause(metadata, null);
		
		if (!LangUtils.isEmpty(filtersWhereClause)) {
			where = where + " AND " + filtersWhereClause;
		}

		Cursor cursor = null;

		// prefer the row with the given id, then fall back to the first matching row
		if (!metadata.isHideDuplicateRows()) {
			if (!LangUtils.isEmpty(rowId)) {
				String localWhere = COLUMN_ID + "= ? AND " + where;
				// rowId goes first because "_id = ?" precedes the other placeholders in
				// localWhere. Args {a, d} become {rowId, a, d}.
				String[] childArgs = new String[args.length + 1];
				System.arraycopy(args, 0, childArgs, 1, args.length);
				childArgs[0] = rowId;
				cursor = openReadable().query(mDataSourceTable,
						selectColumns,
						localWhere,
						childArgs,
						null,
						null,
						COLUMN_ID + " ASC",
						"1");
			}
		}

		if (cursor == null || cursor.getCount() == 0) {
			// Closes the empty first cursor, if any, before replacing it with the fallback query.
			IOUtils.closeQuietly(cursor);
			cursor = openReadable().query(mDataSourceTable,
						selectColumns,
						where,
						args,
						null,
						null,
						COLUMN_ID + " ASC",
						"1");
		}
		
		return cursor;
	}

	public List<DataSourceRow> queryRowsByFilters(LookupMetadata metadata, List<Filter> filters) {
		// Clauses for filters with non-empty text are ANDed, using LIKE with % when
		// case-insensitive and GLOB with * otherwise, with bound arguments. The column is C plus
		// the filter's header id. If every filter is empty, the selection string is empty.
		List<DataSourceRow> result = new ArrayList<>();

		StringBuilder sb = new StringBuilder();
		List<String> args = new ArrayList<>();
		for (Filter filter : filters) {
			String filterText = metadata.getFilterText(filter);
			if (!LangUtils.isEmpty(filterText)) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}

				String glob = filter.isCaseInsensitive() ? " LIKE ?" : " GLOB ?";
				sb.append(COLUMN_PREFIX).append(filter.getHeaderId()).append(glob);
				String wildcard = filter.isCaseInsensitive() ? "%" : "*";
				args.add(createFilterSearchString(filterText, LookupMetadata.FilterMatchType.fromValue(filter.getMatch()), wildcard));
			}
		}

		try (Cursor cursor = openReadable().query(mDataSourceTable,
				null,
				sb.toString(),
				args.toArray(new String[args.size()]),
				null,
				null,
				null)) {

			while (cursor.moveToNext()) {
				DataSourceRow row = new DataSourceRow(DBUtil.mapRow(cursor));
				result.add(row);
			}
		}

		return result;
	}

	public DataSourceRow queryLookupRow(String id) {
		// Returns the row with this _id mapped into a DataSourceRow, or null when the table is
		// absent or no row has that id.
		if (isDataSourceAvailable()) {
			try (Cursor cursor = openReadable().query(mDataSourceTable,
						null,
						COLUMN_ID + "= ?",
						new String[] { id },
						null,
						null,
						null);) {

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return new DataSourceRow(DBUtil.mapRow(cursor));
				}
			} 
		}
		
		return null;
	}
	
	public DataSourceRow queryLookupRow(LookupMetadata metadata, DataSourceRow row) {
		if (isDataSourceAvailable()) {
			String oldAnswerColumn = COLUMN_PREFIX + metadata.getAnswerColumnIndex();
			String oldDisplayColumn = COLUMN_PREFIX + metadata.getDisplayColumnIndex();
			
			// Returns null when the answer, display or a filter column is missing. Otherwise the
			// lookup matches by escaped literals built in createWhereClause.
			String missingColumn = findMissingColumn(oldAnswerColumn, oldDisplayColumn);
			if (missingColumn == null) {
				missingColumn = findMissingFilterColumn(metadata.getFilters());
			}

			if (missingColumn != null) {
				return null;
			}
			
			// Empty answer or display values drop out of the clause. If filters, answer and
			// display are all empty, where is null, and the first row of the table is returned.
			String where = createWhereClause(metadata,
					oldAnswerColumn, row.getValue(metadata.getAnswerColumnIndex()),
					oldDisplayColumn, row.getValue(metadata.getDisplayColumnIndex()));
			try (Cursor cursor = openReadable().query(mDataSourceTable,
					null,
					where,
					null,
					null,
					null,
					null);) {

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return new DataSourceRow(DBUtil.mapRow(cursor));
				}
			}
		}
		
		return null;
	}
	
	public List<DataSourceRow> queryLookupRows(String[] ids) {
		// Ids with no row are skipped, so the result can be shorter than ids. Order follows the
		// ids array.
		List<DataSourceRow> results = new ArrayList<>();
		if (isDataSourceAvailable()) {
			for (String id : ids) {
				try (Cursor cursor = openReadable().query(mDataSourceTable,
						null,
						COLUMN_ID + "= ?",
						new String[] { id },
						null,
						null,
						null);) {

					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						results.add(new DataSourceRow(DBUtil.mapRow(cursor)));
					}
				}
			}
		}
		
		return results;
	}

	public List<DataSourceRow> queryLookupRows(DataSourceRow[] rows, String oldAnswerColumn, String oldDisplayColumn) {
		List<DataSourceRow> results = new ArrayList<>();
		if (isDataSourceAvailable()) {
			// The column arguments here are raw header indexes, and C is prefixed below. A row is
			// kept only if its id, answer and display values all still match.
			String table = mDataSourceTable; 

			for (DataSourceRow row : rows) {
				String where = COLUMN_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(row.getId())) + " AND " +
						COLUMN_PREFIX + oldAnswerColumn + "=" + DatabaseUtils.sqlEscapeString(row.getValue(oldAnswerColumn)) + " AND " +
								COLUMN_PREFIX + oldDisplayColumn + "=" + DatabaseUtils.sqlEscapeString(row.getValue(oldDisplayColumn));
				
				try (Cursor cursor = openReadable().query(table,
						null,
						where,
						null,
						null,
						null,
						null);) {

					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						results.add(new DataSourceRow(DBUtil.mapRow(cursor)));
					}
				}
			}
		}
		
		return results;
	}
	
	public List<DataSourceRow> queryLookupRows(LookupMetadata metadata, DataSourceRow[] rows) {
		// Returns null when a column is missing. Otherwise the result has exactly one entry per
		// input row, in order.
		List<DataSourceRow> results = new ArrayList<>();
		if (isDataSourceAvailable()) {
			String oldAnswerColumn = COLUMN_PREFIX + metadata.getAnswerColumnIndex();
			String oldDisplayColumn = COLUMN_PREFIX + metadata.getDisplayColumnIndex();
			
			String showMissingColumn = findMissingColumn(oldAnswerColumn, oldDisplayColumn);
			if (showMissingColumn == null) {
				showMissingColumn = findMissingFilterColumn(metadata.getFilters());
			}
			
			if (showMissingColumn != null) {
				return null;
			}
			
			for (DataSourceRow row : rows) {
				String where = createWhereClause(metadata,
						oldAnswerColumn, row.getValue(metadata.getAnswerColumnIndex()),
						oldDisplayColumn, row.getValue(metadata.getDisplayColumnIndex()));
				
				try (Cursor cursor = openReadable().query(mDataSourceTable,
						null,
						where,
						null,
						null,
						null,
						null);) {

					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						results.add(new DataSourceRow(DBUtil.mapRow(cursor)));
					} else {
						// For a row with no current match, a copy of the input row is added with
						// its display column set to its answer value.
						DataSourceRow result = new DataSourceRow(new HashMap<>(row.getMap()));
						result.put(oldDisplayColumn, row.getValue(metadata.getAnswerColumnIndex()));
						results.add(result);
					}
				}
			}
		}
		
		return results;
	}

	public Cursor queryHeaders() {
		// Unions all stored header rows with the distance pseudo row. geoQuery yields that row
		// only when some header name carries a lat or lon tag. DISTINCT keeps it to one row
		// however many headers match.
		SQLiteQueryBuilder headersBuilder = new SQLiteQueryBuilder();
		headersBuilder.setTables(HEADERS_TABLE_NAME);

		String query = headersBuilder.buildQuery(
				null,
				null,
				null,
				null,
				null,
				null,
				null);

		SQLiteQueryBuilder geoHeadersBuilder = new SQLiteQueryBuilder();
		geoHeadersBuilder.setTables(HEADERS_TABLE_NAME);
		geoHeadersBuilder.setDistinct(true);

		String geoQuery = geoHeadersBuilder.buildQuery(
				LOCATION_RELATED_COLUMNS,
				LOCATION_RELATED_WHERE_CLAUSE,
				null,
				null,
				null,
				null,
				null);

		String resultQuery = new SQLiteQueryBuilder().buildUnionQuery(new String[]{query, geoQuery}, null, null);
		return openReadable().rawQuery(resultQuery, null);
	}

	private void addDataSource(InputStream input, boolean stripExpression) throws IOException {
		// Expects a JSON object whose "headers" array comes before its "data" array, because
		// parseValues needs the parsed headers. Other top-level keys are skipped. The whole import
		// is one transaction.
		final long start = System.currentTimeMillis();
		SQLiteDatabase database = openWritable();
		List<DataSourceHeader> headers = null;
		JsonReader reader = null;

		try {
			database.beginTransaction();

			reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (HEADERS_TABLE_NAME.equals(name)) {
					headers = parseHeaders(reader);

					// Returning before setTransactionSuccessful means endTransaction in finally
					// rolls back, so no data table is left.
					if (headers.isEmpty()) {
						return;
					}
					createTable(database, headers);
				} else if ("data".equals(name)) {
					parseValues(database, reader, headers, stripExpression);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();

			database.setTransactionSuccessful();

			final long end = System.currentTimeMillis();
			LogUtils.log(DataSourceOpenHelper.class, Level.DEBUG, "Processed Source " + mDataSourceTable + " in " + (end - start) + "ms");
		} finally {
			IOUtils.closeQuietly(reader);
			database.endTransaction();
			database.close();
		}
	}

	private boolean isDataSourceAvailable() {
		// Counts the rows returned by the sqlite_master lookup; one row means the data table
		// exists.
		try (Cursor nameCursor = openReadable().rawQuery(String.format(DATASOURCE_TABLE_EXIST, mDataSourceTable), new String[0])) {
			return nameCursor.getCount() > 0;
		}
	}

	private boolean columnExists(String column) {
		return findMissingColumn(column) == null;
	}

	private String findMissingColumn(String... columns) {
		try (Cursor cursor = openReadable().rawQuery(String.format("PRAGMA table_info(%s);", mDataSourceTable), new String[0])) {
			for (String column : columns) {
				if (!LangUtils.isEmpty(column) && !LangUtils.equals(column, COLUMN_ID) && !LangUtils.equals(column, COLUMN_AGREGATE_ID)) {
					boolean found = false;
					while (cursor.moveToNext()) {
						if (LangUtils.equals(column, cursor.getString(cursor.getColumnIndex("name")))) {
							found = true;
						}
					}

					if (!found) {
						return column;
					}
					cursor.moveToPosition(-1);
				}
			}
		}

		return null;
	}

	private List<DataSourceHeader> parseHeaders(JsonReader reader) throws IOException {
		// Each header object gets C prefixed to its identifier, so "3" becomes "C3". Its name is
		// parsed for metadata such as a latitude or longitude type, and unknown keys are skipped.
		List<DataSourceHeader> headers = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			DataSourceHeader header = new DataSourceHeader();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				switch (name) {
					case HeaderColumns.IDENTIFIER:
						header.setIdentifier(COLUMN_PREFIX + reader.nextString());
						break;
					case HeaderColumns.NAME:
						String headerName = reader.nextString();
						header.setName(headerName);
						header.setMetadata(DataSourceMetadataUtils.parseMetadata(headerName));
						break;
					case HeaderColumns.DESCRIPTION:
						header.setDescription(reader.nextString());
						break;
					default:
						reader.skipValue();
				}
			}
			reader.endObject();
			headers.add(header);
		}
		reader.endArray();

		return headers;
	}

	private void createTable(SQLiteDatabase database, List<DataSourceHeader> headers) {
		// The headers rows are inserted in input order right after the data table is created, so
		// their _id values follow column order.
		String create = buildCreateTableQuery(headers);
		List<ContentValues> contentValues = makeContentValues(headers);

		database.execSQL(create);

		for (ContentValues values : contentValues) {
			database.insert(HEADERS_TABLE_NAME, null, values);
		}
	}

	private String buildCreateTableQuery(List<DataSourceHeader> headers) {
		// A latitude header C1 and a plain header C2 give "C1" TEXT, "C1_lat_sin" TEXT,
		// "C1_lat_cos" TEXT, "C2" TEXT, each name quoted.
		List<String> columns = new ArrayList<>(headers.size());

		for (DataSourceHeader header : headers) {
			columns.add(quoteIdentifier(header.getIdentifier()) + " TEXT ");
			columns.addAll(getMetadataColumns(header));
		}

		return String.format(DATASOURCE_TABLE_CREATE, mDataSourceTable, StringUtil.join(columns, ", "));
	}

	private List<String> getMetadataColumns(DataSourceHeader header) {
		// Latitude and longitude headers add a quoted sine and cosine column. Any other type, or
		// no metadata, adds none.
		DataSourceHeader.Type type = header.getMetadata() != null ? header.getMetadata().getType() : null;

		if (type != null) {
			if (type instanceof DataSourceHeader.Latitude) {
				return Arrays.asList(
						quoteIdentifier(getLatitudeSinColumn(header.getIdentifier())) + " TEXT ",
						quoteIdentifier(getLatitudeCosColumn(header.getIdentifier())) + " TEXT "
				);
			} else if (type instanceof DataSourceHeader.Longitude) {
				return Arrays.asList(
						quoteIdentifier(getLongitudeSinColumn(header.getIdentifier())) + " TEXT ",
						quoteIdentifier(getLongitudeCosColumn(header.getIdentifier())) + " TEXT "
				);
			}
		}

		return Collections.emptyList();
	}

	private List<ContentValues> makeContentValues(List<DataSourceHeader> headers) {
		List<ContentValues> headersValues = new ArrayList<>(headers.size());

		for (DataSourceHeader header : headers) {
			ContentValues values = new ContentValues();
			values.put(HeaderColumns.IDENTIFIER, header.getIdentifier());
			values.put(HeaderColumns.NAME, header.getName());
			values.put(HeaderColumns.DESCRIPTION, header.getDescription());

			headersValues.add(values);
		}

		return headersValues;
	}

	private void parseValues(SQLiteDatabase database, JsonReader reader, List<DataSourceHeader> headers, boolean stripExpression) throws IOException {
		// Each inner array is one row. JSON null is stored as an empty string, other values are
		// read as text with nextString, and each row is inserted as soon as it is read.
		reader.beginArray();

		while (reader.hasNext()) {
			List<String> data = new ArrayList<>();
			reader.beginArray();

			while (reader.hasNext()) {
				if (reader.peek().compareTo(JsonToken.NULL) == 0) {
					reader.skipValue();
					data.add("");
				} else {
					data.add(reader.nextString());
				}
			}

			insertRow(database, headers, data, stripExpression);

			reader.endArray();
		}

		reader.endArray();
	}

	private void insertRow(SQLiteDatabase database, List<DataSourceHeader> headers, List<String> list, boolean stripExpression) {
		// Values are matched to headers by position, so a row must hold at least as many values as
		// there are headers, and extra values are ignored. With stripExpression set, every
		// occurrence of the header's metadata expression is removed from its value before storing.
		ContentValues values = new ContentValues();
		for (int i = 0; i < headers.size(); i++) {
			DataSourceHeader header = headers.get(i);

			String value;
			String expression = header.getMetadata() != null ? header.getMetadata().getExpression() : null;
			if (stripExpression && expression != null) {
				value = list.get(i).replace(expression, "");
			} else {
				value = list.get(i);
			}
			values.put(quoteIdentifier(header.getIdentifier()), value);

			values.putAll(makeMetadataContentValues(header, value));
		}
		database.insert(mDataSourceTable, null, values);
	}

	private ContentValues makeMetadataContentValues(DataSourceHeader header, String value) {
		// A latitude "45" stores sine and cosine of 45 degrees, both about 0.7071. A value that
		// does not parse stores "corrupted" in both columns. Other header types yield empty
		// values.
		DataSourceHeader.Type type = header.getMetadata() != null ? header.getMetadata().getType() : null;
		ContentValues contentValues = new ContentValues();

		if (type instanceof DataSourceHeader.Latitude || type instanceof DataSourceHeader.Longitude) {
			Double latOneValue = DistanceUtil.parseCoordinate(value);
			String sinValue = latOneValue == null ? LOCATION_CORRUPTED : String.valueOf(Math.sin(Math.toRadians(latOneValue)));
			String cosValue = latOneValue == null ? LOCATION_CORRUPTED : String.valueOf(Math.cos(Math.toRadians(latOneValue)));

			String sinColumnName;
			String cosColumnName;
			if (type instanceof DataSourceHeader.Latitude) {
				sinColumnName = getLatitudeSinColumn(header.getIdentifier());
				cosColumnName = getLatitudeCosColumn(header.getIdentifier());
			} else {
				sinColumnName = getLongitudeSinColumn(header.getIdentifier());
				cosColumnName = getLongitudeCosColumn(header.getIdentifier());
			}

			contentValues.put(quoteIdentifier(sinColumnName), sinValue);
			contentValues.put(quoteIdentifier(cosColumnName), cosValue);
		}

		return contentValues;
	}

	public Map<String, DataSourceHeader> queryHeadersWithOptions() {
		// Selects headers whose names start with a brace tag containing a colon and rebuilds their
		// metadata from the name. The map is keyed by metadata type key, so a later header with
		// the same key replaces an earlier one.
		String selection = HeaderColumns.NAME + " LIKE '{%:%}%'";
		try (Cursor cursor = openReadable().query(HEADERS_TABLE_NAME, null, selection, null, null, null, null)) {
			Map<String, DataSourceHeader> optionsHeaders = new HashMap<>();

			if (cursor != null) {
				while (cursor.moveToNext()) {
					DataSourceHeader header = new DataSourceHeader();
					header.setIdentifier(CursorUtils.getString(cursor, HeaderColumns.IDENTIFIER));

					String name = CursorUtils.getString(cursor, HeaderColumns.NAME);
					header.setName(name);
					header.setDescription(CursorUtils.getString(cursor, HeaderColumns.DESCRIPTION));
					header.setMetadata(DataSourceMetadataUtils.parseMetadata(name));

					DataSourceHeader.Type headerType = header.getMetadata() != null
							? header.getMetadata().getType() : null;
					if (headerType != null) {
						optionsHeaders.put(headerType.getKey(), header);
					}
				}
			}
			return optionsHeaders;
		}
	}

	// endregion

	// region helpers

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private String createWhereClause(LookupMetadata metadata, String oldAnswerColumn, String answer, String oldDisplayColumn, String display) {
		// Builds an escaped literal clause. Each non-empty filter becomes a contains LIKE, so
		// value x gives LIKE '%x%'. Answer and display equality follow, joined by AND. Returns
		// null when filters, answer and display are all empty.
		boolean hasAnswer = !TextUtils.isEmpty(oldAnswerColumn) && !TextUtils.isEmpty(answer);
		boolean hasDisplay = !TextUtils.isEmpty(oldDisplayColumn) && !TextUtils.isEmpty(display);
		StringBuilder sb = new StringBuilder();

		for (Filter filter : metadata.getFilters()) {
			String value = metadata.getFilterText(filter);
			if (!LangUtils.isEmpty(value)) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}

				sb.append(COLUMN_PREFIX + metadata.getFilterColumnIndex(filter))
				.append(" LIKE ")
				.append(DatabaseUtils.sqlEscapeString("%" + value + "%"));
			}
		}

		boolean hasFilters = sb.length() > 0;
		if (hasFilters && hasAnswer) {
			sb.append(" AND ");
		}

		if (hasAnswer) {
			sb.append(oldAnswerColumn)
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(answer));
		}

		if ((hasFilters || hasAnswer) && hasDisplay) {
			sb.append(" AND ");
		}

		if (hasDisplay) {
			sb.append(oldDisplayColumn)
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(display));
		}

		return (hasFilters || hasAnswer || hasDisplay) ? sb.toString() : null;
	}

	private String createFilterWhereClause(LookupMetadata metadata, String searchTxt) {

		StringBuilder sb = new StringBuilder();

		for (Filter filter : metadata.getFilters()) {
			String value = metadata.getFilterText(filter);
			if (!TextUtils.isEmpty(value)) {

				String columnIndex = COLUMN_PREFIX + metadata.getFilterColumnIndex(filter);
				LookupMetadata.FilterMatchType matchType = LookupMetadata.FilterMatchType.fromValue(filter.getMatch());

				if (sb.length() > 0) {
					sb.append(" AND ");
				}

				if (filter.isCaseInsensitive()) {
					sb.append(columnIndex)
							.append(" LIKE ")
							.append(DatabaseUtils.sqlEscapeString(createFilterSearchString(value, matchType, "%")));
				}
				else {
					sb.append(columnIndex)
						.append(" GLOB ")
						.append(DatabaseUtils.sqlEscapeString(createFilterSearchString(value, matchType, "*")));
				}
			}
		}

		if (!TextUtils.isEmpty(searchTxt)) {
			String displayColumn = COLUMN_PREFIX + metadata.getDisplayColumnIndex();

			if (sb.length() > 0) {
				sb.append(" AND ");
			}
						
			sb.append(displayColumn)
					.append(" LIKE ")
					.append(DatabaseUtils.sqlEscapeString(createFilterSearchString(searchTxt, LookupMetadata.FilterMatchType.CONTAINS, "%")));
		}
		
		return (sb.length() > 0 ? sb.toString() : null);
	}
	
	private String createFilterSearchString(String value, LookupMetadata.FilterMatchType matchType, String wildcard) {

		StringBuilder sb = new StringBuilder();
		
		if (matchType == LookupMetadata.FilterMatchType.CONTAINS || matchType == LookupMetadata.FilterMatchType.ENDS_WITH) {
			sb.append(wildcard);
		}

		sb.append(value);

		if (matchType == LookupMetadata.FilterMatchType.CONTAINS || matchType == LookupMetadata.FilterMatchType.STARTS_WITH) {
			sb.append(wildcard);
		}
		
		return sb.toString();
	}

	//endregion

	// region utils

	public Boolean isLocationRelated() {
		// True when at least one stored header name carries a lat or lon tag.
		try (Cursor cursor = openReadable().query(HEADERS_TABLE_NAME, null, DataSourceOpenHelper.LOCATION_RELATED_WHERE_CLAUSE, null, null, null, null)) {
			return (cursor != null && cursor.moveToFirst());
		}
	}

	// endregion
}
