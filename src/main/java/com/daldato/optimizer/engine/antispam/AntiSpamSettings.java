/*
 * Stores the firewall's user settings in a private SharedPreferences file named antispam_settings,
 * reached through one lazily created instance. Every setter writes through putPreference, and
 * every getter reads with a hard-coded default, so an unset key returns that default. There are
 * two parallel rule sets: plain keys for normal blocking, and keys ending in 2 for the firewall
 * time window, and each set has its own reset method. Two setters also act outside the
 * preferences: the master switch notifies AntiSpamUtil, and the ringtone setter dials a service
 * code before it saves. The data-update flags are read from the separate AntispamSettings class
 * instead of this file.
 */
package com.daldato.optimizer.engine.antispam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.AntiSpamConstants.FirewallRingtone;
import com.daldato.optimizer.engine.antispam.AntiSpamConstants.WeekDay;
import com.daldato.optimizer.engine.antispam.model.TimeIntervalEntity;

import java.util.ArrayList;

import garvorio.AntiSpamUtil;
import garvorio.AntispamSettings;
import garvorio.EngineConfig;
import garvorio.FirewallStateUpdater;
import garvorio.PrefsUtils;
import garvorio.YhdsLog;

public class AntiSpamSettings {
	private static AntiSpamSettings instance;
	private static boolean debug = EngineConfig.debugEnabled;
	private Context context;
	/**
	 * Static, so every access path shares the one preferences handle that the constructor opens.
	 */
	private static SharedPreferences preferences = null;

