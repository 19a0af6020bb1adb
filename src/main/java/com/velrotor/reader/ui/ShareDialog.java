/*
 * Lets the user share an RSS item or an article through an installed app: it lists mail clients
 * and plain-text send targets, then launches the chosen one with an intent shaped for it and
 * reports the share to the tracker. Everything passes through static fields, which one of the two
 * entry points fills before initiateChooserDialog runs and which invokeApplication and the mail
 * styling methods read only when the user taps a row. The RSS path uses the item's URL and opens
 * the chooser at once, while the article path first builds a share link on a background thread.
 * Mail apps receive a subject and a formatted body, and other apps receive only the link.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.ArrayAdapter;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

public class ShareDialog {
    private static final String TAG = ShareDialog.class.getSimpleName();

    /**
     * Exact package names that getSharingTarget maps to tracking labels; any other package is
     * tracked as Unknown.
     */
    private static final String TWITTER = "com.twitter.android";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String LINKEDIN = "com.linkedin.android";
    private static final String GOOGLE_PLUS = "com.google.android.apps.plus";
    private static final String SMS = "com.android.mms";

    /**
     * Shared share state, written by showRssSharingDialog or showArticleSharingDialog and read
     * later from the dialog click, so a new call replaces what a still-open dialog will send.
     */
    private static String mSubjectTitle;
    private static String mBodyText;
    private static String mLink;
    private static Activity mActivity;
    /**
     * After either entry point runs, exactly one of mRssItem and mArticle is non-null, and
     * invokeApplication relies on this to choose RSS or article mail styling.
     */
    private static FullRSS mRssItem = null;
    private static Article mArticle = null;
    private static AbstractTracker.Type mSharingType;

    /**
     * Takes the link from the item itself, so no network is needed and the chooser opens
     * synchronously.
     */
    public static void showRssSharingDialog(Activity activity, FullRSS rssItem) {
        mSharingType = AbstractTracker.Type.RSS;
        mSubjectTitle = rssItem.getTitle();
        mBodyText = rssItem.getDescription();
        mLink = rssItem.getUrl();
        mRssItem = rssItem;
        mArticle = null;
        mActivity = activity;

        initiateChooserDialog();
    }

    /**
     * Splits into a background step that builds the share link and a main-thread step that stores
     * it in mLink and then opens the chooser, so the chooser never opens before the link is known.
     */
    public static void showArticleSharingDialog(Activity activity, final Article article) {
        mSharingType = AbstractTracker.Type.Article;
        mSubjectTitle = article.getTitle();
        mBodyText = article.getContent();
        mRssItem = null;
        mArticle = article;
        mActivity = activity;
        // Fetch the share link from the backend; without network the link stays empty.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String shareLink = "";
                if (NetworksUtility.isNetworkAvailable()) {
                    final Resources resources = Application.getVR();
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
                    String uniqueID = sharedPreferences.getString("preference_unique_id", null);

                    // The token URL format takes customer, reference ID and the stored device ID,
                    // in that order.
                    String getTokenUrl = resources.getString(R.string.url_social_sharing_generate_token, article.getCustomer(), article.getRefID(), uniqueID);
                    String token = null;
                    Response response = null;
                    try {
                        response = URLHelper.getHttpResponse(getTokenUrl);
                        // If the request throws, token stays null and the send-token link below is
                        // still built with it.
                        token = StreamHandling.getContent(response.body().byteStream());
                    } catch (IOException e) {
                        L.e(TAG, resources.getString(R.string.log_error_fetching_sharing_token, getTokenUrl));
                    } finally {
                        // Runs on both the success path and the exception path so the response is
                        // released.
                        Utils.closeResponse(response);
                    }

                    String shareHostname = resources.getString(R.string.share_hostname);

                    // The argument order must match the placeholders of
                    // url_social_sharing_send_token: hostname, customer, catalog number, reference
                    // ID, token.
                    Object[] args = { shareHostname, article.getCustomer(), article.getCatalogNumber(), article.getRefID(), token };
                    shareLink = resources.getString(R.string.url_social_sharing_send_token, args);
                }
                return shareLink;
            }

            @Override
            protected void onPostExecute(String sharingLink) {
                // The link is stored before the liveness check, so it is kept even when no dialog
                // is shown.
                mLink = sharingLink;
                // A dialog needs a live activity window; Activity.isDestroyed exists only from API
                // 17, so older devices rely on isFinishing alone.
                if (mActivity.isFinishing()
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed())) {
                    return;
                }
                initiateChooserDialog();
            };
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the target list and sorts it by app label. It then shows a picker for two or more
     * targets, launches the only target directly, or does nothing when no app matches.
     */
    private static void initiateChooserDialog() {
        final PackageManager packageManager = Application.getAppContext().getPackageManager();

        final List<ResolveInfo> listOfAppsToShare = new ArrayList<>();
        final List<ResolveInfo> listOfMailApps = new ArrayList<>();

        // A SENDTO query with a mailto: URI matches only mail handlers; each one is also kept in
        // listOfMailApps so a later pick can be recognised as mail.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.parse("mailto:"));
        List<ResolveInfo> listOfEmailClients = packageManager.queryIntentActivities(mailIntent, 0);
        for (ResolveInfo resolveInfo : listOfEmailClients) {
            if (!listOfAppsToShare.contains(resolveInfo)) {
                listOfAppsToShare.add(resolveInfo);
                listOfMailApps.add(resolveInfo);
            }
        }

        // Add share targets whose package is not already listed
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> listOfResolveInfo = packageManager.queryIntentActivities(sendIntent, 0);
        if (!listOfResolveInfo.isEmpty()) {
            for (ResolveInfo resInfo : listOfResolveInfo) {
                String packageName = resInfo.activityInfo.packageName;
                // Deduplication is by package name, so a mail client that also handles SEND keeps
                // only its entry from the mailto query and is treated as mail when chosen.
                boolean alreadyInTheList = false;
                for (ResolveInfo resolveInfo : listOfAppsToShare) {
                    if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                        alreadyInTheList = true;
                    }
                }
                if (!alreadyInTheList) {
                    listOfAppsToShare.add(resInfo);
                }
            }
        }

        if (listOfAppsToShare.size() > 1) {
            // Sort in alphabetical application name.
            Collections.sort(listOfAppsToShare, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    // If a package lookup fails, the labels not yet read stay empty, and an empty
                    // string sorts before every non-empty label.
                    String first = "";
                    String second = "";
                    try {
                        // getApplicationLabel may return any CharSequence, so it is converted
                        // to a String.
                        first = packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(lhs.activityInfo.packageName,
                                        0)).toString();
                        second = packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(rhs.activityInfo.packageName,
                                        0)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    return first.compareTo(second);
                }
            });

            // The adapter is given this same list, so a row index in the click handler is also an
            // index into listOfAppsToShare.
            ArrayAdapter<ResolveInfo> adapter = new ChooserArrayAdapter(Application.getAppContext(), R.layout.share_dialog_item, R.id.share_dialog_textview, listOfAppsToShare);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(Application.getVR().getString(R.string.rss_share_intentpicker_title)).setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Membership in listOfMailApps, not the MIME type the app declares, decides
                    // whether mail styling is used.
                    invokeApplication(listOfAppsToShare.get(item), listOfMailApps.contains(listOfAppsToShare.get(item)));
                }
            });
            builder.show();
        } else if (listOfAppsToShare.size() == 1) {
            // With a single target there is nothing to choose, so it is launched without a dialog.
            invokeApplication(listOfAppsToShare.get(0), listOfMailApps.contains(listOfAppsToShare.get(0)));
        }
    }

    /**
     * Sends an explicit SEND intent to the picked activity. Mail clients get text/html with a
     * subject and body from the styling methods, while other apps get only mLink as EXTRA_TEXT,
     * which is empty for an article shared without network. Each branch reports the share to the
     * tracker, passing a catalog only for articles.
     */
    private static void invokeApplication(ResolveInfo resInfo, boolean isMailApp) {
        String packageName = resInfo.activityInfo.packageName;
        Intent sendIntent = new Intent();
        sendIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The flags start the target in a new task that stays out of the recent-apps list.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        if (isMailApp) {
            // Replaces the text/plain type set above.
            sendIntent.setType("text/html");
            if (mRssItem != null) {
                styleRssMail(sendIntent);
            } else if (mArticle != null) {
                styleArticleHTML(sendIntent);
            }

            (TrackingUtilities.getTracker()).trackSharing((mArticle != null) ? mArticle.getCatalog() : null, mArticle, mRssItem, mSharingType, AbstractTracker.SharingTarget.Mail);
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, mLink);

            (TrackingUtilities.getTracker()).trackSharing((mArticle != null) ? mArticle.getCatalog() : null, mArticle, mRssItem, mSharingType, getSharingTarget(packageName));
        }

        // This is the same package as the explicit component set earlier, so the intent still
        // resolves to exactly the picked activity.
        sendIntent.setPackage(packageName);
        mActivity.startActivity(sendIntent);
    }

    /**
     * Maps an exact package name to a tracking label, for example com.android.mms to SMS; any
     * other package name, even one that serves the same purpose, yields Unknown.
     */
    private static AbstractTracker.SharingTarget getSharingTarget(String packageName) {
        AbstractTracker.SharingTarget result;
        switch (packageName) {
            case TWITTER:
                result = AbstractTracker.SharingTarget.Twitter;
                break;
            case GOOGLE_PLUS:
                result = AbstractTracker.SharingTarget.GooglePlus;
                break;
            case SMS:
                result = AbstractTracker.SharingTarget.SMS;
                break;
            case FACEBOOK:
                result = AbstractTracker.SharingTarget.Facebook;
                break;
            case LINKEDIN:
                result = AbstractTracker.SharingTarget.LinkedIn;
                break;
            default:
                result = AbstractTracker.SharingTarget.Unknown;
                break;
        }
        return result;
    }

    /**
     * Fills subject, HTML and text extras for an article mail, with the link fetched before the
     * chooser was shown.
     */
    private static void styleArticleHTML(Intent sendIntent) {
        final Resources resources = Application.getVR();
        // The link is "" when no network was available, and the mail is then still sent without
        // a URL.
        String shareLink = mLink;

        // Without a catalog, both publication fields are empty strings, and the templates still
        // receive them.
        String publicationTitle = (mArticle.getCatalog() != null) ? mArticle.getCatalog().getTitle() : "";
        // The catalog's published value is converted by DateHelper with the email_date_format
        // pattern and the custom_locale resource.
        String publicationDate = (mArticle.getCatalog() != null) ? DateHelper.convertYYYYMMDD2Format(mArticle.getCatalog().getPublished(), Application.getVR().getString(R.string.email_date_format), Application.getVR().getString(R.string.custom_locale)) : "";
        // The subject is filled with lowercase publication_title and publication_date keys, unlike
        // the header and footer, and receives no URL.
        String subject = Replace.in(R.string.email_sharing_subject).replaceOptional("APP_NAME", resources.getText(R.string.app_name)).replaceOptional("TITLE", mArticle.getTitle()).replaceOptional("publication_title", publicationTitle).replaceOptional("publication_date", publicationDate).format().toString();
        // The header and footer get the same five keys, with URL set to the fetched share link.
        String header = Replace.in(R.string.email_sharing_header).replaceOptional("APP_NAME", resources.getText(R.string.app_name)).replaceOptional("TITLE", mArticle.getTitle()).replaceOptional("PUBLICATION_TITLE", publicationTitle).replaceOptional("PUBLICATION_DATE", publicationDate).replaceOptional("URL", shareLink).format().toString();
        String footer = Replace.in(R.string.email_sharing_footer).replaceOptional("APP_NAME", resources.getText(R.string.app_name)).replaceOptional("TITLE", mArticle.getTitle()).replaceOptional("PUBLICATION_TITLE", publicationTitle).replaceOptional("PUBLICATION_DATE", publicationDate).replaceOptional("URL", shareLink).format().toString();

        // The supertitle and subtitle paragraphs are added only when non-empty, and the article
        // content is inserted as markup, not as escaped text.
        String htmlMessage = "<html><body>" + "<p>" + header + "</p>" + ((mArticle.getSupertitle().length() > 0) ? "<p><h1>" + mArticle.getSupertitle() + "</h1></p>" : "") + "<p><h2><large>" + mArticle.getTitle() + "</large></h2></p>" + ((mArticle.getSubtitle().length() > 0) ? "<p><b><medium>" + mArticle.getSubtitle() + "</medium></b></p>" : "") + "<small>" + mArticle.getContent() + "</small>" + "<p>" + footer + "</p>" + "</body></html>";
        // Parsing the same markup into a Spanned gives a styled plain-text body for apps that read
        // EXTRA_TEXT rather than EXTRA_HTML_TEXT.
        Spanned textMessage = Html.fromHtml(htmlMessage);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
    }

    /**
     * Fills an RSS mail. The subject comes from rss_share_subtitle with the news-from text, the
     * app name and the item title. The body is the intro text followed by a link whose target is
     * the item URL and whose label is its title, parsed into a Spanned for EXTRA_TEXT; no HTML
     * extra is set.
     */
    private static void styleRssMail(Intent sendIntent) {
        String appName = Application.getVR().getString(R.string.app_name);
        String mailSubtitle = Application.getVR().getString(R.string.rss_share_subtitle, Application.getVR().getString(R.string.rss_news_from), appName, mRssItem.getTitle());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubtitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Application.getVR().getString(R.string.rss_body_text, appName) + "<br><a href=" + mRssItem.getUrl() + ">" + mRssItem.getTitle() + "</a>"));
    }
}
