package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.DressBottomViewAdapter;
import de.elvevio.android.kickitout.adapter.DressTopViewAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.game.DummyInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers that build and show the game's dialogs and toasts on the given activity; they
 * create views, so they must run on the UI thread.
 */
public class DialogTools {
	/**
	 * Every dialog here reads this theme when it is constructed, so a change affects only dialogs
	 * built afterwards.
	 */
	public static int DLG_THEME;
	public static Random rnd = new Random();
	private static MediaPlayer mediaPlayer;
	
	public static void showStartScenarioDialog(final BaseKickitoutActivity base, final Scenario scenario, boolean enableStart, boolean hideParams) {
		final KioDialog dialog = new KioDialog(base, DLG_THEME);
		dialog.setContentView(R.layout.dlg_start_scenario);
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_lambda$showStartScenarioDialog$24(dialog, v);
			}

		});
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		
		if(hideParams) {
			dialog.findViewById(R.id.startForm).setVisibility(View.GONE);
		}
		
		
	
		((ImageView)dialog.findViewById(R.id.scenarioImage)).setImageResource(scenario.getBgResId());
		((TextView)dialog.findViewById(R.id.title)).setText(scenario.getStrResId());
		((TextView)dialog.findViewById(R.id.scenarioDescr)).setText(base.getString("scenario_"+scenario.getId()+"_descr") 
				+ " \u00b7 Highscore: "+base.getScenarioScore(scenario.getId()));

		
		if(!scenario.allowsColorsChoice()) {
			// INVISIBLE keeps the space of the hidden controls so the layout does not shift,
			// whereas hideParams above removes the start form with GONE.
			dialog.findViewById(R.id.ChooseColors).setVisibility(View.INVISIBLE);
		} else {
			SmallFBSpinner s1 = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorTop);
			s1.setAdapter(new DressTopViewAdapter(base, android.R.layout.simple_spinner_item));
			// nextInt needs a positive bound, so an empty adapter throws here; otherwise a random
			// index from 0 to count-1 is preselected.
			s1.setSelection(rnd.nextInt(s1.getCount()));
			SmallFBSpinner s2 = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorBottom);
			s2.setAdapter(new DressBottomViewAdapter(base, android.R.layout.simple_spinner_item));
			s2.setSelection(rnd.nextInt(s2.getCount()));
		}

		SmallFBSpinner sc = (SmallFBSpinner) dialog.findViewById(R.id.spinnerCountry);
		CountryImageViewAdapter ca = new CountryImageViewAdapter(base,android.R.layout.simple_spinner_item);
		ca.setCountries(Settings.TEAM_REGISTRATION_COUNTRIES);
		sc.setAdapter(ca);
		
		// find out the users country and pre-select it in country spinner 
		String country = base.getResources().getConfiguration().locale.getCountry().toLowerCase(); // returns e.g. "DE" for locale "de_DE"
		// indexOf uses equals, so the lower-cased locale country must match a list entry exactly;
		// no match gives -1 and the spinner keeps its default selection.
		int index = Arrays.asList(ca.getCountries()).indexOf(country);	
		if(index >= 0)
			sc.setSelection(index);
		
		
		if(!scenario.allowsCountryChoice()) {
			dialog.findViewById(R.id.TextViewCountry).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.spinnerCountry).setVisibility(View.INVISIBLE);
		}
		
		if(!scenario.allowsStartConditionsChoice()) {
			dialog.findViewById(R.id.TextViewDifficulty).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.spinnerDifficulty).setVisibility(View.INVISIBLE);
		} else {
			SmallFBSpinner sd = (SmallFBSpinner) dialog.findViewById(R.id.spinnerDifficulty);
			ResourceStringsAdapter ra = new ResourceStringsAdapter(base,0);
			ra.setStringIds(new int[] {R.string.easy, R.string.intermediate, R.string.hard});
			sd.setAdapter(ra);
		}

		final Button b = (Button) dialog.findViewById(R.id.ButtonStart);
		b.setEnabled(enableStart);
		if(!enableStart) {
			String scenario_levels[] = base.getResources().getStringArray(R.array.scenario_levels);
			// Levels index into scenario_levels; only the last level (level equal to length-1)
			// puts that array entry on the locked button, every lower level shows the
			// finish-easier hint instead.
			if(scenario.getLevel() == scenario_levels.length-1) {
				b.setText(scenario_levels[scenario_levels.length-1]);
			} else {
				// tell user to finish easier scenario before
				dialog.findViewById(R.id.finishEasierScenarioBeforeHint).setVisibility(View.VISIBLE);
			}
		}
		
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_lambda$showStartScenarioDialog$25(dialog, base, b, scenario, v);
			}

		});

		dialog.show();
	}
	
	public static void showSuccessDialog(final BaseKickitoutActivity base, String message, int imageResId) {
		final KioDialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_success);
        View root = dialog.findViewById(R.id.layout_root);
        root.startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        
        ImageView iv_medal = (ImageView)root.findViewById(R.id.image);
        iv_medal.setImageResource(imageResId);
	    iv_medal.startAnimation(AnimationUtils.loadAnimation(base, R.anim.scale_up));
	    
        ((TextView)root.findViewById(R.id.text)).setText(Html.fromHtml(message));
        
        ParticleView pv = (ParticleView)root.findViewById(R.id.particles);        
        // ORing with 0xff000000 forces the alpha byte to opaque, so 0x336699 becomes 0xff336699;
        // without it a value with zero alpha would draw fully transparent.
        pv.setColor1(new RGB(base.getTeam().get("color1")).toInt()|0xff000000);
        pv.setColor2(new RGB(base.getTeam().get("color2")).toInt()|0xff000000);
        pv.fireworks();
        
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, base.getAssets());
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during progress searchDialog: "+ex.getLocalizedMessage());
				}
			}
		});

		if(base.withSound()) {
			mediaPlayer = MediaPlayer.create(base, R.raw.success);
			mediaPlayer.start();
		}
        dialog.show();
	}
	
	/**
	 * packContent is a comma-separated list of type;item;amount entries, shown as one row per
	 * distinct type and item.
	 */
	public static void showSurprisePackContent(final BaseKickitoutActivity base, String packContent) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
		dialog.setContentView(R.layout.dlg_surprise_pack_content);
		
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(',');
		sp.setString(packContent);
		Map<String, Integer> dummyEntities = new HashMap<String, Integer>();
		while(sp.hasNext()) {
			String next = sp.next();
			// Empty entries, as from a trailing or doubled comma, are skipped.
			if(TextUtils.isEmpty(next))
				continue;
			String[] fragments = next.split(";");
			
			// Each entry must be type;item;amount: fewer than three fields or a non-numeric amount
			// throws out of this method before any dialog is shown.
			String type = fragments[0];
			String contentItem = fragments[1];
			int amount = Integer.parseInt(fragments[2]);
			
			// Repeated type and item pairs are summed, so "a;x;2,a;x;3" gives one row for key
			// "a_x" with 5.
			if(dummyEntities.containsKey(type+"_"+contentItem)) {
				dummyEntities.put(type+"_"+contentItem, dummyEntities.get(type+"_"+contentItem)+amount);
			} else {
				dummyEntities.put(type+"_"+contentItem, amount);
			}
			
		}
		LinearLayout linearListView = (LinearLayout)dialog.findViewById(R.id.pack_content_list);

		// HashMap iteration order is unspecified, so rows do not follow the order in packContent.
		for(String key : dummyEntities.keySet()) {
			// The key is cut at every underscore, so only the first two pieces reach createDummy
			// and a type or item containing an underscore is split apart; an empty item leaves a
			// one-piece split and is passed as an empty string.
			String[] keyFrag = key.split("_");
			int num = dummyEntities.get(key);
			InventoryEntity entity = DummyInventory.createDummy(keyFrag[0], keyFrag.length > 1 ? keyFrag[1] : "", num);
	        InventoryEntityViewProvider provider = new InventoryEntityViewProvider(base, entity, 
	        		R.layout.inventoryrow, 0, 0L, null);
	        View view = provider.createView(base.getLayoutInflater());
	        view.findViewById(R.id.info).setVisibility(View.GONE);
	        linearListView.addView(view);
		}
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_lambda$showSurprisePackContent$27(dialog, v);
			}

		});

		dialog.show();
		ParticleView pv = (ParticleView)dialog.findViewById(R.id.particles);        
        pv.setColor1(new RGB(base.getTeam().get("color1")).toInt()|0xff000000);
        pv.setColor2(new RGB(base.getTeam().get("color2")).toInt()|0xff000000);
        pv.confetti();
        pv.setStartVY(-100);
	}
	
	
	public static void showSurveyInvitation(final BaseKickitoutActivity base) {
		
		// null as the no-listener is allowed; declining just closes the dialog.
		showYesNoDialog(base, "Bitte nimm an einer kleinen Umfrage teil und bewerte das Spiel, um uns bei der Weiterentwicklung zu helfen! Vielen Dank im Voraus!"
				,  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				base.showUrl("https://kwiksurveys.com/s/dKAUPSnn");
				
			}
		}, null);
		
	}
	
	/**
	 * ns is a comma-separated list of names; tapping one hands it to listener and closes the
	 * dialog.
	 */
	public static void showTeamnameSuggestions(final BaseKickitoutActivity base, String ns,final OnStringChangeListener listener) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
		dialog.setContentView(R.layout.dlg_teamnamesuggestions);
		final View root = dialog.findViewById(R.id.layout_root);
		root.startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));

        root.findViewById(R.id.back).setOnClickListener(base.createAnimatedClickListener(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
			}
		}));
        ViewGroup sug = (ViewGroup)root.findViewById(R.id.suggestions);
        
        TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(',');
        sp.setString(ns);
        // The post-increment compares before adding, so i values 0 through 6 pass and the check
        // with i at 7 stops the loop; hasNext is tested first, so an exhausted list never bumps i.
        int i = 0;
        // at most seven suggestions are shown
        while(sp.hasNext() && i++<=6) {
        	final String s = sp.next();
        	TextView tvs = new TextView(dialog.getContext());
        	GUITools.setTypefaceRegular(tvs, base.getAssets());
        	tvs.setText(s);
        	tvs.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
        	tvs.setOnClickListener(base.createAnimatedClickListener(new Runnable() {
				public void run() {
					listener.onChangeString(s);
					dialog.dismiss();
				}
			}));
        	sug.addView(tvs);
        }
        // A failed show, for example when the activity's window is gone, is swallowed and the
        // method returns without a dialog.
        try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public static void showTransferResultToast(final BaseKickitoutActivity b, final String result) {

		try {

			// icon toast
			View view = b.getLayoutInflater().inflate(R.layout.toast_info, null);
			GUITools.setTypefaceByTag(view);
			TextView tv = ((TextView) view.findViewById(R.id.text));

			String text = "";
			// Switching on a null result throws, which the catch below turns into a log line and
			// no toast; level_too_low shows the toast with empty text, and any unlisted code gets
			// the generic error.
			switch(result) {
			case "level_too_low":
				break;
			case "not_enough_icu":
				text = b.getString(R.string.warn_transfer_not_enough_icu);
				break;
			case "transfer_error":
				text = b.getString(R.string.warn_transfer_unknown_error);
				break;
			case "already_bought":
				text = b.getString(R.string.warn_transfer_failed_already_bought);
				break;
			case "success":
				text = b.getString(R.string.transfer_success);
				break;
			case "recently_sold":
				text = b.getString(R.string.warn_transfer_failed_recently_sold);
				break;
			case "not_on_transferlist":
				text = b.getString(R.string.warn_transfer_failed_not_on_list);
				break;
			case "transfer_fee_mismatch":
				text = b.getString(R.string.warn_transfer_failed_different_price);
				break;
			default:
				text = b.getString(R.string.warn_transfer_unknown_error);
			break;
			}


			tv.setText(text);

			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.menuicon_transferlist_glow);

			Toast toast = new Toast(b);

			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);

			toast.setView(view);
			toast.show();

		} catch (Exception ex) {
			Log.w("KiO", "could not show icon toast because of exception "
					+ ex.getMessage());
		}
	}
	public static void showTrophyDialog(final BaseKickitoutActivity base, int headerResId, String header, final Drawable d, final long celebrationEnds) {
		String[] topListTypes = Settings.TOP_LIST_TYPES;
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_cupwinner);
        dialog.setCanceledOnTouchOutside(true);
        
        ParticleView pv = (ParticleView)dialog.findViewById(R.id.particles);        
        pv.setColor1(new RGB(base.getTeam().get("color1")).toInt()|0xff000000);
        pv.setColor2(new RGB(base.getTeam().get("color2")).toInt()|0xff000000);
        pv.confetti();

        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, base.getAssets());
        // A positive resource id wins; zero or less falls back to the header string.
        if(headerResId>0)
        	tv.setText(base.getString(headerResId));
        else
        	tv.setText(header);
        
        ((ImageView) dialog.findViewById(R.id.cup)).setImageDrawable(d);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);

        btn.setOnClickListener(base.createAnimatedClickListener(new Runnable() {
            public void run()
            {
                try
                {
                    dialog.dismiss();
                } catch (Exception ex)
                {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + ex
                            .getLocalizedMessage());
                }
            }
        }));

        try {
			dialog.show();
		} catch (Exception e) {
			return;
		}
        
        
	}
	
	public static void showTutorialDialog(final BaseKickitoutActivity base, int textId) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        // $n is replaced before Html.fromHtml, so markup characters in the team name are parsed as
        // HTML too.
        tv.setText(Html.fromHtml(base.getResources().getString(textId).replace("$n", base.getTeam().getName())));
        GUITools.setTypefaceRegular(tv, base.getAssets());
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, base.getAssets());
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
                try {
                    dialog.dismiss();
                    // Tutorial progress is only advanced when dismiss returns normally; an
                    // exception skips it and is logged.
                    base.getTutorialManager().doTutorialProgress();
				} catch (Exception ex) {
					 Log.w("DialogTools","Exception during progress tutorialDialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public static void showWarning(final Context base, String text) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_warn);
        dialog.setCanceledOnTouchOutside(true);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, base.getAssets());
        tv.setText(text);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, base.getAssets());
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during warning Dialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public static void showWarningExt(final BaseKickitoutActivity a, String text, String buttonText, final Class<? extends BaseKickitoutActivity> clazz) {
		final Dialog dialog = new KioDialog(a, DLG_THEME);
        dialog.setContentView(R.layout.dlg_warn);
        dialog.setCanceledOnTouchOutside(true);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, a.getAssets());
        tv.setText(text);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_in));
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        btn.setText(buttonText);
        GUITools.setTypeface(btn, a.getAssets());

        btn.setOnClickListener(a.createAnimatedClickListener(new Runnable() {
			public void run()
			{
				try {
					Intent myIntent;
					myIntent = new Intent(a, clazz);
					// The activity is started before dismiss, so if starting fails the dialog
					// stays open.
					a.startActivity(myIntent);
					dialog.dismiss();
				    
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during warning Dialog: "+ex.getLocalizedMessage());
				}
			}
		}));
		
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public static void showYesNoDialog(final Activity base, String text, final View.OnClickListener oc, final View.OnClickListener onoc) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_yes_no);
        dialog.setCanceledOnTouchOutside(true);
        
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, base.getAssets());

        tv.setText(Html.fromHtml(text));

        Button tvButtonY = (Button) dialog.findViewById(R.id.ButtonY);
        GUITools.setTypeface(tvButtonY, base.getAssets());
		tvButtonY.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				// Only the no-listener is null-checked, so oc must not be null; it runs before
				// dismiss, so an exception from it leaves the dialog open.
				oc.onClick(v);
                try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during Dialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
		Button tvButtonN = (Button) dialog.findViewById(R.id.ButtonN);
        GUITools.setTypeface(tvButtonN, base.getAssets());
		tvButtonN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				if(onoc != null)
					onoc.onClick(v);
                try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during Dialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
		// Unlike the other dialogs here, show() is not wrapped, so a failure reaches the caller.
		dialog.show();
	}
	
	/**
	 * Click listener for a popup icon that, after a short delay, opens webUrl in a browser or
	 * starts clazz.
	 */
	public static class PopupIconClickListener implements View.OnClickListener {
		private Dialog dialog;
		private Handler handler;
		private Context context;
		private String webUrl="";
		private boolean blocked = false;
		private BaseKickitoutActivity activity;
		private Class<?> clazz;
		public PopupIconClickListener(Dialog dialog,Handler handler,BaseKickitoutActivity a,Class<?> clazz) {
			this.clazz = clazz;
			this.dialog = dialog;
			this.handler = handler;
			this.activity=a;
			// Without a dialog the activity serves as context for the button animation and for
			// starting activities.
			if(dialog == null)
				context = activity;
			else
				context = dialog.getContext();
		}
		@Override
		public void onClick(View v) {
			// Further taps are ignored until the second posted runnable clears the flag one second
			// later, whether or not the first one opened anything.
			if(blocked)
				return;
			
			blocked = true;
			GUITools.playButtonAnim(context, v);
			handler.postDelayed(new Runnable() {
				public void run() {
					// The availability check runs first; when it fails, the dialog is left open
					// and neither the URL nor clazz is opened.
					if(!isMenuItemAvailable(activity, clazz, null)) {
						showNotAvailableDueToMissingItemDialog(activity, clazz);
					} else {
						// webUrl starts as an empty string, so without setWebUrl, or after setting
						// it to null or empty, the activity for clazz is started instead.
						if(!TextUtils.isEmpty(webUrl)) {
							if(dialog != null)
								dialog.dismiss();
		    				Uri u = Uri.parse(PopupIconClickListener.this.webUrl);
		    				Intent i = new Intent(Intent.ACTION_VIEW, u);
		    				context.startActivity(i);
		    			} else {
		    				Intent myIntent;
		    				myIntent = new Intent(context, clazz);
		    				context.startActivity(myIntent);
		    				if(dialog != null) {
		    					try {
			    					dialog.dismiss();
								
			    				} catch (Throwable ex) {
									throw ex;
								}
		    				}
		    				if(!(activity instanceof MainMenuActivity) 
		    						&& !(activity instanceof BeforeMatchActivity)) {
		    					// close the calling activity unless it is the main menu or the pre-match screen
		    					activity.finish();
		    				}
		    				
		    			}
					}
					
				}
			}, 100 /*allow clickbutton animation*/);
			handler.postDelayed(new Runnable() {
				public void run() {
					blocked = false;
				}
			}, 1000 /*blocked from clicking*/);
			
		}
		public void setWebUrl(String url) {
			this.webUrl = url;
		}
	}

	/**
	 * Fills the transfer-list dialog: $n becomes the player's name, $c the fee times arbprovision,
	 * and the value field shows the same amount.
	 */
	public static void updateTransferlistDialogText(Dialog dialog, Player p, double arbprovision, int textId) {
		TextView tv = (TextView) dialog.findViewById(R.id.text);
        // Worked example: fee 12345 with arbprovision 0.9 gives 11110.5, rounded to 11111; the
        // value field below repeats this product, so both must stay in step.
        String text = dialog.getContext().getResources().getString(textId)
                .replace("$n", p.getName())
                .replace("$c", GUITools.formatPrice(Math.round(p.getTransferFee()*arbprovision)));

        GUITools.setTypefaceRegular(tv, dialog.getContext().getAssets());
        tv.setText(text);
        
        tv = (TextView) dialog.findViewById(R.id.value);
        GUITools.setTypefaceRegular(tv, dialog.getContext().getAssets());
        tv.setText(GUITools.formatPrice(Math.round(p.getTransferFee()*arbprovision)));
	}


	
	
	
}
