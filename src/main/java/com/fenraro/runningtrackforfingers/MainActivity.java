/*
 * Runs a finger-swipe game with two modes: a distance mode that adds one or two units each time a
 * downward swipe is lifted, and a speed mode that turns vertical swipe velocity into a speed
 * figure. The touch and scroll callbacks write shared fields (meters, speed, direction,
 * fingerOut), and a self-reposting runnable reads them every 500 ms to draw the counter and track
 * image. A second runnable keeps adding track texture images so the track keeps growing while a
 * game is live. When the scroll settles after a game starts, the game ends and an ad is shown. The
 * share buttons snapshot the result card, write it to a JPEG file, and hand it to the VK share
 * dialog, a send intent, or the media scanner.
 */
package com.fenraro.runningtrackforfingers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

/**
 * Implements the scroll-change callback so that onScrollChanged can undo any upward scrolling of
 * the track.
 */
public class MainActivity extends ActionBarActivity implements MyScrollView.OnScrollChangedListener {

	/**
	 * Permission scope requested from VK both when no session can be woken and when a token
	 * expires.
	 */
	private static final String[] sMyScope = new String[] {
			"wall",
			"photos",
			"nohttps"};

	public SendStat WAStat;
	Bitmap bitmap_share;
	private File imageFile;

	private int blockHeight;
	private int height;
	private int imgHeight;
	private RelativeLayout rellayout;

	private MediaPlayer startTrack;
	private MediaPlayer stopTrack;
	private MediaPlayer runTrack;
	private MediaPlayer workTrack;

	public Tracker newTracker;
	private SharedPreferences sPref;

	private String VK_ID = "";
	MyScrollView scroll;

