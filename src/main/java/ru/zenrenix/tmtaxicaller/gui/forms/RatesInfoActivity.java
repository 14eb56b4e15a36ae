/*
 * Shows the office's rates text, read through OfficeInfoCache, on a screen that is built only when
 * the activity is not already finishing.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

public class RatesInfoActivity extends TaxiCallerActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the base onCreate has begun finishing the activity, no layout is set up.
		if (!isFinishing()) {
		
			setContentView(R.layout.activity_rates_info);
			
			setupInfo();
		}
	}	
	
	private void setupInfo() {
        final TextView ratesInfo = (TextView)findViewById(R.id.ratesInfo);

        OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);

        // Of all the fields the callback returns, only the rates text is shown.
        infoProvider.get(false, new ApiWrapper.OfficeInfoListener() {
            @Override
            public void onResult(String name, String phone, String site, String email, String infoText, String rates, Bitmap logo) {
                ratesInfo.setText(rates);
            }
        });
    }
	
	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuViewRates;
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}
}
