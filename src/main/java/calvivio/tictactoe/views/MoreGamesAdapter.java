package calvivio.tictactoe.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import calvivio.tictactoe.R;

/**
 * Shows each MoreGamesItem in the given row layout: its image, title and description.
 */
public class MoreGamesAdapter extends ArrayAdapter<MoreGamesItem> {
						private final int resource;

						/**
						 * The row layout is kept for getView, which inflates it itself.
						 */
						public MoreGamesAdapter(Context context, int _resource, List<MoreGamesItem> items) {
												super(context, _resource, items);
												resource = _resource;
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
												View row = convertView;
												// A recycled row is reused. attachToRoot is false
												// because the list adds the row itself.
												if (row == null) {
																		row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
												}
												// A reused row still holds the previous item's
												// values, so every field is set again each time.
												MoreGamesItem item = getItem(position);
												((TextView) row.findViewById(R.id.tvTitle)).setText(item.title);
												((TextView) row.findViewById(R.id.tvDescription)).setText(item.description);
												((ImageView) row.findViewById(R.id.ivImage)).setImageDrawable(item.image);
												return row;
						}
}
