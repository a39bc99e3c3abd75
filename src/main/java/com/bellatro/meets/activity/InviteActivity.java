/*
 * Invite screen with two overlay panels, an exchange-code form and a rules panel, each shown
 * together with the shared backdrop pop_bg. Tapping pop_bg hides both panels and itself. The
 * exchange form's finish button checks that a code was typed, shows a toast and clears the field;
 * no request is made.
 */
package com.bellatro.meets.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.ToastUtils;

/**
 * 邀请
 */

public class InviteActivity extends BaseActivity{
	private View exchange_view;
	private View rule_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inviteactivity);
	}

	private ImageView pop_bg;
	private EditText inviteCode;
	@Override
	protected void initView() {
		pop_bg=getView(R.id.pop_bg);
		inviteCode=getView(R.id.exchange_code);
		exchange_view=getView(R.id.exchange_layout);
		rule_view = getView(R.id.content);

	}

	@Override
	protected void initClick() {
		setClick(new int[]{R.id.invite,R.id.exchange,R.id.rule});
		// The finish button is looked up inside exchange_view, not in the activity's root layout.
		setClick(new View[]{getView(exchange_view, R.id.finish),pop_bg});


		// Returning true consumes every touch on the panel, so touches inside it stop there
		// instead of passing to views beneath it.
		exchange_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		rule_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.invite:
				break;
			case R.id.exchange:
				exchange_view.setVisibility(View.VISIBLE);
				pop_bg.setVisibility(View.VISIBLE);
				break;
			case R.id.rule:
				rule_view.setVisibility(View.VISIBLE);
				pop_bg.setVisibility(View.VISIBLE);
				break;
			case R.id.finish:
				// An empty code keeps the form open with a warning; a filled one is cleared after
				// the confirmation toast.
				if (TextUtil.isEmpty(inviteCode)){
					ToastUtils.showToast("兑换码不能为空!");
				}else {
					//提交成功
					ToastUtils.showToast("提交成功，请等待处理!");
					inviteCode.setText("");
				}
				break;
			case R.id.pop_bg:
				// Both panels are hidden whichever one was open, so one handler closes either.
				exchange_view.setVisibility(View.GONE);
				rule_view.setVisibility(View.GONE);
				pop_bg.setVisibility(View.GONE);
				break;
		}
	}
}
