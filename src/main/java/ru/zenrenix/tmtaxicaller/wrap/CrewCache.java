/*
 * Holds two id-to-name maps, crew groups and crew services, shared across the process. The
 * constructor fills them from JSON stored in SettingsProvider, and falls back to empty maps when
 * nothing is stored. refresh() requests both lists from ApiWrapper independently, and as each
 * arrives it replaces that map and stores the raw JSON. The visibility helpers report whether
 * either map has entries.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrewCache {

    /**
     * These references are replaced as a whole when new data arrives rather than edited in place
     * here. volatile makes the new map visible to other threads.
     */
    private volatile Map<Integer, String> mCrewGroups;
    private volatile Map<Integer, String> mCrewServices;

    private static volatile CrewCache mInstance;

    /**
     * Only the context passed to the first instance() call is kept. Contexts passed on later calls
     * are ignored.
     */
    private Context mContext;

    public static CrewCache instance(Context context) {
        if (mInstance == null) {
            synchronized (CrewCache.class) {
                if (mInstance == null) {
                    mInstance = new CrewCache(context);
                }
            }
        }
        return mInstance;
    }

    private CrewCache(Context context) {
        mContext = context;
        // Loading the stored copies at construction makes both maps non-null before any refresh
        // answers.
        load();
    }

    private void load() {
        SettingsProvider settings = new SettingsProvider(mContext);
        JSONArray data = settings.getCrewGroups();
        if (data != null) {
            mCrewGroups = loadFromJson(data);
        } else {
            mCrewGroups = new LinkedHashMap<Integer, String>();
        }
        data = settings.getCrewServices();
        if (data != null) {
            mCrewServices = loadFromJson(data);
        } else {
            mCrewServices = new LinkedHashMap<Integer, String>();
        }
    }

    public void refresh() {
        ApiWrapper.getCrewGroups(mContext, new ApiWrapper.GetCrewDataListener() {
            @Override
            public void onResult(JSONArray data) {
                // Each list is handled on its own, so one map can update while the other request
                // gives no result.
                mCrewGroups = loadFromJson(data);
                new SettingsProvider(mContext).setCrewGroups(data);
            }
        });
        ApiWrapper.getCrewServices(mContext, new ApiWrapper.GetCrewDataListener() {
            @Override
            public void onResult(JSONArray data) {
                mCrewServices = loadFromJson(data);
                new SettingsProvider(mContext).setCrewServices(data);
            }
        });
    }

    /**
     * The LinkedHashMap keeps the server's order. A duplicate id keeps its first position but
     * takes the later name. A JSONException stops parsing and returns the entries read so far: if
     * the third item lacks "name", the first two are returned.
     */
    private Map<Integer, String> loadFromJson(JSONArray data) {
        LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                result.put(item.getInt("id"), item.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Map<Integer, String> getCrewGroups() {
        return mCrewGroups;
    }

    public Map<Integer, String> getCrewServices() {
        return mCrewServices;
    }

    /**
     * Groups count as visible when at least one entry exists.
     */
    public boolean crewGroupsVisible() {
        return mCrewGroups != null && mCrewGroups.size() != 0;
    }

    public boolean crewSettingsVisible() {
        return mCrewServices != null && mCrewServices.size() != 0;
    }

    /**
     * True only when both maps are empty.
     */
    public boolean isAllHidden() {
        return !crewGroupsVisible() && !crewSettingsVisible();
    }
}
