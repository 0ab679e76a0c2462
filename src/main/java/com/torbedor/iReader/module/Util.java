/*
 * Groups static helpers for the reading-pendant module: paths under a directory supplied by
 * MainProxy, file reading, writing and deleting, server-time storage, a night-mode color filter, a
 * quick-click guard and a host version lookup. Two static fields carry state between calls: the
 * last click time used by inQuickClick, and the version code cached by getVersionCode, which
 * isAbove790 compares against VERSION_790.
 */
package com.torbedor.iReader.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

/**
 * 共通api
 * 
 */
public class Util {

	/** 夜间模式亮度 */
	public static final float NIGHT_PERCENT_DIM = 0.6f;

	/** 730 */
	public static final int VERSION_730 = 730;
	/** 790 */
	public static final int VERSION_790 = 79000;
	
	/** 读取数据时的缓冲区大小 */
	public static final int BYTE_IN_SIZE = 4 * 1024;
	/**
	 * Starts at 0, so the first inQuickClick call sees a very large gap and returns false.
	 */
	private static long mLastQuickClickTime;// 点击时间锁
	/**
	 * Stays 0 until a lookup succeeds; after that, getVersionCode returns it without looking
	 * again.
	 */
	private static int mAppVersionCode;
	
	public static final String SEPARATOR = "_";
	
	/**
	 * 获取数据的文件夹路径
	 * @return
	 */
	public static String getDataDir() {
		return ProxyFactory.createProxy(MainProxy.class).getReadingPendantDir() + "readingPendant/";
	}
	
	
	/**
	 * 获取保存数据的文件名, bookID + "_" + 加密的userName
	 * @param bookId
	 * @param userName
	 * @return
	 */
	public static String getSaveDataFileName(String bookId, String userName) {
		// Example: bookId "12" and userName "u45" give "12_uEF". A null userName gives "12_", and
		// the book ID is never encoded.
		userName = simpleEncode(userName);
		return bookId + SEPARATOR + userName;
	}
	
	
	/**
	 * 获取保存数据的文件路径
	 * @param fileName
	 * @return
	 */
	public static String getDataFilePath(String fileName) {
		return getDataDir() + fileName;
	}
	
	/**
	 * 获取是否已显示的信息文件路径
	 * @return
	 */
	public static String getShowedDataFilePath() {
		return ProxyFactory.createProxy(MainProxy.class).getReadingPendantDir() + "readingPendantShowed";
	}
	
	
	/**
	 * 获取请求记录的文件路径
	 * @return
	 */
	public static String getRequestRecordFilePath() {
		return ProxyFactory.createProxy(MainProxy.class).getReadingPendantDir() + "requestRecord";
	}

	/**
	 * 删除该path（目录）下的所有文件（不含子文件夹）
	 */
	public static void deleteFilesInDirectory(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is not a readable directory, so that case does
		// nothing; subfolders are skipped.
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}
	
	
	/**
	 * 删除文件
	 */
	public static boolean delete(String path) {
		boolean ret = false;
		if (!TextUtils.isEmpty(path)) {
			File f = new File(path);
			if (f.isFile() && f.exists()) {
				// Returns true only for an existing regular file that was actually removed; empty
				// paths and directories give false.
				if (f.delete()) {
					ret = true;
				}
			}
		}
		return ret;
	}


	/**
	 * 简单加密: 0~9之间的数加17
	 */
	private static String simpleEncode(String src) {
		if (src == null) {
			src = "";
		} else {
			int len = src.length();
			StringBuilder sb = new StringBuilder(len);
			char c;
			for (int i = 0; i < len; i++) {
				c = src.charAt(i);
				// Shifts each ASCII digit up by 17, so '0' to '9' become 'A' to 'J'; every other
				// character passes through unchanged.
				if (c >= '0' && c <= '9') {
					c = (char) (c + 17);
				}
				sb.append(c);
			}
			src = sb.toString();
		}
		return src;
	}
	
	/**
	 * 获取service返回 的服务器时间或者手机时间，单位ms
	 */
	public static long getServerTimeOrPhoneTime() {
		return ProxyFactory.createProxy(MainProxy.class).getServerTimeOrPhoneTime();
	}
	
	/**
	 * 转换时间戳，秒转毫秒
	 */
	public static long convertTimeStampSecToMsec(long sec) {
		return sec * 1000;
	}
	