	/**
	 * The context and the preferences are set only when preferences is still null. Because
	 * getInstance builds the object only once, this runs a single time.
	 */
	private AntiSpamSettings(Context context) {
		if (preferences == null) {
			this.context = context;
			preferences = context.getSharedPreferences("antispam_settings",
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * Only the first caller's context is kept. Contexts passed in later calls are ignored once the
	 * instance exists.
	 */
	public synchronized static AntiSpamSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AntiSpamSettings(context);
		}
		return instance;
	}

	private static SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Writes Boolean, Integer, String and Long values. A value of any other type, or null, matches
	 * no branch, so nothing is written, though apply still runs on the empty edit.
	 */
	private static void putPreference(String name, Object value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (value instanceof Boolean) {
			editor.putBoolean(name, ((Boolean) value).booleanValue());
		} else if (value instanceof Integer) {
			editor.putInt(name, ((Integer) value).intValue());
		} else if (value instanceof String) {
			editor.putString(name, ((String) value));
		} else if (value instanceof Long) {
			editor.putLong(name, ((Long) value).longValue());
		}
		PrefsUtils.apply(editor);
	}

	/**
	 * 设置防火墙总开关
	 */
	public void setAntiSpamEnabled(boolean enabled) {
		// The preference is saved first, and then AntiSpamUtil is told to switch interception on
		// or off, so the stored value and the interceptor state change together.
		putPreference("pref_anti_spam", enabled);
		AntiSpamUtil.setInterceptEnabled(this.context, enabled);
	}

	public boolean isAntiSpamEnabled() {
		// Defaults to true, so the firewall counts as enabled until it is first turned off.
		return getPreferences().getBoolean("pref_anti_spam", true);
	}

	/**
	 * 设置来电响应铃，并拨打相应铃声号码
	 */
	public void setResponse(FirewallRingtone firewallRingtone) {
		// The dial happens before the save. A failed dial is swallowed inside
		// dialFirewallRingtone, so the choice is saved even if the call never starts.
		dialFirewallRingtone(firewallRingtone);
		putPreference("pref_response", firewallRingtone.getValue());
	}

	public FirewallRingtone getResponse() {
		// The default 0 decodes to BUSY.
		return FirewallRingtone.fromValue(getPreferences().getInt(
				"pref_response", 0));
	}

	public void setFirewallTimeEnabled(boolean value) {
		putPreference("pref_firewall_time_enable", value);
	}

	public boolean isFirewallTimeEnabled() {
		return getPreferences().getBoolean("pref_firewall_time_enable", false);
	}

	/**
	 * Each day is turned into its stored digit and the digits are joined with commas. For example,
	 * [MONDAY, FRIDAY] becomes "0,4", and an empty list becomes "".
	 */
	public void setFirewallTimeLoopCycle(ArrayList<WeekDay> repeatWeekDays) {
		ArrayList<String> tmpList = new ArrayList<String>();
		for (WeekDay weekDay : repeatWeekDays) {
			tmpList.add(weekDay.getValue());
		}
		putPreference("pref_firewall_time_loop_cycle",
				TextUtils.join(",", tmpList));
	}

	public ArrayList<WeekDay> getFirewallTimeLoopCycle() {
		// A null default marks a value that was never set, which is kept apart from an empty
		// string.
		String loopCycle = getPreferences().getString(
				"pref_firewall_time_loop_cycle", null);
		ArrayList<WeekDay> result = new ArrayList<AntiSpamConstants.WeekDay>();
		// Never set means every day of the week, so the time window repeats daily by default.
		if (loopCycle == null) {
			for (WeekDay week : WeekDay.values()) {
				result.add(week);
			}
		} else if (loopCycle.length() != 0) {
			String[] repeatWeekDays = loopCycle.split(",");
			if (debug) {
				YhdsLog.debug(AntiSpamSettings.class.getSimpleName(),
						"repeatWeekDays: " + repeatWeekDays);
			}
			for (String day : repeatWeekDays) {
				result.add(WeekDay.fromValue(day));
			}
		}
		return result;
	}

	public void setFirewallTimeInterval(TimeIntervalEntity timeEntity) {
		// Hours must be 0 to 23 and minutes 0 to 59, or the method throws before writing. Start
		// and end are not compared, so a window that crosses midnight, such as 23:00 to 07:00, is
		// accepted.
		if (timeEntity.startTimeHour < 0 || timeEntity.startTimeHour > 23
				|| timeEntity.endTimeHour < 0 || timeEntity.endTimeHour > 23) {
			throw new IllegalArgumentException(
					"startTimeHour or endTimeHour should not be < 0 or > 23,but this startTimeHour is "
							+ timeEntity.startTimeHour
							+ ", endTimeHour is "
							+ timeEntity.endTimeHour);
		}
		if (timeEntity.startTimeMinute < 0 || timeEntity.startTimeMinute > 59
				|| timeEntity.endTimeMinute < 0
				|| timeEntity.endTimeMinute > 59) {
			throw new IllegalArgumentException(
					"startTimeMinute or endTimeMinute should not be < 0 or > 59, but this startTimeMinute is "
							+ timeEntity.startTimeMinute
							+ ", endTimeMinute is "
							+ timeEntity.endTimeMinute);
		}
		// Stored as one "HH:MM-HH:MM" string so that parseTimeInterval can split it again.
		putPreference("pref_firewall_time_interval",
				formatTimeInterval(timeEntity));
	}

	public TimeIntervalEntity getFirewallTimeInterval() {
		// The default window "23:00-07:00" starts later than it ends and parses to 23, 0, 7, 0.
		return parseTimeInterval(getPreferences().getString(
				"pref_firewall_time_interval", "23:00-07:00"));
	}

	public void setSmartBlock(boolean value) {
		putPreference("pref_smart_block", value);
	}

	public boolean isSmartBlock() {
		return getPreferences().getBoolean("pref_smart_block", true);
	}

	public void setSmartCloudBlock(boolean value) {
		putPreference("pref_smart_cloud_block", value);
	}

	public boolean isSmartCloudBlock() {
		return getPreferences().getBoolean("pref_smart_cloud_block", false);
	}

	public void setBlacklistBlock(boolean value) {
		putPreference("pref_blacklist_block", value);
	}

	public boolean isBlacklistBlock() {
		return getPreferences().getBoolean("pref_blacklist_block", true);
	}

	public void setWhitelistDischarge(boolean value) {
		putPreference("pref_whitelist_discharge", value);
	}

	public boolean isWhitelistDischarge() {
		return getPreferences().getBoolean("pref_whitelist_discharge", true);
	}

	public void setStrangerBlock(boolean value) {
		putPreference("pref_stranger_block", value);
	}

	public boolean isStrangerBlock() {
		return getPreferences().getBoolean("pref_stranger_block", false);
	}

	public void setContactBlock(boolean value) {
		putPreference("pref_contact_block", value);
	}

	public boolean isContactBlock() {
		return getPreferences().getBoolean("pref_contact_block", false);
	}

	public void setKeywordsBlock(boolean value) {
		putPreference("pref_keywords_block", value);
	}

	public boolean isKeywordsBlock() {
		return getPreferences().getBoolean("pref_keywords_block", true);
	}

	/**
	 * Keys ending in 2 are the time-window copies of the plain rule switches, and each has the
	 * same default as its plain counterpart.
	 */
	public void setFirewallTimeSmartBlock(boolean value) {
		putPreference("pref_smart_block2", value);
	}

	public boolean isFirewallTimeSmartBlock() {
		return getPreferences().getBoolean("pref_smart_block2", true);
	}

	public void setFirewallTimeSmartCloudBlock(boolean value) {
		putPreference("pref_smart_cloud_block2", value);
	}

	public boolean isFirewallTimeSmartCloudBlock() {
		return getPreferences().getBoolean("pref_smart_cloud_block2", false);
	}

	public void setFirewallTimeBlacklistBlock(boolean value) {
		putPreference("pref_blacklist_block2", value);
	}

	public boolean isFirewallTimeBlacklistBlock() {
		return getPreferences().getBoolean("pref_blacklist_block2", true);
	}

	public void setFirewallTimeWhitelistDischarge(boolean value) {
		putPreference("pref_whitelist_discharge2", value);
	}

	public boolean isFirewallTimeWhitelistDischarge() {
		return getPreferences().getBoolean("pref_whitelist_discharge2", true);
	}

	public void setFirewallTimeStrangerBlock(boolean value) {
		putPreference("pref_stranger_block2", value);
	}

	public boolean isFirewallTimeStrangerBlock() {
		return getPreferences().getBoolean("pref_stranger_block2", false);
	}

	public void setFirewallTimeContactBlock(boolean value) {
		putPreference("pref_contact_block2", value);
	}

	public boolean isFirewallTimeContactBlock() {
		return getPreferences().getBoolean("pref_contact_block2", false);
	}

	public void setSmartPreventCheatBlock(boolean value) {
		putPreference("pref_smart_prevent_cheat_block", value);
	}

	public boolean isSmartPreventCheatBlock() {
		return getPreferences().getBoolean("pref_smart_prevent_cheat_block",
				true);
	}

	/**
	 * Restores each plain rule switch to the same value its getter returns when unset. The
	 * prevent-cheat switch is not touched here.
	 */
	public void resetFirewallRuleSwitch() {
		setSmartBlock(true);
		setBlacklistBlock(true);
		setWhitelistDischarge(true);
		setStrangerBlock(false);
		setContactBlock(false);
		setKeywordsBlock(true);
		setSmartCloudBlock(false);
	}

	/**
	 * Does the same for the time-window set, and also includes the keywords switch defined just
	 * below.
	 */
	public void resetFirewallTimeRuleSwitch() {
		setFirewallTimeSmartBlock(true);
		setFirewallTimeBlacklistBlock(true);
		setFirewallTimeWhitelistDischarge(true);
		setFirewallTimeStrangerBlock(false);
		setFirewallTimeContactBlock(false);
		setFirewallTimeKeywordsBlock(true);
		setFirewallTimeSmartCloudBlock(false);
	}

	public void setFirewallTimeKeywordsBlock(boolean value) {
		putPreference("pref_keywords_block2", value);
	}

	public boolean isFirewallTimeKeywordsBlock() {
		return getPreferences().getBoolean("pref_keywords_block2", true);
	}

	/**
	 * These three checks ask the library's AntispamSettings for its flag and do not read this
	 * file's preferences.
	 */
	public boolean hasNewPhoneLabelVersion() {
		AntispamSettings settings = AntispamSettings
				.getInstance(this.context);
		return settings.hasDataLabelUpdate();
	}

	public boolean hasNewKeywordVersion() {
		AntispamSettings settings = AntispamSettings
				.getInstance(this.context);
		return settings.hasDataKeywordUpdate();
	}

	public boolean hasNewNbcVersion() {
		AntispamSettings settings = AntispamSettings
				.getInstance(this.context);
		return settings.hasDataNbcUpdate();
	}

	/**
	 * 拨打号码设置来电响应铃
	 */
	private void dialFirewallRingtone(FirewallRingtone tone) {
		// The service code string is chosen by the operator type and by the tone. BUSY, and any
		// tone not listed, falls to the default branch.
		String uri = null;
		// operator type 2 uses the *90 forwarding codes
		if (FirewallStateUpdater.getOperatorType(context) == 2) {
			switch (tone) {
				case POWER_OFF:
					uri = "*9018611622554";
					break;
				case OUT_OF_SERVICE:
					uri = "*9013910827493";
					break;
				case NUMBER_NOT_EXIST:
					uri = "*9013800000000";
					break;
				default:
					uri = "*900";
					break;
			}
		} else {// others
			switch (tone) {
				case POWER_OFF:
					uri = "**67*18611622554%23";
					break;
				case OUT_OF_SERVICE:
					uri = "**67*13910827493%23";
					break;
				case NUMBER_NOT_EXIST:
					uri = "**67*13800000000%23";
					break;
				default:
					uri = "%23%2367%23";
					break;
			}
		}
		// ACTION_CALL places the call directly instead of only opening the dialer.
		// FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + uri));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any failure when starting the call, such as a missing activity or a missing permission,
		// is caught. It is printed only in debug builds, and the caller is not told.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
		}
	}

