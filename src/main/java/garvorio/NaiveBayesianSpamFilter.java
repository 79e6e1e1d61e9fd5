/*
 * Scores an SMS body against a keyword model and maps the score to spam type 1, 2 or 3 using two
 * cut-offs. One shared instance loads the model when it is created. It reads a file in internal
 * storage when present and otherwise the bundled asset, trying a decoded read before a plain one.
 * The model supplies the cut-offs, keyword length bounds and per-keyword probabilities. Scoring
 * segments the lowercased body, extracts keywords by greedy longest match plus sender and URL
 * features, looks up their probabilities and combines them into a value in [0,1].
 */
package garvorio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.daldato.optimizer.engine.antispam.AntiSpamUtils;
import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * 基于朴素贝叶斯算法的文本反垃圾拦截器
 */
@SuppressLint("NewApi")
public class NaiveBayesianSpamFilter implements SpamFilter {

	private static boolean debug = EngineConfig.debugEnabled;

	private static final String TAG = "NaiveBayesianTextSpamFilter";

	/**
	 * 保存文本内容判断的关键字集合的硬盘文件名
	 */
	private final static String YE_MODEL_DB_FILE = "ye_model.db";

	private Context context;

	/**
	 * 模型版本
	 */
	private int version;

	/**
	 * 关键字的最小和最大长度
	 */
	private int minKeywordLength = 0xffff / 455;
	/**
	 * Both bounds change only through Math.min and Math.max while loading, so they span every
	 * model loaded into this instance. extractKeywords stops when fewer than minKeywordLength
	 * characters remain and never tries a match longer than maxKeywordLength.
	 */
	private int maxKeywordLength = 0;

	/**
	 * 判断一个短信是否是垃圾短信的截断概率区间
	 */
	private double spamCutOff = 0.91;
	private double hamCutOff = 0.66;

	static class DoubleParts {
		public int exponent = 0;
		public double mantissa = 0;

		private DoubleParts() {
		}
	}

	//Probability of spam(a sms containing the keyword in YE_MODEL_DB_FILE is spam)
	private TokenFeatureMap<String, Float> keywordProbabilities = new TokenFeatureMap<String, Float>();

	
	/**
	 * With the default cut-offs, two known keywords at 0.9 each score about 0.96, giving type 1.
	 * Fewer than two known features score 0.5, which is at or below 0.66, giving type 3.
	 */
	@Override
	public SpamSmsInfo classify(String address, String body) {
        //用NaiveBayesian判断短信内容是否是垃圾短信的概率
		double prob = calcSpamProbability(address, body);
		int spamType;
		//categorize by cut off
		if (prob >= spamCutOff) {
			spamType = 1;
		} else if (prob <= hamCutOff) {
			spamType = 3;
		} else {
			spamType = 2;
		}
		// In debug builds, an address containing any listed number is forced to type 1 whatever
		// the score.
		if (debug && address != null
				&& (address.contains("12300000001")
						|| address.contains("12300000002")
						|| address.contains("12300000003")
						|| address.contains("12300000004")
						|| address.contains("12300000005")
						|| address.contains("12300000006") || address
							.contains("12300000007"))) {
			spamType = 1;
		}

		return new SpamSmsInfo(spamType, 52);
	}

	//The singleton of NaiveBayesianSpamFilter
	private static NaiveBayesianSpamFilter instance;

	//get the singleton of NaiveBayesianSpamFilter
	public static final synchronized NaiveBayesianSpamFilter getInstance(
			Context c) {
		if (instance == null) {
			instance = new NaiveBayesianSpamFilter(c);
		}
		return instance;
	}

	//hidden default constructor
	private NaiveBayesianSpamFilter(Context ctx) {
		// Load failures are swallowed here, so they never escape the constructor.
		this.context = ctx.getApplicationContext();
		try {
			init();
		} catch (Exception exp) {
			if (debug)
				Log.d(TAG, exp.toString(), exp);
		}
	}

