/*
 * Edits the black and white lists across two layers. BlackWhiteNumberStore, a static in-memory
 * map, answers every membership check, and AntiSpamDatabase receives every insert, update, move
 * and delete. The add methods first ask the store whether the number, segment or area is already
 * listed, then either update that row or insert a new one. Batch adds drop duplicates by
 * AntiSpamUtils.getUniqueNumber before one insertKeywords call. This class never reloads the store
 * after a write, so its checks reflect the store's last load. Results come back as booleans from
 * positive ids or counts.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.AntiSpamUtils;
import com.daldato.optimizer.engine.antispam.IAntiSpamBlackListManager;
import com.daldato.optimizer.engine.antispam.model.BlackWhiteNumber;

import java.util.ArrayList;
import java.util.List;

public class BlackListManagerImpl implements IAntiSpamBlackListManager {
    private Context context;

    private static BlackListManagerImpl instance;

    private BlackListManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Keeps the first caller's application context; later contexts are ignored.
     */
    public static synchronized BlackListManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new BlackListManagerImpl(context
                    .getApplicationContext());
        }
        return instance;
    }

    /**
     * 判断是否白名单
     */
    @Override
    public boolean isWhiteNumber(String number) {
        // Consults only the in-memory store, so a row written to the database but not yet loaded
        // reads as not white.
        return BlackWhiteNumberStore.isWhite(number);
    }

    /**
     * 判断是黑名单
     */
    @Override
    public boolean isBlackNumber(String number) {
        return BlackWhiteNumberStore.isBlack(number);
    }

    /**
     * 添加到黑名单
     */
    @Override
    public boolean addNumberToBlackList(String number, String remark, int style,
            int isBlackNumberSegment) {
        boolean success = false;
        // An empty or null number returns false without touching the database.
        if (!TextUtils.isEmpty(number)) {
            // Only plain numbers, with flag 0, get a contact name as their remark. Segments keep
            // whatever remark was passed.
            if (TextUtils.isEmpty(remark) && isBlackNumberSegment == 0) {
                remark = AntiSpamUtil.queryContactName(context,
                        number);
            }
            // 已经是黑号码
            if (isBlackNumberSegment == 0
                    && BlackWhiteNumberStore.isBlackNumber(number) || isBlackNumberSegment == 3
                    && BlackWhiteNumberStore.isBlackSegment(number)) {
                // && binds tighter than ||, so this update path runs when the flag is 0 and the
                // number is a stored black number, or when the flag is 3 and its PS key is a
                // stored segment. Every other case inserts.
                success = updateBlackList(number, remark, isBlackNumberSegment,
                        style);
            } else {
                // The segment flag is passed as the row type; success needs a positive returned
                // id.
                success = AntiSpamDatabase.getInstance(context).insertKeyword(isBlackNumberSegment, number,
                        remark, style) > 0L;
            }
        }
        return success;
    }

    @Override
    public boolean addNumberToBlackList(String number, String remark, int style) {
        // Uses segment flag 0, the plain-number path.
        return addNumberToBlackList(number, remark, style,
                0);
    }

    /**
     * 添加到黑名单
     */
    @Override
    public boolean addNumberToBlackList(List<BlackWhiteNumber> numbers, int tag) {
        boolean success = false;
        if (numbers != null && !numbers.isEmpty()) {
            // Entries already in the store are updated inside buildEntries rather than returned
            // here, so only new rows reach insertKeywords.
            ArrayList<String[]> contacts = buildEntries(numbers, tag);
            int result = 0;
            // Tags other than 0 and 2 throw only for a non-empty list; a null or empty list
            // returns false before this point.
            if (tag == 0) {
                result = AntiSpamDatabase.getInstance(context).insertKeywords(contacts,
                        0, 3);
            } else if (tag == 2) {
                result = AntiSpamDatabase.getInstance(context).insertKeywords(contacts,
                        2, 3);
            } else {
                throw new IllegalArgumentException(
                        "The BlackList type should be BlackList.BLACK_NUMBER or BlackList.BLACK_AREA"
                                + " ,but the type is " + tag);
            }
            // Only the insert count decides success. Updates made in buildEntries are not counted,
            // so a batch whose numbers were all listed already can return false.
            success = result > 0;
        }
        return success;
    }

    /**
     * 添加到白名单
     */
    @Override
    public boolean addNumberToWhiteList(String number, String remark) {
        boolean success = false;
        if (!TextUtils.isEmpty(number)) {
            if (TextUtils.isEmpty(remark)) {
                // White-list remarks fall back to getCachedName, while single black-list adds use
                // queryContactName.
                remark = AntiSpamUtil.getCachedName(context,
                        number);
            }
            // 已经是白名单
            if (isWhiteNumber(number)) {
                // Only an entry that is already white is relabelled. A number stored as black
                // reads false in isWhiteNumber and falls to the insert below as a type 1 row.
                success = updateWhiteList(number, remark);
            } else {
                success = AntiSpamDatabase.getInstance(context).insertKeyword(
                        1, number,
                        remark, 0) > 0L;
            }
        }

        return success;
    }

    /**
     * 添加到白名单
     */
    @Override
    public boolean addNumberToWhiteList(List<BlackWhiteNumber> numbers) {
        boolean success = false;
        if (numbers != null && !numbers.isEmpty()) {
            ArrayList<String[]> contacts = new ArrayList<String[]>();
            // Holds the normalized numbers seen so far, so two spellings of one number are handled
            // once. Lookups scan this list, so cost grows with the square of the batch size.
            ArrayList<String> uniques = new ArrayList<String>();
            for (BlackWhiteNumber number : numbers) {
                String unNorNumber = number.getNumber();
                String unique = AntiSpamUtils.getUniqueNumber(unNorNumber);
                if (!uniques.contains(unique)) {
                    uniques.add(unique);
                    // The store normalizes the raw number itself, while the name lookup is given
                    // the normalized form.
                    if (!BlackWhiteNumberStore.contains(number.getNumber())) {
                        String name = AntiSpamUtil
                                .getCachedName(context, unique);
                        contacts.add(new String[] {
                                unNorNumber, name
                        });
                    } else if (BlackWhiteNumberStore.isWhite(unNorNumber)) {
                        updateBlackList(unNorNumber,
                                BlackWhiteNumberStore.getEntry(unNorNumber)
                                        .getRemark(),
                                0,
                                3);
                    }
                }
            }

            // Rows go in as type 1, the type single white inserts use, with a last argument of 0
            // where black batch inserts pass 3.
            int r = AntiSpamDatabase.getInstance(context).insertKeywords(contacts,
                    1, 0);
            success = r > 0;
        }
        return success;
    }

    /**
     * 更新白名单记录
     */
    @Override
    public boolean updateWhiteList(String number, String label) {
        boolean result = false;
        if (!TextUtils.isEmpty(number)) {
            int id = 0;
            // Updates only when the stored entry for this number is white. updateKeyword gets the
            // caller's spelling and an id of -1.
            if (BlackWhiteNumberStore.isWhite(BlackWhiteNumberStore
                    .getNumber(number))) {
                id = AntiSpamDatabase.getInstance(context).updateKeyword(-1L,
                        number,
                        1, label, 0);
            }
            // With no matching white entry, id stays 0 and the method returns false.
            result = id > 0;
        }
        return result;
    }

    /**
     * 更新了备注跟拦截范围
     */
    @Override
    public boolean updateBlackList(String number, String remark, int tag,
            int blackType) {
        int id = 0;
        boolean result = false;
        if (!TextUtils.isEmpty(number)) {
            // Each tag checks the store with its own key: tag 2 looks up the remark as an area
            // key, tag 0 the number's PN key, and tag 3 its PS segment key. Any other tag leaves
            // id at 0 and returns false.
            if (tag == 2) {
                if (BlackWhiteNumberStore.isBlackByKey(remark)) {
                    id = AntiSpamDatabase.getInstance(context).updateKeyword(-1L,
                            number,
                            2, remark,
                            blackType);
                }
            } else if (tag == 0) {
                if (BlackWhiteNumberStore.isBlack(BlackWhiteNumberStore
                        .getNumber(number))) {
                    id = AntiSpamDatabase.getInstance(context).updateKeyword(-1L,
                            number,
                            0, remark,
                            blackType);
                }
            } else if (tag == 3) {
                if (BlackWhiteNumberStore.isBlackSegment(number)) {
                    id = AntiSpamDatabase.getInstance(context).updateKeyword(-1L,
                            number,
                            3,
                            remark, blackType);
                }
            }
            result = id > 0;
        }
        return result;
    }
    
    @Override
    public boolean moveBlackListToWhiteList(String number, String label) {
        boolean success = false;
        if (!TextUtils.isEmpty(number)) {
            // getNumber gives the number as it was stored, or null when the store has no PN entry
            // for it; in that case nothing is written.
            String existNumber = BlackWhiteNumberStore.getNumber(number);
            int id = 0;
            if (existNumber != null) {
                // Rewrites the matched row as type 1 with last argument 0. It only requires the
                // number to be in the store, not that the entry is black.
                id = AntiSpamDatabase.getInstance(context).updateKeywordByWord(existNumber,
                        number, 1,
                        label, 0);
            }
            success = id > 0;
        }
        return success;
    }
    
    @Override
    public boolean moveWhiteListToBlackList(String number, String label) {
        boolean success = false;
        if (!TextUtils.isEmpty(number)) {
            String existNumber = BlackWhiteNumberStore.getNumber(number);
            int id = 0;
            if (existNumber != null) {
                // Mirrors moveBlackListToWhiteList but writes type 0 with last argument 3, the
                // values black batch inserts use.
                id = AntiSpamDatabase.getInstance(context).updateKeywordByWord(existNumber,
                        number,
                        0, label,
                        3);
            }
            success = id > 0;
        }
        return success;
    }

    @Override
    public List queryBlackList() {
        // Both queries read the database directly, so they include rows the store has not loaded
        // yet.
        return blackList();
    }

    @Override
    public List queryWhiteList() {
        return whiteList();
    }

    public ArrayList<BlackWhiteNumber> blackList() {
        return AntiSpamDatabase.getInstance(context).getKeywords(
                0);
    }

    public ArrayList<BlackWhiteNumber> whiteList() {
        return AntiSpamDatabase.getInstance(context).getKeywords(
                1);
    }

    @Override
    public boolean deleteBlackListById(long id) {
        // Ids of zero or less are rejected without a database call.
        return id > 0 && AntiSpamDatabase.getInstance(context).deleteKeyword(id) > 0;
    }
    
    /**
     * Splits a batch into rows to insert and entries to update. Per unique number, a new entry
     * becomes {number, contact name} for tag 0 or {number, area} for tag 2. An entry that is
     * already black is updated with last argument 3 instead. Other tags yield an empty list.
     */
    private ArrayList<String[]> buildEntries(List<BlackWhiteNumber> numbers, int tag) {
        ArrayList<String[]> contacts = new ArrayList<String[]>();
        ArrayList<String> uniques = new ArrayList<String>();
        if (tag == 0) {
            for (BlackWhiteNumber number : numbers) {
                String unNorNumber = number.getNumber();
                String unique = AntiSpamUtils.getUniqueNumber(unNorNumber);
                if (!uniques.contains(unique)) {
                    uniques.add(unique);
                    // Rows added earlier in this same batch are not in the store yet; only uniques
                    // stops them from repeating.
                    if (!BlackWhiteNumberStore.contains(unNorNumber)) {
                        String name = AntiSpamUtil
                                .getCachedName(context,
                                        unique);
                        contacts.add(new String[] {
                                unNorNumber, name
                        });
                    } else if (BlackWhiteNumberStore.isBlack(unNorNumber)) {
                        updateBlackList(unNorNumber,
                                BlackWhiteNumberStore.getEntry(unNorNumber)
                                        .getRemark(),
                                0,
                                3);
                    }
                }
            }
        } else if (tag == 2) {
            for (BlackWhiteNumber number : numbers) {
                String unNorNumber = number.getNumber();
                String unique = AntiSpamUtils.getUniqueNumber(unNorNumber);
                if (!uniques.contains(unique)) {
                    uniques.add(unique);
                    // For areas the remark is the store key, the same key load uses for area
                    // entries.
                    String area = number.getRemark();
                    // Two numbers with different normalized forms but the same new area remark
                    // both pass the uniques check, so both become rows.
                    if (!BlackWhiteNumberStore.contains(area)) {
                        contacts.add(new String[] {
                                unNorNumber, area
                        });
                    } else if (BlackWhiteNumberStore.isBlackByKey(area)) {
                        updateBlackList(unNorNumber,
                                BlackWhiteNumberStore.getEntryByKey(area)
                                        .getRemark(),
                                2,
                                3);
                    }
                }
            }
        }
        return contacts;
    }
}
