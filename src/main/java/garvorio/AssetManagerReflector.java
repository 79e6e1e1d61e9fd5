/*
 * Wraps a private AssetManager instance and reaches three of its methods by reflection, so
 * resources can be read from an APK path. Callers create an instance, pass the path to
 * addAssetPath2, use the returned cookie with openXmlResourceParser2, and finish with close2. Each
 * reflective call catches its own exceptions and turns failure into 0, null or no action.
 */
package garvorio;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * AssetManager反射类，通过反射从apk中获得assets和res资源。
 */
public class AssetManagerReflector {

    private static final boolean debug = EngineConfig.debugEnabled;

    private static Class assetManagerClass;

    private static Method addAssetPathMethod;

    private static Method openXmlMethod;

    private static Method closeMethod;

    private Object assetManager;

    static {
        // If any lookup fails, the later fields stay null; every wrapper call then fails inside
        // its try and returns its fallback.
        try {
            // 获取系统的AssetManager
            assetManagerClass = Class.forName("android.content.res.AssetManager");
            // 从其中取出addAssetPath这个隐藏的方法
            addAssetPathMethod = assetManagerClass.getMethod("addAssetPath", new Class[]{String.class});

            openXmlMethod = assetManagerClass.getMethod("openXmlResourceParser", new Class[]{int.class, String.class});

            closeMethod = assetManagerClass.getMethod("close", new Class[]{});
        } catch (Exception e) {
            if (debug) {
                Log.d("AssetManager", "AssetManager static init error!");
            }
        }

    }

    public AssetManagerReflector() {
        // Each wrapper gets its own new AssetManager, separate from the app's.
        try {
            // 实例化AssetManager
            assetManager = assetManagerClass.newInstance();
        } catch (Exception e) {
            if (debug) {
                Log.d("AssetManager", "AssetManager() error!");
            }
        }
    }

    public int addAssetPath2(String path) {
        try {
            // The returned int is the cookie for the added path; 0 covers both a failed add and a
            // reflection error.
            return (Integer) addAssetPathMethod.invoke(assetManager, path);
        } catch (Exception e) {
            if (debug) {
                Log.d("AssetManager", "addAssetPath() error!");
            }
            return 0;
        }
    }

    public XmlResourceParser openXmlResourceParser2(int cookie, String fileName) {
        try {
            // The cookie from addAssetPath2 selects which added path fileName is read from.
            return (XmlResourceParser) openXmlMethod.invoke(assetManager, cookie, fileName);
        } catch (Exception e) {
            if (debug) {
                Log.d("AssetManager", "openXmlResourceParser() error!");
            }
            return null;
        }
    }

    public void close2() {
        try {
            closeMethod.invoke(assetManager);
        } catch (Exception e) {
            if (debug) {
                Log.d("AssetManager", "close() error!");
            }
        }
    }
}