	/**
	 * 初始化，即装载预先训练好的关键字数据文件进行索引
	 */
	private void init() {
		//载入文本关键字
		loadModel();
	}

	/**
	 * 加载本地硬盘已部署下来的关键字文件，如果未存在，则从apk中读取
	 */
	public boolean loadModel() {
		// Returns true only when the file under files/ye_antispam loaded. If reading it throws,
		// assets/model.db is loaded instead and the result is false; an error from the asset is
		// caught below and also gives false.
		boolean isLocalFile = false;
		try {

			long s = System.currentTimeMillis();
			File kwDbFile = new File(context.getFilesDir() + "/ye_antispam",
					YE_MODEL_DB_FILE);
			if (kwDbFile.exists()) {
				//if the model file exists in internal storage directory
				if (debug) {
					Log.d(TAG,
							"load kw db from:" + kwDbFile.getAbsolutePath());
				}
				try {
					isLocalFile = loadFromStream(new FileInputStream(kwDbFile));
				} catch (Exception e) {
					if (debug)
						Log.d(TAG, e.toString(), e);
					loadFromStream(context.getAssets().open("model.db"));
					isLocalFile = false;
					//reload from assets, if the model in assets is available, read from assets
				}

			} else {
				//if the model file doesnot exist in internal storage directory
				if (debug) {
					Log.d(TAG, "load kw db from assets/model.db");
				}
				loadFromStream(context.getAssets().open("model.db"));
				isLocalFile = false;
			}

			long e = System.currentTimeMillis();
			if (debug) {
				Log.d(TAG, "kw init complete,time used(ms):" + (e - s));
			}
		} catch (Exception exp) {
			if (debug) {
				Log.w(TAG, exp.toString(), exp);
			}
		}
		return isLocalFile;
	}

	/**
	 * 从输入流设置需要过滤的关键字
	 *
	 * @param in
	 * @throws IOException
	 */
	private boolean loadFromStream(final InputStream in) throws IOException {
		// Tries the stream decoded through XorInputStream first. An IllegalArgumentException
		// rewinds to the mark and rereads the stream as plain bytes, which needs the first attempt
		// to have consumed no more than the 1 MB mark limit. Returns false only when the plain
		// read is rejected too.
		BufferedInputStream bsIn = null;

		try {
			bsIn = new BufferedInputStream(in);
			bsIn.mark(1024 * 1024); //mark 1MB
			InputStream decryptedInputStream = null;
			try {
				//try to read the input stream as encrypted
				decryptedInputStream = new XorInputStream(
						new FilterInputStream(bsIn) {
							// close is a no-op so that readModel closing its DataInputStream does
							// not close bsIn, which the reset still needs.
							@Override
							public void close() {
								//keep bsIn open so it can be reset
							}
						}, XorInputStream.encodedPayload);
				readModel(decryptedInputStream);
			} catch (IllegalArgumentException e) {
				//if reading the decrypted stream fails,
				//treat the input stream as unencrypted
				bsIn.reset();
				if (debug) {
					YhdsLog.debug(TAG,
							"input stream is not encrypted, read without decrypting");
				}
				try {
					readModel(bsIn);
				} catch (IllegalArgumentException e2) {
					if (debug) {
						YhdsLog.debug(TAG, "bad input file format");
					}
					return false;
				}
			}
		} finally {
			IoUtils.closeQuietly(bsIn);
		}
		return true;
	}

