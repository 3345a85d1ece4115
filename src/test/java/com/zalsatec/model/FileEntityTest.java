/*
 * Checks FileEntity in three ways: a full round trip, a parse of a hand-written reply, and direct
 * work on cached rows. In the round trip, a file is uploaded to a server that CloudTestSupport
 * starts, listed through FileListController, and compared field by field with the same entry read
 * back from the cache. The parse test feeds fromJson one reply and checks each derived field and
 * permission rule. The cache test saves rows itself and queries them by path. The upload and http
 * helpers need a signed-in session first, because every request carries the cookie from
 * RequestParser.
 */
package com.zalsatec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.controller.file.FileListController;
import com.zalsatec.model.listener2.FileActionListener;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.ServerConfig;

import cloudserver.CloudServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileEntity: from the server's listing JSON, into the metadata table and back, and the rules callers rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileEntityTest {
    /** Reply values the metadata table does not keep. */
    private static final List<String> NOT_STORED = Arrays.asList("sizeText", "folderSize", "fileNum", "dirNum",
            "fileCount", "folderCount", "itemCount", "totalCount", "linkUrl", "downloadUrl", "description");

    @Test
    public void serverListingIsStoredAndReadBackWithoutLoss() throws Exception {
        CloudServer server = CloudTestSupport.startServer();
        // The finally block stops the server even when an assertion fails, so the next test can
        // start its own.
        try {
            assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
            ApiRequestClient api = new ApiRequestClient();
            // Creating /Docs first gives the upload a parent folder, and a listing of /Docs then
            // holds exactly that one file.
            assertEquals(200, api.createDir(FileEntity.create("/", "self"), "Docs", -100).optInt(RequestParser.responseCodeKey));
            byte[] content = "quarterly plan".getBytes(StandardCharsets.UTF_8);
            // The uploadover reply is parsed like a listing entry, so its neid can be compared
            // with what the listing returns.
            FileEntity uploaded = FileEntity.fromJson(upload("/Docs/Plan 1.pdf", content));
            api.addBookmark(uploaded, 0);

            // the program lists the folder from the server (FileListTask parses and stores each entry) ...
            List<FileEntity> listed = load(false);
            assertEquals(1, listed.size());
            FileEntity file = listed.get(0);
            assertEquals("Plan 1.pdf", file.name);
            assertEquals("/Docs", file.parentPath);
            assertEquals("self", file.pathType);
            assertEquals(uploaded.neid, file.neid);
            // For a file this small, bytes and size both equal the raw byte count.
            assertEquals(content.length, file.bytes);
            assertEquals(content.length, file.size);
            // The hash is the lowercase hex MD5 of the uploaded bytes, in the same form hex()
            // builds.
            assertEquals(hex(MessageDigest.getInstance("MD5").digest(content)), file.hash);
            assertFalse(file.isDir);
            assertTrue(file.isBookmark && file.collected && file.bookmarkId > 0);
            // The listing's time is cut to minutes, the same form normalizeTime gives.
            assertTrue(file.modifyTime.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
            assertTrue(file.canDownload() && file.canRename() && !file.isLocked());
            assertEquals("1", file.version);

            // ... and reads the same entries back from the metadata table
            List<FileEntity> cached = load(true);
            assertEquals(1, cached.size());
            // Every public instance field must come back equal from the cache, except those in
            // NOT_STORED. A new public field that the table does not keep will fail here until it
            // is added to that list.
            for (Field f : FileEntity.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !NOT_STORED.contains(f.getName())) {
                    assertEquals(f.getName(), f.get(file), f.get(cached.get(0)));
                }
            }
            // Listing /Docs also stored a row for the folder itself, keyed by path and space.
            assertEquals("/Docs", FileEntity.findByPath("/Docs", "self").path);
        } finally {
            server.stop();
        }
    }

    @Test
    public void parsingAndStateRules() throws Exception {
        FileEntity e = FileEntity.fromJson(new JSONObject("{\"path\":\"/Docs/\",\"is_dir\":true,\"hash\":\"null\","
                + "\"modified\":\"2024-05-01T10:20:30+0800\",\"access_mode\":5,\"bookmark_id\":0,\"lock_uid\":7,"
                + "\"rev_index\":3,\"content\":[{},{}]}"));
        // The trailing slash is dropped before name and parentPath are derived: "/Docs/" gives the
        // path "/Docs", the name "Docs" and the parent "/".
        assertEquals("/Docs", e.path);
        assertEquals("Docs", e.name);
        assertEquals("/", e.parentPath);
        // A hash sent as the text "null" becomes an empty string.
        assertEquals("", e.hash);
        // Seconds and the zone offset are dropped. The hour stays as sent and is not moved to
        // another zone.
        assertEquals("2024-05-01 10:20", e.modifyTime);
        assertEquals("2024-05-01 10:20", FileEntity.normalizeTime("2024-05-01 10:20:30"));
        assertEquals("", FileEntity.normalizeTime("null"));
        // is_dir sets both isFolder and shareToPersonal, and a bookmark_id of 0 means no bookmark.
        assertTrue(e.shareToPersonal && e.isFolder && !e.isBookmark);
        assertEquals(3, e.versionNo);
        // itemCount is the length of the content array, two here.
        assertEquals(2, e.itemCount);
        // access bits: 1 preview + 4 download only
        assertTrue(e.canPreview() && e.canDownload() && e.isReadOnly());
        assertFalse(e.canUpload() || e.canCreate() || e.canDelete() || e.canRename() || e.canCreateLink());
        // The virus flag turns off online preview and offline download even though the preview bit
        // stays set.
        e.isVirus = true;
        assertFalse(e.canPreviewOnline() || e.canOfflineDownload());
        // locks
        AppContext.userId = "7";
        assertTrue(e.isLockedByMe() && !FileEntity.isLockedByOther(e.lockUid));
        AppContext.userId = "8";
        assertTrue(FileEntity.isLockedByOther(e.lockUid));
        // Both "0" and the empty string mean that no one holds the lock.
        assertFalse(FileEntity.isLocked("0") || FileEntity.isLocked(""));
        // a status reply that removed the bookmark
        e.bookmarkId = 9;
        e.isBookmark = true;
        e.isBookmarked = false;
        // refreshState follows isBookmarked: when it is false, isBookmark, collected and
        // bookmarkId are all cleared.
        e.refreshState();
        assertFalse(e.isBookmark || e.collected);
        assertEquals(0, e.bookmarkId);
        // For the root, the name is the path itself rather than an empty string.
        assertEquals("/", FileEntity.create("/", "ent").name);
    }

    @Test
    public void cacheRowsByPath() {
        for (String p : new String[]{"/Docs", "/Docs/a.txt", "/Docs/sub", "/Docs/sub/b.txt", "/Docs2", "/Docs2/c.txt"}) {
            FileEntity e = FileEntity.create(p, "ent");
            e.isDir = !p.endsWith(".txt");
            e.cursor = "c1";
            e.save();
        }
        FileEntity docs = FileEntity.findByPath("/Docs", "ent");
        // Only direct children are counted: a.txt and sub, but not sub/b.txt or anything under
        // /Docs2.
        assertEquals(2, FileEntity.getTotalCount(docs));
        // Rows are told apart by path together with space, so the same path in self finds nothing.
        assertNull(FileEntity.findByPath("/Docs", "self"));
        // saving an entry again updates its row
        FileEntity a = FileEntity.findByPath("/Docs/a.txt", "ent");
        a.bytes = 42;
        a.save();
        assertEquals(42, FileEntity.findByPath("/Docs/a.txt", "ent").bytes);
        // A second save of a found entry rewrote its row rather than adding another.
        assertEquals(1, FileEntity.queryListByPath("/Docs/a.txt", "ent").size());
        // the children come folders first, in the asked order
        List<FileEntity> kids = FileEntity.queryChildren(docs, FileEntity.SORT_NAME_ASC, 0, 10);
        // The folder sub comes before a.txt even though a sorts first by name, because folders are
        // listed first. The page starts at 0 and holds 10.
        assertEquals("/Docs/sub", kids.get(0).path);
        // an upload into a folder clears the folder's delta cursor
        a.updateParent();
        assertEquals("", FileEntity.findByPath("/Docs", "ent").cursor);
        // removing a folder takes its subtree, not a sibling sharing the name's start
        docs.clearLocal();
        assertNull(FileEntity.findByPath("/Docs", "ent"));
        assertNull(FileEntity.findByPath("/Docs/sub/b.txt", "ent"));
        assertNotNull(FileEntity.findByPath("/Docs2/c.txt", "ent"));
    }

    /** Lists /Docs of the personal space through the program's FileListController (server or cache). */
    private static List<FileEntity> load(boolean cached) throws Exception {
        final List<List<FileEntity>> result = new ArrayList<>();
        FileListController controller = new FileListController(50, new FileActionListener() {
            public void onFilesOperated(FileEntity folder, List<FileEntity> files, int page) { result.add(files); }
            public void onFilesSelected(List<FileEntity> files) { }
            public void onSelectionCleared() { }
            public void onOperationFailed(FileEntity folder, int type, String msg) { result.add(null); }
        });
        FileEntity folder = FileEntity.create("/Docs", "self");
        // loadCached reads the metadata table, while loadPath asks the server, whose listing task
        // stores each entry.
        if (cached) controller.loadCached(folder, false);
        else controller.loadPath("/Docs", "self", false);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return !result.isEmpty(); }
        });
        assertNotNull(result.get(0));
        return result.get(0);
    }

    /** Puts a file on the server the way the upload code does: preupload, one block, uploadover. */
    private static JSONObject upload(String path, byte[] content) throws Exception {
        String base = ServerConfig.getInstance().getBaseUrl();
        // The path is URL-encoded because it contains a space. An empty byte array still makes
        // this a POST.
        String token = http(base + "/file/preupload/?json=1&path_type=self&size=" + content.length + "&path="
                + java.net.URLEncoder.encode(path, "UTF-8"), new byte[0]);
        // The preupload reply supplies the fileid and token that both following URLs need.
        JSONObject up = new JSONObject(token);
        String id = up.getString("fileid");
        // The whole content goes as one block.
        http(base + "/file/uploadblock/" + id + "/t=" + up.getString("token"), content);
        // A null body leaves the connection's default GET. The uploadover reply describes the
        // stored file.
        return new JSONObject(http(base + "/file/uploadover/" + id + "/0?t=" + up.getString("token"), null));
    }

    private static String http(String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // This cookie carries the session that signIn opened.
        c.setRequestProperty("Cookie", RequestParser.getCookieHeader());
        // Any non-null body, even an empty one, turns the request into a POST with a range
        // starting at byte 0.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("range", "bytes=0-");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // The URL serves as the failure message, which names the step that did not return 200.
        assertEquals(url, 200, c.getResponseCode());
        // The "\A" delimiter reads the whole stream as one token, and an empty body returns "".
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a byte of 10 gives "0a".
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
