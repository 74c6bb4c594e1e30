/*
 * Holds one ad-slot entry from the server's plugin configuration: the slot's type and position,
 * its display window, the plugin download, icon and target links, and its ids. initDataFromJson
 * fills an instance, and AdPluginDownloadManager.parseJson creates one per array element.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBean {
    public String className;   // 插件的类名
    public int type;    // 类型 如推荐应用,广告等
    public int position;    // 展示的位置
    public String startTime; // 开始显示广告的时间
    public String endTime;   // 结束显示广告的时间
    public String downloadUrl; // 广告插件下载地址
    public String pkgName;    // 包名
    public String iconUrl;    // 图片url
    public String targetUrl;  // 广告位置的target url

    public int adId;          // 广告ID
    public int id;
    public int CallBack = 0;  // 接口回调方式

    @Override
    public String toString() {
        // Leaves out id, adId and CallBack, so two beans that print the same can still differ in
        // those fields.
        return "AdBean{" +
                "className='" + className + '\'' +
                ", type=" + type +
                ", position=" + position +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", targetUrl='" + targetUrl + '\'' +
                '}';
    }

    /**
     * Reads every key with the org.json opt getters, so a missing key gives 0 for ints and an
     * empty string for strings instead of throwing. Key names differ from field names: "start"
     * fills startTime, "pkg" fills pkgName and "AdSourceID" fills adId.
     */
    public void initDataFromJson(JSONObject json) throws JSONException {
        id = json.optInt("id");
        type = json.optInt("type");
        position = json.optInt("position");
        startTime = json.optString("start");
        endTime = json.optString("end");
        downloadUrl = json.optString("downloadUrl");
        pkgName = json.optString("pkg");
        className = json.optString("className");
        iconUrl = json.optString("iconUrl");
        targetUrl = json.optString("targetUrl");
        adId = json.optInt("AdSourceID");
        CallBack = json.optInt("CallBack");
    }
}
