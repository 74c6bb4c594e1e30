/*
 * Fetches the ad-plugin configuration JSON from a server, caches it in a temp file, and downloads
 * the plugin jar for a requested type and position. downloadAdPlugin drives the flow: it fetches
 * through NetOpi, writes the cache file, fires the static one-shot callback, parses with
 * parseJson, and hands the first matching bean to downloadAdPluginDirectly.
 * getPackageNamebyTypePosition later reads the cache back through getContentFromFile and
 * parseJson. Each download's outcome is stored in DownloadStatePreference as a per-package
 * "success" or "fail" status, plus the last downloaded file name. hasPluginDownloadSuccess and the
 * next download both read these values.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPluginDownloadManager {

    public static final String PANDAHOME_BASE_URL = "http://launcher.example/";

    /**
     * The single %s slot takes the ver query value.
     */
    public static final String URL_DOCK_RECOMMEND_APP = PANDAHOME_BASE_URL + "commonuse/clientconfig.ashx?cname=PluginAD&ver=%s";

    public static final String AD_PLUGIN_FOLDER = CommonGlobal.getBaseDir()+"/ad";

    /**
     * Written by downloadAdPlugin and read by getPackageNamebyTypePosition, so lookups always use
     * the last configuration that was fetched.
     */
    public static final String AD_PLUGIN_JSON_PATH_FILE = AD_PLUGIN_FOLDER + "/temp";

    public static String PLUGIN_DOWNLOAD_PATH = AD_PLUGIN_FOLDER;

    /**
     * Plugin jars are saved here as <packagename>.jar.
     */
    public static String WIFI_DOWNLOAD = CommonGlobal.getBaseDir() + "/WifiDownload";

    /**
     * The callback is one-shot: downloadAdPlugin clears it after the first successful cache write,
     * so it must be set again before each download that should notify.
     */
    public static void setCallback(DownloadFinishCallback callback) {
        AdPluginDownloadManager.callback = callback;
    }

    public static DownloadFinishCallback callback;

    public interface DownloadFinishCallback {
        void onDownloadSuccess();
    }

    /**
     * Joins all lines with no separators between them. Returns null when the name is null or the
     * file is missing. When a date is given, the file's modification time is set to it after
     * reading.
     */
    public static String getContentFromFile(String fileName, Date date) {
        if (fileName == null) {
            return null;
        }

        File file = new File(fileName);

        if (!file.exists()) {
            return null;
        }

        BufferedReader reader = null;
        String result = "";

        try {
            String line;
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            if (date != null) {
                file.setLastModified(date.getTime());
            }
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * createFile makes the parent directories first. Any existing file is deleted and recreated,
     * so the content is replaced, not appended.
     */
    public static void jsonObjectToFile(String json, String fileName, Date lastModifiedData) throws IOException {
        if (fileName == null) {
            return;
        }

        File file = createFile(fileName);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        FileWriter writer = new FileWriter(fileName);
        try {
            writer.write(json);
        } finally {
            writer.close();
        }

        if (lastModifiedData != null) {
            file.setLastModified(lastModifiedData.getTime());
        }
    }


    /**
     * 删除指定文件夹下的文件
     *
     * @param path 指定的文件夹地址
     */
    public static void deleteFileUnderFolder(String path) {
        // Deletes only the direct children of the folder, and a path that is not a folder does
        // nothing.
        try {
            if (TextUtils.isEmpty(path)) {
                return;
            }

            File file = new File(path);
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                for (File f : children) {
                    deleteFile(f.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文件
     *
     * @param path 指定的文件地址
     */
    public static void deleteFile(String path) {
        try {
            if (TextUtils.isEmpty(path)) {
                return;
            }

            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a File without creating it but makes sure its parent directories exist. For example,
     * /a/b/c.txt gives the parent /a/b, which mkdirs creates when it is missing.
     */
    public static File createFile(String path) {
        File target = new File(path);
        File parent = new File(target.getAbsolutePath().substring(0,
                target.getAbsolutePath().lastIndexOf(File.separator)));

        if (!parent.exists()) {
            createFile(parent.getPath());
            parent.mkdirs();
        }

        return target;
    }

    /**
     * A null json gives an empty list. A JSONException stops parsing but keeps the beans already
     * added, because the catch sits outside the loop.
     */
    public static ArrayList<AdBean> parseJson(Context context, String json) {
        ArrayList<AdBean> result = new ArrayList<>();
        if (json == null) {
            return result;
        }
        JSONObject obj = null;
        JSONArray array = null;
        try {
            obj = new JSONObject(json);

            // SEM and Sanwu channels read their own array and fall back to "DEFAULT" when that
            // array is absent or empty. All other channels read "DEFAULT" directly.
            if (ChannelUtil.isSEMChannel(context)) {
                array = obj.optJSONArray("SEM");
                // 如果SEM数据为空,读取默认的数据
                if(array == null || (array != null && array.length() == 0)) {
                    array = obj.optJSONArray("DEFAULT");
                }
            } else if (ChannelUtil.isSanwuChannel(context)) {
                array = obj.optJSONArray("SANWU");
                // 如果SANWU数据为空,读取默认的数据
                if(array == null || (array != null && array.length() == 0)) {
                    array = obj.optJSONArray("DEFAULT");
                }
            } else {
                array = obj.optJSONArray("DEFAULT");

            }

            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AdBean bean = new AdBean();
                    bean.initDataFromJson(item);
                    result.add(bean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 判断插件是否下载成功
     *
     * @param mContext 上下文
     * @param packageName 包名
     * @return true---是    false---否
     */
    public static boolean hasPluginDownloadSuccess(Context mContext, String packageName) {
        // Only the exact status "success" yields true. An empty status, "fail" or any other value
        // yields false.
        String pkgStatus = DownloadStatePreference.getPkgStatus(mContext, packageName);
        boolean haveDownline = false;

        if (TextUtils.isEmpty(pkgStatus)) {
            haveDownline = false;
        } else if ("fail".equals(pkgStatus)) {
            haveDownline = false;
        } else if ("success".equals(pkgStatus)) {
            haveDownline = true;
        }

        return haveDownline;
    }


    /**
     * 下载服务器广告插件,保存相应的参数至本地
     *
     * @param ctx, 上下文环境.
     */
    public static void downloadAdPlugin(Context ctx, String url, int type, int position) {
        ArrayList<AdBean> list;
        // 获取最新的JSON数据
        String jsonfromServer = NetOpi.loadAdfromServer(url);
        // An empty reply clears the ad folder, including the cache file, and forgets the stored
        // file name. The next download then finds no matching name and fetches the jar again.
        if (TextUtils.isEmpty(jsonfromServer)) {
            // 清除文件夹
            deleteFileUnderFolder(AD_PLUGIN_FOLDER);  // 清除文件夹下面的文件
            DownloadStatePreference.saveFileName(ctx, "");
            return;
        }
        try {
            // If this write fails, the callback is not fired, but parsing and downloading still go
            // ahead with the fetched JSON.
            jsonObjectToFile(jsonfromServer, AD_PLUGIN_JSON_PATH_FILE, null);

            if (callback != null) {
                callback.onDownloadSuccess();
                callback = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 将json数据转换为javabean
        list = parseJson(ctx, jsonfromServer);

        // 遍历相应的数据
        for (AdBean adBean : list) {
            int adType = adBean.type;
            int adPosition = adBean.position;
            // Only the first bean that matches both type and position is downloaded.
            if (adType == type && adPosition == position) {
                // 这里认为就一个广告位要下载
                downloadAdPluginDirectly(ctx, adBean.downloadUrl, adBean.pkgName);
                break;
            }
        }
    }

    /**
     * 根据相关信息获取相应的App
     *
     * @param type,广告的类型，如tab位的广告
     * @param position,广告的位置
     */
    public static AdBean getPackageNamebyTypePosition(Context context, int type, int position) {
        // A missing cache file gives a null json, then an empty list, and so the method returns
        // null.
        String json = getContentFromFile(AD_PLUGIN_JSON_PATH_FILE, null);
        ArrayList<AdBean> list = parseJson(context, json);

        if (list == null || list.size() == 0) {
            return null;
        }

        for (AdBean adBean : list) {
            int adType = adBean.type;
            int adPosition = adBean.position;

            // Returns the first match whether or not pkgName is null.
            if (adType == type && adPosition == position) {
                if (adBean.pkgName != null) {
                    return adBean;
                } else {
                    return adBean;
                }
            }
        }

        return null;
    }


    /**
     * 下载服务器广告插件，直接下载至WifiDownload文件夹
     */
    public static void downloadAdPluginDirectly(Context ctx, String url, String packagename) {
        File resultFile = null;
        InputStream is = null;
        OutputStream os = null;
        URLConnection conn = null;
        long totalSize = -1;

        try {
            // 将缓存的文件名与服务器的文件名进行比较，并看插件jar是否仍在本地，判断是否需要重新下载
            File fileFolder = new File(WIFI_DOWNLOAD);
            if (!fileFolder.exists()) {
                fileFolder.mkdirs();
            }

            File candidateFile = new File(WIFI_DOWNLOAD + "/" + packagename + ".jar");
            // Rejects package names whose resolved path leaves WIFI_DOWNLOAD; for example, "../x"
            // resolves outside it. The thrown IOException is caught below and marks the package
            // "fail".
            if (!candidateFile.getCanonicalPath().startsWith(fileFolder.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid package name: " + packagename);
            }
            resultFile = candidateFile;
            String tempCurrentFileName;

            if (resultFile.exists()) {
                totalSize = resultFile.length();
            }

            // 获取新的应用更新的文件名字
            URL realUrl = new URL(url);
            // 开始下载
            conn = realUrl.openConnection();
            tempCurrentFileName = conn.getURL().getFile();
            // 获取缓存的文件名字
            String oldFileName = DownloadStatePreference.getFileName(ctx);

            // The download is skipped when the stored name matches and the jar exists either in
            // WIFI_DOWNLOAD or in DexManager's cache under PLUGIN_DOWNLOAD_PATH.
            if (!TextUtils.isEmpty(oldFileName) && oldFileName.equals(tempCurrentFileName)
                    && (resultFile.exists() || DexManager.hasAlradyCache(PLUGIN_DOWNLOAD_PATH + "/" + packagename + ".jar"))) {
                // 认为下载成功
                DownloadStatePreference.saveStatus(ctx, packagename, "success");
            } else {
                // 如果该文件已经存在,且不与新下载的文件重名,则删除
                if (resultFile != null) {
                    // Any old jar is removed and an empty file is created, which the stream then
                    // fills.
                    resultFile.delete();
                }
                resultFile.createNewFile();

                is = conn.getInputStream();
                os = new FileOutputStream(resultFile);
                byte[] buffer = new byte[1024 * 1];
                int count = -1;

                // Copies the response in chunks of up to 1024 bytes until read returns -1.
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }

                // The status and new file name are saved only after the whole copy finishes. An
                // interrupted download therefore keeps the old name, so the next call fetches
                // again.
                DownloadStatePreference.saveStatus(ctx, packagename, "success");  // 下载成功
                // 替换文件名字
                DownloadStatePreference.saveFileName(ctx, tempCurrentFileName);
            }
        } catch (Exception e) {
            // 失败
            DownloadStatePreference.saveStatus(ctx, packagename, "fail");
            // 如果 异常 则删除错误文件
            if (resultFile!=null) {
                resultFile.delete();
            }
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
