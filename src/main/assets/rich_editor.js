// Note editor script: the RE calls that view/NoteEditor makes; answers through re-callback://, re-state:// and nativeonclicklistener.
var RE = {};
RE.editor = document.getElementById('editor');
RE.range = null;
RE.callback = function () {
    window.location.href = 're-callback://' + encodeURIComponent(RE.editor.innerHTML);
};
RE.updateCallback = function () {
    window.location.href = 're-update-callback://' + encodeURIComponent(RE.editor.innerHTML);
};
RE.setHtml = function (contents) {
    RE.editor.innerHTML = decodeURIComponent(contents.replace(/\+/g, ' '));
};
RE.setPadding = function (left, top, right, bottom) {
    var s = RE.editor.style;
    s.paddingLeft = left; s.paddingTop = top; s.paddingRight = right; s.paddingBottom = bottom;
};
RE.setPlaceholder = function (placeholder) {
    RE.editor.setAttribute('placeholder', placeholder);
};
RE.setTextAlign = function (align) { RE.editor.style.textAlign = align; };
RE.setVerticalAlign = function (align) { RE.editor.style.verticalAlign = align; };
RE.disableEditable = function () { RE.editor.contentEditable = 'false'; };
RE.command = function (name, value) {
    RE.restorerange();
    document.execCommand(name, false, value);
    RE.callback();
    RE.enabledEditingItems();
};
RE.setBold = function () { RE.command('bold', null); };
RE.setFontSize = function (size) { RE.command('fontSize', size); };
RE.setTextColor = function (color) { RE.command('foreColor', color); };
RE.setInsertUnorderedList = function () { RE.command('insertUnorderedList', null); };
RE.setInsertOrderedList = function () { RE.command('insertOrderedList', null); };
RE.setJustifyLeft = function () { RE.command('justifyLeft', null); };
RE.setJustifyCenter = function () { RE.command('justifyCenter', null); };
RE.setJustifyRight = function () { RE.command('justifyRight', null); };
RE.prepareInsert = function () { RE.backuprange(); };
RE.backuprange = function () {
    var sel = window.getSelection();
    if (sel.rangeCount > 0 && RE.editor.contains(sel.getRangeAt(0).startContainer)) {
        RE.range = sel.getRangeAt(0).cloneRange();
    }
};
RE.restorerange = function () {
    RE.editor.focus();
    if (RE.range != null) {
        var sel = window.getSelection();
        sel.removeAllRanges();
        sel.addRange(RE.range);
    }
};
// uri is the image id (IMAGE_n), image its source, alt the file arguments, title the caption.
RE.insertImage1 = function (uri, image, alt, title) {
    RE.restorerange();
    var img = document.createElement('img');
    img.id = uri; img.src = image; img.alt = alt; img.title = title;
    var sel = window.getSelection();
    if (sel.rangeCount > 0 && RE.editor.contains(sel.getRangeAt(0).startContainer)) {
        var r = sel.getRangeAt(0);
        r.deleteContents();
        r.insertNode(img);
        r.setStartAfter(img);
        r.collapse(true);
        sel.removeAllRanges();
        sel.addRange(r);
        RE.range = r.cloneRange();
    } else {
        RE.editor.appendChild(img);
    }
    var n = parseInt(uri.substring('IMAGE_'.length), 10) + 1;
    if (n > parseInt(RE.editor.getAttribute('nextimagesuffix') || '0', 10)) {
        RE.editor.setAttribute('nextimagesuffix', n);
    }
};
RE.updateImage = function (id, url, alt) {
    var img = document.getElementById(id);
    if (img == null) return;
    img.src = url;
    img.alt = alt.trim();
    RE.updateCallback();
};
RE.deleteImage = function (id) {
    var img = document.getElementById(id);
    if (img != null) img.parentNode.removeChild(img);
    RE.updateCallback();
};
RE.images = function () { return RE.editor.getElementsByTagName('img'); };
RE.getImagesList = function () {
    var imgs = RE.images(), ids = [], alts = [];
    for (var i = 0; i < imgs.length; i++) { ids.push(imgs[i].id); alts.push(imgs[i].alt); }
    nativeonclicklistener.onInitImagesList(ids, alts);
};
RE.getNextCount = function () {
    nativeonclicklistener.onGetImageSuffixCount(RE.editor.getAttribute('nextimagesuffix') || '0');
};
RE.enabledEditingItems = function () {
    var items = [], cmds = ['bold', 'italic', 'subscript', 'superscript', 'strikeThrough', 'underline',
        'insertOrderedList', 'insertUnorderedList', 'justifyCenter', 'justifyFull', 'justifyLeft', 'justifyRight'];
    for (var i = 0; i < cmds.length; i++) {
        if (document.queryCommandState(cmds[i])) items.push(cmds[i]);
    }
    var block = document.queryCommandValue('formatBlock');
    if (/^h[1-6]$/i.test(block)) items.push(block);
    window.location.href = 're-state://' + encodeURIComponent(items.join(','));
};
RE.editor.addEventListener('input', RE.callback);
RE.editor.addEventListener('keyup', function () { RE.backuprange(); RE.enabledEditingItems(); });
RE.editor.addEventListener('click', function (e) {
    RE.backuprange();
    if (e.target.tagName == 'IMG') {
        var imgs = RE.images(), alts = [];
        for (var i = 0; i < imgs.length; i++) alts.push(imgs[i].alt);
        nativeonclicklistener.onImageClicked(e.target.alt, alts);
    } else {
        RE.enabledEditingItems();
    }
});
