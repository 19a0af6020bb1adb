/*
 * Fills a kiosk cover card from a Provisional and decides what a tap on it does.
 * setupCoverCardView sets the image ratio, caption, date, cover image and new badge, then attaches
 * a CoverClickListener. A tap loads the stored Catalog for the provisional on a background thread.
 * If the catalog's pages exist, the reader activity is started with it, unless the new-version
 * prompt is enabled and the stored files are older, in which case the user chooses download or
 * keep. With no pages, or on keep or cancel, BaseActivity.open takes over, and choosing download
 * deletes the catalog and, on success, repeats the tap.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.view.AspectImageView;

public class CoverCardHelper {
	private Activity mActivity;
	private TextView mCoverText;
	private TextView mCoverDate;
	private AspectImageView mCoverImage;
	private Provisional mProvisional;
	private CardView mCoverCardView;
	private View mNewBadge;

	public CoverCardHelper(Activity activity, Provisional provisional) {
		mActivity = activity;
		mProvisional = provisional;
	}

	/**
	 * Expects the first child of parentViewGroup to be a CardView that holds the image view; the
	 * caption, date and badge views are optional and are skipped when the layout lacks them.
	 */
	public void setupCoverCardView(ViewGroup parentViewGroup) {
		mCoverCardView = (CardView) parentViewGroup.getChildAt(0);
		mCoverImage = (AspectImageView) mCoverCardView.findViewById(R.id.kiosk_frontpage_image);
		mCoverImage.setAspectRatio(mProvisional.getWidth(), mProvisional.getHeight());
		String edition = mProvisional.getEdition();
		mCoverText = (TextView) mCoverCardView.findViewById(R.id.kiosk_frontpage_text);
		if (mCoverText != null) {
			mCoverText.setText(TextUtils.isEmpty(edition) ? mProvisional.getNameOfProvisional() : edition);
		}
		mCoverDate = (TextView) mCoverCardView.findViewById(R.id.kiosk_frontpage_date);
		// The date is set only when an edition exists; with an empty edition the caption shows the
		// provisional's name and the date view keeps whatever text it already had. The published
		// value is formatted by DateHelper.convertYYYYMMDD2Format with the cover_card_date pattern
		// string.
		if (mCoverDate != null && !TextUtils.isEmpty(edition)) {
			mCoverDate.setText(DateHelper.convertYYYYMMDD2Format(mProvisional.getPublished(), Application.getVR().getString(R.string.cover_card_date)));
		}
		// A transparent placeholder shows while the front page loads, and card_cover_placeholder
		// shows if the load fails.
		Glide.with(Application.getAppContext()).load(mProvisional.getOnlineFrontPage()).placeholder(R.drawable.card_cover_placeholder_transparent).error(R.drawable.card_cover_placeholder).into(mCoverImage);

		mNewBadge = mCoverCardView.findViewById(R.id.new_badge);
		if (mNewBadge != null) {
			// GONE rather than INVISIBLE, so a hidden badge takes no layout space.
			mNewBadge.setVisibility((mProvisional.isShowNewBadge()) ? View.VISIBLE : View.GONE);
		}

		// The badge view goes to the listener so the download prompt can hide it later; setting a
		// listener replaces any one left from an earlier bind of the same card.
		mCoverCardView.setOnClickListener(new CoverClickListener(mActivity, mProvisional, mNewBadge));
	}

	/**
	 * mActivity is cast without checks, to KioskActivity in onClick and to BaseActivity for the
	 * open fallbacks, so it must be both.
	 */
	public static class CoverClickListener implements View.OnClickListener {

		private final Provisional mProvisional;
		private final Activity mActivity;
		private final View mNewBadge;

		public CoverClickListener(Activity activity, Provisional provisional, View newBadge) {
			mProvisional = provisional;
			mActivity = activity;
			mNewBadge = newBadge;
		}

		@Override
		public void onClick(View v) {

			((KioskActivity) mActivity).setSpinnerState(true);

			AsyncTask<Void, Void, Catalog> loadCatalogTask = new AsyncTask<Void, Void, Catalog>() {
				// Written in doInBackground and read in onPostExecute; AsyncTask makes the
				// background write visible on the UI thread.
				public boolean mPagesExists;

				@Override
				protected Catalog doInBackground(Void... params) {
					DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
					// Looks up the stored catalog by the provisional's customer and catalog ids; a
					// null result is treated the same as a catalog without pages.
					Catalog catalog = helper.getCatalog(mProvisional.getCustomer(), mProvisional.getCatalog());
					mPagesExists = catalog != null && catalog.checkPagesExists();
					if (catalog != null && mPagesExists) {
						// The authentication parser is copied onto the catalog only when the
						// catalog will be opened, before it is put into the intent.
						catalog.copyAuthenticateParser(mProvisional);
					}
					return catalog;
				}

				@Override
				protected void onPostExecute(Catalog catalog) {
					// With pages present the reader opens, possibly after the version prompt; with
					// no catalog or no pages BaseActivity.open gets the provisional, a null second
					// argument and 0.
					if (mPagesExists) {
						if (Application.getVR().getBoolean(R.bool.use_new_version_download_prompt)) {
							if (isNewVersion(catalog)) {
								showNewVersionDownloadPrompt(catalog);
							} else {
								Intent intent = new Intent(mActivity, SpreadActivity.class);
								// REORDER_TO_FRONT brings an existing SpreadActivity in the task
								// forward instead of stacking a new one.
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("com.velrotor.reader.catalog", catalog);
								intent.putExtra("com.velrotor.reader.provisional", mProvisional);
								mActivity.startActivity(intent);
								// When SystemUtil.isBelowLargeHeap returns true the kiosk activity
								// is finished after the reader starts, so it is not kept in the
								// back stack.
								if (SystemUtil.isBelowLargeHeap()) {
									mActivity.finish();
								}
							}
						} else {
							Intent intent = new Intent(mActivity, SpreadActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("com.velrotor.reader.catalog", catalog);
							intent.putExtra("com.velrotor.reader.provisional", mProvisional);
							mActivity.startActivity(intent);
							if (SystemUtil.isBelowLargeHeap()) {
								mActivity.finish();
							}
						}
					} else {
						((BaseActivity) mActivity).open(mProvisional, null, 0);
					}
				}

				// Compares the stored files' version with the provisional's: stored 3 against 5 is
				// new, stored 5 against 5 is not, and stored 0 is never new.
				private boolean isNewVersion(Catalog catalog) {
					int catalogVersion = catalog.getCatalogFilesVersion();
					// A stored version of 0 or less counts as unknown, not as outdated
					return catalogVersion > 0 && catalogVersion < mProvisional.getVersion();
				}
			};
			loadCatalogTask.execute();
		}

		/**
		 * The dialog has three exits: download, keep, and cancel by back press or a touch outside.
		 * Keep and cancel both fall back to BaseActivity.open, as with missing pages.
		 */
		protected void showNewVersionDownloadPrompt(final Catalog catalog) {
			Resources vr = Application.getVR();
			AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
			dialog.setTitle(vr.getString(R.string.new_version_download_prompt_title));
			dialog.setMessage(vr.getString(R.string.new_version_download_prompt_message));
			dialog.setCanceledOnTouchOutside(true);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, vr.getString(R.string.download_new), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The badge flag is cleared on the provisional and the card's badge hidden at
					// once, before the deletion starts.
					mProvisional.setShowNewBadge(false);
					if (mNewBadge != null) {
						mNewBadge.setVisibility(mProvisional.isShowNewBadge() ? View.VISIBLE : View.GONE);
					}

					executeDeleteCatalogTask(catalog);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, vr.getString(R.string.keep), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((BaseActivity)mActivity).open(mProvisional, null, 0);
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					((BaseActivity)mActivity).open(mProvisional, null, 0);
				}
			});
			dialog.show();
		}

		/**
		 * Catalog.deleteCatalog runs off the UI thread; onPostExecute runs on the UI thread, where
		 * the toast or the repeated tap happens.
		 */
		protected void executeDeleteCatalogTask(final Catalog catalog) {

			AsyncTask<Void, Void, Boolean> deleteCatalogTask = new AsyncTask<Void, Void, Boolean>() {
				protected Boolean doInBackground(Void... params) {
					return Catalog.deleteCatalog(catalog);
				}

				protected void onPostExecute(Boolean result) {
					// onClick(null) repeats the whole tap, including the spinner and a fresh
					// database lookup; passing null works because onClick never reads its view
					// argument.
					if (result) {
						// Result of deletion of the issue is true, we run the onClick again to show the issue.
						onClick(null);
					} else {
						// Deleting the publication was not a success.
						Toast.makeText(mActivity, Application.getVR().getString(R.string.error_deleting_catalog, catalog.getFormattedTitle()), Toast.LENGTH_SHORT).show();
					}
				}
			};
			deleteCatalogTask.execute();

		}
	}
}