	/**
	 * Captcha errors open the SDK's captcha dialog, and an expired token starts authorization
	 * again with the same scope.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}
		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(sMyScope);
		}
		@Override
		public void onAccessDenied(VKError authorizationError) {
		}
		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// After authorization succeeds, vkRunnable runs postVKWall 200 ms later on the main
			// thread, so the share that started the authorization goes on without a second tap.
			vkHandler.postDelayed(vkRunnable, 200);
		}
		@Override
		public void onAcceptUserToken(VKAccessToken token) {
		}
	};
	/**
	 * Opens the VK share dialog from the vk_* fields, which shareButtons fills first; without a
	 * session that can be woken it only starts authorization, and the share then resumes from
	 * onReceiveNewToken.
	 */
	private void postVKWall() {
		// VK
		if (!VKSdk.wakeUpSession()) {
			VKSdk.authorize(sMyScope);
		}
		else {
			VKShareDialog sh = new VKShareDialog();
			// The image is attached only when a bitmap exists; the text and the title with its
			// link are always set.
			if (vk_bitmap != null) {
				VKUploadImage vkImage = new VKUploadImage(vk_bitmap, VKImageParameters.pngImage());
				sh.setAttachmentImages(new VKUploadImage[]{
					vkImage
				});
			}
			sh.setText(vk_text)
			.setAttachmentLink(vk_title, vk_link)
			.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
					@Override
					public void onVkShareComplete(int postId) {}
					@Override
					public void onVkShareCancel() {}})
			.show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
		}
		// END VK
	}
	private Handler vkHandler = new Handler();
	private Runnable vkRunnable = new Runnable() {
		@Override
		public void run() {
			postVKWall();
		}
	};

	/**
	 * Holds the share content across the authorization round trip, because postVKWall may run
	 * again later from vkRunnable rather than straight from shareButtons.
	 */
	private Bitmap vk_bitmap;
	private String vk_text = "";
	private String vk_title = "";
	private String vk_link = "";

	/**
	 * Delay in milliseconds after which the loading screen is hidden even if the interstitial has
	 * not loaded yet.
	 */
	private final int AD_WAITING = 5000;
	public InterstitialAd interstitial;

	private String share_link = "";
	
	/**
	 * False while a slide animation is running; the gated click handlers and onBackPressed ignore
	 * input until onAnimationEnd sets it back to true, which keeps two screen changes from
	 * overlapping.
	 */
	private boolean yesClick = true;
	
	/**
	 * Counts how many times hideLoad has revealed the menu, so that the reveal and its flip
	 * animations happen only on the first call.
	 */
	private int startApp = 0;

	private int repCnt = 0;
	
	/**
	 * speed is the current swipe speed in display heights per second, newSpeed is the highest
	 * speed seen in this game, and meters is the raw distance count.
	 */
	float speed = 0;
	float newSpeed = 0;
	int meters = 0;
	/**
	 * Obtained on the first ACTION_DOWN, cleared on later ones, and released on ACTION_CANCEL.
	 */
	private VelocityTracker mVelocityTracker = null;

	/**
	 * Either "distance" or "speed", set by the two start buttons; it decides what the touch
	 * handler counts and what the display loop draws.
	 */
	String level = "distance";

	/**
	 * endGame makes the touch listener consume all events once a game has finished; direction is
	 * true while the last scroll went downward; mainScreen is true while the menu is the active
	 * screen.
	 */
	boolean endGame = false;
	boolean direction = false;
	boolean mainScreen = true;

	/**
	 * Formatted values written by the display loop and read by shareButtons for the share text.
	 */
	String mydistance = "";
	String myspeed = "";
	String mynewSpeed = "";

	/**
	 * True while no finger is on the track; the display loop uses it to schedule the reset of
	 * speed to zero.
	 */
	boolean fingerOut = true;
	
	/**
	 * Counts the games started; the second game ends with WAStat.showAD instead of the
	 * interstitial.
	 */
	int countGames = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        
        share_link = getResources().getString(R.string.share_link);
        
        // Each interstitial loads with the same request, and a new load starts after every close,
        // so an ad can be ready at the next game end.
        interstitial = new InterstitialAd(MainActivity.this);
		interstitial.setAdUnitId(getString(R.string.banner_inter));

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// Add test IDs
		String [] testers = getResources().getStringArray(R.array.testersId);
        // The same test device IDs are added to both the interstitial request and the banner
        // request.
        for (int i=0;i<testers.length;i++) {
			adRequestBuilder.addTestDevice(testers[i]);
        }

		final AdRequest adRequest = adRequestBuilder.build();

		interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					interstitial.loadAd(adRequest);
				}
				@Override
				public void onAdLoaded() {
					// The first ad load also ends the loading screen; later reloads call hideLoad
					// again, which only hides the already hidden view.
					hideLoad();
				}
			});
		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
		
		//banner
		final AdView adView = (AdView) findViewById(R.id.adVi);

		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();

		// Add test IDs
        for (int i=0;i<testers.length;i++) {
			adRequestBannerBuilder.addTestDevice(testers[i]);
        }

		final AdRequest adRequestBanner = adRequestBannerBuilder.build();
		adView.loadAd(adRequestBanner);
		// Fallback so the menu appears after AD_WAITING even when no interstitial loads.
		Handler adHdl = new Handler();
		adHdl.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideLoad();
				}
			}, AD_WAITING);
		
		// Starts the display loop; from then on it reposts itself every 500 ms until onDestroy
		// removes it.
		scrollSpeedHdl.postDelayed(scrollSpeedRun, 100);
		
		
        //GA
		this.newTracker = ((GoogleAnalyticsApp) getApplication()).getTracker(
				GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		this.newTracker.send(new HitBuilders.AppViewBuilder().build());

		//WA
		WAStat = new SendStat(this);
		WAStat.requestData();
		
		//VK
		VK_ID = getResources().getString(R.string.vk_id);
		VKUIHelper.onCreate(this);
		// Connects sdkListener to the VK SDK with the app ID from resources, so later
		// authorization results reach the callbacks above.
		VKSdk.initialize(sdkListener, VK_ID);
		
		// Store page link for this package, used as the link attachment of VK posts.
		vk_link = "https://play.google.com/store/apps/details?id="+getPackageName();

		rellayout = (RelativeLayout) findViewById(R.id.rootView);
        rellayout.setKeepScreenOn(true);
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    // The pixel height of the display becomes the divisor that turns swipe velocity into
	    // speed.
	    this.height = displaymetrics.heightPixels;
		if (height > 1000) {
		}  
		
		this.blockHeight = this.height/2;
	    Log.d("viewheight", String.valueOf(this.height));
		
		scroll = (MyScrollView) findViewById(R.id.scrollView);
		
	    //runs
	    
	    //startTrack
		startTrack = MediaPlayer.create(this, R.raw.starttrack);

	    //stopTrack
	    stopTrack = MediaPlayer.create(this, R.raw.stoptrack);

	    runTrack = MediaPlayer.create(this, R.raw.runtrack);

	    workTrack = MediaPlayer.create(this, R.raw.worktrack);

		// One-element arrays let the anonymous listener below store values in captured local
		// variables.
		final int[] finalHeight = new int[1];
		final int[] finalWidth = new int[1];
		ViewTreeObserver vto = findViewById(R.id.menu).getViewTreeObserver();
		vto.addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener removes itself first because the layout changes below cause
						// a new pass, and it would otherwise run before every draw.
						findViewById(R.id.menu).getViewTreeObserver().removeOnPreDrawListener(this);
						finalHeight[0] = findViewById(R.id.menu).getMeasuredHeight();
						finalWidth[0] = findViewById(R.id.menu).getMeasuredWidth();
						
						RelativeLayout.LayoutParams shareParams = (RelativeLayout.LayoutParams) findViewById(R.id.share_layout).getLayoutParams();
						// Makes the share card about as tall as the menu is wide; for example, a
						// menu 1080 px wide with 40 px top and bottom margins gives a height of
						// 1000.
						int shareHeight = finalWidth[0] - shareParams.topMargin - shareParams.bottomMargin;
						
						findViewById(R.id.share_layout).getLayoutParams().height = shareHeight;
						
						// Text size is 9% of the card's current width, so a card 1000 px wide gets
						// 90 px digits.
						int shareLayoutW = findViewById(R.id.share_layout).getWidth();
						Log.d("share", String.valueOf(shareLayoutW));
						
						((TextView) findViewById(R.id.trackdigts)).setTextSize(TypedValue.COMPLEX_UNIT_PX , (float) (shareLayoutW*0.09));
						((TextView) findViewById(R.id.trackdigts_share)).setTextSize(TypedValue.COMPLEX_UNIT_PX , (float) (shareLayoutW*0.09));

						// Large and extra-large screens get a narrower track placed higher, 47% of
						// the menu width at 28% down, against 55% at 32% down otherwise; with a
						// menu 1920 px tall the phone margin is 614 px.
						if (MainActivity.isTablet(getApplicationContext())) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
							params.setMargins(0, (int) (finalHeight[0]*0.28), 0, 0);  
							params.width = (int) (finalWidth[0]*0.47);
							params.height = (int) (finalHeight[0]*0.57);  
							scroll.setLayoutParams(params);
							
							RelativeLayout.LayoutParams digitsParams = (RelativeLayout.LayoutParams) findViewById(R.id.trackdigts).getLayoutParams();
							digitsParams.setMargins(0, (int) (shareHeight*0.08), 0, 0);  
							findViewById(R.id.trackdigts).setLayoutParams(digitsParams);
							
							RelativeLayout.LayoutParams shareDigitsParams = (RelativeLayout.LayoutParams) findViewById(R.id.trackdigts_share).getLayoutParams();
							shareDigitsParams.setMargins(0, (int) (shareHeight*0.205), 0, 0);  
							findViewById(R.id.trackdigts_share).setLayoutParams(shareDigitsParams);
						} else {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
							params.setMargins(0, (int) (finalHeight[0]*0.32), 0, 0);  
							params.width = (int) (finalWidth[0]*0.55);
							params.height = (int) (finalHeight[0]*0.57);  
							scroll.setLayoutParams(params);
							
							RelativeLayout.LayoutParams digitsParams = (RelativeLayout.LayoutParams) findViewById(R.id.trackdigts).getLayoutParams();
							digitsParams.setMargins(0, (int) (shareHeight*0.105), 0, 0);  
							findViewById(R.id.trackdigts).setLayoutParams(digitsParams);
							
							RelativeLayout.LayoutParams shareDigitsParams = (RelativeLayout.LayoutParams) findViewById(R.id.trackdigts_share).getLayoutParams();
							shareDigitsParams.setMargins(0, (int) (shareHeight*0.205), 0, 0);  
							findViewById(R.id.trackdigts_share).setLayoutParams(shareDigitsParams);
						}
						
						Log.d("finalWidth", String.valueOf(finalWidth[0]));
						// Returning true lets the current frame draw.
						return true;
					}
				});


		// Returns false while a game is live so the scroll view still scrolls, and true once
		// endGame is set so the track no longer moves or counts.
		scroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int index;
					int action;
					int id;
					if (endGame == false) {
						index = event.getActionIndex();
						action = event.getActionMasked();
						id = event.getPointerId(index);
						switch(action) {
							case MotionEvent.ACTION_DOWN:
								// direction is set at touch down so that moves are counted before
								// onScrollChanged has reported a scroll.
								fingerOut = false;
								direction = true;
								if(mVelocityTracker == null){
									mVelocityTracker = VelocityTracker.obtain();           
								}
								else {
									mVelocityTracker.clear();
								}
								mVelocityTracker.addMovement(event);
								break;
							case MotionEvent.ACTION_MOVE:
								Log.d("direction", String.valueOf(direction));
								// computeCurrentVelocity(1000) gives pixels per second; divided by
								// the display height, a 2400 px/s swipe on a 1920 px screen gives
								// a speed of 1.25.
								if (direction && level == "speed") {
									mVelocityTracker.addMovement(event);

									mVelocityTracker.computeCurrentVelocity(1000);
									Log.d("myspeed", String.valueOf(Math.abs(VelocityTrackerCompat
																			 .getYVelocity(mVelocityTracker, id))));
									speed = Math.abs(VelocityTrackerCompat.getYVelocity(
														 mVelocityTracker, id))/height;
								}
								break;
							case MotionEvent.ACTION_CANCEL:
								mVelocityTracker.recycle();
								mVelocityTracker = null;
								break;
							case MotionEvent.ACTION_UP:
								fingerOut = true;
								// nextInt(2) returns 0 or 1, so each counted lift adds 1 or 2 to
								// meters, and only when the last scroll was downward.
								if (direction && level == "distance") {
									Random r = new Random();
									int randomnum = r.nextInt(2)+1;
									meters = meters+randomnum;
								}
								// The scroller task is started on every lift, whether or not the
								// lift added distance.
								scroll.startScrollerTask();
								Log.d("MyScrollView", "start");
								break;
						}
						return false;
					} else {
						return true;
					}
				}
			});

		scroll.setOnScrollStoppedListener(new MyScrollView.OnScrollStoppedListener(){
				@Override
				public void onScrollStopped(){
					// Acts only during a game and when no animation is running; it sets the share
					// card background from the mode and distance, then ends the game.
					if (!mainScreen) {
						if (yesClick) {
							if (level == "speed") {
								((ImageView) findViewById(R.id.share_back)).setImageResource(R.drawable.speed_01_share);
							} else {
								if (meters > 100) {
									((ImageView) findViewById(R.id.share_back)).setImageResource(R.drawable.duration_m_share);
								} else if (meters > 1000) { 
									((ImageView) findViewById(R.id.share_back)).setImageResource(R.drawable.duration_km_share);
								} else {
									((ImageView) findViewById(R.id.share_back)).setImageResource(R.drawable.duration_cm_share);
								}
							}
							// The game screen slides out, and at its end the track textures are
							// removed so the next game starts with an empty track.
							yesClick = false;
							final LinearLayout scrolllayout = (LinearLayout) findViewById(R.id.scrolllayout);
							YoYo.with(Techniques.SlideOutLeft)
								.duration(500)
								.withListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation) {
										}

										@Override
										public void onAnimationEnd(Animator animation) {
											yesClick = true;
											findViewById(R.id.inner).setVisibility(View.INVISIBLE);
											scrolllayout.removeAllViews();
										}

										@Override
										public void onAnimationCancel(Animator animation) {
										}

										@Override
										public void onAnimationRepeat(Animator animation) {
										}
									})
								.playOn(findViewById(R.id.inner));

							// endGame is set before the animation ends, so touches during the
							// slide are already consumed, and the growth of the track stops.
							endGame = true;
							addScrollHdl.removeCallbacks(addScrollRun);
							// The second game hands the ad to WAStat with a 500 ms value; every
							// other game shows the interstitial 500 ms later, but only if one has
							// loaded.
							if (countGames == 2) {
								WAStat.showAD(500);
							} else {
								Handler h = new Handler();
								h.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (interstitial != null) {
												if (interstitial.isLoaded()) {
													interstitial.show();
												}
											}
										}
									}, 500);
							}
						}
					}
					Log.d("MyScrollView", "stop");
				}
			});

		scroll.setOnScrollChangedListener(this);

		// Each share button passes a tag to shareButtons, which picks the target by that tag;
		// these four wait for yesClick, while save below does not.
		findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yesClick) {
						shareButtons("vk");
					}
				}
			});

		findViewById(R.id.sh).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yesClick) {
						shareButtons("sh");
					}
				}
			});

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yesClick) {
						shareButtons("share");
					}
				}
			});

		findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yesClick) {
						shareButtons("in");
					}
				}
			});

		// Returns to the menu: it stops the track growth, schedules the interstitial, and slides
		// the menu in; when the slide ends, inner is made visible again for the next game and the
		// track is cleared.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yesClick) {
						newTracker.send(new HitBuilders.EventBuilder()
									.setCategory("Click button")
									.setAction("Back")
									.build());
						endGame = false;
						mainScreen = true;
						addScrollHdl.removeCallbacks(addScrollRun);
						final LinearLayout scrolllayout = (LinearLayout) findViewById(R.id.scrolllayout);
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (interstitial != null) {
										if (interstitial.isLoaded()) {
											interstitial.show();
										}
									}
								}
							}, 500);
						yesClick = false;
						findViewById(R.id.menu).setVisibility(View.VISIBLE);
						YoYo.with(Techniques.SlideInLeft)
							.duration(500)
							.withListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) {
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										yesClick = true;
										findViewById(R.id.inner).setVisibility(View.VISIBLE);
										scrolllayout.removeAllViews();
									}

									@Override
									public void onAnimationCancel(Animator animation) {
									}

									@Override
									public void onAnimationRepeat(Animator animation) {
									}
								})
							.playOn(findViewById(R.id.menu));
					}
				}});
				
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareButtons("save");
				}});

		findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					newTracker.send(new HitBuilders.EventBuilder()
									.setCategory("Click button")
									.setAction("Rate")
									.build());
					// Opens the store app through the market scheme, and falls back to the store
					// web page when no app handles it.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,
											 Uri.parse("market://details?id=" + getPackageName())));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW,
											 Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
					}
				}});

		// These empty listeners make the views clickable, so taps on them are consumed instead of
		// reaching views underneath.
		findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}});
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}});
		findViewById(R.id.inner).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}});

		// Starts a distance game: it marks the menu as left, counts the game, starts the track
		// growth, and resets the count and both text views to "0" before the menu slides out.
		findViewById(R.id.button1_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yesClick) {
						newTracker.send(new HitBuilders.EventBuilder()
									.setCategory("Click button")
									.setAction("Duration")
									.build());
						yesClick = false;
						mainScreen = false;
						countGames++;
						addScrollHdl.postDelayed(addScrollRun, 100);
						YoYo.with(Techniques.SlideInLeft)
							.duration(100)
							.playOn(findViewById(R.id.inner));
						endGame = false;
						meters = 0;
						level = "distance";
						((ImageView) findViewById(R.id.runtrack)).setImageResource(R.drawable.duration_cm);
						((TextView) findViewById(R.id.trackdigts)).setText("0");
						((TextView) findViewById(R.id.trackdigts_share)).setText("0");
						YoYo.with(Techniques.SlideOutLeft)
							.duration(500)
							.withListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) {
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										yesClick = true;
										// An invisible menu is what onBackPressed checks to know a
										// game screen is showing.
										findViewById(R.id.menu).setVisibility(View.INVISIBLE);
									}

									@Override
									public void onAnimationCancel(Animator animation) {
									}

									@Override
									public void onAnimationRepeat(Animator animation) {
									}
								})
							.playOn(findViewById(R.id.menu));
					}
				}});

		// Starts a speed game the same way, but resets speed and the recorded highest speed and
		// shows "0.00".
		findViewById(R.id.button2_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yesClick) {
						newTracker.send(new HitBuilders.EventBuilder()
									.setCategory("Click button")
									.setAction("Speed")
									.build());
						yesClick = false;
						mainScreen = false;
						countGames++;
						YoYo.with(Techniques.SlideInLeft)
							.duration(100)
							.playOn(findViewById(R.id.inner));
						addScrollHdl.postDelayed(addScrollRun, 100);
						endGame = false;
						speed = 0;
						newSpeed = 0;
						level = "speed";
						((ImageView) findViewById(R.id.runtrack)).setImageResource(R.drawable.speed_01);
						((TextView) findViewById(R.id.trackdigts)).setText("0.00");
						((TextView) findViewById(R.id.trackdigts_share)).setText("0.00");
						YoYo.with(Techniques.SlideOutLeft)
							.duration(500)
							.withListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) {
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										yesClick = true;
										findViewById(R.id.menu).setVisibility(View.INVISIBLE);
									}

									@Override
									public void onAnimationCancel(Animator animation) {
									}

									@Override
									public void onAnimationRepeat(Animator animation) {
									}
								})
							.playOn(findViewById(R.id.menu));
					}
				}});
    }
	
	/**
	 * Any scroll that does not move down, including a zero move, is snapped back to the old
	 * position and marks direction false, so upward swipes add neither distance nor speed.
	 */
	@Override
	public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
		// Only downward scrolling is allowed; scrolling back is undone
		if (oldt >= t) {
			scroll.scrollTo(oldl, oldt);
			direction = false;
		} else {
			direction = true;
		}
	}
	
	/**
	 * Reads a string from the package's private preferences file; it returns "" when the key is
	 * missing or reading throws.
	 */
	private String getVar(String nameVar) {
		String sp = "";
		try {
			sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
			sp = sPref.getString(nameVar, "");
		} catch (Exception e) {}
		return sp;
	}

	private void setVar(String nameVar, String val) {
		try {
			sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString(nameVar, val);
			// commit writes the change to disk before returning; any exception is dropped.
			ed.commit();
		} catch (Exception e) {}
	}

	private void repeat() {

	}

	/**
	 * May be called several times, by the ad listener and by the timeout; the loading view is
	 * hidden each time, but the menu and buttons are shown and animated only on the first call.
	 */
	public void hideLoad() {
		View loading = findViewById(R.id.loading);
		if (loading != null) {
			loading.setVisibility(View.INVISIBLE);
			if (startApp == 0) {
				findViewById(R.id.menu).setVisibility(View.VISIBLE);
				findViewById(R.id.button1_start).setVisibility(View.VISIBLE);
				findViewById(R.id.button2_start).setVisibility(View.VISIBLE);
				findViewById(R.id.social).setVisibility(View.VISIBLE);
				startApp++;
				YoYo.with(Techniques.FlipInX)
					.duration(500)
					.playOn(findViewById(R.id.button1_start));
				YoYo.with(Techniques.FlipInX)
					.duration(500)
					.playOn(findViewById(R.id.button2_start));
				YoYo.with(Techniques.FlipInX)
					.duration(500)
					.playOn(findViewById(R.id.social));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Removes all three runnables; the display loop, the speed reset, and the track growth each
	 * repost themselves and would keep running without this.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
		scrollSpeedHdl.removeCallbacks(scrollSpeedRun);
		fingerOutHdl.removeCallbacks(fingerOutRun);
		addScrollHdl.removeCallbacks(addScrollRun);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed so it has no effect.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		// Handle other keys
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// On a game screen (menu invisible), back returns to the menu like the back button; the
		// interstitial is scheduled even when yesClick blocks the transition. On the menu, the
		// default back handling runs.
		if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
			if (yesClick) {
				yesClick = false;
				newTracker.send(new HitBuilders.EventBuilder()
							.setCategory("Click button")
							.setAction("Back")
							.build());
				endGame = false;
				mainScreen = true;
				addScrollHdl.removeCallbacks(addScrollRun);
				final LinearLayout scrolllayout = (LinearLayout) findViewById(R.id.scrolllayout);
				findViewById(R.id.menu).setVisibility(View.VISIBLE);
				YoYo.with(Techniques.SlideInLeft)
					.duration(500)
					.withListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								yesClick = true;
								findViewById(R.id.inner).setVisibility(View.VISIBLE);
								scrolllayout.removeAllViews();
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						})
					.playOn(findViewById(R.id.menu));
			}
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (interstitial != null) {
							if (interstitial.isLoaded()) {
								interstitial.show();
							}
						}
					}
				}, 500);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the VK helper, which needs them to complete authorization that started in
		// another activity.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Screen size classes of LARGE and above, such as xlarge, count as tablets here.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Builds the share content and sends it to the target named by shareName: "vk" goes through
	 * postVKWall, and every other tag first writes a JPEG file.
	 */
	public void shareButtons(String shareName) {
		// The share card is drawn into its drawing cache and copied while the cache is enabled,
		// before it is turned off again.
		findViewById(R.id.share_layout).setDrawingCacheEnabled(true);
		bitmap_share = Bitmap.createBitmap(findViewById(R.id.share_layout).getDrawingCache());
		findViewById(R.id.share_layout).setDrawingCacheEnabled(false);
		String sharerText;
		if (level == "speed") {
			sharerText = getString(R.string.ispeed) + " " + mynewSpeed +
				getString(R.string.kilometersperhour) + " " + getString(R.string.inapp) +
				" " + getString(R.string.app_name) + " " +
				getString(R.string.hash) + " " + share_link;
		} else {
			if (meters > 100) {
				sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.meters) + " " + getString(R.string.inapp) +
					" " + getString(R.string.app_name) + " " +
					getString(R.string.hash) + " " + share_link;
			} else if (meters > 1000) {
				sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.kilometers) + " " + getString(R.string.inapp) +
					" " + getString(R.string.app_name) + " " +
					getString(R.string.hash) + " " + share_link;
			} else {
				sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.cmeters) + " " + getString(R.string.inapp) +
					" " + getString(R.string.app_name) + " " +
					getString(R.string.hash) + " " + share_link;
			}
		}
		// The "sh" target replaces the snapshot with the launcher icon and uses a general
		// invitation text without the score.
		if (shareName == "sh") {
			bitmap_share = BitmapFactory.decodeResource(getResources(),
												 R.drawable.ic_launcher);
			sharerText = getString(R.string.iplay) + " " + getString(R.string.inapp) +
				" " + getString(R.string.app_name) + " " +
				getString(R.string.hash) + " " + share_link;
		}

		if (shareName == "vk") {
			vk_bitmap = bitmap_share;
			vk_text = sharerText;
			vk_title = getString(R.string.iplay);
			postVKWall();
			this.newTracker.send(new HitBuilders.EventBuilder()
							.setCategory("Click button")
							.setAction("VK share")
								.build());
		} else {
			if (bitmap_share != null) {
				File wallpaperDirectory = new File(
					Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES) + "/RunningTrack/");
				wallpaperDirectory.mkdirs();
				// The file name uses the current time in milliseconds, so each share writes a new
				// file under Pictures/RunningTrack.
				String mPath = "run_"+String.valueOf(System.currentTimeMillis())+".jpg";
				imageFile = new File(wallpaperDirectory, mPath);
				Log.d("file",
					  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					  .toString() + "/RunningTrack/" +
					  mPath);
				try {
					OutputStream fout = new FileOutputStream(imageFile);
					// JPEG at quality 80; any failure to open or write the file is only printed,
					// and no share starts.
					bitmap_share.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					fout.flush();
					fout.close();

					if (shareName == "sh") {
						this.newTracker.send(new HitBuilders.EventBuilder()
									.setCategory("Click button")
									.setAction("Share menu")
									.build());
						createShareIntent(Uri.fromFile(imageFile), sharerText);
					} else if (shareName == "share") {
						newTracker.send(new HitBuilders.EventBuilder()
										.setCategory("Click button")
										.setAction("Share")
										.build());
						createShareIntent(Uri.fromFile(imageFile), sharerText);
					} else if (shareName == "in") {
						newTracker.send(new HitBuilders.EventBuilder()
										.setCategory("Click button")
										.setAction("INSTA share")
										.build());
						createInstagramIntent(Uri.fromFile(imageFile), sharerText);
					} else if (shareName == "save") {
						this.newTracker.send(new HitBuilders.EventBuilder()
									.setCategory("Click button")
									.setAction("Save to gallery")
									.build());
						createGalleryIntent(Uri.fromFile(imageFile));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void createShareIntent(Uri uri, String caption) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);
		startActivity(share);
	}

	/**
	 * Sends the image to the first activity whose package starts with the Instagram package name;
	 * if none is found, a chooser opens instead.
	 */
	private void createInstagramIntent(Uri uri, String caption) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);
		boolean sel = false;
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (final ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
				share.setPackage(info.activityInfo.packageName);
				sel = true;
				break;
			}
		}
		if (!sel) {
			startActivity(Intent.createChooser(share, "Share to"));
		} else {
			startActivity(share);
		}
	}

	/**
	 * The scan broadcast makes the new file appear in gallery apps, and a dialog then confirms the
	 * save.
	 */
	private void createGalleryIntent(Uri uri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		sendBroadcast(mediaScanIntent);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.saved));
		builder.setCancelable(true);
		builder.setPositiveButton("OK",
								   new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   dialog.cancel();
									   }
								   });

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Display loop: it clamps speed at zero, raises newSpeed to the highest speed seen, schedules
	 * or cancels the speed reset, draws the counter for the current mode, and reposts itself after
	 * 500 ms.
	 */
	private Handler scrollSpeedHdl = new Handler();
	private Runnable scrollSpeedRun = new Runnable() {
		public void run() {
			if (speed < 0) {
				speed = 0;
			}
			if (newSpeed < speed) {
				newSpeed = speed;
			}
			// While the finger is off, each tick moves the reset to 100 ms from now, so speed
			// drops to zero shortly after a lift; putting a finger down cancels it.
			if (fingerOut) {
				fingerOutHdl.removeCallbacks(fingerOutRun);
				fingerOutHdl.postDelayed(fingerOutRun, 100);
			} else {
				fingerOutHdl.removeCallbacks(fingerOutRun);
			}
			if (level == "distance") {
				if (meters > 100) {
					((ImageView) findViewById(R.id.runtrack)).setImageResource(R.drawable.duration_m);
					// Above 100 the count is shown divided by 100 with two decimals, so 250 shows
					// "2.50"; at 100 or below it shows as is, so 73 shows "73".
					mydistance = String.format("%.2f", meters/100f);
					((TextView) findViewById(R.id.trackdigts)).setText(mydistance);
					((TextView) findViewById(R.id.trackdigts_share)).setText(mydistance);
				} else if (meters > 1000) {
					((ImageView) findViewById(R.id.runtrack)).setImageResource(R.drawable.duration_km);
					mydistance = String.format("%.2f", meters/1000f);
					((TextView) findViewById(R.id.trackdigts)).setText(mydistance);
					((TextView) findViewById(R.id.trackdigts_share)).setText(mydistance);
				} else {
					((ImageView) findViewById(R.id.runtrack)).setImageResource(R.drawable.duration_cm);
					mydistance = String.valueOf(meters);
					((TextView) findViewById(R.id.trackdigts)).setText(mydistance);
					((TextView) findViewById(R.id.trackdigts_share)).setText(mydistance);
				}
			} else {
				((ImageView) findViewById(R.id.runtrack)).setImageResource(R.drawable.speed_01);
				myspeed = String.format("%.2f", speed);
				// String.format follows the default locale, which may use a comma, so "1,25" is
				// changed to "1.25" for display and sharing.
				myspeed = myspeed.replace(',', '.');
				mynewSpeed = String.format("%.2f", newSpeed);
				mynewSpeed = mynewSpeed.replace(',', '.');
				((TextView) findViewById(R.id.trackdigts)).setText(myspeed);
				((TextView) findViewById(R.id.trackdigts_share)).setText(mynewSpeed);
			}
			scrollSpeedHdl.postDelayed(scrollSpeedRun, 500);
		}
	};
	
	private Handler fingerOutHdl = new Handler();
	/**
	 * Sets speed to zero and repeats every 500 ms until the display loop cancels it on touch down
	 * or onDestroy removes it.
	 */
	private Runnable fingerOutRun = new Runnable() {
		public void run() {
			speed = 0;
			fingerOutHdl.postDelayed(fingerOutRun, 500);
		}
	};

	private Handler addScrollHdl = new Handler();
	/**
	 * Adds one texture image to the track every 100 ms, about ten a second, so the scrollable
	 * length keeps growing during a game; the end of the game and the back paths stop it, and
	 * removeAllViews clears the images.
	 */
	private Runnable addScrollRun = new Runnable() {
		public void run() {
			final LinearLayout scrolllayout = (LinearLayout) findViewById(R.id.scrolllayout);
			ImageView imgv = new ImageView(MainActivity.this);
			imgv.setImageResource(R.drawable.track_texture);
			imgv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			scrolllayout.addView(imgv);
			addScrollHdl.postDelayed(addScrollRun, 100);
		}
	};
}
