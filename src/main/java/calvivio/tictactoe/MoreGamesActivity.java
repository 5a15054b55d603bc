/*
 * Shows a list of other games. onCreate loads the layout, fills a list with two fixed entries and
 * wraps it in an adapter bound to the list view. A tap on an entry only logs that entry's title.
 */
package calvivio.tictactoe;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltavan.clay.activity.ClayActivity;

import java.util.ArrayList;

import calvivio.tictactoe.views.MoreGamesAdapter;
import calvivio.tictactoe.views.MoreGamesItem;

public class MoreGamesActivity extends ClayActivity {

	
	/**
	 * The same list instance is handed to the adapter, so the adapter reads entries from it.
	 */
	ArrayList<MoreGamesItem> games = null;
	MoreGamesAdapter moreGamesAdapter = null;
	
	 @Override
     public void onCreate(final Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             setContentView(R.layout.more_games);
             games = new ArrayList<MoreGamesItem>();
     				
             games.add(new MoreGamesItem("SampleNetwork", "The best place to meet more people", null, null));
             games.add(new MoreGamesItem("SampleNetwork2", "The best place to meet more people2", null, null));
             
             moreGamesAdapter = new MoreGamesAdapter(this, R.layout.more_games_item, games);
             ListView lstMoreGames = (ListView)findViewById(R.id.lstMoreGames);
             lstMoreGames.setAdapter(moreGamesAdapter);
             lstMoreGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     				@Override
     				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     					// The entry is fetched through the adapter by position, so it is the row
     					// the user actually tapped.
     					MoreGamesItem item = moreGamesAdapter.getItem(position);
     					Log.v("MoreGamesActivity", "clicked on " + item.title);
     				}
     				});
     }
     
}
