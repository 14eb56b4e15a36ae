/*
 * Represents the crew-group and crew-requirement part of an order. The constructor loads a group
 * map and a requirement map from CrewCache, picks a starting group and starts with an empty list
 * of active requirement ids. isVisible decides per display mode whether the part is shown.
 * toString builds the summary from the chosen group name and the names of the active requirements.
 * In Card mode, tapping the view opens CrewInfoEditor for the same order.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewInfoEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

public class OrderedCrewInfo extends OrderPart {

    /**
     * Set to true in setup, which the constructor runs, so this and mServicesAdded are already
     * true when isVisible is first called.
     */
    private boolean mGroupsAdded = false;

    private boolean mServicesAdded = false;

    /**
     * Size of mCrewData taken once in setup; Card-mode visibility uses this snapshot rather than
     * the map's current size.
     */
    private int mServicesCount = 0;

    private Map<Integer, String> mCrewData;

    private Map<Integer, String> mCrewGroups;

    private Integer mCurrentGroupId = null;

    /**
     * Ids used as keys into mCrewData; toString looks each one up to get the text it prints.
     */
    private List<Integer> mActiveRequirements;


    @SuppressLint("UseSparseArrays")
    public OrderedCrewInfo(Context context, Order order) {

        super(context, order);
        setup();
    }

    @Override
    public String getTitle() {

        return mContext.getString(hasValue() ? R.string.crewInfoTitle : R.string.emptyCrewInfoTitle);
    }

    @Override
    public boolean hasSummary() {

        return true;
    }

    public Integer getCurrentCrewGroupId() {

        return mCurrentGroupId;
    }

    public List<Integer> getActiveRequirementIds() {

        return mActiveRequirements;
    }

    /**
     * Stores the caller's list itself, not a copy; isVisible and toString read it, so it must not
     * be null.
     */
    public void setActiveRequirements(List<Integer> value) {

        mActiveRequirements = value;
    }

    @Override
    public boolean isVisible() {

        // Card shows the part when there is a group choice (more than one group) or at least one
        // requirement. Group also needs the order in process and at least one active requirement,
        // for example 1 group and 0 active ids hides it.
        switch (mMode) {
            case Card:
                return mGroupsAdded && mServicesAdded &&
                        (mCrewGroups.size() > 1 || mServicesCount > 0);
            case Group:
                return mGroupsAdded && mServicesAdded &&
                        mOrder.getState().isInProcess() &&
                        (mCrewGroups.size() > 1 || mActiveRequirements.size() > 0);
            default:
                return mGroupsAdded && mServicesAdded &&
                        (mCrewGroups.size() > 1 ||
                                (mMode == Mode.Card ? mServicesCount != 0 : mActiveRequirements.size() > 0));
        }
    }

    private void setup() {

        mCrewGroups = CrewCache.instance(mContext).getCrewGroups();
        Set<Integer> crewGroupKeys = mCrewGroups.keySet();

        if (crewGroupKeys.size() > 0) {

            // With no groups the id stays null. Otherwise the first key in the map's key-set
            // iteration order becomes the default group.
            mCurrentGroupId = (Integer) crewGroupKeys.toArray()[0];
        }

        mGroupsAdded = true;
        mCrewData = CrewCache.instance(mContext).getCrewServices();
        mServicesAdded = true;
        mServicesCount = mCrewData.size();
        mActiveRequirements = new ArrayList<Integer>();
    }

    @Override
    public int getImageResource() {

        return R.drawable.ic_settings;
    }

    @Override
    public boolean hasValue() {

        return true;
    }

    @Override
    public String toString() {

        String currentGroup = null;
        // The group name is added only when there is a real choice: with one group the summary
        // lists only requirements.
        if (mCrewGroups.size() > 1) {

            currentGroup = mCrewGroups.get(mCurrentGroupId);
        }

        StringUtils.Builder result = new StringUtils.Builder()
                .addLineIfNotEmpty(currentGroup);

        for (Integer requirementId : getActiveRequirementIds()) {

            // An id missing from mCrewData gives null, which is passed on to addLineIfNotEmpty.
            result.addLineIfNotEmpty(mCrewData.get(requirementId));
        }

        return result.build();
    }

    public Map<Integer, String> getCrewGroups() {

        return mCrewGroups;
    }

    @Override
    protected void setupView(View view) {

        super.setupView(view);
        setupEditorOpen(view);
    }


    private void setupEditorOpen(View view) {
        // Only Card mode is clickable. mContext must be a TaxiCallerActivity or the cast in
        // onClick throws.
        if (mMode == Mode.Card) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((TaxiCallerActivity) mContext)
                            .showDialog(new CrewInfoEditor(mOrder));
                }
            });
        }
    }

    public Map<Integer, String> getRequirements() {

        return mCrewData;
    }

    public void setCurrentGroupId(int value) {

        mCurrentGroupId = value;
    }
}
