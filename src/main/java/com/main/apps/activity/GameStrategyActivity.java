package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 某一游戏攻略分类下的攻略列表，点击打开攻略页(GameDetailActivity)
 * 接口: m=r&classcode=&pageindex= 返回 {code:1,pagecount,list:[{RaidersId,RaidersTitle}]}
 */
public class GameStrategyActivity extends BaseActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	private String listUrl = "http://api.gamehub.example/api.aspx?m=r&classcode=";
	private HttpUtils httpUtils = new HttpUtils(5000);
	private ArrayAdapter<String> adapter;
	private ArrayList<String> ids = new ArrayList<String>();
	private int classCode;
	private int pageIndex;
	private int pageCount = 1;
	private boolean loading;

	public static void actionAppDetailActivity(Context context, int classCode, String className) {
		Intent sIntent = new Intent(context, GameStrategyActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra("classcode", classCode);
		sIntent.putExtra("classname", className);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("classname"));
		classCode = getIntent().getIntExtra("classcode", -1);
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		setContentView(listView);
		loadNextPage();
	}

	private void loadNextPage() {
		if (loading || pageIndex >= pageCount) {
			return;
		}
		loading = true;
		httpUtils.send(HttpRequest.HttpMethod.GET, listUrl + classCode + "&pageindex=" + (pageIndex + 1),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loading = false;
						try {
							JSONObject jobj = new JSONObject(responseInfo.result);
							if (jobj.getInt("code") != 1) {
								return;
							}
							pageIndex++;
							pageCount = jobj.getInt("pagecount");
							JSONArray array = jobj.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								ids.add(item.getString("RaidersId"));
								adapter.add(item.getString("RaidersTitle"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loading = false;
						showToast("加载失败");
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GameDetailActivity.actionAppDetailActivity(this, ids.get(position), adapter.getItem(position));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadNextPage();
		}
	}
}
