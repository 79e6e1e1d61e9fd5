/*
 * Wraps one SharedPreferences file, opened by name in MODE_MULTI_PROCESS, with typed getters and
 * setters. Getters return a fixed default when the key is missing or no preferences object exists.
 * save picks the editor method from the runtime type of the value, and write and saveMap push
 * whole collections through it one key at a time. read converts the file back into ContentValues.
 * Every writer commits synchronously, so it blocks on disk I/O.
 */
package com.huawei.deviceCloud.microKernel.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PushPreferences{

	public static final boolean DEF_BOOLEAN_VALUE = true;
	private static final String DEF_STRING_VALUE = "";
	protected SharedPreferences preferenses;
	
	//获取当前文件的boolean型数据
	public boolean getBoolean(String key){
		// Falls back to false, not DEF_BOOLEAN_VALUE, when the key is absent.
		return preferenses != null ? preferenses.getBoolean(key, false) : false;
	}
	
	public String getString(String key){
		return preferenses != null ? preferenses.getString(key, DEF_STRING_VALUE) : DEF_STRING_VALUE;
	}
	
	public int getInt(String key){
		return preferenses != null ? preferenses.getInt(key, 0) : 0;
	}
	
	public long getLong(String key){
		return preferenses != null ? preferenses.getLong(key, 0) : 0;
	}
	
	public PushPreferences(Context context, String fileName){
    	if(context == null){
    		throw new NullPointerException("context is null!");
    	}
    	// MODE_MULTI_PROCESS makes the framework reload the file when another process has changed
    	// it, which matters because readers and writers of these files may run in different
    	// processes.
    	preferenses = context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS );
    }
	
	//写入全部数据
	public boolean write(ContentValues values){
		if(preferenses == null || values == null ){
			return false;
		}
		
		Editor editor = preferenses.edit();
		if(editor != null){
			boolean res = true;
			Set<Map.Entry<String, Object>> entries = values.valueSet();
			for(Map.Entry<String, Object> entry : entries){
				if(!save(entry.getKey(), entry.getValue())){
					res = false;
				}
			}
			return res;
		}else{
			return false;
		}
	}
	
	/**SharedPreferences不支持byte[]
	 * 根據传入的Object类型可自动适应
	 * @param key
	 * @param val
	 * @return
	 */
	public boolean save(String key,Object val){
		Editor editor = preferenses.edit();
		if(val instanceof String){
			editor.putString(key, String.valueOf(val));
		}else if(val instanceof Integer || val instanceof Short || val instanceof Byte){
			editor.putInt(key, ((Number)val).intValue());
		}else if(val instanceof Long){
			editor.putLong(key, (Long)val);
		}else if(val instanceof Float){
			editor.putFloat(key, (Float)val);
		}else if(val instanceof Double){
			editor.putFloat(key, (float)(double)(Double)val);
		}else if(val instanceof Boolean){
			editor.putBoolean(key, (Boolean)val);
		}
		
		return editor.commit();
	}
	
	/**
	 * 读取全部数据，值里的double型转成float
	 * @return
	 */
	public ContentValues read(){
		if (preferenses == null){
			return null;
		}
		
		Map map = preferenses.getAll();
		if (map == null){
			return null;
		}
		
		// 把value值全部转换成Object返回
		ContentValues values = new ContentValues();
		Set<Map.Entry<String, ?>> entries = map.entrySet();
		for(Map.Entry<String, ?> entry : entries){
			String key = entry.getKey();
			Object obj = entry.getValue();
			if(obj instanceof String){
				values.put(key, String.valueOf(obj));
			}else if(obj instanceof Integer || obj instanceof Short || obj instanceof Byte){
				values.put(key, (Integer)obj);
			}else if(obj instanceof Long){
				values.put(key, (Long)obj);
			}else if(obj instanceof Float){
				values.put(key, (Float)obj);
			}else if(obj instanceof Double){
				values.put(key, (float)(double)(Double)obj);
			}else if(obj instanceof Boolean){
				values.put(key, (Boolean)obj);
			}

		}
		return values;
		
	}
	
	
	
	//写字符型数据到当前文件
	public boolean saveString(String Key,String value){
		if(preferenses != null){
			Editor editor = preferenses.edit();		
			//存入数据后，一定要执行commit方法，数据才会真正保存到文件里去
			//putString方法返回的就是当前的Editor实例，所以这里可以这样写下去。
			return editor != null ? editor.putString(Key, value).commit() : false;
		}
		return false;
	}
	
	//写整型数据到当前文件
	public void saveInt(String Key,Integer value){
		if(preferenses != null){
			Editor editor = preferenses.edit();
			if(editor != null){
				editor.putInt(Key, value).commit();
			}
		}
	}
	
	//写长整型数据到当前文件
	public void saveLong(String Key,Long value){
		if(preferenses != null){
			Editor editor = preferenses.edit();
			if(editor != null){
				editor.putLong(Key, value).commit();
			}
		}
	}
	
	//写boolean型数据到当前文件
	public void saveBoolean(String Key,boolean value){
		if(preferenses != null){
			Editor editor = preferenses.edit();
			if(editor != null){
				editor.putBoolean(Key, value).commit();
			}
		}
	}
	
	/**
	 * map must be non-null. Each entry is committed separately through save, and the results are
	 * ignored.
	 */
	public void saveMap(Map<String,Object> map){
		Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator(); 
		Map.Entry<String, Object> en = null;
		while (iter.hasNext()){
			en = iter.next();
			save(en.getKey(), en.getValue());
		}
	}
	
	//判断是否包含指定的键
	public boolean containsKey(String Key){
		return preferenses != null ? preferenses.contains(Key) : false;
	}

	//删除指定的key
	public boolean removeKey(String Key){
		boolean result=false;
		if(preferenses != null && preferenses.contains(Key)){
			Editor editor = preferenses.edit();
			editor = editor.remove(Key);	
			editor.commit();
			result = editor.commit();
		}
		
		return result;
	}

	//删除指定的keys
	public boolean removeKey(String[] Keys){
		
		if(preferenses == null){
			return false;
		}

		Editor editor = preferenses.edit();
		for (String key : Keys) {
			if (preferenses.contains(key)){
				editor.remove(key);
			}
		}
		editor.commit();


		return true;
	}	
	
	//查询当前文件的全部数据
	public Map<String, ?> getAll(){
		// Returns null, not an empty map, when there is no preferences object.
		return preferenses != null ? preferenses.getAll() : null;
	}

	
}
