/*
 * STAND-IN for the emulator's play screen. The emulator core (native library, renderer, input)
 * is a host that this build does not rebuild. This screen names the game, records the play,
 * opens the after-play menu (Activity_Play_After) on back, and acts on the code it hands back.
 * "Exit" (save and exit) writes a save-state file, as the emulator does, into sSaveFolder.
 */
package com.lorririo.retro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lorririo.common.BaseActivity;

import java.io.File;
import java.io.IOException;

public class Activity_Play extends BaseActivity {
	String 		fGameId;
	boolean 	fMetapadShown = true;

	final ActivityResultLauncher<Intent> fAfterLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> pOnAfterPlay(result.getResultCode()));

	/** Where the emulator keeps the save states of a game, one file each. */
	public static File sSaveFolder(Context context, String gameId) {
		return new File(context.getFilesDir(), "saves/" + gameId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fGameId = getIntent().getStringExtra("GAME_ID");
		GameItem gi = GameList.sGet().getGameItem(fGameId);
		TextView tv = new TextView(this);
		tv.setText(getString(R.string.play_standin, gi != null ? gi.mTitle : fGameId));
		setContentView(tv);
		if (savedInstanceState == null) {
			GameList.sGet().setLatestPlay(fGameId, System.currentTimeMillis() / 1000.0);
		}
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Intent intent = new Intent(Activity_Play.this, Activity_Play_After.class);
				intent.putExtra(Activity_Play_After.Companion.getENABLE_SOFT_RESET(), true);
				intent.putExtra(fMetapadShown ? Activity_Play_After.Companion.getENABLE_METAPAD_HIDE()
											  : Activity_Play_After.Companion.getENABLE_METAPAD_SHOW(), true);
				fAfterLauncher.launch(intent);
			}
		});
	}

	void pOnAfterPlay(int code) {
		Activity_Play_After.Companion after = Activity_Play_After.Companion;
		if (code == after.getKReturnCode_Exit()) {
			File folder = sSaveFolder(this, fGameId);
			try {
				folder.mkdirs();
				new File(folder, System.currentTimeMillis() + ".sav").createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			finish();
		} else if (code == after.getKReturnCode_ExitNoSave()) {
			finish();
		} else if (code == after.getKReturnCode_SoftReset()  ||  code == after.getKReturnCode_HardReset()) {
			Toast.makeText(this, R.string.play_reset_done, Toast.LENGTH_SHORT).show();
		} else if (code == after.getKReturnCode_Metapad_Show()  ||  code == after.getKReturnCode_Metapad_Hide()) {
			fMetapadShown = (code == after.getKReturnCode_Metapad_Show());
		}
		// kReturnCode_Resume, and the menu left by back or Settings: keep playing.
	}
}
