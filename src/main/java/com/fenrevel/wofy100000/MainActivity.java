/*
 * Runs a three-step screen flow that ends by downloading an archive and extracting it into a
 * worlds folder on external storage. onCreate checks connectivity, then LoadConfigTask fetches a
 * document keyed by the app_id string, and its TEXT, AD and AD1 elements supply the title and the
 * two ad unit ids passed to setUpAdMob. The three button handlers move between startLayout,
 * secondStepLayout and thirdStepLayout, showing an interstitial on the first two. The third starts
 * DownloadMapTask, which saves the archive, calls unzip and opens OkActivity on success.
 * loadingLayout is shared: it is made visible before ads or downloads and hidden by ad callbacks
 * or on failure.
 */
package com.fenrevel.wofy100000;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends AppCompatActivity {
    private TextView titleText;
    private ImageView appImage;
    private ProgressDialog downloadDialog;
    private ProgressDialog installDialog;
    private LinearLayout startLayout;
    private LinearLayout secondStepLayout;
    private LinearLayout thirdStepLayout;
    private LinearLayout loadingLayout;
    /**
     * Set true in onCreate so that only the first interstitial to finish loading is shown
     * automatically; the ad listener clears it after that first show.
     */
    private Boolean showAdOnLoad;
    /**
     * Stays null until LoadConfigTask succeeds and calls setUpAdMob, which is why the button
     * handlers check it before use.
     */
    private InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        showAdOnLoad = true;


        titleText = findViewById(R.id.T111);
        appImage = findViewById(R.id.i111111111111111111);
        startLayout = findViewById(R.id.DSFGRTSD4);
        secondStepLayout = findViewById(R.id.DSFGRTSD5);
        thirdStepLayout = findViewById(R.id.DSFGRTSD6);
        loadingLayout = findViewById(R.id.DSFGRTSD7);

        // loadingLayout stays visible over the start screen until one of the ad listener callbacks
        // or a failed download hides it.
        startLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

	// When offline, a non-cancelable dialog is shown whose only button closes the activity, so
	// neither the config task nor the image request runs.
	if (isOnline(this)) {
            new LoadConfigTask().execute();
            // Picasso loads asynchronously into appImage from the same host as the config;
            // BUTTON2222222222222222222 later copies whatever drawable appImage holds at that
            // moment.
            Picasso.with(this).load("http://203.0.113.10/"+getString(R.string.app_id)+".png").into(appImage);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Err")
                    .setMessage(getString(R.string.E111111111111))
                    .setCancelable(false)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            MainActivity.this.finish();
                        }
                    }
                    );
            builder.create().show();
        }


    }

    /**
     * Called once, from LoadConfigTask.onPostExecute, with the AD and AD1 texts. It adds a banner
     * to the container and creates the interstitial, whose listener hides loadingLayout after any
     * outcome.
     */
    public void setUpAdMob(String bannerAdUnitId, String interstitialAdUnitId) {
        LinearLayout adContainer = findViewById(R.id.L00000000000000);

        AdView admobBannerAdView = new AdView(this);
        admobBannerAdView.setAdUnitId(bannerAdUnitId);
        // Set the ad size
        admobBannerAdView.setAdSize(AdSize.BANNER);
        adContainer.addView(admobBannerAdView);
        admobBannerAdView.loadAd(new AdRequest.Builder().build());


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(interstitialAdUnitId);


        // Request the first interstitial ad; it is shown once it has loaded.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // The automatic show happens only once; later loads, triggered by onAdClosed or
                // the buttons, only keep an ad ready for the next button press.
                if (showAdOnLoad) {
                    mInterstitialAd.show();
                    showAdOnLoad = false;
                }

                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {

                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {

                loadingLayout.setVisibility(View.GONE);
                // Requesting a new ad after each close keeps one ready for the next step button.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

    }


    /**
     * Returns false when there is no active network, and true while a connection is still being
     * set up, so a connection in progress counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows the interstitial only if setUpAdMob has run, then requests another; the step switch
     * happens either way, so a failed config only skips the ad.
     */
    public void BUTTON1111111111111111111(View view) {
        if (mInterstitialAd != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }


        startLayout.setVisibility(View.GONE);
        secondStepLayout.setVisibility(View.VISIBLE);

    }

    public void BUTTON2222222222222222222(View view) {

        if (mInterstitialAd != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }

        secondStepLayout.setVisibility(View.GONE);
        thirdStepLayout.setVisibility(View.VISIBLE);

        // Copies the current title and image into the third step; if Picasso has not finished yet,
        // getDrawable returns null and the third-step image is left empty.
        TextView thirdStepTitle = findViewById(R.id.T333333333333333333);
        ImageView thirdStepImage = findViewById(R.id.i333333333333333333);
        thirdStepTitle.setText(titleText.getText());
        thirdStepImage.setImageDrawable(appImage.getDrawable());


    }

    /**
     * loadingLayout is shown before the download and hidden again only on the failure path, since
     * success moves on to OkActivity.
     */
    public void BUTTON3333333333333333333333(View view) {
		loadingLayout.setVisibility(View.VISIBLE);
		new DownloadMapTask().execute("http://203.0.113.10/"+getString(R.string.app_id)+".zip");
    }

	/**
	 * Extracts every entry of archivePath into outputFolder and returns false on any IOException.
	 * outputFolder must end with a separator, because entry names are appended to it by plain
	 * string concatenation.
	 */
	public Boolean unzip(String archivePath, String outputFolder) {
        try {
            ZipInputStream zipinputstream = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(archivePath)));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator means a sibling folder whose name merely begins with the same
            // text cannot pass the startsWith check below.
            String outputRoot = new File(outputFolder).getCanonicalPath() + File.separator;
            while ((zipEntry = zipinputstream.getNextEntry()) != null) {
                // zapis do souboru
                String filename = zipEntry.getName();

                // Skip entries that would end up outside the output directory
                if (!new File(outputFolder + filename).getCanonicalPath().startsWith(outputRoot)) {
                    // For example, an entry named ../a.txt canonicalizes to the parent of
                    // outputFolder and fails the prefix test, so it is skipped without writing
                    // anything.
                    zipinputstream.closeEntry();
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (zipEntry.isDirectory()) {
                    new File(outputFolder + filename).mkdirs();
                    continue;
                }
                // Parent folders are created for file entries too, because an archive may list
                // files without separate directory entries.
                new File(outputFolder + filename).getParentFile().mkdirs();
                FileOutputStream fileoutputstream = new FileOutputStream(
                        outputFolder + filename);

                // read returns -1 at the end of the current entry, not the whole archive; the
                // outer loop then moves on to the next entry.
                while ((count = zipinputstream.read(buffer)) != -1) {
                    fileoutputstream.write(buffer, 0, count);
                }
                fileoutputstream.close();
                zipinputstream.closeEntry();
            }
            zipinputstream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

    }
	
	/**
	 * Downloads the URL passed to execute into ert.zip inside the worlds folder. It returns that
	 * URL on success and null on any exception, and onPostExecute uses the null to choose the
	 * error path.
	 */
	class DownloadMapTask extends AsyncTask<String, String, String> {
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadDialog = new ProgressDialog(MainActivity.this);
            downloadDialog.setMessage(getString(R.string.loading1111111111112));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
        }

        @Override
        protected String doInBackground(String... fileUrls) {
            int count;
            try {
                // The archive is saved inside the same folder it is later extracted into, and
                // unzip does not delete it afterwards.
                String root = Environment.getExternalStorageDirectory().toString();
                URL url = new URL(fileUrls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();

                // The data is read through url.openStream, which opens its own connection rather
                // than reading from the connection created above.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(root + "/games/com.mojang/minecraftWorlds/ert.zip");

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();

                output.close();
                input.close();
                return fileUrls[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String fileUrl) {
            downloadDialog.dismiss();

            // Instal map...
            installDialog = new ProgressDialog(MainActivity.this);
            installDialog.setMessage("Installation...");
            installDialog.setIndeterminate(false);
            installDialog.setCancelable(false);
            installDialog.show();

			// The null check short-circuits, so unzip is skipped when the download failed. unzip
			// runs synchronously on the main thread between the install dialog's show and dismiss.
			if (fileUrl != null && unzip(Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/minecraftWorlds/ert.zip", Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/minecraftWorlds/")) {
                startActivity(new Intent(MainActivity.this, OkActivity.class));
            } else {
                // Both failures, download or extraction, end here: the overlay is hidden so the
                // third step can be retried.
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Error.", Toast.LENGTH_LONG).show();
            }

            installDialog.dismiss();
        }
    }
	
	/**
	 * Fetches the per-app config document and reads three elements by id. title doubles as an
	 * error flag: it stays null only when the document loaded and all three elements were found,
	 * which is what lets onPostExecute dereference them.
	 */
	class LoadConfigTask extends AsyncTask<Void, Void, Void> {
        String title;
        Element adUnitBanner;
        Element adUnitInterstitial;
        Element textElement;


        @Override
        protected Void doInBackground(Void... params) {
            // setTitle touches the UI, so it is posted to the main thread from this background
            // method.
            runOnUiThread(() -> setTitle(getString(R.string.loading111111111111)));
            Document doc = null;
            try {
                // Jsoup parses the response body as HTML, so AD, AD1 and TEXT are looked up as
                // element ids within it.
                doc = Jsoup.connect("http://203.0.113.10/"+getString(R.string.app_id)+"/en.txt").get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (doc != null) {
                adUnitBanner = doc.getElementById("AD");
                adUnitInterstitial = doc.getElementById("AD1");
                textElement = doc.getElementById("TEXT");
                if (adUnitBanner == null || adUnitInterstitial == null || textElement == null)
                    title = "Error.";

            } else
                title = "Error.";

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A non-null title means the fetch or lookup failed. The error text is shown and ad
            // setup is skipped, leaving mInterstitialAd null so the buttons only switch steps.
            if (title != null) {
                titleText.setText(title);
                return;
            }
            titleText.setText(textElement.text());
            setUpAdMob(adUnitBanner.text(), adUnitInterstitial.text());

        }
    }

}
