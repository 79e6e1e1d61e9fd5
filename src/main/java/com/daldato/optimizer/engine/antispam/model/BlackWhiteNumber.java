/*
 * Represents a blacklist or whitelist entry read from a keyword table. type says what kind of
 * entry it is: number, whitelist, area or number segment. style says which channels the entry
 * blocks. isBlackForCall and isBlackForSms combine the two: the type must be one of the black
 * kinds, and the style must be that channel or BLOCK_ALL.
 */
package com.daldato.optimizer.engine.antispam.model;

import android.database.Cursor;

import java.io.Serializable;

import garvorio.AntiSpamDatabase;

public class BlackWhiteNumber implements Serializable {
    public static final int BLACK_NUMBER = 0;
    public static final int WHITE_NUMBER = 1;
    public static final int BLACK_AREA = 2;
    public static final int BLACK_NUMBER_SEGMENT = 3;
    public static final int FIND_ALL = 4;

    /**
     * Styles are compared by equality, not as bit flags, so BLOCK_ALL must be stored as exactly 3
     * to block both channels.
     */
    public static final int BLOCK_DEFAULT = 0;
    public static final int BLOCK_SMS = 1;
    public static final int BLOCK_CALL = 2;

    public static final int BLOCK_ALL = 3;

    private int id;
    private int type;
    private String number;

    private String remark;

    private int style;

    private BlackWhiteNumber() {
    }

    /**
     * Leaves type and style at 0, meaning BLACK_NUMBER and BLOCK_DEFAULT. Such an entry reports
     * isBlack true, but it blocks neither calls nor SMS.
     */
    public BlackWhiteNumber(String number, String remark) {
        this.number = number;
        this.remark = remark;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getRemark() {
        return remark;
    }

    public int getStyle() {
        return style;
    }

    /**
     * For example, type BLACK_AREA with style BLOCK_SMS gives isBlackForSms true and
     * isBlackForCall false. A WHITE_NUMBER entry gives false for both, whatever its style.
     */
    public boolean isBlackForCall() {
        return isBlack() && (style == BLOCK_ALL || style == BLOCK_CALL);
    }

    public boolean isBlackForSms() {
        return isBlack() && (style == BLOCK_ALL || style == BLOCK_SMS);
    }

    public boolean isBlack() {
        return type == BLACK_NUMBER || type == BLACK_AREA || type  == BLACK_NUMBER_SEGMENT;
    }

    public boolean isBlackNumber() {
        return type == BLACK_NUMBER;
    }

    public boolean isBlackArea() {
        return type == BLACK_AREA;
    }

    public boolean isBlackNumberSegment() {
        return type == BLACK_NUMBER_SEGMENT;
    }

    /**
     * Reads id, word, type, remark and style from the columns named in
     * AntiSpamDatabase.KeywordColumns. The number comes from the WORD_INDEX column.
     */
    public static BlackWhiteNumber create(Cursor cursor) {
        BlackWhiteNumber bWNumber = new BlackWhiteNumber();
        bWNumber.id = cursor.getInt(AntiSpamDatabase.KeywordColumns.ID);
        bWNumber.number = cursor.getString(AntiSpamDatabase.KeywordColumns.WORD_INDEX);
        bWNumber.type = cursor.getInt(AntiSpamDatabase.KeywordColumns.TYPE_INDEX);
        bWNumber.remark = cursor.getString(AntiSpamDatabase.KeywordColumns.REMARK_INDEX);
        bWNumber.style = cursor.getInt(AntiSpamDatabase.KeywordColumns.STYLE_INDEX);

        return bWNumber;
    }

    @Override
    public String toString() {
        return "number: " + number
                + " type: " + type
                + " style: " + style
                + " remark: " + remark;
    }
}
