/*
 * Gson target whose AdActivity JSON array fills weLoveArrayList; each element maps by field name
 * onto weLove.
 */
package cameraapp.fisheyecamera.adview;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WeLoveRespone {

    @SerializedName("AdActivity")
    public ArrayList<weLove> weLoveArrayList = new ArrayList<WeLoveRespone.weLove>();

    public class weLove {
        public String app_id, name, link, desc, banner, image;


    }


}