	/**
	 * 把输入流以模型的方式读取下来，并存到这个过滤器实例的字段当中。
	 *
	 * @param in 输入流
	 * @throws IOException
	 */
	private void readModel(final InputStream in) throws IOException {
		// Expected layout: int version, float hamCutOff, float spamCutOff, int keyword count (0 to
		// 500000), int byte length (0 to 10 MB), that many UTF-8 bytes of tab-separated keywords,
		// then one float per keyword in the same order. A mismatched split throws
		// IllegalArgumentException.
		DataInputStream dis = null;
		byte[] kwbuf;
		try {
			dis = new DataInputStream(in);

			int version = dis.readInt();
			hamCutOff = dis.readFloat();
			spamCutOff = dis.readFloat();

			int size = dis.readInt();
			if (size > 500 * 1000 || size < 0) {
				throw new IllegalArgumentException("bad input file format");
			}
			int len = dis.readInt();
			kwbuf = new byte[len];
			if (len < 0 || len > 10 * 1024 * 1024) {
				// 10MB
				throw new IllegalArgumentException("bad input file format");
			}
			int readed = dis.read(kwbuf);
			if (debug) {
				YhdsLog.debug(TAG, "readed: " + readed + " expected: " + len);
			}
			String payloadStr = new String(kwbuf, "UTF-8");
			String[] values = payloadStr.split("\t");
			if (values.length != size) {
				throw new IllegalArgumentException("bad input file format");
			}

			this.version = version;
			// Keyed by hashCode, so the live map is filled in hash order, and two keywords with
			// equal hashes keep only the later one, while both floats are still read in step.
			NavigableMap<Integer, Pair<String, Float>> newKwProbMap = new TreeMap<Integer, Pair<String, Float>>();
			for (String keyword : values) {
				float v = dis.readFloat();
				minKeywordLength = Math.min(keyword.length(),
						minKeywordLength);
				maxKeywordLength = Math.max(keyword.length(),
						maxKeywordLength);
				newKwProbMap.put(keyword.hashCode(),
						new Pair<String, Float>(keyword, v));
			}
			// Reached only after every keyword and float has been read, so a stream that fails
			// earlier leaves the previous keywords in use.
			keywordProbabilities.clear();
			keywordProbabilities.ensureCapacity(values.length);
			for (Entry<Integer, Pair<String, Float>> kvpair : newKwProbMap
					.entrySet()) {
				Pair<String, Float> p = kvpair.getValue();
				keywordProbabilities.put(p.first, p.second);
			}
			newKwProbMap.clear();
			if (debug) {
				YhdsLog.debug(TAG, "decoded " + keywordProbabilities.size()
						+ " kw");
			}
		} catch (OutOfMemoryError e) {
			if (debug) {
				e.printStackTrace();
			}
		} finally {
			IoUtils.closeQuietly(dis);
		}

	}

	/**
	 * 计算短信内容是垃圾内容的概率，返回的值用于和阀值比较
	 *
	 * @param address
	 * @param content
	 * @return double [0,1]
	 */
	@SuppressLint("DefaultLocale")
	private double calcSpamProbability(String address, String content) {
		double prob = 0.5;
		if (TextUtils.isEmpty(content)) {
			//note: should discard empty sms
			return prob;
		}
		String strippedAddress = AntiSpamUtils.stripPrefix(address);
		content = content.toLowerCase();
		Set<String> features = extractFeatures(address, strippedAddress, content);
		Map<String, Float> relativeKeywordProbs = lookupProbabilities(features);
		prob = combineProbabilities(relativeKeywordProbs);
		if (debug) {

			Map<String, Object> mmap = new LinkedHashMap<String, Object>();
			mmap.putAll(relativeKeywordProbs);
			Object v = prob;
			mmap.put("p", v);
			YhdsLog.info(TAG, "body: " + content + "\t" + "explain: "
					+ mmap.toString() + "\t" + "cutOff[spamCutOff: "
					+ spamCutOff + " hamCutOff: " + hamCutOff + "]");
		}
		return prob;
	}

