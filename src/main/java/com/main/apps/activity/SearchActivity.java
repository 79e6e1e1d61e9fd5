/*
 * Runs app search. A search field sits in the action bar, with a suggestion list below a fragment
 * area that starts with HotWordFragment. Typed text goes through MyHandler's 500 ms debounce to
 * HttpController; suggestions return through HttpListenerImpl and the handler into KeyListAdapter.
 * A search from the button, the enter or search key, or a suggestion tap replaces the hot-word
 * fragment with an AppListFragment on the back stack, and the searched word becomes the field's
 * hint. The listener registered in onCreate is removed in onDestroy.
 */
package com.main.apps.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.apple.gl.knifetower.R;
import com.main.apps.entity.HotWordInfo;
import com.main.apps.fragment.AppListFragment;
import com.main.apps.fragment.HotWordFragment;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements View.OnClickListener,
		View.OnKeyListener, TextWatcher, AdapterView.OnItemClickListener {

	private ImageView mBtnClear;
	private ImageView mBtnSearch;
	private EditText mTextKeyword;
	private ListView mPromptKeyListView;
	private KeyListAdapter mKeyListAdapter;
	private MyHandler mHandler;
	private HttpListenerImpl mHttpListener;
	private Animation mShowAnimation;
	private AppListFragment mAppListFragment;
	/**
	 * Time of the last accepted searchApp call, used to drop repeats that arrive too soon after
	 * it.
	 */
	private long mLastSearch;
    /**
     * Hint taken from the launch intent. The clear button restores it, and searchApp falls back to
     * it when nothing else is available.
     */
    private String searchKey;

    public static void actionSearchActivity(Context context, String key) {
        Intent sIntent = new Intent(context, SearchActivity.class);
        sIntent.putExtra("key", key);
        context.startActivity(sIntent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatisticsUtil.addOpenMarketViewLog(-2L, 0);
		setContentView(R.layout.layout_activity_search);
		mHandler = new MyHandler();
		mHttpListener = new HttpListenerImpl();
		// Paired with removeListener in onDestroy. Between the two, autocomplete callbacks reach
		// this activity's handler.
		HttpController.getInstance().addListener(mHttpListener);
		mShowAnimation = new AlphaAnimation(0f, 1f);
		mShowAnimation.setDuration(800);
		ActionBar sActionBar = getSupportActionBar();
		sActionBar.setDisplayHomeAsUpEnabled(true);
		sActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		sActionBar.setCustomView(R.layout.layout_title_search);
		sActionBar.getCustomView().startAnimation(mShowAnimation);
        searchKey = getIntent().getStringExtra("key");
		View customView = sActionBar.getCustomView();
		mBtnClear = (ImageView) customView.findViewById(R.id.btn_clear);
		mBtnClear.setOnClickListener(this);
		mBtnSearch = (ImageView) customView.findViewById(R.id.btn_search);
		mBtnSearch.setOnClickListener(this);
		mTextKeyword = (EditText) customView.findViewById(R.id.edit_search_key);
		mTextKeyword.setHint(searchKey);
		// These run before the TextWatcher is attached, so clearing the text here does not trigger
		// onTextChanged or a suggestion request.
		mTextKeyword.setText("");
		mTextKeyword.setOnKeyListener(this);
		mTextKeyword.addTextChangedListener(this);
		mTextKeyword.setOnClickListener(this);
		mKeyListAdapter = new KeyListAdapter(this);
		mPromptKeyListView = (ListView) findViewById(R.id.list_key);
		mPromptKeyListView.setAdapter(mKeyListAdapter);
		mPromptKeyListView.setOnItemClickListener(this);
		// Added only on a fresh start. On recreation the FragmentManager restores its fragments
		// itself, and adding again would stack a second hot-word fragment.
		if (savedInstanceState == null) {
			HotWordFragment sFragment = new HotWordFragment();
			FragmentTransaction sFragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			sFragmentTransaction.add(R.id.fragment, sFragment);
			sFragmentTransaction.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpController.getInstance().removeListener(mHttpListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_search_key:
			// Tapping an empty field copies the hint into it and moves the cursor to the end:
			// empty text with hint "chess" becomes "chess" with selection 5.
			String reminder = mTextKeyword.getText().toString().trim();
			String hint = mTextKeyword.getHint().toString().trim();
			if (TextUtils.isEmpty(reminder)) {
				if (!TextUtils.isEmpty(hint))
					mTextKeyword.setText(hint);
			}
			reminder = mTextKeyword.getText().toString().trim();
			mTextKeyword
					.setSelection(TextUtils.isEmpty(reminder) ? 0 : reminder
							.length());
			break;
		case R.id.btn_search:
			String key = mTextKeyword.getText().toString().trim();
			searchApp(key, true);
			break;
		case R.id.btn_clear:
			// Restores the intent's hint rather than the last searched word, and the empty text
			// then hides the clear button and the suggestions through onTextChanged.
			mTextKeyword.setHint(searchKey);
			mTextKeyword.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (v.getId()) {
		case R.id.edit_search_key:
			// Enter or the search key submits the field's text, and returning true consumes the
			// key so it is not passed on.
			if (keyCode == KeyEvent.KEYCODE_SEARCH
					|| keyCode == KeyEvent.KEYCODE_ENTER) {
				String key = mTextKeyword.getText().toString().trim();
				searchApp(key, true);
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager sFragmentManager = getSupportFragmentManager();
			// While a results fragment is on the back stack, back pops it to return to hot words;
			// only with an empty stack does back reach the default handling.
			if (sFragmentManager.getBackStackEntryCount() > 0) {
				sFragmentManager.popBackStack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the field itself rather than s, trimmed, so spaces alone count as empty. Empty
		// hides the clear button and the list; otherwise a debounced suggestion request is queued.
		String filterStr = mTextKeyword.getText().toString().trim();
		if (TextUtils.isEmpty(filterStr)) {
			mBtnClear.setVisibility(View.GONE);
			filterInput(null);
		} else {
			mBtnClear.setVisibility(View.VISIBLE);
			mHandler.getAutoCompleteSearchKey(filterStr);
		}
	}

	/**
	 * The list is shown only when the field is non-empty and keys has entries. Since this re-reads
	 * the field, suggestions that arrive after the text was cleared stay hidden.
	 */
	private void filterInput(ArrayList<String> keys) {
		String filterStr = mTextKeyword.getText().toString().trim();
		if (TextUtils.isEmpty(filterStr) || keys == null || keys.size() == 0) {
			mPromptKeyListView.setVisibility(View.INVISIBLE);
		} else {
			mPromptKeyListView.setVisibility(View.VISIBLE);
		}
		// addAll ignores null, so on the empty-text path the adapter keeps its old keys while the
		// list is invisible.
		mKeyListAdapter.addAll(keys);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String key = mKeyListAdapter.getItem(position);
		searchApp(key, true);
	}

	/**
	 * Synchronized with the timestamp check to drop bursts: a second call 300 ms after an accepted
	 * one returns, even with a different word. The empty-word fallback is the field's hint, then
	 * searchKey; if both are empty nothing is searched.
	 */
	public synchronized void searchApp(String word, boolean manual) {
		// ignore searches fired within 500 ms of the previous one
		if (System.currentTimeMillis() - mLastSearch < 500) {
			return;
		}
		// The timestamp is stored before the empty-word check, so a call that ends with nothing to
		// search still blocks calls for the next 500 ms.
		mLastSearch = System.currentTimeMillis();
		if (TextUtils.isEmpty(word)) {
			String key = mTextKeyword.getHint().toString().trim();
			if (!TextUtils.isEmpty(key)) {
				word = key;
			} else {
                if (TextUtils.isEmpty(searchKey)) {
                    return;
                } else {
                    word = searchKey;
                }
			}
		}
		mPromptKeyListView.setVisibility(View.INVISIBLE);
		StatisticsUtil.addSearchWordLog(word);
		HotWordInfo sHotWordInfo = new HotWordInfo();
		// sId is 0 for a manual search and 1 otherwise; every caller here passes true.
		sHotWordInfo.sId = manual ? 0 : 1;
		sHotWordInfo.title = word;
		Bundle sBundle = AppListFragment.newArgumengs(
				-2L,
				-2L, sHotWordInfo);
		mAppListFragment = new AppListFragment();
		mAppListFragment.setArguments(sBundle);
		FragmentManager sFragmentManager = getSupportFragmentManager();
		FragmentTransaction sFragmentTransaction = sFragmentManager
				.beginTransaction();
		// Pops any earlier results entry before adding the new one, so repeated searches do not
		// pile up results on the back stack and back still leads to hot words.
		if (sFragmentManager.getBackStackEntryCount() > 0) {
			sFragmentManager.popBackStack();
		}
		sFragmentTransaction.addToBackStack(HotWordFragment.class
				.getSimpleName());
		sFragmentTransaction.replace(R.id.fragment, mAppListFragment,
				AppListFragment.class.getSimpleName());
		sFragmentTransaction.commit();
		mKeyListAdapter.clearAll();
		// Clearing the text fires onTextChanged with empty input, which hides the clear button and
		// the suggestions. The word moves into the hint, so tapping the field or searching with it
		// empty reuses it.
		mTextKeyword.setText("");
		mTextKeyword.setHint(word);
		dismissIme();
	}

	private void dismissIme() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextKeyword.getWindowToken(),
				InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		/**
		 * Handled after an autocomplete result has been queued; carries the list under "list".
		 */
		public static final int REFRESH_AUTO_COMPLETE_KEY = 0x1;
		/**
		 * Delayed request message; carries the typed text under "text".
		 */
		public static final int MSG_GET_AUTO_COMPLETE_SEARCH_KEY = 0x2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_AUTO_COMPLETE_KEY:
				Bundle sBundle = msg.getData();
				ArrayList<String> list = sBundle.getStringArrayList("list");
				filterInput(list);
				break;
			case MSG_GET_AUTO_COMPLETE_SEARCH_KEY:
				Bundle bundle = msg.getData();
				String text = bundle.getString("text");
				HttpController.getInstance().getAutoCompleteSearchKey(text,
						mHttpListener);
				break;
			default:
				break;
			}
		}

		// debounce: request suggestions only after input has paused for 500 ms
		public void getAutoCompleteSearchKey(String text) {
			// Drops any pending request, so only the last text in a 500 ms pause is sent: typing
			// "a", "ab", "abc" quickly sends only "abc".
			removeMessages(MSG_GET_AUTO_COMPLETE_SEARCH_KEY);
			Message msg = obtainMessage(MSG_GET_AUTO_COMPLETE_SEARCH_KEY);
			msg.getData().putString("text", text);
			sendMessageDelayed(msg, 500);
		}

		public void refreshAutoCompleteSearchKey(ArrayList<String> list) {
			// Routes the HTTP callback's list through this handler, which was built on the main
			// thread in onCreate, so the list view is updated on that thread; an older pending
			// refresh is replaced.
			removeMessages(REFRESH_AUTO_COMPLETE_KEY);
			Message msg = obtainMessage(REFRESH_AUTO_COMPLETE_KEY);
			msg.getData().putStringArrayList("list", list);
			sendMessage(msg);
		}
	}

	class HttpListenerImpl extends HttpController.HttpListener {

		@Override
		public void getAutoCompleteSearchKeyCallBack(ArrayList<String> list,
				int status) {
			// Only status 100 with a non-null list is forwarded; any other result is ignored, and
			// the current suggestions stay as they are.
			if (status == 100) {
				if (list != null) {
					mHandler.refreshAutoCompleteSearchKey(list);
				}
			}
		}

	}

	class KeyListAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<String> keys = new ArrayList<String>();
		private LayoutInflater mLayoutInflater;

		public KeyListAdapter(Context mContext) {
			super();
			this.mContext = mContext;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Replaces the whole key list with sList; a null list leaves the current keys untouched.
		 */
		public void addAll(ArrayList<String> sList) {
			if (sList != null) {
				keys.clear();
				keys.addAll(sList);
				notifyDataSetChanged();
			}
		}

		public void clearAll() {
			if (keys != null) {
				keys.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public String getItem(int position) {
			return keys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the ListView passes one and inflates only when there is
			// none.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.list_item_popup_search_key, null);
			}
			TextView sTextView = (TextView) convertView
					.findViewById(R.id.tv_key);
			sTextView.setText(getItem(position));
			return convertView;
		}
	}
}
