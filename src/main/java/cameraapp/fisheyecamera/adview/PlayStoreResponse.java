/*
 * Gson target for the server reply: the JSON array under the AdActivity key fills playstorelist,
 * and each element's fields match PlayStore's names.
 */
package cameraapp.fisheyecamera.adview;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlayStoreResponse {
    @SerializedName("AdActivity")
    public ArrayList<PlayStore> playstorelist = new ArrayList<PlayStore>();

    public class PlayStore {
        public String app_id;
        public String name;
        public String link;
        public String desc;
        public String image;
    }
}
