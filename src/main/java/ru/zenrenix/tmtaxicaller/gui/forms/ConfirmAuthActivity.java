/*
 * Handles the confirmation-code step of authorization. handleCommit rejects blank input, otherwise
 * finishAuthorization sends the code through ApiWrapper.finishAuth. On success it calls
 * afterSuccessAuth with the DO_LOGIN flag read from the intent. On the invalid-code error it shows
 * InvalidCodeDialog on the UI thread. requestNewCode restarts authorization and clears the field
 * once a new code is requested. Back, with the drawer closed, asks for confirmation before
 * leaving.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class ConfirmAuthActivity extends TaxiCallerActivity {

    private ClearableAutoCompleteTextView mCodeEdit;

    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!isFinishing()) {

            // Makes sure the taxi service is set up before any ApiWrapper call made from this
            // screen.
            ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());
            setContentView(R.layout.activity_confirm_auth);
            // Defaults to false when the intent carries no DO_LOGIN extra.
            isLogin = getIntent().getBooleanExtra(ActivityUtils.DO_LOGIN, false);
            setupControls();
        }
    }

    private void setupControls() {

        mCodeEdit = (ClearableAutoCompleteTextView) findViewById(R.id.codeEdit);
    }

    @Override
    protected int getIgnoredMenuItemId() {

        return R.string.menuEditProfile;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {

        return false;
    }

    public void finishAuthorization() {

        ApiWrapper.finishAuth(this, mCodeEdit.getText().toString(), new ApiWrapper.FinishAuthListener() {
            @Override
            public void onBeforeUpdateToken() {

            }

            @Override
            public void onSuccess() {

                afterSuccessAuth(isLogin);
            }

            @Override
            public boolean onError(int errorCode) {

                // 102: the entered confirmation code is invalid
                if (errorCode == ApiConst.INVALID_AUTH_CODE) {
                    ConfirmAuthActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ConfirmAuthActivity.this.showDialog(new InvalidCodeDialog(ConfirmAuthActivity.this));
                        }
                    });
                }

                // True is returned for every error code, including those not handled above.
                return true;
            }
        });
    }

    private void handleBackButton() {
        SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel onConfirmDialog = new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
            @Override
            public void onConfirm(DialogFragment fragment) {
                // The dialog is dismissed before the activity finishes.
                ConfirmAuthActivity.this.dismissDialog();
                ConfirmAuthActivity.this.finish();
            }
        };
        SimpleConfirmationDialog.show(ConfirmAuthActivity.this, onConfirmDialog, R.string.confirmLossProfileData);
    }

    public void handleCommit(View view) {

        // Whitespace-only input counts as empty. The trim applies only to this check;
        // finishAuthorization sends the text untrimmed.
        if(mCodeEdit.getEditableText().toString().trim().length() > 0)
    {
        finishAuthorization();
    }
    else{

        showDialog(new WarningDialog(R.string.codeIsNotPresent, this));
    }

    }


    @Override
    public void onBackPressed() {

        // With the drawer open, back goes to the base handling. Otherwise leaving needs
        // confirmation that profile data will be lost.
        if (isNavigationDrawerOpened()) {

            super.onBackPressed();

        } else {
            handleBackButton();
        }
    }

    public void requestNewCode() {
        ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {
            @Override
            public void onTooOftenSmsQuery() {

            }

            @Override
            public boolean onSuccess() {
                // The old code is cleared so it is not submitted against the newly requested code.
                ViewUtils.setViewText(ConfirmAuthActivity.this, mCodeEdit, "");
                MessageProvider.showMessage(ConfirmAuthActivity.this, R.string.codeRequestedSuccessfully);
                return true;
            }
        });
    }

}
