package overlay;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prirerel.mobile.quyou.QyOverlayService;

/**
 * At the bottom of the event list, new lines are followed again and the return button goes; a
 * scroll away from the bottom by the user stops following and shows the return button.
 */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final QyOverlayService service;
    public final TextView text;
    public final ScrollView scroll;
    public final View returnButton;

    public ScrollChangeListener(QyOverlayService service, TextView text, ScrollView scroll, View returnButton) {
        this.service = service;
        this.text = text;
        this.scroll = scroll;
        this.returnButton = returnButton;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        boolean atBottom = scrollY + this.scroll.getHeight() >= this.text.getHeight();
        if (atBottom) {
            this.service.stickToBottom = true;
            this.returnButton.setVisibility(View.GONE);
        } else if (this.service.scrollPending) {
            this.service.stickToBottom = false;
            this.returnButton.setVisibility(View.VISIBLE);
        }
    }
}