	/**
	 * Segments the lowercased body with Analyzer and removes whitespace. It then collects keyword
	 * tokens, followed by the sender and URL features, into an ordered set, so a repeated token
	 * counts once.
	 */
	private Set<String> extractFeatures(String address, String strippedAddress, String content) {
		Set<String> features = new LinkedHashSet<String>();
		//Note: we need to segment the content of the message
		//to extract key words from the sms.
		Analyzer analyzer = Analyzer.create(context, 0);
		content = AntiSpamUtil.removeWhitespace(analyzer.segment(content));
		if (!TextUtils.isEmpty(address)) {
			address = address.trim();
			address = address.replaceAll("\\s", "");
		}
		Set<String> keywordSet = extractKeywords(content);
		features.addAll(keywordSet);
		features.addAll(extractNumberFeatures(address, strippedAddress, content));
		return features;
	}

	/**
	 * split content into tokens
	 *
	 * @param content
	 * @return Set<String>[tokens]
	 */
	private Set<String> extractKeywords(String content) {
		// Scans backwards from the end, taking an alphanumeric run before idx whole as one token.
		// It then tries lengths from min(maxKeywordLength, idx) down to 1 for a substring ending
		// at idx; the first one found in the model is the longest match, and idx jumps to its
		// start, otherwise idx steps back one. So when a two-character keyword and its last
		// character are both in the model, the two-character one wins.
		Set<String> words = new LinkedHashSet<String>();
		int idx = content.length();
		while (idx >= minKeywordLength) {
			if (AntiSpamUtil.isAlphanumeric(content.charAt(idx - 1))) {
				int nextIdx = findWordStart(content, idx - 1);
				words.add(content.substring(nextIdx, idx));
				idx = nextIdx;
			}
			String longestMatched = null;
			int longestMatchedWordStartIdx = 0;
			for (int p = Math.min(maxKeywordLength, idx); p > 0; p--) {
				int pos = Math.max(0, idx - p);
				String possibleMatchedWord = content.substring(pos, idx);
				if (keywordProbabilities.containsKey(possibleMatchedWord)) {
					longestMatched = possibleMatchedWord;
					longestMatchedWordStartIdx = pos;
					break;
				}
			}
			if (longestMatched != null) {
				words.add(longestMatched);
				idx = longestMatchedWordStartIdx;
			} else {
				idx -= 1;
			}
		}
		return words;
	}

	/**
	 * The sender feature is "N:" plus the stripped address, else the whitespace-free raw address,
	 * else "N:EMPTY"; for example, a stripped address 555 gives "N:555".
	 */
	private Set<String> extractNumberFeatures(String address, String strippedAddress, String content) {
		Set<String> numberFeatures = new LinkedHashSet<String>();
		if (!TextUtils.isEmpty(strippedAddress)) {
			numberFeatures.add("N:" + strippedAddress);
		} else {
			numberFeatures
					.add("N:" + (TextUtils.isEmpty(address) ? "EMPTY" : address));
		}
		numberFeatures.addAll(AntiSpamUtil.extractUrlFeatures(content));
		return numberFeatures;
	}

	private int findWordStart(String content, int i) {
		while (i >= 0 && AntiSpamUtil.isAlphanumeric(content.charAt(i))) {
			i--;
		}
		return i + 1;
	}


	private Map<String, Float> lookupProbabilities(Set<String> keywords) {
		Map<String, Float> relativeKeywordProbs = new LinkedHashMap<String, Float>();
		for (String keyword : keywords) {
			// if the token is in the spam words set
			Float fval = keywordProbabilities.get(keyword);
			if (fval != null) {
				relativeKeywordProbs.put(keyword, fval);
			}
		}
		return relativeKeywordProbs;
	}

