/*
 * Keeps the app's upload and download queue and shows it as a list screen. Incoming JSON events
 * (pre-upload, pre-download, progress, finish) are matched to tasks in mTasks by id or path, and
 * they update the task and redraw the list. mTasks holds every active task, mShowTasks holds the
 * active tasks shown with progress, and mDoneTasks holds shown tasks that finished well. startTask
 * keeps at most MAX_TASKS tasks in status 1 and starts waiting (status 0) tasks in list order.
 * Upload tasks are written to transport.xml by save and rebuilt by load.
 */
package com.zalsatec.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Owns the task lists and the list view for the transfer screen. The hosting MainActivity forwards
 * transfer events to it and asks whether the screen is visible before redrawing.
 */
public class TransportWidget {
    private static final String TAG = "TransportView";
    private static final boolean mDebug = false;

    private Params mParams = null;
    private MainActivity mActivity = null;

    private View mView = null;

    private ListView mList = null;
    private DoingAdapter mAdapter = null;

    /**
     * Active tasks shown in the list with progress. It is a subset of mTasks, and background (type
     * 3) downloads are never added here.
     */
    private List<Task> mShowTasks = new ArrayList<Task>();
    /**
     * Every active task, in start priority order. New uploads and shown downloads go to the front,
     * so startTask reaches them first.
     */
    private List<Task> mTasks = new ArrayList<Task>();
    /**
     * Shown tasks that finished well. They stay listed after leaving mTasks until the user removes
     * their row.
     */
    private List<Task> mDoneTasks = new ArrayList<Task>();

    private Button mBackBtn = null;

    private View mTopView = null;

    /**
     * Counter handed to each Task.start call and bumped after each call, so every started task
     * gets its own notification index.
     */
    private int mNotificationIdx = 0;
    private NotificationManager mNManager = null;

    private Document mDoc = null;
    private DocumentBuilderFactory mDbf = null;
    private DocumentBuilder mDb = null;

    /**
     * Full path of the saved queue file, transport.xml in the user directory.
     */
    private String mPath = null;

    /**
     * Upper limit on tasks with status 1 at one time, enforced only inside startTask.
     */
    private int MAX_TASKS = 3;

