/*
 * Wraps an EditText for comment input and keeps a list of mentioned members in step with the text.
 * A text watcher reports "@" typed and the current length to the listener, and drops members whose
 * "@name" plus U+2005 no longer appears. addMentionedContact writes a mention and records the
 * member; the list is read as a copy.
 */
package com.zalsatec.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zalsatec.model.comment.Member;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The comment input. Typing "@" asks for a contact to mention; a mention is written as
 * "@name" and a U+2005 space, and is dropped from the list once its text is gone. The length is
 * capped at MAX_LENGTH and shown from SHOW_COUNT_FROM on.
 */
public class CommentEditText extends EditText {
    public static final int MAX_LENGTH = 500;
    private static final int SHOW_COUNT_FROM = 400;
    private final List<Member> mentioned = new ArrayList<Member>();
    private OnCommentEditStateChangedListener listener;

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This replaces any filters set in XML, so the length cap is the only one.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener == null) return;
                // count == 1 means one character was typed, so a pasted "@" or an "@" inside a
                // longer insert asks for no contact.
                if (count == 1 && s.charAt(start) == '@') listener.onMentionRequested();
                // Called on every change, even deletions. show turns true at 400 characters.
                listener.onInputLengthChanged(s.length() >= SHOW_COUNT_FROM, s.length(), MAX_LENGTH);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                for (Iterator<Member> it = mentioned.iterator(); it.hasNext(); ) {
                    // The test is on the full mention text, so editing a character of "@Ann" plus
                    // U+2005 drops Ann from the list.
                    if (!text.contains("@" + it.next().userName + "\u2005")) it.remove();
                }
            }
        });
    }

    /** Writes the mention at the cursor; add says whether the "@" must be written too. */
    public void addMentionedContact(Member member, boolean add) {
        if (member == null) return;
        String mention = (add ? "@" : "") + member.userName + "\u2005";
        Editable text = getText();
        int at = Math.max(getSelectionStart(), 0);
        // When add is false but the character before the cursor is not "@", the "@" is added
        // anyway. With the cursor at 0 it is always added.
        if (!add && (at == 0 || text.charAt(at - 1) != '@')) mention = "@" + mention;
        // Mentioning the same member twice stores them twice. The member is added before insert,
        // so the watcher sees it and keeps it.
        mentioned.add(member);
        text.insert(at, mention);
    }

    public List<Member> getmMentionedContacts() {
        // A copy, so callers cannot change the internal list.
        return new ArrayList<Member>(mentioned);
    }

    public void clearMentionedContacts() {
        mentioned.clear();
    }

    public void setOnCommentEditStateChangedListener(OnCommentEditStateChangedListener l) {
        this.listener = l;
    }

    public interface OnCommentEditStateChangedListener {
        void onInputLengthChanged(boolean show, int length, int maxLength);

        void onMentionRequested();
    }
}
