/*
 * Describes one call checked for spam: the number plus whichever of contact name, location,
 * direction, reason code and spam flag the chosen constructor or setters fill. Each constructor
 * sets a different subset and leaves the rest at null, false or 0.
 */
package com.daldato.optimizer.engine.antispam.model;

public class SpamCallInfo {

    /**
     * Reason codes for spamReason; constructors that do not take a reason leave it at 0, which is
     * none of these.
     */
    public static final int REASON_DEFAULT = -1;

    public static final int REASON_BY_RINGONCE = 1;

    public static final int REASON_BY_BLACKNUMBER = 2;

    public static final int REASON_BY_AREA = 3;

    public static final int REASON_BY_CONTACT = 4;

    public static final int REASON_BY_STRANGER = 5;

    private String number;
    private String contactName;// 联系人姓名
    private String location;
    private boolean comming;
    private int spamReason;
    private boolean spam;

    /**
     * Only this constructor or setSpam sets the spam flag; the other constructors leave it false.
     */
    public SpamCallInfo(String number, boolean isSpam) {
        this.number = number;
        this.spam = isSpam;
    }

    public SpamCallInfo(String number, String contactName) {
        this.number = number;
        this.contactName = contactName;
    }

    public SpamCallInfo(String number, String location, boolean comming, int spamReason) {
        this.number = number;
        this.location = location;
        this.comming = comming;
        this.spamReason = spamReason;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Returns the value stored by setLocation or by the four-argument constructor.
     */
    public String getmLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isComming() {
        return comming;
    }

    public void setComming(boolean comming) {
        this.comming = comming;
    }

    public int getSpamReason() {
        return spamReason;
    }

    public void setSpamReason(int spamReason) {
        this.spamReason = spamReason;
    }

    public boolean isSpam() {
        return spam;
    }

    public void setSpam(boolean spam) {
        this.spam = spam;
    }
}
