/*
 * Builds and shows the transfer-list search dialog. It fills the dialog's controls from a
 * PlayerSearchParams object and writes the edited values back into that same object when Go is
 * pressed. Callers use the static createAndShow, which sets params and the update callback before
 * the private createAndShow reads them, so that order matters. The dialog is also its own
 * TextWatcher and clamps the two quality fields as the user types. On Go it dismisses, copies
 * every field and spinner into params, and passes the changed object to
 * PlayerSearchParamsUpdater.call.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.ProspectsAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.kickitout.view.FBSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class TransferlistSearchDialog extends KioDialog implements TextWatcher {
	private BaseKickitoutActivity activity;
	/**
	 * Search state shared with the caller: it is read to prefill the controls and overwritten in
	 * place on Go, and that same instance is handed to the callback.
	 */
	private PlayerSearchParams params;
	private static Function<PlayerSearchParams, Void> callback;
	/**
	 * Called once per Go press with the updated params; it is dereferenced without a null check,
	 * so the factory must supply it.
	 */
	private PlayerSearchParamsUpdater updateCallback;
	
	
	/**
	 * The context is cast to BaseKickitoutActivity, so any other Context throws
	 * ClassCastException; the activity is later used for the adapters, the input method service
	 * and the animated click listeners.
	 */
	public TransferlistSearchDialog(Context context) {
		super(context,DialogTools.DLG_THEME);
		this.activity=(BaseKickitoutActivity) context;
	}

	/**
	 * Must run only after params and updateCallback are set, since most steps below dereference
	 * params.
	 */
	private TransferlistSearchDialog createAndShow() {
		
		setContentView(R.layout.dlg_transferlist_params);

		activity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
		
		final EditText minQEdit=(EditText)findViewById(R.id.qmin);
		final EditText maxQEdit=(EditText)findViewById(R.id.qmax);


		final EditText minAgeEdit=(EditText)findViewById(R.id.agemin);
		final EditText maxAgeEdit=(EditText)findViewById(R.id.agemax);

		findViewById(R.id.price_range).setVisibility(View.VISIBLE);

		final EditText feeMinEdit=(EditText)findViewById(R.id.fee_min);
		final EditText feeMaxEdit=(EditText)findViewById(R.id.fee_max);
		
		
		
		final FBSpinner spinnerPosition = (FBSpinner)findViewById(R.id.spinnerPosition);
		final FBSpinner spinnerSpecialist = (FBSpinner)findViewById(R.id.spinnerSpecialist);
		final FBSpinner spinnerProspects = (FBSpinner)findViewById(R.id.spinnerProspects);
        spinnerPosition.setAdapter(
				new PlayerPositionViewAdapter(
						activity, 
						android.R.layout.simple_spinner_item,
						Settings.PLAYER_POSITIONS.length));
        // The spinner index and the PLAYER_POSITIONS index are the same, so the adapter's item
        // order must follow the array; the Go handler maps the selection back the same way.
        int selIdx = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(params.position);
        spinnerPosition.setSelection(selIdx);
		spinnerSpecialist.setAdapter(
				new ResourceStringsAdapter(activity, 0).setStringIds(Settings.SPECIALIST_STRING_RESIDS));
        // indexOf yields -1 when the stored specialist is not in the list, and the guard then
        // leaves the spinner at its default. The adapter's string ids and SPECIALIST_SEARCHPARAM
        // are read by the same index, so the two lists must stay in the same order.
        selIdx = Settings.SPECIALIST_SEARCHPARAM.indexOf(params.specialist);
        if(selIdx>=0){
        	spinnerSpecialist.setSelection(selIdx);
        }
		spinnerProspects.setAdapter(
				new ProspectsAdapter(activity, android.R.layout.simple_spinner_item));
		// ProspectsAdapter converts the plus-sign count to a spinner position here, and
		// getPlusSigns converts it back on Go.
		spinnerProspects.setSelection(ProspectsAdapter.signsToPos(params.plussigns));

		final ImageButton feetButton = (ImageButton)findViewById(R.id.buttonFeet);
		// cycles: none -> left -> right -> both -> none
		feetButton.setOnClickListener(new AnimatedButtonListener(activity, (View v)->{
			// Only feetButton has this listener, so the id check always passes here.
			if (v.getId() == R.id.buttonFeet) {
				if (params.feet == null)
				{
					feetButton.setImageResource(R.drawable.playerfeet_left);
					params.feet = "LEFT";
				}
				else if ("LEFT".equals(params.feet))
				{
					feetButton.setImageResource(R.drawable.playerfeet_right);
					params.feet = "RIGHT";
				}
				else if ("RIGHT".equals(params.feet))
				{
					feetButton.setImageResource(R.drawable.playerfeet_both);
					params.feet = "BOTH";
				}
				else
				{
					feetButton.setImageResource(R.drawable.empty);
					params.feet = null;
				}
			}
		}));

		// Closing without Go leaves params untouched and never calls updateCallback; any exception
		// from dismiss is swallowed.
		findViewById(R.id.close).setOnClickListener((v)-> {
			try { dismiss(); } catch (Exception e) {}
		});


		final FBSpinner spinnerCountry = (FBSpinner)findViewById(R.id.spinnerCountry);
		CountryImageViewAdapter countryAdapter = new CountryImageViewAdapter(
				activity,
				android.R.layout.simple_spinner_item);
		// An empty first entry stands for no country filter, which puts every real country at
		// position 1 or later.
		List<String> countries = new ArrayList<>();
		countries.add("");
		countries.addAll(Arrays.asList(Settings.COUNTRIES));
		countryAdapter.setCountries(countries.toArray(new String[0]));
		spinnerCountry.setAdapter(countryAdapter);		
		int countryPosition = countryAdapter.getPosition(params.country);
		// Position 0 is the empty entry, so only a real country (index above 0) changes the
		// selection; a result of 0 or below leaves the spinner on its default.
		if(countryPosition>0){
			spinnerCountry.setSelection(countryPosition);
		}



		feetButton.setVisibility(View.VISIBLE);
		
		View goButton = findViewById(R.id.buttonGo);
		goButton.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, ()->{
				dismiss();
				
				// Text fields go through GUITools.parseIntSafe, then the spinners are mapped back
				// by index. The quality fields hold values already clamped to 1..199 by
				// afterTextChanged, while the age and fee fields are taken as typed.
				params.minQ = GUITools.parseIntSafe(minQEdit.getText().toString());
				params.maxQ = GUITools.parseIntSafe(maxQEdit.getText().toString());
				params.minAge = GUITools.parseIntSafe(minAgeEdit.getText().toString());
				params.maxAge = GUITools.parseIntSafe(maxAgeEdit.getText().toString());
				params.minFee = GUITools.parseIntSafe(feeMinEdit.getText().toString());
				params.maxFee = GUITools.parseIntSafe(feeMaxEdit.getText().toString());
				params.country = (String) spinnerCountry.getAdapter().getItem(spinnerCountry.getSelection());
				// no maximum fee given
				if(params.maxFee==0)
					params.maxFee=-1;
				params.position = Settings.PLAYER_POSITIONS[spinnerPosition.getSelection()];
				params.specialist = Settings.SPECIALIST_SEARCHPARAM.get(spinnerSpecialist.getSelection());
				params.plussigns = ((ProspectsAdapter) spinnerProspects.getAdapter())
						.getPlusSigns(spinnerProspects.getSelection());
				// The callback gets the same params instance the factory received, now overwritten
				// with the dialog's values.
				updateCallback.call(params);
			}));

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		minQEdit.setText(Integer.toString(params.minQ));
		minQEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		maxQEdit.setText(Integer.toString(params.maxQ));
		maxQEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		minAgeEdit.setText(Integer.toString(params.minAge));
		minAgeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		maxAgeEdit.setText(Integer.toString(params.maxAge));
		maxAgeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		feeMinEdit.setText(Long.toString(params.minFee));
		feeMinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Reverses the Go handler's fee rule: a max fee of 0 is stored as -1, and any value not
		// above 0 shows as an empty field. For example, -1 gives "" and 5000 gives "5000".
		feeMaxEdit.setText(params.maxFee > 0 ? Long.toString(params.maxFee) : "");
		feeMaxEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Asks the input method to hide any soft keyboard for the dialog window, using the window
		// tokens of the two quality fields.
		imm.hideSoftInputFromWindow(minQEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(maxQEdit.getWindowToken(), 0);

		// Sets the starting icon to match params.feet, using the same mapping as the click cycle;
		// any value other than null, LEFT or RIGHT shows the both-feet icon.
		int resIdFeet = R.drawable.empty;
		if (params.feet == null) resIdFeet = R.drawable.empty;
		else if ("LEFT".equals(params.feet)) resIdFeet = R.drawable.playerfeet_left;
		else if ("RIGHT".equals(params.feet)) resIdFeet = R.drawable.playerfeet_right;
		else resIdFeet = R.drawable.playerfeet_both;		
		feetButton.setImageResource(resIdFeet);

		
		((ImageView)findViewById(R.id.qminminus)).setImageDrawable(new ArrowDrawable('W'));
		((ImageView)findViewById(R.id.qmaxminus)).setImageDrawable(new ArrowDrawable('W'));
		((ImageView)findViewById(R.id.agemaxminus)).setImageDrawable(new ArrowDrawable('W'));
		((ImageView)findViewById(R.id.ageminminus)).setImageDrawable(new ArrowDrawable('W'));
		((ImageView)findViewById(R.id.qminplus)).setImageDrawable(new ArrowDrawable('E'));
		((ImageView)findViewById(R.id.qmaxplus)).setImageDrawable(new ArrowDrawable('E'));
		((ImageView)findViewById(R.id.agemaxplus)).setImageDrawable(new ArrowDrawable('E'));
		((ImageView)findViewById(R.id.ageminplus)).setImageDrawable(new ArrowDrawable('E'));
		
		// Each arrow button gets a PlusMinusButtonListener with a step of -1 or +1 and the field
		// it targets, wrapped in the activity's animated click listener.
		findViewById(R.id.qminminus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(-1, minQEdit)));
		findViewById(R.id.qminplus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(+1, minQEdit)));
		findViewById(R.id.qmaxminus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(-1, maxQEdit)));
		findViewById(R.id.qmaxplus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(+1, maxQEdit)));
		
		findViewById(R.id.agemaxminus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(-1, maxAgeEdit)));
		findViewById(R.id.agemaxplus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(+1, maxAgeEdit)));
		
		findViewById(R.id.ageminminus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(-1, minAgeEdit)));
		findViewById(R.id.ageminplus).setOnClickListener(activity.createAnimatedClickListener(new PlusMinusButtonListener(+1, minAgeEdit)));

		// Only the quality fields are clamped. The watcher is added after the setText calls above,
		// so prefilled values appear unclamped: a stored minQ of 0 shows "0" until the user edits
		// it.
		minQEdit.addTextChangedListener(this); 
		maxQEdit.addTextChangedListener(this);
		
		
		show();
		return this;
	}

	/**
	 * The constructor does not build the UI, so params and updateCallback are assigned here before
	 * the private createAndShow inflates the layout and reads them.
	 */
	public static TransferlistSearchDialog createAndShow(
			BaseKickitoutActivity activity, 
			PlayerSearchParams params, 
			PlayerSearchParamsUpdater updateCallback){
		TransferlistSearchDialog result = new TransferlistSearchDialog(activity);
		result.params = params;
		result.updateCallback = updateCallback;
		return result.createAndShow();
	}

	/**
	 * Clamps a quality value to 1..199: "250" becomes "199", "0" becomes "1", and "007" is
	 * rewritten as "7". Empty or non-numeric text throws NumberFormatException and stays as it is.
	 * Replacing the text fires this method again, but on that pass the text already equals the
	 * clamped value, so the contentEquals check stops the recursion.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		try{
			int value = Integer.parseInt(s.toString());
			if(value>199)value=199;
			if(value<1)value=1; 
			if(!Integer.toString(value).contentEquals(s)) s.replace(0, s.length(), Integer.toString(value)); 
		}catch(NumberFormatException e){} 
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/**
	 * Receives the updated search params after Go is pressed.
	 */
	public static interface PlayerSearchParamsUpdater{
		void call(PlayerSearchParams result);
	}

}
