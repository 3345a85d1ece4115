/*
 * Pins the text rules of the util classes with literal inputs and outputs. These cover file type,
 * icon and MIME lookup from a name or path, size and date formatting and parsing, and the checks
 * and encodings for e-mail, phone numbers, file names and paths. The checks that need string
 * resources take them from the Robolectric application, so the expected text follows the build's
 * resources.
 */
package com.zalsatec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalsatec.R;
import com.zalsatec.util.helper.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The util rules that browsing, uploads, links and sign-in rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void fileTypeFromName() {
        // Case is folded: an upper-case extension comes back lower case, and only the last path
        // segment is examined.
        assertEquals("docx", FileTypeUtils.getExtension("/Team/Report.DOCX"));
        assertEquals("", FileTypeUtils.getExtension("/v1.2/readme"));  // a dot in a folder is no extension
        // isDirectoryName applies the same test, so a last segment with no extension is taken for
        // a directory.
        assertTrue(FileTypeUtils.isDirectoryName("/v1.2/readme"));
        // The office and document checks ignore case. A PDF counts as a document but not as an
        // office file.
        assertTrue(FileTypeUtils.isOffice("a.XLSX") && FileTypeUtils.isDocumentFile("a.pdf"));
        assertFalse(FileTypeUtils.isOffice("a.pdf"));
        // One type can be both an image and unsupported, as TIFF is here, and the case of the
        // extension matters to neither check.
        assertTrue(FileTypeUtils.isImage("scan.TIFF") && FileTypeUtils.isUnsupportedType("scan.tiff"));
        assertTrue(FileTypeUtils.isArchiveFile("backup.tar.gz") && FileTypeUtils.isCad("plan.dwg"));
        // isThreeDFile accepts a bare extension as well as a full path.
        assertTrue(FileTypeUtils.isThreeDFile("stl") && FileTypeUtils.isThreeDFile("/m/part.STL"));
        // The note type counts as previewable, while an executable does not.
        assertTrue(FileTypeUtils.isNote("todo.leboxnote") && FileTypeUtils.isPreviewable("todo.leboxnote"));
        assertFalse(FileTypeUtils.isPreviewable("setup.exe"));
        assertEquals("application/pdf", FileTypeUtils.getMimeType("x.PDF"));
        // An unknown extension falls back to the catch-all MIME type rather than to null or an
        // empty string.
        assertEquals("*/*", FileTypeUtils.getMimeType("x.unknownext"));
        assertEquals(R.drawable.icon_file_pdf, FileUtils.getFileIconRes("Report.PDF"));
        assertEquals(R.drawable.icon_file_3d, FileUtils.getFileIconRes("part.stl"));
        // A name with no extension gets the unknown-file icon.
        assertEquals(R.drawable.icon_file_unknow, FileUtils.getFileIconRes("Makefile"));
    }

    @Test
    public void sizeAndDateFormatting() {
        assertEquals("500 Bytes", StorageUtil.formatSize(500));
        // 1536 / 1024 = 1.5, shown with two decimals as 1.50 KB. Below 1024 the count stays whole
        // and is shown in Bytes.
        assertEquals("1.50 KB", StorageUtil.formatSize(1536));
        assertEquals("1.00 MB", StorageUtil.formatSize(1024 * 1024));
        // 1.5 × 1024 × 1024 = 1572864. The unit may be written as a word ("512bytes"), but a
        // number with no unit at all parses to 0, not to a byte count.
        assertEquals(1572864L, FileUtils.parseSizeToBytes("1.5MB"));
        assertEquals(512L, FileUtils.parseSizeToBytes("512bytes"));
        assertEquals(0L, FileUtils.parseSizeToBytes("12"));
        // server times in seconds and local ones in milliseconds give the same text
        assertEquals(DateUtil.formatTime(1700000000000L), DateUtil.formatTime(1700000000L));
        // Only the shape is checked: four-digit year, month, day, then hours and minutes.
        assertTrue(DateUtil.formatTime(1700000000L).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        // An ISO date-time keeps only its date part, and "-1" gives an empty string.
        assertEquals("2024-05-01", DateUtil.normalizeDate("2024-05-01T10:20:30"));
        assertEquals("", DateUtil.normalizeDate("-1"));
        String inThreeDays = DateUtil.formatDate(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        // The expected value is 3 whatever the current hour. That holds only if daysUntil counts
        // by date rather than by hours elapsed, since 08:00 three days on can be more or less than
        // 72 hours away.
        assertEquals(3, DateUtil.daysUntil(inThreeDays + " 08:00:00"));
        Context c = RuntimeEnvironment.getApplication();
        // "-1" reads as never expiring and a past date reads as expired. Both texts come from
        // resources through the given Context.
        assertEquals(c.getString(R.string.util_never_expires), DateUtil.formatExpiration("-1", c));
        assertEquals(c.getString(R.string.util_expired), DateUtil.formatExpiration("2001-01-01", c));
        // 3725 s = 1 h 2 min 5 s. Hours are not zero-padded, while minutes and seconds are.
        assertEquals("1:02:05", DateUtil.formatDuration(3725));
    }

    @Test
    public void nameValidation() {
        assertTrue(StringUtils.isValidEmail("alice.b@example.com"));
        assertFalse(StringUtils.isValidEmail("alice@") || StringUtils.isValidEmail(" "));
        assertTrue(StringUtils.isMobilePhone("13800000001"));
        // 13800000001 passes, while the same length starting with 12 fails, and so does a number
        // one digit short.
        assertFalse(StringUtils.isMobilePhone("12800000001") || StringUtils.isMobilePhone("1380000000"));
        // With a country code the number follows a dash. For +86 the mobile rule still applies,
        // since 12800000001 fails. Under +1 a seven-digit number passes, and a number without the
        // + prefix fails.
        assertTrue(StringUtils.isValidPhoneWithCode("+86-13800000001") && StringUtils.isValidPhoneWithCode("+1-5551234"));
        assertFalse(StringUtils.isValidPhoneWithCode("+86-12800000001") || StringUtils.isValidPhoneWithCode("5551234"));
        // Full-width letters, digits, the ideographic space and the question mark all become their
        // ASCII forms.
        assertEquals("AB 1?", FileUtils.toHalfWidth("ＡＢ　１？"));
        // A trailing slash is ignored when taking the last segment.
        assertEquals("b", FileUtils.getFileName("/a/b/"));
        Context c = RuntimeEnvironment.getApplication();
        // The root of the "self" space takes the localized personal-files name instead of "/".
        assertEquals(c.getString(R.string.menu_personalfile), FileUtils.getLocalizedName(c, "/", "self"));
        // The leading slash is dropped and each segment is URL-encoded, space as %20 and + as %2B.
        assertEquals("my%20file%2B1.txt", StringUtils.encodePath("/my file+1.txt"));
        // Inner slashes are kept unencoded, and a trailing slash is dropped as well.
        assertEquals("a%20b/c", StringUtils.encodePath("/a b/c/"));
    }
}
