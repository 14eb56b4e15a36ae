/*
 * A dialog edits an order's crew group and crew requirements. The groups are hidden (0–1 groups),
 * shown as tabs (2–3) or shown as a spinner (4 or more). The chosen position is kept in
 * mLastSelectedGroupIndex as an index into the groups map's iteration order. On OK, saveData maps
 * that index back to a group id, collects the checked requirement switches, stores both in the
 * order's crew info, refreshes the order fragment, notifies the order and scrolls to the crew
 * info. Both buttons close the dialog through TaxiCallerActivity.dismissDialog.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

public class CrewInfoEditor extends DialogFragment implements MaterialTabListener, AdapterView.OnItemSelectedListener {

    /**
     * Height passed along when the tab host is made visible.
     */
    public static final int TABS_HEIGHT_IN_DP = 48;

    private final Order mOrder;
    private View mView;
    MaterialTabHost mTabHost;
    private Spinner mSpinner;
    /**
     * -1 means no group position is known; saveData then leaves the order's group id untouched.
     */
    private int mLastSelectedGroupIndex = -1;
    private LinearLayout mRequirementsView;
    /**
     * Positions are matched to entries by iteration order, both when building tabs or spinner
     * items and in saveData, so that order must stay the same between those calls.
     */
    private Map<Integer, String> mCrewGroups;

    public CrewInfoEditor(Order order) {
        mOrder = order;
    }

    // The system recreates the dialog without its order, so the recreated one closes.
    public CrewInfoEditor() {
        this(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an order nothing can be built or saved, so the dialog display is switched off
        // and the fragment dismissed at once.
        if (mOrder == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.crewInfoTitle)
                .customView(getCustomView(), false)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.buttonOK)
                .negativeText(R.string.buttonCancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Saved before dismissing because saveData still needs the activity and
                        // the dialog's views.
                        saveData();
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }
                })
                .build();
    }

    private void saveData() {
        if (mLastSelectedGroupIndex >= 0) {
            // Turns the position back into a group. Example: groups {5: A, 7: B, 9: C, 11: D}
            // shown in a spinner with position 2 selected store group id 9.
            Map.Entry<Integer, String> crewGroup = (Map.Entry) mCrewGroups.entrySet().toArray()[mLastSelectedGroupIndex];
            mOrder.getOrderedCrewInfo().setCurrentGroupId(crewGroup.getKey());
        }

        ArrayList<Integer> activeRequirements = new ArrayList<>();
        if (mRequirementsView != null) {
            for (int i = 0; i < mRequirementsView.getChildCount(); i++) {
                // A child that is not a SwitchCompat fails the cast and is skipped.
                try {
                    SwitchCompat property = (SwitchCompat) mRequirementsView.getChildAt(i);
                    if (property.isChecked()) {
                        // The tag is the requirement id that addRequirements set on the switch.
                        activeRequirements.add((Integer) property.getTag());
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Replaces the whole list, so a requirement switched off here is dropped from the order.
        mOrder.getOrderedCrewInfo().setActiveRequirements(activeRequirements);

        final NewOrderInfoActivity activity = (NewOrderInfoActivity) getActivity();
        activity.getOrderFragment().refreshView();
        // Tells the order's change listeners about the edit after the order fragment has been
        // redrawn.
        mOrder.notifyChange();

        activity.scrollTo(mOrder.getOrderedCrewInfo());
    }

    private View getCustomView() {
        // Built lazily when onCreateDialog asks for the custom view, so the lookups run once per
        // fragment.
        if (mView == null) {
            mView = View.inflate(getActivity(), R.layout.dialog_crew_info, null);
            setupView();
        }
        return mView;
    }

    private void setupView() {
        addCrewGroups();
        addRequirements();
    }

    private void addCrewGroups() {
        mCrewGroups = mOrder.getOrderedCrewInfo().getCrewGroups();
        mTabHost = (MaterialTabHost) mView.findViewById(R.id.tabHost);
        mSpinner = (Spinner) mView.findViewById(R.id.spinner);

        // Example: 1 group shows nothing, 3 groups show three tabs, 5 groups show a spinner.
        switch (mCrewGroups.size()) {
            case 0:
            case 1:
                ViewUtils.setViewVisible(mTabHost, false);
                ViewUtils.setViewVisible(mSpinner, false);
                break;
            case 2:
            case 3:
                ViewUtils.setViewVisible(mTabHost, TABS_HEIGHT_IN_DP);
                ViewUtils.setViewVisible(mSpinner, false);
                addCrewGroupsAsTabs();
                break;
            default:
                ViewUtils.setViewVisible(mTabHost, false);
                ViewUtils.setViewVisible(mSpinner, true);
                addCrewGroupsAsSpinner();
                break;
        }
    }

    private void addCrewGroupsAsSpinner() {

        int currentGroupId = mOrder.getOrderedCrewInfo().getCurrentCrewGroupId();
        String[] items = new String[mCrewGroups.size()];
        int index = 0;
        for (Map.Entry<Integer, String> crewGroup : mCrewGroups.entrySet()) {
            items[index] = crewGroup.getValue();
            // Remembers the position of the order's current group so the spinner opens on it.
            if (crewGroup.getKey() == currentGroupId) {
                mLastSelectedGroupIndex = index;
            }
            index++;
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_simple, items);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // attaching data adapter to spinner
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setSelection(mLastSelectedGroupIndex);
        mSpinner.setOnItemSelectedListener(this);

    }

    private void addCrewGroupsAsTabs() {
        int currentGroupId = mOrder.getOrderedCrewInfo().getCurrentCrewGroupId();

        int index = 0;
        for (Map.Entry<Integer, String> crewGroup : mCrewGroups.entrySet()) {
            mTabHost.addTab(mTabHost.newTab().setText(crewGroup.getValue()).setTabListener(this));

            if (crewGroup.getKey() == currentGroupId) {
                mLastSelectedGroupIndex = index;
            }
            index++;
        }

        // Highlights the tab of the order's current group.
        mTabHost.setSelectedNavigationItem(mLastSelectedGroupIndex);
    }

    private void addRequirements() {
        mRequirementsView = (LinearLayout) mView.findViewById(R.id.crewProperties);
        // Converts the pixel dimension back to density-independent units and applies it as sp.
        // Example: 21 px at density 1.5 gives 14, set as 14sp.
        int textSize = (int) (getResources().getDimension(R.dimen.card_chip_title_text_size) / getResources().getDisplayMetrics().density);
        List<Integer> activeRequirements = mOrder.getOrderedCrewInfo().getActiveRequirementIds();
        for (Map.Entry<Integer, String> propertyInfo : mOrder.getOrderedCrewInfo().getRequirements().entrySet()) {
            SwitchCompat property = new SwitchCompat(getActivity());
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.card_vertical_half_padding);
            property.setText(propertyInfo.getValue());
            property.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            property.setPadding(0, verticalPadding, 0, verticalPadding);
            // The requirement id is kept on the switch so saveData can read it back.
            property.setTag(propertyInfo.getKey());
            if (activeRequirements.contains(propertyInfo.getKey())) {
                property.setChecked(true);
            }
            mRequirementsView.addView(property);
        }
    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        // Ignores a repeat of the current position; otherwise it records the new one and moves the
        // highlight to it.
        if (materialTab.getPosition() != mLastSelectedGroupIndex) {
            mLastSelectedGroupIndex = materialTab.getPosition();
            mTabHost.setSelectedNavigationItem(materialTab.getPosition());
        }
    }

    /**
     * Reselecting or leaving a tab needs no action; only onTabSelected tracks the choice.
     */
    @Override
    public void onTabReselected(MaterialTab materialTab) {

    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's position is used directly as the index into the groups map's order.
        mLastSelectedGroupIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
