/*
 * Upgrade prompt screen. The upgrade button hands off to RegistrationActivity with dialog strings
 * and a referrer tag. Either skip link closes this screen and opens FrontActivity. Intent extras
 * can hide the skip links and replace the referrer. Any resume after the first one is treated as
 * the end of the flow and forwards to FrontActivity.
 */
package calvivio.tictactoe;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltavan.clay.activity.ClayActivity;
import com.zaltavan.clay.activity.RegistrationActivity;

public class UpgradeInterstitial extends ClayActivity {
	
	/**
	 * True until the first onResume has run, so later resumes can be told apart from the initial
	 * one.
	 */
	private boolean first_resume = true;
	/**
	 * Default referrer, kept unless the intent carries a "referrer" extra.
	 */
	private String referrer = "upgrade_interstitial";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_interstitial);
		
		Button btnUpgrade = (Button) findViewById(R.id.btn_upgrade);
		btnUpgrade.setOnClickListener(new View.OnClickListener() {
		   
			@Override
		   public void onClick(View v) {
			   // The referrer field is read when the button is clicked, so an override applied
			   // later in onCreate still takes effect.
			   RegistrationActivity.start(UpgradeInterstitial.this, 
					   R.string.upgrade_dialog_title,
					   R.string.upgrade_dialog_subtext,
					   referrer);
		    }
		 });
		
		TextView tvSkip1 = (TextView)findViewById(R.id.tvSkip01);
		tvSkip1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				UpgradeInterstitial.this.finish();
				UpgradeInterstitial.this.startActivity(new Intent(UpgradeInterstitial.this, FrontActivity.class));
			}
		});
		
		TextView tvSkip2 = (TextView)findViewById(R.id.tvSkip02);
		tvSkip2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				UpgradeInterstitial.this.finish();
				UpgradeInterstitial.this.startActivity(new Intent(UpgradeInterstitial.this, FrontActivity.class));
			}
		});

		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			boolean hideSkipButtons = bundle.getBoolean("hideSkipButtons", false);
			if (hideSkipButtons) {
				// The first link is blanked and made inert but keeps its place in the layout,
				// while the second is removed from the layout.
				tvSkip1.setText("");
				tvSkip1.setOnClickListener(null);
				tvSkip2.setVisibility(View.GONE);
			}
			
			String _referrer = bundle.getString("referrer");
			if (_referrer != null) {
				this.referrer = _referrer;
				Log.v("=====", "referrer set to " + this.referrer);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// For example, coming back from RegistrationActivity triggers a second onResume, which
		// moves on to FrontActivity.
		if (!first_resume) {
			finish();
			startActivity(new Intent(UpgradeInterstitial.this, FrontActivity.class));
		}
		first_resume = false;
	}
	
	

}
