/*
 * Keeps one edit and save record per path and uid pair in the editdata table. fromTaskInfo builds
 * a record from a TaskInfo, and saveOrUpdate asks exists() whether a row with the same path and
 * uid is already there, then updates it or inserts a new one. insert also falls back to update
 * when its query fails, so both routes end at a row keyed on path and uid. findByPath looks rows
 * up for AppContext.currentUid, not for a record's own uid.
 */
package com.zalsatec.models;

import android.text.TextUtils;

import com.zalsatec.AppContext;
import com.zalsatec.common.AccountValidator;
import com.zalsatec.trans.TaskInfo;

import java.io.Serializable;

import org.orman.dbms.exception.QueryExecutionException;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.mapper.annotation.Column;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.sql.C;
import org.orman.sql.IndexType;

@Entity(table = "editdata")
public class EditFile extends Model implements Serializable {
    @Column(name = "_uid", type = "String")
    @Index(name = "index_user_id", type = IndexType.BTREE)
    public String uid = "";
    @Column(name = "_name", type = "Text")
    @Index(name = "index_name", type = IndexType.BTREE)
    public String name = "";
    @Column(name = "_path", type = "Text")
    public String path = "";
    @Column(name = "_parent_url", type = "Text")
    public String parentUrl = "";
    //Editing & save revision info.
    @Column(name = "_rev", type = "Text")
    public String rev = "";
    @Column(name = "_bytes", type = "Integer")
    @Index(name = "index_bytes", type = IndexType.BTREE)
    public long bytes = 0;

    @Column(name = "_hash", type = "Text")
    public String hash = "";

    /**
     * Writes all seven columns, including path, uid and parentUrl, which update never changes. On
     * a QueryExecutionException it calls update(), which rewrites only name, rev, bytes and hash
     * on the row matching path and uid.
     */
    @Override
    public void insert() {
        ModelQuery q = ModelQuery.insert().from(EditFile.class);
        q.set(EditFile.class, "_uid", uid);
        q.set(EditFile.class, "_name", name);
        q.set(EditFile.class, "_path", path);
        q.set(EditFile.class, "_parent_url", parentUrl);
        q.set(EditFile.class, "_rev", rev);
        q.set(EditFile.class, "_bytes", bytes);
        q.set(EditFile.class, "_hash", hash);
        try {
            execute(q.getQuery());
        } catch (QueryExecutionException e) {
            update();
        }
    }

    @Override
    public void update() {
        // Rows are matched on path plus uid, and neither of them nor parentUrl is in the SET list,
        // so an update never moves a row to another path or user.
        ModelQuery q = ModelQuery.update().from(EditFile.class).where(C.and(C.eq("_path", path), C.eq("_uid", uid)));
        q.set(EditFile.class, "_name", name);
        q.set(EditFile.class, "_rev", rev);
        q.set(EditFile.class, "_bytes", bytes);
        q.set(EditFile.class, "_hash", hash);
        execute(q.getQuery());
    }

    public static EditFile findByPath(String path) {
        ModelQuery q = ModelQuery.select().from(EditFile.class);
        // Filters on AppContext.currentUid, not on an instance uid, so it only finds the current
        // user's record for that path.
        q.where(C.and(C.eq("_path", path), C.eq("_uid", AppContext.currentUid)));
        return (EditFile) fetchSingle(q.getQuery(), EditFile.class);
    }

    /**
     * 其中当前uid是Model中已经获取到的当前的uid值
     */
    public boolean exists() {
        ModelQuery q = ModelQuery.select().from(EditFile.class);
        q.where(C.and(C.eq("_path", path), C.eq("_uid", uid)));
        EditFile ret = (EditFile) fetchSingle(q.getQuery(),
                EditFile.class);
        // A null result from fetchSingle is the only case read as absent.
        if (ret == null) {
            return false;
        }
        return true;
    }

    //Insert or update record.
    public void saveOrUpdate() {
        if (exists()) {
            update();
        } else {
            insert();
        }
    }

    public static EditFile fromTaskInfo(TaskInfo task) {
        EditFile ret = new EditFile();
        ret.path = task.id;
        // The parent is everything before the last slash: id "/docs/a.txt" gives "/docs", and
        // "/a.txt" gives "", which the next check turns into "/". The id must contain a slash,
        // because lastIndexOf returns -1 otherwise and substring throws.
        String parent = task.id.substring(0, task.id.lastIndexOf("/"));
        if (TextUtils.isEmpty(parent)) {
            parent = "/";
        }
        ret.parentUrl = parent;
        ret.bytes = task.length;
        ret.name = AccountValidator.fileNameOf(task.id);
        ret.rev = task.rev;
        ret.uid = task.uid;
        return ret;
    }

    @Override
    public int countAll() {
        ModelQuery q = ModelQuery.select()
                .from(EditFile.class).count();
        // Counts every row in editdata for all users; the single returned value is turned into
        // text and parsed as an int.
        return Integer.parseInt(fetchSingleValue(
                q.getQuery()).toString());
    }
}
