/*
 * Lists the player's buddies and lets them add buddies by name search or by a bump of the phone,
 * remove inactive ones, or, when started for selection, tick buddies and return them. The list
 * comes from BuddiesCache and is refreshed by update(), which regularJob() repeats every five
 * seconds and notifications can also trigger; updateUI() then hides the progress bar. The
 * accelerometer listener is registered only between onResume and onPause. A sharp change in x
 * while the search dialog is open sends one message to bumpHandler, which closes the dialog and
 * starts a bump invitation in the background.
 */
package de.elvevio.android.kickitout;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.BuddyAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;

public class BuddyActivity extends BaseKickitoutActivity implements View.OnClickListener
{
	public static final int RC_INVITE = 1;
	private BuddyAdapter adapter;
	private Sensor sensor;
	private SensorManager sensorManager;
	/**
	 * Set once a bump has been detected, so only one message reaches bumpHandler; it is rearmed
	 * only when the add-buddy search dialog is opened.
	 */
	private boolean bumpStarted = false;
	/**
	 * True while the search dialog is showing; bumpHandler ignores bumps while it is false.
	 */
	protected boolean searchVisible;
	protected Dialog searchDialog;
	/**
	 * Previous x value and previous event timestamp (in nanoseconds, with lastSensorChange below),
	 * used to derive the rate of change between consecutive sensor events.
	 */
	private float lastX = 0;
	protected long lastUpdate;
	protected long lastSensorChange;
	private Handler handler=new Handler();
	/**
	 * Team found by the last name search, kept in a field so the invite confirmation listener can
	 * read its id later.
	 */
	private Team newFriend;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the activity and receives the message posted from the sensor listener.
	 */
	private final Handler bumpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("KiO", "bump!");
			
