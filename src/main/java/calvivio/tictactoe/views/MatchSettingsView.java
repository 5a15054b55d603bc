/*
 * Builds the content view for the match settings dialog. It inflates the layout, prefills the name
 * field and sets up three spinners for own gender, age and opponent gender. Each spinner's default
 * is given as a list position. The caller receives the inflated view and reads the chosen values
 * from its widgets.
 */
package calvivio.tictactoe.views;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import calvivio.tictactoe.R;

public class MatchSettingsView {

	/**
	 * The default ints are spinner positions, not values. For example, defaultAge 20 selects age
	 * 25, and defaultGender 1 selects girl.
	 */
	public static View build(Context context, String defaultUsername, int defaultGender, int defaultAge, int defaultOppGender) {
		// Inflated without a parent, so the caller decides where the view is attached.
		View ll = LinearLayout.inflate(context, R.layout.dialog_matchsettings, null);
		
		
		EditText etName = (EditText) ll.findViewById(R.id.etName);
		etName.setText(defaultUsername);
		
		Spinner spGender = (Spinner) ll.findViewById(R.id.spGender);
		// Position 0 is guy, 1 is girl.
		String[] genderLabels = new String[] { context.getString(R.string.guy),
				context.getString(R.string.girl) };
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, genderLabels);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spGender.setAdapter(genderAdapter);
		spGender.setSelection(defaultGender);
		

		// ages 5 through 91
		Spinner spAge = (Spinner) ll.findViewById(R.id.spAge);
		String[] ageLabels = new String[87];
		// Each label is its index plus 5, so index 0 shows 5 and index 86 shows 91.
		for (int i = 0; i < 87; i++) {
			ageLabels[i] = String.valueOf(i + 5);
		}
		ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, ageLabels);
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAge.setAdapter(ageAdapter);
		spAge.setSelection(defaultAge);

		Spinner spOppGender = (Spinner) ll.findViewById(R.id.spOpponentGender);
		// Position 0 means both, 1 guys only, 2 girls only.
		String[] opponentGenderLabels = new String[] { 
				context.getString(R.string.guys_and_girls),
				context.getString(R.string.guys),
				context.getString(R.string.girls) };
		ArrayAdapter<String> opponentGenderAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, opponentGenderLabels);
		opponentGenderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spOppGender.setAdapter(opponentGenderAdapter);
		spOppGender.setSelection(defaultOppGender);

		return ll;
	}

}
