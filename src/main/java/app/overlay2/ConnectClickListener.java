/*
 * Handles taps on the panel's connect button by showing a busy label, disabling the button, and
 * then asking the owning panel to reconnect.
 */
package app.overlay2;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

public final class ConnectClickListener implements View.OnClickListener {
    public final TextView connectButton;
    public final LiveControlPanel owner;

    public ConnectClickListener(TextView textView, LiveControlPanel liveControlPanel) {
        this.connectButton = textView;
        this.owner = liveControlPanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TextView textView = this.connectButton;
        textView.setText("连接中…");
        // The button is disabled before the callback runs, so further taps are ignored while the
        // reconnect is in flight. Nothing in this listener turns the button back on.
        textView.setEnabled(false);
        Function0 actionCallback = this.owner.onReconnectDanmaku;
        if (actionCallback != null) {
            actionCallback.invoke();
        }
    }
}
