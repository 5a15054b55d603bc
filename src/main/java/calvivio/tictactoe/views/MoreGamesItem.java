/*
 * Plain holder for one row of the more-games list: title, description, market URI and image, all
 * public and set only by the constructor; callers may pass null for any of them.
 */
package calvivio.tictactoe.views;

import android.graphics.drawable.Drawable;

public class MoreGamesItem {
						public String title = null;
						public String description = null;
						public String market_uri = null;
						public Drawable image = null;
						
						public MoreGamesItem(String _title, String _description, String _market_uri, Drawable _image) {

												title = _title;
												description = _description;
												market_uri = _market_uri;
												image = _image;
						}
}
