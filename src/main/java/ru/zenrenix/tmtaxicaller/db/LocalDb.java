/*
 * Keeps a local SQLite table of streets, houses and points, filled from a tab-separated asset file
 * the first time the database is opened or whenever VERSION changes. Houses point to their street
 * row through street_id, and the query methods join that row back in so each house carries its
 * street. Search runs by a lower-cased name column for streets and points, by a coordinate box
 * refined by exact distance for nearby items, and by street id for houses. A single shared
 * instance is reached through instance.
 */
package ru.zenrenix.tmtaxicaller.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * Локальная база адресов: улицы, дома и точки из файла assets/addresses.tsv
 * (город, вид street|house|point, улица или точка, дом, широта, долгота через табуляцию).
 */
public class LocalDb extends SQLiteOpenHelper {

	// при смене файла адресов версия увеличивается, и база заполняется заново
	private static final int VERSION = 1;
	private static final String DATA_FILE = "addresses.tsv";
	/**
	 * Rough length of one degree of latitude, used only to size the search box before exact
	 * distances are checked.
	 */
	private static final double METERS_IN_DEGREE = 111000;

	/**
	 * Self-join: columns 0 to 5 come from the row found, columns 6 and 7 from its street, and
	 * these stay null for rows without a street_id.
	 */
	private static final String SELECT = "SELECT a._id, a.type, a.name, a.city, a.latitude, a.longitude, s._id, s.name"
			+ " FROM addresses a LEFT JOIN addresses s ON a.street_id = s._id WHERE ";

	private static LocalDb mInstance;

	private final Context mContext;

	public static synchronized LocalDb instance(Context context) {
		if (mInstance == null)
			mInstance = new LocalDb(context.getApplicationContext());
		return mInstance;
	}

	private LocalDb(Context context) {
		super(context, "addresses.db", null, VERSION);
		mContext = context;
	}

	// открытие базы создаёт и заполняет её, если её ещё нет или она устарела
	public static void checkLoad(Context context) {
		instance(context).getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// search holds the lower-cased name for streets and points only; houses leave it null, so
		// a LIKE search never matches them.
		db.execSQL("CREATE TABLE addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT, search TEXT,"
				+ " city TEXT, street_id INTEGER, latitude REAL, longitude REAL)");
		// Maps city plus tab plus street name to the street's row id, so streets with the same
		// name in different cities stay apart.
		Map<String, Long> streets = new HashMap<>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(DATA_FILE), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t");
					// Lines with fewer than six fields, blank lines included, are skipped without
					// error.
					if (fields.length < 6)
						continue;
					// Any kind other than "street" or "house", such as "point" or a misspelling,
					// is stored as a point.
					DbAndTMAddresses.AddressType type = "street".equals(fields[1]) ? DbAndTMAddresses.AddressType.Street
							: "house".equals(fields[1]) ? DbAndTMAddresses.AddressType.House : DbAndTMAddresses.AddressType.POI;
					ContentValues values = new ContentValues();
					values.put("type", type.ordinal());
					values.put("city", fields[0]);
					// A coordinate that is not a number throws NumberFormatException, which the
					// IOException catch below does not handle.
					values.put("latitude", Double.parseDouble(fields[4]));
					values.put("longitude", Double.parseDouble(fields[5]));
					// дом ссылается на свою улицу, которая в файле идёт раньше
					if (type == DbAndTMAddresses.AddressType.House) {
						values.put("name", fields[3]);
						// If the street is not yet in the map, get returns null and the house is
						// stored with street_id left null.
						values.put("street_id", streets.get(fields[0] + "\t" + fields[2]));
					} else {
						values.put("name", fields[2]);
						values.put("search", fields[2].toLowerCase());
					}
					// The insert's row id is what later houses of this street will refer to.
					long id = db.insert("addresses", null, values);
					if (type == DbAndTMAddresses.AddressType.Street)
						streets.put(fields[0] + "\t" + fields[2], id);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// On a read failure the rows inserted before it stay in the table.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All rows are dropped and reloaded from the file, so the table always matches the current
		// file.
		db.execSQL("DROP TABLE IF EXISTS addresses");
		onCreate(db);
	}

