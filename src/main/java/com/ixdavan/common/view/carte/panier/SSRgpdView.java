/*
 * Shows a popup form where a customer enters first name, last name, phone and birthdate and turns
 * three consent switches on or off, then saves these into the customer JSONObject and sends it to
 * the server. construct inflates the layout, wires the listeners and ends with reloadDatas, which
 * fills the consent texts from configuration and the fields and switches from the customer.
 * validerAction checks the age, then the mention consent, then the required fields, copies the
 * values into the customer and starts UpdateProfilTask, whose onPostExecute either shows an alert
 * or notifies the listener and closes the popup. The shared calendar holds the birthdate used by
 * the picker, the age check and the saved birthday, and the context is cast to BaseActivity
 * throughout, so the view must be hosted in one.
 */
package com.ixdavan.common.view.carte.panier;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.Calendar;
import java.util.Date;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.json.JSONObject;

public class SSRgpdView extends RelativeLayout
{
	/**
	 * Kept for the whole view's life and cast to BaseActivity for the window, alerts, loader and
	 * popup calls.
	 */
	private final Context               context;
	/**
	 * The JSON the form reads from and writes into. It is null after either XML constructor, and
	 * after a successful update it is replaced by the server copy.
	 */
	private       JSONObject            customer;
	/**
	 * When true, validation requires the mention consent and every identity field; it is read only
	 * in validerAction, so it can be changed after construction.
	 */
	private       boolean               mandatory               = true;
	private       EditText              rgpdFirstnameEditText;
	private       EditText              rgpdLastnameEditText;
	private       PhoneInputLayout      rgpdTelephoneInputLayout;
	private       EditText              rgpdBirthdateEditText;
	/**
	 * Created in construct and never reset to null afterwards. It holds the stored birthdate, the
	 * picked one, or the default of 18 years back.
	 */
	private       Calendar              calendar                = null;
	private       TextView              rgpdMentionTextView;
	/**
	 * The three consent flags mirror the images of their switch buttons and are written to the
	 * customer as "1" or "0" on validation.
	 */
	private       boolean               mention                 = false;
	private       ImageButton           rgpdMentionSwitchButton;
	private       TextView              rgpdEmailTextView;
	private       boolean               email                   = false;
	private       ImageButton           rgpdEmailSwitchButton;
	private       TextView              rgpdSmsTextView;
	private       boolean               sms                     = false;
	private       ImageButton           rgpdSmsSwitchButton;
	/**
	 * Shown only when some identity value was missing at load. Its visibility decides whether an
	 * empty birthdate blocks validation.
	 */
	private       LinearLayout          rgpdInfosLayout;
	private       OnRgpdViewListener    onRgpdViewListener;
	/**
	 * Built once in construct and handed to every DatePickerDialog opened by birthdateAction.
	 */
	private       DatePickerDialog.OnDateSetListener datePickerListener;

	public interface OnRgpdViewListener
	{
		/**
		 * Called with the current customer both when the popup is closed and after a successful
		 * server update.
		 */
		void customerUpdated(SSRgpdView rgpdView, JSONObject customer);
	}

	public void setOnRgpdViewListener(OnRgpdViewListener onRgpdViewListener)
	{
		this.onRgpdViewListener = onRgpdViewListener;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	/**
	 * XML constructors leave customer null, so reloadDatas stops after setting the three consent
	 * texts.
	 */
	public SSRgpdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		construct();
	}

	public SSRgpdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;

