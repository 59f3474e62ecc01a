/*
 * Shows a popup that asks for an SMS code of a fixed length, with a message as title, an input
 * field, a tappable description and a validate button. Validation checks only that the text length
 * equals codeSize: on a match the popup is hidden and the listener's validateCode receives the
 * code, otherwise an alert is shown and a tracking event is sent. Tapping the description hides
 * the popup, then calls askCode. Both listener calls happen after hidePopupView, and the context
 * must be a BaseActivity.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

public class SSSmsCodeView extends LinearLayout
{
	private final Context            context;
	private       String             message;
	/**
	 * The exact required code length. The XML constructors leave it at 0 and the message at null.
	 */
	private       int                codeSize;
	private       TextView           smsCodeTitleTextView;
	private       EditText           smsCodeEditText;

	public interface OnSmsCodeViewListener
	{
		void askCode(SSSmsCodeView smsCodeView);
		void validateCode(SSSmsCodeView smsCodeView, String code);
	}
	private OnSmsCodeViewListener onSmsCodeViewListener;

	public void setOnSmsCodeViewListener(OnSmsCodeViewListener onSmsCodeViewListener)
	{
		this.onSmsCodeViewListener = onSmsCodeViewListener;
	}

	public SSSmsCodeView(Context context, String message, int codeSize)
	{
		super(context);
		this.context    = context;
		this.message    = message;
		this.codeSize   = codeSize;

		construct();
	}

	public SSSmsCodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		construct();
	}

	public SSSmsCodeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;

		construct();
	}

	private void construct()
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mInflater == null)
			return;
		mInflater.inflate(R.layout.view_sms_code, this, true);
		((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		ImageButton smsCodeCloseButton = findViewById(R.id.smsCodeCloseButton);
		this.smsCodeTitleTextView       = findViewById(R.id.smsCodeTitleTextView);
		this.smsCodeEditText            = findViewById(R.id.smsCodeEditText);
		TextView smsCodeDescriptionTextView = findViewById(R.id.smsCodeDescriptionTextView);
		Button smsCodeValiderButton     = findViewById(R.id.smsCodeValiderButton);

		smsCodeCloseButton.setOnClickListener(v -> closeAction());

		// The description's layout text is parsed again as HTML, with flag 0, and set back on the
		// view.
		smsCodeDescriptionTextView.setText(Html.fromHtml(smsCodeDescriptionTextView.getText().toString(),0));
		smsCodeDescriptionTextView.setOnClickListener(v -> codeAction());

		smsCodeValiderButton.setOnClickListener(v -> validerAction());

		reloadDatas();
	}
	private void reloadDatas()
	{
		this.smsCodeTitleTextView.setText(this.message);
	}

	private void closeAction()
	{
		SSUtils.hideKeyboard(this.context, this.smsCodeEditText);
		((BaseActivity) this.context).hidePopupView();
	}

	private void codeAction()
	{
		SSUtils.hideKeyboard(this.context, this.smsCodeEditText);
		((BaseActivity) this.context).hidePopupView();

		if (this.onSmsCodeViewListener != null)
			this.onSmsCodeViewListener.askCode(this);
	}

	public void validerAction()
	{
		SSUtils.hideKeyboard(this.context, this.smsCodeEditText);

		// No trimming is done, so spaces count. For example, with codeSize 6, "123456" passes,
		// while "12345" or "1234567" shows the alert and keeps the popup open.
		if (this.smsCodeEditText.getText().toString().length() == this.codeSize)
		{
			((BaseActivity) this.context).hidePopupView();
			if (this.onSmsCodeViewListener != null)
				this.onSmsCodeViewListener.validateCode(this, this.smsCodeEditText.getText().toString());
		}
		else
		{
			((BaseActivity) this.context).showAlertDialog(this.context.getString(R.string.action_impossible),
				this.context.getString(R.string.merci_de_saisir_un_code_valide), this.context.getString(R.string.ok), null);

			// The same alert strings are sent as the event's label and message under the "erreur"
			// category.
			SSTracking.trackEvent(this.context, "erreur", this.context.getString(R.string.action_impossible),
				this.context.getString(R.string.merci_de_saisir_un_code_valide), "panier/cvc");
		}
	}
}
