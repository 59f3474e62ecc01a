/*
 * Runs a screen with two swipeable carousels of locally stored CMS items, jobs and temoignages,
 * each with a row of indicator dots, above an application form. construct wires the views, fills
 * the carousels through reloadDatas, and starts CustomerTask to prefill the form from the customer
 * web service. A document picked through telechargezAction is copied into the cache by
 * loadFileUri, and pictures are turned into a one-page PDF there. envoyerAction validates the
 * form, uploads that cached file, then runs EnvoyerTask with the returned file name. The cvUri and
 * extension fields link these steps: loadFileUri sets them, while a delete or a successful send
 * clears them.
 */
package com.ixdavan.common.fragments.menu.recrutement;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.menu.recrutement.SSJobPagerAdapter;
import com.ixdavan.common.adapter.menu.recrutement.SSTemoignagePagerAdapter;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSJob;
import com.ixdavan.common.models.cms.SSTemoignage;
import com.ixdavan.common.models.commons.SSPays;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.CustomViewPager;
import com.ixdavan.common.view.carte.SSPageControlItemView;
import com.ixdavan.common.webservices.SSWebServices;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The form fields, carousels and picked-document state live on this fragment; its two inner tasks
 * read and write them from onPostExecute on the main thread.
 */
public class SSRecrutementFragment extends SSFragmentParent {

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_recrutement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.recrutement);
    }

    /**
     * The list is final so that reloadDatas can refill it in place; the jobs adapter is built with
     * this same instance in construct.
     */
    private final List<SSJob> jobs = new ArrayList<>();
    private final List<SSTemoignage> temoignages = new ArrayList<>();
    /**
     * This holds the raw pager position, not a list index; the dot rows map it back with position
     * % size.
     */
    private int currentJobIndex = 0;
    private int currentTemoignageIndex = 0;
    /**
     * Non-null only after loadFileUri has finished every step for a pick. envoyerAction refuses to
     * send while it is null.
     */
    private Uri cvUri = null;
    /**
     * Extension of the cached copy named "cv.<extension>". It is "pdf" once a picture has been
     * converted, and envoyerAction uses it to find that file again.
     */
    private String extension;
    private ScrollView recrutementScrollView;
    private CustomViewPager recrutementJobsViewPager;
    private LinearLayout recrutementJobsPageControlLayout;
    private SSJobPagerAdapter jobsAdapter;
    private CustomViewPager recrutementTemoignagesViewPager;
    private LinearLayout recrutementTemoignagesPageControlLayout;
    private SSTemoignagePagerAdapter temoignagesAdapter;
    private TextView recrutementTitle3TextView;
    private SSEditText recrutementNomEditText;
    private SSEditText recrutementPrenomEditText;
    private SSEditText recrutementAdresseEditText;
    private SSEditText recrutementCodePostalEditText;
    private SSEditText recrutementVilleEditText;
    private SSEditText recrutementPaysEditText;
    private SSEditText recrutementTelephoneEditText;
    private SSEditText recrutementEmailEditText;
    private Button recrutementPosteButton;
    private LinearLayout recrutementFichierLayout;
    private TextView recrutementFichierTextView;
    private Button recrutementTelechargezButton;
    private SSEditText recrutementMessageEditText;

    public SSRecrutementFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recrutement, container, false);
    }

    /**
     * Returns at once when the view is missing, because every lookup below goes through getView().
     * The adapters must exist before reloadDatas runs, since it notifies both of them. The loader
     * shown at the end is hidden by CustomerTask.onPostExecute.
     */
    @Override
    public void construct(Bundle savedState) {
        if (getView() == null) {
            return;
        }

        recrutementScrollView = getView().findViewById(R.id.recrutementScrollView);
        TextView recrutementAccrocheTextView = getView().findViewById(R.id.recrutementAccrocheTextView);
        recrutementJobsViewPager = getView().findViewById(R.id.recrutementJobsViewPager);
        recrutementJobsPageControlLayout = getView().findViewById(R.id.recrutementJobsPageControlLayout);
        recrutementTemoignagesViewPager = getView().findViewById(R.id.recrutementTemoignagesViewPager);
        recrutementTemoignagesPageControlLayout = getView().findViewById(R.id.recrutementTemoignagesPageControlLayout);
        recrutementTitle3TextView = getView().findViewById(R.id.recrutementTitle3TextView);
        recrutementNomEditText = getView().findViewById(R.id.recrutementNomEditText);
        recrutementPrenomEditText = getView().findViewById(R.id.recrutementPrenomEditText);
        recrutementAdresseEditText = getView().findViewById(R.id.recrutementAdresseEditText);
        recrutementCodePostalEditText = getView().findViewById(R.id.recrutementCodePostalEditText);
        recrutementVilleEditText = getView().findViewById(R.id.recrutementVilleEditText);
        recrutementPaysEditText = getView().findViewById(R.id.recrutementPaysEditText);
        recrutementTelephoneEditText = getView().findViewById(R.id.recrutementTelephoneEditText);
        recrutementEmailEditText = getView().findViewById(R.id.recrutementEmailEditText);
        recrutementPosteButton = getView().findViewById(R.id.recrutementPosteButton);
        recrutementFichierLayout = getView().findViewById(R.id.recrutementFichierLayout);
        recrutementFichierTextView = getView().findViewById(R.id.recrutementFichierTextView);
        recrutementTelechargezButton = getView().findViewById(R.id.recrutementTelechargezButton);
        recrutementMessageEditText = getView().findViewById(R.id.recrutementMessageEditText);
        Button recrutementPostulezButton = getView().findViewById(R.id.recrutementPostulezButton);
        Button envoyerButton = getView().findViewById(R.id.envoyerButton);

        // Rebuilds the teaser text as a span covering 0 to its length, so the whole string is
        // underlined.
        SpannableString accrocheSpannableString = new SpannableString(recrutementAccrocheTextView.getText().toString());
        accrocheSpannableString.setSpan(new UnderlineSpan(), 0, accrocheSpannableString.length(), 0);
        recrutementAccrocheTextView.setText(accrocheSpannableString);

        recrutementPosteButton.setOnClickListener(view -> posteAction());

        recrutementTelechargezButton.setOnClickListener(view -> onClickTelechargezAction());

        recrutementFichierLayout.setOnClickListener(view -> fichierAction());

        // 80dp of side padding with clipToPadding off keeps the neighbouring pages partly visible
        // on both sides of the current one.
        recrutementJobsViewPager.setPadding(SSUtils.getValueInDP(activity, 80), 0, SSUtils.getValueInDP(activity, 80), 0);
        recrutementJobsViewPager.setClipToPadding(false);

        recrutementJobsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The raw position is stored as is; reloadJobsPageControl reduces it modulo the
                // list size to light the matching dot.
                currentJobIndex = position;
                reloadJobsPageControl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        jobsAdapter = new SSJobPagerAdapter(activity, jobs);
        // Tapping a job card opens an SSJobFragment for that job on the back stack.
        jobsAdapter.setOnJobPagerAdapterListener((jobPagerAdapter, job) -> {
            SSJobFragment jobFragment = new SSJobFragment();
            jobFragment.setJob(job);
            activity.addFragmentToBackStack(jobFragment, true);
        });
        recrutementJobsViewPager.setAdapter(jobsAdapter);

        // Same peeking layout and dot tracking as the jobs carousel, applied to the temoignages.
        recrutementTemoignagesViewPager.setPadding(SSUtils.getValueInDP(activity, 80), 0, SSUtils.getValueInDP(activity, 80), 0);
        recrutementTemoignagesViewPager.setClipToPadding(false);

        recrutementTemoignagesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentTemoignageIndex = position;
                reloadTemoignagesPageControl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        temoignagesAdapter = new SSTemoignagePagerAdapter(activity, temoignages);
        recrutementTemoignagesViewPager.setAdapter(temoignagesAdapter);

        recrutementPostulezButton.setOnClickListener(view -> postulezAction());

        envoyerButton.setOnClickListener(view -> envoyerAction());

        // Fills both lists from the local store before the network call, so the carousels are
        // shown while the customer data loads.
        reloadDatas();

        activity.showLoader(true);
        new CustomerTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().showClose();
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);

        SSTracking.trackScreen(activity, "compte", "recrutement", "recrutement");
    }

    /**
     * Fetches the customer record off the main thread and copies its name, primary address, phone
     * and email into the form.
     */
    private class CustomerTask extends SSAsyncTask {

        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception from the web service becomes a null customer, which onPostExecute
                // reports with the generic alert.
                customer = SSWebServices.customer(activity);
            } catch (Exception ex) {
                customer = null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loader is hidden before branching, so it goes away on every path, including
            // failures.
            activity.showLoader(false);

            try {
                if (customer != null) {
                    String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                    // An empty id_customer leaves the form untouched and shows no alert.
                    if (idCustomer.length() > 0) {
                        recrutementNomEditText.setText(SSJSONUtils.getStringValue(customer, "lastname"));
                        recrutementPrenomEditText.setText(SSJSONUtils.getStringValue(customer, "firstname"));
                        String idAddressPrimary = SSJSONUtils.getStringValue(customer, "id_address_primary");
                        // The address fields are filled only from the entry whose id_address
                        // equals id_address_primary. With primary "12" and entries "7" and "12",
                        // the second entry is used and the loop stops.
                        if (idAddressPrimary.length() > 0) {
                            JSONArray address = SSJSONUtils.getJSONArray(customer, "address");
                            if (address != null && address.length() > 0) {
                                for (int i = 0; i < address.length(); i++) {
                                    JSONObject adresse = address.getJSONObject(i);
                                    String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
                                    if (idAddress.length() > 0 && idAddressPrimary.contentEquals(idAddress)) {
                                        // Number and street are joined with one space only when
                                        // both are present: "5" and "Main" give "5 Main", while a
                                        // lone street gives "Main".
                                        String adresseString = SSJSONUtils.getStringValue(adresse, "number");
                                        String street = SSJSONUtils.getStringValue(adresse, "street");
                                        if (street.length() > 0) {
                                            if (adresseString.length() > 0) {
                                                adresseString += " ";
                                            }
                                            adresseString += street;
                                        }
                                        // When both number and street are empty, the address field
                                        // keeps whatever it already holds.
                                        if (adresseString.length() > 0) {
                                            recrutementAdresseEditText.setText(adresseString);
                                        }
                                        recrutementCodePostalEditText.setText(SSJSONUtils.getStringValue(adresse, "postcode"));
                                        recrutementVilleEditText.setText(SSJSONUtils.getStringValue(adresse, "city"));

                                        String idCountry = SSJSONUtils.getStringValue(adresse, "id_country");
                                        if (idCountry.length() > 0) {
                                            // The country id is resolved to a name through the
                                            // local setup table. A non-numeric id makes parseInt
                                            // throw, so the outer catch shows the generic alert,
                                            // and fields already set stay filled.
                                            SSPays country = SSSetupDAO.pays(activity, Integer.parseInt(idCountry));
                                            if (country != null) {
                                                recrutementPaysEditText.setText(country.getNom());
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Phone and email are set whenever the customer id exists, even when no
                        // address matched.
                        recrutementTelephoneEditText.setText(SSJSONUtils.getStringValue(customer, "phone"));
                        recrutementEmailEditText.setText(SSJSONUtils.getStringValue(customer, "email"));
                    }
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                }
            } catch (Exception ex) {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }

    /**
     * Reloads both lists from the local CMS store, notifies their adapters, and moves each pager
     * to its starting position.
     */
    private void reloadDatas() {
        jobs.clear();
        jobs.addAll(SSCmsDAO.jobs(activity));
        jobsAdapter.notifyDataSetChanged();
        // The start is a multiple of the list size, so position % size is 0 and the first dot is
        // lit. For example, 4 jobs give item 400 and dot 0; an empty list gives 0.
        currentJobIndex = jobs.size() * 100;
        recrutementJobsViewPager.setCurrentItem(currentJobIndex);
        reloadJobsPageControl();

        temoignages.clear();
        temoignages.addAll(SSCmsDAO.temoignages(activity));
        temoignagesAdapter.notifyDataSetChanged();
        currentTemoignageIndex = temoignages.size() * 100;
        recrutementTemoignagesViewPager.setCurrentItem(currentTemoignageIndex);
        reloadTemoignagesPageControl();

        // The job button defaults to the first job's name. With no jobs it keeps its layout text.
        if (jobs.size() > 0) {
            recrutementPosteButton.setText(jobs.get(0).getNom());
        }
    }

    /**
     * Rebuilds the dot row from scratch on each page change, one dot per job. The first dot has no
     * left margin and the others have 2dp. The lit dot is currentJobIndex % jobs.size(); with an
     * empty list the loop body never runs, so that modulo is never evaluated.
     */
    private void reloadJobsPageControl() {
        recrutementJobsPageControlLayout.removeAllViews();
        for (int i = 0; i < jobs.size(); i++) {
            SSPageControlItemView pageControlItemView = new SSPageControlItemView(activity);
            LinearLayout.LayoutParams pageControlItemViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pageControlItemViewLayoutParams.setMargins(i == 0 ? 0 : SSUtils.getValueInDP(activity, 2), 0, 0, 0);
            pageControlItemView.setLayoutParams(pageControlItemViewLayoutParams);
            // The tag records the dot's index in the row.
            pageControlItemView.setTag(i);
            pageControlItemView.setSelected(i == (currentJobIndex % jobs.size()));
            recrutementJobsPageControlLayout.addView(pageControlItemView);
        }
    }

    /**
     * Mirrors reloadJobsPageControl for the temoignages, lighting dot currentTemoignageIndex %
     * temoignages.size().
     */
    private void reloadTemoignagesPageControl() {
        recrutementTemoignagesPageControlLayout.removeAllViews();
        for (int i = 0; i < temoignages.size(); i++) {
            SSPageControlItemView pageControlItemView = new SSPageControlItemView(activity);
            LinearLayout.LayoutParams pageControlItemViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pageControlItemViewLayoutParams.setMargins(i == 0 ? 0 : SSUtils.getValueInDP(activity, 2), 0, 0, 0);
            pageControlItemView.setLayoutParams(pageControlItemViewLayoutParams);
            pageControlItemView.setTag(i);
            pageControlItemView.setSelected(i == (currentTemoignageIndex % temoignages.size()));
            recrutementTemoignagesPageControlLayout.addView(pageControlItemView);
        }
    }

    /**
     * Copies the chosen document into the cache as "cv.<extension>", converting pictures to PDF.
     * The form shows the file only when every step succeeds. The parameter and the local extension
     * shadow the fields, which are assigned explicitly at the end.
     */
    public void loadFileUri(Uri cvUri) {
        if (cvUri != null && cvUri.getPath() != null) {
            String extension = null;
            // The extension comes from the URI path prefix. Paths under "/document/image" count as
            // jpg. Paths under "/document/raw" take the text after the last dot, e.g. ".../cv.PDF"
            // gives "pdf". Any other path takes it from the MIME type, any image counting as jpg,
            // and leaves it null when the type is unknown.
            if (cvUri.getPath().toLowerCase().startsWith("/document/image")) {
                extension = "jpg";
            } else if (cvUri.getPath().toLowerCase().startsWith("/document/raw")) {
                // Pattern.quote is needed because split takes a regular expression, where a bare
                // "." would match every character.
                String[] array = cvUri.getPath().split(Pattern.quote("."));
                if (array.length > 0) {
                    extension = array[array.length - 1].toLowerCase();
                }
            } else {
                String mimeType = activity.getContentResolver().getType(cvUri);
                if (mimeType != null && mimeType.startsWith("image/")) {
                    extension = "jpg";
                } else if (mimeType != null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
            }
            // Folds "jpeg" into "jpg", so a raw path ending ".jpeg" also takes the picture-to-PDF
            // branch below.
            if (extension != null && extension.contentEquals("jpeg")) {
                extension = "jpg";
            }
            // An unknown type returns before any file or field is touched, so an earlier
            // successful pick stays in place.
            if (extension == null) {
                return;
            }
            // The cache name is fixed, so each pick overwrites the previous copy with the same
            // extension.
            File cvFile = new File(activity.getCacheDir(), "cv." + extension);
            // try-with-resources closes the descriptor and both streams even when the copy throws.
            // A null descriptor returns early with nothing written.
            try (ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(cvUri, "r")) {
                if (parcelFileDescriptor == null) {
                    return;
                }
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                try (InputStream fileStream = new FileInputStream(fileDescriptor);
                     OutputStream newDatabase = new FileOutputStream(cvFile)) {
                    // Copies in 1 KB chunks until read stops returning a positive count.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = fileStream.read(buffer)) > 0) {
                            newDatabase.write(buffer, 0, length);
                    }
                    newDatabase.flush();
                }
            } catch (Exception ex) {
                // A failed copy is only logged, and the return leaves cvUri and extension on their
                // previous values.
                SSUtils.log("SSRecrutementFragment", "Error loadFileUri : " + ex.getMessage());
                return;
            }
            // Pictures are sent as a centered A4 PDF
            if (extension != null && extension.contentEquals("jpg")) {
                // The PDF is written to a temporary file first and renamed afterwards, so a
                // conversion that throws never leaves a half-written file under the name
                // envoyerAction looks for.
                File cvPdfFile = new File(activity.getCacheDir(), "cv.pdf");
                File cvPdfTempFile = new File(activity.getCacheDir(), "cv.pdf.tmp");
                try (OutputStream pdfStream = new FileOutputStream(cvPdfTempFile)) {
                    Document document = new Document();
                    // Zero margins let the absolute position below place the image directly on the
                    // page.
                    document.setMargins(0, 0, 0, 0);
                    // Only the local extension changes here; if conversion or renaming fails the
                    // method returns, and the fields keep their old values.
                    extension = "pdf";
                    PdfWriter.getInstance(document, pdfStream);
                    document.open();
                    // Reads the whole cached image into memory, sized by the file length, for
                    // iText's Image.getInstance.
                    int size = (int) cvFile.length();
                    byte[] bytes = new byte[size];
                    try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(cvFile))) {
                        buf.read(bytes, 0, bytes.length);
                    }
                    Image image = Image.getInstance(bytes);
                    // scaleToFit keeps the aspect ratio within A4, which is 595 by 842 points. The
                    // offsets centre the result: an image scaled to 595 by 400 gets x = 0 and y =
                    // (842 - 400) / 2 = 221.
                    image.scaleToFit(PageSize.A4);
                    float x = ((PageSize.A4.getWidth() - image.getScaledWidth()) / 2);
                    float y = ((PageSize.A4.getHeight() - image.getScaledHeight()) / 2);
                    image.setAbsolutePosition(x, y);
                    document.add(image);
                    document.close();
                } catch (Exception ex) {
                    return;
                }
                if (!cvPdfTempFile.renameTo(cvPdfFile)) {
                    return;
                }
            }
            // Only here, after every step has succeeded, does the form show the file and the
            // fields take the new URI and extension.
            try {
                recrutementFichierLayout.setVisibility(View.VISIBLE);
                recrutementTelechargezButton.setVisibility(View.GONE);
                String cvName = "cv." + extension;
                recrutementFichierTextView.setText(cvName);
                this.cvUri = cvUri;
                this.extension = extension;
            } catch (Exception ex) {
                SSUtils.log("SSRecrutementFragment", "Error loadFileUri : " + ex.getMessage());
            }
        }
    }

    /**
     * Scrolls the form so that the title view's Y offset in its parent reaches the top of the
     * scroll view.
     */
    public void postulezAction() {
        recrutementScrollView.smoothScrollTo(0, (int) recrutementTitle3TextView.getY());
    }

    /**
     * Lists the job names in list order. The chosen name becomes the button text, and
     * envoyerAction sends that text as the job.
     */
    public void posteAction() {
        final CharSequence[] items = new CharSequence[jobs.size()];
        for (SSJob job : jobs) {
            items[jobs.indexOf(job)] = job.getNom();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, (dialog, item) -> {
            String value = items[item].toString();
            recrutementPosteButton.setText(value);
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Goes through the permissions dispatcher, which leads to telechargezAction; the permission
     * result comes back through onRequestPermissionsResult.
     */
    public void onClickTelechargezAction() {
        SSRecrutementFragmentPermissionsDispatcher.telechargezActionWithPermissionCheck(this);
    }

    /**
     * Offers two choices. Delete forgets the picked document and brings back the pick button.
     * Modify starts the picker again, and a later successful loadFileUri replaces the document.
     */
    public void fichierAction() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getResources().getString(R.string.modifiez_votre_cv));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.supprimer), (dialog, which) -> {
            cvUri = null;
            extension = null;
            recrutementFichierLayout.setVisibility(View.GONE);
            recrutementTelechargezButton.setVisibility(View.VISIBLE);
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.modifier), (dialog, which) -> {
            onClickTelechargezAction();
        });
        alertDialog.show();
    }

    /**
     * Checks run in order: the required fields and a picked document, then the email format, then
     * the cached file. Only then is the file uploaded, and EnvoyerTask sends the form with the
     * returned file name. The message and the job are not required.
     */
    public void envoyerAction() {
        SSUtils.hideKeyboard(activity);

        // Any empty required field or a missing document stops the send with one shared alert and
        // a tracking event.
        if (recrutementNomEditText.getText().length() == 0 ||
            recrutementPrenomEditText.getText().length() == 0 ||
            recrutementAdresseEditText.getText().length() == 0 ||
            recrutementCodePostalEditText.getText().length() == 0 ||
            recrutementVilleEditText.getText().length() == 0 ||
            recrutementPaysEditText.getText().length() == 0 ||
            recrutementTelephoneEditText.getText().length() == 0 ||
            recrutementEmailEditText.getText().length() == 0 ||
            cvUri == null) {
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), "compte/recrutement");
            return;
        }

        if(!SSUtils.isValidEmail(recrutementEmailEditText.getText())) {
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), "compte/recrutement");
            return;
        }

        if (cvUri != null) {
            if (extension == null) {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                return;
            }
            // This name must match the one loadFileUri wrote, which is why extension is kept
            // alongside cvUri.
            File cvFile = new File(activity.getCacheDir(), "cv." + extension);
            if (!cvFile.exists()) {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                return;
            }
            activity.showLoader(true);
            // The loader stays on through the upload and the following EnvoyerTask. Each failure
            // branch here hides it, and EnvoyerTask.onPostExecute hides it on success.
            SSWebServices.jobsUpload(activity, cvFile, new Callback<String>() {
                @Override
                public void onResponse(Call<String> webServiceCall, Response<String> tResponse) {
                    // result stays null unless the response is successful; problems parsing the
                    // body fall into the catch below.
                    String result = null;
                    if (tResponse.isSuccessful()) {
                        result = tResponse.body();
                    }
                    try {
                        JSONObject jobsUpload = new JSONObject(result);
                        String fileName = SSJSONUtils.getStringValue(jobsUpload, "file_name");
                        // An empty file_name counts as a failed upload and stops before anything
                        // is submitted.
                        if (fileName.length() > 0) {
                            // Form values are read here on the main thread and handed to the task,
                            // so its background work never touches the views.
                            EnvoyerTask envoyerTask = new EnvoyerTask();
                            envoyerTask.setFileName(fileName);
                            envoyerTask.setNom(recrutementNomEditText.getText().toString());
                            envoyerTask.setPrenom(recrutementPrenomEditText.getText().toString());
                            envoyerTask.setAdresse(recrutementAdresseEditText.getText().toString());
                            envoyerTask.setCodePostal(recrutementCodePostalEditText.getText().toString());
                            envoyerTask.setVille(recrutementVilleEditText.getText().toString());
                            envoyerTask.setPays(recrutementPaysEditText.getText().toString());
                            envoyerTask.setTelephone(recrutementTelephoneEditText.getText().toString());
                            envoyerTask.setEmail(recrutementEmailEditText.getText().toString());
                            envoyerTask.setPoste(recrutementPosteButton.getText().toString());
                            envoyerTask.setMessage(recrutementMessageEditText.getText().toString());
                            envoyerTask.startTask();
                        } else {
                            activity.showLoader(false);
                            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                            SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/recrutement");
                        }
                    } catch (Exception ex) {
                        activity.showLoader(false);
                        activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/recrutement");
                    }
                }

                @Override
                public void onFailure(Call<String> webServiceCall, Throwable t) {
                    activity.showLoader(false);
                    activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/recrutement");
                }
            });
        } else {
            activity.showLoader(true);
            EnvoyerTask envoyerTask = new EnvoyerTask();
            envoyerTask.setNom(recrutementNomEditText.getText().toString());
            envoyerTask.setPrenom(recrutementPrenomEditText.getText().toString());
            envoyerTask.setAdresse(recrutementAdresseEditText.getText().toString());
            envoyerTask.setCodePostal(recrutementCodePostalEditText.getText().toString());
            envoyerTask.setVille(recrutementVilleEditText.getText().toString());
            envoyerTask.setPays(recrutementPaysEditText.getText().toString());
            envoyerTask.setTelephone(recrutementTelephoneEditText.getText().toString());
            envoyerTask.setEmail(recrutementEmailEditText.getText().toString());
            envoyerTask.setPoste(recrutementPosteButton.getText().toString());
            envoyerTask.setMessage(recrutementMessageEditText.getText().toString());
            envoyerTask.startTask();
        }
    }

    /**
     * Posts the form as a URL-encoded string on a background thread and reports the server's
     * success or error text.
     */
    private class EnvoyerTask extends SSAsyncTask {

        private JSONObject jobsSubmit;
        /**
         * Defaults to "" so the file_name parameter is still present when no name was set.
         */
        private String fileName = "";
        private String nom;
        private String prenom;
        private String adresse;
        private String codePostal;
        private String ville;
        private String pays;
        private String telephone;
        private String email;
        private String poste;
        private String message;

        private void setFileName(String fileName) {
            this.fileName = fileName;
        }

        private void setNom(String nom) {
            this.nom = nom;
        }

        private void setPrenom(String prenom) {
            this.prenom = prenom;
        }

        private void setAdresse(String adresse) {
            this.adresse = adresse;
        }

        private void setCodePostal(String codePostal) {
            this.codePostal = codePostal;
        }

        private void setVille(String ville) {
            this.ville = ville;
        }

        private void setPays(String pays) {
            this.pays = pays;
        }

        private void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        private void setEmail(String email) {
            this.email = email;
        }

        private void setPoste(String poste) {
            this.poste = poste;
        }

        private void setMessage(String message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // When the document was cleared meanwhile, no request is made; jobsSubmit stays
                // null and onPostExecute shows the generic alert.
                if (cvUri == null || cvUri.getPath() == null) {
                    return null;
                }
                // Each value is UTF-8 URL-encoded before being appended, so "a b&c" becomes
                // "a+b%26c" and cannot split the body into extra parameters.
                String formData = "lastname=";
                formData += URLEncoder.encode(nom, "utf-8");
                formData += "&firstname=";
                formData += URLEncoder.encode(prenom, "utf-8");
                formData += "&address=";
                formData += URLEncoder.encode(adresse, "utf-8");
                formData += "&postcode=";
                formData += URLEncoder.encode(codePostal, "utf-8");
                formData += "&city=";
                formData += URLEncoder.encode(ville, "utf-8");
                formData += "&country=";
                formData += URLEncoder.encode(pays, "utf-8");
                formData += "&phone=";
                formData += URLEncoder.encode(telephone, "utf-8");
                formData += "&email=";
                formData += URLEncoder.encode(email, "utf-8");
                formData += "&job=";
                formData += URLEncoder.encode(poste, "utf-8");
                formData += "&file_name=";
                // The file name is appended exactly as the upload response returned it.
                formData += fileName;
                formData += "&message=";
                formData += URLEncoder.encode(message, "utf-8");
                jobsSubmit = SSWebServices.jobs(activity, formData);
            } catch (Exception ex) {
                jobsSubmit = null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // A non-empty "success" wins over "error". With neither, or with no response at all,
            // the generic retry alert and tracking event are used.
            if (jobsSubmit != null) {
                String success = SSJSONUtils.getStringValue(jobsSubmit, "success");
                String error = SSJSONUtils.getStringValue(jobsSubmit, "error");
                if (success.length() > 0) {
                    // A successful send clears every input and resets the job to the first entry,
                    // as reloadDatas does.
                    recrutementNomEditText.setText("");
                    recrutementPrenomEditText.setText("");
                    recrutementAdresseEditText.setText("");
                    recrutementCodePostalEditText.setText("");
                    recrutementVilleEditText.setText("");
                    recrutementPaysEditText.setText("");
                    recrutementTelephoneEditText.setText("");
                    recrutementEmailEditText.setText("");
                    recrutementMessageEditText.setText("");
                    if (jobs.size() > 0) {
                        recrutementPosteButton.setText(jobs.get(0).getNom());
                    }
                    // Forgetting the document means a further send needs a new pick.
                    cvUri = null;
                    extension = null;
                    recrutementFichierLayout.setVisibility(View.GONE);
                    recrutementTelechargezButton.setVisibility(View.VISIBLE);
                    activity.showAlertDialog(getString(R.string.recrutement), success, getString(R.string.ok), null);
                } else if (error.length() > 0) {
                    // The server's own error text is shown and tracked.
                    activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), error, getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), error, "compte/recrutement");
                } else {
                    activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/recrutement");
                }
            } else {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/recrutement");
            }
        }
    }

    /**
     * Hands the permission result to the same dispatcher that onClickTelechargezAction uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SSRecrutementFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Opens a content picker for any type, narrowed by EXTRA_MIME_TYPES to images, RTF, PDF and
     * Word documents. The chooser is started from the activity with request code 98, so the result
     * goes to the activity's onActivityResult rather than to this fragment.
     */
    public void telechargezAction() {
        Intent intent = new Intent();
        intent.setType("*/*");
        String[] mimetypes = new String[] {"image/*", "application/rtf", "application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 98);
    }

}
