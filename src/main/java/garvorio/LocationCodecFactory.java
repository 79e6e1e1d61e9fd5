package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.ILocationCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 号码归属地与公共号码名称。
 * files/ye_antispam/phone_location.db（资产 ye_base.ldb）为 UTF-8 文本，每行以“|”分隔：
 * 以 0 开头的行为“区号|省份|城市”，以 1 开头的行为“手机号段前缀|区号|运营商”（区号可空，取最长匹配的前缀）；
 * “#”开头为注释。files/ye_antispam/public_phonenumber.db（资产 ye_public_phone）每行为“号码|名称”。
 * 本地文件不存在时从资产读取。
 */
public class LocationCodecFactory implements ILocationCodec {
    private static final boolean DEBUG = EngineConfig.debugEnabled;

    private static LocationCodecFactory instance;

    /** 区号 -> {省份, 城市} */
    private HashMap<String, String[]> areas = new HashMap<String, String[]>();
    /** 手机号段前缀 -> {区号, 运营商} */
    private HashMap<String, String[]> mobiles = new HashMap<String, String[]>();
    /** 号码 -> 公共号码名称 */
    private HashMap<String, String> publicNumbers = new HashMap<String, String>();
    private boolean loaded;

    private LocationCodecFactory() {
    }

    public static synchronized LocationCodecFactory getInstance() {
        if (instance == null) {
            instance = new LocationCodecFactory();
        }
        return instance;
    }

    /** 未加载时加载数据。 */
    public synchronized void init(Context context) throws IOException {
        if (!loaded) {
            read(context);
        }
    }

    /** 数据更新后重新加载。 */
    public synchronized void load(Context context) {
        try {
            read(context);
        } catch (IOException e) {
            if (DEBUG) {
                YhdsLog.warnWithException("LocationCodecFactory", "load failed", e);
            }
        }
    }

    private void read(Context context) throws IOException {
        HashMap<String, String[]> newAreas = new LinkedHashMap<String, String[]>();
        HashMap<String, String[]> newMobiles = new HashMap<String, String[]>();
        for (String[] f : readLines(context, "phone_location.db", "ye_base.ldb")) {
            if (f.length >= 3) {
                (f[0].startsWith("0") ? newAreas : newMobiles).put(f[0], new String[]{f[1], f[2]});
            }
        }
        HashMap<String, String> newPublic = new HashMap<String, String>();
        for (String[] f : readLines(context, "public_phonenumber.db", "ye_public_phone")) {
            if (f.length >= 2) {
                newPublic.put(f[0], f[1]);
            }
        }
        areas = newAreas;
        mobiles = newMobiles;
        publicNumbers = newPublic;
        loaded = true;
    }

    private static List<String[]> readLines(Context context, String fileName, String asset) throws IOException {
        File file = new File(context.getFilesDir() + "/ye_antispam", fileName);
        InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(asset);
        List<String[]> lines = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.add(line.split("\\|", -1));
                }
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return lines;
    }

    @Override
    public String getLocation(String strNumber) {
        return getLocation(strNumber, true, true);
    }

    /**
     * includeRealLocation 为 true 时为“省份城市”，否则只有城市（黑名单中归属地的键）；includeOperator 时加上运营商。
     */
    @Override
    public String getLocation(String strNumber, boolean includeOperator, boolean includeRealLocation) {
        String number = AntiSpamUtil.toStandardNumber(strNumber);
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String areaCode = null;
        String operator = null;
        if (number.startsWith("0")) {
            areaCode = number.length() >= 4 && areas.containsKey(number.substring(0, 4))
                    ? number.substring(0, 4) : number.substring(0, Math.min(3, number.length()));
        } else if (number.startsWith("1")) {
            for (int len = Math.min(7, number.length()); len >= 3; len--) {
                String[] entry = mobiles.get(number.substring(0, len));
                if (entry != null) {
                    if (areaCode == null && !TextUtils.isEmpty(entry[0])) {
                        areaCode = entry[0];
                    }
                    if (operator == null && !TextUtils.isEmpty(entry[1])) {
                        operator = entry[1];
                    }
                }
            }
        }
        String[] area = areaCode == null ? null : areas.get(areaCode);
        String location = "";
        if (area != null) {
            location = !includeRealLocation || area[0].equals(area[1]) ? area[1] : area[0] + area[1];
        }
        if (includeOperator && operator != null) {
            location = location.length() == 0 ? operator : location + " " + operator;
        }
        return location.length() == 0 ? null : location;
    }

    @Override
    public String getPublicLocation(String strNumber) {
        String number = AntiSpamUtil.toStandardNumber(strNumber);
        return TextUtils.isEmpty(number) ? null : publicNumbers.get(number);
    }

    @Override
    public Set<String> getProvinceSet() {
        Set<String> provinces = new LinkedHashSet<String>();
        for (String[] area : areas.values()) {
            provinces.add(area[0]);
        }
        return provinces;
    }

    /**
     * @return 每项为 {区号, 城市}
     */
    @Override
    public List<String[]> getCitiesForProvince(String strProvince) {
        List<String[]> cities = new ArrayList<String[]>();
        for (Map.Entry<String, String[]> e : areas.entrySet()) {
            if (e.getValue()[0].equals(strProvince)) {
                cities.add(new String[]{e.getKey(), e.getValue()[1]});
            }
        }
        return cities;
    }

    @Override
    public String getProviceForCity(String strCityId) {
        String[] area = areas.get(strCityId);
        return area == null ? null : area[0];
    }
}
