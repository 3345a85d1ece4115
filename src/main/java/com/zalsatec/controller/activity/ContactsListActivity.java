/*
 * Shows a pageable list of contacts for one file and lets the user pick one, which is returned to
 * the caller as the activity result. onCreate reads the file id, builds the loading dialog and
 * views, then requests page 0. Pull-to-refresh repeats that request, and scrolling to the bottom
 * asks for the next page. Each ShareLinkTask response is parsed into Member objects and appended
 * to the contacts list, which the adapter reads directly. Tapping the search header opens
 * ContactsSearchingActivity, and the contact chosen there is passed straight back to this
 * activity's caller.
 */
package com.zalsatec.controller.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.zalsatec.view.AvatarDrawable;
import com.zalsatec.view.RefreshListView;
import com.zalsatec.view.RefreshListViewBase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsListActivity extends BaseFragmentActivity {
	private RefreshListView refreshListView;
	private ListView listView;
	private Dialog loadingDialog;
	private ImageView closeButton;
	/**
	 * Id from the "FileNeid" extra, or -1 when the caller did not supply it; it is sent with every
	 * page request and passed on to the search screen.
	 */
	private int fileId;
	/**
	 * The adapter holds this same list by reference, so any change made in retrieveContacts is
	 * drawn after notifyDataSetChanged.
	 */
	private List<Member> contacts = new ArrayList<Member>();
	private ContactsListActivity.ContactListAdapter adapter;
	/**
	 * Server-reported total taken from the page-0 response and compared with the rows on screen to
	 * decide whether another page exists.
	 */
	private int totalCount = 0;
	private int currentPage = 0;
	public static int REQUEST_CONTACT_SEARCHING = 1000;
	private TextView titleView;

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
		loadFirstPage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A search result with RESULT_OK and data is forwarded unchanged as this screen's own
		// result; a cancelled search leaves this screen open.
		if (requestCode == REQUEST_CONTACT_SEARCHING) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * Page 0 is the only response that clears the list and resets totalCount, so a refresh
	 * replaces the rows instead of appending to them.
	 */
	private void loadFirstPage() {
		this.currentPage = 0;
		this.retrieveContacts(fileId, "", currentPage);
	}

	private void initViews() {
		closeButton = (ImageView) this.findViewById(R.id.close_preview);
		closeButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.document_name);
		titleView.setText(R.string.select_contact);
		refreshListView = (RefreshListView) findViewById(R.id.contacts_list);

		refreshListView.addSearchHeader();
		refreshListView.setOnSearchListener(new RefreshListViewBase.OnHeaderClickListener() {
			@Override
			public void onSearchClick() {
				Intent intent = new Intent(ContactsListActivity.this, ContactsSearchingActivity.class);
				intent.putExtra("FileNeid", ContactsListActivity.this.fileId);
				startActivityForResult(intent, ContactsListActivity.REQUEST_CONTACT_SEARCHING);
			}

			@Override
			public void onSortClick() {
			}
		});
		refreshListView.setOnRefreshListener(new RefreshListViewBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 下拉刷新
				loadFirstPage();
			}
		});

		listView = refreshListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position is shifted by one because the code treats position 0 as the row ahead
				// of the contacts, so a tap on position 1 returns contacts index 0.
				Member member = contacts.get(position - 1);
				Intent intent = new Intent();
				intent.putExtra("concerned_contact", member);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						) {
					// The shown footer acts as a lock: while a next-page request is in flight, a
					// second idle event returns here instead of starting another request, and the
					// callback hides the footer again.
					if (refreshListView.isFooterShown()) {
						return;
					}
					refreshListView.showFooter();//锁定
					// With totalCount 50 and 21 rows (20 contacts plus the leading row), 50 > 20,
					// so page currentPage + 1 is requested; once the counts match, the footer is
					// hidden and nothing more is loaded.
					if (totalCount > view.getCount() - 1) {
						retrieveContacts(fileId, "", currentPage + 1);
					}
					else {
						refreshListView.hideFooter();//关闭
					}
				}
			}

		});
		adapter = new ContactListAdapter(this.contacts);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.close_preview) {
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
	 * Runs a ShareLinkTask for one page; the callback merges the parsed members into contacts and
	 * refreshes the adapter.
	 */
	public void retrieveContacts(int fileId, String keyword, final int page) {
		AsyncOperationEngine.execute(new ShareLinkTask(fileId, keyword, page, new ShareLinkTask.ShareLinkCallback() {
			@Override
			public void onResult(int retCode, int statusCode, JSONObject response) {
				// The pull indicator and the footer lock are both released first, whatever the
				// status, so a failed request never leaves paging blocked.
				refreshListView.cancelPull();
				refreshListView.hideFooter();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					// The page number is taken from the callback's retCode rather than the page
					// argument, and page 0 clears the list before rows are appended.
					currentPage = retCode;
					if (currentPage == 0) {
						contacts.clear();
						totalCount = response.optInt("size");
					}

					JSONArray jsonArray = response.optJSONArray("contents");

					// optJSONArray returns null when "contents" is absent, which is treated as no
					// rows.
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						try {
							Member member = new Member();
							JSONObject json = (JSONObject)jsonArray.get(i);
							member.userName = json.optString("user_name");
							member.userId = json.optInt("uid");
							member.email = json.optString("email");
							if (!member.userName.isEmpty()) {
								// The first character of the name becomes the avatar text; an
								// empty name leaves avatarUrl unset.
								member.avatarUrl = member.userName.charAt(0) + "";
							}
							// Color.parseColor throws for a missing or malformed "profile_color",
							// and the member then keeps its default color.
							try {
								member.permission = Color.parseColor(json.optString("profile_color"));
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							// The signed-in user's own entry is skipped by comparing the uid, as a
							// string, with AppContext.userId.
							if (!AppContext.userId.equals(member.userId + "")) {
								contacts.add(member);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// An empty list after the merge shows a toast and still refreshes the
					// adapter.
					if (contacts.size() == 0) {
						adapter.notifyDataSetChanged();
						Toast.makeText(ContactsListActivity.this, R.string.contact_list_null, Toast.LENGTH_SHORT).show();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(ContactsListActivity.this, R.string.contact_list_null, Toast.LENGTH_SHORT).show();
				}
			}
		}));
	}

	public class ContactListAdapter extends BaseAdapter {
		private List<Member> contacts;

		public ContactListAdapter(List<Member> contacts) {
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
			Member member = contacts.get(position);
			ContactListViewHolder holder;
			// New rows are inflated and their three text views cached in a holder; recycled rows
			// get the holder back from their tag.
			if (convertView == null) {
				holder = new ContactListViewHolder();
				convertView = View
						.inflate(ContactsListActivity.this, R.layout.list_item_contact, null);
				holder.emailView = (TextView) convertView
						.findViewById(R.id.tv_email);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.avatarView = (TextView) convertView
						.findViewById(R.id.image_user);
				convertView.setTag(holder);
			} else {
				holder = (ContactListViewHolder) convertView.getTag();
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

	class ContactListViewHolder {
		public TextView emailView;
		public TextView nameView;
		public TextView avatarView;
	}

}
