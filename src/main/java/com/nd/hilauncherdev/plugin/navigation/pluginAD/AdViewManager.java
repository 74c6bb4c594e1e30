/*
 * Builds ad views from downloaded plugin jars and drives their animations through reflection.
 * getAdView looks up the ad entry for a type and position, checks download state and the show
 * window, then loads the plugin class through a DexClassLoader that is cached per jar path and
 * shared with the invoke helpers. If the jar is not yet cached but sits in the Wi-Fi download
 * folder, it is moved on a worker thread and null is returned. isCopyPluginJar blocks all loads
 * until the handler receives the finish message. The start and stop methods resolve the same entry
 * and call no-arg plugin methods by name, and the time checks reread the plugin JSON file on every
 * call.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AD View Manager
 */
public class AdViewManager {
	// 广告插件根目录
	// plugin for AD root dir
	public static String PLUGIN_DIR = CommonGlobal.getBaseDir()
			+ "/myphone/plugin/";

	// 自定义插件的ClassLoader, 按插件jar路径各建一个
	private static DexClassLoader classLoader = null;
	/**
	 * Keyed by full jar path so that getAdView and every invoke helper use one loader per jar; the
	 * view's class and the class used for getDeclaredMethod must come from the same loader,
	 * otherwise invoke rejects the view as a receiver.
	 */
	private static HashMap<String, DexClassLoader> classLoaders = new HashMap<String, DexClassLoader>();

	// 各广告插件http接口参数
	public static String DivideVersion;
	public static String SupPhone;
	public static String SupFirm;
	public static String IMEI;
	public static String IMSI;
	public static String CUID;

