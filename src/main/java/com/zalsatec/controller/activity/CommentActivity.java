/*
 * Shows the comment thread of one file as a chat-style list, posts new comments and replies, and
 * deletes them. onCreate reads the file from the intent, fetches its parent folder in the
 * background, and wires the views. The first page of 50 comments loads at once, and older pages
 * are prepended when the list is scrolled back to the top. Enter in the input box sends, and the
 * replyToId/replyToName pair set by startReply decides whether that send becomes a reply.
 * CommentAdapter renders the shared comments list, including any expanded replies, and routes
 * long-presses to one popup menu through selectedComment and menuShowing.
 */
package com.zalsatec.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.comment.Comment;
import com.zalsatec.model.comment.Member;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.net.task.file.ContentPageTask;
import com.zalsatec.net.task.file.FileInfoTask;
import com.zalsatec.net.task.file.FileVersionTask;
import com.zalsatec.net.task.file.ShareUsersTask;
import com.zalsatec.util.ActivityUtil;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.AvatarDrawable;
import com.zalsatec.view.CommentEditText;
import com.zalsatec.view.menu.CommentPopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {
    /**
     * Request code for the contact picker started from onMentionRequested; onActivityResult
     * matches on it.
     */
    public static final int REQUEST_CODE_SELECT_CONTACT = 0;
    /**
     * Extra key under which the contact picker returns the chosen Member.
     */
    public static final String REQUEST_CONCERNED_CONTACT = "concerned_contact";

    private RelativeLayout emptyView;
    private TextView titleText;
    private ImageView closeButton;
    private ListView commentList;
    private CommentAdapter adapter;
    private FileEntity currentFile;
    private CommentEditText commentEdit;
    private TextView inputLimitText;
    /**
     * Id of the top-level comment the next send should attach to; -1 means the next send is a
     * plain comment. It is reset to -1 after every send result.
     */
    private long replyToId;
    /**
     * Name of the user being replied to; it is copied into the outgoing comment's replyName and
     * cleared together with replyToId.
     */
    private String replyToName;
    private RelativeLayout moreMessageView;
    private RelativeLayout sendFailLayout;
    /**
     * Cap on top-level comments; when totalCount equals it exactly, the input is disabled and
     * startReply refuses.
     */
    public final int COMMESNT_MAX = 200;
    /**
     * The same list object the adapter holds, so inserts made here and through adapter.addComment
     * change the same data.
     */
    private List<Comment> comments;
    /**
     * Last page that loaded with code 200; the scroll listener asks for pageIndex + 1.
     */
    private int pageIndex = 0;
    /**
     * Server-reported top-level total, adjusted locally by +1 on a successful post and -1 on a
     * successful delete.
     */
    private int totalCount = 0;
    /**
     * Any message hides the send-failure banner; the failed-send path posts one a second after
     * showing it.
     */
    private Handler handler;
    /**
     * Guards the scroll listener so only one page request is in flight at a time.
     */
    private boolean loadingMore;
    private CommentPopupMenu popupMenu;
    /**
     * True while the popup menu is visible, so back closes the menu instead of the screen.
     */
    private boolean menuShowing;
    /**
     * Comment the popup actions operate on; set by a long-press on a row or a reply, or by a tap
     * on a failed-send icon.
     */
    private Comment selectedComment;
    /**
     * Blocks repeated Enter presses from sending the same text twice; it is cleared when the send
     * result arrives or the text is rejected as empty.
     */
    private boolean submitting;
    /**
     * Stays null until loadParentDirectory's request succeeds; until then only the user's own
     * comments offer delete.
     */
    private FileEntity parentDirectory;

    public CommentActivity() {
        replyToId = -1;
        loadingMore = false;
        submitting = false;

        // The no-argument Handler binds to the looper of the thread that constructs the activity.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                sendFailLayout.setVisibility(View.GONE);
            }
        };

        menuShowing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_comment_activity);
        // Every later request reads currentFile, so the intent must carry it under "currentFile".
        currentFile = (FileEntity) getIntent().getSerializableExtra("currentFile");

        // Started before the views exist; its result is only read later, when a long-press decides
        // whether delete is shown.
        loadParentDirectory();

        // init ui
        initViews();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open popup menu and only closes the activity when none is
        // showing.
        if (menuShowing) {
            popupMenu.setVisibility(View.GONE);
            menuShowing = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed pick from the contact picker is handled; a cancel or a null intent
        // leaves the input untouched.
        if (requestCode == REQUEST_CODE_SELECT_CONTACT && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Member m = (Member) data.getSerializableExtra(REQUEST_CONCERNED_CONTACT);

            // false is passed through unchanged to CommentEditText.addMentionedContact.
            insertMention(m, false);
        }
    }

    /**
     * 初始化页面元素
     */
    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.close_preview);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.document_name);
        titleText.setText(R.string.comment);
        emptyView = (RelativeLayout) findViewById(R.id.empty_view_comment);
        moreMessageView = (RelativeLayout) View.inflate(this, R.layout.layout_more_two_hundred_message, null);
        sendFailLayout = (RelativeLayout) findViewById(R.id.fl_sendfail);
        popupMenu = (CommentPopupMenu) findViewById(R.id.menu);
        // Each action hides the menu itself, which leaves menuShowing true, so the next back press
        // hides the already hidden menu before the activity can close.
        popupMenu.setOnItemClickListener(new CommentPopupMenu.OnMenuItemClickListener() {
            @Override
            public void onCopy() {
                StringUtils.copyToClipboard(selectedComment.content, CommentActivity.this);
                popupMenu.setVisibility(View.GONE);
            }

            @Override
            public void onReply() {
                // Starts the reply and, when this comment's replies are collapsed, fetches them so
                // the new reply lands in an open thread.
                Comment comment = selectedComment;
                startReply(comment);
                if (!comment.selected) {
                    loadReplies(100, 0, comment);
                }
                popupMenu.setVisibility(View.GONE);
            }

            @Override
            public void onResend() {
                Comment comment = selectedComment;
                // Setting TYPE_NONE makes the adapter show the sending spinner again while the
                // resend is in flight.
                comment.level = Comment.TYPE_NONE;

                sendComment(comment);
                popupMenu.setVisibility(View.GONE);
            }

            @Override
            public void onDelete() {
                popupMenu.setVisibility(View.GONE);
                DialogUtils.showConfirm(CommentActivity.this, R.string.info, R.string.comment_delete_info, new DialogUtils.ConfirmListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        // selectedComment is read when the user confirms, not when the menu item
                        // was tapped.
                        Comment comment = selectedComment;
                        deleteComment(comment);
                    }
                });

            }

            @Override
            public void onDismiss() {
                popupMenu.setVisibility(View.GONE);
            }
        });

        inputLimitText = (TextView) findViewById(R.id.input_limit);
        commentEdit = (CommentEditText) findViewById(R.id.et_comment1);
        commentEdit.setHint(R.string.comment_hint);
        setupInputListeners();

        commentList = (ListView) findViewById(R.id.list_comments);
        comments = new ArrayList<Comment>();
        adapter = new CommentAdapter(this, comments);
        commentList.setEmptyView(emptyView);
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 是否滚动到顶部
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    // A loaded count equal to the total means every page is already present.
                    if (view.getCount() == totalCount) {
                        return;
                    }
                    // The first page is pageIndex 0, so scrolling to the top asks for the next
                    // older page of 50.
                    if (totalCount > view.getCount() && !loadingMore) {
                        loadingMore = true;
                        loadComments(currentFile.neid, 50, pageIndex + 1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        commentList.setAdapter(adapter);
        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // getCommentAt returns null for header positions; consuming the event stops any
                // other long-click handling.
                Comment wrapper = adapter.getCommentAt(position);
                if (wrapper == null) {
                    return true;
                }

                selectedComment = wrapper;
                popupMenu.setVisibility(View.VISIBLE);
                popupMenu.showReplyItem(true);
                popupMenu.showResendItem(false);

                // a manager of the parent folder may delete any comment, others only their own
                if (parentDirectory != null && parentDirectory.canManage) {
                    popupMenu.showDeleteItem(true);
                } else {
                    if (wrapper.uid.equals(AppContext.userId)) {
                        popupMenu.showDeleteItem(true);
                    } else {
                        popupMenu.showDeleteItem(false);
                    }
                }

                // Reply is offered only on other users' comments, whatever the delete permission.
                if (wrapper.uid.equals(AppContext.userId)) {
                    popupMenu.showReplyItem(false);
                } else {
                    popupMenu.showReplyItem(true);
                }

                menuShowing = true;

                return true;
            }
        });

        // pageIndex is still 0 here, so this is the first, newest page.
        loadComments(currentFile.neid, 50, pageIndex);
    }

    /**
     * 加载评论
     */
    private void loadComments(int order, int pageSize, final int page) {
        // currentFile.neid goes in as the first argument; the page and page size follow.
        ContentPageTask task = new ContentPageTask(order, pageSize, page, new ContentPageTask.ContentPageCallback() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code == 200) {
                    // pageIndex only advances on success, so a failed page is asked for again on
                    // the next scroll to the top.
                    pageIndex = page;
                    JSONArray array = json.optJSONArray("comments");
                    totalCount = json.optInt("total");
                    if (totalCount == COMMESNT_MAX) {//从200评论开始，不能输入评论
                        commentEdit.setText(R.string.comment_more_than_no_edit);
                        commentEdit.setEnabled(false);
                    }
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        Comment comment = Comment.fromJson(array.optJSONObject(i));
                        comment.level = Comment.STATE_OPEN;

                        // Each item is inserted at index 0, which reverses the page's order and
                        // places an older page above the rows already shown.
                        comments.add(0, comment);
                    }
                    adapter.notifyDataSetChanged();
                    if (size > 0) {
                        // For an older page, selecting index size keeps the row that was at the
                        // top in view after the prepend. For example, 50 new rows put the old
                        // first row at index 50. For the first page, size - 1 selects the last
                        // row, so the list opens at the bottom.
                        if (pageIndex != 0) {
                            commentList.setSelection(size);
                        } else {
                            commentList.setSelection(size - 1);
                        }
                    }
                }
                // loadingMore and the progress dialog are cleared whatever the result code, so
                // after a failed page the next scroll to the top asks for it again.
                loadingMore = false;
                dismissProgress();
            }
        });
        showProgress();
        AsyncOperationEngine.execute(task);
    }

    /**
     * Replaces parent.replies with one fetched page; callers in this class always pass 100 and
     * page 0.
     */
    private void loadReplies(int pageSize, int pageNo, final Comment parent) {
        FileVersionTask task = new FileVersionTask(parent.neId, pageSize, pageNo, parent.commentId, new FileVersionTask.FileVersionCallback() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code == 200) {
                    JSONArray array = json.optJSONArray("comments");
                    // A fresh list is built, so replies added locally before this call are
                    // replaced by the server's copy.
                    parent.replies = new ArrayList<Comment>();
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        Comment reply = Comment.fromJson(array.optJSONObject(i));
                        reply.level = Comment.STATE_OPEN;

                        // Inserting at index 0 reverses the server order, the same way
                        // loadComments does.
                        parent.replies.add(0, reply);
                    }
                    // selected marks the thread as expanded; getView then draws the replies
                    // instead of the reply count.
                    parent.selected = true;
                    adapter.notifyDataSetChanged();
                }
                dismissProgress();
            }
        });

        showProgress();
        AsyncOperationEngine.execute(task);
    }

    /**
     * 发送评论
     */
    private void sendComment(Comment comment) {
        // The outgoing comment is not added to the list before sending. A top-level comment
        // appears only after code 200, and a reply only when its thread is expanded or reloaded.
        AsyncOperationEngine.execute(new ShareUsersTask(currentFile, comment, new ShareUsersTask.UsersCallback() {
            @Override
            public void onResult(Comment unsent, int code, JSONObject json) {
                // A null comment ends the send with no UI change other than releasing the
                // submitting guard.
                if (unsent == null) {
                    submitting = false;
                    return;
                }

                // replyToId is read when the result arrives, not when the send started.
                if (replyToId != -1) {
                    if (code == 200) {
                        unsent.level = Comment.STATE_OPEN;
                        unsent.commentId = json.optLong("id");
                        unsent.replyName = json.optString("reply_name");
                        // Only top-level items are searched, so replyToId must be a top-level
                        // commentId, as startReply arranges.
                        Comment target = adapter.findCommentById(replyToId);
                        if (target.replies == null) {
                            target.replies = new ArrayList<Comment>();
                        }

                        // An expanded thread gets the reply appended at once. A collapsed one only
                        // has its counter bumped and is reloaded from the server.
                        if (target.selected) {
                            target.replies.add(unsent);
                            target.replyNum++;
                        } else {
                            target.replyNum++;
                            // unsent is a new Comment built by the Enter handler, whose selected
                            // field is never set in this class.
                            if (!unsent.selected) {
                                loadReplies(100, 0, target);
                            }
                        }

                        commentEdit.setText("");
                        commentEdit.setHint(R.string.comment_hint);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (json != null) {
                            String message = json.optString("message");
                            if (!StringUtils.isEmpty(message)) {
                                Toast.makeText(CommentActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // The reply target covers exactly one send; the next Enter posts a top-level
                    // comment unless startReply runs again.
                    replyToId = -1;
                    replyToName = null;
                    submitting = false;
                    return;
                }

                // On code 200 a top-level send is appended at the end, which is the bottom of the
                // list.
                if (code == 200) {
                    unsent.level = Comment.STATE_OPEN;
                    unsent.commentId = json.optLong("id");
                    adapter.addComment(unsent);
                    adapter.notifyDataSetChanged();
                    // comments is the adapter's list, so its last index is the row just added.
                    commentList.setSelection(comments.size() - 1);
                    totalCount++;

                    commentEdit.setText("");
                    // Uses the same exact-equality cap check as loadComments, so the post that
                    // reaches 200 locks the input.
                    if (totalCount == COMMESNT_MAX) {//从200评论开始，不能输入评论
                        commentEdit.setText(R.string.comment_more_than_no_edit);
                        commentEdit.setEnabled(false);
                    }
                } else {
                    if (json != null) {
                        String message = json.optString("message");
                        if (!StringUtils.isEmpty(message)) {
                            Toast.makeText(CommentActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The failure banner is shown for about one second. The posted runnable sends
                    // message 0, and the handler's handleMessage hides the banner.
                    sendFailLayout.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                        }
                    }, 1000);
                }
                replyToId = -1;
                replyToName = null;
                submitting = false;
            }
        }));
    }

    /**
     * A comment whose level is not STATE_OPEN has no server confirmation, so it is only dropped
     * from the list without a request.
     */
    private void deleteComment(final Comment comment) {
        if (comment.level != Comment.STATE_OPEN) {
            adapter.removeComment(comment);
            adapter.notifyDataSetChanged();
        } else {
            // The request goes out without a confirmation from this method; the confirmation
            // dialog is shown by the popup's onDelete before this is called.
            AsyncOperationEngine.execute(new FileInfoTask(currentFile, comment, new FileInfoTask.FileInfoCallback() {
                @Override
                public void onResult(Comment deleted, int code, JSONObject json) {
                    if (code == 200) {
                        String rst = json.optString("result");
                        if ("success".equals(rst)) {
                            // Both 0 and -1 mean top-level here. Locally posted top-level comments
                            // carry -1 because replyToId is -1 when the Enter handler builds them.
                            if (deleted.replyId != 0 && deleted.replyId != -1) {
                                Comment c = adapter.findCommentById(deleted.replyId);
                                c.replyNum--;
                                c.replies.remove(deleted);
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.removeComment(deleted);
                                adapter.notifyDataSetChanged();
                                // Deleting a top-level comment can bring the count below the cap,
                                // so the input is cleared and re-enabled.
                                commentEdit.setText("");
                                commentEdit.setEnabled(true);
                                totalCount--;
                            }
                            Toast.makeText(CommentActivity.this, R.string.comment_delete_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CommentActivity.this, R.string.comment_delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(CommentActivity.this, R.string.comment_delete_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }));
        }
    }

    /***
     * 插入一个@某人的内容上去
     *
     * @param member 被@的人
     */

    private void insertMention(Member member, boolean add) {
        commentEdit.addMentionedContact(member, add);

        commentEdit.requestFocus();
    }

    /**
     * Prepares the input for a reply; the reply itself is sent on the next Enter press.
     */
    private void startReply(Comment item) {
        // At the cap the reply is refused with a toast and no reply state is set.
        if (totalCount == COMMESNT_MAX) {
            Toast.makeText(this, R.string.comment_more_than_no_edit, Toast.LENGTH_SHORT).show();
            return;
        }

        // A comment with replyId 0 is replied to by its own commentId. Otherwise its replyId is
        // reused, so answering a reply still targets the top-level comment that findCommentById
        // looks up.
        replyToId = item.replyId == 0 ? item.commentId : item.replyId;
        replyToName = item.userName;
        commentEdit.requestFocus();
        // Mentions picked for an earlier draft are dropped so they do not ride along on the reply.
        commentEdit.clearMentionedContacts();
        commentEdit.setHint(getString(R.string.comment_reply) + " " + item.userName);
    }

    /**
     * 输入框监听
     */
    private void setupInputListeners() {
        // Enter on key-down is the only send trigger; other keys fall through to the default
        // handling.
        commentEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Enter presses are swallowed while a send is pending.
                    if (submitting) {
                        return true;
                    }
                    submitting = true;

                    String commentText = ((EditText) v).getText().toString();
                    // Text made only of whitespace is rejected like empty text, and the guard is
                    // released so the user can try again.
                    if (StringUtils.isEmpty(commentText) || commentText.trim().length() <= 0) {
                        Toast.makeText(CommentActivity.this, R.string.comment_can_not_empty, Toast.LENGTH_SHORT).show();
                        submitting = false;
                        return true;
                    }
                    final Comment comment = new Comment();
                    comment.content = commentText;
                    comment.createTime = System.currentTimeMillis();
                    comment.userName = AppPreferences.getInstance().getUserName();
                    comment.uid = AppContext.userId;
                    comment.profileColor = Color.parseColor(AppPreferences.getInstance().getUserColor());
                    comment.level = Comment.TYPE_NONE;
                    comment.images = new ArrayList<String>();
                    // replyToId and replyToName are copied in at send time, so a reply set up by
                    // startReply travels inside the comment.
                    comment.replyId = replyToId;
                    comment.replyName = replyToName;
                    // Mentioned members are stored as their userId strings in comment.images. With
                    // no mentions the list holds one empty string rather than being empty.
                    List<Member> ids = commentEdit.getmMentionedContacts();
                    if (ids.size() > 0) {
                        for (Member id : ids) {
                            comment.images.add(id.userId + "");
                        }
                        commentEdit.clearMentionedContacts();
                    } else {
                        comment.images.add("");
                    }
                    // The length counter is hidden while the send is in flight.
                    inputLimitText.setVisibility(View.GONE);
                    sendComment(comment);
                    return true;
                }
                return false;
            }
        });

        commentEdit.setOnCommentEditStateChangedListener(new CommentEditText.OnCommentEditStateChangedListener() {
            @Override
            public void onInputLengthChanged(boolean show, int length, int maxLength) {
                // CommentEditText decides when the counter appears; this callback only renders it
                // as "length/max".
                if (show) {
                    inputLimitText.setVisibility(View.VISIBLE);
                    inputLimitText.setText(length + "/" + maxLength);
                } else {
                    inputLimitText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onMentionRequested() {
                // A file whose parent path is "/" cannot mention anyone; a toast says so instead
                // of opening the picker.
                if (currentFile.parentPath.equals("/")) {
                    // The toast's y offset is the input's top on screen minus its height minus
                    // twice 11dp, which places it above the box. For example, a top at 1500 px, a
                    // height of 120 px and 11dp at 33 px give 1500 - 120 - 66 = 1314.
                    int offset = commentEdit.getHeight();
                    int offset2 = ActivityUtil.dip2px(11.0F) * 2;
                    int[] location = {0, 0};
                    commentEdit.getLocationOnScreen(location);

                    Toast toast = Toast.makeText(CommentActivity.this,
                            R.string.toast_directory_cannot_at_member, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (location[1] - offset - offset2));
                    toast.show();
                } else {
                    // The picker gets the file's neid and returns its Member through
                    // onActivityResult under REQUEST_CONCERNED_CONTACT.
                    Intent intent = new Intent(CommentActivity.this, ContactsSearchingActivity.class);
                    intent.putExtra("FileNeid", currentFile.neid);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_CONTACT);
                }
            }
        });
    }

    /**
     * Colours each mention in the comment text and returns the spanned text. A mention runs from
     * an '@' up to, but not including, the next U+2005 space. Mentions of the current user are
     * red; all others use comment_concerned_person.
     */
    private SpannableString buildMentionText(Comment comment) {
        if (comment == null || comment.content.length() < 0)
            return null;

        List<MentionSpanRange> ranges = new ArrayList<MentionSpanRange>();
        // count is the index of the current mention, which pairs the nth mention with the nth
        // entry of atUserIds.
        int lastRightSeparatorPos = 0, lastAtPos = 0, count = -1;
        for (int i = 0; i < comment.content.length(); i++) {
            if (comment.content.charAt(i) == '@')
                lastAtPos = i;

            if (comment.content.charAt(i) == '\u2005' && lastAtPos >= lastRightSeparatorPos) {
                count++;
                MentionSpanRange range = new MentionSpanRange();
                range.start = lastAtPos;
                range.end = i;
                // With fewer ids than mentions, userId stays 0 and the mention gets the non-self
                // colour unless the current user's id parses to 0.
                if (comment.atUserIds.size() > count)
                    range.userId = comment.atUserIds.get(count);
                ranges.add(range);
                lastRightSeparatorPos = i;
            }
        }

        SpannableString ss = new SpannableString(comment.content);
        for (MentionSpanRange range : ranges) {
            // AppContext.userId is parsed to an int for the comparison with the stored id.
            int color = range.userId == Integer.parseInt(AppContext.userId) ? getResources().getColor(R.color.red) : getResources().getColor(R.color.comment_concerned_person);
            ss.setSpan(new ForegroundColorSpan(color), range.start, range.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        }
        return ss;
    }

    /**
     * Builds "replier … target:" from the comment_reply_to format and blackens the text between
     * the two names. It assumes the formatted string begins with replyUserName and ends with
     * targetUserName.
     */
    private SpannableString buildReplyTitle(String replyUserName, String targetUserName) {
        String title = String.format(getResources().getString(R.string.comment_reply_to), replyUserName, targetUserName) + ":";
        SpannableString ss = new SpannableString(title);
        int black = getResources().getColor(R.color.black);
        // The black span starts right after the replier's name.
        int start = replyUserName.length();
        // end is the total length minus the target name and the trailing colon. If the title were
        // "Ann reply Bob:" (14 chars), start = 3 and end = 14 - 3 - 1 = 10, so " reply " is
        // blackened.
        int end = title.length() - targetUserName.length() - 1;
        ss.setSpan(new ForegroundColorSpan(black), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * list适配器
     */
    public class CommentAdapter extends BaseAdapter {
        /**
         * The same list object as the activity's comments field, so changes from either side show
         * after notifyDataSetChanged.
         */
        private List<Comment> items;
        private Context context;

        public CommentAdapter(Context c, List<Comment> dataList) {
            context = c;
            items = dataList;
        }

        /**
         * Appends at the end, which is the bottom of the list; the caller must call
         * notifyDataSetChanged.
         */
        public void addComment(Comment comment) {
            items.add(comment);
        }

        public void removeComment(Comment comment) {
            items.remove(comment);
        }

        /**
         * Linear search over top-level comments only; replies nested in a comment's replies list
         * are not found.
         */
        public Comment findCommentById(long id) {
            for (Comment item : items) {
                if (item.commentId == id) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getCommentAt(position);
        }

        public Comment getCommentAt(int position) {
            // List positions include header views, so the header count is subtracted before
            // indexing items; a header position gives null.
            int mPosition = position - commentList.getHeaderViewsCount();

            if (mPosition < 0) {
                return null;
            }

            return items.get(mPosition);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            CommentViewHolder holder;
            // getView indexes items directly with the list position.
            final Comment comment = items.get(position);
            if (convertView == null) {
                v = View.inflate(context, R.layout.list_item_comments, null);
                holder = new CommentViewHolder();
                holder.time = (TextView) v.findViewById(R.id.tv_time);
                holder.content = (TextView) v.findViewById(R.id.tv_comment);
                holder.name = (TextView) v.findViewById(R.id.tv_name);
                holder.avatar = (TextView) v.findViewById(R.id.image_user);
                holder.sendingProgress = (ProgressBar) v.findViewById(R.id.sending_progress);
                holder.sendFailed = (ImageView) v.findViewById(R.id.send_failed);
                holder.replyIcon = (ImageView) v.findViewById(R.id.im_reply);
                holder.replyCount = (TextView) v.findViewById(R.id.comment_reply_count);
                holder.repliesContainer = (LinearLayout) v.findViewById(R.id.comment_replies);
                holder.collapseReply = (TextView) v.findViewById(R.id.collapse_reply);

                // The holder is stored on the row so recycled rows skip the findViewById calls.
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (CommentViewHolder) v.getTag();
            }

            CommentViewHolder comment_viewholder = holder;
            // The user's own comments get the comment_me label and an initial taken from the
            // stored user name.
            if (comment.uid.equals(AppContext.userId)) {
                comment_viewholder.name.setText(AppContext.getInstance().getResources().getString(R.string.comment_me));
                comment_viewholder.avatar.setText(AppPreferences.getInstance().getUserName().charAt(0) + "");

                // level drives the status icons: TYPE_NONE shows the sending spinner, STATE_CLOSED
                // shows the failed icon, and any other level shows neither.
                if (comment.level == Comment.TYPE_NONE) {
                    comment_viewholder.sendingProgress.setVisibility(View.VISIBLE);
                    comment_viewholder.sendFailed.setVisibility(View.GONE);
                } else if (comment.level == Comment.STATE_CLOSED) {
                    comment_viewholder.sendingProgress.setVisibility(View.GONE);
                    comment_viewholder.sendFailed.setVisibility(View.VISIBLE);
                } else {
                    comment_viewholder.sendingProgress.setVisibility(View.GONE);
                    comment_viewholder.sendFailed.setVisibility(View.GONE);
                }

                // The reply icon is hidden on the user's own comments, matching the long-press
                // menu, which hides Reply for them.
                comment_viewholder.replyIcon.setVisibility(View.GONE);
            } else {
                comment_viewholder.name.setText(comment.userName);
                comment_viewholder.avatar.setText(comment.userName.charAt(0) + "");
                comment_viewholder.sendingProgress.setVisibility(View.GONE);
                comment_viewholder.sendFailed.setVisibility(View.GONE);

                comment_viewholder.replyIcon.setVisibility(View.VISIBLE);
            }

            AvatarDrawable avatar = new AvatarDrawable();
            avatar.setColor(comment.profileColor);
            // setBackground exists from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                comment_viewholder.avatar.setBackgroundDrawable(avatar);
            } else {
                comment_viewholder.avatar.setBackground(avatar);
            }

            String date = DateUtil.formatTime(comment.createTime);
            comment_viewholder.time.setText(date);

            // Mentions are recoloured on every bind rather than cached.
            SpannableString ss = buildMentionText(comment);
            comment_viewholder.content.setText(ss);
            // Listeners are replaced on every bind so a recycled row acts on the comment it now
            // shows.
            comment_viewholder.replyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the icon on another user's comment expands its thread if needed and
                    // sets up a reply to it.
                    if (!comment.uid.equals(AppContext.userId)) {
                        if (!comment.selected) {
                            loadReplies(100, 0, comment);
                        }
                        startReply(comment);
                    }
                }
            });

            comment_viewholder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!comment.uid.equals(AppContext.userId)) {
                        startReply(comment);
                    }
                }
            });


            // The failed-send icon opens the menu with only Resend and Delete.
            comment_viewholder.sendFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedComment = comment;
                    popupMenu.setVisibility(View.VISIBLE);
                    popupMenu.showReplyItem(false);
                    popupMenu.showResendItem(true);
                    popupMenu.showDeleteItem(true);

                    menuShowing = true;
                }
            });

            // Replies are drawn only when the count is positive; a reply list with a zero count
            // stays hidden.
            if (comment.replyNum > 0) {
                if (comment.selected) {
                    comment_viewholder.replyCount.setVisibility(View.GONE);
                    comment_viewholder.repliesContainer.setVisibility(View.VISIBLE);
                    // The row may be recycled from another comment, so old reply views are removed
                    // before this comment's replies are inflated.
                    comment_viewholder.repliesContainer.removeAllViews();
                    int size = comment.replies.size();
                    for (int j = 0; j < size; j++) {
                        final Comment reply = comment.replies.get(j);
                        View replyView = View.inflate(context, R.layout.list_item_reply, null);
                        TextView name = (TextView) replyView.findViewById(R.id.comment_name);
                        TextView content = (TextView) replyView.findViewById(R.id.comment_content);
                        TextView time = (TextView) replyView.findViewById(R.id.comment_time);
                        TextView divider = (TextView) replyView.findViewById(R.id.comment_divider);

                        // The last reply hides its divider.
                        if (j == size - 1) {
                            divider.setVisibility(View.GONE);
                        }

                        String replyTime = DateUtil.formatTime(reply.createTime);
                        // The user's own replies show comment_me instead of their name.
                        String userName = reply.uid.equals(AppContext.userId) ? AppContext.getInstance().getResources().getString(R.string.comment_me) : reply.userName;
                        // A reply that names someone gets the coloured "A … B:" title; otherwise
                        // just "name:".
                        if (StringUtils.isEmpty(reply.replyName)) {
                            name.setText(userName + ":");
                        } else {
                            name.setText(buildReplyTitle(userName, reply.replyName));
                        }
                        content.setText(buildMentionText(reply));
                        time.setText(replyTime);

                        comment_viewholder.repliesContainer.addView(replyView);
                        // A long-press on a reply uses the same permission rules as a top-level
                        // row, with Resend always hidden.
                        replyView.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                selectedComment = reply;
                                popupMenu.setVisibility(View.VISIBLE);
                                popupMenu.showResendItem(false);

                                // a manager of the parent folder may delete any comment, others only their own
                                if (parentDirectory != null && parentDirectory.canManage) {
                                    popupMenu.showDeleteItem(true);
                                } else {
                                    if (reply.uid.equals(AppContext.userId)) {
                                        popupMenu.showDeleteItem(true);
                                    } else {
                                        popupMenu.showDeleteItem(false);
                                    }
                                }

                                if (reply.uid.equals(AppContext.userId)) {
                                    popupMenu.showReplyItem(false);
                                } else {
                                    popupMenu.showReplyItem(true);
                                }


                                menuShowing = true;
                                return true;
                            }
                        });
                    }

                    // Collapsing only clears selected; the fetched replies stay in memory until
                    // the next loadReplies replaces them.
                    comment_viewholder.collapseReply.setVisibility(View.VISIBLE);
                    comment_viewholder.collapseReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            comment.selected = false;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    comment_viewholder.repliesContainer.setVisibility(View.GONE);
                    comment_viewholder.collapseReply.setVisibility(View.GONE);

                    // A collapsed thread shows its reply count, and tapping it fetches the replies
                    // and expands the thread.
                    String replyCount = String.format(getResources().getString(R.string.comment_reply_count), comment.replyNum);
                    comment_viewholder.replyCount.setVisibility(View.VISIBLE);
                    comment_viewholder.replyCount.setText(replyCount);
                    comment_viewholder.replyCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadReplies(100, 0, comment);
                        }
                    });
                }
            } else {
                // With no replies, every reply-related view is hidden so a recycled row does not
                // show stale ones.
                comment_viewholder.replyCount.setVisibility(View.GONE);
                comment_viewholder.repliesContainer.setVisibility(View.GONE);
                comment_viewholder.collapseReply.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * 评论列表项视图
     */
    public class CommentViewHolder {
        /**
         * Holds one comment row's views; getView fills it once per inflated row and reuses it
         * through the view tag.
         */
        public TextView name;
        public TextView avatar;
        public TextView time;
        public TextView content;
        public TextView collapseReply;
        public ImageView replyIcon;
        public ImageView sendFailed;
        public ProgressBar sendingProgress;
        public TextView replyCount;
        public LinearLayout repliesContainer;
    }

    /**
     * One mention span found by buildMentionText: its start and end indexes in the text, plus the
     * matched user id, which is 0 when atUserIds has no entry for it.
     */
    public class MentionSpanRange {
        public int start;
        public int end;
        public int userId;
    }

    /**
     * Looks up the folder that holds currentFile so that its canManage flag can decide delete
     * rights.
     */
    private void loadParentDirectory() {
        FileEntity entity = new FileEntity();
        // The lookup entity copies the file's pathType, spaceType and ownerId and points at the
        // parent path.
        entity.path = FileUtils.getParentPath(currentFile.path);
        entity.pathType = currentFile.pathType;
        entity.spaceType = currentFile.spaceType;
        entity.ownerId = currentFile.ownerId;
        FileListTask task = new FileListTask(entity, -1, -1, null, null, false, new FileListTask.FileListCallback() {
            @Override
            public void onResult(int code, List<FileEntity> entities) {
                // Only the first returned entity is kept; on failure parentDirectory stays null,
                // so delete is limited to the user's own comments.
                if (code == 200 && entities != null) {
                    parentDirectory = entities.get(0);
                }
            }
        });

        AsyncOperationEngine.execute(task);
    }
}