	private String formatTimeInterval(TimeIntervalEntity timeEntity) {
		// Each part is zero-padded to two digits. For example, 7, 5, 23, 0 gives "07:05-23:00".
		StringBuffer buffer = new StringBuffer("");
		buffer.append(String.format("%02d:%02d", timeEntity.startTimeHour,
						timeEntity.startTimeMinute)).append("-")
				.append(String.format("%02d:%02d", timeEntity.endTimeHour,
						timeEntity.endTimeMinute));
		return buffer.toString();
	}

	private TimeIntervalEntity parseTimeInterval(String timeIntervalStr) {
		// The string is split on "-" and then on ":". A string without both parts throws, but
		// strings written by formatTimeInterval always have them.
		String[] interval = timeIntervalStr.split("-");
		int startTimeHour = Integer.valueOf(interval[0].split(":")[0]);
		int startTimeMinute = Integer.valueOf(interval[0].split(":")[1]);
		int endTimeHour = Integer.valueOf(interval[1].split(":")[0]);
		int endTimeMinute = Integer.valueOf(interval[1].split(":")[1]);
		TimeIntervalEntity timeEntity = new TimeIntervalEntity(startTimeHour,
				startTimeMinute, endTimeHour, endTimeMinute);
		return timeEntity;
	}
}