	/**
	 * 获取广告插件的view
	 * 
	 * @param ctx
	 * @param type
	 *            广告类型：例如91及其他
	 * @param position
	 *            广告位置：例如导航栏 及其他
	 * @return
	 */
	public static View getAdView(Context ctx, int type, int position) {
		View v = null;
		String strPackageName = "";
		// Both package and class name are required, since the package forms the jar path and the
		// class name is what gets loaded; without either, no view is built.
		AdBean adBean = AdPluginDownloadManager.getPackageNamebyTypePosition(
				ctx, type, position);
		if (adBean == null || TextUtils.isEmpty(adBean.pkgName)
				|| TextUtils.isEmpty(adBean.className)) {
			return null;
		}
		strPackageName = adBean.pkgName;
		String strClassName = adBean.className;

		if (adBean != null && !TextUtils.isEmpty(adBean.pkgName)) {
			// Rejects packages whose download AdPluginDownloadManager does not report as
			// successful, before any file or loader work.
			if (!AdPluginDownloadManager.hasPluginDownloadSuccess(ctx,
					strPackageName)) {
				return null;
			}
		}
		// 时间区间判断
		if (!isInShowTime(ctx, strPackageName)) {
			return null;
		}
		// 插件jar复制中时不加载
		if(isCopyPluginJar){
			return null;
		}
		
		try {
			// Jar path is PLUGIN_DOWNLOAD_PATH + "/" + package + ".jar"; for package a.b that is
			// .../a.b.jar, and the invoke helpers build the same string so they hit the same cache
			// entry.
			final String dexpath = AdPluginDownloadManager.PLUGIN_DOWNLOAD_PATH
					+ "/" + strPackageName + ".jar";
			String dexoptPath = DexManager.getPluginDexOptPath(ctx,
					strPackageName);
			String libPath = DexManager.getPluginLibPath(ctx, strPackageName);

			// When DexManager has no cache for this jar but a copy exists in the Wi-Fi download
			// folder, the jar is moved into the load path on a worker thread and this call returns
			// null; a later call, made after the flag clears, loads it.
			if (!DexManager.hasAlradyCache(dexpath) && isFileExits(AdPluginDownloadManager.WIFI_DOWNLOAD, strPackageName+".jar")) { 
				final String finalPkg = strPackageName;
				// Set before the task is submitted so any later call sees the copy in progress,
				// even one that runs before the worker has started.
				isCopyPluginJar = true;
				executeMore(new Runnable() {
					
					@Override
					public void run() {
						moveFile(AdPluginDownloadManager.WIFI_DOWNLOAD+"/"+finalPkg+".jar",dexpath);
						// Sent whether the copy succeeded or not, so the flag is always cleared;
						// on failure moveFile has already removed the partial destination.
						handler.sendEmptyMessage(MSG_WHAT_COPY_FINISH);
					}
				});
				return null;
			}
			

			classLoader = classLoaders.get(dexpath);
			if (classLoader == null) {
				classLoader = DexManager.getApkClassLoader(dexpath, dexoptPath,
						libPath, ClassLoader.getSystemClassLoader());
				classLoaders.put(dexpath, classLoader);
			}

			// 加载广告插件的类
			Class c = classLoader.loadClass(strClassName);

			// 通过反射，获取类的一个对象
			Constructor constructor = c.getConstructor(Context.class);
			
			// The plugin class needs a public constructor taking one Context; it receives a
			// PluginContextBase built from the host context, jar path, package and loader rather
			// than the host context itself.
			PluginContextBase contextBase = new PluginContextBase(ctx, 0, dexpath, strPackageName, classLoader);
			
			v = (View) constructor.newInstance(contextBase);
			
			// setNaviParams gets the real host context and the entry's target URL, and setAdId
			// gets the callback, ad id and id. Each helper catches its own failure, so a view is
			// still returned if the plugin lacks these methods.
			invokeAdPluginMethodSetContext(ctx, v, strPackageName, strClassName,
					"setNaviParams", ctx, adBean.targetUrl);
			
			// 把CallBack、adId及id传递到广告插件
			if (adBean != null) {
				invokeAdPluginMethodSetAdId(ctx, v, strPackageName, strClassName,
						"setAdId", adBean.CallBack, adBean.adId, adBean.id);
			}

		} catch (Exception e) {
			// Any failure in loading or construction is only logged, and v stays null unless the
			// constructor returned.
			Log.i("llbeing", "exception when getView");
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Copies the six values into the static fields as given, with no checks; the fields stay null
	 * until this runs.
	 */
	public static void initHttpParams(String dividerVersion, String subPhone,
			String subFirm, String iMEI, String iMSI, String cUID) {
		DivideVersion = dividerVersion;
		SupPhone = subPhone;
		SupFirm = subFirm;
		IMEI = iMEI;
		IMSI = iMSI;
		CUID = cUID;
	}

	/**
	 * Re-resolves the entry by type and position and calls the plugin's playAnim on the view; a
	 * missing entry or a reflection error ends silently.
	 */
	public static void startShowing(Context ctx, View pluginView, int type,
			int position) {
		try {
			String strPackageName = null;
			String strClassName = null;
			String strShowingMethod = PludinAdInterface.METHOD_PLAY;

			AdBean adBean = AdPluginDownloadManager
					.getPackageNamebyTypePosition(ctx, type, position);
			if (adBean == null || TextUtils.isEmpty(adBean.pkgName)
					|| TextUtils.isEmpty(adBean.className)) {
				return;
			}
			strPackageName = adBean.pkgName;
			strClassName = adBean.className;

			invokeAdPluginMethod(ctx, pluginView, strPackageName,
					strClassName, strShowingMethod);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as startShowing but calls playAnimPre.
	 */
	public static void startShowingPre(Context ctx, View pluginView, int type,
			int position) {
		try {
			String strPackageName = null;
			String strClassName = null;
			String strShowingMethod = PludinAdInterface.METHOD_PRE_PLAY;

			AdBean adBean = AdPluginDownloadManager
					.getPackageNamebyTypePosition(ctx, type, position);
			if (adBean == null || TextUtils.isEmpty(adBean.pkgName)
					|| TextUtils.isEmpty(adBean.className)) {
				return;
			}
			strPackageName = adBean.pkgName;
			strClassName = adBean.className;

			invokeAdPluginMethod(ctx, pluginView, strPackageName,
					strClassName, strShowingMethod);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopShowing(Context ctx, View pluginView, int type,
			int position) {
		try {
			String strPackageName = null;
			String strClassName = null;
			String strShowingMethod = PludinAdInterface.METHOD_STOP;

			AdBean adBean = AdPluginDownloadManager
					.getPackageNamebyTypePosition(ctx, type, position);
			if (adBean == null || TextUtils.isEmpty(adBean.pkgName)
					|| TextUtils.isEmpty(adBean.className)) {
				return;
			}
			strPackageName = adBean.pkgName;
			strClassName = adBean.className;
			
			// stopAnimPre is always invoked before stopAnim, so the plugin's pre-stop step runs
			// first on every full stop.
			invokeAdPluginMethod(ctx, pluginView, strPackageName,
					strClassName, PludinAdInterface.METHOD_PRE_STOP);

			invokeAdPluginMethod(ctx, pluginView, strPackageName,
					strClassName, strShowingMethod);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls only stopAnimPre, leaving stopAnim for stopShowing.
	 */
	public static void stopShowingPre(Context ctx, View pluginView, int type,
			int position) {
		try {
			String strPackageName = null;
			String strClassName = null;
			String strShowingMethod = PludinAdInterface.METHOD_PRE_STOP;

			AdBean adBean = AdPluginDownloadManager
					.getPackageNamebyTypePosition(ctx, type, position);
			if (adBean == null || TextUtils.isEmpty(adBean.pkgName)
					|| TextUtils.isEmpty(adBean.className)) {
				return;
			}
			strPackageName = adBean.pkgName;
			strClassName = adBean.className;

			invokeAdPluginMethod(ctx, pluginView, strPackageName,
					strClassName, strShowingMethod);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取指定的方法并调用
	 * 
	 * @param ctx
	 * @param pluginView
	 * @param strPackageName
	 * @param strClassName
	 * @param methodName
	 */
	public static void invokeAdPluginMethod(Context ctx, View pluginView,
			String strPackageName, String strClassName, String methodName) {
		try {

			String dexpath = AdPluginDownloadManager.PLUGIN_DOWNLOAD_PATH
					+ "/" + strPackageName + ".jar";
			// APK的dexopt输出路径
			String dexoptPath = DexManager.getPluginDexOptPath(ctx,
					strPackageName);
			// lib库路径
			String libPath = DexManager.getPluginLibPath(ctx, strPackageName);

			classLoader = classLoaders.get(dexpath);
			if (classLoader == null) {
				classLoader = DexManager.getApkClassLoader(dexpath, dexoptPath,
						libPath, ClassLoader.getSystemClassLoader());
				classLoaders.put(dexpath, classLoader);
			}

			// 加载广告插件的类
			Class clazz = classLoader.loadClass(strClassName);
			if (clazz != null) {
				// getDeclaredMethod finds only a parameterless method declared on this class
				// itself, not an inherited one; a NoSuchMethodException is printed and swallowed.
				Method method = clazz.getDeclaredMethod(methodName);
				method.invoke(pluginView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setContext
	 * 
	 * @param ctx
	 * @param pluginView
	 * @param packageName
	 * @param className
	 * @param invokeMethodName
	 * @param context
	 * @param strParams
	 */
	public static void invokeAdPluginMethodSetContext(Context ctx,
			View pluginView, String packageName, String className,
			String invokeMethodName, Context context, String strParams) {
		try {
			String dexpath = AdPluginDownloadManager.PLUGIN_DOWNLOAD_PATH
					+ "/" + packageName + ".jar";
			// APK的dexopt输出路径
			String dexoptPath = DexManager
					.getPluginDexOptPath(ctx, packageName);
			// lib库路径
			String libPath = DexManager.getPluginLibPath(ctx, packageName);

			classLoader = classLoaders.get(dexpath);
			if (classLoader == null) {
				classLoader = DexManager.getApkClassLoader(dexpath, dexoptPath,
						libPath, ClassLoader.getSystemClassLoader());
				classLoaders.put(dexpath, classLoader);
			}

			// 加载广告插件的类
			Class clazz = classLoader.loadClass(className);
			if (clazz != null) {
				// 此处是把主程序的context传递到广告插件
				Method method = clazz.getDeclaredMethod(invokeMethodName,
						Context.class, String.class);
				// The target must be declared with exactly (Context, String) parameters.
				method.invoke(pluginView, context, strParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * setAdId
	 * 
	 * @param ctx
	 * @param pluginView
	 * @param packageName
	 * @param className
	 * @param invokeMethodName
	 * @param CallBack
	 * @param adSourceId
	 * @param id
	 */
	public static void invokeAdPluginMethodSetAdId(Context ctx,
			View pluginView, String packageName, String className,
			String invokeMethodName, int CallBack, int adSourceId, int id) {
		try {
			String dexpath = AdPluginDownloadManager.PLUGIN_DOWNLOAD_PATH
					+ "/" + packageName + ".jar";
			// APK的dexopt输出路径
			String dexoptPath = DexManager
					.getPluginDexOptPath(ctx, packageName);
			// lib库路径
			String libPath = DexManager.getPluginLibPath(ctx, packageName);
			classLoader = classLoaders.get(dexpath);
			if (classLoader == null) {
				classLoader = DexManager.getApkClassLoader(dexpath, dexoptPath,
						libPath, ClassLoader.getSystemClassLoader());
				classLoaders.put(dexpath, classLoader);
			}

			// 加载广告插件的类
			Class clazz = classLoader.loadClass(className);
			if (clazz != null) {
				// Parameter types are primitive int, so a plugin method declared with Integer
				// would not match.
				Method method = clazz.getDeclaredMethod(invokeMethodName,
						int.class, int.class, int.class);
				method.invoke(pluginView, CallBack, adSourceId, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true if any entry with this package name has a current window; several entries for
	 * one package act as alternatives.
	 */
	public static boolean isInShowTime(Context mContext, String strPackageName) {
		if (TextUtils.isEmpty(strPackageName)) {
			return false;
		}
		String resultJson = AdPluginDownloadManager.getContentFromFile(
				AdPluginDownloadManager.AD_PLUGIN_JSON_PATH_FILE, null);
		if (TextUtils.isEmpty(resultJson)) {
			return false;
		}
		ArrayList<AdBean> adBeans = AdPluginDownloadManager.parseJson(mContext,
				resultJson);
		for (AdBean bean : adBeans) {
			if (strPackageName.equals(bean.pkgName)) {
				if (isBetween(bean.startTime, bean.endTime)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param mContext
	 * @param type
	 * @param position
	 * @return
	 */
	public static ArrayList<String> getPlayDateDuration(Context mContext,
			int type, int position) {
		// Returns [startTime, endTime] of the first entry matching type and position, or an empty
		// list when the file is empty, nothing matches, or parsing throws.
		ArrayList<String> result = new ArrayList<String>();
		try {

			String resultJson = AdPluginDownloadManager.getContentFromFile(
					AdPluginDownloadManager.AD_PLUGIN_JSON_PATH_FILE, null);
			if (TextUtils.isEmpty(resultJson)) {
				return result;
			}
			ArrayList<AdBean> adBeans = AdPluginDownloadManager.parseJson(
					mContext, resultJson);
			if (adBeans == null || adBeans.size() == 0) {
				return result;
			}
			for (AdBean ad : adBeans) {
				if (ad.type == type && ad.position == position) {
					result.add(ad.startTime);
					result.add(ad.endTime);
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only the first entry matching type and position decides; a later matching entry with a
	 * current window is never looked at.
	 */
	public static boolean isInShowTime(Context mContext, int type, int position) {
		try {

			String resultJson = AdPluginDownloadManager.getContentFromFile(
					AdPluginDownloadManager.AD_PLUGIN_JSON_PATH_FILE, null);
			if (TextUtils.isEmpty(resultJson)) {
				return false;
			}
			ArrayList<AdBean> adBeans = AdPluginDownloadManager.parseJson(
					mContext, resultJson);

			if (adBeans == null || adBeans.size() == 0) {
				return false;
			}
			for (AdBean ad : adBeans) {
				if (ad.type == type && ad.position == position) {
					if (isBetween(ad.startTime, ad.endTime)) {
						return true;
					}
					return false;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressLint("SimpleDateFormat")
	public static boolean isBetween(String startString, String endString) {
		// Both bounds are inclusive because only a negative difference rejects. Strings are parsed
		// in the device's default time zone, and a null or misformatted bound makes parse throw,
		// which yields false.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date startDate = df.parse(startString);
			Date endDate = df.parse(endString);
			Date currentDate = new Date();
			long compare_start = currentDate.getTime() - startDate.getTime();
			long compare_end = endDate.getTime() - currentDate.getTime();
			if (compare_start < 0 || compare_end < 0) {
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	public static final int MSG_WHAT_COPY_FINISH = 100;
	/**
	 * Built with the no-arg Handler constructor, so it binds to the looper of the thread that
	 * initializes this class, and the flag is cleared on that thread.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_WHAT_COPY_FINISH){
				isCopyPluginJar = false;
			}
		}
	};
	
	/**
	 * A single global flag: while any jar is being moved, getAdView returns null for every
	 * package.
	 */
	public static boolean isCopyPluginJar = false;
	
	public static boolean isFileExits(String path, String name) {

		// 判断名称是否为空 如果为空赋值为空字符串
		name = name == null ? "" : name;
		path = path == null ? "" : path;

		// Joins path and name with exactly one slash, so "/a/" and "/a" with "x.jar" both check
		// /a/x.jar.
		int offsetIndex = path.lastIndexOf("/");
		String strFilePath = null;

		if (offsetIndex == path.length() - 1) {
			strFilePath = (path + name);

		} else {
			strFilePath = (path + "/" + name);

		}

		File file = new File(strFilePath);// 获取文件实例
		// 判断文件是否存在
		if (file.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The source is deleted only after a complete copy; on failure the destination is deleted
	 * instead, so no partial jar remains at the load path.
	 */
	public static void moveFile(String oldPath, String newPath) {
		if (copy(oldPath, newPath)) {
			delFile(oldPath);
		} else {
			delFile(newPath);
		}
}

	/**
	 * Streams in 1024-byte chunks and returns true only after every chunk is written and flushed;
	 * close errors in finally are printed but do not change the result. An existing destination is
	 * overwritten.
	 */
	public static boolean copy(String srcFile, String destFile) {
	    FileInputStream in = null;
	    FileOutputStream out = null;
	    try {
	        in = new FileInputStream(srcFile);
	        out = new FileOutputStream(destFile);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = in.read(buffer)) != -1) {
	            out.write(buffer, 0, length);
	        }
	        out.flush();
	        return true;
	    } catch (Exception e) {
	        System.out.println("Error!" + e);
	        return false;
	    }finally{
	    	if(in!=null){
	    		try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(out!=null){
	    		try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
	
	/**
	 * The result of delete is ignored, so a file that cannot be removed stays without any signal.
	 */
	public static void delFile(String fileName) {
        try {

                File myDelFile = new File(fileName);

                if (myDelFile.exists()) {
                        myDelFile.delete();
                }
        } catch (Exception e) {
                e.printStackTrace();
        }

}
	
	/**
	 * A cached pool creates threads as needed and reuses idle ones, so each submitted move starts
	 * at once.
	 */
	private static ExecutorService moreExecutorService = Executors.newCachedThreadPool();

	public static void executeMore(Runnable command) {
		moreExecutorService.execute(command);
	}

}