    /**
     * Order matters here. mView must be inflated before loadTop and loadList look up child views.
     * mNManager is set last, so newTask must not run before construction ends.
     */
    public TransportWidget(MainActivity ma, Params mParams) {
        mActivity = ma;
        this.mParams = mParams;
        mPath = Tools.getUserDir(this.mParams) + "/transport.xml";
        mView = mActivity.getLayoutInflater().inflate(R.layout.transport, null);
        loadTop();
        loadList();
        mNManager = (NotificationManager) mActivity
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void loadTop() {
        mTopView = mView.findViewById(R.id.layout_transport_top);

        mBackBtn = (Button) mView.findViewById(R.id.transport_btn_return);
        if (Tools.isPad(mActivity)) {
            mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }

        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                doBack();
            }
        });

        // On tablets the top bar and return button take the pad background, and the button is
        // relabelled as the disk button.
        if (Tools.isPad(mActivity)) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
            mBackBtn.setText(R.string.main_btn_disk);
        }
    }

    private void loadList() {
        mList = (ListView) mView.findViewById(R.id.list_doing);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView arg0, View arg1, int pos,
                    long arg3) {
                if (pos < mTasks.size()) {
                } else {
                }
            }

        });

        mAdapter = new DoingAdapter(mActivity);
        mList.setAdapter(mAdapter);
    }

    /**
     * Removes a task from the active lists. A running task (status 1) is stopped with code 0
     * first, then finished, and it is never added to mDoneTasks. The list redraws only while the
     * transfer page is visible.
     */
    public void doDelete(Task task) {
        if (task.getStatus() == 1) {
            task.stop(0);
        }
        task.doFinish();
        mTasks.remove(task);
        mShowTasks.remove(task);
        if (inCurrentPage()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public View getView() {
        return mView;
    }

    /**
     * Queues an upload of a local file into the current directory, as type 1 with force on and
     * open off. It goes to the front of both lists and startTask runs right away, so it starts at
     * once if fewer than MAX_TASKS are running.
     */
    public void addUpload(String path, String name) {
        FileInfo info = new FileInfo(1);
        info.setLocalPath(path);
        info.setName(name);
        info.setParentId(mParams.getCurrentDirId());

        Task task = newTask(1, info, false, true);

        mTasks.add(0, task);
        mShowTasks.add(0, task);
        startTask();
        if (inCurrentPage()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reuses an existing task with the same file id. Such a task is only resumed, and only when it
     * is paused (status 2); otherwise the call does nothing. A new task is type 2 and listed at
     * the front when showprogress is set, or type 3 and appended to mTasks alone. When increase is
     * false the task is queued but neither started nor redrawn.
     */
    public void addDownload(FileInfo info, boolean showprogress, boolean open,
            boolean force, boolean increase) {
        Task task = getTask(info);
        if (task != null) {
            if (task.getStatus() == 2) {
                task.resume();
                if (inCurrentPage()) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else {
            if (showprogress) {
                task = newTask(2, info, open, force);
                mTasks.add(0, task);
                mShowTasks.add(0, task);
            } else {

                task = newTask(3, info, open, force);
                mTasks.add(task);
            }
            if (increase) {
                startTask();
                if (inCurrentPage()) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void doRefresh() {
        startTask();
        if (inCurrentPage()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies a progress event to the first task whose id matches taskid. The "pos" byte offset is
     * passed to the task with the file id. The list redraws only when the task reports a change,
     * the page is visible and the task is in the shown list.
     */
    public void setPercent(String json) {
        String taskid = ParseJson.getValue(json, "taskid");
        String fileid = ParseJson.getValue(json, "fileid");
        String percent = ParseJson.getValue(json, "percent");
        String pos = ParseJson.getValue(json, "pos");
        Integer.valueOf(percent);
        long length = Long.valueOf(pos);

        // i advances only when the task does not match, and the match breaks out, so at most one
        // task is updated.
        for (int i = 0; i < mTasks.size();) {
            Task task = mTasks.get(i);
            if (task.fixId(taskid)) {
                if (task.setPercent(fileid, length)) {
                    if (inCurrentPage()) {
                        if (inShowTask(task)) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            } else {
                i++;
            }
        }
    }

    /**
     * Compares by identity (==), so only the same Task object counts, not an equal one.
     */
    private boolean inShowTask(Task task) {
        for (int i = 0; i < mShowTasks.size(); i++) {
            if (mShowTasks.get(i) == task) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a finish event. Download tasks (types 2 and 3) match by taskid. A successful file
     * that leaves the download incomplete triggers transportFiles, and the task stays queued.
     * Otherwise the task leaves mTasks, and when shown it moves to mDoneTasks on success or is
     * dropped on failure.
     */
    public void setFinished(String json, boolean success) {
        String path = ParseJson.getValue(json, "path");
        String taskid = ParseJson.getValue(json, "taskid");
        String fileid = ParseJson.getValue(json, "fileid");
        boolean needrefresh = false;
        for (int i = 0; i < mTasks.size(); i++) {
            Task task = mTasks.get(i);
            if (task.getType() == 3
                    || task.getType() == 2) {
                if (task.fixId(taskid)) {
                    task.setComplete(fileid, success);
                    if (!task.isDownloadComplete() && success) {
                        task.transportFiles();
                        break;
                    }

                    if (success) {
                        if (inShowTask(task)) {
                            mShowTasks.remove(task);
                            mDoneTasks.add(task);
                            needrefresh = true;
                        }
                        task.setSuccess();
                    } else {
                        if (inShowTask(task)) {
                            mShowTasks.remove(task);
                            needrefresh = true;
                        }
                        task.clearInfo();
                    }
                    task.doFinish();
                    mTasks.remove(task);
                    break;
                }
            } else {

                if (fileid == null || fileid.equals("null")
                        || !task.fixId(fileid)) {
                    if (task.fixPath(path)) {
                        if (task.getInfo() != null
                                && task.getInfo().getId() == null) {
                            if (success) {
                                if (inShowTask(task)) {
                                    mShowTasks.remove(task);
                                    mDoneTasks.add(task);
                                    needrefresh = true;
                                }
                            } else {
                                if (inShowTask(task)) {
                                    mShowTasks.remove(task);
                                    needrefresh = true;
                                }
                            }
                            task.doFinish();
                            mTasks.remove(task);
                            break;
                        }
                    }
                } else {
                    if (success) {
                        if (inShowTask(task)) {
                            mShowTasks.remove(task);
                            mDoneTasks.add(task);
                            needrefresh = true;
                        }
                    } else {
                        if (inShowTask(task)) {
                            mShowTasks.remove(task);
                            needrefresh = true;
                        }
                    }
                    task.doFinish();
                    mTasks.remove(task);
                    break;
                }
            }
        }
        if (needrefresh) {
            if (inCurrentPage()) {
                mAdapter.notifyDataSetChanged();
            }
        }
        // Always queues message 0, so startTask runs about 500 ms later and fills the slot the
        // finished task freed.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 500);
    }

    /**
     * Returns true to report that the back action was handled, after sending the activity back to
     * the disk view.
     */
    public boolean doBack() {
        Log.d(TAG, "now doBack from TransportWidget");
        mActivity.returnDisk();
        return true;
    }

    /**
     * Writes the upload queue first, then stops each running task with code 2 and finishes it.
     * Waiting and paused tasks are left untouched.
     */
    public void stop() {
        save();
        for (int i = 0; i < mTasks.size(); i++) {
            Task task = mTasks.get(i);
            if (task.getStatus() == 1) {
                task.stop(2);
                task.doFinish();
            }
        }
    }

    /**
     * Unlike the other event handlers, this does not stop at the first match. Every task whose
     * path matches gets the file id, file server and token.
     */
    public void setPreUpload(String json) {
        String fileid = ParseJson.getValue(json, "fileid");
        String path = ParseJson.getValue(json, "path");
        String fileserver = ParseJson.getValue(json, "fileserver");
        String token = ParseJson.getValue(json, "token");
        for (int i = 0; i < mTasks.size(); i++) {
            Task task = mTasks.get(i);
            if (task.fixPath(path)) {
                task.setPreUpload(fileid, path, fileserver, token);
                if (inCurrentPage()) {
                    if (inShowTask(task)) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Only the file id is used to match. The first task that matches gets the pre-download id, and
     * the loop then ends.
     */
    public void setPreDownload(String json) {
        String fileid = ParseJson.getValue(json, "fileid");
        ParseJson.getValue(json, "path");

        for (int i = 0; i < mTasks.size();) {
            Task task = mTasks.get(i);
            if (task.fixId(fileid)) {
                task.setPreDownload(fileid);
                if (inCurrentPage()) {
                    if (inShowTask(task)) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            } else {
                i++;
            }
        }
    }

    /**
     * Finds the first active task whose id matches the info's id. It returns null for a null info
     * or when nothing matches.
     */
    public Task getTask(FileInfo info) {
        if (info != null) {
            for (int i = 0; i < mTasks.size(); i++) {
                Task task = mTasks.get(i);
                if (task.fixId(info.getId())) {
                    return task;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Acts only on running (1) or waiting (0) tasks, and only when force is set or the task is a
     * background download. If the info is the task's own object, the whole task is deleted;
     * otherwise the info is passed to the task's own stop.
     */
    public void stop(FileInfo info, boolean force) {
        Task task = getTask(info);
        if (task != null
                && (task.getStatus() == 1 || task.getStatus() == 0)) {
            if (force || task.getType() == 3) {
                if (task.getInfo() == info) {
                    doDelete(task);
                } else {
                    task.stop(info);
                }
            }

        }
    }

    /**
     * Counts running tasks, then starts waiting ones in list order until MAX_TASKS run. For
     * example, with 2 running and 4 waiting, count is 2: the first waiting task starts, count
     * reaches 3, and the loop breaks, leaving 3 waiting. Paused tasks (status 2) are skipped.
     */
    private void startTask() {
        int count = 0;
        for (int i = 0; i < mTasks.size(); i++) {
            if (mTasks.get(i).getStatus() == 1) {
                count++;
            }
        }
        if (count < MAX_TASKS) {
            for (int i = 0; i < mTasks.size(); i++) {
                if (mTasks.get(i).getStatus() != 1) {
                    if (mTasks.get(i).getStatus() == 0) {
                        mTasks.get(i).start(mNotificationIdx++);
                        Log.d(TAG, "now startTask()");
                        count++;
                        if (count >= MAX_TASKS)
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds a task bound to the activity, params and notification manager. calcTotalSize runs
     * last, after the info and type are set.
     */
    public Task newTask(int type, FileInfo info, boolean open, boolean force) {
        Task task = new Task(mActivity, mParams, mNManager);
        task.setForce(force);
        task.setInfo(info);
        task.setType(type);
        task.setOpen(open);
        task.calcTotalSize();

        return task;
    }

    /**
     * Rebuilds the queue from transport.xml, and discards any in-memory tasks first. Each item
     * element becomes a FileInfo. Restored tasks use force on, open off and append mode, and type
     * 3 items stay hidden. startTask runs after each item, so the first MAX_TASKS waiting items
     * begin as they load. Any parse error is printed, and the lists keep whatever was loaded
     * before it.
     */
    public void load() {
        mTasks.clear();
        mShowTasks.clear();
        File f = new File(mPath);
        if (f.exists()) {
            try {
                mDbf = DocumentBuilderFactory.newInstance();
                mDb = mDbf.newDocumentBuilder();
                mDoc = mDb.parse(f);
                mDoc.normalize();
                Element root = mDoc.getDocumentElement();
                NodeList itemlist = root.getChildNodes();
                List<Element> itemlement = new ArrayList<Element>();
                for (int i = 0; i < itemlist.getLength(); i++) {
                    Node item = itemlist.item(i);
                    Element ielement = (Element) item;
                    NodeList innerlist = ielement.getChildNodes();

                    FileInfo info = new FileInfo();
                    info.loadItem(innerlist, mParams);
                    File temp_local = null;
                    // skip saved uploads whose local file no longer exists
                    if (info.getType() == 1) {
                        if (info.getLocalPath(mParams) != null) {
                            temp_local = new File(info.getLocalPath(mParams));
                            if (!temp_local.exists()) {
                                continue;
                            }
                        }
                    }
                    // The task type comes from the saved info type, so a restored item returns to
                    // the same kind of task.
                    Task task = newTask(info.getType(), info, false, true);
                    task.setAppend(true);
                    mTasks.add(task);
                    if (info.getType() != 3) {
                        mShowTasks.add(task);
                    }
                    startTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites transport.xml from scratch under a transport root. Only type 1 (upload) tasks are
     * written, so downloads are not restored by load.
     */
    public void save() {
        try {
            mDbf = DocumentBuilderFactory.newInstance();
            mDb = mDbf.newDocumentBuilder();
            mDoc = mDb.newDocument();
            Element root = mDoc.createElement("transport");
            mDoc.appendChild(root);
            List<Element> itemlist = new ArrayList<Element>();
            for (int i = 0; i < mTasks.size(); i++) {
                FileInfo info = mTasks.get(i).getInfo();
                if (info.getType() == 1) {
                    Element e = mDoc.createElement("item");
                    root.appendChild(e);
                    info.saveItem(e, mDoc, mParams);
                }
            }
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(mDoc);
            StreamResult result = new StreamResult(new File(mPath));
            transformer.transform(source, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads only when the queue is empty, because load clears mTasks and would drop tasks already
     * running.
     */
    public void loadTransport() {
        if (mTasks.size() == 0) {
            load();
        }
    }

    /**
     * Returns the live list itself, so callers see and affect the widget's own queue.
     */
    public List<Task> getTaskList() {
        return mTasks;
    }

    public boolean isEmpty() {
        return mTasks.size() == 0;
    }

    private boolean inCurrentPage() {
        return mActivity.isTransportPage();
    }

    /**
     * True when any active task reports that its transfer dialog is showing.
     */
    public boolean transportDlgShow() {
        for (int i = 0; i < mTasks.size(); i++) {
            Task task = mTasks.get(i);
            if (task.transportDlgShow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs startTask on the thread that built the widget. The delayed message from setFinished
     * arrives here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startTask();
        }
    };

    public void reloadList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Lists shown active tasks first and finished tasks after them. Items are reached by position,
     * not through getItem or getItemId.
     */
    public class DoingAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DoingAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Positions below mShowTasks.size() are active rows, and the rest index mDoneTasks.
            // With 2 active and 3 done, there are 5 rows.
            return mShowTasks.size() + mDoneTasks.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewgroup) {
            ViewHolder hold;
            // Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (view == null) {
                hold = new ViewHolder();
                view = mInflater.inflate(R.layout.transporting_item, null);
                hold.filename = (TextView) view.findViewById(R.id.filename);
                hold.percent = (TextView) view.findViewById(R.id.percent);
                hold.pause = (ImageView) view.findViewById(R.id.pause);
                hold.stop = (ImageView) view.findViewById(R.id.stop);
                hold.progresslayout = (View) view
                        .findViewById(R.id.progress_layout);
                hold.progressbar = (ProgressBar) view
                        .findViewById(R.id.progressbar);
                hold.type = (ImageView) view.findViewById(R.id.type);
                hold.status = (ImageView) view.findViewById(R.id.status);
                view.setTag(hold);
            } else {
                hold = (ViewHolder) view.getTag();
            }

            if (pos < mShowTasks.size()) {
                setNormalTask(hold, pos);
            } else {
                // Done rows are offset by the active count. With 2 active tasks, position 3 maps
                // to mDoneTasks index 1.
                setDoneTask(hold, pos - mShowTasks.size());
            }

            // Listeners are set again on every bind so a recycled row does not keep an old
            // position. The pause button is hidden on done rows, so mPosition here always points
            // into mShowTasks.
            hold.pause.setOnClickListener(new CustomOnClickListener(pos) {
                public void onClick(View arg0) {
                    try {
                        Task task = mShowTasks.get(mPosition);
                        // A paused task (status 2) resumes, and any other status pauses.
                        if (task.getStatus() != 2) {
                            task.pause();
                            mAdapter.notifyDataSetChanged();
                        } else {
                            task.resume();
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            hold.stop.setOnClickListener(new CustomOnClickListener(pos) {
                public void onClick(View arg0) {
                    Log.d(TAG,
                            "mTask size "
                                    + mShowTasks.size()
                                    + ", mDoneTask size "
                                    + mDoneTasks.size()
                                    + ", pos "
                                    + mPosition
                    );
                    try {
                        // Active rows are deleted through doDelete, and background downloads also
                        // drop their attention entry in the activity first. Done rows just leave
                        // mDoneTasks.
                        if (mPosition < mShowTasks.size()) {
                            Task task = mShowTasks.get(mPosition);
                            if (task.getType() == 3) {
                                mActivity.removeAttentionFile(task.getInfo());
                            }
                            doDelete(task);
                        } else {
                            mDoneTasks.remove(mPosition - mShowTasks.size());
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return view;
        }

        /**
         * Done rows show the done icon, a folder or type icon, and hide the progress area and
         * pause button.
         */
        private void setDoneTask(ViewHolder hold, int pos) {
            Task task = mDoneTasks.get(pos);
            hold.filename.setText(task.getName());
            hold.status.setImageResource(R.drawable.file_done);

            if (task.isDir()) {
                hold.type.setImageResource(R.drawable.img_folder);
            } else {
                hold.type.setImageResource(Tools.getRes(task.getName(), true));
            }

            hold.progresslayout.setVisibility(View.GONE);
            hold.pause.setVisibility(View.GONE);
        }

        /**
         * Both views are made visible again because a recycled row may have been a done row with
         * them hidden. The pause button shows play when the task is paused.
         */
        private void setNormalTask(ViewHolder hold, int pos) {
            Task task = mShowTasks.get(pos);

            if (task.isDir()) {
                hold.type.setImageResource(R.drawable.img_folder);
            } else {
                hold.type.setImageResource(Tools.getRes(task.getName(), true));
            }

            // Type 1 shows the upload icon, and both download types show the download icon.
            if (task.getType() == 1) {
                hold.status.setImageResource(R.drawable.file_up);
            } else {
                hold.status.setImageResource(R.drawable.file_down);
            }

            hold.filename.setText(task.getName());
            hold.percent.setText(String.valueOf(task.getPercent()) + "%");
            hold.progressbar.setProgress(task.getPercent());

            if (task.getStatus() == 2) {
                hold.pause.setImageResource(R.drawable.btn_play);
            } else {
                hold.pause.setImageResource(R.drawable.btn_pause);
            }

            hold.progresslayout.setVisibility(View.VISIBLE);
            hold.pause.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Holds a row's child views so each bind reuses the lookups done at inflation.
     */
    public final class ViewHolder {
        public TextView filename;
        public TextView percent;
        public ImageView pause;
        public ImageView stop;
        public View progresslayout;
        public ProgressBar progressbar;
        public ImageView type;
        public ImageView status;
    }

    /**
     * Click listener that carries the row position it was bound for. Subclasses in getView
     * override onClick and read mPosition.
     */
    public class CustomOnClickListener implements View.OnClickListener {
        public int mPosition;

        public CustomOnClickListener(int pos) {
            mPosition = pos;
        }

        public void onClick(View arg0) {
        }
    }

}
