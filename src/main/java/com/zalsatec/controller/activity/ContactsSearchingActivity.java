/*
 * Searches one file's contacts as the user types and returns the tapped contact to the caller as
 * the activity result. Each change reaches search(), which debounces through a Handler. After 500
 * ms without input, the handler hides the results for an empty keyword, warns about the network,
 * or starts page 0 of a ShareLinkTask query. The handler and the task callback share keyword,
 * lastKeyword and currentPage, and lastKeyword lets the callback drop answers to older keywords.
 * The layout is reused from the contact list, with the title bar and refreshable list hidden in
 * favour of a search header and a plain results list.
 */
package com.zalsatec.controller.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.model.comment.Member;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.net.task.file.ShareLinkTask;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.AvatarDrawable;
import com.zalsatec.widget.EmptyView;
import com.zalsatec.view.RefreshListView;
import com.zalsatec.view.SearchEditText;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsSearchingActivity extends BaseFragmentActivity implements SearchEditText.SearchTypeListener {

	private ListView listView;
	private Dialog loadingDialog;
	private RefreshListView refreshListView;
	private ImageView closeButton;
	private int fileId;
	private List<Member> contacts = new ArrayList<Member>();
	private ContactsSearchingActivity.SearchResultAdapter adapter;
	private int totalCount = 0;
	private int currentPage = 0;
	private SearchEditText searchEditText;
	private String keyword;
	private View titleBar;
	private View searchHeader;
	private EmptyView emptyView;
	/**
	 * Keyword of the most recently started query; any response whose keyword differs is discarded.
	 */
	private String lastKeyword = "";

	/**
	 * msg.what is not inspected, so every message runs the same logic, and it reads the keyword
	 * current when it fires, not the one current when it was posted.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An empty keyword clears the screen by hiding both the results and the empty view,
			// without any request.
			if (StringUtils.isEmpty(keyword)) {
				runOnUiThread(new Runnable() {
					public void run() {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
				});
			} else {
				int currentNetWork = CommonUtils
						.getNetworkType(ContactsSearchingActivity.this);
				// 网络类型为 3 时提示网络错误
				if (currentNetWork != 3) {
					// Each new keyword starts at page 0 so the callback clears old results, and
					// lastKeyword is set before the request so that its response is accepted.
					currentPage = 0;
					lastKeyword = keyword;
					retrieveContacts(keyword, currentPage);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									ContactsSearchingActivity.this,
									getString(R.string.error_net),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	};
	private ContactsSearchingActivity.SearchRunnable searchTask = new ContactsSearchingActivity.SearchRunnable();

	/**
	 * Posted with a delay by search(); its only job is to wake the handler.
	 */
	class SearchRunnable implements Runnable {
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contacts_list);
		this.fileId = getIntent().getIntExtra("FileNeid", -1);
		// 加载框
		loadingDialog = new Dialog(this, R.style.noback_dialog);
		loadingDialog.setContentView(R.layout.loading_dialog_content_view);
		loadingDialog.setOwnerActivity(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		initViews();
	}

	@Override
	public void search(String keyword) {
		this.keyword = keyword;
		handler.removeCallbacks(searchTask);
		handler.postDelayed(searchTask, 500);
	}

	private void searchContacts(final String keyword, final int page) {
		AsyncOperationEngine.execute(new ShareLinkTask(fileId, keyword, page, new ShareLinkTask.ShareLinkCallback() {
			@Override
			public void onResult(int retCode, int statusCode, JSONObject response) {
				// Guards against out-of-order responses: if the user typed "ab" and then "abc", a
				// late answer for "ab" returns here without touching the list.
				if (!lastKeyword.equals(keyword)) {
					return;
				}
				if (statusCode == HttpURLConnection.HTTP_OK) {
					// The handler sets currentPage to 0 before each new keyword, so the list is
					// replaced and totalCount is taken from this response.
					if (currentPage == 0) {
						contacts.clear();
						totalCount = response.optInt("size");
					}

					JSONArray jsonArray = response.optJSONArray("contents");
					// A missing "contents" array makes optJSONArray return null, which is
					// treated as no rows.
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						try {
							Member member = new Member();
							JSONObject json = (JSONObject)jsonArray.get(i);
							member.userName = json.optString("user_name");
							member.userId = json.optInt("uid");
							member.email = json.optString("email");
							if (!member.userName.isEmpty()) {
								member.avatarUrl = member.userName.charAt(0) + "";
							}
							// Color.parseColor throws a RuntimeException, not JSONException, on a
							// bad or empty "profile_color", so it is caught here on its own.
							try {
								member.permission = Color.parseColor(json.optString("profile_color"));
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							// As in the contact list, the signed-in user's own entry is left out
							// by comparing the uid string with AppContext.userId.
							if (!AppContext.userId.equals(member.userId + "")) {
								contacts.add(member);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// No matches, or a failed request below, swaps the list for the empty view;
					// otherwise the list is shown and redrawn.
					if (contacts.size() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				}
				else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}));
	}

	private void initViews() {
		closeButton = (ImageView) this.findViewById(R.id.close_search);
		closeButton.setOnClickListener(this);
		titleBar = findViewById(R.id.title_bar);
		// The shared layout's title bar and refreshable list are hidden and the search header is
		// shown in their place.
		titleBar.setVisibility(View.GONE);
		searchHeader = findViewById(R.id.search_header);
		searchHeader.setVisibility(View.VISIBLE);
		searchEditText = (SearchEditText) findViewById(R.id.SearchEditText);
		searchEditText.setSearchTypeListener(this);
		searchEditText.setIsRealTimeSearch(true);
		searchEditText.setHint(getResources().getString(R.string.search_hint_email));
		emptyView = (EmptyView) findViewById(R.id.empty_view);

		refreshListView = (RefreshListView) findViewById(R.id.contacts_list);
		refreshListView.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.searched_contacts_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// This list has no leading row, unlike the contact list, so position indexes
				// contacts directly.
				Member member = contacts.get(position);
				Intent intent = new Intent();
				intent.putExtra("concerned_contact", member);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		adapter = new ContactsSearchingActivity.SearchResultAdapter(this.contacts);
		listView.setAdapter(adapter);
	}

	@Override
	public void showSearchType(String keyword) {
	}

	@Override
	public void dismissSearchType() {
	}

	@Override
	public void clean() {
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.close_search) {
			finish();
		}
	}

	public void showProgress() {
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void dismissProgress() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Public entry point that forwards to searchContacts, which uses the fileId held by the
	 * activity.
	 */
	public void retrieveContacts(String keyword, final int page) {
		searchContacts(keyword, page);
	}

	public class SearchResultAdapter extends BaseAdapter {
		private List<Member> contacts;

		public SearchResultAdapter(List<Member> contacts) {
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Renders a member exactly as the contact list does: name, email, and the first letter
			// over a drawable colored from the permission field.
			Member member = contacts.get(position);
			ContactsSearchingActivity.SearchViewHolder holder;
			if (convertView == null) {
				holder = new ContactsSearchingActivity.SearchViewHolder();
				convertView = View
						.inflate(ContactsSearchingActivity.this, R.layout.list_item_contact, null);
				holder.emailView = (TextView) convertView
						.findViewById(R.id.tv_email);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.avatarView = (TextView) convertView
						.findViewById(R.id.image_user);
				convertView.setTag(holder);
			} else {
				holder = (ContactsSearchingActivity.SearchViewHolder) convertView.getTag();
			}

			holder.emailView.setText(member.email);
			holder.nameView.setText(member.userName);
			AvatarDrawable drawable = new AvatarDrawable();
			int color = member.permission;
			drawable.setColor(color);
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				holder.avatarView.setBackgroundDrawable(drawable);
			} else {
				holder.avatarView.setBackground(drawable);
			}
			holder.avatarView.setText(member.avatarUrl);

			return convertView;
		}
	}

	class SearchViewHolder {
		public TextView emailView;
		public TextView nameView;
		public TextView avatarView;
	}

}
