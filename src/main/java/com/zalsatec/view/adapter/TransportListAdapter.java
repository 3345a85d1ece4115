/*
 * Backs the transfer list for one direction at a time: downloads when direction is 0, uploads
 * otherwise. The list shows a header and a start-all row above the unfinished tasks, then a header
 * above the finished ones. Tasks are kept by id in an insertion-ordered map. The three layout
 * lists are filled by addTask or rebuilt from the map by rebuildLists, and updateTask patches them
 * on the UI thread as progress arrives. Row clicks pause or resume a task through AppContext,
 * while header and start-all clicks go to the screen's TransportAdapterListener. Selection mode
 * and check states are static, so every instance shares them.
 */
package com.zalsatec.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.StatReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransportListAdapter extends BaseAdapter {
    private final int headerViewType = 0;
    private final int itemViewType = 1;
    private int direction = 0;

    /**
     * Holds one entry per task id. A put on an existing id replaces the task but keeps its
     * position, so rebuildLists keeps the original order.
     */
    private LinkedHashMap<String, TaskInfo> taskMap = new LinkedHashMap<String, TaskInfo>();
    private ArrayList<TaskInfo> pendingTasks = new ArrayList<TaskInfo>();

    private ArrayList<TaskInfo> allTasks = new ArrayList<TaskInfo>();
    /**
     * getCount, getItem and getView derive every position from the sizes of activeTasks and
     * completedTasks, so those two lists must agree with each other whenever the list draws.
     */
    public ArrayList<TaskInfo> activeTasks = new ArrayList<TaskInfo>();
    public ArrayList<TaskInfo> completedTasks = new ArrayList<TaskInfo>();

    /** Screen callbacks for the list's own buttons; null leaves those rows to the list's item clicks. */
    public interface TransportAdapterListener {
        void showClearAllDialog();

        void onClearEndedClicked();

        void pauseAllTasks();

        void openOfflineMenu(TaskInfo info, int viewCenter);

        void onOpenFolder(TaskInfo info);
    }

    private TransportAdapterListener listener;

    private LDFragmentActivity activity;

    private TextView startAllButton;

    private View startAllView;

    private TextView downloadingHeader;

    private TextView downloadedHeader;

    private AppContext appContext = AppContext.getInstance();

    /**
     * Static, so setting it affects every adapter. Each TaskViewHolder reads it when its row is
     * drawn.
     */
    public static boolean selectionMode;

    /**
     * Maps a task id to whether that row's check box is ticked. It is static and shared by all
     * instances.
     */
    private static HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();

    public TransportListAdapter(LDFragmentActivity activity) {
        this.activity = activity;
        initViews();
    }

    /**
     * Builds the views that getView returns for the non-task rows. The same instances are returned
     * every time; only the header text is updated.
     */
    public void initViews() {
        startAllView = View.inflate(activity, R.layout.transport_startall, null);
        startAllButton = (TextView) startAllView.findViewById(R.id.startall);

        downloadingHeader = new TextView(activity);
        downloadingHeader.setBackgroundColor(activity.getResources().getColor(
                R.color.wathetgray));
        downloadingHeader.setTextColor(Color.GRAY);

        downloadedHeader = new TextView(activity);
        downloadedHeader.setBackgroundColor(activity.getResources().getColor(
                R.color.wathetgray));
        downloadedHeader.setTextColor(Color.GRAY);

    }

    /**
     * Acts only when there are unfinished tasks and length is 1, and decides from the button's
     * current label. If it reads start-all, the label flips to pause-all and each active task is
     * re-queued. Otherwise a pause stat is reported, the label flips back and each task is paused.
     */
    public void toggleAllTasks(int length) {
        if (activeTasks.size() > 0 && length == 1) {
            String currentText = startAllButton.getText().toString();
            if (activity.getString(R.string.transport_startall).equals(
                    currentText)) {
                startAllButton.setText(R.string.transport_pauseall);
                for (int i = 0; i < activeTasks.size(); i++) {
                    appContext.addTask(activeTasks.get(i));
                }
            } else {
                StatReporter.reportTransportHit("pause");
                startAllButton.setText(R.string.transport_startall);
                for (int i = 0; i < activeTasks.size(); i++) {
                    appContext.pauseTask(activeTasks.get(i));
                }
            }
        }
    }

    /**
     * Hands the start-all row and the two group headers to the screen: start-all pauses or starts
     * all, the ongoing header clears all, the finished header clears the finished tasks.
     */
    public void setListener(final TransportAdapterListener listener) {
        // Relies on the views built by initViews, which the constructor has already run.
        this.listener = listener;
        startAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { listener.pauseAllTasks(); }
        });
        downloadingHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { listener.showClearAllDialog(); }
        });
        downloadedHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { listener.onClearEndedClicked(); }
        });
    }

    /** Queues every unfinished task again, as after the network comes back. */
    public void startAll() {
        // The label changes only when there is something to start. Each active task is re-added
        // through AppContext whatever its current state.
        if (activeTasks.size() > 0) {
            startAllButton.setText(R.string.transport_pauseall);
        }
        for (TaskInfo task : activeTasks) {
            appContext.addTask(task);
        }
    }

    /**
     * Defaults to the start-all label and switches to pause-all as soon as one unfinished task is
     * in progress (state 4).
     */
    public void refreshStartAllButton() {
        startAllButton.setText(R.string.transport_startall);
        for (TaskInfo taskInfo : activeTasks) {
            // 4: in progress
            if (taskInfo.state == 4) {
                startAllButton.setText(R.string.transport_pauseall);
                break;
            }
        }
    }

    /**
     * Sets every stored flag to false but keeps the keys, so getView still finds each id and
     * unticks its box.
     */
    public static void resetCheckedStates() {
        java.util.Iterator<Map.Entry<String, Boolean>> it = checkedStates
                .entrySet().iterator();
        java.util.Map.Entry<String, Boolean> entry;
        while (it.hasNext()) {
            entry = it.next();
            entry.setValue(false);
        }
    }

    @Override
    public int getCount() {
        // With A unfinished and C finished tasks: both positive gives A + C + 3 rows (two headers
        // plus start-all), only A gives A + 2, only C gives C + 1 (one header), and neither gives
        // 0. For A = 2 and C = 3 the count is 8.
        int activeCount = activeTasks.size();
        int completedCount = completedTasks.size();

        if (activeCount > 0) {
            if (completedCount > 0) {
                return activeCount + completedCount + 3;
            } else {
                return activeCount + 2;
            }
        } else if (completedCount > 0) {
            return completedCount + 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        TaskInfo task = null;

        // Header and start-all positions return null. Position 0 is the unfinished header only
        // while A > 0.
        if (position == 0 && activeTasks.size() > 0)
            return null;

        if (activeTasks.size() > 0 && position == 1)
            return null;

        // The finished header sits at A + 2 after the unfinished group, or at 0 when there are no
        // unfinished tasks.
        if (completedTasks.size() > 0) {
            if (activeTasks.size() > 0) {
                if (position == activeTasks.size() + 2)
                    return null;
            } else {
                if (position == activeTasks.size())
                    return null;
            }
        }

        // With A = 2 and C = 3, positions 2 and 3 map to activeTasks 0 and 1, and positions 5 to 7
        // map to completedTasks 0 to 2 by subtracting A + 3. Without unfinished tasks activeTasks
        // is empty, so only the second branch can apply and position p maps to completedTasks p -
        // 1.
        if (activeTasks.size() > 0) {
            if (position > 1 && position <= activeTasks.size() + 1) {
                task = activeTasks.get(position - 2);
            } else if (completedTasks.size() > 0
                    && position >= activeTasks.size() + 3) {
                task = completedTasks.get(position - (activeTasks.size() + 3));
            }
        } else {
            if (position >= 0 && position < activeTasks.size()) {
                task = activeTasks.get(position);
            } else if (completedTasks.size() > 0
                    && position > activeTasks.size()) {
                task = completedTasks.get(position - (activeTasks.size() + 1));
            }
        }

        return task;

    }

    @Override
    public long getItemId(int position) {
        // The position itself is used as the row id.
        return position;
    }

    /**
     * Registers the task in the map with an unticked box, then appends it directly to the lists,
     * filed by whether its state is 16 (completed).
     */
    public void addTask(TaskInfo task) {
        taskMap.put(task.id, task);
        getCheckedStates().put(task.id, false);
        allTasks.add(task);

        // 16: completed
        if (task.state == 16) {
            completedTasks.add(task);
        } else {
            activeTasks.add(task);
        }
    }

    /**
     * Empties only the layout lists. The map and check states remain, so rebuildLists can restore
     * the lists from them.
     */
    public void clearLists() {
        allTasks.clear();
        completedTasks.clear();
        activeTasks.clear();
    }

    /**
     * Drops the map and every check state but leaves the layout lists as they are.
     */
    public void clearAll() {
        taskMap.clear();
        checkedStates.clear();
    }

    /**
     * Removes the task from the map and the check states only. Its row stays in the layout lists
     * until rebuildLists runs.
     */
    public void removeTask(TaskInfo task) {
        taskMap.remove(task.id);
        getCheckedStates().remove(task.id);
    }

    /**
     * Refills the three lists from the map in insertion order, splitting them on state 16.
     */
    public void rebuildLists() {
        clearLists();
        for (java.util.Map.Entry<String, TaskInfo> taskEntry : taskMap
                .entrySet()) {
            TaskInfo task = taskEntry.getValue();
            allTasks.add(task);
            if (task.state == 16) {
                completedTasks.add(task);
            } else {
                activeTasks.add(task);
            }
        }

    }

    /**
     * Empties both the lists and the map, so the adapter holds no tasks for the new direction
     * until tasks are added again.
     */
    public void setDirection(int direction) {
        clearLists();
        clearAll();
        this.direction = direction;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String downloadingText;
        String downloadedText;

        if (direction == 0) {
            downloadingText = activity
                    .getString(R.string.transport_downloading);
            downloadedText = activity.getString(R.string.transport_downloaded);
        } else {
            downloadingText = activity.getString(R.string.transport_uploading);
            downloadedText = activity.getString(R.string.transport_uploaded);
        }
        // Non-task rows return the shared views from initViews. The headers only get their text
        // refreshed, with the group size appended in parentheses.
        if (position == 0 && activeTasks.size() > 0) {
            downloadingHeader.setText(downloadingText + "("
                    + activeTasks.size() + ")");
            return downloadingHeader;
        } else if (activeTasks.size() > 0 && position == 1) {
            return startAllView;
        } else if (completedTasks.size() > 0) {
            if (activeTasks.size() > 0) {
                if (position == activeTasks.size() + 2) {
                    downloadedHeader.setText(downloadedText + "("
                            + completedTasks.size() + ")");
                    return downloadedHeader;
                }
            } else {
                if (position == activeTasks.size()) {
                    downloadedHeader.setText(downloadedText + "("
                            + completedTasks.size() + ")");
                    return downloadedHeader;
                }
            }
        }
        // A view is reused as a task row only if it is a RelativeLayout, so a header TextView
        // handed back by the list is never rebound as a task. Anything else gets a freshly
        // inflated row.
        if (convertView != null && convertView instanceof RelativeLayout) {

        } else {
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.download_list_item, null);
        }
        // Every header and start-all position has already returned above, so this position always
        // holds a task.
        final TaskInfo task = (TaskInfo) getItem(position);
        convertView.setTag(task.id);

        // A new holder is built on each call rather than cached, because the tag holds the task id
        // instead.
        TaskViewHolder holder = new TaskViewHolder(convertView,
                selectionMode);
        holder.bind(task);

        TaskButtonListener btnListener = new TaskButtonListener(task);
        // The progress bar also serves as this task's pause and resume button.
        holder.progressBar.setOnClickListener(btnListener);
        // Passing null for unfinished rows clears a menu listener that a recycled row may still
        // carry from a finished task.
        if (listener != null) {
            // A finished row's icon opens its menu; the direction text opens the task's folder.
            holder.typeIcon.setOnClickListener(task.state != 16 ? null : new View.OnClickListener() {
                // The second argument is the icon's vertical centre within its parent: for top 40
                // and height 48 it is 40 + 24 = 64.
                public void onClick(View v) { listener.openOfflineMenu(task, v.getTop() + v.getHeight() / 2); }
            });
            holder.directionText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { listener.onOpenFolder(task); }
            });
        }

        // For an id with no stored state, the check box is left as the reused view had it.
        if (getCheckedStates().containsKey(task.id)) {
            boolean isChecked = getCheckedStates().get(task.id);
            holder.selectBox.setChecked(isChecked);
        }
        // set image
        if (FileTypeUtils.isImage(task.id)) {
            // This runs after bind has set the type icon, so the loaded image replaces it.
            // Downloads load through a FileEntity built from the task, uploads from the local file
            // path.
            if (task.direction.equals(TaskInfo.Direction.D.toString())) {
                FileEntity entity = FileEntity.fromTaskInfo(task);
                activity.loadImage(entity, holder.typeIcon);
            } else {
                activity.loadLocalImage(task.localPath, holder.typeIcon);
            }
        }
        return convertView;
    }

    public LinkedHashMap<String, TaskInfo> getTaskMap() {
        return this.taskMap;
    }

    /**
     * 任务按钮动作
     *
     */
    private class TaskButtonListener implements View.OnClickListener {
        private TaskInfo task;

        public TaskButtonListener(TaskInfo task) {
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            v.setHapticFeedbackEnabled(true);
            // The task's state is changed at once, before any update arrives, so
            // refreshStartAllButton sees the new value. Waiting and running tasks are paused (8),
            // paused and failed tasks are re-queued as running (4), and completed or other states
            // are ignored.
            switch (task.state) {
            case 2: // waiting
            case 4: // in progress
                appContext.pauseTask(task);
                task.state = 8;
                refreshStartAllButton();
                LogUploader.reportEvent(
                        activity.getString(R.string.category_transportwork),
                        activity.getString(R.string.action_stop),
                        activity.getString(R.string.content_file));
                // stat event transport pause
                StatReporter.reportTransportHit("pause");
                break;
            case 8: // paused
            case 64: // error
                appContext.addTask(task);
                task.state = 4;
                refreshStartAllButton();
                LogUploader
                        .reportEvent(
                                activity.getString(R.string.category_transportwork),
                                activity.getString(R.string.action_begin),
                                activity.getString(R.string.content_file));
                break;
            default:
                break;
            }

        }
    }

    public void updateTask(final TaskInfo task) {
        // All list changes run on the UI thread, the same thread getView runs on.
        // notifyDataSetChanged is not called here.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 1 when the task belongs to the direction currently shown
                int matchesDirection = 0;
                // Downloads belong to direction 0 and uploads to direction 1. A task of the other
                // direction is neither stored in the map nor added to either list.
                if ((task.direction.equals(TaskInfo.Direction.D.toString()) && direction == 0)
                        || (task.direction.equals(TaskInfo.Direction.U.toString()) && direction == 1)) {
                    matchesDirection = 1;
                }

                if (matchesDirection == 1) {
                    taskMap.put(task.id, task);
                }
                if (task.state == 16) {
                    // A finished task is removed from activeTasks even when its direction does not
                    // match.
                    for (int k = 0; k < activeTasks.size(); k++) {
                        if (task.id.equals(activeTasks.get(k).id)) {
                            activeTasks.remove(k);
                        }
                    }
                    if (matchesDirection == 1) {
                        // search
                        for (int k = 0; k < completedTasks.size(); k++) {
                            if (task.id.equals(completedTasks.get(k).id)) {
                                completedTasks.remove(k);
                            }
                        }

                        // A matching finished task goes to the front of the finished group, after
                        // any earlier copy has been removed.
                        completedTasks.add(0, task);
                    }
                } else {
                    if (matchesDirection == 1) {
                        // search
                        int activeSize = activeTasks.size();
                        // An unfinished task that is already listed is replaced in place and the
                        // method returns. A new one is added at activeSize, which is the end
                        // because nothing was removed in the loop.
                        for (int k = 0; k < activeTasks.size(); k++) {
                            if (task.id.equals(activeTasks.get(k).id)) {
                                activeTasks.remove(k);
                                activeTasks.add(k, task);
                                return;
                            }
                        }
                        activeTasks.add(activeSize, task);

                    }

                }

            }

        });

    }

    /**
     * Returns the live static map rather than a copy, so changes made by callers affect every
     * adapter.
     */
    public static HashMap<String, Boolean> getCheckedStates() {
        return checkedStates;
    }

}
