/*
 * Converts org.json values into plain Java collections and reads JSON text from streams or files.
 * toMap and toList recurse through toJavaValue, so a whole JSON tree becomes nested HashMap and
 * ArrayList objects, with JSON null turned into Java null. The getAs helpers then read typed
 * values out of such maps and fall back to a caller default. The reading methods log missing files
 * and bad content and hand back an empty JSONObject instead of throwing, and isEmptyObject lets
 * callers tell that result apart from real data.
 */
package com.huawei.deviceCloud.microKernel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * JSON文件的处理类.
 * 
 */
public class JsonUtil
{
    private final static EXLogger logger = EXLogger.getInstance();
    
    /**
     * Maps one JSON value to its Java form: the JSONObject.NULL sentinel becomes null, objects and
     * arrays are converted recursively, and strings, numbers and booleans are returned as they
     * are.
     */
    private static Object toJavaValue(Object o) throws JSONException
    {
        if (o == JSONObject.NULL)
        {
            return null;
        }
        
        if (o instanceof JSONObject)
        {
            return toMap((JSONObject)o);
        }
        
        if (o instanceof JSONArray)
        {
            return toList((JSONArray)o);
        }
        
        return o;
    }
    
    /**
     * 将JSONArray转为LIST对象.
     * 
     * @param array JSONArray
     * @return LIST对象
     * @throws JSONException 异常
     */
    public static List toList(JSONArray array) throws JSONException
    {
        List result = new ArrayList();
        
        for (int i = 0; i < array.length(); i++)
        {
            result.add(toJavaValue(array.get(i)));
        }
        
        return result;
    }
    
    /**
     * 将JSONObject转为MAP对象.
     * 
     * @param object JSONObject
     * @return MAP对象
     * @throws JSONException 异常
     */
    public static Map toMap(JSONObject object) throws JSONException
    {
        // Key order is not kept because the result is a HashMap; a JSON null is stored as a null
        // entry, so containsKey is true while get returns null.
        Map map = new HashMap();
        
        Iterator keys = object.keys();
        while (keys.hasNext())
        {
            String key = (String)keys.next();
            map.put(key, toJavaValue(object.get(key)));
        }
        
        return map;
    }
    
    /**
     *  从给定的JSON文件获取INT类型的值.
     * 
     * @param data JSON数据
     * @param key KEY值
     * @param defaultValue 默认值
     * @return INT类型的值
     */
    public static int getAsInt(Map data, String key, int defaultValue)
    {
        int re = defaultValue;
        Object temp = data.get(key);
        if (temp != null)
        {
            if (temp instanceof String)
            {
                // Integer.valueOf throws NumberFormatException for text such as "12a" or "", and
                // that exception reaches the caller; "42" gives 42.
                re = Integer.valueOf((String)temp);
            }
            else if (temp instanceof Number)
            {
                // Fractions are truncated, so 3.9 gives 3; Boolean, Map and List values fall
                // through and leave the default.
                re = ((Number)temp).intValue();
            }
        }
        return re;
    }
    
    /**
     *  从给定的JSON文件获取STRING类型的值.
     * 
     * @param data JSON数据
     * @param key KEY值
     * @return STRING类型的值
     */
    public static String getAsString(Map data, String key)
    {
        return getAsString(data, key, "");
    }
    
    /**
     *  从给定的JSON文件获取STRING类型的值.
     * 
     * @param data JSON数据
     * @param key KEY值
     * @param defaultValue 默认值
     * @return STRING类型的值
     */
    public static String getAsString(Map data, String key, String defaultValue)
    {
        String re = defaultValue;
        Object temp = data.get(key);
        if (temp != null)
        {
            if (temp instanceof String)
            {
                re = (String)temp;
            }
            else
            {
                // Any other value is rendered with toString, so the number 5 gives "5".
                re = temp.toString();
            }
        }
        return re;
    }
    
    /**
     *  从给定的流中读取数据.
     * @param content 流
     * @return JSONObject
     */
    public static JSONObject inputStream2Json(InputStream content)
    {
        BufferedReader in = null;
        try
        {
            StringBuilder sb = new StringBuilder();
            
            in = new BufferedReader(new InputStreamReader(content, "UTF-8"));
            String line = null;
            while ((line = in.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            return new JSONObject(sb.toString());
        }
        catch (Exception e)
        {
            // Any read or parse failure is logged and turned into an empty object; null is
            // returned only if building that empty object fails too.
            logger.e("Fail to parse json file", e);
            try
            {
                return new JSONObject("{}");
            }
            catch (JSONException e1)
            {
                return null;
            }
        }
        finally
        {
            // The reader and the caller's stream are both closed on every path, so callers must
            // not reuse the stream after this call.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    logger.e("Fail to close reader", e);
                }
            }
            
            if (content != null)
            {
                try
                {
                    content.close();
                }
                catch (IOException e)
                {
                    logger.e("Fail to close input stream", e);
                }
            }
        }
        
    }
    
    /**
     *  从给定的JSON文件读取数据.
     * @param file JSON文件
     * @return JSONObject
     */
    public static JSONObject getJsonFromFile(File file)
    {
        JSONObject data = null;
        try
        {
            // Only an unopenable file is caught here; parse errors are already absorbed inside
            // inputStream2Json, which also closes the FileInputStream.
            data = inputStream2Json(new FileInputStream(file));
        }
        catch (FileNotFoundException e)
        {
            logger.e("File not exists", e);
            try
            {
                return new JSONObject("{}");
            }
            catch (JSONException e1)
            {
                return null;
            }
        }
        return data;
    }
    
    /**
     * 从JSONObject中获取MAP对象.
     * @param obj JSONObject
     * @param key KEY
     * @return MAP
     * @throws JSONException 异常
     */
    public static Map getMap(JSONObject obj, String key) throws JSONException
    {
        // getJSONObject throws JSONException when the key is absent or its value is not an object.
        return toMap(obj.getJSONObject(key));
    }
    
    /**
     *  判断是否为一个空的JSONObject.
     * @param data JSON对象
     * @return TRUE为空,否则反之
     */
    public static boolean isEmptyObject(JSONObject data)
    {
        // names() is null for an object with no keys, so a null reference and the empty object
        // from the failed-read paths both count as empty.
        return data == null || data.names() == null;
    }
    
}
