/*
 * Shows one game's detail screen. The game id from the launching intent picks an entry in the
 * shared GameList, and each change to that list runs onGameListChanged. That method sets the
 * toolbar title, the action button's icon, the poster and the premium badge, then refills a grid
 * of detail entries. The grid is a MultiViewAdapter with one ListSection, filled by
 * pRepopulateList. A Handler runs onGameListChanged again a minute after each run, so the screen
 * keeps refreshing until the game leaves the list or the activity is destroyed.
 */
package com.lorririo.retro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorririo.common.CommonUtils;

import java.util.List;

public class Activity_GameDetail extends com.lorririo.common.BaseActivity
	implements GameList.Listener, SharedPreferences.OnSharedPreferenceChangeListener
{
	GameList 	fGameList;
	String 		fGameId;

	mva2.adapter.MultiViewAdapter 						fAdapter;
	mva2.adapter.ListSection<GameDetailEntry> 	fListSection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_detail);

		fGameList = GameList.sGet();

		// The starter must pass the id under "GAME_ID"; the assert below catches a missing extra.
		this.fGameId = getIntent().getStringExtra("GAME_ID");
		CommonUtils.sAssert(this.fGameId != null);

		fGameList.triggerFetchesIfNecessary(this.fGameId);
		
		this.fRecyclerView = findViewById(R.id.recyclerview);
		fAdapter = new mva2.adapter.MultiViewAdapter();
		this.fRecyclerView.setAdapter(fAdapter);
		
		// Four columns in landscape and two otherwise. The same count goes to the adapter and to
		// the layout manager, and the adapter's span lookup lets each binder claim its own width
		// within that count.
		final int spanCount;
		{
			if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				spanCount = 4;
			} else {
				spanCount = 2;
			}
		}
		
		GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
		fAdapter.setSpanCount(spanCount);
		layoutManager.setSpanSizeLookup(fAdapter.getSpanSizeLookup());
		this.fRecyclerView.setLayoutManager(layoutManager);
		
        fAdapter.registerItemBinders(new ItemBinder_GameDetailEntry_LineBreak());
        fAdapter.registerItemBinders(new ItemBinder_GameDetailEntry_NameValue_X(4));
        fAdapter.registerItemBinders(new ItemBinder_GameDetailEntry_NameValue_X(3));
        fAdapter.registerItemBinders(new ItemBinder_GameDetailEntry_NameValue_X(2));
        fAdapter.registerItemBinders(new ItemBinder_GameDetailEntry_NameValue_X(1));
        fAdapter.registerItemBinders(new ItemBinder_GameDetailEntry_Save());
		RatingBar.OnRatingBarChangeListener ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Only touches by the user are saved. A rating set on the bar in code also
                        // calls this listener, with fromUser false, and is ignored, so
                        // redisplaying a rating never writes it back.
                        if (fromUser) {
                            Utils_GameStuff.sSetRating(fGameId, rating);
                        }
                    }
                };
        fAdapter.registerItemBinders(new ItemBinder_GameDetailEntry_Rating(ratingChangeListener));
        
		fRecyclerView.addItemDecoration(fAdapter.getItemDecoration());

		fListSection = new mva2.adapter.ListSection<>(new PayloadProvider_GameDetailEntry());

		fListSection.setOnItemClickListener(new mva2.adapter.util.OnItemClickListener<GameDetailEntry>() {
				@Override
				public void onItemClicked(int ii, GameDetailEntry entry) {
				}
                });
		fAdapter.addSection(fListSection);
		
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        this.fCollapsingToolbar = 
                findViewById(R.id.collapsing_toolbar);
                
        this.fFAB = findViewById(R.id.fab);
        fFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                
                public void onClick(View view) {
                    Utils_GameStuff.sStartOrShowProblemForGame(Activity_GameDetail.this, fGameId, view.isPressed());
                }
            });

		// Registered last, once fCollapsingToolbar, fFAB and fListSection are assigned, because
		// onGameListChanged reads all three. The activity's lifecycle is passed along with the
		// listener.
		fGameList.registerListenerAndLifecycle(this, this.getLifecycle());
	}

	@Override
	protected void onDestroy() {
		// Drops the queued refresh so the runnable cannot call onGameListChanged on a destroyed
		// activity.
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	@Override
	public void onGameListChanged() {
		GameItem gi = fGameList.getGameItem(this.fGameId);
		
		if (gi == null) {
			//
			//	The current game is no longer in our list.
			//
			finish();
			return;
		}
        
        this.fCollapsingToolbar.setTitle(gi.mTitle);
        
        int rid;
        // Each listed status picks an icon. Any other status leaves rid at 0, which clears the
        // button image instead of keeping a stale one.
        switch (fGameList.playableStatus(this.fGameId)) {
        case Playable:
            rid = R.drawable.ic_play;
            break;
        case OnGoogleDrive:
            rid = R.drawable.google_drive;
            break;
        case CanDownload:
            rid = R.drawable.ic_cloud_download_24px;
            break;
        case Problem:
            rid = R.drawable.alert_octagon_outline;
            break;
        default:
            rid = 0;
            break;
        }
        
        if (rid != 0) {
            fFAB.setImageResource(rid);
        } else {
            fFAB.setImageDrawable(null);
        }

		Utils_GameStuff.sSetDrawableForDetailWithBg(findViewById(R.id.poster),
													findViewById(R.id.posterBackground),
													gi);
        findViewById(R.id.premium).setVisibility(gi.showIsPremium() ? View.VISIBLE : View.GONE);

		// Runs only after the null check above, so pRepopulateList reads a game item that is
		// present.
		pRepopulateList();
		
		//
		// Refresh again in 60 seconds.
		//
		mHandler.removeCallbacks(mRunnable);
		// Removing first keeps at most one refresh queued. A change at 0 s queues one for 60 s,
		// and another change at 30 s replaces it with one for 90 s. The finish path above returns
		// before this point, which ends the cycle.
		mHandler.postDelayed(mRunnable, DateUtils.MINUTE_IN_MILLIS);
	}
	
	RecyclerView 	fRecyclerView;
	
    CollapsingToolbarLayout fCollapsingToolbar;
    FloatingActionButton 	fFAB;
	
	private static final String TAG = Activity_GameDetail.class.getSimpleName();

	/**
	 * Built without a looper argument, so it posts to the looper of the thread that constructs the
	 * activity.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Calls onGameListChanged, which queues this same runnable again, giving a refresh every
	 * minute.
	 */
	final Runnable mRunnable =
		(new Runnable() {
			@Override
			public void run() {
				onGameListChanged();
			}
		});

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.v(TAG, "onSharedPreferenceChanged: " + key);
	}
	
	private void pRepopulateList() {
		// Replaces the section's whole contents with entries built from the game item and its
		// detail map.
		fListSection.set(Utils_GameStuff.sGameDetailEntriesFromGameItemAndDetail(	fGameList.getGameItem(this.fGameId), 
																								fGameList.getGameDetailMap(this.fGameId), 
																								true));
	}
}
