/*
 * Keeps a static map from number to public phone-label model, filled by load from getPublicLabels
 * and extended one model at a time by put. get and getName use the number exactly as given and
 * return null when it is absent. Every method locks on the map. load clears the map first, so the
 * map mirrors the last database read plus any later puts.
 */
package garvorio;

import android.content.Context;

import com.daldato.optimizer.engine.antispam.model.AchieveInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneLabelStore {
    private HashMap<String, AchieveInfo.PhoneLabelPublicModel> models;

    private static PhoneLabelStore instance = new PhoneLabelStore();

    private PhoneLabelStore() {
        models = new HashMap<String, AchieveInfo.PhoneLabelPublicModel>();
    }

    public static void load(Context context) {
        synchronized (instance.models) {
            instance.models.clear();
            ArrayList<AchieveInfo.PhoneLabelPublicModel> list = AntiSpamDatabase.getInstance(context
                    .getApplicationContext()).getPublicLabels();
            if (list != null && !list.isEmpty()) {
                for (AchieveInfo.PhoneLabelPublicModel model : list) {
                    instance.models.put(model.getNumber(), model);
                }
            }
        }
    }

    public static void put(AchieveInfo.PhoneLabelPublicModel model) {
        synchronized (instance.models) {
            // Changes only memory, so a later load drops this model unless the database also has
            // it. A model with an existing number replaces the old one.
            instance.models.put(model.getNumber(), model);
        }
    }

    public static AchieveInfo.PhoneLabelPublicModel get(String number) {
        synchronized (instance.models) {
            return instance.models.get(number);
        }
    }

    public static String getName(String number) {
        synchronized (instance.models) {
            AchieveInfo.PhoneLabelPublicModel model = instance.models.get(number);
            return model != null ? model.getName() : null;
        }
    }
}
