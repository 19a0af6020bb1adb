/*
 * Models one kiosk edition as catalog data plus an array of front-page images and an optional
 * product list, built either from field values or from one JSON object. Static helpers download
 * and parse the kiosk listing through a shared HTTP client with cache control, and fetch a single
 * edition as JSON. Other helpers store and read the per-kiosk customer prefix and folder id in
 * preferences. Each FrontPage yields its image URL online and, once setProvisional has linked it
 * back, its local thumbnail path.
 */
package com.velrotor.reader.model.content;

import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.parsers.KioskContentParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provisional extends AbstractCatalogData implements Serializable, ImageContainer {
	public static final String EDITION = "edition";
	private static final long serialVersionUID = 1770224129216178166L;

	private static final String TAG = Provisional.class.getSimpleName();

	public static final String FOLDER = "folder";
	public static final String PAGE = "page";

	public static final String ARCHIVE_MATCH = "true";

	private static final String SECTIONS = "sections";
	private static final String PAGE_URL = "url";
	private static final String IMAGES = "images";
	private static final String PRODUCT_ID = "product_id";
	private static final String TYPE = "type";
	private static final String PRODUCTS = "products";
	/**
	 * Only set through setShowNewBadge; nothing in this class derives it.
	 */
	private boolean mShowNewBadge;

	/**
	 * Null means the JSON had no usable products array; getProducts turns that into an empty list.
	 */
	private List<Product> products = null;

	private final FrontPage[] frontPages;

	public Provisional(String customer, String name, String generated, String published, int catalog, int pages, int edition,
			int width, int height, int updated, String folderID, boolean isArchived, String specialEdition, List<FrontPage> frontPages) {
		super(customer, generated, published, catalog, pages, edition, width, height, updated, folderID, isArchived, specialEdition);
		// Copies the list into an array, so later changes to the passed list do not reach
		// frontPages.
		this.frontPages = frontPages.toArray(new FrontPage[frontPages.size()]);
		this.title = name;

	}

	public Provisional(JSONObject provisionalJSon) throws JSONException {
		// JSON "version" feeds the edition argument and "bytes" feeds the updated argument. Only
		// "generated" is optional (optString); the other keys throw JSONException when absent. The
		// archive flag is true only when an "archive" key exists and its text equals
		// ARCHIVE_MATCH.
		super(provisionalJSon.getString("customer"), provisionalJSon.optString("generated"), provisionalJSon.getString("published"), provisionalJSon
				.getInt("catalog"), provisionalJSon.getInt("pages"), provisionalJSon.getInt("version"), provisionalJSon.getInt("width"), provisionalJSon
				.getInt("height"), provisionalJSon.getInt("bytes"), provisionalJSon.getString(FOLDER), (provisionalJSon.has("archive") && ARCHIVE_MATCH.equals(provisionalJSon
				.getString("archive"))), provisionalJSon.getString(EDITION));
		// Each entry of images.sections becomes a FrontPage in array order, built from its page
		// number and url. Their provisional back reference stays unset here.
		JSONObject images = provisionalJSon.getJSONObject(IMAGES);
		JSONArray sections = images.getJSONArray(SECTIONS);
		frontPages = new FrontPage[sections.length()];
		for (int i = 0; i < sections.length(); i++) {
			JSONObject section = (JSONObject) sections.get(i);
			frontPages[i] = new FrontPage(section.getInt(PAGE), section.getString(PAGE_URL));
		}

		// A missing products array, or any entry lacking product_id or type, lands in the catch.
		// The catch drops even the entries already added and leaves products null.
		try {
			JSONArray products = provisionalJSon.getJSONArray(PRODUCTS);
			this.products =new ArrayList<Product>();
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = (JSONObject) products.get(i);
				this.products.add(new Product(product.getString(PRODUCT_ID), product.getString(TYPE)));
			}
		}catch (JSONException e){
			this.products =null;
			L.d(TAG, "ignore no products");
		}


	}

	@Override
	public String getOnlineLocation(FileType type) {
		// The file type is ignored; the result is the first front page's versioned URL.
		return getOnlineFrontPage();
	}

	@Override
	public String getLocalLocation(FileType filename) {
		return getLocalFrontpage(filename);
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getDate() {
		// Formats the published value using the kiosk_date pattern and the custom_locale resource.
		return DateHelper.convertYYYYMMDD2Format(getPublished(), Application.getVR().getString(R.string.kiosk_date),
				Application.getVR().getString(R.string.custom_locale));
	}

	public String getNameOfProvisional() {
		return title;
	}

	public FrontPage[] getFrontPages() {
		return frontPages;
	}

	public FrontPage getFrontPage(int page) {
		// Linear scan that returns the first front page whose page number matches, or null when
		// none does.
		if (frontPages != null) {
			for (FrontPage provisional : frontPages) {
				if (provisional.getPage() == page) {
					return provisional;
				}
			}
		}
		return null;
	}

	public boolean isShowNewBadge() {
		return mShowNewBadge;
	}


	public List<Product> getProducts() {
		// Never returns null: a null list becomes an immutable empty list.
		return products== null? Collections.<Product>emptyList():products;
	}
	public void setProducts(List<Product> products) {
		// Stores the caller's list and appends to it directly. When Application.isVlqa or
		// isWrapper is true, the added test products therefore also appear in the list the caller
		// passed.
		this.products = products;
		if(Application.isVlqa()){
            this.products.add(new Product( "test_single_issue", "singleissue"));
		}
		if (Application.isWrapper()){
			this.products.add(new Product( "test_single_issue", "singleissue"));
			this.products.add(new Product( "test_subscription1", "subscription"));
            this.products.add(new Product( "test_subscription_weekly", "subscription"));
		}
	}


	public void setShowNewBadge(boolean showNewBadge) {
		this.mShowNewBadge = showNewBadge;
	}

	public String getOnlineFrontPage() {
		// Appends the version as a query parameter: a first front-page URL "img.jpg" with version
		// 7 gives "img.jpg?version=7". At least one front page is required, since
		// getOnlineFrontPage(0) returns null for an empty array.
		StringBuilder url = new StringBuilder(120);
		url.append(getOnlineFrontPage(0).getUrl());
		url.append("?version=");
		url.append(version);
		return url.toString();
	}

	public FrontPage getOnlineFrontPage(int frontpage) {
		// frontpage is an array index, not a page number. An index past the end throws
		// ArrayIndexOutOfBoundsException.
		return (frontPages != null && frontPages.length > 0 && frontPages != null) ? frontPages[frontpage] : null;
	}

	public String getLocalFrontpage(FileType filename) {
		// Builds the kiosk folder from customer and catalog, then appends the file-type pattern
		// formatted with page 1.
		return Application.getVR().getString(R.string.local_url_kiosk, customer, catalog) +
				Application.getVR().getString(filename.getValue(), 1);
	}

	public static List<Provisional> getProvisionals() throws IOException {
		// Null prefix and folder fall back to stored defaults; the empty date and Bias.EMPTY go to
		// source selection.
		return getProvisionals(null, null, "", Bias.EMPTY);
	}

	/**
	 * Gets a list of provisionals
	 *
	 * @param customerPrefix the customer id that the provisional belong to
	 * @param folderId       the folder the provisional exists in
	 * @param date           the date used to pick the kiosk source
	 * @param bias           the bias used to pick the kiosk source
	 * @return the list of provisionals
	 * @throws IOException throws exception if something went wrong when downloading or parsing
	 */
	public static synchronized List<Provisional> getProvisionals(String customerPrefix, String folderId, String date, Bias bias) throws IOException {
		// Defaults are filled in before validation, so the checks below also catch a stored
		// default that is still empty or null.
		if (customerPrefix == null || customerPrefix.length() == 0) {
			customerPrefix = StringHelper.getCustomerPrefix();
		}
		if (folderId == null) {
			folderId = StringHelper.getFolderId();
		}

		List<Provisional> provisionals;

		Resources vr = Application.getVR();
		int redownloadPeriodMs = vr.getInteger(R.integer.kiosk_xml_redownload_period);

		// Only date has no default: null is rejected with a NullPointerException, while "" is
		// accepted.
		if (date == null) {
			throw new NullPointerException(vr.getString(R.string.log_error_date_is_null));
		}
		// A missing prefix or folder logs an error and returns an empty list instead of throwing.
		if (customerPrefix == null || customerPrefix.length() == 0) {
			L.e(TAG, vr.getString(R.string.log_error_customer_prefix_null, customerPrefix));
			provisionals = new ArrayList<>();
		} else if (folderId == null) {
			L.e(TAG, vr.getString(R.string.log_error_folder_id_null));
			provisionals = new ArrayList<>();
		} else {
			String kioskSource = StringHelper.getAvailableSource(R.string.url_kiosksource, date, bias, customerPrefix, folderId);


			L.d(TAG, "Available: " + kioskSource);

			// The redownload period is in milliseconds, while max-age and max-stale take whole
			// seconds. So 3600000 becomes 3600 s, and any period under 1000 ms truncates to 0.
			Request request = new Request.Builder()
					.cacheControl(new CacheControl.Builder().maxAge(redownloadPeriodMs / 1000, TimeUnit.SECONDS).maxStale(redownloadPeriodMs / 1000, TimeUnit.SECONDS).build())
					.url(kioskSource)
					.build();

			OkHttpClient client = OkHttpClientFactory.getInstance();

			Response response = null;
			try {

				response = client.newCall(request).execute();


				// Non-2xx responses are turned into an IOException, so callers see a single
				// failure type.
				if (!response.isSuccessful()) {
					throw new IOException("Unexpected code " + response);
				}

				InputStream inputStream = response.body().byteStream();
				provisionals = parseProvisionals(inputStream);
			} catch (IOException e) {
				// The error is logged and rethrown; the finally block still closes the response,
				// including when parsing fails.
				L.e(TAG, e.getMessage(), e);

				throw e;
			} finally {
				Utils.closeResponse(response);
			}


		}
		return provisionals;
	}

	private static List<Provisional> parseProvisionals(InputStream is) throws IOException {
		// Parsing reads the open body stream, so it must finish before closeResponse runs in the
		// caller's finally block.
		KioskContentParser kioskContentParser = new KioskContentParser(is);

		return kioskContentParser.getProvisionals();
	}

	public static void saveCustomerPrefix(int kioskId, String customerPrefixId) {
		// Null or empty values are ignored, leaving any stored value in place.
		if (customerPrefixId != null && customerPrefixId.length() > 0) {
			// The start drawer item uses the base key. Every other kiosk id appends its resource
			// entry name instead of its numeric id.
			if (kioskId == R.id.nav_drawer_item_start) {
				ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_customer_prefix", customerPrefixId);
			} else {
				String kioskIdName = Application.getVR().getResourceEntryName(kioskId);
				ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_customer_prefix."  + kioskIdName, customerPrefixId);
			}
		}
	}

	public static String getCustomerPrefix(int kioskId) {

		String customer = null;
		if (kioskId == R.id.nav_drawer_item_start) {
			customer = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_customer_prefix", "");
		} else {
			String kioskIdName = Application.getVR().getResourceEntryName(kioskId);//if we already have a newer name
			// The name-based key wins. If it is absent, the value stored under the numeric-id key
			// is the default, and "" is returned if neither key exists.
			String prefix = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_customer_prefix." + kioskId, "");//deprecated
			customer = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_customer_prefix."  + kioskIdName, prefix);
		}


		return customer;
	}

	public static void saveCustomerFolder(int kioskId, String customerPrefixId) {
		// Same keying as saveCustomerPrefix, but customerPrefixId is stored under the folder-id
		// keys.
		if (customerPrefixId != null && customerPrefixId.length() > 0) {
			if (kioskId == R.id.nav_drawer_item_start) {
				ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_folder_id", customerPrefixId);
			} else {
				String kioskIdName = Application.getVR().getResourceEntryName(kioskId);
				ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_folder_id." + kioskIdName, customerPrefixId);
			}
		}
	}

	public static String getCustomerFolder(int kioskId) {

		String customerFolder = null;
		if (kioskId == R.id.nav_drawer_item_start) {
			customerFolder = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_folder_id", "");
		} else {
			String kioskIdName = Application.getVR().getResourceEntryName(kioskId);
			// Same fallback as getCustomerFolder's prefix counterpart: the numeric-id key supplies
			// the default for the name-based key.
			String prefix = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_folder_id." + kioskId, "");
			customerFolder = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_folder_id." + kioskIdName, prefix);
		}


		return customerFolder;
	}


	public static Provisional getProvisional(String customerPrefixId, int catalogId) throws IOException {
		if (customerPrefixId == null) {
			throw new NullPointerException("Customer prefix id is null");
		}
		String urlString = Application.getVR().getString(R.string.url_get_item, customerPrefixId, catalogId);
		L.d(TAG, Application.getVR().getString(R.string.log_debug_url, urlString));
		Response response = null;
		try {
			response = URLHelper.getHttpResponse(urlString);
			// Reads the whole body into a string and parses it as one JSON object describing a
			// single edition.
			JSONObject provisionalJSon = new JSONObject(StreamHandling.getContent(response.body().byteStream()));
			return new Provisional(provisionalJSon);
		} catch (JSONException e) {
			// JSON errors are wrapped so callers only handle IOException.
			throw new IOException(e.getMessage(), e);
		} finally {
			Utils.closeResponse(response);
		}
	}

	/**
	 * One front-page image of an edition: its page number and remote URL, with a back reference to
	 * the owning Provisional. That reference must be set before a local path is requested.
	 */
	public static class FrontPage implements Serializable, ImageContainer {

		private static final long serialVersionUID = 4291356954784173102L;
		private final int page;
		private final String url;
		/**
		 * Not set by the constructor, and Provisional's JSON constructor leaves it null as well.
		 */
		private Provisional provisional;


		public FrontPage(int page, String url) {
			this.page = page;
			this.url = url;
		}

		public int getPage() {
			return page;
		}

		public String getUrl() {
			return url;
		}

		public void setProvisional(Provisional provisional) {
			this.provisional = provisional;
		}

		public Provisional getProvisional() {
			return provisional;
		}

		@Override
		public String getOnlineLocation(FileType filename) {
			return url;
		}

		@Override
		public String getLocalLocation(FileType filename) {
			// Building the path needs the owner's customer and catalog, so an unlinked front page
			// fails at once with a NullPointerException.
			if (provisional == null) {
				throw new NullPointerException("Provisional is null");
			}
			// The filename argument is not used: the path always uses the THUMBNAIL_PAGE pattern
			// with this front page's page number.
			return Application.getVR().getString(R.string.local_url_kiosk, provisional.getCustomer(), provisional.getCatalog()) +
					Application.getVR().getString(FileType.THUMBNAIL_PAGE.getValue(), getPage());
		}

		@Override
		public String getTitle() {
			return null;
		}
	}
}
