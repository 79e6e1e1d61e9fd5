/*
 * Holds the shared constants of the anti-spam engine: broadcast action and extra keys, two enums
 * that turn stored preference values back into types, and groups of int codes. The int groups use
 * separate ranges (RadioStatus 1 to 4, AudioRouteStatus 5 to 8, BlockType 9 to 11, PhoneLabelType
 * 12 to 15), so no code from one group equals a code from another.
 */
package com.daldato.optimizer.engine.antispam;

/**
 * 定义所有用到的常量
 *
 */
public final class AntiSpamConstants {

	public static final String ACTION_ANTISPAM_STRANGER_EVENT = "com.daldato.optimizer.engine.action.SPAM_STRANGER_EVENT";
	public static final String ACTION_ANTISPAM_KEYWORD__HASNEWVERSION = "com.daldato.optimizer.engine.action.ANTISPAM_KEYWORD_HASNEWVERSION";
	public static final String ACTION_ANTISPAM_NBC_HASNEWVERSION = "com.daldato.optimizer.engine.action.ANTISPAM_NBC_HASNEWVERSION";
	public static final String ACTION_ANTISPAM_PHONELABEL_HASNEWVERSION = "com.daldato.optimizer.engine.action.ANTISPAM_PHONELABEL_HASNEWVERSION";

	public static final String EXTRA_ACHIEVE_UPGRADE = "extra.antispam.isupgrade";
	public static final String ACTION_ANTISPAM_ACHIEVE_REFRESH = "com.daldato.optimizer.engine.action.ANTISPAM_ACHIEVE_REFRESH";

	/**
	 * Weekdays start at MONDAY = "0" and end at SUNDAY = "6". They are kept as strings because
	 * AntiSpamSettings joins them with commas into one preference, for example "0,2,4".
	 */
	public static enum WeekDay {
		MONDAY("0"),
		TUESDAY("1"),
		WEDNESDAY("2"),
		THURSDAY("3"),
		FRIDAY("4"),
		SATURDAY("5"),
		SUNDAY("6");

		private String value;

		private WeekDay(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Lookup is a linear scan with value.equals, so a null value throws NullPointerException.
		 * Any string outside "0" to "6" falls back to MONDAY, so a bad stored token silently
		 * becomes Monday.
		 */
		public static WeekDay fromValue(String value) {
			for (WeekDay week : WeekDay.values()) {
				if (value.equals(week.getValue())) {
					return week;
				}
			}
			return MONDAY;
		}
	}

	/**
	 * 防火墙来电时来电响应铃的铃声
	 *
	 */
	public static enum FirewallRingtone {
		/**
		 * The int is what AntiSpamSettings stores under pref_response, and it is read back through
		 * fromValue.
		 */
		BUSY(0), POWER_OFF(1), OUT_OF_SERVICE(2), NUMBER_NOT_EXIST(3);

		private int value;

		private FirewallRingtone(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any unmatched int, such as 7, maps to BUSY, which is also the value that the stored
		 * default 0 decodes to.
		 */
		public static FirewallRingtone fromValue(int value) {
			for (FirewallRingtone tone : FirewallRingtone.values()) {
				if (value == tone.getValue()) {
					return tone;
				}
			}
			return BUSY;
		}
	}

	public static final class PhoneLabelType {
		public static final int SPAM_LABEL = 12;
		public static final int USEFUL_LABEL = 13;
		public static final int UNCLASSIFIED_LABEL = 14;
		public static final int ALL_LABEL = 15;
	}

	/**
	 * 拦截类型
	 *
	 */
	public static final class BlockType {
		/**
		 * Key for an Intent extra that carries one of the BLOCK_TYPE ints below.
		 */
		public static final String EXTRA_BLOCK_TYPE = "extra.antispam.block_type";// int

		/** 短信 */
		public static final int BLOCK_TYPE_SMS = 9;

		public static final int BLOCK_TYPE_CALL = 10;

		public static final int BLOCK_TYPE_STRANGER = 11;
	}

	public static final class AudioRouteStatus {
		public static final int BLUETOOTH = 5;
		public static final int SPEAKER = 6;
		public static final int UNSPEAKER = 7;
		public static final int EARPIEC = 8;
	}

	public static final class RadioStatus {
		public static final int RADIO_LEVEL_GREEN = 1;
		public static final int RADIO_LEVEL_YELLOW = 2;
		public static final int RADIO_LEVEL_RED = 3;
		public static final int RADIO_LEVEL_UNKNOW = 4;
	}
}
