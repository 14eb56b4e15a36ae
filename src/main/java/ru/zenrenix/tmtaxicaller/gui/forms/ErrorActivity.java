/*
 * Shows an error message passed in the launch intent and lets the user email it to the taxi
 * office. setupControls fills in the text and asks OfficeInfoCache for the office email
 * asynchronously, storing it in mEmail. The send button then builds an email intent from mEmail
 * and the message. ShowError is the entry point that packs the message into the intent.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

public class ErrorActivity extends TaxiCallerActivity {
	private static final String ERROR_MESSAGE_KEY = "ErrorMessage";

	/**
	 * Stays null until the OfficeInfoCache listener reports the office address; the send button
	 * reads whatever value is present when it is clicked.
	 */
	private String mEmail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set only if the activity is not already finishing after the base onCreate.
		if (!isFinishing()) {
			setContentView(R.layout.activity_error);

			// Requires extras with ERROR_MESSAGE_KEY, as ShowError provides; a launch without
			// extras would make getExtras return null.
			String errorMessage = getIntent().getExtras().getString(ERROR_MESSAGE_KEY);

			setupControls(errorMessage);
		}
	}

	private void setupControls(String errorMessage) {
		TextView errorInfo = (TextView) findViewById(R.id.errorInfo);
		errorInfo.setText(getString(R.string.errorInfo, errorMessage));

		OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
		infoProvider.get(false, new ApiWrapper.OfficeInfoListener() {
			@Override
			public void onResult(String name, String phone, String site,
								 String email, String description, String rates, Bitmap icon) {
				mEmail = email;
			}
		});

		ButtonRectangle sendButton = (ButtonRectangle) findViewById(R.id.sendButton);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.apiErrorSubject));
				intent.putExtra(Intent.EXTRA_TEXT, errorMessage);

				// The message/rfc822 type limits the chooser to apps that handle email.
				intent.setType("message/rfc822");

				try {
					startActivity(intent);
					// The screen closes only after an email app was started; if none is found, a
					// message is shown and the screen stays open.
					finish();
				} catch (ActivityNotFoundException e) {
					MessageProvider.showMessage(ErrorActivity.this, R.string.errorNoEmailClientFound);
				}
			}
		});
	}

	public static void ShowError(Context context, String errorMessage) {
		Intent intent = new Intent(context, ErrorActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(ERROR_MESSAGE_KEY, errorMessage);
		intent.putExtras(bundle);
		// FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
		// Activity, which Android otherwise refuses.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}
}
