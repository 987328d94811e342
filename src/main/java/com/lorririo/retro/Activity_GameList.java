/*
 * Main game list screen, with a navigation drawer, a search field, spinners for sort order,
 * platform and library selection, and a list/grid toggle. None of these controls filters anything
 * in this code. Each one writes a "GameList_*" key to the app's SharedPreferences.
 * onSharedPreferenceChanged, fed by that same store, then brings the controls back in line with
 * the stored values. Calling it with a null key refreshes every control, which is how onCreate and
 * onGameListChanged use it. The activity also listens to GameList and SignInState and rescans the
 * list on resume.
 */
package com.lorririo.retro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.SignInState;

import java.util.ArrayList;
import java.util.List;

import u12b.uecued._0up;
import u12b.uecued.i_2;

public class Activity_GameList extends com.lorririo.common.BaseActivity 
	implements GameList.Listener, 
		SharedPreferences.OnSharedPreferenceChangeListener,
		SignInState.SignedInListener,
		SearchView.OnQueryTextListener
{
	private static final String TAG = Activity_GameList.class.getSimpleName();

	/**
	 * Launcher for the leave-confirmation screen. It is set up in onCreate because
	 * registerForActivityResult must be called before the activity is started.
	 */
	ActivityResultLauncher<Intent> fARL_ExitApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_0up.up(this);
		i_2.b(this);
		App.sEnsureNativeLibIsLoading();
		
		super.onCreate(savedInstanceState);
		
		//
		// Register for result
		//
		fARL_ExitApp
			= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
										result -> {
											//
											// Process result here
											//
											if (result.getResultCode() == Activity_YesNo.kReturnCode_Yes) {
												finishTheApp();
											}
										});

		// Paired with removeSignedInListener in onDestroy.
		SignInState.sGet().addSignedInListener(this);
		
		GameList.sGet().registerListenerAndLifecycle(this, this.getLifecycle(), GameList.EScan.Normal);

		fPrefs = App.sGetPrefs();
		// Unregistered in onDestroy. From here on, every write made by the controls below comes
		// back through onSharedPreferenceChanged.
		fPrefs.registerOnSharedPreferenceChangeListener(this);

		setContentView(R.layout.activity_game_list);
		
		// Each creation starts with an empty stored query, so a query left from an earlier run is
		// not carried over.
		fPrefs.edit().putString("GameList_QueryString", "").apply();

		fDrawerLayout = findViewById(R.id.drawer_layout);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		fDrawerToggle = new ActionBarDrawerToggle(
					this, fDrawerLayout, toolbar,
					R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		fDrawerLayout.addDrawerListener(fDrawerToggle);
		// Brings the toolbar's drawer indicator in line with the drawer's current open or closed
		// state.
		fDrawerToggle.syncState();

		final NavigationView navigationView = findViewById(R.id.nav_view);
        // Items with no screen mapped are consumed without starting anything.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
                Intent intent;

                int itemId = menuItem.getItemId();
                if (itemId == R.id.nav_settings) {
                    intent = Utils.sMakePrefsIntent_Settings(this);
                } else if (itemId == R.id.nav_profile) {
                    intent = Utils.sMakePrefsIntent_Profile(this);
                } else if (itemId == R.id.nav_library) {
                    intent = Utils.sMakePrefsIntent_Library(this);
                } else if (itemId == R.id.nav_subscription) {
                    intent = Utils.sMakePrefsIntent_Subscription(this);
                } else if (itemId == R.id.nav_about) {
                    intent = new Intent(this, Activity_About.class);
                } else {
                    return true;
                }

                startActivity(intent);
                return true;
            });

		fDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                // Last slide offset seen; 0 means the drawer was fully closed.
                float fPrior = 0f;

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Menu visibility is refreshed once per opening. For offsets 0, 0.1 and 0.5,
                    // only the step to 0.1 passes, and the check can pass again only after the
                    // drawer returns to 0.
                    if (fPrior == 0f && slideOffset > 0f) {
                        Menu menu = navigationView.getMenu();
                        
                        boolean show = !Utils.sIsAllAgesMode();
                        menu.findItem(R.id.nav_library).setVisible(show);
                        menu.findItem(R.id.nav_profile).setVisible(show);

                        menu.findItem(R.id.nav_subscription).setVisible(Utils.sSubscriptionAvailable());
                    }
                
                    fPrior = slideOffset;
                }
            });

        final Handler handler = new Handler(Looper.getMainLooper());
        View supportedView = findViewById(R.id.gamelist_mylibrary_upsell);
        // The upsell and hints views may be absent from the layout, hence the null checks.
        if (supportedView != null) {
            View button = supportedView.findViewById(R.id.mylibrary_upsell_button);
            button.setOnClickListener(view -> {
                    fDrawerLayout.openDrawer(GravityCompat.START);
                    
                    MenuItem mi = navigationView.getMenu().findItem(R.id.nav_subscription);
                    
                    // The delays let the drawer be seen opening. The subscription item is checked
                    // at 250 ms, and at 500 ms the subscription screen starts and the temporary
                    // check is removed.
                    handler.postDelayed(() -> {
                            mi.setCheckable(true);
                            mi.setChecked(true);
                            
                            handler.postDelayed(() -> {
                                    startActivity(Utils.sMakePrefsIntent_Subscription(this));
                                    mi.setCheckable(false);
                                    mi.setChecked(false);
                                }, 250);
                        }, 250);
                });
        }

        supportedView = findViewById(R.id.gamelist_mylibrary_hints);
        if (supportedView != null) {
            View button = supportedView.findViewById(R.id.mylibrary_hints_button);
            button.setOnClickListener(view -> {
                    fDrawerLayout.openDrawer(GravityCompat.START);

                    MenuItem mi = navigationView.getMenu().findItem(R.id.nav_library);

                    // Same idea with other timing: the library item is checked at 250 ms, the
                    // library screen starts at 350 ms, and the check is cleared at 500 ms.
                    handler.postDelayed(() -> {
                            mi.setCheckable(true);
                            mi.setChecked(true);
                            
                            handler.postDelayed(() -> {
                                    startActivity(Utils.sMakePrefsIntent_Library(this));
                                    handler.postDelayed(() -> {
                                            mi.setCheckable(false);
                                            mi.setChecked(false);
                                        }, 150);
                                }, 100);
                        }, 250);
                });
        }

		fButton_ViewType = findViewById(R.id.button_change_view);
		fButton_ViewType.setOnClickListener(view -> {
				// Default is 1; a stored 0 becomes 1 and any other value becomes 0. Only the
				// preference changes here; onSharedPreferenceChanged then updates the icon.
				int vtype = CommonUtils.sSafeGetInt(fPrefs, "GameList_ViewType", 1);
				if (vtype == 0) {
					fPrefs.edit().putInt("GameList_ViewType", 1).apply();
				} else {
					fPrefs.edit().putInt("GameList_ViewType", 0).apply();
				}
			});

		// Labels follow the order of sESortBys(), so a spinner position indexes that same list.
		final List<String> entries = new ArrayList();
		{
			for (Utils_GameStuff.ESortBy esb : Utils_GameStuff.sESortBys()) {
				entries.add(Utils_GameStuff.sAsString(esb));
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, entries);

		fSpinner_SortBy = findViewById(R.id.spinner_sort_by);
		fSpinner_SortBy.setAdapter(adapter);
		fSpinner_SortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                int count = 0;
                    
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner reports its first selection once it is set up. Skipping the
                        // first callback keeps that report from writing the preference.
                        if (count++ == 0) {
				return;
			}                        

					Utils_GameStuff.ESortBy sortBy = Utils_GameStuff.sESortBys().get(position);
					fPrefs.edit().putString("GameList_SortBy", sortBy.toString()).apply();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		findViewById(R.id.itemCount)
                .setOnClickListener((view) -> {
                        // Tapping the item count scrolls the list back to its first row.
                        RecyclerView rcv = findViewById(R.id.recyclerview); 
                        rcv.scrollToPosition(0);
                    });

		final List<String> entries_Platform;
		{
			entries_Platform = Utils_GameStuff.sGetEnabledPlatforms();
			// "All" is inserted at index 0, which shifts every platform up one. The stored value
			// is the chosen entry's text, not its index.
			entries_Platform.add(0, getResources().getString(R.string.all));
		}
		ArrayAdapter<String> adapter_Platform = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, entries_Platform);

		fSpinner_Platform = findViewById(R.id.spinner_platform);
		fSpinner_Platform.setAdapter(adapter_Platform);
		fSpinner_Platform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                int count = 0;
                    
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (count++ == 0) {
				return;
			}
                                
					fPrefs.edit().putString("GameList_Platform_String", entries_Platform.get(position)).apply();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		fSpinner_Sideload = findViewById(R.id.spinner_sideload);
		{
			// A null key runs every branch of the listener. That fills the sideload spinner and
			// sets the sort, platform and view-type controls from the stored values.
			onSharedPreferenceChanged(null, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gamelist_options_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint("Search");
		// Removes the search view's width cap so it can fill the toolbar.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);

		// Looks up the inner text field by its framework id and limits queries to 100 characters.
		// If the lookup finds nothing, no filter is set.
		EditText searchEditText = searchView.findViewById(searchView.getContext()
																	.getResources()
																	.getIdentifier("android:id/search_src_text", null, null));
		if (searchEditText != null) {
			searchEditText.setFilters(new InputFilter[]
				{
					new InputFilter.LengthFilter(100)
				});
		}

		// Keeps the soft keyboard from switching to its full-screen editing mode.
		searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {

					Utils.sHideKeyboard(Activity_GameList.this);

					// Collapsing clears both the field and the stored query, so the query does not
					// outlast the search field.
					searchView.setQuery("", false);
					fPrefs.edit().putString("GameList_QueryString", "").apply();

					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					//
					// Focus the field and show the keyboard once the view is ready.
					//
					searchView.post(() -> {
							searchView.requestFocus();

							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(searchView, 0);
						});

					return true;
				}
			});

		return true;
	}

	@Override
	public void onDestroy() {
		fPrefs.unregisterOnSharedPreferenceChangeListener(this);

		SignInState.sGet().removeSignedInListener(this);

		super.onDestroy();
	}

	@Override
	public void onGameListChanged() {
		
		// An unchanged GameList change counter means there is nothing to redisplay, so the call
		// returns early.
		long theCount = GameList.sGet().getEntriesChangeCount();

		if (fPriorChangeCount == theCount) {
			return;
		}
		
		fPriorChangeCount = theCount;
		
		// Refreshes every control, as in onCreate.
		onSharedPreferenceChanged(null, null);
	}
	
	/**
	 * Starting value: the first callback refreshes whenever the counter differs from it.
	 */
	private long fPriorChangeCount = -1000000;

	@Override
	public void onPause() {
		super.onPause();

		// Leaves with the drawer shut, so it is closed when the user returns.
		fDrawerLayout.closeDrawers();
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Every keystroke is stored, not just submitted queries.
		fPrefs.edit().putString("GameList_QueryString", query).apply();

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting is consumed and does nothing more, since typing has already stored the query.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		//
		// Re-scan when coming back into focus.
		//
		GameList.sGet().triggerScan();
	}

	//
	// SharedPreferences.OnSharedPreferenceChangeListener
	//
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.v(TAG, "onSharedPreferenceChanged: " + key);

		// key == null is tested first, so a null key never reaches equals.
		if (key == null  ||  key.equals("GameList_SortBy")) {
			String s = CommonUtils.sSafeGetString(fPrefs, "GameList_SortBy", "");
			// The stored string, "" when absent, is turned into a sort value. Its position in
			// sESortBys() picks the spinner row.
			Utils_GameStuff.ESortBy sb = Utils_GameStuff.sAsSortBy(s);
			spSafeSetSelection(fSpinner_SortBy,
							   Utils_GameStuff.sESortBys().indexOf(sb));
		}

		if (key == null  ||  key.equals("GameList_Platform_String")) {
			// The name is looked up in the spinner's own list, whose index 0 is the "All" entry; a
			// name not in it gives -1, which selects index 0 too.
			String s = CommonUtils.sSafeGetString(fPrefs, "GameList_Platform_String", "All");
			int index = ((ArrayAdapter<String>) fSpinner_Platform.getAdapter()).getPosition(s);
			fSpinner_Platform.setSelection(Math.max(index, 0));
		}

		// The sideload spinner is also rebuilt when the paid-account or subscription-override keys
		// change.
		if (key == null  ||  key.equals("GameList_Sideload")
			||	key.equals("PrefsKey_PaidAccount")
			||  key.equals("PrefsKey_SubscriptionOverride")) {

			pStuffSideloadSpinner();
		}

		if (key == null  ||  key.equals("GameList_ViewType")) {
			int vtype = CommonUtils.sSafeGetInt(fPrefs, "GameList_ViewType", 1);

			int res_id;
			// A value of 1 shows the list icon; any other value shows the grid icon.
			if (vtype == 1) 	res_id = R.drawable.ic_view_list;
			else 				res_id = R.drawable.ic_view_grid;

			fButton_ViewType.setImageResource(res_id);
		}
	}

	SharedPreferences fPrefs;

	DrawerLayout fDrawerLayout;

	Spinner fSpinner_SortBy, 
			fSpinner_Platform,
			fSpinner_Sideload;

	ActionBarDrawerToggle 	fDrawerToggle;
	ImageView				fButton_ViewType;

	//
	// SignInState.SignedInListener
	//
	@Override
	public void signedInMayHaveChanged() {
		// Losing sign-in sends the user back to the front door screen.
		if (!SignInState.sGet().isSignedIn()) {
			Activity_FrontDoor.sPopToFrontDoor(this);
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first; otherwise, when CommonUtils.sIsARC() holds, leaving needs a Yes
		// from the confirmation screen.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			if (CommonUtils.sIsARC()) {
				fARL_ExitApp.launch(Activity_YesNo.sMakeIntent(this, "Do you want to leave Argon?", null, "Leave", "Stay"));
			} else {
				finishTheApp();
			}
		}
	}

	private static void spSafeSetSelection(Spinner sp, int selIndex) {
		// Skips any index at or past the adapter's count.
		if (selIndex < sp.getAdapter().getCount()) {
			sp.setSelection(selIndex);
		}
	}
	
	private void pStuffSideloadSpinner() {
		// A new adapter and listener are built each time this runs.
		final List<GameListSelection> gls = GameListSelectionKt.sGameListSelections();
	
		final ArrayAdapter<GameListSelection> adapter = 
			new ArrayAdapter(	this, 
								android.R.layout.simple_spinner_dropdown_item, 
								gls);
		fSpinner_Sideload.setAdapter(adapter);

		fSpinner_Sideload.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Stores the symbolic name of the picked entry, not the label shown.
					fPrefs.edit()
						.putString("GameList_Sideload", gls.get(position).getSymbolic())
						.apply();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		
		// Selects the row whose symbolic name matches the current mode. With no match, the
		// selection is left wherever the new adapter put it.
		String s = Utils.sGetActualGameListMode();
		for (int ii = 0;  ii < gls.size();  ++ii) {
			if (gls.get(ii).getSymbolic().equals(s)) {
				fSpinner_Sideload.setSelection(ii);
				break;
			}
		}
	}
}
