/*
 * Models address suggestions of three kinds (streets, houses and points of interest) as subclasses
 * of one abstract AddressItem that holds a type, name, city and geo point. Display text, search
 * matching and ordering all go through GeoUtils.makeFullAddress, and a house adds its parent
 * street's name. toJSON builds a base object in AddressItem, and each subclass adds its own keys.
 * getAddressItemFromJSON reads those keys back: it decodes the nested parent first, then picks the
 * subclass from the stored type ordinal, so the order of AddressType constants is part of the
 * stored format.
 */
package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public class DbAndTMAddresses {
    /**
     * A street has no coordinates of its own: both constructors pass 0.0 for latitude and
     * longitude, and the two-argument constructor sets the id to -1.
     */
    public static class Street extends AddressItem {

        /**
         * JSON key for the street id; getAddressItemFromJSON reads it with -1 as the fallback, the
         * same id the two-argument constructor gives.
         */
        public static final String ID_FIELD = "id_field";

        public int getId() {
            return mId;
        }

        private int mId;

        public Street(int id, String name, String city) {
            super(AddressType.Street, name, city, .0, .0);
            this.mId = id;
        }

        public Street(String name, String city) {
            this(-1, name, city);

        }

        @Override
        public String getCity() {
            return mCity;
        }

        @Override
        public JSONObject toJSON() {
            JSONObject jsonObject = super.toJSON();
            try {
                // The name ends up under two keys: NAME_FIELD from the base method, which is the
                // one getAddressItemFromJSON reads, and "street" here.
                jsonObject.put("street", mName);
                jsonObject.put(ID_FIELD, mId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * A house sits under a parent street, and its full text combines the street name, its own name
     * and the city, so toString, contains, containedIn and toJSON all need mParent to be non-null.
     */
    public static class House extends AddressItem {
        private Street mParent;

        public House(String name, Street parent, String city, double latitude, double longitude) {
            super(AddressType.House, name, city, latitude, longitude);
            mParent = parent;
        }

        @Override
        public AddressItem getParent() {
            return mParent;
        }

        /**
         * Matches when the search text holds the whole formatted address, ignoring case; contains
         * asks the opposite question.
         */
        @Override
        public boolean containedIn(String searchString) {
            return searchString.toLowerCase().contains(
                    GeoUtils.makeFullAddress(mParent.mName, mName, mCity).toLowerCase());
        }

        @Override
        public boolean contains(String searchString) {
            return GeoUtils.makeFullAddress(mParent.mName, mName, mCity).toLowerCase().contains(
                    searchString.toLowerCase());
        }

        @Override
        public String toString() {
            return GeoUtils.makeFullAddress(mParent.mName, mName, mCity);
        }

        @Override
        public JSONObject toJSON() {
            JSONObject jsonObject = super.toJSON();
            try {
                jsonObject.put("house", mName);
                // The base method already nests the full parent under PARENT_FIELD; this key holds
                // only the street name.
                jsonObject.put("street", mParent.mName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * A named place with its own coordinates and no parent.
     */
    public static class POI extends AddressItem {
        public POI(String name, String city, double latitude, double longitude) {
            super(AddressType.POI, name, city, latitude, longitude);
        }

        @Override
        public JSONObject toJSON() {
            JSONObject jsonObject = super.toJSON();
            try {
                jsonObject.put("poi", mName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * Declaration order fixes the ordinals written under TYPE_FIELD (Street 0, POI 1, House 2), so
     * reordering changes how saved JSON is decoded.
     */
    public enum AddressType {
        Street, POI, House;

        public static AddressType fromInt(int key) {
            // Returns null when the key is at or past the number of constants; for example, 3
            // gives null.
            return key < AddressType.values().length ? AddressType.values()[key] : null;
        }
    }

    public static abstract class AddressItem implements Comparable<AddressItem>, SuggestItem {
        public static final String NAME_FIELD = "name_field";
        public static String PARENT_FIELD = "parent_field";
        public static final String TYPE_FIELD = "type_field";
        protected AddressType mType;
        protected String mName;
        protected String mCity;
        protected GeoUtils.CommonGeoPoint mCommonGeoPoint;

        protected AddressItem(AddressType type, String name, String city, double latitude, double longitude) {
            this.mType = type;
            this.mName = name;
            this.mCity = city;

            mCommonGeoPoint = new GeoUtils.CommonGeoPoint(latitude, longitude);
        }

        public AddressType getType() {
            return mType;
        }

        public double getLatitude() {
            return mCommonGeoPoint.getLatitude();
        }

        public double getLongitude() {
            return mCommonGeoPoint.getLongitude();
        }

        /**
         * Only House overrides this, and toJSON writes a parent only when it is non-null.
         */
        public AddressItem getParent() {
			return null;
		}

        /**
         * Case-insensitive check that the search text contains the item's full address, built with
         * no house part.
         */
        public boolean containedIn(String searchString) {
            return searchString.toLowerCase().contains(
                    GeoUtils.makeFullAddress(mName, null, mCity).toLowerCase());
        }

        public boolean contains(String searchString) {
            return GeoUtils.makeFullAddress(mName, null, mCity).toLowerCase().contains(
                    searchString.toLowerCase());
        }

        @Override
        public String toString() {
            return GeoUtils.makeFullAddress(mName, null, mCity);
        }

        @Override
        public int compareTo(AddressItem another) {
            // Orders items alphabetically by their full display text, which is case-sensitive
            // because String.compareTo is.
            return this.toString().compareTo(another.toString());
        }

        public String getCity() {
            return mCity;
        }

        public String getName() {
            return mName;
		}

		public static SuggestItem getGeoInfoFromJSON(Context context, JSONObject jsonGeoInfo) {
			return null;
		}

		@Override
		public GeoUtils.CommonGeoPoint getGeoPoint() {
			return mCommonGeoPoint;
		}

		@Override
		public void setGeoPoint(GeoUtils.CommonGeoPoint geoPoint) {
			// Replaces the point object, so getLatitude and getLongitude read the new point from
			// then on.
			this.mCommonGeoPoint = geoPoint;
		}

		@Override
		public JSONObject toJSON() {
			JSONObject jsonObject = new JSONObject();
			try {
				// Tags the object with the ordinal of ADDRESS_ITEM_TYPE among the suggest item
				// types.
				jsonObject.put("suggest_item_type", SuggestItem.SuggestItemType.ADDRESS_ITEM_TYPE.ordinal());
				// When city is null the key is left out, and the reader's optString with a null
				// fallback turns the missing key back into null.
				if (mCity != null) {
					jsonObject.put("city", mCity);
				}
				jsonObject.put("geo_point", getGeoPoint().toJSON());

				jsonObject.put(NAME_FIELD, mName);
				// The parent is nested as a complete JSON object, which getAddressItemFromJSON
				// decodes by calling itself.
				if (getParent() != null) {
					jsonObject.put(PARENT_FIELD, getParent().toJSON());
				}
				jsonObject.put(TYPE_FIELD, mType.ordinal());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		/**
		 * Reads an object written by toJSON. The optional keys (city, parent, id) are read before
		 * the try block with fallbacks. A missing geo_point, TYPE_FIELD or NAME_FIELD throws
		 * JSONException, which is caught and yields null.
		 */
		public static AddressItem getAddressItemFromJSON(JSONObject jsonObject) {
			String city = jsonObject.optString("city", null);
			JSONObject jsonParent = jsonObject.optJSONObject(PARENT_FIELD);
			Street parent = null;
			int id = jsonObject.optInt(Street.ID_FIELD, -1);

			if (jsonParent != null) {
				// The nested parent goes through this same method and is cast to Street, so it
				// must have been written with the Street type.
				parent = (Street) getAddressItemFromJSON(jsonParent);
			}

			try {
				JSONObject jsonGeoPoint = jsonObject.getJSONObject("geo_point");
				GeoUtils.CommonGeoPoint geoPoint = new GeoUtils.CommonGeoPoint(jsonGeoPoint.getDouble("latitude"), jsonGeoPoint.getDouble("longitude"));
				AddressType type = AddressType.fromInt(jsonObject.getInt(TYPE_FIELD));
				String name = jsonObject.getString(NAME_FIELD);
				switch (type) {
				case POI:
					return new POI(name, city, geoPoint.getLatitude(), geoPoint.getLongitude());
				case Street:
					// The stored geo point is dropped here, because the Street constructor always
					// uses zero coordinates.
					return new Street(id, name, city);
				case House:
					return new House(name, parent, city, geoPoint.getLatitude(), geoPoint.getLongitude());
				default:
					return null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
    }
}
