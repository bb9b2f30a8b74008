/*
 * Opens a store page for a package id: the store app's market scheme is tried first, and the web
 * page is opened if no activity handles that scheme. The id is appended as given, with no
 * encoding.
 */
package cameraapp.fisheyecamera.adview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class Utils {
    // Promotion list address: this machine unless the "promotion.url" property says otherwise.
    public static String MAIN_URL = System.getProperty("promotion.url", "http://127.0.0.1:8080/promotion");

    public static void OpenPlayStore(Activity activity, String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + link)));
        }
    }
}
