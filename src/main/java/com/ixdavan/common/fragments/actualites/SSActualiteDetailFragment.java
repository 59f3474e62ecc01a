/*
 * Shows one news item: loadData fills the image through Glide, the title, a publication line and
 * an HTML body in a WebView, plus an optional action button. The item and the footer flag come
 * only through the setters, so they must be set before the parent's onActivityCreated calls
 * construct and before onResume. Construct binds the views, routes tapped body links through
 * handleUrl, shows the loader and then loads. The loader stays up until the WebView reports that
 * the page has finished.
 */
package com.ixdavan.common.fragments.actualites;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SSActualiteDetailFragment extends SSFragmentParent {

    /**
     * Null means construct and loadData leave the views empty and the loader hidden.
     */
    private SSActualite currentActualite;
    /**
     * Read in each onResume to choose between the two showFooter calls.
     */
    private boolean showFooter = false;
    private ImageView actualiteDetailImageView;
    private TextView actualiteDetailTitleTextView;
    private TextView actualiteDetailPublicationTextView;
    private WebView actualiteDetailBodyWebView;
    private Button actualiteDetailActionButton;

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.actualites);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_actualite_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actualite_detail, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // The view exists only after onCreateView, so without it the findViewById calls below
        // would have nothing to search.
        if ( getView() == null) {
            return;
        }

        actualiteDetailImageView = getView().findViewById(R.id.actualiteDetailImageView);
        actualiteDetailTitleTextView = getView().findViewById(R.id.actualiteDetailTitleTextView);
        actualiteDetailPublicationTextView = getView().findViewById(R.id.actualiteDetailPublicationTextView);
        actualiteDetailBodyWebView = getView().findViewById(R.id.actualiteDetailBodyWebView);
        actualiteDetailActionButton = getView().findViewById(R.id.actualiteDetailActionButton);

        // controle les liens
        actualiteDetailBodyWebView.setBackgroundColor(Color.TRANSPARENT);
        actualiteDetailBodyWebView.getSettings().setJavaScriptEnabled(false);

        // Returning true from shouldOverrideUrlLoading keeps the WebView from loading the URL
        // itself, and false lets it navigate inline.
        actualiteDetailBodyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
            public void onPageFinished(WebView view, String url) {
                activity.showLoader(false);
            }
        });

        actualiteDetailActionButton.setOnClickListener(view -> onClickAction());

        // The loader is shown only when an item exists, because onPageFinished, which hides it,
        // fires only after loadData has loaded a body.
        if (currentActualite != null) {
            activity.showLoader(true);
        }
        loadData();
    }

    /**
     * redirige les url
     * @param url
     */
    private boolean handleUrl(String url) {
        // url de télécharge pdf
        if (url.toLowerCase().endsWith(".pdf")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            // Returns true even when no app can open the PDF, so the WebView never tries to show
            // the file itself.
            return true;
        }
        // liens du site
        if (url.startsWith(SSUtils.getSSAppBaseUrl(activity)) || url.startsWith("https://www.shop-site.example")) {
            // compare l'url avec les url universels qui permettent d'ouvrir une fenettre dans l'appli
            for (final SSUniversalLink universalLink : SSSetupDAO.universalLinks(activity)) {
                // The first universal link that converts the URL wins; if none matches, control
                // falls through to return false and the page opens inside the WebView.
                final String deeplink = universalLink.matchAndConvert(url);
                // A null or empty result counts as no match.
                if (deeplink != null && deeplink.length() > 0) {
                    // lance l'intent avec le deeplink
                    Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
                    universalLinkIntent.setData(Uri.parse(deeplink));
                    startActivity(universalLinkIntent);
                    return true;
                }
            }
        }
        else if (url.startsWith("ixdavan://")) {
            Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
            universalLinkIntent.setData(Uri.parse(url));
            startActivity(universalLinkIntent);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        if (showFooter) {
            activity.showFooter(true, true  );
        } else {
            activity.showFooter( false);
        }
        // Tracking runs on every resume, including returns from a PDF viewer or a deep-link
        // screen.
        SSTracking.trackScreen( activity, "actualités", "détail");
    }

    /**
     * chargement des données
     */
    private void loadData() {
        if ( currentActualite == null) {
            return;
        }
        // recupere l'image
        String link = currentActualite.picture2URL(activity, SSPictureType.actualiteDetail);
        if (link != null && link.length() > 0) {
            Glide
                    .with(activity)
                    .load(link)
                    .into(actualiteDetailImageView);
        }
        actualiteDetailTitleTextView.setText(currentActualite.getTitle());
        Date date = currentActualite.getDate();
        if (date != null) {
            Calendar date1 = Calendar.getInstance(Locale.getDefault());
            date1.setTime(currentActualite.getDate());
            Calendar date2 = Calendar.getInstance(Locale.getDefault());
            date2.setTime(new Date());
            // This is a whole-year age. Subtracting calendar years gives eleven for an item from
            // eleven years back; if its month and day are later in the year than today, the
            // anniversary has not yet passed and the next check lowers it to ten.
            int diff = date2.get(Calendar.YEAR) - date1.get(Calendar.YEAR);
            if ((date1.get(Calendar.MONTH) > date2.get(Calendar.MONTH)) || (date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH)
                    && date1.get(Calendar.DATE) > date2.get(Calendar.DATE))) {
                diff--;
            }
            // cache la date si elle a plus de 10 ans
            if (diff > 10) {
                // Only an age above ten hides the date, so an item exactly ten full years old
                // still shows it.
                actualiteDetailPublicationTextView.setVisibility(View.GONE);
            } else {
                actualiteDetailPublicationTextView.setVisibility(View.VISIBLE);
                actualiteDetailPublicationTextView.setText(SSFormatters.string(activity, currentActualite.getDate(), SSFormattersTemplate.PublieledMMMMyyyy));
            }
        }
        else {
            actualiteDetailPublicationTextView.setVisibility(View.GONE);
        }

        String headerString, metaString, fontString;
        String footerString, htmlString;

        // The description is wrapped in a fixed page: a non-zoomable viewport, white text and
        // links, no text selection, and zero margin, to suit the transparent WebView background.
        headerString = "<html>";
        metaString = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">";
        fontString = "<style>*{-webkit-touch-callout:none;-webkit-user-select:none;-webkit-text-size-adjust:none;} a{color:white;text-decoration:underline;}</style>";
        headerString += metaString + fontString;
        headerString += "<body style=\"color:white;font-family:Helveticaneue;font-size:16px;margin:0px;\">";
        footerString = "</body></html>";

        String htmlbody = currentActualite.getDescription();
        htmlString = headerString;
        htmlString += htmlbody;
        htmlString += footerString;

        // No base URL is given, so the HTML string is rendered as the whole page.
        actualiteDetailBodyWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        // affiche le bouton d'action seulement si un libellé existe
        actualiteDetailActionButton.setVisibility(currentActualite.getAppText() == null|| currentActualite.getAppText().length() <= 0 ? View.GONE : View.VISIBLE);
        // The text is set even when the button is hidden, so a null text clears any earlier label.
        actualiteDetailActionButton.setText(currentActualite.getAppText());

    }

    public void setCurrentActualite(SSActualite currentActualite) {
        this.currentActualite = currentActualite;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    public void onClickAction() {
        // getAppLink must be non-null; only links starting with "ixdavan:" are opened, and any
        // other link does nothing.
        if ( currentActualite.getAppLink().startsWith("ixdavan:")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentActualite.getAppLink()));
            startActivity(intent);
        }
    }
}
