/*
 * Shows a list of menu items in a PopupWindow placed next to an anchor view and passes the tapped
 * item to a callback. The constructor inflates the content layout, wraps it in the window and
 * attaches the inner adapter to its list. A Menu handed to setMenuItems feeds that adapter, and
 * show sizes and places the window from the adapter's current item count. A tap dismisses the
 * window and then passes the item to whatever callback is set at that moment, so setCallBack may
 * come before or after the items are set.
 */
package com.main.apps.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;

public class PopupMenu {
    private Context mContext;

    private View mContentView;
    private PopupWindow mPopupWindow;

    private ListView mListView;
    private ListAdapter mListAdapter;

    private PopupMenuCallBack mCallBack;

    public PopupMenu(Context context) {
        mContext = context;

        mContentView = (LayoutInflater.from(mContext).
                inflate(R.layout.layout_popup_menu, null));

        mPopupWindow = new PopupWindow(mContentView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // A non-null background together with the outside-touchable and focusable flags lets a tap
        // outside the window or the back key close it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);

        mListAdapter = new ListAdapter(mContext);

        mListView = (ListView)mContentView.findViewById(R.id.popup_menu_list);
        mListView.setAdapter(mListAdapter);
    }

    public void setCallBack(PopupMenuCallBack callBack) {
        mCallBack = callBack;
    }

    public void setMenuItems(int menuRes) {
        MenuBuilder sMenu = new MenuBuilder(mContext);
        MenuInflater sMenuInflater = new MenuInflater(mContext);
        sMenuInflater.inflate(R.menu.menu_app_manager, sMenu);
        setMenuItems(sMenu);
    }

    /**
     * Replaces the adapter's menu; the next call to show sizes the window from the new item count.
     */
    public void setMenuItems(Menu menu) {
        mListAdapter.setResource(menu);
    }

    public static final int STYLE_POPUP_UP      = 1;
    public static final int STYLE_POPUP_DOWN    = 2;


    /**
     * Width is a third of the screen width, and height is the per-item dimension times the item
     * count: a 1080-pixel-wide screen with 4 items of 48 pixels gives a 360 by 192 window.
     */
    public synchronized void show(View view) {
        int pWidth = mContext.getResources().getDisplayMetrics().widthPixels / 3;
        mPopupWindow.setWidth(pWidth);

        int pGeight = (int)mContentView.getResources().getDimension(R.dimen.menu_default_height)
                * mListAdapter.getCount();
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Zero-width rectangle spanning the anchor's on-screen top to bottom; only its top and
        // bottom are read below.
        Rect anchorRect = new Rect(location[0], location[1],location[0], location[1] + view.getHeight());

        int rootHeight = pGeight;

        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;

        // Show above the anchor when there is not enough room below it (minus the action bar height)
        boolean onTop = rootHeight > dyBottom-mContext.getResources().getDimension(com.actionbarsherlock.R.dimen.abs__action_bar_default_height) ? true : false;

        int yPos;
        if (onTop) {
            // There is not enough room above either, so the window is pinned 15 pixels from the
            // top of the screen; a 192-pixel menu under an anchor whose top is at 100 lands here.
            if (rootHeight > dyTop) {
                yPos = 15;
            } else {
                // Puts the window's bottom edge at the anchor's top: an anchor top of 1750 and a
                // height of 192 give y = 1558.
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;
        }

        // Centres the window on the anchor's midpoint taken from getLeft within its parent: left
        // 500, anchor width 80 and window width 360 give x = 360.
        int xPos = view.getLeft() + view.getWidth() / 2 - pWidth / 2;

        mPopupWindow.showAtLocation(mContentView, Gravity.NO_GRAVITY, xPos,  yPos);
    }


    public boolean isShowing() {
        return mPopupWindow == null ? false:mPopupWindow.isShowing();
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    public void setAnimationStyle(int anim) {

    }

    public interface PopupMenuCallBack {
        boolean onMenuItemSelected(MenuItem menuItem);
    }

    /**
     * With no menu set it reports zero items, so getView and its getItem call are never reached
     * with a null menu.
     */
    class ListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private Menu mMenu;

        public ListAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public void setResource(Menu menu) {
            mMenu = menu;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMenu == null ? 0:mMenu.size();
        }

        @Override
        public MenuItem getItem(int i) {
            return mMenu == null ? null:mMenu.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            // Reuses recycled rows; the title, tag and click listener are set again on every bind,
            // so a reused row reports its new position.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.layout_popupmenu_item, null);
            }

            MenuItem sMenuItem = getItem(index);

            TextView textTitle = (TextView)convertView.findViewById(R.id.abs__title);
            textTitle.setText(sMenuItem.getTitle());
            convertView.setTag(index);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                    if (mCallBack != null ) {
                        // Reads the position from the tag at click time, so it matches the row's
                        // latest binding.
                        int index = (Integer)view.getTag();
                        MenuItem sMenuItem = getItem(index);
                        mCallBack.onMenuItemSelected(sMenuItem);
                    }
                }
            });

            return convertView;
        }
    }

}
