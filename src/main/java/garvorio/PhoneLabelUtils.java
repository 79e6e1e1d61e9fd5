/*
 * Maps phone numbers to labels and keeps the table of tag ids to tag names that those labels point
 * at. reload reads the category JSON that refreshCategories saved earlier through
 * saveCategoryJson, or falls back to built-in default tags. It then rewrites report-number names
 * in the database and relabels cached entries so they match the new id-to-name table. resolveLabel
 * checks a local per-number label first and can query the server. It then combines the in-memory
 * cache, the database and the public-label store into one result, which it caches. All state is
 * static and shared by every caller.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.model.AchieveInfo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLabelUtils {
    private static boolean debug = EngineConfig.debugEnabled;

    /**
     * Tag id to tag name. Rebuilt by initDefaultTags or applyTags; in both paths id 0 is put first
     * with the same fixed name.
     */
    private static final HashMap<Integer, String> phoneTags = new HashMap();
    private static final int[] defaultCategoryIds = new int[]{1, 2, 3, 4, 5, 6, 9};
    private static final int[] outboundCategoryIds = new int[]{7, 8};
    /**
     * Ids whose names buildTagList puts, in this order, into the default tag list that
     * saveCategoryIds persists.
     */
    private static final int[] tagOrderIds = new int[]{6, 4, 8, 1};

    /**
     * Stays null until loadUserCode runs.
     */
    private static String userCode = null;
    /**
     * Filled by applyTags with names of tags whose cid is 1 (this list) or 2 (the next), in
     * descending score order; when empty, the getters fall back to default names.
     */
    private static ArrayList<String> primaryTagNames = new ArrayList<String>();
    private static ArrayList<String> secondaryTagNames = new ArrayList<String>();

    /**
     * Set by applyTopCategories from categories with id 1 and 2; stays empty when the saved JSON
     * has neither.
     */
    private static String topCategoryName = "";
    private static String secondCategoryName = "";

    /**
     * Per-number labels, built with 500. May hold placeholder entries with label index -1 for
     * numbers that resolved to nothing, which putLabelCache then never overwrites.
     */
    private static LruMap<String, AchieveInfo.PhoneLabel> labelCache = new LruMap<String, AchieveInfo.PhoneLabel>(500);

    /**
     * Rebuilds the tag table from the saved category JSON, and an empty saved string uses the
     * built-in defaults. Categories and tags are parsed from the same string, so a string with no
     * usable "tags" array also ends in the defaults via setTags.
     */
    public static void reload(Context context) {
        String jsonStr = AntispamSettings.getInstance(context).getLocalPhoneLabel();
        if (debug) {
            YhdsLog.debug("PhoneLabelUtils", "reloadPhoneLabelList === " + jsonStr);
        }

        if (TextUtils.isEmpty(jsonStr)) {
            initDefaultTags(context);
        } else {
            ArrayList<PhoneCategory> categories = parseCategories(jsonStr);
            ArrayList<PhoneTag> tags = parseTags(jsonStr);
            setTags(context, tags);
            applyTopCategories(categories);
        }

        // Runs only after the tag table is rebuilt, because both steps look names up by id through
        // getTagName; running them earlier would write names from the previous table.
        refreshLabelCache(context);
        applyCachedLabels();
    }

    public static ArrayList<String> getPrimaryTagNames() {
        // Returns the stored list itself, not a copy; when no parsed tag had cid 1, it returns a
        // new list of the names for ids 8 then 7.
        return !primaryTagNames.isEmpty() ? primaryTagNames : getDefaultOutboundTagNames();
    }

    public static ArrayList<String> getSecondaryTagNames() {
        // Falls back to a new list of seven default names when no parsed tag had cid 2.
        return !secondaryTagNames.isEmpty() ? secondaryTagNames : getDefaultTagNames();
    }

    public static String getDefaultTag() {
        // Null until a reload or initDefaultTags has filled id 0.
        return phoneTags.get(Integer.valueOf(0));
    }

    public static String getTagName(int id) {
        return phoneTags.get(Integer.valueOf(id));
    }

    /**
     * Linear scan of the table. It returns the first id whose name matches, in the map's iteration
     * order, or -1 when none does; when two ids share a name, that order decides which one is
     * returned.
     */
    public static int getTagId(String name) {
        if (debug) {
            YhdsLog.debug("PhoneLabelUtils", "phoneTags.get(i): label " + name + "phoneTags: ");
        }

        for (Integer id : phoneTags.keySet()) {
            if (TextUtils.equals(phoneTags.get(id), name)) {
                if (debug) {
                    YhdsLog.debug("PhoneLabelUtils", "id: " + id + " phoneTags.get(id): " + phoneTags.get(id));
                }
                return id;
            }
        }
        if (debug) {
            YhdsLog.debug("PhoneLabelUtils", "index: " + -1);
        }
        return -1;
    }

    /**
     * Wraps a user-set label from NumberLabelStore in a PhoneLabel, with its tag id looked up by
     * name (-1 when the name is not in the table). Returns null when the number has no local
     * label.
     */
    public static AchieveInfo.PhoneLabel buildLocalLabel(String number) {
        AchieveInfo.PhoneLabel label = null;
        String localLabel = NumberLabelStore.getLabel(number);

        if (!TextUtils.isEmpty(localLabel)) {
            int index = getTagId(localLabel);
            label = new AchieveInfo.PhoneLabel(number, localLabel, 0, index, true);
        }
        return label;
    }

    public static AchieveInfo.PhoneLabel getLabel(Context context, String number) {
        return resolveLabel(context, number, false);
    }

    public static AchieveInfo.PhoneLabel getLabelFromServer(Context context, String number) {
        return resolveLabel(context, number, true);
    }

    /**
     * Null when no label resolves for the number.
     */
    public static String getLabelName(Context context, String number) {
        AchieveInfo.PhoneLabel label = resolveLabel(context, number, false);

        return label != null ? label.getLabel() : null;
    }

    /**
     * Precedence: an empty number gives null, and a local user label wins outright. When
     * fetchFromServer is true, a server answer is persisted and cached before the lookups below,
     * so those lookups see it.
     */
    private static AchieveInfo.PhoneLabel resolveLabel(Context context, String number, boolean fetchFromServer) {
        AchieveInfo.PhoneLabel result = null;
        if (TextUtils.isEmpty(number)) {
            return result;
        }

        AchieveInfo.PhoneLabel labelModel = buildLocalLabel(number);
        if (labelModel != null) {
            return labelModel;
        }
        // With the merge setting on, numbers without a local label get null, and server, cache and
        // database are all skipped.
        if (AntispamSettings.getInstance(context).isReportPhoneLabelMerge()) {
            return result;
        }
        if (fetchFromServer) {
            AchieveInfo.PhoneLabel serverModel = queryLabelFromServer(context, number);
            if (serverModel != null) {
                int type = serverModel.getType();

                AntiSpamDatabase.getInstance(context).updateStrangerCallLog(serverModel.getCompanyName(),
                        AntiSpamUtil.normalizeNumber(serverModel.getNumber()), type);

                PhoneLabelStore.put(AchieveInfo.PhoneLabelPublicModel.create(number,
                        serverModel.getCompanyName(), type));

                // storeLabel prefers the company name, so a number with both values gets only a
                // public-label row.
                if ((!TextUtils.isEmpty(serverModel.getCompanyName()))
                        || (!TextUtils.isEmpty(serverModel.getLabel()))) {
                    storeLabel(context, serverModel, type);
                }
                // Put directly rather than through putLabelCache, so a fresh server answer
                // replaces any older entry, including a -1 placeholder.
                labelCache.put(number, serverModel);

                // Deletes database rows for whichever field the server left empty, so the database
                // lookup below cannot return a value the server no longer gives.
                if (TextUtils.isEmpty(serverModel.getCompanyName())) {
                    AntiSpamDatabase.getInstance(context).deletePublicLabel(number);
                }
                if (TextUtils.isEmpty(serverModel.getLabel())) {
                    AntiSpamDatabase.getInstance(context).deletePhoneLabel(number);
                }
            }
        }
        // Cache first, database second. A cached -1 placeholder is non-null, so it counts as a hit
        // and the database is not read.
        result = getCachedLabel(number);
        if (result == null) {
            result = AntiSpamDatabase.getInstance(context).getPhoneLabel(number);
        }

        // A company name from the public store overrides the result's company name and type, or
        // creates a label with empty text when nothing else was found.
        AchieveInfo.PhoneLabelPublicModel publicModel = PhoneLabelStore.get(number);
        String companyNameFromPublic = publicModel != null ? publicModel.getName() : null;
        if (!TextUtils.isEmpty(companyNameFromPublic)) {
            if (result != null) {
                result.setCompanyName(companyNameFromPublic);
            } else {
                result = new AchieveInfo.PhoneLabel(number, "", 0, 0, companyNameFromPublic);
            }
            result.setType(publicModel.getType());
        }
        // Stores only when the number has no cache entry yet; a null result is stored as a
        // placeholder.
        putLabelCache(number, result);

        return result;
    }

    /**
     * Does nothing when offline; otherwise fetches the category list on the calling thread, since
     * the HTTP request is synchronous, and saves it for the next reload.
     */
    public static void refreshCategories(Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        if (debug) {
            YhdsLog.info("PhoneLabelUtils", "query phonelabel category from server");
        }
        HttpParams httpParams = createHttpParams();
        new DefaultHttpClient(httpParams);
        requestCategoryList(context);
    }

    /**
     * Returns null when offline or when AntiSpamUtil.getNetworkType reports anything but 1 or 3.
     * The URL-encoded number is sent and also passed to PhoneLabel.create with the response, which
     * is null when the request or the parse failed.
     */
    public static AchieveInfo.PhoneLabel queryLabelFromServer(Context context, String number) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return null;
        }
        int networkType = AntiSpamUtil.getNetworkType(context);
        if (networkType != 3 && networkType != 1) {
            return null;
        }
        if (debug) {
            YhdsLog.info("PhoneLabelUtils", "query phonelabel from server");
        }
        HttpParams httpParams = createHttpParams();
        new DefaultHttpClient(httpParams);

        String safeNumber = AntiSpamUtil.urlEncode(number);
        JSONObject response = requestLabelJson(context, safeNumber);

        return AchieveInfo.PhoneLabel.create(response, safeNumber);
    }

    /**
     * Batch lookup, tried only when the list is non-empty, the device is online and the network
     * type is 1; otherwise it returns null. Example: ["a", "b"] is sent as "a,b", and
     * buildLabelRequest splits that back into the array ["a","b"].
     */
    public static HashMap<String, AchieveInfo.PhoneLabel> matchLabelsFromServer(Context context, List<String> numbers) {
        if ((numbers != null) && (!numbers.isEmpty()) && NetworkUtils.isNetworkAvailable(context)
                && (AntiSpamUtil.getNetworkType(context) == 1)) {
            if (debug) {
                YhdsLog.debug("PhoneLabelUtils", "start matcher server phone label");
            }
            JSONObject response = requestLabelJson(context, TextUtils.join(",", numbers.toArray()));

            return AchieveInfo.PhoneLabel.create(response, numbers);
        }
        return null;
    }

    /**
     * GETs the URL built for AntispamConstants.tertiaryHelperName, and an IOException while
     * building it returns quietly. Only an HTTP 200 body is parsed. Only a body whose header
     * status is 200 and whose "response" is non-empty reaches saveCategoryJson, so any failure
     * keeps the JSON saved before.
     */
    private static void requestCategoryList(Context context) {
        DefaultHttpClient httpClient = new DefaultHttpClient(createHttpParams());
        String queryUrl;
        try {
            queryUrl = HttpClient.buildUrl(context, AntispamConstants.tertiaryHelperName);
        } catch (IOException e) {
            if (debug) {
                YhdsLog.warnWithException("PhoneLabelUtils", "failed to append url", e);
            }
            return;
        }
        if (debug) {
            YhdsLog.debug("PhoneLabelUtils", "requestPhoneLabelCategoryResult  url: " + queryUrl);
        }
        HttpGet getMethod = new HttpGet(queryUrl);
        try {
            HttpResponse response = httpClient.execute(getMethod);

            int statusCode = response.getStatusLine().getStatusCode();
            if (debug) {
                YhdsLog.info("PhoneLabelUtils", "requestPhoneLabelCategoryResult responseCode:" + statusCode);
            }
            if (statusCode == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (debug) {
                    YhdsLog.info("PhoneLabelUtils", "requestPhoneLabelCategoryResult result:" + strResult);
                }
                JSONObject data = parseLabelResponse(strResult);

                saveCategoryJson(context, data);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            // Every exception is swallowed here; timeouts are still logged when debug is off.
            if ((e instanceof SocketTimeoutException) || (e instanceof ConnectTimeoutException)) {
                YhdsLog.info("PhoneLabelUtils", "connection timeout");
            }
        }
    }

    private static void saveCategoryJson(Context context, JSONObject data) {
        // A null object leaves the saved string unchanged.
        if (data != null) {
            String jsonStr = data.toString();
            AntispamSettings.getInstance(context).setLocalPhoneLabel(jsonStr);
        }
    }

    /**
     * Returns null for an empty number. An exception while building or posting leaves data null,
     * and parseLabelResponse then returns null.
     */
    private static JSONObject requestLabelJson(Context context, String number) {
        JSONObject response = null;
        if (!TextUtils.isEmpty(number)) {
            String data = null;
            try {
                JSONObject dataJson = buildLabelRequest(context, number);

                data = postLabelRequest(context, dataJson);
                if (debug) {
                    YhdsLog.debug("PhoneLabelUtils", "requestPhoneLabelResult response: " + data);
                }
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
            response = parseLabelResponse(data);
        }
        return response;
    }

    /**
     * Encrypts the request JSON with the current time in milliseconds, wraps the result as
     * {createTime, msg}, signs the serialized wrapper and posts it. The returned string is what
     * requestLabelJson parses, and it is null on any exception.
     */
    private static String postLabelRequest(Context context, JSONObject json) {
        if (debug) {
            YhdsLog.debug("PhoneLabelUtils", "requestPhoneLabel dataJson: " + json);
        }
        String url = null;
        try {
            // The same createTime value goes into encrypt and into the posted body.
            long createTime = System.currentTimeMillis();
            String postMsg = json.toString();
            String encryptedData = DxbbReporter.encrypt(postMsg, createTime);

            JSONObject postBody = new JSONObject();
            postBody.put("createTime", createTime);
            postBody.put("msg", encryptedData);

            String payload = postBody.toString();
            // The checksum is computed over the same payload string that is posted.
            String signature = DxbbReporter.buildChecksum(payload);

            url = HttpClient.postRequest(context, AntispamConstants.secondaryHelperName, payload, signature);
        } catch (Exception e) {
            if (debug) {
                YhdsLog.warnWithException("PhoneLabelUtils", "requestPhoneLabel failed", e);
            }
        }
        return url;
    }

    /**
     * Request shape is {iccid, cell:{mcc, mnc, lac, id}, phones:[...]}. A JSONException returns
     * whatever was put before the failure, and null iccid, mcc or mnc values leave those keys out,
     * since JSONObject.put with null removes the key.
     */
    private static JSONObject buildLabelRequest(Context context, String number) {
        JSONObject request = new JSONObject();
        try {
            CellInfo cellInfo = AntiSpamUtil.buildCellInfo(context, AntiSpamUtil.getCellLocation(context));

            request.put("iccid", cellInfo.iccid);

            JSONObject cellObj = new JSONObject();
            cellObj.put("mcc", cellInfo.mcc);
            cellObj.put("mnc", cellInfo.mnc);
            cellObj.put("lac", cellInfo.lac);
            cellObj.put("id", cellInfo.cellId);
            request.put("cell", cellObj);

            JSONArray phoneArray = new JSONArray();
            // A comma-separated input becomes separate array entries; a single number gives a
            // one-element array.
            String[] split = number.split(",");
            for (String phone : split) {
                phoneArray.put(phone);
            }
            request.put("phones", phoneArray);
        } catch (JSONException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return request;
    }

    /**
     * Writes at most one row: a public-label row when the company name is non-empty, otherwise a
     * phone-label row when the label is non-empty.
     */
    private static void storeLabel(Context context, AchieveInfo.PhoneLabel labelModel, int type) {
        String companyName = labelModel.getCompanyName();
        String label = labelModel.getLabel();
        if (!TextUtils.isEmpty(companyName)) {
            String n = labelModel.getNumber();

            AntiSpamDatabase.getInstance(context).insertPublicLabel(AchieveInfo.PhoneLabelPublicModel.create(n,
                    companyName, type));
        } else if (!TextUtils.isEmpty(label)) {
            AntiSpamDatabase.getInstance(context).insertPhoneLabel(labelModel);
        }
    }

    /**
     * 2000 ms connect and read timeouts and an 8192-byte socket buffer, used by the clients
     * created in this class.
     */
    private static final HttpParams createHttpParams() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
        HttpConnectionParams.setSoTimeout(httpParams, 2000);

        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        return httpParams;
    }

    /**
     * Returns "response" as an object only when responseHeader.status is 200 and "response" is
     * non-empty. Empty input, malformed JSON, other statuses, or a "response" that is not an
     * object all give null.
     */
    private static JSONObject parseLabelResponse(String response) {
        JSONObject root = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject parsed = new JSONObject(response);
                if (parsed.has("responseHeader")
                        && (parsed.optJSONObject("responseHeader").getInt("status") == 200)
                        && (!TextUtils.isEmpty(parsed.optString("response")))) {
                    root = parsed.optJSONObject("response");
                }
            } catch (JSONException e) {
                if (debug) {
                    e.printStackTrace();
                }

            }
        }
        return root;
    }

    /**
     * The first write wins, so an existing entry is never replaced here. A null label is stored as
     * a placeholder with empty text and label index -1, so later lookups for the number hit the
     * cache instead of the database.
     */
    public static void putLabelCache(String number, AchieveInfo.PhoneLabel label) {
        if (labelCache.get(number) == null) {
            if (label != null) {
                labelCache.put(number, label);
            } else {
                labelCache.put(number, new AchieveInfo.PhoneLabel(number, "", 0, -1, false));
            }
        }
    }

    /**
     * Rewrites each cached label's text from its label index through the current tag table. A
     * placeholder with index -1 gets null unless some tag uses id -1.
     */
    public static void applyCachedLabels() {
        Set<Map.Entry<String, AchieveInfo.PhoneLabel>> entries = labelCache.getMap().entrySet();
        if (!entries.isEmpty()) {
            for (Map.Entry<String, AchieveInfo.PhoneLabel> entry : entries) {
                AchieveInfo.PhoneLabel value = entry.getValue();
                if (value != null) {
                    value.setLabel(getTagName(value.getLabelIndex()));
                }
            }
        }
    }

    public static AchieveInfo.PhoneLabel getCachedLabel(String number) {
        return labelCache.get(number);
    }

    public static void clearLabelCache() {
        labelCache.clear();
    }

    /**
     * Copies the report phone-label mapping from settings into userCode, which getUserCode then
     * returns.
     */
    public static void loadUserCode(Context context) {
        String userCodeStr = AntispamSettings.getInstance(context).getReportPhoneLabelMapping();
        userCode = userCodeStr;
    }

    public static String getUserCode() {
        return userCode;
    }

    /**
     * Puts fixed names for ids 0 through 10 without clearing the table or the primary and
     * secondary lists first, so entries from an earlier applyTags can remain. It then saves ids 6,
     * 4, 8 and 1 as the default report categories.
     */
    private static void initDefaultTags(Context context) {
        phoneTags.put(Integer.valueOf(0), "响铃一声");
        phoneTags.put(1, "诈骗");
        phoneTags.put(2, "保险");
        phoneTags.put(3, "金融");
        phoneTags.put(4, "中介");
        phoneTags.put(5, "猎头");
        phoneTags.put(6, "广告");
        phoneTags.put(7, "外卖");
        phoneTags.put(8, "快递");
        phoneTags.put(9, "骚扰");
        phoneTags.put(10, "骚扰");

        ArrayList<PhoneTag> tags = buildTagList();
        saveCategoryIds(context, tags);
    }

    /**
     * Reads names from the current table, so it must run after the table is filled; an id missing
     * from the table gets a null name.
     */
    private static ArrayList<PhoneTag> buildTagList() {
        ArrayList<PhoneTag> tags = new ArrayList();
        for (int i = 0; i < tagOrderIds.length; i++) {
            PhoneTag tag = new PhoneTag();
            tag.id = tagOrderIds[i];
            tag.name = getTagName(tagOrderIds[i]);
            tags.add(i, tag);
        }
        return tags;
    }

    private static ArrayList<String> getDefaultTagNames() {
        // Ids 6, 4, 1, 3, 2, 5 and 10 in that order; ids missing from the table add null entries.
        ArrayList<String> tagNames = new ArrayList();
        tagNames.add(phoneTags.get(Integer.valueOf(6)));
        tagNames.add(phoneTags.get(Integer.valueOf(4)));
        tagNames.add(phoneTags.get(Integer.valueOf(1)));
        tagNames.add(phoneTags.get(Integer.valueOf(3)));
        tagNames.add(phoneTags.get(Integer.valueOf(2)));
        tagNames.add(phoneTags.get(Integer.valueOf(5)));
        tagNames.add(phoneTags.get(Integer.valueOf(10)));
        return tagNames;
    }

    private static ArrayList<String> getDefaultOutboundTagNames() {
        ArrayList<String> tagNames = new ArrayList();
        tagNames.add(phoneTags.get(Integer.valueOf(8)));
        tagNames.add(phoneTags.get(Integer.valueOf(7)));
        return tagNames;
    }

    /**
     * Missing fields default through optInt and optString to 0 and an empty string. Malformed JSON
     * or no "tags" key gives an empty list, which setTags treats as a cue to use the defaults.
     */
    private static ArrayList<PhoneTag> parseTags(String jsonStr) {
        ArrayList<PhoneTag> tags = new ArrayList();
        try {
            JSONObject root = new JSONObject(jsonStr);
            if ((root != null) && (root.has("tags"))) {
                JSONArray array = root.optJSONArray("tags");
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = array.optJSONObject(i);
                    PhoneTag tag = new PhoneTag();
                    tag.id = obj.optInt("id");
                    tag.cid = obj.optInt("cid");
                    tag.name = obj.optString("name");
                    tag.score = obj.optInt("score");
                    tags.add(tag);
                }
            }
        } catch (JSONException e) {
            if (debug) {
                e.printStackTrace();
            }

        }
        return tags;
    }

    /**
     * Same parsing rules as parseTags, on the "categories" array; failures give an empty list.
     */
    private static ArrayList<PhoneCategory> parseCategories(String jsonStr) {
        ArrayList<PhoneCategory> categories = new ArrayList();
        try {
            JSONObject root = new JSONObject(jsonStr);
            if ((root != null) && (root.has("categories"))) {
                JSONArray array = root.optJSONArray("categories");
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = array.optJSONObject(i);
                    PhoneCategory category = new PhoneCategory();

                    category.id = obj.optInt("id");
                    category.name = obj.optString("name");
                    category.score = obj.optInt("score");
                    categories.add(category);
                }
            }
        } catch (JSONException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    /**
     * A later entry with the same id overwrites an earlier one, and names are not reset when those
     * ids are absent.
     */
    private static void applyTopCategories(ArrayList<PhoneCategory> categories) {
        if (!categories.isEmpty()) {
            for (PhoneCategory category : categories) {
                if (category.id == 1) {
                    topCategoryName = category.name;
                } else if (category.id == 2) {
                    secondCategoryName = category.name;
                }
            }
        }
    }

    private static void setTags(Context context, ArrayList<PhoneTag> tags) {
        if (tags.isEmpty()) {
            initDefaultTags(context);
        } else {
            applyTags(context, tags);
        }
    }

    /**
     * Clears all three collections, sorts tags by descending score and saves the first four ids.
     * It then sorts names into the primary list (cid 1) or the secondary list (cid 2), ignores any
     * other cid, and rebuilds the id table. Example: scores 5, 9, 7 sort to 9, 7, 5, so the
     * score-9 tag's id is saved first.
     */
    private static void applyTags(Context context, ArrayList<PhoneTag> tags) {
        primaryTagNames.clear();
        secondaryTagNames.clear();
        phoneTags.clear();

        Collections.sort(tags, new PhoneTag.ScoreComparator());
        saveCategoryIds(context, tags);
        for (PhoneTag phoneTag : tags) {
            if (phoneTag.cid == 1) {
                primaryTagNames.add(phoneTag.name);
            } else if (phoneTag.cid == 2) {
                secondaryTagNames.add(phoneTag.name);
            }
        }
        // Put before the loop, so a server tag with id 0 replaces the fixed name; for duplicate
        // ids, the last tag in score order wins.
        phoneTags.put(Integer.valueOf(0), "响铃一声");
        for (PhoneTag tag : tags) {
            phoneTags.put(Integer.valueOf(tag.id), tag.name);
        }
    }

    // Persists the ids of at most the first four tags as the default report categories.
    private static void saveCategoryIds(Context context, ArrayList<PhoneTag> tags) {
        try {
            int size = tags.size();
            // Example: 2 tags save 2 ids, 7 tags save 4; an empty list returns and leaves the
            // setting untouched.
            int max = size >= 4 ? 4 : size;
            if (max <= 0) {
                return;
            }
            JSONArray ids = new JSONArray();
            for (int i = 0; i < max; i++) {
                JSONObject item = new JSONObject();
                item.put("id", tags.get(i).id);
                ids.put(item);
            }
            if (debug) {
                YhdsLog.debug("PhoneLabelUtils", "categories: " + ids.toString());
            }
            AntispamSettings.getInstance(null).setDefaultShowReportPhoneLabel(ids.toString());
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites each report-number row in the database, using the record's count as a tag id and
     * writing that id's current name back under the record's key.
     */
    private static void refreshLabelCache(Context context) {
        AntiSpamDatabase helper = AntiSpamDatabase.getInstance(context);

        for (SmsModels.CategoryRecord record : helper.getReportNumbers(null)) {
            helper.updateReportNumber(record.getKey(), getTagName(record.getCount()));
        }
    }

    /**
     * One tag entry from the saved JSON: its id, name, cid group (1 or 2 are used by applyTags)
     * and sort score.
     */
    static class PhoneTag {
        int id;
        String name;
        int cid;
        int score;

        private PhoneTag() {
        }

        /**
         * Higher scores come first, and equal scores compare as 0; Collections.sort is stable, so
         * ties keep their JSON order.
         */
        static class ScoreComparator
                implements Comparator {
            private ScoreComparator() {
            }

            public int compare(Object o1, Object o2) {
                return compareByScore((PhoneLabelUtils.PhoneTag) o1, (PhoneLabelUtils.PhoneTag) o2);
            }

            public int compareByScore(PhoneLabelUtils.PhoneTag o1, PhoneLabelUtils.PhoneTag o2) {
                // Example: scores 3 and 8 give 1, so the score-8 tag sorts ahead.
                return o1.score > o2.score ? -1 : o1.score < o2.score ? 1 : 0;
            }
        }
    }

    /**
     * Category entry from the saved JSON; applyTopCategories reads only its id and name.
     */
    static class PhoneCategory {
        int id;
        String name;
        int score;

        private PhoneCategory() {
        }
    }
}
