/*
 * Shows and edits the customer's profile in four collapsible sections: personal details, SMS and
 * newsletter alerts, password change, and account management. construct binds the views and
 * listeners, then LoadDatasTask fetches the customer JSON, fills the fields and hides the loader
 * shown just before it starts. Edits to names, phone, birthday, fiscal number and primary address
 * are written into that shared customer object and sent whole by UpdateProfilTask. Alerts and
 * password use their own tasks and calls. lastOpened records which section the header handlers
 * treat as current, and their arrow rotations assume it stays in step with the content layouts'
 * visibility.
 */
package com.ixdavan.common.fragments.compte.profil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFiscalUtils;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.compte.profil.SSProfilAdresseView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSProfilFragment extends SSFragmentParent
{
	/**
	 * Names the four sections; lastOpened holds one of these values and each header action
	 * branches on it to decide which arrows to turn.
	 */
	private enum TabMonProfil {
		MES_INFOS_PERSO,
		GESTION_ALERTES,
		MODIFIER_MDP,
		GESTION_COMPTE
	}

	// Parents implementation

	@Override
	protected int getViewLayout()
	{
		return (R.layout.fragment_profil);
	}

	@Override
	public boolean isChildren()
	{
		return (true);
	}

	@Override
	protected String getNavigationBarTitle()
	{
		return (activity.getString(R.string.mon_profil));
	}

	// Fragment life cycle

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return (inflater.inflate(R.layout.fragment_profil, container, false));
	}

	@Override
	public void construct(Bundle savedInstanceState)
	{
		// Every lookup below goes through getView(), so without an inflated view there is nothing
		// to bind and the method returns before touching any field.
		if (getView() == null)
		{
			return;
		}

		LinearLayout profilInfosPersoHeaderLayout = (LinearLayout)getView().findViewById(R.id.profilInfosPersoHeaderLayout);
		View profilAdresseOverlayView = getView().findViewById(R.id.profilAdresseOverlayView);
		View profilDateNaissanceOverlayView = getView().findViewById(R.id.profilDateNaissanceOverlayView);
		LinearLayout profilAlertesHeaderLayout = (LinearLayout)getView().findViewById(R.id.profilAlertesHeaderLayout);
		LinearLayout profilModifierMdpHeaderLayout = (LinearLayout)getView().findViewById(R.id.profilModifierMdpHeaderLayout);
		LinearLayout profilGestionCompteHeaderLayout = (LinearLayout)getView().findViewById(R.id.profilGestionCompteHeaderLayout);
		Button profilValiderButton = (Button)getView().findViewById(R.id.profilValiderButton);
		Button profilGestionCompteSupprimerButton = (Button)getView().findViewById(R.id.profilGestionCompteSupprimerButton);

		// These lookups fill fields that the actions and tasks later dereference without null
		// checks, so those methods assume construct has already run.
		profilInfosPersoArrowImageView = (ImageView)getView().findViewById(R.id.profilInfosPersoArrowImageView);
		profilInfosPersoContentLayout = (LinearLayout)getView().findViewById(R.id.profilInfosPersoContentLayout);
		profilPrenomEditText = (SSEditText)getView().findViewById(R.id.profilPrenomEditText);
		profilNomEditText = (SSEditText)getView().findViewById(R.id.profilNomEditText);
		profilEmailEditText = (SSEditText)getView().findViewById(R.id.profilEmailEditText);
		profilAdresseEditText = (SSEditText)getView().findViewById(R.id.profilAdresseEditText);
		profilTelephoneInputLayout = (PhoneInputLayout)getView().findViewById(R.id.profilTelephoneInputLayout);
		profilPhoneHintTextView = (TextView)getView().findViewById(R.id.profilPhoneHintTextView);
		profilDateNaissanceEditText = (SSEditText)getView().findViewById(R.id.profilDateNaissanceEditText);
		profilFiscalTextInputLayout = (TextInputLayout)getView().findViewById(R.id.profilFiscalTextInputLayout);
		profilFiscalEditText = (SSEditText)getView().findViewById(R.id.profilFiscalEditText);

		profilAlertesArrowImageView = (ImageView)getView().findViewById(R.id.profilAlertesArrowImageView);
		profilAlertesSmsImageView = (ImageView)getView().findViewById(R.id.profilAlertesSmsImageView);
		profilAlertesSmsTextView = (TextView)getView().findViewById(R.id.profilAlertesSmsTextView);
		profilAlertesNewsletterImageView = (ImageView)getView().findViewById(R.id.profilAlertesNewsletterImageView);
		profilAlertesNewsletterTextView = (TextView)getView().findViewById(R.id.profilAlertesNewsletterTextView);
		profilGestionAlertesContentLayout = (LinearLayout)getView().findViewById(R.id.profilGestionAlertesContentLayout);

		profilModifierMdpArrowImageView = (ImageView)getView().findViewById(R.id.profilModifierMdpArrowImageView);
		profilModifierMdpContentLayout = (LinearLayout)getView().findViewById(R.id.profilModifierMdpContentLayout);
		profilAncienMdpEditText = (SSEditText)getView().findViewById(R.id.profilAncienMdpEditText);
		profilNouveauMdpEditText = (SSEditText)getView().findViewById(R.id.profilNouveauMdpEditText);
		profilConfirmeNouveauMdpEditText = (SSEditText)getView().findViewById(R.id.profilConfirmeNouveauMdpEditText);

		profilGestionCompteArrowImageView = (ImageView)getView().findViewById(R.id.profilGestionCompteArrowImageView);
		profilGestionCompteContentLayout = (LinearLayout)getView().findViewById(R.id.profilGestionCompteContentLayout);

		// Each header and control only forwards to an action method; the behaviour lives in those
		// methods below.
		profilInfosPersoHeaderLayout.setOnClickListener((view) -> {
			infosPersoHeaderAction();
		});

		profilAdresseOverlayView.setOnClickListener((view) -> {
			adresseAction();
		});

		profilDateNaissanceOverlayView.setOnClickListener((view) -> {
			dateNaissanceAction();
		});

		profilAlertesHeaderLayout.setOnClickListener((view) -> {
			alertesHeaderAction();
		});

		profilAlertesSmsImageView.setOnClickListener((view) -> {
			alertesSmsAction();
		});

		profilAlertesNewsletterImageView.setOnClickListener((view) -> {
			newsletterAction();
		});

		profilModifierMdpHeaderLayout.setOnClickListener((view) -> {
			modifierMdpHeaderAction();
		});

		profilGestionCompteHeaderLayout.setOnClickListener((view) -> {
			gestionCompteHeaderAction();
		});

		profilValiderButton.setOnClickListener((view) -> {
			validerAction();
		});

		// Shared by the first and last name fields and acting only on focus loss: the text is
		// copied into customer under "firstname" or "lastname" and UpdateProfilTask starts. Text
		// equal to the stored value sends nothing, so entering and leaving a field without typing
		// costs no request; focus changes on any other view return early.
		View.OnFocusChangeListener onFocusChangeListener =  (view, focus) -> {
			if (!focus)
			{
				if ((view == profilPrenomEditText) && (profilPrenomEditText.getText() != null))
				{
					if (profilPrenomEditText.getText().toString().contentEquals(SSJSONUtils.getStringValue(customer, "firstname")))
					{
						return;
					}

					SSJSONUtils.setValue(customer, "firstname", profilPrenomEditText.getText().toString());
				}
				else if ((view == profilNomEditText) && (profilNomEditText.getText() != null))
				{
					if (profilNomEditText.getText().toString().contentEquals(SSJSONUtils.getStringValue(customer, "lastname")))
					{
						return;
					}

					SSJSONUtils.setValue(customer, "lastname", profilNomEditText.getText().toString());
				}
				else
				{
					return;
				}

				// Reached only when one of the two names changed; the whole customer object, not
				// just the edited field, goes to the server.
				new UpdateProfilTask().startTask();
			}
		};

		profilPrenomEditText.setOnFocusChangeListener(onFocusChangeListener);
		profilNomEditText.setOnFocusChangeListener(onFocusChangeListener);

		profilGestionCompteSupprimerButton.setOnClickListener((view) -> {
			supprimerAction();
		});

		// The phone field is styled in code: white text, a gray hint, and a default country taken
		// from the current locale.
		profilTelephoneInputLayout.setTextColor(Color.WHITE);
		profilTelephoneInputLayout.getEditText().setHint(getString(R.string.telephone));
		profilTelephoneInputLayout.getEditText().setTextColor(Color.WHITE);
		profilTelephoneInputLayout.getEditText().setHintTextColor(ContextCompat.getColor(activity, R.color.ss_mid_gray));
		profilTelephoneInputLayout.setDefaultCountry(SSFormatters.getLocaleCountry());
		// Runs on both gaining and losing focus. On gain the inline hint is cleared and the
		// separate hint label shown; on loss the inline hint returns and the label stays only if a
		// number was typed. In both cases the current number is written into customer and
		// UpdateProfilTask starts, with no comparison against the stored phone.
		profilTelephoneInputLayout.getEditText().setOnFocusChangeListener((view, focus) -> {
			if (focus)
			{
				profilTelephoneInputLayout.getEditText().setHint("");
				profilPhoneHintTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				profilTelephoneInputLayout.getEditText().setHint(getString(R.string.telephone));
				profilPhoneHintTextView.setVisibility(profilTelephoneInputLayout.getEditText().getText().length() > 0 ? View.VISIBLE : View.GONE);
			}

			SSJSONUtils.setValue(customer, "phone", profilTelephoneInputLayout.getPhoneNumber());

			new UpdateProfilTask().startTask();
		});

		// The calendar survives repeated construct calls on the same instance, so a date already
		// picked or loaded is kept and only the first call sets the default. It seeds the date
		// picker and is overwritten by LoadDatasTask when a birthday is stored.
		if (calendar == null)
		{
			calendar = Calendar.getInstance();
			// Default to 18 years ago
			calendar.setTimeInMillis(System.currentTimeMillis() - 568036800000L);
		}

		// Keeps calendar in step with the picked date so the picker reopens on it, and shows the
		// date in long form. The yyyyMMdd form is compared with the stored birthday, so picking
		// the day already stored leaves customer untouched and sends nothing.
		datePickerListener = (view, year, month, day) -> {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);

			profilDateNaissanceEditText.setText(SSFormatters.string(activity, calendar.getTime(), SSFormattersTemplate.dMMMMyyyy));

			String birthday = SSFormatters.string(activity, calendar.getTime(), SSFormattersTemplate.yyyyMMdd);

			if (SSJSONUtils.getStringValue(customer, "birthday").contentEquals(birthday))
			{
				return;
			}

			SSJSONUtils.setValue(customer, "birthday", birthday);

			new UpdateProfilTask().startTask();
		};

		// On focus loss the field is checked only when customer holds the fiscal number as a
		// String; any other type does nothing. An unchanged value is ignored, one rejected by
		// SSFiscalUtils shows an alert and tracks an error event without touching customer, and an
		// accepted one is stored and sent. A missing key makes JSONObject.get throw, which the
		// catch only logs.
		profilFiscalEditText.setOnFocusChangeListener((view, focus) -> {
			if (!focus)
			{
				try {
					Object fiscalNumber = customer.get("tax_indentification_number");

					if (fiscalNumber instanceof String)
					{
						if (((String)fiscalNumber).contentEquals(profilFiscalEditText.getText().toString()))
						{
							return;
						}

						if (!SSFiscalUtils.isFiscalNumberValide(profilFiscalEditText.getText().toString()))
						{
							AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
							alertDialog.setTitle(getString(R.string.mise_a_jour_des_donnees_impossible));
							alertDialog.setMessage(getString(R.string.ce_numero_fiscal_n_est_pas_valide));
							// The OK button has an empty handler, so it just closes the dialog.
							alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok),
									(dialog, which) -> { });

							alertDialog.show();

							SSTracking.trackEvent(activity, "erreur", getString(R.string.mise_a_jour_des_donnees_impossible), getString(R.string.ce_numero_fiscal_n_est_pas_valide), "compte/profil/infos");
						}
						else
						{
							SSJSONUtils.setValue(customer,"tax_indentification_number", profilFiscalEditText.getText().toString());

							new UpdateProfilTask().startTask();
						}
					}
				}
				catch (Exception e) {
					SSUtils.log("SSProfilFragment", "Error update fiscal number : " + e.getMessage());
				}
			}
		});

		// The screen opens with only personal details expanded and its arrow turned, matching the
		// default lastOpened of MES_INFOS_PERSO so the first header tap starts from a consistent
		// state.
		profilInfosPersoContentLayout.setVisibility(View.VISIBLE);
		profilGestionAlertesContentLayout.setVisibility(View.GONE);
		profilModifierMdpContentLayout.setVisibility(View.GONE);
		profilGestionCompteContentLayout.setVisibility(View.GONE);

		SSUtils.expandOrCollapseView(profilInfosPersoContentLayout,true);
		rotateView(profilInfosPersoArrowImageView, true, 300);

		// The loader stays up until LoadDatasTask.onPostExecute hides it, whatever the outcome of
		// the fetch.
		activity.showLoader(true);

		new LoadDatasTask().startTask();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The screen is tracked on every resume, apart from the per-section screen tracking done
		// by the header actions.
		SSTracking.trackScreen(activity,"compte", "mon profil", "profil/infos");
	}

	/**
	 * Fills the phone field from loaded data with the same hint handling as the focus listener: a
	 * number clears the inline hint and shows the hint label, an empty string restores the inline
	 * hint and hides the label. phoneNumber must be non-null because its length is read first.
	 */
	private void setPhoneNumber(String phoneNumber)
	{
		if (phoneNumber.length() > 0)
		{
			profilTelephoneInputLayout.getEditText().setHint("");
			profilPhoneHintTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			profilTelephoneInputLayout.getEditText().setHint(getString(R.string.telephone));
			profilPhoneHintTextView.setVisibility(View.GONE);
		}

		profilTelephoneInputLayout.getEditText().setText(phoneNumber);
	}

	// Layout

	public void rotateView(View v, Boolean expand, Integer duration)
	{
		// Turns the view between 0 and 180 degrees around its own centre: expand true goes 0 to
		// 180, false goes 180 to 0. setFillAfter keeps the end angle once the animation finishes;
		// without it the arrow would snap back. Every call site passes 300 ms.
		RotateAnimation rotate = new RotateAnimation((expand ? 0.f : 180.f), (expand ? 180.f : 0.f), RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(duration);
		rotate.setFillAfter(true);
		v.startAnimation(rotate);
	}

	// Actions

	public void infosPersoHeaderAction()
	{
		// Which arrows turn depends on lastOpened. If personal details was current its arrow turns
		// back and the alerts arrow turns up, matching the alerts section that opens when this one
		// closes; otherwise the personal details arrow turns up and the recorded section's arrow
		// turns back.
		if (lastOpened == TabMonProfil.MES_INFOS_PERSO)
		{
			rotateView(profilInfosPersoArrowImageView, false, 300);
			rotateView(profilAlertesArrowImageView, true, 300);
		}
		else if (lastOpened == TabMonProfil.GESTION_ALERTES)
		{
			rotateView(profilInfosPersoArrowImageView, true, 300);
			rotateView(profilAlertesArrowImageView, false, 300);
		}
		else if (lastOpened == TabMonProfil.MODIFIER_MDP)
		{
			rotateView(profilInfosPersoArrowImageView, true, 300);
			rotateView(profilModifierMdpArrowImageView, false, 300);
		}
		else
		{
			rotateView(profilInfosPersoArrowImageView, true, 300);
			rotateView(profilGestionCompteArrowImageView, false, 300);
		}

		boolean expand = false;

		// Toggles by visibility: a hidden section opens and becomes lastOpened, an open one closes
		// and alerts opens in its place, so lastOpened moves to GESTION_ALERTES. A visibility
		// other than GONE or VISIBLE leaves expand false and lastOpened unchanged. From the
		// initial state, a tap collapses personal details and expands alerts.
		if (profilInfosPersoContentLayout.getVisibility() == View.GONE)
		{
			expand = true;
			lastOpened = TabMonProfil.MES_INFOS_PERSO;
		}
		else if (profilInfosPersoContentLayout.getVisibility() == View.VISIBLE)
		{
			expand = false;
			lastOpened = TabMonProfil.GESTION_ALERTES;
		}

		// The password and account sections are collapsed whatever the toggle result.
		SSUtils.expandOrCollapseView(profilInfosPersoContentLayout,  expand);
		SSUtils.expandOrCollapseView(profilGestionAlertesContentLayout, !expand);
		SSUtils.expandOrCollapseView(profilModifierMdpContentLayout, false);
		SSUtils.expandOrCollapseView(profilGestionCompteContentLayout, false);

		SSTracking.trackScreen(activity,"compte", "mon profil", "profil/infos");
	}

	public void adresseAction()
	{
		// With no loaded addresses there is nothing to choose, so no popup opens.
		if (adresses.size() == 0)
		{
			return;
		}

		// The chooser is built fresh on each tap, anchored to the bottom of its parent and
		// preselected on selectedAdresseIndex.
		SSProfilAdresseView profilAdresseView = new SSProfilAdresseView(activity);

		RelativeLayout.LayoutParams profilAdresseViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		profilAdresseViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		profilAdresseView.setLayoutParams(profilAdresseViewLayoutParams);

		profilAdresseView.loadWithAdresses(adresses, selectedAdresseIndex);
		// Choosing the address that is already primary does nothing. Otherwise customer's
		// id_address_primary, the remembered index and the displayed description change together,
		// then the whole customer is sent.
		profilAdresseView.setOnProfilAdresseViewListener((view, adresse, index) -> {
			String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");

			if (SSJSONUtils.getStringValue(customer, "id_address_primary").contentEquals(idAddress))
			{
				return;
			}

			SSJSONUtils.setValue(customer, "id_address_primary", idAddress);

			selectedAdresseIndex = index;

			profilAdresseEditText.setText(SSJSONUtils.getStringValue(adresse, "description"));

			new UpdateProfilTask().startTask();
		});

		activity.showPopupView(profilAdresseView);
	}

	public void dateNaissanceAction()
	{
		// The soft keyboard left open by a text field is hidden before the dialog appears.
		SSUtils.hideKeyboard(activity);

		// The picker opens on the calendar date, which is the stored birthday, the last pick, or
		// the default set in construct.
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity, R.style.CustomDatePickerDialog, datePickerListener,
								calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		// At most 10 years ago
		datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 315576000000L);
		datePickerDialog.show();
	}

	public void alertesHeaderAction()
	{
		// Same pattern as infosPersoHeaderAction one section further on: when alerts was current
		// its arrow turns back and the password arrow turns up, since closing alerts opens the
		// password section.
		if (lastOpened == TabMonProfil.MES_INFOS_PERSO)
		{
			rotateView(profilAlertesArrowImageView, true, 300);
			rotateView(profilInfosPersoArrowImageView, false, 300);
		}
		else if (lastOpened == TabMonProfil.GESTION_ALERTES)
		{
			rotateView(profilAlertesArrowImageView, false, 300);
			rotateView(profilModifierMdpArrowImageView, true, 300);
		}
		else if (lastOpened == TabMonProfil.MODIFIER_MDP)
		{
			rotateView(profilAlertesArrowImageView, true, 300);
			rotateView(profilModifierMdpArrowImageView, false, 300);
		}
		else
		{
			rotateView(profilAlertesArrowImageView, true, 300);
			rotateView(profilGestionCompteArrowImageView, false, 300);
		}

		boolean expand = false;

		// An open alerts section closes and the password section opens, with lastOpened moving to
		// MODIFIER_MDP; a hidden one opens and becomes lastOpened.
		if (profilGestionAlertesContentLayout.getVisibility() == View.GONE)
		{
			expand = true;
			lastOpened = TabMonProfil.GESTION_ALERTES;
		}
		else if (profilGestionAlertesContentLayout.getVisibility() == View.VISIBLE)
		{
			expand = false;
			lastOpened = TabMonProfil.MODIFIER_MDP;
		}

		SSUtils.expandOrCollapseView(profilInfosPersoContentLayout, false);
		SSUtils.expandOrCollapseView(profilGestionAlertesContentLayout, expand);
		SSUtils.expandOrCollapseView(profilModifierMdpContentLayout, !expand);
		SSUtils.expandOrCollapseView(profilGestionCompteContentLayout, false);

		// Each section has its own tracking path, logged on every header tap whether the section
		// opens or closes.
		SSTracking.trackScreen(activity,"compte", "mon profil", "profil/optin");
	}

	public void alertesSmsAction()
	{
		// PerformSmsTask.onPostExecute hides the loader on success and on failure.
		activity.showLoader(true);

		// No target value is passed; the label and icon are then set from the "sms" value in the
		// response.
		new PerformSmsTask().startTask();

		// The label read here is still the one from before the tap, because the task's result is
		// applied later on the UI thread. The subscribe label is the one shown when not
		// subscribed, so it maps to the checking event.
		String action = profilAlertesSmsTextView.getText().toString().contentEquals(getString(R.string.m_abonner_au_sms)) ? "coche sms et newsletter" : "décoche sms et newsletter";

		SSTracking.trackEvent(activity, "compte", action, "SMS", "compte/profil/infos");
	}

	public void newsletterAction()
	{
		activity.showLoader(true);

		// As for SMS, the label still reflects the state before the tap when the event name is
		// chosen.
		new PerformNewsletterTask().startTask();

		String action = profilAlertesNewsletterTextView.getText().toString().contentEquals(getString(R.string.m_abonner_a_la_newsletter)) ? "coche sms et newsletter" : "décoche sms et newsletter";

		SSTracking.trackEvent(activity, "compte", action, "MAIL", "compte/profil/infos");
	}

	/**
	 * Derives the opt-in state from the label texts, not from customer, so it must run after a
	 * task has set the labels. Both subscribed gives "SMS + mail", one gives "SMS" or "mail",
	 * neither gives an empty string.
	 */
	private void updateSmsNewsletterTracking()
	{
		boolean sms = profilAlertesSmsTextView.getText().toString().contentEquals(getString(R.string.je_suis_abonne_au_sms));
		boolean newsletter = profilAlertesNewsletterTextView.getText().toString().contentEquals(getString(R.string.je_suis_abonne_a_la_newsletter));

		if (sms && newsletter)
		{
			FirebaseAnalytics.getInstance(activity).setUserProperty("user_optin", "SMS + mail");
		}
		else if (sms && !newsletter)
		{
			FirebaseAnalytics.getInstance(activity).setUserProperty("user_optin", "SMS");
		}
		else if (!sms && newsletter)
		{
			FirebaseAnalytics.getInstance(activity).setUserProperty("user_optin", "mail");
		}
		else
		{
			FirebaseAnalytics.getInstance(activity).setUserProperty("user_optin", "");
		}
	}

	public void modifierMdpHeaderAction()
	{
		// When the password section was current its arrow turns back and the account arrow turns
		// up, because closing it opens the account section.
		if (lastOpened == TabMonProfil.MES_INFOS_PERSO)
		{
			rotateView(profilModifierMdpArrowImageView, true, 300);
			rotateView(profilInfosPersoArrowImageView, false, 300);
		}
		else if (lastOpened == TabMonProfil.GESTION_ALERTES)
		{
			rotateView(profilAlertesArrowImageView, false, 300);
			rotateView(profilModifierMdpArrowImageView, true, 300);
		}
		else if (lastOpened == TabMonProfil.MODIFIER_MDP)
		{
			rotateView(profilGestionCompteArrowImageView, true, 300);
			rotateView(profilModifierMdpArrowImageView, false, 300);
		}
		else
		{
			rotateView(profilGestionCompteArrowImageView, false, 300);
			rotateView(profilModifierMdpArrowImageView, true, 300);
		}

		boolean expand = false;

		// An open password section closes and hands over to account management, with lastOpened
		// becoming GESTION_COMPTE.
		if (profilModifierMdpContentLayout.getVisibility() == View.GONE)
		{
			expand = true;
			lastOpened = TabMonProfil.MODIFIER_MDP;
		}
		else if (profilModifierMdpContentLayout.getVisibility() == View.VISIBLE)
		{
			expand = false;
			lastOpened = TabMonProfil.GESTION_COMPTE;
		}

		SSUtils.expandOrCollapseView(profilInfosPersoContentLayout, false);
		SSUtils.expandOrCollapseView(profilGestionAlertesContentLayout, false);
		SSUtils.expandOrCollapseView(profilModifierMdpContentLayout, expand);
		SSUtils.expandOrCollapseView(profilGestionCompteContentLayout, !expand);

		SSTracking.trackScreen(activity,"compte","mon profil", "profil/mdp");
	}

	public void gestionCompteHeaderAction()
	{
		// When lastOpened is GESTION_COMPTE the account arrow turns back and the personal details
		// arrow turns up, since closing this section reopens personal details; closing sections
		// thus cycles from personal details through alerts and password to account and back.
		if (lastOpened == TabMonProfil.MES_INFOS_PERSO)
		{
			rotateView(profilGestionCompteArrowImageView, true, 300);
			rotateView(profilInfosPersoArrowImageView, false, 300);
		}
		else if (lastOpened == TabMonProfil.GESTION_ALERTES)
		{
			rotateView(profilAlertesArrowImageView, false, 300);
			rotateView(profilGestionCompteArrowImageView, true, 300);
		}
		else if (lastOpened == TabMonProfil.MODIFIER_MDP)
		{
			rotateView(profilModifierMdpArrowImageView, false, 300);
			rotateView(profilGestionCompteArrowImageView, true, 300);
		}
		else
		{
			rotateView(profilInfosPersoArrowImageView, true, 300);
			rotateView(profilGestionCompteArrowImageView, false, 300);
		}

		boolean expand = false;

		// Closing the account section reopens personal details and resets lastOpened to
		// MES_INFOS_PERSO.
		if (profilGestionCompteContentLayout.getVisibility() == View.GONE)
		{
			expand = true;
			lastOpened = TabMonProfil.GESTION_COMPTE;
		}
		else if (profilGestionCompteContentLayout.getVisibility() == View.VISIBLE)
		{
			expand = false;
			lastOpened = TabMonProfil.MES_INFOS_PERSO;
		}

		SSUtils.expandOrCollapseView(profilInfosPersoContentLayout, !expand);
		SSUtils.expandOrCollapseView(profilGestionAlertesContentLayout, false);
		SSUtils.expandOrCollapseView(profilModifierMdpContentLayout, false);
		SSUtils.expandOrCollapseView(profilGestionCompteContentLayout, expand);

		SSTracking.trackScreen(activity,"compte", "mon profil", "profil/compte");
	}

	public void validerAction()
	{
		// All three fields are trimmed before any check, so surrounding spaces never reach the
		// server.
		String ancienMdp = profilAncienMdpEditText.getText().toString().trim();
		String nouveauMdp = profilNouveauMdpEditText.getText().toString().trim();
		String confirmeNouveauMdp = profilConfirmeNouveauMdpEditText.getText().toString().trim();

		// Checks stop at the first failure, in this order: an empty field, a new password
		// differing from its confirmation, then SSUtils.isValidPassword on the new one. Each
		// failure shows an alert and sends nothing.
		if (ancienMdp.isEmpty() || confirmeNouveauMdp.isEmpty() || nouveauMdp.isEmpty())
		{
			activity.showAlertDialog(activity.getResources().getString(R.string.mise_a_jour_des_donnees_impossible),
					activity.getResources().getString(R.string.tous_les_champs_doivent_etre_renseignes),
					activity.getResources().getString(R.string.ok),
					null);

			return;
		}

		if (!confirmeNouveauMdp.equals(nouveauMdp))
		{
			activity.showAlertDialog(activity.getResources().getString(R.string.mise_a_jour_des_donnees_impossible),
					activity.getResources().getString(R.string.le_nouveau_mot_de_passe_et_sa_confirmation_doivent_etre_identiques),
					activity.getResources().getString(R.string.ok),
					null);

			return;
		}

		if (!SSUtils.isValidPassword(nouveauMdp))
		{
			activity.showAlertDialog(activity.getResources().getString(R.string.mise_a_jour_des_donnees_impossible),
					activity.getResources().getString(R.string.le_nouveau_mot_de_passe_doit_avoir_huit_caracteres_minimum),
					activity.getResources().getString(R.string.ok),
					null);

			return;
		}

		// The server receives the old password, the new one and its confirmation as three separate
		// fields, even though the match was already checked here.
		JSONObject informations = new JSONObject();

		SSJSONUtils.setValue(informations, "old_password", ancienMdp);
		SSJSONUtils.setValue(informations, "new_password", nouveauMdp);
		SSJSONUtils.setValue(informations, "new_password_confirm", confirmeNouveauMdp);

		activity.showLoader(true);

		PerformUpdatePasswordTask performUpdatePasswordTask = new PerformUpdatePasswordTask();
		performUpdatePasswordTask.setInformations(informations);
		// The informations must be set before execute, because doInBackground skips the call when
		// they are null and onPostExecute then reports failure.
		performUpdatePasswordTask.execute();
	}

	// Private fields
	private JSONObject					customer = null;

	/**
	 * Birth date behind both the date picker's initial value and datePickerListener; null until
	 * construct first runs.
	 */
	private Calendar					calendar = null;
	/**
	 * Non-deleted addresses of the customer in response order. selectedAdresseIndex points into
	 * this list and changes only when a primary address is matched on load or chosen in the popup.
	 */
	private final List<JSONObject>		adresses = new ArrayList<>();
	private int							selectedAdresseIndex = 0;

	private ImageView					profilInfosPersoArrowImageView;
	private LinearLayout				profilInfosPersoContentLayout;
	private SSEditText					profilPrenomEditText;
	private SSEditText					profilNomEditText;
	private SSEditText					profilEmailEditText;
	private SSEditText					profilAdresseEditText;
	private PhoneInputLayout			profilTelephoneInputLayout;
	private TextView					profilPhoneHintTextView;
	private SSEditText					profilDateNaissanceEditText;
	private TextInputLayout				profilFiscalTextInputLayout;
	private SSEditText					profilFiscalEditText;

	private ImageView					profilAlertesArrowImageView;
	private ImageView					profilAlertesSmsImageView;
	private TextView					profilAlertesSmsTextView;
	private ImageView					profilAlertesNewsletterImageView;
	private TextView					profilAlertesNewsletterTextView;
	private LinearLayout				profilGestionAlertesContentLayout;

	private ImageView					profilModifierMdpArrowImageView;
	private LinearLayout				profilModifierMdpContentLayout;
	private SSEditText					profilAncienMdpEditText;
	private SSEditText					profilNouveauMdpEditText;
	private SSEditText					profilConfirmeNouveauMdpEditText;

	private ImageView					profilGestionCompteArrowImageView;
	private LinearLayout				profilGestionCompteContentLayout;

	/**
	 * Section the header actions treat as current; starts at MES_INFOS_PERSO to match construct
	 * expanding personal details.
	 */
	private TabMonProfil				lastOpened = TabMonProfil.MES_INFOS_PERSO;

	/**
	 * Created in construct and handed to each DatePickerDialog that dateNaissanceAction builds.
	 */
	private DatePickerDialog.OnDateSetListener	datePickerListener;

	private void supprimerAction()
	{
		// The deletion link comes from stored configuration; when it is null or empty the button
		// does nothing, otherwise the link is opened through an ACTION_VIEW intent.
		String deeplink = SSSetupDAO.configuration(activity, "_SUPPORT_CENTER_DELETE_ACCOUNT_DEEPLINK_");

		if (deeplink != null && deeplink.length() > 0)
		{
			Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
			deepLinkIntent.setData(Uri.parse(deeplink));
			startActivity(deepLinkIntent);
		}

	}

	// Private tasks
	private class LoadDatasTask extends SSAsyncTask
	{
		/**
		 * Fetches the customer into the shared field off the UI thread; any failure leaves
		 * customer null, which onPostExecute reports as a generic error.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				customer = SSWebServices.customer(activity);
			}
			catch (Exception e)
			{
				customer = null;
			}

			return (super.doInBackground(params));
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			activity.showLoader(false);

			String errorMessage = "";

			try
			{
				// A response counts as valid only with a non-empty id_customer. A null customer,
				// an empty id or any exception while filling the views all end in the same retry
				// message.
				if (customer != null)
				{
					String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");

					if (idCustomer.length() > 0)
					{
						profilPrenomEditText.setText(SSJSONUtils.getStringValue(customer, "firstname"));
						profilNomEditText.setText(SSJSONUtils.getStringValue(customer, "lastname"));
						profilEmailEditText.setText(SSJSONUtils.getStringValue(customer, "email"));

						// The list is cleared before refilling so a reload does not duplicate
						// addresses; only entries whose "deleted" equals the string "0" are kept.
						adresses.clear();

						JSONArray address = SSJSONUtils.getJSONArray(customer, "address");

						if (address != null)
						{
							for (int i = 0; i < address.length(); i++)
							{
								JSONObject adresse = address.getJSONObject(i);

								if (SSJSONUtils.getStringValue(adresse, "deleted").contentEquals("0"))
								{
									adresses.add(adresse);
								}
							}
						}

						// The primary address is matched by id; its description is shown and its
						// position becomes selectedAdresseIndex. If no kept address matches, the
						// field and index keep their previous values.
						String idAddressPrimary = SSJSONUtils.getStringValue(customer, "id_address_primary");

						if (idAddressPrimary.length() > 0)
						{
							for (int i = 0; i < adresses.size(); i++)
							{
								JSONObject adresse = adresses.get(i);
								String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");

								if (idAddressPrimary.contentEquals(idAddress))
								{
									profilAdresseEditText.setText(SSJSONUtils.getStringValue(adresse, "description"));

									selectedAdresseIndex = i;

									break;
								}
							}
						}

						setPhoneNumber(SSJSONUtils.getStringValue(customer, "phone"));

						String birthday = SSJSONUtils.getStringValue(customer, "birthday");

						// "0000-00-00" is handled like an empty birthday: the field is cleared and
						// calendar keeps its previous date.
						if ((birthday.length() > 0) && (!birthday.contentEquals("0000-00-00")))
						{
							Date date = SSFormatters.date(activity, birthday, SSFormattersTemplate.yyyyMMdd);

							calendar.setTime(date);

							profilDateNaissanceEditText.setText(SSFormatters.string(activity, date, SSFormattersTemplate.dMMMMyyyy));
						}
						else
						{
							profilDateNaissanceEditText.setText("");
						}

						// The fiscal field is shown only when the key exists and holds a String;
						// any other JSON type hides it, and the focus listener then ignores it
						// too.
						if (customer.has("tax_indentification_number"))
						{
							Object taxIdentificationNumber = customer.get("tax_indentification_number");

							if (taxIdentificationNumber instanceof String)
							{
								profilFiscalTextInputLayout.setVisibility(View.VISIBLE);
								profilFiscalEditText.setText((String)taxIdentificationNumber);
							}
							else
							{
								profilFiscalTextInputLayout.setVisibility(View.GONE);
							}
						}
						else
						{
							profilFiscalTextInputLayout.setVisibility(View.GONE);
						}

						// A value of 1 means subscribed; any other value shows the subscribe
						// label, whose text later drives the tap tracking and
						// updateSmsNewsletterTracking.
						if (SSJSONUtils.getIntValue(customer, "sms") == 1)
						{
							profilAlertesSmsImageView.setImageResource(R.drawable.ss_alerte_sms_on);
							profilAlertesSmsTextView.setText(R.string.je_suis_abonne_au_sms);
						}
						else
						{
							profilAlertesSmsImageView.setImageResource(R.drawable.ss_alerte_sms_off);
							profilAlertesSmsTextView.setText(R.string.m_abonner_au_sms);
						}

						int mailAlert = SSJSONUtils.getIntValue(customer, "mail_alert");

						if (mailAlert == 1)
						{
							profilAlertesNewsletterImageView.setImageResource(R.drawable.ss_alerte_newsletter_on);
							profilAlertesNewsletterTextView.setText(R.string.je_suis_abonne_a_la_newsletter);
						}
						else
						{
							profilAlertesNewsletterImageView.setImageResource(R.drawable.ss_alerte_newsletter_off);
							profilAlertesNewsletterTextView.setText(R.string.m_abonner_a_la_newsletter);
						}
					}
					else
					{
						errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
					}
				}
				else
				{
					errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
				}
			}
			catch (Exception e)
			{
				errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
			}

			// The error dialog and error event fire together, only when a failure branch set a
			// message.
			if (errorMessage.length() > 0)
			{
				activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible), errorMessage, getString(R.string.ok), null);
				SSTracking.trackEvent(activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), errorMessage, "compte/profil/infos");
			}
		}
	}

	/**
	 * Its own customer field shadows the fragment's, so the SMS response never replaces the
	 * profile object that UpdateProfilTask sends.
	 */
	private class PerformSmsTask extends SSAsyncTask
	{
		private JSONObject customer = null;

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				customer = SSWebServices.setSmsAlert(activity);
			}
			catch (Exception e)
			{
				customer = null;
			}

			return (super.doInBackground(params));
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			activity.showLoader(false);

			try
			{
				// Here only the string "0" shows the unsubscribed state; any other value shows the
				// subscribed one.
				if (customer != null)
				{
					if (SSJSONUtils.getStringValue(customer, "sms").equals("0"))
					{
						profilAlertesSmsImageView.setImageResource(R.drawable.ss_alerte_sms_off);
						profilAlertesSmsTextView.setText(R.string.m_abonner_au_sms);
					}
					else
					{
						profilAlertesSmsImageView.setImageResource(R.drawable.ss_alerte_sms_on);
						profilAlertesSmsTextView.setText(R.string.je_suis_abonne_au_sms);
					}

					updateSmsNewsletterTracking();
				}
				else
				{
					// On a null response the labels keep their old state, so the opt-in user
					// property is left as it was.
					activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirrors PerformSmsTask for the newsletter, reading "mail_alert" from the response into its
	 * own customer field.
	 */
	private class PerformNewsletterTask extends SSAsyncTask
	{
		private JSONObject customer = null;

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				customer = SSWebServices.setNewsletter(activity);
			}
			catch (Exception e)
			{
				customer = null;
			}

			return (super.doInBackground(params));
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			activity.showLoader(false);

			try
			{
				if (customer != null)
				{
					// As for SMS, only the string "0" shows the unsubscribed state.
					if (SSJSONUtils.getStringValue(customer, "mail_alert").equals("0"))
					{
						profilAlertesNewsletterImageView.setImageResource(R.drawable.ss_alerte_newsletter_off);
						profilAlertesNewsletterTextView.setText(R.string.m_abonner_a_la_newsletter);
					}
					else
					{
						profilAlertesNewsletterImageView.setImageResource(R.drawable.ss_alerte_newsletter_on);
						profilAlertesNewsletterTextView.setText(R.string.je_suis_abonne_a_la_newsletter);
					}

					updateSmsNewsletterTracking();
				}
				else
				{
					activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private class PerformUpdatePasswordTask extends SSAsyncTask
	{
		/**
		 * informations is the request body built by validerAction; password receives the response
		 * and stays null on failure or when informations was never set.
		 */
		private JSONObject informations = null;
		private JSONObject password = null;

		public void setInformations(JSONObject informations)
		{
			this.informations = informations;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				if (informations != null)
				{
					password = SSWebServices.password(activity, informations);
				}
			}
			catch (Exception e)
			{
				password = null;
			}

			return (super.doInBackground(params));
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			activity.showLoader(false);

			// Success means the response carries a non-empty id_customer; the three fields are
			// then cleared so the passwords do not stay on screen.
			if (password != null)
			{
				String idCustomer = SSJSONUtils.getNullableStringValue(password, "id_customer");

				if (!SSUtils.isNullOrEmpty(idCustomer))
				{
					profilAncienMdpEditText.getText().clear();
					profilNouveauMdpEditText.getText().clear();
					profilConfirmeNouveauMdpEditText.getText().clear();

					activity.showAlertDialog(getString(R.string.modifier_votre_mot_de_passe),
							getString(R.string.le_mot_de_passe_a_ete_modifie_avec_succes),
							getString(R.string.ok),
							null);
				}
				else
				{
					// Without an id, the server's "error" text is shown and tracked as it is when
					// present, otherwise the generic retry message is used.
					String error = SSJSONUtils.getNullableStringValue(password, "error");

					if (!SSUtils.isNullOrEmpty(error))
					{
						activity.showAlertDialog(getString(R.string.action_impossible), error, getString(R.string.ok), null);
						SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), error, "compte/profil/mdp");
					}
					else
					{
						activity.showAlertDialog(getString(R.string.action_impossible),
								getString(R.string.veuillez_reessayer_ulterieurement),
								getString(R.string.ok),
								null);
						SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/mdp");
					}
				}
			}
			else
			{
				activity.showAlertDialog(getString(R.string.action_impossible),
						getString(R.string.veuillez_reessayer_ulterieurement),
						getString(R.string.ok),
						null);
				SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/mdp");
			}
		}
	}

	/**
	 * Pushes the fragment's whole customer object to the server and confirms it by fetching the
	 * customer again. Every editing listener starts one, and it shows no loader.
	 */
	private class UpdateProfilTask extends SSAsyncTask
	{
		/**
		 * Starts as the generic message and is cleared only at the end of a fully successful
		 * sequence, so any early exit or exception leaves an error to show.
		 */
		private String errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Step one sends customer; a non-empty id_customer in the reply is needed before
				// step two fetches the customer again, whose own non-empty id_customer marks
				// success.
				JSONObject current = SSWebServices.current(activity, customer);

				if (current != null)
				{
					String idCustomer = SSJSONUtils.getStringValue(current, "id_customer");

					if (idCustomer.length() > 0)
					{
						JSONObject updateCustomer = SSWebServices.customer(activity);

						if (updateCustomer != null)
						{
							String updatedIdCustomer = SSJSONUtils.getStringValue(updateCustomer, "id_customer");

							if (updatedIdCustomer.length() > 0)
							{
								errorMessage = "";

								// On success the fragment's edited customer, not the fetched one,
								// is posted on the default EventBus; the fetched object is not
								// stored.
								EventBus.getDefault().post(new SSBusMessage(3, customer));
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// On any exception the error is logged and the fragment's customer is kept.
				SSUtils.log("SSProfilFragment", "Error update profil : " + e.getMessage());
			}

			return (super.doInBackground(params));
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Errors are reported on the UI thread here; success shows nothing.
			if (errorMessage.length() > 0)
			{
				activity.showAlertDialog(getString(R.string.mise_a_jour_des_donnees_impossible), errorMessage, getString(R.string.ok), null);
				SSTracking.trackEvent(activity, "erreur", getString(R.string.mise_a_jour_des_donnees_impossible), errorMessage, "compte/profil/infos");
			}
		}
	}
}
