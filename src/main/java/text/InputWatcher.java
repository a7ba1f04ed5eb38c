/*
 * Mirrors the input field into the window's shared OverlayInputState on every edit, then refreshes
 * the counter, the status line and the send button.
 */
package text;

import android.text.Editable;
import android.text.TextWatcher;

import app.interject.OverlayInputState;
import app.overlay2.OverlayWindow;

/** Keeps the draft and its "n/100" counter as the user types, and shows them. */
public final class InputWatcher implements TextWatcher {
    public final int kind;
    public final OverlayWindow window;

    public InputWatcher(int kind, OverlayWindow window) {
        this.kind = kind;
        this.window = window;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String draft = editable.toString();
        OverlayInputState state = this.window.inputState;
        state.draft = draft;
        // Counts code points rather than chars, so a character outside the BMP counts once. For
        // example, three emoji give 3/100 even though the string's length is 6.
        state.counterText = draft.codePointCount(0, draft.length()) + "/100";
        // updateViews keeps any status text after the counter, so typing does not clear an earlier
        // message such as a send error.
        this.window.updateViews();
    }
}
