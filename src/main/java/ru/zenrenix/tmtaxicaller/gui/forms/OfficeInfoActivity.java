/*
 * Shows the contact details of a taxi office. They are parsed from a JSON string passed in the
 * "data" extra, or loaded from OfficeInfoCache when that extra is empty. Both sources fill the
 * same text views through setViewText, which hides any view whose text is empty. Click handlers
 * are then attached to dial the phone, open the site in a browser or compose an email. With a
 * "data" extra present, the navigation drawer is disabled and no customization is required before
 * start.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

public class OfficeInfoActivity extends TaxiCallerActivity {
	private TextView mNameText;
	private TextView mPhoneText;
	private TextView mSiteText;
	private TextView mEmailText;
	private TextView mDescriptionText;
	private ImageView mIcon;
	/**
	 * Raw JSON from the "data" extra. An empty or null value selects the cached office info
	 * instead.
	 */
	private String mData;
	
	//<Activity>
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		if(!isFinishing()) {
			mData = getIntent().getStringExtra("data"); //NON-NLS
			setContentView(R.layout.activity_taxi_info);
			setupControls();
		}	
	}
	//</Activity>
	
	//<TaxiCallerActivity>	
	@Override
	protected boolean isNavigationDrawerEnabled() {
		// The drawer is enabled only for the default office screen, not for an office passed in
		// from a list.
		return StringUtils.isEmpty(mData);
	}

	@Override
	protected boolean needCustomizationForStart() {
		// сведения о службе из списка служб показываются и до загрузки её настроек
		return StringUtils.isEmpty(getIntent().getStringExtra("data"));
	}
	//</TaxiCallerActivity>
	
	private void setupControls() {
		mNameText = (TextView)findViewById(R.id.nameText);
		mPhoneText = (TextView)findViewById(R.id.phoneText);
		mSiteText = (TextView)findViewById(R.id.siteText);		
		mEmailText = (TextView)findViewById(R.id.emailText);
		mDescriptionText = (TextView)findViewById(R.id.descriptionText);
		mIcon = (ImageView)findViewById(R.id.taxiIcon);
		
		if(StringUtils.isEmpty(mData)) {
			loadDefaultData();
		} else {
			loadCustomData();
		}
	}
	
	private void loadCustomData() {
		try {
			// Expects the keys name, phone, url, email, descr and key. A missing key throws
			// JSONException, which stops filling the remaining views, but handlers are still
			// attached afterwards.
			JSONObject data = new JSONObject(mData);
			// Two-character backslash-n sequences in the name are turned into real line breaks.
			setViewText(mNameText, data.getString("name").replace("\\n", "\n")); //NON-NLS
	        setViewText(mPhoneText, data.getString("phone")); //NON-NLS
	        setViewText(mSiteText, data.getString("url")); //NON-NLS
	        setViewText(mEmailText, data.getString("email")); //NON-NLS
	        setViewText(mDescriptionText, data.getString("descr")); //NON-NLS
			String key = data.getString("key"); //NON-NLS
	        // The "key" value looks up a bitmap through ListActivity; if none is found, the icon
	        // view is left unchanged.
	        Bitmap icon = ListActivity.getBitmap(key);
	        if(icon != null) {
	        	mIcon.setImageBitmap(icon);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        setupHandlers();
	}
	
	private void loadDefaultData() {
		OfficeInfoCache provider = OfficeInfoCache.instance(this);
		provider.get(false, new ApiWrapper.OfficeInfoListener() {				
			@Override
			public void onResult(String name, String phone, String site, String email, String description, String rates, Bitmap icon) {
				setViewText(mNameText, name.replace("\\n", "\n")); //NON-NLS
				setViewText(mPhoneText, phone);
				setViewText(mSiteText, site);
				setViewText(mEmailText, email);
				setViewText(mDescriptionText, description);
		        if(icon != null) {
		        	mIcon.setImageBitmap(icon);
		        }
		        // Handlers are attached only once the cache has delivered its data.
		        setupHandlers();
			}
		});
	}
	
	private void setViewText(TextView view, String text) {
		view.setText(text);
		// Empty or null text hides the view, so a missing contact leaves no blank clickable row.
		ViewUtils.setViewVisible(view, !StringUtils.isEmpty(text));
	}
	
	protected void setupHandlers() {
		mPhoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dials whatever text the phone view currently shows.
				ActivityUtils.call(OfficeInfoActivity.this, mPhoneText.getText());
			}
		});
        
        mSiteText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				String site = mSiteText.getText().toString();
				if(!site.startsWith("http")) { //NON-NLS
					site = "http://" + site; //NON-NLS
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(site));
				try {
					startActivity(browserIntent);
				} catch(ActivityNotFoundException ex) {
					// No installed app can open the link, so an error naming the site is shown
					// instead.
					MessageProvider.showMessage(OfficeInfoActivity.this, R.string.errorNoBrowserFound, site);
				}
			}
		});
        
        mEmailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// EXTRA_EMAIL takes an array of recipients. The message/rfc822 type limits the
				// chooser to apps that handle email.
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mEmailText.getText().toString()});
				emailIntent.setType("message/rfc822"); //NON-NLS
				try {
				    startActivity(emailIntent);
				} catch(ActivityNotFoundException e) {
					MessageProvider.showMessage(OfficeInfoActivity.this, R.string.errorNoEmailClientFound);
				}
			}
		});
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuAboutOffice;
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}
}
