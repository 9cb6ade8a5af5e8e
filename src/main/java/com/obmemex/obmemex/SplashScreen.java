/*
 * Shows a full-screen splash for a set time and then closes itself. onCreate hides the title and
 * status bars, sets the layout and schedules finish after displayTimeMillis. It also posts
 * startRunnable 110 ms later, which fills the screen with a bundled "splashscreen" drawable scaled
 * to the display or, when no such drawable exists, with a WebView loading the configured splash
 * address. While the screen is shown and the phone service runs, PhoneService.isSipBusy is kept
 * true, and pause, stop and destroy set it back to false. The back key is swallowed, so only the
 * timer or an error closes the screen.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class SplashScreen extends MyBaseActivity {
	
	public static SplashScreen instance;
	/**
	 * Default display time in milliseconds. onCreate replaces it whenever the launching intent
	 * carries extras.
	 */
	long displayTimeMillis = 2000;
	String splashUri = "";
	/**
	 * Decoded once and reused if startRunnable runs again. onDestroy releases it from the image
	 * view.
	 */
	public Bitmap splashBitmap = null;
	ImageView splashImageView = null;
	private Handler handler = null;
	private Runnable startRunnable = new Runnable() {
		public void run() {
			
			try {
				final SplashScreen screen = SplashScreen.this;
	
				try {
					
					LinearLayout parentLayout = (LinearLayout) findViewById(R.id.main_layout_splashscreen);
					// brandId 35, 34, 40 and 50 each pick a background colour. Any other id keeps
					// the layout's own background.
					if (PhoneCore.brandId == 35) {
						parentLayout.setBackgroundColor(Color.WHITE);
					} else if (PhoneCore.brandId == 34) {
						parentLayout.setBackgroundColor(Color.RED);
					} else if (PhoneCore.brandId == 40) {
						parentLayout.setBackgroundColor(0xFF97CA3D);
					} else if (PhoneCore.brandId == 50) {
						parentLayout.setBackgroundColor(Color.BLACK);
					}
					
					WebView webView = (WebView) findViewById(R.id.splash_webview);

					splashImageView = (ImageView) findViewById(R.id.splash_image);
					boolean useImage = true;
					// getIdentifier returns 0 when no drawable named "splashscreen" is packaged,
					// and that switches the screen to the WebView path.
					final int id = getResources().getIdentifier("splashscreen", "drawable",
							getPackageName());
					if (id == 0) {
						useImage = false;
					}

					if (useImage) {
						webView.setVisibility(View.GONE);
						splashImageView.setVisibility(View.VISIBLE);
						if (splashBitmap == null) {
							int screenWidth = getScreenWidthPixels();
							int screenHeight = getScreenHeightPixels();
							// A display side outside 100 to 6000 pixels is logged and the activity
							// finished. This also catches the 0 that the size getters return on
							// failure.
							if (screenWidth < 100 || screenHeight < 100 || screenWidth > 6000
									|| screenHeight > 6000) {
								CommonGui.getInstance().log(
										2,
										"ERROR, splashcreen StartSplashScreen invalid device "
												+ "width (" + Integer.toString(screenWidth)
												+ ") or height ("
												+ Integer.toString(screenHeight) + ")");
								screen.finish();
							}
							// When the source is larger than the screen, it is decoded down by a
							// power of two that keeps it at least screen-sized. FIT_XY then
							// stretches it to fill the view.
							splashBitmap = decodeSampledBitmap(getResources(), id, screenWidth,
									screenHeight);
						}
						// A failed decode yields null and closes the splash rather than showing an
						// empty view.
						if (splashBitmap == null) {
							screen.finish();
							return;
						}
						splashImageView.setImageBitmap(splashBitmap);
						splashImageView.setScaleType(ScaleType.FIT_XY);
					} else {
						
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
						// The app cache is switched on only above API level 6.
						if (CommonGui.getApiLevel() > 6) {
							webView.getSettings().setAppCacheEnabled(true);
							webView.getSettings().setAppCachePath("/webcache/");
						}
	
						CommonGui.getInstance().logMessage(
								"EVENT, SplashScreen loading URL: " + splashUri, 5);
	
						// An empty address leaves the WebView blank until the timer closes the
						// screen.
						if (splashUri != null && splashUri.length() > 0) {
	
							if (splashUri.indexOf("http://") < 0
									&& splashUri.indexOf("https://") < 0) {
								splashUri = "http://" + splashUri;
							}
	
							webView.loadUrl(splashUri);
						}
	
						// Load errors are logged and shown as a short, vertically centred toast
						// with the error description. The splash still closes on the timer.
						webView.setWebViewClient(new WebViewClient() {
	
							@Override
							public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
	
								CommonGui.getInstance().log(3, "ERROR, " + description + "; "
										+ "errorCode = " + errorCode + "; \n\r failingUrl = " + failingUrl);
	
								final Toast toast = Toast.makeText(screen, description, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
							}
	
						});
	
					}
				} catch (Throwable err) {
					// Any failure while building the content finishes the splash at once.
					CommonGui.getInstance().logError(2, "splashscreen StartSplashScreen", err);
					screen.finish();
				}
			} catch (Throwable err) {
				CommonGui.getInstance().logError(2, "splashscreen delay run", err);
			}
	
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle icicle) {

		try {
			
			super.onCreate(icicle);
			
			SplashScreen.instance = this;
	
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			splashUri = getResources().getString(R.string.splash_screen_uri);
	
			if (splashUri == null || splashUri.length() < 0) {
				CommonGui.getInstance().logMessage(
						"WARNING, splash_screen_uri not specified", 4);
				return;
			}
	
			Intent intent = getIntent();
	
			if (intent != null) {
				Bundle ex = intent.getExtras();
				if (ex != null) {
					// When extras exist, the display time comes from the "displaytime" string
					// extra, parsed by CommonGui.parseLong with 0 passed as the fallback argument.
					displayTimeMillis = CommonGui.parseLong(ex.getString("displaytime"), 0);
				}
			}
			
			// Above API level 10 the action bar title is cleared and its icon replaced with the
			// spacer drawable.
			if (CommonGui.getApiLevel() > 10) {
				
				ActionBar actionBar = this.getActionBar();
				if (actionBar != null) {
					actionBar.setTitle("");
					actionBar.setIcon(R.drawable.spacer);
				}
			}
			
			
			Window w = this.getWindow();
			// Below API 16, fullscreen is set with the window flag. From API 16 up, the decor view
			// gets the fullscreen UI flag and the action bar is hidden.
			if (CommonGui.getApiLevel() < 16) {
				if (w != null) {
					w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			} else {
				View v = null;
				if (w != null) {
					v = w.getDecorView();
				}
				if (v != null) {
					v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
				ActionBar ab = getActionBar();
				if(ab != null) {
					ab.hide();
				}
			}
			
			CommonGui.getInstance().setCurrentTheme(this, "");
			setContentView(R.layout.splash_screen);
			CommonGui.setActivityScreenOrientation(this);
			
			// This timer alone ends a normal splash, because onKeyDown consumes the back key.
			new Handler().postDelayed(new Runnable() {
				
				public void run() {
					try {
						finish();
					} catch (Throwable err) {
						CommonGui.getInstance().logError(2, "splashscreen on timer run", err);
					}
				}
				
			}, displayTimeMillis);
	
			// isSipBusy is only changed while the service runs. It goes true here, in onRestart
			// and in onResume, and false in onPause, onStop and onDestroy.
			if (PhoneService.isServiceRunning) {
				PhoneService.isSipBusy = true;
			}
	
			try {
				if (handler == null) {
					handler = new Handler();
				}
				// Removing any pending callback first leaves at most one startRunnable queued on
				// this handler.
				handler.removeCallbacks(startRunnable);
				handler.postDelayed(startRunnable, 110);
			} catch (Throwable err) {
				CommonGui.getInstance().logError(3, "splashscreen StartSettingTimer", err);
			}
	
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen oncreate", err);
			finish();
		}
	
	}

	@Override
	protected void onPause() {

		try {
			super.onPause();
			if (PhoneService.isServiceRunning) {
				PhoneService.isSipBusy = false;
			}
			
			CommonGui.getInstance().logMessage("EVENT, splashscreen paused", 5);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen pause", err);
		}
		
	}

	@Override
	protected void onDestroy() {

		try {
			super.onDestroy();
			
			SplashScreen.instance = null;
			
			CommonGui.getInstance().logMessage("EVENT, splashscreen destroyed", 5);
			if (splashImageView != null) {
				splashImageView.setImageDrawable(null);
			}
			if (PhoneService.isServiceRunning) {
				PhoneService.isSipBusy = false;
			}
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen destroy", err);
		}
	}

	@Override
	protected void onStop() {
		try {
			
			super.onStop();
			 
			if (PhoneService.isServiceRunning) {
				PhoneService.isSipBusy = false;
			}
			CommonGui.getInstance().logMessage("EVENT, splashscreen stopped", 5);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen stop", err);
		}
	}

	@Override
	protected void onRestart() {
		try {
			
			super.onRestart();
			
			if (PhoneService.isServiceRunning) {
				PhoneService.isSipBusy = true;
			}
			CommonGui.getInstance().logMessage("EVENT, splashscreen restarted", 5);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen restart", err);
		}
	}

	@Override
	protected void onResume() {
		try {
			
			super.onResume();
			
			if (PhoneService.isServiceRunning) {
				PhoneService.isSipBusy = true;
			}
			CommonGui.getInstance().logMessage("EVENT, splashscreen resumed", 5);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen resume", err);
		}
	}

	/**
	 * Returns 1 when the image already fits. Otherwise it doubles the factor while both halved
	 * sides, divided by the factor, stay above the requested sides.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		try {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;

			if (height > reqHeight || width > reqWidth) {

				// Example: a 2000x1200 image requested at 500x300 has halves of 1000 and 600.
				// Factor 1 passes (1000>500 and 600>300) and doubles to 2. Then 500>500 fails, so
				// the image decodes at 1000x600.
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Calculate the largest inSampleSize value that is a power of
				// 2 and keeps both
				// height and width smaller that the requested height and width.
				while ((halfHeight / inSampleSize) > reqHeight
						&& (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}
		} catch (Throwable err) {
			// On error, the factor reached so far is returned.
			CommonGui.getInstance().logError(2, "splashscreen CalculateInSampleSize", err);
		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth,
			int reqHeight) {

		Bitmap bitmap = null;

		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only fills outWidth and outHeight, without allocating pixels.
			// calculateInSampleSize reads those values.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			// This second pass decodes the real pixels at the reduced size. Any error leaves the
			// result null.
			bitmap = BitmapFactory.decodeResource(res, resId, options);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen CecodeSampledBitmapFromResource",
					err);
		}

		return bitmap;
	}

	/**
	 * Returns the default display's width in pixels, or 0 when the metrics cannot be read.
	 */
	public final int getScreenWidthPixels() {
		double value = 0; 
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			value = metrics.widthPixels;
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen GetDeviceScreenWidthPixels", err);
			return 0;
		}
		
		return (int) value;
	}

	public final int getScreenHeightPixels() {
		
		double value = 0;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			value = metrics.heightPixels;
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen GetDeviceScreenHeightPixels", err);
			return 0;
		}

		return (int) value;
	}

	public void onUserInteraction() {

		try {
			// Any touch records PhoneCore.now() as the last screen-on time.
			PhoneService.lastScreenOnTime = PhoneCore.now();
		} catch (Throwable err) {
			CommonGui.getInstance().logError(3, "splashscreen onUserInteraction", err);
		}

	}

	@Override
	public void onTrimMemory(final int level) {
		
		super.onTrimMemory(level);
		if (PhoneService.instance != null) {
			PhoneService.instance.handleTrimMemory(level, "splashscreen");
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {
			// Back is consumed and only logged, so the user cannot leave the splash before the
			// timer fires.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				CommonGui.getInstance().logMessage("EVENT, splashscreen KEYCODE_BACK dismissed", 5);
				return true;
			}

			return super.onKeyDown(keyCode, event);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen onKeyDown", err);
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "splashscreen onConfigurationChanged", err);
		}

	}
	
}