			// A bump while no search dialog is open does nothing; while one is open it replaces
			// the search with a bump invitation stamped with the current time.
			if (searchVisible)
			{
				if (searchDialog != null)
					searchDialog.dismiss();
				
				executeInBackground(() -> createBumpBuddyInvitation(System.currentTimeMillis()));
			}
		}
	};
	/**
	 * Threshold in acceleration units per nanosecond: a jump of 12 in x within 20 ms (20,000,000
	 * ns) gives 6e-7 and exceeds it, while the same jump over 30 ms gives 4e-7 and does not.
	 */
	private static final float SCHWELLWERT = 0.0000005f;
	
	
	public static final int BUDDYLIST_REFRESH_SEC = 5;
	public static final String EXTRA_SELECTED_BUDDIES = "SELECTED_BUDDIES";
	private static final String EXTRA_SHOW_BUTTONS = "showButtons";
	
	protected void regularJob()
	{
		super.regularJob();
		
		// lastUpdate starts at 0, so the first call refreshes at once; after that a refresh
		// happens once more than 5000 ms have passed since update() last ran.
		if(System.currentTimeMillis() > lastUpdate + BUDDYLIST_REFRESH_SEC*1000)
		{
			update();
		}
	}
	
	private final SensorEventListener bumpListener = new SensorEventListener()
	{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			
			float x = event.values[0];
						
			// SensorEvent timestamps are in nanoseconds, so diffX is the gap to the previous
			// event; it stays 0 until a previous event has been seen.
			long diffX = lastSensorChange == 0 ? 0 : event.timestamp - lastSensorChange;
			lastSensorChange = event.timestamp;
			
			// Only the x axis is used; s is the absolute change of x per nanosecond since the
			// previous event.
			float s = (Math.abs(x - lastX)/diffX);
			lastX = event.values[0];
			
			if (s > SCHWELLWERT && !bumpStarted)
			{
				bumpStarted = true;
				bumpHandler.sendEmptyMessage(1);
			}
			
		}
	
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.buddylist);
		
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		boolean showButtons = getIntent().getBooleanExtra(EXTRA_SHOW_BUTTONS, true);
		boolean selectBuddies = getIntent().getBooleanExtra(EXTRA_SELECTED_BUDDIES, false);
		
		// Selection mode overrides the showButtons extra, so a selection list shows checkboxes and
		// the Okay button but never the add and remove buttons.
		if (selectBuddies)
			showButtons = false;
		
		adapter = new BuddyAdapter(this, R.layout.buddylistrow, new ArrayList<>());
		adapter.setShowButtons(showButtons);
		adapter.setShowCheckboxes(selectBuddies);
		
		this.setListAdapter(adapter);

		Button btnOk = ((Button)findViewById(R.id.ButtonOkay));
		btnOk.setVisibility(selectBuddies?View.VISIBLE:View.GONE);
		GUITools.setTypeface(btnOk, getAssets());
		btnOk.setOnClickListener(new AnimatedButtonListener(this, this));

		Button btnAdd = ((Button)findViewById(R.id.btnAddBuddy));
		btnAdd.setVisibility(showButtons?View.VISIBLE:View.GONE);
		GUITools.setTypeface(btnAdd, getAssets());
		btnAdd.setOnClickListener(new AnimatedButtonListener(this, this));

		Button btnRemove = ((Button)findViewById(R.id.btnRemoveInactive));
		btnRemove.setVisibility(showButtons?View.VISIBLE:View.GONE);
		GUITools.setTypeface(btnRemove, getAssets());
		btnRemove.setOnClickListener(new AnimatedButtonListener(this, this));
		
	}

	@Override
	protected void onNotificationMessage(de.elvevio.android.kickitout.model.Message msg)
	{
		de.elvevio.android.kickitout.game.EventType type = msg.what;
		if (type == EventType.RELOAD_BUDDIES)
			updateAsync();
		else if (type == EventType.NEW_CHAT_MESSAGE)
		{
			adapter.notifyDataSetChanged();
		}
		
		// Every message, whether handled above or not, is also passed to the shared
		// NotificationHandler.
		NotificationHandler.handleNotificationMessage(this, msg);

	}
	
	@Override
	protected void onPause()
	{
		// Unregistering here and registering in onResume keeps the accelerometer listener active
		// only while the activity is in the foreground.
		sensorManager.unregisterListener(bumpListener);
		super.onPause();
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		sensorManager.registerListener(bumpListener, sensor, SensorManager.SENSOR_DELAY_GAME);
		// The progress bar stays visible until updateUI() hides it after the next refresh.
		findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ButtonOkay)
		{
			// Queues team info for every ticked buddy, then returns RESULT_OK with the launching
			// intent and closes the activity.
			for (Integer teamId : BuddiesCache.getInstance().getCheckedBuddies())
			{
				TeamsCache.getInstance().putTeamInfoIntoCacheLater(teamId);
			}
			
			setResult(RESULT_OK, getIntent());
			finish();
		}
		if (v.getId() == R.id.btnRemoveInactive)
		{
			// After the user confirms, removing the inactive buddies and refreshing the list both
			// run under a progress dialog.
			DialogTools.showYesNoDialog(this, getString(R.string.reallyRemoveInactiveBuddies), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DialogTools.doWithProgressDialog(BuddyActivity.this, getString(R.string.waitforserver), new Runnable()
					{
						
						@Override
						public void run()
						{
							BuddiesCache.getInstance().removeInactiveBuddies();

							update();
						}
					});
					
				}
			}, null);
							
		}
		if (v.getId() == R.id.btnAddBuddy)
		{
			searchDialog = new KioDialog(this, DialogTools.DLG_THEME);			
			searchDialog.setContentView(R.layout.dlg_edittext_okcancel);
			searchDialog.setCanceledOnTouchOutside(true);
			// Closing the dialog by cancel or by an outside touch clears searchVisible, so later
			// bumps are ignored.
			searchDialog.setOnCancelListener(d -> searchVisible = false);
			
			TextView view = (TextView) searchDialog.findViewById(R.id.title);
			view.setText(getResources().getText(R.string.searchteam));
			GUITools.setTypefaceRegular(view, getAssets());
			
			GUITools.playRoleInAnim(this, searchDialog.findViewById(R.id.layout_bg));
			
			Button btn = ((Button)searchDialog.findViewById(R.id.ButtonCancel));
			GUITools.setTypeface(btn, getAssets());
			btn.setOnClickListener(v1 -> {
                GUITools.playButtonAnim(BuddyActivity.this, v1);
                searchVisible = false;
                searchDialog.cancel();
            });
			
			btn = ((Button)searchDialog.findViewById(R.id.ButtonOkay));
			GUITools.setTypeface(btn, getAssets());
			btn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					GUITools.playButtonAnim(BuddyActivity.this, v);
					searchDialog.dismiss();
					searchVisible = false;
					
					// The entered text is read and searched in the background because searchBuddy
					// calls the webservice and posts its dialogs back with runOnUiThread.
					executeInBackground(() -> {
                        EditText et = (EditText) searchDialog.findViewById(R.id.textentry);
                        String s = et.getText().toString();

                        searchBuddy(s);
                    });
					
				}
			});
			
			searchDialog.show();
			// Opening the dialog arms bump detection: searchVisible lets bumpHandler act, and
			// resetting bumpStarted lets the next sharp movement be reported.
			searchVisible = true;
			bumpStarted = false;
		}
		
	}

	private void searchBuddy(String searchTerm)
	{
		// Terms shorter than three characters after trimming are dropped without any message.
		if (searchTerm.trim().length() < 3)
			return;
		
		newFriend = findTeamByName(searchTerm);
		
		// A null result (also returned on a connectivity failure) or the own team shows the
		// not-found dialog. The dialogs go through runOnUiThread because this
		// method runs in the background.
		if (newFriend == null || newFriend.getId() == team.getId())
			runOnUiThread(() -> {
                final KioDialog dialog = new KioDialog(BuddyActivity.this, DialogTools.DLG_THEME);
                dialog.setContentView(R.layout.dlg_text_and_icon);
                dialog.setCanceledOnTouchOutside(true);

                TextView tv = ((TextView) dialog.findViewById(R.id.text));
                tv.setText(getResources().getString(R.string.teamNotFound).replace("$n", searchTerm));

                GUITools.playRoleInAnim(BuddyActivity.this, dialog.findViewById(R.id.layout_bg));

                Button btnY = ((Button) dialog.findViewById(R.id.ButtonOkay));
                GUITools.setTypeface(btnY, getAssets());
                btnY.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            });
		else
		{
			runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					final KioDialog dialog = new KioDialog(BuddyActivity.this, DialogTools.DLG_THEME);
	
					dialog.setContentView(R.layout.dlg_yes_no);
					dialog.setCanceledOnTouchOutside(true);
					
					TextView tv =  ((TextView)dialog.findViewById(R.id.text));
					GUITools.setTypefaceRegular(tv, getAssets());
					tv.setText(getResources().getString(R.string.reallyInvite).replace("$n", newFriend.getName()));
					
					View v = dialog.findViewById(R.id.layout_bg);
					GUITools.playRoleInAnim(BuddyActivity.this, v);
					
					Button btnN =  ((Button)dialog.findViewById(R.id.ButtonN));
					
					GUITools.setTypeface(btnN, BuddyActivity.this.getAssets());
					btnN.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							GUITools.playButtonAnim(BuddyActivity.this, v);
							dialog.dismiss();
						}
					});
					
					Button btnY = ((Button)dialog.findViewById(R.id.ButtonY));
					GUITools.setTypeface(btnY, BuddyActivity.this.getAssets());
					
					btnY.setOnClickListener(new View.OnClickListener()
					{
					
						@Override
						public void onClick(View v)
						{
							GUITools.playButtonAnim(BuddyActivity.this, v);
							dialog.dismiss();
							
							executeInBackground(new Runnable()
							{
								
								@Override
								public void run()
								{
									// The "message sent" confirmation appears only when
									// createNewBuddyInvitation reports success.
									if (createNewBuddyInvitation(newFriend.getId()))
									{
										runOnUiThread(new Runnable()
										{
											
											@Override
											public void run()
											{
												DialogTools.showDialog(BuddyActivity.this, R.string.message_sent, R.drawable.menuicon_buddies);
											}
										});
									} 
								}
							});
						}
					});
				
					dialog.show();
				}
			});
		}
	}

	/**
	 * Returns the team from TeamCsvWebservice; on ConnectivityException it shows the connectivity
	 * warning through the handler and returns null, which searchBuddy then treats like no match.
	 */
	private Team findTeamByName(String searchTeamName)
	{
		try
		{
			Team team = TeamCsvWebservice.getInstance().findTeamByName(searchTeamName);
			return team;
		}
		catch (ConnectivityException e)
		{
			showConnectivityWarningUsingHandler();
			return null;
		}
	}

	@Override
	protected void update()
	{
		// Asks TeamsCache to load team info for each buddy first, then gives the adapter the
		// filled buddy list and stamps lastUpdate, which regularJob uses to space refreshes.
		for (TeamBuddy buddy : BuddiesCache.getInstance().getBuddies())
		{
			TeamsCache.getInstance().putTeamInfoIntoCacheLater(buddy.getBuddyId());
		}
		
		adapter.setBuddies(BuddiesCache.getInstance().getFilledBuddies());
		
		lastUpdate = System.currentTimeMillis();
		super.update();
	}

	@Override
	protected void updateUI()
	{
		findViewById(R.id.ProgressBar).setVisibility(View.GONE);
		
		super.updateUI();
		
		adapter.notifyDataSetChanged();
	
	}
	
	@Override
	public void handleNewChatMessage(int buddyId)
	{
		super.handleNewChatMessage(buddyId);
		// Here the adapter is told its data is invalidated, whereas a NEW_CHAT_MESSAGE
		// notification only reports a data change.
		adapter.notifyDataSetInvalidated();
	}
	
}
