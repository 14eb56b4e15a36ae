/*
 * Lets the user edit the entrance, apartment and comment for a pickup address and returns them to
 * the caller. Starting values and the address text come from intent extras. Each field is hidden
 * when Customization turns it off, and on continue all three values are sent back with RESULT_OK.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class FromAddressDetailsActivity extends TaxiCallerActivity {
    private String mSource;
    private String mEntrance;
    private String mApartment;
    private String mComment;

    private InstantAutoComplete mEntranceEdit;
    private InstantAutoComplete mApartmentEdit;
    private InstantAutoComplete mCommentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity during onCreate; in that case no
        // layout is set and no data is read.
        if (!isFinishing()) {
            setContentView(R.layout.activity_from_address_details);
            readData();
            initControls();
        }
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuCreateNewOrder;
    }

    private void initControls() {
        mEntranceEdit = (InstantAutoComplete) findViewById(R.id.entranceEdit);
        // Each field is filled from its extra before its visibility is set, so a hidden field
        // still keeps its preset text.
        ViewUtils.setViewText(this, mEntranceEdit, mEntrance);
        ViewUtils.setViewVisible(mEntranceEdit, Customization.canUseEntrance());
        mApartmentEdit = (InstantAutoComplete) findViewById(R.id.apartmentEdit);
        ViewUtils.setViewText(this, mApartmentEdit, mApartment);
        ViewUtils.setViewVisible(mApartmentEdit, Customization.canUseApartment());
        mCommentEdit = (InstantAutoComplete) findViewById(R.id.commentEdit);
        ViewUtils.setViewText(this, mCommentEdit, mComment);
        ViewUtils.setViewVisible(mCommentEdit, Customization.canUseOrderComment());
        final TextView sourceText = (TextView) findViewById(R.id.addressHint);
        sourceText.setText(mSource);
    }

    private void readData() {
        final Intent intent = getIntent();
        mSource = intent.getStringExtra(ActivityUtils.SOURCE_PARAM);
        mEntrance = intent.getStringExtra(ActivityUtils.ENTRANCE_PARAM);
        mApartment = intent.getStringExtra(ActivityUtils.APARTMENT_PARAM);
        mComment = intent.getStringExtra(ActivityUtils.COMMENT_PARAM);
    }

    public void handleContunueWithAddress(View sender) {
        setData();
        returnData();
    }

    /**
     * The text of hidden fields is read as well, so preset values pass back unchanged when the
     * user cannot see them.
     */
    private void setData() {
        mEntrance = mEntranceEdit.getEditableText().toString();
        mApartment = mApartmentEdit.getEditableText().toString();
        mComment = mCommentEdit.getEditableText().toString();
    }

    private void returnData() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden before the result is set and the activity finishes.
        imm.hideSoftInputFromWindow(mEntranceEdit.getApplicationWindowToken(), 0);
        final Intent returnIntent = new Intent();
        // Only the three edited values are returned; the source address is not.
        returnIntent.putExtra(ActivityUtils.ENTRANCE_PARAM, mEntrance);
        returnIntent.putExtra(ActivityUtils.APARTMENT_PARAM, mApartment);
        returnIntent.putExtra(ActivityUtils.COMMENT_PARAM, mComment);
        setResult(RESULT_OK,returnIntent);

        finish();
    }
}
