package app.overlay2;

import android.view.View;
import android.widget.TextView;

/**
 * Disables the button and shows a connecting label before calling onReconnect, so repeated taps
 * are ignored until the button is enabled again.
 */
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
        textView.setEnabled(false);
        u1.a_2 actionCallback = this.owner.onReconnect;
        if (actionCallback != null) {
            actionCallback.c();
        }
    }
}
