/*
 * Looks up localized strings and loads images from the app's assets. getLanguageValue picks a
 * strings.xml under the assets language folder by the default locale's language, parses it into a
 * name-to-text map and returns the entry for one key. getLargeIcon decodes an asset path into a
 * Bitmap. Neither method caches anything, and both report failure as a null result.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * 获取语言信息的工具类.
 *
 */

public class LauguageUtil
{
    
    /**
     *  根据指定的关键字和字符串对应关系的文件 去文件里找对应的字符串.
     * 
     * @param context 上下文
     * @param key 关键字
     * @return 关键字对应的语言的字符串
     */
    public static String getLanguageValue(Context context, String key)
    {
        
        // Only the language part of the locale is used, so a Chinese locale gives "values-zh",
        // which the contains check below also matches in folder names such as "values-zh-rCN".
        String languageString = "values-" + Locale.getDefault().getLanguage();
        AssetManager assetManager = context.getAssets();
        Map<String, String> map = new HashMap<String, String>();
        
        String path = "language";
        InputStream inputStream = null;
        try
        {
            String[] stringArray = assetManager.list(path);
            
            for (int i = 0; i < stringArray.length; i++)
            {
                // If several folders match, each one opens a stream and the last match in the
                // listing wins.
                if (stringArray[i].contains(languageString))
                {
                    inputStream =
                        context.getAssets().open(
                            path + "/" + stringArray[i] + File.separator + "strings.xml");
                }
            }
            
            // When no folder matches, or the listing is empty, the US English file is used.
            if (inputStream == null)
            {
                // 如果没匹配到 就用默认的英语配置
                inputStream = context.getAssets().open(path + "/values-en-rUS/strings.xml");
            }
            
            // 解析
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();// 产生第一个事件
            
            while (eventType != XmlPullParser.END_DOCUMENT)// 只要不是文档结束事件，就一直循环
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行文档初始化处理
                        
                        break;
                    
                    case XmlPullParser.START_TAG:// 开始元素事件
                        
                        String name = parser.getName();
                        if ("string".equalsIgnoreCase(name))
                        {
                            // 获取name属性值
                            String attributeValue1 = parser.getAttributeValue("", "name");// 得到属性值
                            // nextText moves the parser onto the element's end tag, so the next()
                            // call below continues after this string element.
                            String value = parser.nextText();// 得到节点值
                            map.put(attributeValue1, value);
                        }
                        break;
                    case XmlPullParser.END_TAG:// 结束元素事件
                        break;
                    
                }
                eventType = parser.next();// 获取下一个事件类型
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        
        // Null when the key is absent, or when listing, opening or parsing failed, since the catch
        // blocks only print the trace and leave the map partly or wholly empty.
        return map.get(key);
    }
    
    /**
     * 获取给定的路径下的图片,即大图标
     * 
     * @param url 图标的路径地址
     * @param context 上下文
     * @return 大图标文件
     */
    public static Bitmap getLargeIcon(String url, Context context)
    {
        Bitmap bm = null;
        
        try
        {
            // Any failure, such as a missing asset, yields null; decodeStream also returns null
            // for data it cannot decode.
            InputStream bis = context.getAssets().open(url);
            // 加载图片
            bm = BitmapFactory.decodeStream(bis);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bm;
    }
    
}