	/**
	 * 联合概率计算
	 *
	 * @param relativeKeywordProbs
	 * @return double
	 */
	private double combineProbabilities(
			Map<String, Float> relativeKeywordProbs) {
		// Fewer than two known features give 0.5. Otherwise, with Q = chiSquareP, p1 = 1 − Q(−2·ln
		// Π(1−v), 2n) and p2 = 1 − Q(−2·ln Π v, 2n), and the score is (p1 − p2 + 1)/2. For two
		// values of 0.9, p1 ≈ 0.944 and p2 ≈ 0.019, so the score is about 0.96; two values of 0.5
		// give exactly 0.5.
		int n = relativeKeywordProbs.size();
		double prob;
		if (n < 2) {
			prob = 0.5;
		} else {
			double prod = 1.0;
			double invprod = 1.0;
			double expsum = 0;
			double invexpsum = 0;

			double logsumSpamming = 0.0;
			double logprod = 1.0;
			for (Entry<String, Float> keyword : relativeKeywordProbs
					.entrySet()) {
				double v = keyword.getValue();
				logsumSpamming += Math.log(1 - v) - Math.log(v);
				prod *= 1.0 - v;
				invprod *= v;

				//处理指数约去的情况
				if (prod < 1e-200) {
					DoubleParts f = frexp(prod);
					prod = f.mantissa;
					expsum += f.exponent;
				}
				if (invprod < 1e-200) {
					DoubleParts f = frexp(invprod);
					invprod = f.mantissa;
					invexpsum += f.exponent;
				}
			}

			double df = logprod * Math.log(prod);
			double dfexp = expsum * Math.log(2f);
			prod = df + dfexp;

			df = logprod * Math.log(invprod);
			dfexp = invexpsum * Math.log(2);
			invprod = df + dfexp;

			double p1 = 1 - chiSquareP(-2f * prod, n * 2);
			double p2 = 1 - chiSquareP(-2f * invprod, n * 2);
			prob = (p1 - p2 + 1) / 2f;
		}
		return prob;
	}

	/**计算浮点数代表的指数
	 *
	 *
	 * @param value
	 * @return DoubleParts mantissa
	 * @see Double
	 */
	public static DoubleParts frexp(double value) {
		// Splits a finite nonzero value into m·2^e with |m| in (0.5, 1]. It unpacks the IEEE 754
		// fields, adds the implicit bit for normal numbers, subtracts 1075 (bias 1023 plus 52
		// fraction bits), then halves m while it exceeds 1, raising e each time. For 8.0: mantissa
		// 2^52 and e = −49, and 52 halvings give m = 1.0, e = 3. Zero, NaN and infinities return
		// unchanged.
		DoubleParts r = new DoubleParts();
		long bits = Double.doubleToLongBits(value);
		//零、NaN和无穷大原样返回
		if (!Double.isNaN(value) && value + value != value
				&& !Double.isInfinite(value)) {
			boolean negative = (bits < 0); //符号
			int exponent = (int) ((bits >> 52) & 0x7ffL); //阶码
			long mantissa = bits & 0xfffffffffffffL; //尾数
			if (exponent == 0) {
				//反解， exponent = exponent - 1075, mantissa=mantissa/2^52
				exponent++;
			} else {
				//exponent = exponent - 1075, mantissa = mantissa/2^52+1
				mantissa = mantissa | (1L << 52);
			}
			exponent -= 1075;

			double m;
			for (m = mantissa; m > 1.0; m /= 2.0) {
				mantissa >>= 1;
				exponent++;
			}
			if (negative)
				m = m * -1.0;
			r.exponent = exponent;
			r.mantissa = m;
		} else {
			r.exponent = 0;
			r.mantissa = value;
		}
		return r;
	}

	/**
	 * 计算卡方概率
	 * 
	 * @param x 卡方值
	 * @param v 自由度
	 * @return 概率
	 */
	private double chiSquareP(double x, int v) {
		// Sums e^(−m)·m^i/i! for i from 0 to v/2 − 1 with m = x/2, capped at 1, which is the
		// chi-square upper tail for even v. For x ≈ 2.773 and v = 4, m ≈ 1.386 and the sum is
		// about 0.597.
		double m = x / 2f;
		double term = Math.exp(-m);
		double sum = term;
		for (int i = 1; i < v / 2; i++) {
			term *= m / i;
			sum += term;
		}
		sum = Math.min(sum, 1);
		return sum;
	}

}