	/**
	 * 从响应头的date字段解析并设置服务器时间
	 */
	public static void setServerTimeFromHeader(Object object) {
		if (object != null) {
			if (object instanceof Map) {
				Map<String, String> map = (Map<String, String>)object;
				if (!map.isEmpty()) {
					String serverTime = map.get("date");
					if (!TextUtils.isEmpty(serverTime)) {
						try {
							// Uses the legacy Date(String) parser; a header value it cannot read
							// throws, is printed, and leaves the stored time unchanged.
							Date date = new Date(serverTime);
							long time = date.getTime();//单位为毫秒
							setServerTime(time);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 设置service返回的服务器时间,单位毫秒
	 */
	public static void setServerTime(long serverTime) {
		MainProxy p = ProxyFactory.createProxy(MainProxy.class);
		// The boot-relative clock is stored at the same moment, so the two values in the temporary
		// preferences file form a pair.
		p.setSpLong(BusinessConstant.SP_TMP, BusinessConstant.SERVER_TIME, serverTime);
		//设置开机到service返回的时间
		p.setSpLong(BusinessConstant.SP_TMP, BusinessConstant.SERVER_TIME_ELAPSED, SystemClock.elapsedRealtime());
	}

	
	/**
	 * 创建文件夹
	 * 入参为 文件路径+文件名
	 */
	public static File createDirWithFile(String fileName) {
		File f = new File(fileName);
		// A path ending in "/" is itself the directory; otherwise its parent is created. For
		// example, "a/b/c.txt" creates "a/b".
		if (!fileName.endsWith("/")) {
			f = f.getParentFile();
		}
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}
	
	/**
	 * 写文件
	 * @return 成功或失败
	 */
	public static boolean writeFile(byte[] bs, String file) {
		BufferedOutputStream fos = null;
		boolean ret = false;
		try {
			File f = new File(file);
			// An existing file is deleted and then recreated by FileOutputStream. Otherwise
			// createNewFile throws if the parent is missing, and that exception makes the method
			// return false.
			if (f.exists()) {
				f.delete();
			} else {
				f.createNewFile();
			}
			fos = new BufferedOutputStream(new FileOutputStream(file));
			fos.write(bs);
			fos.flush();
			ret = true;
		} catch (Exception e) {

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * 读文件
	 * @param file
	 * @return
	 */
	public static final String read(String file) {
		File f = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			f = new File(file);
			if (f.exists()) {
				baos = new ByteArrayOutputStream();
				bis = new BufferedInputStream(new FileInputStream(f));
				byte[] bs = new byte[1024 * 4];
				int c;
				while ((c = bis.read(bs, 0, bs.length)) > 0) {
					baos.write(bs, 0, c);
				}
				// A missing file, an empty file and a read error all return "", so callers cannot
				// tell them apart.
				if (baos.size() > 0) {
					return new String(baos.toByteArray(), "UTF-8");
				}
			}
		} catch (Exception e) {
		} finally {
			close(bis);
			close(baos);
		}
		return "";
	}
	
	/**
	 * 关闭流，异常只记录日志
	 * 
	 * @param closeable
	 */
	public static final void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
	}


	/**
	 * 返回调用该函数的time，单位为second
	 * 
	 */
	public static long currentTimeSecond() {
		return System.currentTimeMillis() / 1000;
	}
	
	// ///Bitmap/////////////////////////////////////////////////////////////////////
	/**
	 * @param bitmap
	 * @return
	 */
	public static final boolean isRecycle(final Bitmap bitmap) {
		return (null == bitmap || bitmap.isRecycled());
	}
	
	/**
	 * 夜间模式的颜色过滤器
	 */
	public static ColorMatrixColorFilter getNightModeColorFilter() {
		ColorMatrix matrix = new ColorMatrix();
		// Scales red, green and blue by 0.4 (1 − 0.6) and keeps alpha, so white becomes about 102
		// in each channel.
		matrix.set(new float[] { 1 - NIGHT_PERCENT_DIM, 0, 0, 0, 0, 0, 1 - NIGHT_PERCENT_DIM, 0, 0, 0, 0, 0, 1 - NIGHT_PERCENT_DIM, 0, 0, 0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(matrix);
	}
	
	/**
	 * 使用默认阈值(500ms)判断连续点击
	 * @return {@link #inQuickClick(long)}
	 */
	public static boolean inQuickClick() {
		return inQuickClick(500);
	}
	
	/**
	 * 连续点击判定
	 * 
	 * @param timespace 时间阈值(ms)
	 * @return 是
	 */
	public static boolean inQuickClick(long timespace) {
		/** 距上次点击的间隔在阈值内即为连续点击 */
		boolean quickClick = System.currentTimeMillis() - mLastQuickClickTime > 0 && System.currentTimeMillis() - mLastQuickClickTime < timespace;
		/* 时间门更新,下次点击判断 */
		mLastQuickClickTime = System.currentTimeMillis();
		// The flag was computed before the timestamp is updated, and the update happens on every
		// call. With 500 ms, clicks at 10000 and 10300 return true on the second; a third at 10900
		// returns false, because the gap is 600.
		return quickClick;
	}

	
	
	/**
	 * 判断是不是7.9.0以上的版本
	 * @return 是
	 */
	public static boolean isAbove790() {
		return getVersionCode() >= VERSION_790;
	}
	
	/**
	 * @return 返回Zy App版本
	 */
	public static int getVersionCode() {
		if (mAppVersionCode <= 0) {
			/* 反射获取宿主API版本 */
			Method method = getMethod(PluginRely.class, "getAPIVersion");
			// A value read by reflection from PluginRely.getAPIVersion is returned at once and
			// skips the threshold check below.
			if (method != null) {
				try {
					mAppVersionCode = (Integer) method.invoke(null);
					return mAppVersionCode;
				} catch (Throwable e) {
				}
			}
			/* 自取 */
			if (mAppVersionCode <= 0) {
				Context appContext = PluginRely.getAppContext();
				try {
					// Falls back to the package's versionCode. If this also fails, the field stays
					// 0 and the next call tries again.
					mAppVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
				} catch (Exception e1) {
				}
			}
			// Example: a package versionCode of 80000 is replaced with 730 here, so isAbove790
			// then returns false.
			if (mAppVersionCode > 1000) {
				mAppVersionCode = VERSION_730;/* 重置为7.3.0 */
			}
		}
		return mAppVersionCode;
	}
	
	public static Method getMethod(Class<?> cl, String name) {
		Method method = null;
		// Walks up the superclass chain for a declared method with no parameters, and returns null
		// if no class in the chain has one.
		while (method == null && cl != null) {
			try {
				method = cl.getDeclaredMethod(name);
				if (method != null) {
					method.setAccessible(true);
				}
			} catch (Exception ex) {
			}
			if (method == null) {
				cl = cl.getSuperclass();
			}
		}
		return method;
	}
	
}
