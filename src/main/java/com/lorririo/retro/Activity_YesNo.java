/*
 * A two-button question screen driven only by intent extras: the question, an optional detail and
 * optional button labels. Each button sets its own result code and finishes, so the caller reads
 * the answer in its activity result.
 */
package com.lorririo.retro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorririo.common.BaseActivity;

/** Asks a question; answers kReturnCode_Yes or kReturnCode_No (back: RESULT_CANCELED). */
public class Activity_YesNo extends BaseActivity {
	/**
	 * 100 and 101 differ from RESULT_OK and RESULT_CANCELED, so a back press is never mistaken for
	 * an answer.
	 */
	public static final int kReturnCode_Yes = 100;
	public static final int kReturnCode_No = 101;

	public static Intent sMakeIntent(Context context, String question, String detail, String yes, String no) {
		return new Intent(context, Activity_YesNo.class)
			.putExtra("QUESTION", question)
			.putExtra("DETAIL", detail)
			.putExtra("YES", yes)
			.putExtra("NO", no);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yes_no);

		Intent in = getIntent();
		((TextView) findViewById(R.id.yesno_question)).setText(in.getStringExtra("QUESTION"));
		String detail = in.getStringExtra("DETAIL");
		TextView tvDetail = findViewById(R.id.yesno_detail);
		tvDetail.setText(detail);
		// GONE is used so that a missing detail takes no space.
		tvDetail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
		pSetUp(findViewById(R.id.yesno_yes), in.getStringExtra("YES"), kReturnCode_Yes);
		pSetUp(findViewById(R.id.yesno_no), in.getStringExtra("NO"), kReturnCode_No);
	}

	private void pSetUp(Button button, String label, int code) {
		// A null label keeps the button's text from the layout.
		if (label != null) {
			button.setText(label);
		}
		button.setOnClickListener(v -> {
			setResult(code);
			finish();
		});
	}
}