		construct();
	}

	public SSRgpdView(Context context, JSONObject customer)
	{
		super(context);
		this.context  = context;
		// The customer is assigned before construct because reloadDatas, called at the end of
		// construct, reads it.
		this.customer = customer;

		construct();
	}

	private void construct()
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater nothing is bound and every view field stays null.
		if (mInflater == null)
			return;
		mInflater.inflate(R.layout.view_rgpd, this, true);
		((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		ImageButton rgpdCloseButton         = findViewById(R.id.rgpdCloseButton);

		rgpdInfosLayout                     = findViewById(R.id.rgpdInfosLayout);
		LinearLayout rgpdFirstnameLayout    = findViewById(R.id.rgpdFirstnameLayout);
		this.rgpdFirstnameEditText          = findViewById(R.id.rgpdFirstnameEditText);
		LinearLayout rgpdLastnameLayout     = findViewById(R.id.rgpdLastnameLayout);
		this.rgpdLastnameEditText           = findViewById(R.id.rgpdLastnameEditText);
		RelativeLayout rgpdPhoneLayout      = findViewById(R.id.rgpdPhoneLayout);
		this.rgpdTelephoneInputLayout       = findViewById(R.id.rgpdTelephoneInputLayout);
		LinearLayout rgpdBirthdateLayout    = findViewById(R.id.rgpdBirthdateLayout);
		this.rgpdBirthdateEditText          = findViewById(R.id.rgpdBirthdateEditText);
		View rgpdBirthdateOverlayView       = findViewById(R.id.rgpdBirthdateOverlayView);

		this.rgpdMentionTextView            = findViewById(R.id.rgpdMentionTextView);
		this.rgpdMentionSwitchButton        = findViewById(R.id.rgpdMentionSwitchButton);
		this.rgpdEmailTextView              = findViewById(R.id.rgpdEmailTextView);
		this.rgpdEmailSwitchButton          = findViewById(R.id.rgpdEmailSwitchButton);
		this.rgpdSmsTextView                = findViewById(R.id.rgpdSmsTextView);
		this.rgpdSmsSwitchButton            = findViewById(R.id.rgpdSmsSwitchButton);

		Button rgpdValiderButton            = findViewById(R.id.rgpdValiderButton);

		// Field initializers have already run, so calendar is null here and is always created;
		// reloadDatas then moves it to the stored or default date.
		if (calendar == null)
			calendar = Calendar.getInstance();

		rgpdCloseButton.setOnClickListener(v -> closeAction());

		// rgpdFirstnameLayout, rgpdLastnameLayout, rgpdPhoneLayout & rgpdBirthdateLayout
		SSUtils.setCustomBackground(rgpdFirstnameLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));
		SSUtils.setCustomBackground(rgpdLastnameLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));
		SSUtils.setCustomBackground(rgpdPhoneLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));
		this.rgpdTelephoneInputLayout.setDefaultCountry(SSFormatters.getLocaleCountry());
		if (this.rgpdTelephoneInputLayout.getTextInputLayout().getEditText() != null)
		{
			this.rgpdTelephoneInputLayout.getTextInputLayout().getEditText().setBackgroundColor(Color.TRANSPARENT);
			this.rgpdTelephoneInputLayout.getTextInputLayout().getEditText().setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
		}
		SSUtils.setCustomBackground(rgpdBirthdateLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));
		// Taps on the overlay view, not on the birthdate edit text, open the date picker.
		rgpdBirthdateOverlayView.setOnClickListener(v -> birthdateAction());

		// Only year, month and day of the shared calendar change, so its time of day is kept;
		// monthOfYear is zero-based, as the picker reports it. Validation and saving read the date
		// from the calendar, not from the shown text.
		this.datePickerListener = (datePicker, year, monthOfYear, dayOfMonth) ->
		{
			this.calendar.set(Calendar.YEAR,        year);
			this.calendar.set(Calendar.MONTH,       monthOfYear);
			this.calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);

			this.rgpdBirthdateEditText.setText(SSFormatters.string(this.context, this.calendar.getTime(), SSFormattersTemplate.dMMMMyyyy));
		};

		// Opens the link with an ACTION_VIEW intent; any failure, such as no activity able to open
		// it, is swallowed. Returning true marks the click as handled.
		BetterLinkMovementMethod.OnLinkClickListener onLinkClickListener = (textView, url) ->
		{
			try
			{
				Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
				universalLinkIntent.setData(Uri.parse(url));
				context.startActivity(universalLinkIntent);
			}
			catch (Exception ignored) {}
			return true;
		};

		// rgpdMention
		rgpdMentionSwitchButton.setOnClickListener(v -> mentionAction());
		Linkify.addLinks(this.rgpdMentionTextView, Linkify.ALL);
		this.rgpdMentionTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
		// Long clicks on links are consumed and do nothing.
		BetterLinkMovementMethod.linkify(Linkify.ALL, this.rgpdMentionTextView)
			.setOnLinkClickListener(onLinkClickListener)
			.setOnLinkLongClickListener((textView, url) -> true);

		// rgpdEmail
		rgpdEmailSwitchButton.setOnClickListener(v -> emailAction());
		Linkify.addLinks(this.rgpdEmailTextView, Linkify.ALL);
		this.rgpdEmailTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
		BetterLinkMovementMethod.linkify(Linkify.ALL, this.rgpdEmailTextView)
			.setOnLinkClickListener(onLinkClickListener)
			.setOnLinkLongClickListener((textView, url) -> true);

		// rgpdSms
		rgpdSmsSwitchButton.setOnClickListener(v -> smsAction());
		Linkify.addLinks(this.rgpdSmsTextView, Linkify.ALL);
		this.rgpdSmsTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
		BetterLinkMovementMethod.linkify(Linkify.ALL, this.rgpdSmsTextView)
			.setOnLinkClickListener(onLinkClickListener)
			.setOnLinkLongClickListener((textView, url) -> true);

		rgpdValiderButton.setOnClickListener(v -> validerAction());

		// Runs last so that every view field used by reloadDatas is already bound.
		reloadDatas();
	}

	private void reloadDatas()
	{
		// RGPD
		String mentionText = SSSetupDAO.configuration(this.context, "_OPTIN_CGV_MENTIONS_TEXT_");
		this.rgpdMentionTextView.setText(HtmlCompat.fromHtml(mentionText, HtmlCompat.FROM_HTML_MODE_LEGACY));

		String emailText = SSSetupDAO.configuration(this.context, "_OPTIN_EMAIL_MENTIONS_TEXT_");
		this.rgpdEmailTextView.setText(HtmlCompat.fromHtml(emailText, HtmlCompat.FROM_HTML_MODE_LEGACY));

		String smsText = SSSetupDAO.configuration(this.context, "_OPTIN_SMS_MENTIONS_TEXT_");
		this.rgpdSmsTextView.setText(HtmlCompat.fromHtml(smsText, HtmlCompat.FROM_HTML_MODE_LEGACY));

		if (customer == null)
			return;

		String firstname = SSJSONUtils.getStringValue(this.customer, "firstname").trim();
		String lastname  = SSJSONUtils.getStringValue(this.customer, "lastname").trim();
		String birthday  = SSJSONUtils.getStringValue(this.customer, "birthday").trim();
		String phone     = SSJSONUtils.getStringValue(this.customer, "phone").trim();

		// A flag is on only when the trimmed stored string is exactly "1"; "0", "" or "true" all
		// leave it off.
		this.mention     = SSJSONUtils.getStringValue(this.customer, "optin").trim().contentEquals("1");
		this.email       = SSJSONUtils.getStringValue(this.customer, "mail_alert").trim().contentEquals("1");
		this.sms         = SSJSONUtils.getStringValue(this.customer, "sms").trim().contentEquals("1");

		this.rgpdFirstnameEditText.setText(firstname);
		this.rgpdLastnameEditText.setText(lastname);
		this.rgpdTelephoneInputLayout.setPhoneNumber(phone);

		// The birthday is expected as yyyy-MM-dd. For example "1990-07-15" gives year 1990, month
		// index 6 and day 15. On a parse error the edit text stays empty, so the stored birthday
		// is not rewritten later.
		if (birthday.length() == 10 && !birthday.contentEquals("0000-00-00"))
		{
			try
			{
				String year         = birthday.substring(0, 4);
				String monthOfYear  = birthday.substring(5, 7);
				String dayOfMonth   = birthday.substring(8, 10);

				this.calendar.set(Calendar.YEAR,        Integer.parseInt(year));
				this.calendar.set(Calendar.MONTH,       Integer.parseInt(monthOfYear) - 1);
				this.calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(dayOfMonth));
				this.rgpdBirthdateEditText.setText(SSFormatters.string(this.context, this.calendar.getTime(), SSFormattersTemplate.dMMMMyyyy));
			}
			catch (Exception e)
			{
				Log.d("SSRgpdView", "Error reloadDatas : " + e.getMessage());
			}
		}
		else
		{
			// 18 calendar years before now
			this.calendar.setTimeInMillis(System.currentTimeMillis());
			// The birthdate text stays empty here, so this default only seeds the picker and the
			// age check.
			this.calendar.add(Calendar.YEAR, -18);
		}

		// For example, filled names and phone with birthday "1990-07-15" hide the layout, while an
		// empty phone or the "0000-00-00" placeholder shows it.
		if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty())
			rgpdInfosLayout.setVisibility(View.VISIBLE);
		else
			rgpdInfosLayout.setVisibility(View.GONE);

		this.rgpdMentionSwitchButton.setImageResource(mention ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
		this.rgpdEmailSwitchButton.setImageResource(email ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
		this.rgpdSmsSwitchButton.setImageResource(  sms ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
	}

	/**
	 * Called before every action. The birthdate field is not included because it is filled only
	 * through the picker.
	 */
	private void hideKeyboard()
	{
		SSUtils.hideKeyboard(this.context, this.rgpdFirstnameEditText);
		SSUtils.hideKeyboard(this.context, this.rgpdLastnameEditText);
		if (this.rgpdTelephoneInputLayout.getTextInputLayout().getEditText() != null)
			SSUtils.hideKeyboard(this.context, this.rgpdTelephoneInputLayout.getTextInputLayout().getEditText());
	}
	/**
	 * Reports this.customer as it stands now. After a failed validation it may already hold the
	 * edited values.
	 */
	private void closeAction()
	{
		hideKeyboard();
		if (this.onRgpdViewListener != null)
			this.onRgpdViewListener.customerUpdated(this, this.customer);
		((BaseActivity) this.context).hidePopupView();
	}

	/**
	 * The picker opens on the calendar's current date, and a picked date goes back through
	 * datePickerListener.
	 */
	private void birthdateAction()
	{
		hideKeyboard();

		if (this.calendar == null)
			return;

		DatePickerDialog dialog = new DatePickerDialog(this.context, R.style.CustomDatePickerDialog, this.datePickerListener, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
		// 10 years of 365.25 days before now
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 315576000000L);
		dialog.show();
	}

	private void mentionAction()
	{
		// Toggling only changes the local flag and its image; nothing reaches the customer until
		// validerAction.
		this.mention = !this.mention;
		this.rgpdMentionSwitchButton.setImageResource(this.mention ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
	}

	private void emailAction()
	{
		this.email = !this.email;
		this.rgpdEmailSwitchButton.setImageResource(this.email ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
	}

	private void smsAction()
	{
		this.sms = !this.sms;
		this.rgpdSmsSwitchButton.setImageResource(this.sms ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
	}

	/**
	 * Works on its own Calendar, so the passed Date is not changed. It returns true only when
	 * birthdate plus the given years is strictly before now; for example, a birthdate 17 years ago
	 * with 18 gives a target one year ahead, so false.
	 */
	public static boolean hasYearsPassed(Date birthdate, int yearsToForbidden)
	{
		Calendar birthCalendar = Calendar.getInstance();
		birthCalendar.setTime(birthdate);

		birthCalendar.add(Calendar.YEAR, yearsToForbidden);

		Date targetDate = birthCalendar.getTime();

		return targetDate.before(new Date()); // Compare avec la date actuelle
	}

	/**
	 * The checks run in a fixed order: age, then mention consent, then required fields. Each
	 * failure shows an alert and returns before the customer is touched.
	 */
	private void validerAction()
	{
		hideKeyboard();

		if (calendar != null)
		{
			String minYearForbiddenString = SSSetupDAO.configuration(this.context, "_MIN_YEAR_FORBIDDEN_");
			int minYearForbidden = 18;
			// A missing or non-numeric configuration value keeps the minimum at 18.
			try { minYearForbidden = Integer.parseInt(minYearForbiddenString); } catch (Exception ignored) {}
			// The age check runs even when not mandatory and with no birthdate entered, using the
			// default calendar. For example, a minimum of 21 against the default of 18 years back
			// gives a target 3 years ahead, so validation is blocked.
			if (!hasYearsPassed(this.calendar.getTime(), minYearForbidden))
			{
				((BaseActivity) this.context).showAlertDialog(this.context.getString(R.string.activation_impossible),
					this.context.getString(R.string.vous_devez_avoir_au_moins_x_ans).replace("{{0}}", String.valueOf(minYearForbidden)),
					this.context.getString(R.string.ok), null);
				return;
			}
		}

		if (this.mandatory && !this.mention)
		{
			((BaseActivity) this.context).showAlertDialog(this.context.getResources().getString(R.string.activation_impossible),
				this.context.getResources().getString(R.string.merci_de_valider_les_cgv_et_cgu), this.context.getResources().getString(R.string.ok), null);
			return;
		}

		// An empty birthdate blocks only while the infos layout is visible; when it is hidden,
		// every stored value was present at load.
		if (this.mandatory && (this.rgpdFirstnameEditText.getText().toString().isEmpty()
			|| this.rgpdLastnameEditText.getText().toString().isEmpty()
			|| this.calendar == null
			|| (this.rgpdBirthdateEditText.getText().toString().isEmpty() && this.rgpdInfosLayout.getVisibility() == View.VISIBLE)
			|| this.rgpdTelephoneInputLayout.getPhoneNumber().isEmpty()))
		{
			((BaseActivity) this.context).showAlertDialog(this.context.getResources().getString(R.string.activation_impossible),
				this.context.getResources().getString(R.string.tous_les_champs_doivent_etre_renseignes), this.context.getResources().getString(R.string.ok), null);
			return;
		}

		// Only non-empty inputs overwrite the customer, untrimmed, so an empty field keeps the
		// stored value when not mandatory.
		if (!this.rgpdFirstnameEditText.getText().toString().isEmpty())
			SSJSONUtils.setValue(this.customer, "firstname", this.rgpdFirstnameEditText.getText().toString());
		if (!this.rgpdLastnameEditText.getText().toString().isEmpty())
			SSJSONUtils.setValue(this.customer, "lastname",  this.rgpdLastnameEditText.getText().toString());
		if (!this.rgpdTelephoneInputLayout.getPhoneNumber().isEmpty())
			SSJSONUtils.setValue(this.customer, "phone",  this.rgpdTelephoneInputLayout.getPhoneNumber());

		// The birthday is written from the calendar only when a date is shown, either stored or
		// picked. The default date is never saved.
		if (this.calendar != null && !this.rgpdBirthdateEditText.getText().toString().isEmpty())
		{
			String birthday  = SSFormatters.string(this.context, this.calendar.getTime(), SSFormattersTemplate.yyyyMMdd);
			SSJSONUtils.setValue(this.customer, "birthday",  birthday);
		}

		// The three flags are always written, whatever was stored before.
		SSJSONUtils.setValue(this.customer, "optin",     this.mention ? "1" : "0");
		SSJSONUtils.setValue(this.customer, "mail_alert",this.email ? "1" : "0");
		SSJSONUtils.setValue(this.customer, "sms",       this.sms ? "1" : "0");

		((BaseActivity)this.context).showLoader(true);
		new UpdateProfilTask().startTask();
	}

	/**
	 * Sends the customer, then fetches it again from the server. The update counts as successful
	 * when the send response carries a non-empty id_customer. errorMessage starts as the generic
	 * retry message and is cleared only on that path.
	 */
	private class UpdateProfilTask extends SSAsyncTask
	{
		/**
		 * Read in onPostExecute to choose between the failure alert and the success path.
		 */
		private String errorMessage = SSRgpdView.this.context.getString(R.string.veuillez_reessayer_ulterieurement);

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				JSONObject current = SSWebServices.current(SSRgpdView.this.context, SSRgpdView.this.customer);
				if (current != null)
				{
					String idCustomer = SSJSONUtils.getStringValue(current, "id_customer");
					if (!idCustomer.isEmpty())
					{
						// The local customer is replaced by the server copy when that copy carries
						// an id_customer; the listener receives it on success.
						this.errorMessage = "";
						// Whatever this second call returns, errorMessage is already cleared, so
						// the update still counts as successful.
						JSONObject updated = SSWebServices.customer(SSRgpdView.this.context);
						if (updated != null)
						{
							String idCustomer1 = SSJSONUtils.getStringValue(updated, "id_customer");
							if (!idCustomer1.isEmpty())
								SSRgpdView.this.customer = updated;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception is logged and the customer is kept. The error message stays set,
				// so the failure alert is shown.
				Log.d("SSRgpdView", "Error UpdateProfilTask : " + e.getMessage());
			}

			// The result of doInBackground is whatever the superclass returns; the outcome travels
			// through errorMessage and customer.
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The loader is hidden before either outcome. On failure the popup stays open; on
			// success the listener gets the possibly refreshed customer before the popup closes.
			super.onPostExecute(result);

			((BaseActivity)SSRgpdView.this.context).showLoader(false);

			if (!this.errorMessage.isEmpty())
			{
				((BaseActivity) SSRgpdView.this.context).showAlertDialog(SSRgpdView.this.context.getString(R.string.mise_a_jour_des_donnees_impossible),
					this.errorMessage, SSRgpdView.this.context.getString(R.string.ok), null);
			}
			else
			{
				if (SSRgpdView.this.onRgpdViewListener != null)
					SSRgpdView.this.onRgpdViewListener.customerUpdated(SSRgpdView.this, SSRgpdView.this.customer);
				((BaseActivity) SSRgpdView.this.context).hidePopupView();
			}
		}
	}
}
