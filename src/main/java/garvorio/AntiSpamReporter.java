/*
 * Stores spam-related events (SMS reports, tagged-call records, ring-once numbers, a blocked-call
 * counter, and numbers that showed a mark dialog) and uploads them together as one JSON array on a
 * background task. It also sends a single incoming SMS to the server and turns the reply into a
 * spam verdict. buildReportJson copies the pending items into static snapshot fields, and
 * clearReportedData reads those same fields after a successful upload. The volatile reporting flag
 * lets only one upload task run at a time. A failed or offline upload sets an alarm to retry 12
 * hours later.
 */
package garvorio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daldato.optimizer.engine.antispam.model.AchieveInfo;
import com.daldato.optimizer.engine.antispam.model.Category;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;
import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntiSpamReporter {

	/**
	 * Only switches on logging and stack-trace printing; it never changes control flow.
	 */
	private static final boolean debug = EngineConfig.debugEnabled;

	/**
	 * These snapshots are filled by buildReportJson and consumed by clearReportedData, so only the
	 * items that were actually sent get deleted after success.
	 */
	private static ArrayList<SmsModels.SmsMessage2> events = null;
	private static ArrayList<SmsModels.PhoneTagRecord> pevents = null;
	private static ArrayList<String> ringOnceList = null;
	/**
	 * Snapshot of the stored blocked-call counter at build time; it is passed back when the
	 * counter is reset.
	 */
	private static int blockCallCount = 0;

	/**
	 * If both records are null, pending data is flushed. If both are given, only the SMS is
	 * stored, because the SMS branch is checked first.
	 */
	public static void report(final Context appContext, final SmsModels.SmsMessage2 me,
			final SmsModels.PhoneTagRecord pme) {
		if (me == null && pme == null) {
			scheduleReport(appContext);
		} else {
			if (me != null) {
				reportSms(appContext, me);
			} else if (pme != null) {
				reportCall(appContext, pme);
			}
		}
	}

	public static void reportSms(final Context appContext, final SmsModels.SmsMessage2 me) {
		boolean needSchedule = false;
		final Context context = appContext.getApplicationContext();
		// A row id above zero means the report was stored, and only then is an upload scheduled. A
		// zero or negative id schedules nothing.
		long lineId = AntiSpamDatabase.getInstance(context)
				.insertSmsReport(me);
		if (lineId > 0) {
			needSchedule = true;
		}
		if (needSchedule) {
			scheduleReport(context);
		}
	}

	public static void reportCall(final Context appContext,
			final SmsModels.PhoneTagRecord pme) {
		boolean needSchedule = false;
		// Same rule as reportSms, but for the call-report table. The application-context
		// conversion is left to scheduleReport.
		long lineId = AntiSpamDatabase.getInstance(appContext).insertUploadReport(pme);
		if (lineId > 0) {
			needSchedule = true;
		}
		if (needSchedule) {
			scheduleReport(appContext);
		}
	}

	public static void reportRingonce(final Context appContext,
			final String number) {
		if (debug) {
			Log.i("AntiSpamReporter", "reportRingonce");
		}
		// Nothing is recorded unless the engine reports it is started. A stored number is later
		// sent as a type 8 entry.
		boolean started = EngineConfig.getInstance(appContext).isStarted();
		if (started) {
			AntispamSettings.getInstance(appContext)
					.appendReportRingOnceNumber(number);
			AntiSpamReporter.scheduleReport(appContext);
		}
	}

	public static void reportBlockCount(final Context appContext) {
		if (debug) {
			Log.i("AntiSpamReporter", "reportBlockCount");
		}
		boolean started = EngineConfig.getInstance(appContext).isStarted();
		if (started) {
			// The persisted counter is sent as one type 7 entry. This only happens when it is
			// above zero at build time.
			AntispamSettings.getInstance(appContext).incrementBlockCallCount();
			scheduleReport(appContext);
		}
	}

	public static void scheduleReport(final Context appContext) {
		final Context context = appContext.getApplicationContext();

		// When a task is already running, this call returns at once. Its data stays in storage for
		// a later run or for the retry alarm.
		if (!reporting) {
			reporting = true;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					boolean result = false;
					// With no network, result stays false, so the code falls through to setting
					// the 12-hour retry alarm.
					if (NetworkUtils.isNetworkAvailable(context)) {
						JSONArray array = buildReportJson(context);
						result = postWithRetry(context, array);
					}

					// Any pending retry alarm is cancelled first, so at most one alarm remains
					// after this task.
					AlarmEventManager
					.cancelEvent(context,
							"com.daldato.optimizer.engine.action.ANTISPAM_REPORT");
					if (!result) {
						// 12 hours
						long next = System.currentTimeMillis()
								+ 43200000L;
						AlarmEventManager.scheduleEvent(context,
								"com.daldato.optimizer.engine.action.ANTISPAM_REPORT", next);
					} else {
						// Deletes only what buildReportJson snapshotted in this same task.
						clearReportedData(context);
					}
					// Cleared last, so a new upload cannot start until the alarm and cleanup work
					// is finished.
					reporting = false;
				}
			};
			TaskExecutor.getInstance().submit(r, 6);
		}
	}

	/**
	 * Runs on the caller's thread and makes a single attempt. It returns null when there is no
	 * network, on any exception, or on a non-200 status.
	 */
	public static SpamSmsInfo classifySms(final Context appCtx,
			SmsInMessage smsMsg) {
		SpamSmsInfo spamSmsInfo = null;
		if (NetworkUtils.isNetworkAvailable(appCtx)) {
			JSONArray array = buildScanJson(appCtx, smsMsg);
			spamSmsInfo = postSmsMessage(appCtx, array);
		}
		return spamSmsInfo;
	}

	private static SpamSmsInfo postSmsMessage(final Context appCtx,
			final JSONArray array) {
		SpamSmsInfo spamSmsInfo = null;
		JSONObject responseJson = null;
		if (array != null && array.length() != 0) {
			try {
				responseJson = DxbbReporter.reportWithRange(appCtx, array,
						3000, 2000);
				if (debug) {
					YhdsLog.debug(
							"AntiSpamReporter",
							"postSmsMessageForCloudEngine got response for event:"
									+ array + ", response="
									+ responseJson.toString());
				}

				//解析response
				if (responseJson.getJSONObject("responseHeader").getInt(
						"status") == 200) {
					spamSmsInfo = parseSpamResponse(appCtx, responseJson);
				}

			} catch (JSONException e) {
				if (debug) {
					e.printStackTrace();
				}
			} catch (DxbbReporter.ReportException e) {
				if (debug) {
					e.printStackTrace();
				}
			}
		}
		return spamSmsInfo;
	}

	/**
	 * Returns null when "response" is missing. Once it is present, a default SpamSmsInfo is
	 * returned even if "datas" is empty. Only the first element of "datas" is read.
	 */
	private static SpamSmsInfo parseSpamResponse(final Context appCtx,
			final JSONObject responseJson) {
		SpamSmsInfo spamSmsInfo = null;
		Category category = null;
		if (responseJson != null && responseJson.has("response")) {
			JSONObject json = responseJson.optJSONObject("response");
			spamSmsInfo = new SpamSmsInfo(3, 52);
			JSONArray dataList = json.optJSONArray("datas");
			if (dataList != null && dataList.length() >= 1) {
				JSONObject dataJson = dataList.optJSONObject(0);
				//category
				if (dataJson.has("category")) {
					JSONObject catJson = dataJson.optJSONObject("category");
					if (catJson != null) {
						String id = catJson.optString("cid");
						String name = catJson.optString("name");
						category = new Category(id, name);
						spamSmsInfo.category = category;
					}
				}
				//spam
				if (dataJson.has("spam")) {
					JSONObject subJson = dataJson.optJSONObject("spam");
					if (subJson != null) {
						// The default is 3. spam:true gives 1. unsure:true gives 2 only when spam
						// is not true. For example, {"spam":true,"unsure":true} ends as 1, and
						// {"unsure":true} ends as 2.
						int spamType = 3;
						if (subJson.has("spam")
								&& subJson.optBoolean("spam", false)) {
							spamType = 1;
						}
						if (spamType != 1
								&& subJson.has("unsure")
								&& subJson.optBoolean("unsure", false)) {
							spamType = 2;
						}
						//reason
						if (subJson.has("reason")) {
							// The reason is written only when present; otherwise the constructor's
							// value stays.
							spamSmsInfo.serverInterceptReason = subJson.optInt(
									"reason", 0);
						}
						spamSmsInfo.spamType = spamType;
					}
				}

			}
			if (debug) {
				YhdsLog.debug("AntiSpamReporter", "spamSmsInfo: " + spamSmsInfo
						+ "  category: " + category);
			}
		}
		return spamSmsInfo;
	}

	private static JSONArray buildScanJson(final Context appCtx,
			SmsInMessage smsMsg) {
		// With a null smsMsg, only the device fields below are filled.
		SmsModels.SmsMessage2 msg = new SmsModels.SmsMessage2();
		if (smsMsg != null) {
			msg.address = smsMsg.address;
			msg.body = smsMsg.body;
			// A zero or negative date is replaced with the current time.
			if (smsMsg.date > 0) {
				msg.date = smsMsg.date;
			} else {
				msg.date = System.currentTimeMillis();
			}
			msg.serviceCenter = smsMsg.service_center;
		}
		msg.setMd5(msg.getMd5());

		msg.cellId = AntiSpamUtil.getCellId(appCtx);
		msg.isp = FirewallStateUpdater.getIsp(appCtx); // ISP信息
		msg.btsInfo = AntiSpamUtil.getCellInfoString(appCtx); // 基站信息
		msg.btsInfoV2 = AntiSpamUtil.buildCollectedInfo(appCtx); //基站信息2 

		JSONArray array = new JSONArray();
		// The compact form is used here, unlike the toJson form used for batch reports. The array
		// always holds exactly one element.
		array.put(msg.toCompactJson());

		if (array.length() > 0 && debug) {
			YhdsLog.debug("AntiSpamReporter",
					"getScanJson encrypt: " + array.toString());
		}
		return array;
	}

	private static void clearReportedData(final Context appContext) {
		// Uses the snapshot lists rather than re-reading storage, so records added during the
		// upload remain for the next run.
		AntiSpamDatabase.getInstance(appContext).deleteSmsReports(events);

		// 只清除已上报的数据，上报期间新记录的留待下次上报
		for (SmsModels.PhoneTagRecord e : pevents) {
			AntiSpamDatabase.getInstance(appContext).deleteUploadReport(e.getPhone());
		}
		// The ring-once list is cleared using the snapshot size (0 when there was no list). The
		// block counter is reset with the snapshot value.
		AntispamSettings.getInstance(appContext).clearRingOnceArray(ringOnceList == null ? 0 : ringOnceList.size());
		AntispamSettings.getInstance(appContext).resetBlockCallCount(blockCallCount);
		//清空dialog显示的和弹出的标记
		AntispamSettings.getInstance(appContext).clearPopMarkDialogNumber();
	}

	/**
	 * Makes up to three attempts and stops at the first status 200. A null or empty array counts
	 * as success. An interrupt stops retrying and returns false.
	 */
	private static boolean postWithRetry(final Context appCtx,
			final JSONArray array) {
		final int times = 3;
		JSONObject responseJson = null;
		boolean result = false;
		if (array != null && array.length() != 0) {
			int i = 0;
			while (i < times) {
				try {
					int k = 1;
					// The counter is advanced before the request, so attempts that throw still
					// count toward the limit.
					i += k;
					try {
						responseJson = DxbbReporter.report(appCtx, array);
						if (debug) {
							YhdsLog.debug("AntiSpamReporter",
									"got response for event:" + array
											+ ", response="
											+ responseJson.toString());
						}

						//解析response
						if (responseJson.getJSONObject("responseHeader")
								.getInt("status") == 200) {
							result = true;
							//解析成就信息
							parseAchieveInfo(appCtx, responseJson);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (DxbbReporter.ReportException e) {
						e.printStackTrace();
					}
					// The 5-second pause also happens after the third failed attempt, before the
					// loop exits.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					if (debug) {
						YhdsLog.error("AntiSpamReporter",
								"Interrupted during retry report request");
					}
					break;
				}
			}
		} else {
			// Because an empty batch counts as success, scheduleReport clears state and sets no
			// retry alarm.
			result = true;
		}
		return result;
	}

	/**
	 * 解析服务返回的成就信息
	 * 
	 * @param appCtx
	 * @param resJson
	 * @return AchieveInfo
	 */
	public static AchieveInfo parseAchieveInfo(final Context appCtx, JSONObject resJson) {
		// Acts only when "response" contains "rank". It updates the stored AchieveInfo in place,
		// stamps a refresh time, saves it, and broadcasts the upgrade flag.
		AchieveInfo achieveInfo = null;
		JSONObject response = resJson.optJSONObject("response");
		if (response != null && response.has("rank")) {
			achieveInfo = AchieveInfoManagerImpl.getInstance(appCtx).getAchieveInfo();
			achieveInfo.reportSmsCount = response.optInt("msg_sum");
			achieveInfo.markNumberCount = response.optInt("phone_sum");
			JSONObject rank = response.optJSONObject("rank");
			if (rank != null) {
				// The double score is narrowed to float.
				float rankPercent = (float) rank.optDouble("score");
				achieveInfo.rankPercent = rankPercent;
				long rankNumber = rank.optLong("defeated");
				achieveInfo.rankNumber = rankNumber;
				JSONObject level = rank.optJSONObject("level");
				if (level != null) {
					// The numeric id is stored as text; for example, 3 becomes "3".
					achieveInfo.level = "" + level.optInt("id");
					achieveInfo.levelName = level.optString("name");
					achieveInfo.currentLevelCount = level.optInt("currlevelsum");
					achieveInfo.nextLevelCount = level.optInt("nextlevelsum");
					achieveInfo.isupgrade = level.optBoolean("upgrade", false);
				}
			}
			JSONObject share = response.optJSONObject("share");
			if (share != null) {
				achieveInfo.helpOtherCount = share.optInt("sum");
				JSONArray top = share.optJSONArray("top");
				ArrayList<AchieveInfo.PhoneLabel> list = new ArrayList<AchieveInfo.PhoneLabel>();
				if (top != null) {
					JSONObject j;
					for (int i = 0, size = top.length(); i < size; i++) {
						j = top.optJSONObject(i);
						if (j == null) {
							// Reading stops at the first entry that is not an object. For example,
							// [obj, 5, obj] yields one label.
							break;
						}
						list.add(AchieveInfo.PhoneLabel.fromJson(j));
					}
				}
				// The list is set even when "top" is missing, which replaces it with an empty
				// list.
				achieveInfo.setShowLogList(list);
			}
			if (debug) {
				YhdsLog.debug("AntiSpamReporter", "upgrade: "
						+ achieveInfo.isupgrade
						+ "\n====\n"
						+ achieveInfo.toString());
			}
			achieveInfo.lastRefershTime = System.currentTimeMillis();
			AchieveInfoManagerImpl.getInstance(appCtx).setAchieveInfo(achieveInfo);
			if (achieveInfo != null) {
				Intent intent = new Intent(
						"com.daldato.optimizer.engine.action.ANTISPAM_ACHIEVE_REFRESH");
				intent.putExtra("extra.antispam.isupgrade",
						achieveInfo.isupgrade);
				AntiSpamUtil.broadcast(appCtx, intent);
			}
		}
		return achieveInfo;
	}

	public static JSONArray buildReportJson(final Context appContext) {
		// These assignments set the snapshots read by clearReportedData, so this must run before
		// it in the same task.
		events = AntiSpamDatabase.getInstance(appContext)
				.getSmsReports();
		pevents = 
				AntiSpamDatabase.getInstance(appContext).getUploadReports(null);
		ringOnceList = 
				AntispamSettings.getInstance(appContext).getRingOnceList();
		blockCallCount = 
				AntispamSettings.getInstance(appContext).getBlockCallCount();
		ArrayList<String> blockedList = 
				AntispamSettings.getInstance(appContext).getPopMarkDialogNumbers();
		JSONArray array = new JSONArray();
		// The array order is SMS reports, call records, ring-once numbers (type 8), the block
		// count (type 7, only when above zero), and then pop-mark numbers (type 10).
		for (SmsModels.SmsMessage2 e : events) {
			array.put(e.toJson());
		}
		for (SmsModels.PhoneTagRecord e : pevents) {
			array.put(e.toJson());
		}
		if (ringOnceList != null) {
			for (String e : ringOnceList) {
				array.put(phoneJson(e));
			}
		}
		if (blockCallCount > 0) {
			array.put(countJson(blockCallCount));
		}
		if (blockedList != null) {
			for (String e : blockedList) {
				array.put(blockedPhoneJson(e));
			}
		}
		if (array.length() > 0 && debug) {
			YhdsLog.debug("AntiSpamReporter",
					"encrypt: " + array.toString());
		}
		return array;
	}

	/**
	 * 响一声号码json
	 * 
	 * @param number 手机号
	 * @return JSONObject
	 */
	private static JSONObject phoneJson(final String number) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("phone", number);
			json.put("type", 8);
		} catch (JSONException e) {
			if (debug) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * 拦截来电次数json
	 * 
	 * @param blockCount 拦截来电次数
	 * @return JSONObject
	 */
	private static JSONObject countJson(final int blockCount) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("type", 7);
			json.put("count", blockCount);
		} catch (JSONException e) {
			if (debug) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * 弹出过标记对话框的号码json
	 * 
	 * @param number 手机号
	 * @return JSONObject
	 */
	private static JSONObject blockedPhoneJson(final String number) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("phone", number);
			json.put("type", 10);
		} catch (JSONException e) {
			if (debug) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Volatile so that the worker thread's reset is seen by later calls to scheduleReport on other
	 * threads.
	 */
	private static volatile boolean reporting = false;
}
