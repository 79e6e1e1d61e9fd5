/*
 * Groups several AppTrashItem entries under one groupId so they are described by the app name and
 * cleaned together. Its clean walks the member list and cleans each item in turn.
 */
package com.daldato.optimizer.engine.trash;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppTrashItemGroup extends AppTrashItem implements Serializable {
    public int groupId;
    protected ArrayList<AppTrashItem> trashItems = new ArrayList<AppTrashItem>();

    public void addAppTrashItem(AppTrashItem trashItem) {
        // Membership uses equals, which these classes leave as object identity, so only the very
        // same object is turned away a second time.
        if (!trashItems.contains(trashItem)) {
            trashItems.add(trashItem);
        }
    }

    public List<AppTrashItem> getAppTrashItems() {
        // The live list is returned, so a caller that adds or removes entries changes the group
        // itself.
        return trashItems;
    }

    /**
     * Returns a new empty group that only carries this group's id.
     */
    public AppTrashItemGroup fastClone() {
        AppTrashItemGroup group = new AppTrashItemGroup();
        group.groupId = this.groupId;
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTrashDesc() {
        return appName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean(Context context) {
        List<AppTrashItem> items = getAppTrashItems();
        for (AppTrashItem item : items) {
            item.clean(context);
        }
    }

}
