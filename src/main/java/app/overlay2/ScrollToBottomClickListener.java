/*
 * Handles a tap on the jump-to-latest button. It turns stick-to-bottom back on in the service,
 * hides the button and scrolls the message list to its end.
 */
package app.overlay2;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prirerel.mobile.quyou.QyOverlayService;

public final class ScrollToBottomClickListener implements View.OnClickListener {
    public final QyOverlayService service;
    public final TextView textView;
    public final ScrollView scrollView;

    public ScrollToBottomClickListener(QyOverlayService qyOverlayService, TextView textView, ScrollView scrollView) {
        this.service = qyOverlayService;
        this.textView = textView;
        this.scrollView = scrollView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The flag is set before scrolling, so the service treats the list as pinned to the bottom
        // when new messages arrive after this tap.
        this.service.stickToBottom = true;
        this.textView.setVisibility(View.GONE);
        this.scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
