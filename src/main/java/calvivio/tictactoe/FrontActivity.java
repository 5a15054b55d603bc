package calvivio.tictactoe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The front menu: each entry opens its screen, and the engagement bar shows the user's zaltaVan
 * counts.
 */
public class FrontActivity extends FlockClayActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.front);
		setEngagementBarLayout(R.id.engagement_bar);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.btn_upgrade).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button2:
			startActivity(new Intent(this, MoreGamesActivity.class));
			break;
		case R.id.button3:
			startActivity(new Intent(this, options.class));
			break;
		case R.id.btn_upgrade:
			startActivity(new Intent(this, UpgradeInterstitial.class));
			break;
		}
	}
}
