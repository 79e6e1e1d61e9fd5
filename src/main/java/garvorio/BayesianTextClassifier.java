/*
 * Classifies an SMS into one category of a naive Bayes model held in memory by a single shared
 * instance. Creating the instance loads the model, either from a downloaded file or from the
 * bundled asset, as binary or as text. Loading fills the category list and a token table whose
 * per-token float arrays follow the order of that list, and sets the flag that classification
 * checks first. To classify, the body and sender are turned into a set of tokens, each known token
 * adds its per-category probability, and the category with the highest sum of base-10 logs wins
 * unless too few tokens matched.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.model.Category;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BayesianTextClassifier implements SmsCategorizer {
    private static final boolean DEBUG = EngineConfig.debugEnabled;
    private static final String TAG = "BayesianTextClassifier";

    private Context appContext;

    private static BayesianTextClassifier instance;

    private List<Category> categories = new ArrayList<Category>();
    /**
     * Maps each vocabulary token to one probability per category, indexed in the same order as the
     * categories list; filled by loadBinary or loadText.
     */
    private TokenFeatureMap<String, float[]> tokenFeatures = new TokenFeatureMap<String, float[]>();
    /**
     * Starts high, and the maximum starts low, so the first loaded token sets both bounds through
     * min and max; segmentWords stops scanning once the position falls below minTokenLength.
     */
    private int minTokenLength = 144;
    private int maxTokenLength = 0;

    private int version;
    private int smoothingWeight = 10;
    private double priorProbability = 0.1;

    /**
     * Becomes true only after a load finishes; while false, classifyText returns UNKNOWN for every
     * message.
     */
    private boolean loaded = false;

    private BayesianTextClassifier(Context context) {
        appContext = context.getApplicationContext();
        loadDatabase();
    }

    /**
     * Lazily creates the instance under the class lock, which also loads the model on the calling
     * thread; later calls ignore the context they pass.
     */
    public static synchronized final BayesianTextClassifier getInstance(Context context) {
        if (instance == null) {
            instance = new BayesianTextClassifier(context);
        }
        return instance;
    }

    @Override
    public Category classify(SmsInMessage message) {
        if (message != null) {
            if (DEBUG) {
                if (message.address != null) {
                    YhdsLog.debug(TAG, "address: " + message.address);
                    // In debug builds only, a sender containing any of these listed numbers
                    // returns a fixed category without scoring the body.
                    if (message.address.contains("10000000001")
                            || message.address.contains("10000000002")
                            || message.address.contains("10000000003")
                            || message.address.contains("10000000004")
                            || message.address.contains("10000000005"))
                    {
                        return new Category("cheat", "诈骗");
                    }
                }
            }
            return classifyText(message.address, message.body);
        } else {
            // A null message is never scored.
            return Category.UNKNOWN;
        }
    }

    /**
     * Prefers a downloaded model under the app's files directory and falls back to the bundled
     * asset when that file is absent or loading it throws. Every exception is caught here, so
     * failures show only in the return value, which is true only when the downloaded file loaded.
     */
    public boolean loadDatabase() {
        long t = System.currentTimeMillis();
        boolean rc = false;
        try {
            File dbFile = new File(appContext.getFilesDir() + "/ye_antispam", "ye_nbc.db");
            if (dbFile.exists()) {
                if (DEBUG) {
                    YhdsLog.debug(TAG, "load nbc db from:" + dbFile.getAbsolutePath());
                }
                try {
                    rc = loadModelStream(new FileInputStream(dbFile));
                } catch (Exception exception) {
                    if (DEBUG) {
                        exception.printStackTrace();
                    }
                    // 下载的数据库不可用时退回到内置数据库
                    loadModelStream(appContext.getAssets().open("nbc.db"));
                }
            } else {
                if (DEBUG) {
                    YhdsLog.debug(TAG, "load nbc db from assets/nbc.db");
                }
                loadModelStream(appContext.getAssets().open("nbc.db"));
            }
            t = System.currentTimeMillis() - t;

            if (DEBUG) {
                YhdsLog.debug(TAG, "nbc init complete," + "time used(ms):" + t);
            }
        } catch (Exception exception) {
            if (DEBUG) {
                exception.printStackTrace();
            }
        } finally {
            IoUtils.closeQuietly((InputStream) null);
        }
        return rc;
    }

    /**
     * Returns UNKNOWN when no model is loaded or the body is empty; otherwise the highest-scoring
     * category, unless it matched too few tokens.
     */
    private Category classifyText(String address, String body) {
        if (loaded && !TextUtils.isEmpty(body)) {
            // 提取文本的特征（数字/网址/关键字等）
            Collection<String> tokens = extractTokens(address, body);
            // 建立评分用的数列
            List<List<TokenFeature>> scoreLists = buildScoreLists(tokens);
            // 计算各特征得分
            double[] scores = sumLogScores(scoreLists);
            // 选出得分最高的分类作为结果
            int maxIndex = argMax(scores);
            // scoreLists has one list per category in the same order, so the winning index selects
            // both the category and its matched features.
            Category category = categories.get(maxIndex);
            List<TokenFeature> max = scoreLists.get(maxIndex);
            // 没有或只找到1个特征的，以未知处理
            if (max.size() < 3) {
                category = Category.UNKNOWN;
            }

            if (BayesianTextClassifier.DEBUG) {
                // 结果及命中特征输出到日志
                Map<String, Object> map = new HashMap<String, Object>();
                List<String> explain = new ArrayList<String>();
                for (TokenFeature f : max) {
                    explain.add(String.format("%s:%f", f.getToken(), f.getProb()));
                }
                map.put("category", category);
                map.put("tokens", tokens);
                map.put("score", scores[maxIndex]);
                map.put("explain", explain);
                YhdsLog.debug(TAG, "body: " + body + "\texplain: " + map.toString());
            }
            return category;
        }
        return Category.UNKNOWN;
    }

    /**
     * 按数字、网址和关键字等提取文本特征。
     */
    private Collection<String> extractTokens(String address, String body) {
        // A set, so a token found both as a keyword and inside an alphanumeric run, or found
        // twice, counts only once in the score.
        Set<String> tokens = new HashSet<String>();

        // The segmented body is stripped of whitespace so that keyword matching in segmentWords
        // runs over one continuous string.
        String compact = Analyzer.getInstance(appContext, 0).segment(body);
        compact = AntiSpamUtil.removeWhitespace(compact);
        if (!TextUtils.isEmpty(address)) {
            // Whitespace is removed from the sender before it is normalized into a standard
            // number.
            address = address.trim().replaceAll("\\s", "");
        }
        String number = AntiSpamUtil.toStandardNumber(address);

        tokens.addAll(segmentWords(compact));
        tokens.addAll(buildFeatures(address, number, compact));
        return tokens;
    }

    /**
     * Builds one list per category, aligned with categories by index; each begins with the
     * category's own prior, then gets one entry for every token the model knows, so all lists end
     * up the same length.
     */
    private List<List<TokenFeature>> buildScoreLists(Collection<String> tokens) {
        List<List<TokenFeature>> scoreLists = new ArrayList<List<TokenFeature>>();
        final int total = categories.size();
        for (int i = 0; i < total; i++) {
            List<TokenFeature> scoreList = new ArrayList<TokenFeature>();
            Category category = categories.get(i);
            scoreList.add(new TokenFeature(category.getDesc(), category, category.getProb()));
            scoreLists.add(scoreList);
        }
        for (String token : tokens) {
            float[] prob = tokenFeatures.get(token);
            // Tokens absent from the vocabulary are skipped for every category, so they move no
            // score.
            if (prob == null) {
                if (DEBUG) {
                    YhdsLog.debug(TAG, "missing token feature: " + token);
                }
                continue;
            }

            for (int i = 0; i < total; i++) {
                Category category = categories.get(i);
                List<TokenFeature> scoreList = scoreLists.get(i);

                double p = prob != null ?
                        prob[i] : smoothedProbability(0, category.getCount(), smoothingWeight,
                                priorProbability);
                scoreList.add(new TokenFeature(token, category, p));
            }
        }

        return scoreLists;
    }

    /**
     * Multiplies each list's probabilities as a sum of base-10 logs, which keeps long messages
     * from underflowing; for example a prior of 0.1 and two tokens at 0.01 give -1 - 2 - 2 = -5.
     */
    private double[] sumLogScores(List<List<TokenFeature>> scoreLists) {
        final int total = scoreLists.size();
        double[] scores = new double[total];
        for (int i = 0; i < total; i++) {
            List<TokenFeature> list = scoreLists.get(i);
            for (TokenFeature f : list) {
                scores[i] += Math.log10(f.getProb());
            }
        }
        return scores;
    }

    /**
     * Only a strictly greater score replaces the maximum, so ties keep the lowest index; null or
     * empty input yields 0.
     */
    private int argMax(double[] scores) {
        if (scores == null || scores.length == 0) {
            return 0;
        }
        int maxIndex = 0;
        double max = scores[0];
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] > max) {
                max = scores[i];
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Tries the binary format first; if that throws IllegalArgumentException, the stream is
     * rewound to the mark and the same bytes are parsed as text. The anonymous FilterInputStream
     * has a no-op close so loadBinary's finally block cannot close the buffered stream that reset
     * still needs. Other IOExceptions reach the caller.
     */
    private boolean loadModelStream(InputStream in) throws IOException {
        BufferedInputStream decryptedIn = null;
        try {
            decryptedIn = new BufferedInputStream(in);
            // The mark lets reset rewind over up to 1 MiB of bytes already read by the binary
            // attempt.
            decryptedIn.mark(1024 * 1024);
            // 先按加密格式处理
            loadBinary(new FilterInputStream(decryptedIn) {
                @Override
                public void close() {
                }
            });
        } catch (IllegalArgumentException exception) {
            if (DEBUG) {
                YhdsLog.debug(TAG, "input stream is not encrypted, read without decrypting");
            }

            // 再按明文格式处理
            decryptedIn.reset();
            try {
                loadText(decryptedIn);
            } catch (IllegalArgumentException ex) {
                if (DEBUG) {
                    YhdsLog.debug(TAG, "bad input file format");
                }
                return false;
            }
        } finally {
            IoUtils.closeQuietly(decryptedIn);
        }
        return true;
    }

    /**
     * Reads a JSON array of objects with id, desc, count and prob, where missing fields take the
     * opt defaults. Returns null for empty input or malformed JSON, so callers check for null
     * before copying.
     */
    private List<Category> parseCategories(String categoryJson) {
        List<Category> categories = null;
        if (!TextUtils.isEmpty(categoryJson)) {
            try {
                JSONArray array = new JSONArray(categoryJson);
                if (array != null) {
                    categories = new ArrayList<Category>();
                    final int num = array.length();
                    for (int i = 0; i < num; i++) {
                        JSONObject object = array.optJSONObject(i);
                        Category category = new Category();
                        category.setId(object.optString("id"));
                        category.setDesc(object.optString("desc"));
                        category.setCount(object.optInt("count"));
                        category.setProb(object.optDouble("prob"));
                        categories.add(category);
                    }
                }
            } catch (JSONException exception) {
                if (DEBUG) {
                    exception.printStackTrace();
                }
            }
        }
        return categories;
    }

    /**
     * Expects, in DataInputStream's big-endian order: an int version, an int length and that many
     * UTF-8 bytes of category JSON, an int token count, an int length and that many UTF-8 bytes of
     * tab-separated tokens, then for each token in turn one float per category. Size and count
     * mismatches throw IllegalArgumentException, which loadModelStream takes to mean the data is
     * not binary.
     */
    public void loadBinary(InputStream in) throws IOException {
        loaded = false;
        DataInputStream binaryIn = null;
        try {
            binaryIn = new DataInputStream(in);
            this.version = binaryIn.readInt();

            // 解析分类信息
            int len = binaryIn.readInt();
            // 检验数据大小
            if (len > 500000 || len < 0) {
                throw new IllegalArgumentException("bad input file format");
            }

            byte[] b = new byte[len];
            // A read that returns fewer bytes than the declared length is treated as a format
            // error.
            if (binaryIn.read(b) != b.length) {
                throw new IllegalArgumentException("bad file format");
            }

            String result = new String(b, "UTF-8");
            categories.clear();
            List<Category> tempCategories = parseCategories(result);
            if (tempCategories != null && !tempCategories.isEmpty()) {
                categories.addAll(tempCategories);
            }

            // 解析特征数据和映射表数据
            int wordCount = binaryIn.readInt(); // token count
            len = binaryIn.readInt();
            if (len < 0 || len > 10 * 1024 * 1024) {
                // 检验数据大小
                throw new IllegalArgumentException("bad input file format");
            }

            b = new byte[len];

            binaryIn.read(b);
            result = new String(b, "UTF-8");
            String[] words = result.split("\t");
            // The header's token count must equal the number of tab-separated tokens; a count of 3
            // matches "a", "b", "c" joined by tabs.
            if (words.length != wordCount) {
                throw new IllegalArgumentException("bad file format");
            }
            tokenFeatures.clear();
            // 词量较大，预先增加Map尺寸，避免重新分配
            tokenFeatures.ensureCapacity(words.length);

            for (String word : words) {
                minTokenLength = Math.min(word.length(), minTokenLength);
                maxTokenLength = Math.max(word.length(), maxTokenLength);
                // The number of floats read per token comes from the categories just parsed, so
                // their count and order decide how the trailing floats are grouped.
                int total = categories.size();
                float[] wordFeatures = new float[total];
                for (int i = 0; i < total; i++) {
                    wordFeatures[i] = binaryIn.readFloat();
                }
                tokenFeatures.put(word, wordFeatures);
            }
            loaded = true;
            if (DEBUG) {
                YhdsLog.debug(TAG, "decode " + tokenFeatures.size() + " words");
            }
        } catch (OutOfMemoryError ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            IoUtils.closeQuietly(binaryIn);
        }
    }

    /**
     * Loads and parses a tab split text format data file.
     */
    public void loadText(InputStream in) {
        // Text format: the first line is the category JSON, and each later line is a token
        // followed by tab-separated probabilities in category order.
        loaded = false;
        BufferedReader binaryIn = null;
        try {
            categories.clear();
            tokenFeatures.clear();

            binaryIn = new BufferedReader(new InputStreamReader(in));
            String line = null;
            String categoryJson = binaryIn.readLine();
            List<Category> tempCategories = parseCategories(categoryJson);
            if (tempCategories != null && !tempCategories.isEmpty()) {
                categories.addAll(tempCategories);
            }
            while ((line = binaryIn.readLine()) != null) {
                String[] results = line.split("\t");
                // 第一个数据项是数字/网址或分词的字符串
                String token = results[0];
                minTokenLength = Math.min(token.length(), minTokenLength);
                maxTokenLength = Math.max(token.length(), maxTokenLength);
                // 其余是按分类顺序排列的概率
                int len = results.length;
                // The array has one slot per field, token included, and values shift down by one,
                // so the last slot stays 0; the line "w", "0.2", "0.3" yields {0.2, 0.3, 0}.
                float[] prob = new float[len];
                for (int i = 1; i < len; i++) {
                    float p = Float.parseFloat(results[i]);
                    prob[i - 1] = p;
                }

                tokenFeatures.put(token, prob);
            }

            loaded = true;
        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            try {
                binaryIn.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Additive smoothing: with t = 0, n = 100, k = 10 and x = 0.1 it gives (0 + 1) / 110, about
     * 0.0091.
     */
    private double smoothedProbability(int t, int n, int k, double x) {
        return (t + k * x) / (n + k);
    }

    /**
     * Scans the compact text from right to left. At each position it first takes any alphanumeric
     * run ending there as one token, then looks for the longest vocabulary entry ending at the
     * current position, trying lengths from maxTokenLength down to 1. A match moves the position
     * to its start; otherwise the position steps back one character. For a four-character
     * non-alphanumeric text whose last two and first two characters are both vocabulary entries,
     * the scan matches at 4, moves to 2, matches again and stops at 0.
     */
    private Collection<String> segmentWords(String compact) {
        List<String> tokens = new ArrayList<String>();
        int i = compact.length();
        while (i >= minTokenLength) {
            if (AntiSpamUtil.isAlphanumeric(compact.charAt(i - 1))) {
                final int end = i;
                // After an alphanumeric run, the position moves to the run's start and the keyword
                // search continues from there.
                i = findWordStart(compact, i - 1);

                tokens.add(compact.substring(i, end));
            }

            // 从最大匹配长度至最小匹配长度，依次匹配关键字
            String currentKeyword = null;
            // No substring ending at i can be longer than i characters.
            int currentLength = Math.min(maxTokenLength, i);
            int start = 0;
            while (currentLength > 0) {
                start = Math.max(0, i - currentLength);
                String keyword = compact.substring(start, i);
                if (tokenFeatures.containsKey(keyword)) {
                    currentKeyword = keyword;
                    break;
                }
                currentLength--;
            }
            if (currentKeyword != null) {
                tokens.add(currentKeyword);
                i = start;
            } else {
                i--;
            }
        }

        return tokens;
    }

    /**
     * Adds exactly one sender feature prefixed with "N:": the normalized number when there is one,
     * else the raw address, else EMPTY. URL features taken from the compact text follow.
     */
    private Collection<String> buildFeatures(String address, String number, String compact) {
        List<String> features = new ArrayList<String>();
        if (!TextUtils.isEmpty(number)) {
            features.add("N:" + number);
        } else {
            features.add("N:" + (TextUtils.isEmpty(address) ? "EMPTY" : address));
        }
        features.addAll(AntiSpamUtil.extractUrlFeatures(compact));
        return features;
    }

    /**
     * Walks left while characters are alphanumeric and returns the index of the run's first
     * character; it returns start + 1 when the character at start is not alphanumeric.
     */
    private int findWordStart(String s, int start) {
        int i = start;
        while (i >= 0 && AntiSpamUtil.isAlphanumeric(s.charAt(i))) {
            i--;
        }
        return i + 1;
    }
}
