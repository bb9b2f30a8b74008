/*
 * Shows a list of apps fetched from a server under a non-selectable header row, plus a native
 * express ad. onCreate connects the list view to a PlayStoreAdapter, starts an asynchronous GET
 * that sends the app's package name, and loads the ad. GetPlayStoreListHandler decodes the JSON
 * reply with Gson, appends the entries to the shared playstorelist and hands that list to the
 * adapter. A reply with an empty list closes the activity. Back needs two presses within three
 * seconds, tracked by ExitStrategy.
 */
package cameraapp.fisheyecamera.adview;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import cameraapp.fisheyecamera.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class AdViewActivity extends Activity {
    private ListView lstplaystorelist;
    private ArrayList<PlayStoreResponse.PlayStore> playstorelist = new ArrayList<PlayStoreResponse.PlayStore>();
    private PlayStoreAdapter playStoreAdapter;
    ViewGroup header;

    @Override
    public void onBackPressed() {
        // The first press opens a 3000 ms window and shows a toast, and a second press inside it
        // exits. Example: presses at 0 s and 2 s exit, while presses at 0 s and 4 s just show the
        // toast again.
        if (ExitStrategy.canExit()) {
            super.onBackPressed();
        } else {
            ExitStrategy.startExitDelay(3000);
            Toast.makeText(getApplicationContext(), "Tap Again to exit",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addviewactivity);
        playstorelist = new ArrayList<PlayStoreResponse.PlayStore>();
        playStoreAdapter = new PlayStoreAdapter(this);
        lstplaystorelist = (ListView) findViewById(R.id.lstplaystorelist);
        LayoutInflater inflater = getLayoutInflater();
        header = (ViewGroup) inflater.inflate(R.layout.nativeadviewitem, lstplaystorelist, false);
        // The header is inflated against the list for its layout params but not attached, then
        // added as a non-selectable row before the adapter is set.
        lstplaystorelist.addHeaderView(header, null, false);
        lstplaystorelist.setAdapter(playStoreAdapter);

        // Request the list from the server; the handler fills the list view
        GetPlayStoreList();

        // The request is asynchronous, so here the list is still the empty one made above and this
        // call only clears the adapter.
        playStoreAdapter.addAll(playstorelist);


        final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.admobadView);
        AdRequest request = new AdRequest.Builder().
                build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                // The ad view is made visible only once an ad has loaded; on failure its
                // visibility stays as the layout sets it.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

        });
        adView.invalidate();
    }


    private void GetPlayStoreList() {
        RequestParams params = new RequestParams();

        // The package name goes out as the link query parameter, with a 5000 ms timeout set below.
        params.put("link", getApplicationContext().getPackageName());

        AsyncHttpClient
                client = new AsyncHttpClient();
        client.setTimeout(5000);
        client.get(Utils.MAIN_URL, params,
                new GetPlayStoreListHandler());
    }

    public class GetPlayStoreListHandler extends AsyncHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            Log.e("", "throwable " + error.getMessage());
        }

        @Override
        public void onFinish() {
            super.onFinish();

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String response = new String(responseBody, "UTF-8");
                // An empty body leaves the list untouched; a decoding or parsing failure is caught
                // below and only printed.
                if (response.length() > 0) {
                    Gson gson = new Gson();
                    PlayStoreResponse playstoreresponse = gson.fromJson(
                            response, PlayStoreResponse.class);

                    if (playstoreresponse.playstorelist.size() > 0) {
                        // New entries are appended to the activity's list, then the whole list is
                        // copied into the adapter, which clears its own copy first.
                        playstorelist.addAll(playstoreresponse.playstorelist);
                        playStoreAdapter.addAll(playstorelist);
                    } else {
                        finish();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