	/**
	 * Дома и точки не дальше distance метров от точки, ближние первыми, не больше maxCount.
	 */
	public List<DbAndTMAddresses.AddressItem> getNearest(double latitude, double longitude, double distance, int maxCount) {
		// Example: for 500 m, latDelta is about 0.0045 degrees; at latitude 60 the cosine is 0.5,
		// so lonDelta is about 0.009, as degrees of longitude shrink towards the poles.
		double latDelta = distance / METERS_IN_DEGREE;
		double lonDelta = latDelta / Math.cos(Math.toRadians(latitude));
		// The box is a cheap first filter in SQL; its corners lie farther away than distance, so
		// the exact check below removes them.
		List<DbAndTMAddresses.AddressItem> result = query("a.type <> ? AND a.latitude BETWEEN ? AND ? AND a.longitude BETWEEN ? AND ?",
				String.valueOf(DbAndTMAddresses.AddressType.Street.ordinal()), String.valueOf(latitude - latDelta), String.valueOf(latitude + latDelta),
				String.valueOf(longitude - lonDelta), String.valueOf(longitude + lonDelta));

		GeoUtils.CommonGeoPoint point = new GeoUtils.CommonGeoPoint(latitude, longitude);
		// Walking backwards keeps the indices of items not yet checked valid while items are
		// removed.
		for (int i = result.size() - 1; i >= 0; i--)
			if (GeoUtils.getDistanceInKm(result.get(i).getGeoPoint(), point) * 1000 > distance)
				result.remove(i);
		GeoUtils.sortByDistances(result, point);
		// maxCount 0 gives an empty list.
		return cut(result, maxCount);
	}

	// улицы и точки, в названии которых есть текст
	public List<DbAndTMAddresses.AddressItem> getStreetsAndPOI(String text, int maxCount) {
		// The text is trimmed and lower-cased and wrapped in % wildcards, so it matches anywhere
		// in the name; a % or _ typed by the user also acts as a wildcard.
		return cut(query("a.type <> ? AND a.search LIKE ? ORDER BY a.type, a.name",
				String.valueOf(DbAndTMAddresses.AddressType.House.ordinal()), "%" + text.trim().toLowerCase() + "%"), maxCount);
	}

	public List<DbAndTMAddresses.AddressItem> getHouses(DbAndTMAddresses.Street street) {
		// CAST takes the leading number, so "2", "10" and "10а" sort as 2, 10, 10; the second key
		// then places "10" before "10а", rather than "10" before "2" as plain text order would.
		return query("a.street_id = ? ORDER BY CAST(a.name AS INTEGER), a.name", String.valueOf(street.getId()));
	}

	private List<DbAndTMAddresses.AddressItem> query(String where, String... args) {
		List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
		Cursor cursor = getReadableDatabase().rawQuery(SELECT + where, args);
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(2);
				String city = cursor.getString(3);
				// The stored ordinal is turned back into an AddressType, so the enum order must
				// stay the same as when the table was filled.
				switch (DbAndTMAddresses.AddressType.fromInt(cursor.getInt(1))) {
					case Street:
						// Streets are built without coordinates; only houses and points carry
						// latitude and longitude.
						result.add(new DbAndTMAddresses.Street(cursor.getInt(0), name, city));
						break;
					case House:
						// The street of a house is rebuilt from the joined columns with the
						// house's city, not reloaded from the table.
						result.add(new DbAndTMAddresses.House(name, new DbAndTMAddresses.Street(cursor.getInt(6), cursor.getString(7), city),
								city, cursor.getDouble(4), cursor.getDouble(5)));
						break;
					default:
						// Every type other than street or house becomes a point.
						result.add(new DbAndTMAddresses.POI(name, city, cursor.getDouble(4), cursor.getDouble(5)));
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	private static List<DbAndTMAddresses.AddressItem> cut(List<DbAndTMAddresses.AddressItem> items, int maxCount) {
		// Returns a new list of the first maxCount items when there are more, otherwise the same
		// list it was given.
		return items.size() > maxCount ? new ArrayList<>(items.subList(0, maxCount)) : items;
	}
}
