/*
 * Fetches a promotional dialog description from a server, shows it as an alert with an icon, text
 * and two buttons, and posts click statistics back. requestData starts RequestTask, which GETs the
 * tip endpoint with language and package and parses the first JSON object into the window fields.
 * It then starts DownloadImageTask, which loads the icon and builds windowDialog. showAD later
 * posts dialogUpdater to display and style that dialog. Each button reports through sendInfo and
 * SendTask, then calls requestData to load the next entry; all steps share state through instance
 * fields.
 */
package com.fenraro.runningtrackforfingers;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendStat extends Application {
	private static String TAG                   = "SendStat";
	
	/**
	 * The base comes from the sendstat.url system property when set, and the endpoint file names
	 * below are appended by plain concatenation, so any separator must already end the base.
	 */
	private static String LIST_URL              = System.getProperty("sendstat.url", "https://play.google.com/store/apps/developer?id=ExampleDeveloper");
	
	private static String statUrl                = LIST_URL + "stat.php";
	private static String requestUrl             = LIST_URL + "tip.php";

	private static String noButtonColor          = "#ff796a";
	private static String yesButtonColor         = "#95dc72";
	private static String textButtonColor        = "#ffffff";
	
	/**
	 * Language code of the default locale, set in the constructor and sent as the lang query
	 * parameter and as the locale form field.
	 */
	private String MY_LANG = "";
	private boolean debug = false;
	private String packageName;
	private TextView dialogText;
	private ImageView dialogIcons;
	private Context myActivity; 
	private LinearLayout linearlayout;

	/**
	 * Picks base sizes by screen class and converts them to pixels: scaleCoeff is the pixel size
	 * of 1 dp, so at density 2.0 a phone's imgSize 90 becomes 180 px and textSize 18 becomes 36.
	 */
	public SendStat(Context myContext) {
		myActivity = myContext;
		packageName = myContext.getPackageName();
		
		MY_LANG = Locale.getDefault().getLanguage();
		
		float    scaleCoeff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, myActivity.getResources().getDisplayMetrics());
		
		if (!isTablet(myActivity)) {
			textButtonSize = 20;
			imgSize = 90;
			textSize = 18;
			allMargins = 5;
		} else {
			textButtonSize = 22;
			imgSize = 120;
			textSize = 20;
			allMargins = 15;
		}
		// scaling all sizes to fit screen density
		imgSize *= scaleCoeff;
		textSize *= scaleCoeff;
		allMargins *= scaleCoeff;
		textButtonSize *= scaleCoeff;
		
	}

	private String windowLink = "";
	private String windowText = "";
	private String imageLink = "";
	private String windowButtonYes = "";
	private String windowButtonNo = "";
	private String windowPackage = "";

	/**
	 * Built by DownloadImageTask and null until the first download finishes, so dialogUpdater
	 * shows nothing before then.
	 */
	private AlertDialog windowDialog;
	private int sendId;
	private String sendButton;
	/**
	 * Server id of the current entry, parsed from the "id" string in RequestTask and sent with
	 * each click report.
	 */
	private int statId;
	private float textButtonSize;
	private float imgSize;
	private float textSize;
	private float allMargins;

	/**
	 * Runs after RequestTask: it downloads the bitmap at imageLink, returning null on any failure
	 * such as an empty or malformed link, and builds the dialog on the main thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap icon = null;
			try {
				InputStream in = new java.net.URL(urls[0]).openStream();
				icon = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return icon;
		}

		protected void onPostExecute(Bitmap result) {
			BitmapDrawable dialogIcon = new BitmapDrawable(result);
			AlertDialog.Builder windowDialogBuilder = new AlertDialog.Builder(myActivity);
		
			
			// The row is horizontal: a fixed-size square icon with weight 0.2, then the text with
			// weight 0.8, each with the scaled margins.
			linearlayout = new LinearLayout(myActivity);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.weight = 1;
			linearlayout.setLayoutParams(ll);
			
			dialogIcons = new ImageView(myActivity);
			dialogIcons.setScaleType(ScaleType.FIT_START);
			
			LinearLayout.LayoutParams di = new LinearLayout.LayoutParams((int) imgSize, (int) imgSize);
			di.setMargins((int) allMargins, (int) allMargins, (int) allMargins, (int) allMargins);
			di.weight = 0.2f;
			
			dialogIcons.setLayoutParams(di);

			dialogText = new TextView(myActivity);
			// Sizes were already converted to pixels in the constructor, so PX units keep them
			// from being scaled twice.
			dialogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			LinearLayout.LayoutParams dt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
			dt.setMargins((int) allMargins, (int) allMargins, (int) allMargins, (int) allMargins);
			dt.weight = 0.8f;
			dialogText.setLayoutParams(dt);
			
			linearlayout.addView(dialogIcons);
			linearlayout.addView(dialogText);
			
			
			windowDialogBuilder.setView(linearlayout);
			
			
		
	
			// Text and button labels are read from the fields now, so the dialog reflects the last
			// parsed response.
			dialogIcons.setImageDrawable(dialogIcon);
			dialogText.setText(windowText);
			

			// set dialog buttons
			windowDialogBuilder
					.setPositiveButton(windowButtonYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									// The click is reported before navigation. The store app URI
									// is tried first, and when no activity handles it the web
									// store page opens instead; without a package the plain link
									// opens, and with neither the dialog is cancelled.
									sendInfo(statUrl, statId, "click_yes");

									if (!windowPackage.equals("")) {
										try {
											myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + windowPackage)));
										} catch (ActivityNotFoundException anfe) {
											myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + windowPackage)));
										}
									} else if (!windowLink.equals("")) {
										myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(windowLink)));
									} else {
										dialog.cancel();
									}

									// With windowText cleared, showAD skips this entry until a new
									// response supplies text.
									windowText = "";
									requestData();

								}
							})
					.setNegativeButton(windowButtonNo,
							new DialogInterface.OnClickListener() {
								// The dialog is not cancelable, so these two buttons are the only
								// way to close it; this one reports click_no and requests the next
								// entry.
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									sendInfo(statUrl, statId, "click_no");
									windowText = "";
									requestData();

								}
							}).setCancelable(false);

			// create alert dialog
			windowDialog = windowDialogBuilder.create();

		}
	}

	/**
	 * Each call starts a new RequestTask, so overlapping calls are possible and the response that
	 * finishes last sets the fields.
	 */
	public void requestData() {

		Log.d(TAG, "RequestLink: " + requestUrl + "?lang=" + MY_LANG + "&package="
				+ packageName);
		new RequestTask().execute(requestUrl + "?lang=" + MY_LANG
				+ "&package=" + packageName);

	}

	/**
	 * In debug mode sendInfo only logs the URL and posts nothing.
	 */
	public void setDebug(boolean setDebug) {
		debug = setDebug;
	}

	/**
	 * The Handler binds to the looper of the thread that constructs SendStat, so dialogUpdater
	 * runs on that thread.
	 */
	final Handler dialogHdl = new Handler();
	final Runnable dialogUpdater = new Runnable() {
		public void run() {
			if (windowDialog != null) {
				windowDialog.show();
				
				// The buttons exist only after show(), so styling follows it, using the hex
				// constants and pixel sizes.
				Button noButton = windowDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				Button yesButton = windowDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				

				if (noButton != null) {
					noButton.setBackgroundColor(Color.parseColor(noButtonColor));
				}
				noButton.setTextColor(Color.parseColor(textButtonColor));
				noButton.setTypeface(null, Typeface.BOLD);
				noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
				
				
				if (yesButton != null) {
					yesButton.setBackgroundColor(Color.parseColor(yesButtonColor));
				}
				yesButton.setTextColor(Color.parseColor(textButtonColor));
				yesButton.setTypeface(null, Typeface.BOLD);
				yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
			}
		}
	};

	/**
	 * The dialog is posted only when there is text and at least one target; text with both link
	 * and pkg empty is skipped. The delay is in milliseconds.
	 */
	public void showAD(int delay) {
		Log.d(TAG, "windowText: " + windowText);
		Log.d(TAG, "windowLink: " + windowLink);
		Log.d(TAG, "windowPackage: " + windowPackage);

		if (!windowText.equals("")
				&& (!windowLink.equals("") || !windowPackage.equals(""))) {
			dialogHdl.postDelayed(dialogUpdater, delay);
		}
	}

	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = "";
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					responseString = EntityUtils.toString(response.getEntity(),
							"UTF-8");
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject jObject;
			try {

				JSONArray jArray = new JSONArray(result);
				jObject = jArray.getJSONObject(0);
				windowLink = jObject.getString("link");
				windowText = jObject.getString("text");
				imageLink = jObject.getString("image");
				windowButtonYes = jObject.getString("button_yes");
				windowButtonNo = jObject.getString("button_no");
				statId = Integer.valueOf(jObject.getString("id"));
				windowPackage = jObject.getString("pkg");

				if (windowText.length() == 0) {
					windowText = "";
				}

				if (windowLink.length() == 0) {
					windowLink = "";
				}

				if (windowPackage.length() == 0) {
					windowPackage = "";
				}

			} catch (JSONException e) {

			}

			new DownloadImageTask().execute(imageLink);

		}

	}

	class SendTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			String responseString = "";
			HttpPost httppost = new HttpPost(uri[0]);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs.add(new BasicNameValuePair("id", String
						.valueOf(sendId)));
				nameValuePairs.add(new BasicNameValuePair("show", "1"));
				nameValuePairs.add(new BasicNameValuePair(sendButton, "1"));
				nameValuePairs.add(new BasicNameValuePair("locale", MY_LANG));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);

				responseString = EntityUtils.toString(response.getEntity(),
						"UTF-8");

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG, result);
		}

	}

	/**
	 * The arguments are stored in fields that SendTask reads on its background thread, instead of
	 * being passed as task parameters.
	 */
	public void sendInfo(String url, int id, String button) {
		sendId = id;
		sendButton = button;

		Log.d(TAG, url);

		if (!debug)
			new SendTask().execute(url);

	}

	/**
	 * Masks the size bits of screenLayout and counts LARGE and above as tablet, because the size
	 * constants increase with screen class.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
