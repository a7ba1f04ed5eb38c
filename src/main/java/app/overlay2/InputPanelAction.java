/*
 * Runs overlay panel commands as a Kotlin Function0 that is chosen by an action code. Code 0
 * closes the overlay, code 1 opens the interjection input window, and any other code minimizes the
 * overlay. For code 1, it lazily creates an OverlayWindow kept on the service and copies the
 * service's current availability state into it. It then either shows why interjecting is
 * unavailable, or builds a draggable panel with a text field, a character counter and cancel and
 * send buttons, and adds it as a system overlay window. Every branch returns Unit.INSTANCE.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirerel.mobile.quyou.QyOverlayService;

import app.interject.OverlayInputState;
import app.runnable.OverlayStateRunnable;
import interject.InterjectCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import text.InputWatcher;

public final class InputPanelAction implements Function0 {
    public final int action;
    public final QyOverlayService service;

    public InputPanelAction(QyOverlayService qyOverlayService, int action) {
        this.action = action;
        this.service = qyOverlayService;
    }

    @Override
    public final Object invoke() {
        int action = this.action;
        QyOverlayService qyOverlayService = this.service;
        switch (action) {
            case 0: {
                // The close is bracketed by two dispatches. onOverlayClose goes out before
                // stopOverlay, and onOverlayRemoved with reason userClose goes out after it.
                OverlayPermissionState.dispatchEvent(null, "onOverlayClose");
                qyOverlayService.stopOverlay();
                OverlayPermissionState.dispatchEvent("userClose", "onOverlayRemoved");
                return Unit.INSTANCE;
            }
            case 1: {
                OverlayWindow overlayWindow = qyOverlayService.interjectWindow;
                // The interjection window is created once and kept on the service. A missing uiContext or
                // wm throws here before any window is built.
                if (overlayWindow == null) {
                    Context context = qyOverlayService.uiContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("uiContext");
                        throw null;
                    }
                    WindowManager windowManager = qyOverlayService.wm;
                    if (windowManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wm");
                        throw null;
                    }
                    InterjectCallback onEditPanelInterject = new InterjectCallback(2);
                    overlayWindow = new OverlayWindow(context, windowManager, onEditPanelInterject);
                    qyOverlayService.interjectWindow = overlayWindow;
                }
                // The availability flag and reason are pushed into the window on every call, not
                // only on creation, so a reused window reflects the latest service state before
                // updateViews runs.
                boolean interjectAvailable = qyOverlayService.currentState.interjectAvailable;
                String message = qyOverlayService.currentState.interjectUnavailableReason;
                Intrinsics.checkNotNullParameter(message, "message");
                overlayWindow.interjectAvailable = interjectAvailable;
                overlayWindow.unavailableReason = message;
                overlayWindow.updateViews();
                Context windowContext = overlayWindow.context;
                // When interjecting is unavailable, the reason appears as a short toast and no panel
                // is built. If a panel already exists, nothing more is built.
                if (!interjectAvailable) {
                    Toast.makeText(windowContext, overlayWindow.unavailableReason, Toast.LENGTH_SHORT).show();
                } else if (overlayWindow.panel == null) {
                    DragLayout dragLayout = new DragLayout(overlayWindow, windowContext);
                    dragLayout.setOrientation(LinearLayout.VERTICAL);
                    // The panel is a DragLayout that owns the window, with 14dp padding, 16dp
                    // rounded corners and a 1dp outline stroke.
                    int padding = OverlayStyle.dpToPx(windowContext, 14.0f);
                    dragLayout.setPadding(padding, padding, padding, padding);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(OverlayStyle.dpToPxFloat(windowContext, 16.0f));
                    gradientDrawable.setColor(OverlayStyle.surfaceAltColor);
                    gradientDrawable.setStroke(OverlayStyle.dpToPx(windowContext, 1.0f), -13903402);
                    dragLayout.setBackground(gradientDrawable);
                    overlayWindow.panel = dragLayout;
                    dragLayout.addView(OverlayWindow.createLabel(overlayWindow, "实时插话 · 最多100字"));
                    BackKeyEditText backKeyEditText = new BackKeyEditText(overlayWindow, windowContext);
                    backKeyEditText.setContentDescription("实时插话输入框");
                    backKeyEditText.setHint("输入要优先播出的内容");
                    backKeyEditText.setHintTextColor(-4673824);
                    backKeyEditText.setTextColor(Color.WHITE);
                    backKeyEditText.setTextSize(16.0f);
                    backKeyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    backKeyEditText.setMinLines(2);
                    backKeyEditText.setMaxLines(3);
                    // TextLengthFilter caps what can be typed or pasted into the field.
                    backKeyEditText.setFilters(new InputFilter[]{new TextLengthFilter()});
                    OverlayInputState overlayInputState = overlayWindow.inputState;
                    // Any draft kept in the window's input state is restored, and the cursor goes
                    // to its end, so reopening the panel continues earlier text.
                    backKeyEditText.setText(overlayInputState.draft);
                    backKeyEditText.setSelection(backKeyEditText.getText().length());
                    // InputWatcher keeps the window's input state in step with edits. The counter
                    // label below starts from the stored counterText.
                    backKeyEditText.addTextChangedListener(new InputWatcher(1, overlayWindow));
                    overlayWindow.inputView = backKeyEditText;
                    dragLayout.addView(backKeyEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    TextView counterLabel = OverlayWindow.createLabel(overlayWindow, overlayInputState.counterText);
                    dragLayout.addView(counterLabel);
                    overlayWindow.counterView = counterLabel;
                    LinearLayout linearLayout = new LinearLayout(windowContext);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    ReplyTask cancel = new ReplyTask(overlayWindow, 0);
                    TextView cancelLabel = OverlayWindow.createLabel(overlayWindow, "取消");
                    cancelLabel.setGravity(Gravity.CENTER);
                    cancelLabel.setClickable(true);
                    cancelLabel.setTextColor(-13903402);
                    // Both buttons wrap a ReplyTask in ClickHandler(0, ...). The cancel task uses
                    // code 0 and the send task uses code 1. The send label is kept in the window
                    // so updateViews can change it later.
                    cancelLabel.setOnClickListener(new ClickHandler(0, cancel));
                    linearLayout.addView(cancelLabel, new LinearLayout.LayoutParams(0, OverlayStyle.dpToPx(windowContext, 44.0f), 1.0f));
                    ReplyTask send = new ReplyTask(overlayWindow, 1);
                    TextView sendLabel = OverlayWindow.createLabel(overlayWindow, "发送");
                    sendLabel.setGravity(Gravity.CENTER);
                    sendLabel.setClickable(true);
                    sendLabel.setTextColor(-13903402);
                    sendLabel.setOnClickListener(new ClickHandler(0, send));
                    overlayWindow.sendButton = sendLabel;
                    linearLayout.addView(sendLabel, new LinearLayout.LayoutParams(0, OverlayStyle.dpToPx(windowContext, 44.0f), 1.0f));
                    dragLayout.addView(linearLayout);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    // From API 26 on, TYPE_APPLICATION_OVERLAY is the overlay type apps may use.
                    // Older releases use TYPE_PHONE.
                    layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    // FLAG_NOT_TOUCH_MODAL passes touches outside the panel to the windows behind
                    // it. FLAG_WATCH_OUTSIDE_TOUCH still reports them to the panel as
                    // ACTION_OUTSIDE. Focus is not blocked, so the field can receive keyboard
                    // input.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    // The width is the smaller of 320dp and the screen width minus 24dp. For
                    // example, if 320dp came to 960px and 24dp to 72px on a 1080px screen, the
                    // width is min(960, 1008) = 960.
                    layoutParams.width = Math.min(OverlayStyle.dpToPx(windowContext, 320.0f), windowContext.getResources().getDisplayMetrics().widthPixels - OverlayStyle.dpToPx(windowContext, 24.0f));
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    Integer savedX = overlayWindow.savedX;
                    // Without a saved position, the panel is centred horizontally, which is (1080
                    // - 960) / 2 = 60px in the example above, and placed 80dp from the top.
                    layoutParams.x = savedX != null ? savedX.intValue() : (windowContext.getResources().getDisplayMetrics().widthPixels - layoutParams.width) / 2;
                    Integer savedY = overlayWindow.savedY;
                    layoutParams.y = savedY != null ? savedY.intValue() : OverlayStyle.dpToPx(windowContext, 80.0f);
                    // ADJUST_RESIZE lets the panel shrink for the keyboard, and
                    // STATE_ALWAYS_VISIBLE asks for the keyboard as soon as the window gains
                    // focus.
                    layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                    try {
                        // The params are stored before addView, so the window already has them
                        // when the posted runnables and updateViews run.
                        overlayWindow.layoutParams = layoutParams;
                        overlayWindow.windowManager.addView(dragLayout, layoutParams);
                        // Posting defers these steps until after the view is attached and laid
                        // out, so they see its real size.
                        dragLayout.post(new OverlayStateRunnable(overlayWindow, dragLayout, layoutParams, 3));
                        overlayWindow.updateViews();
                        backKeyEditText.requestFocus();
                        backKeyEditText.post(new OverlayStateRunnable(overlayWindow, dragLayout, backKeyEditText, 4));
                    } catch (Throwable unused) {
                        // If adding the window or any later step fails, the window is closed and a
                        // short toast tells the user the input box could not be opened.
                        overlayWindow.close();
                        Toast.makeText(windowContext, "暂时无法打开插话输入框", Toast.LENGTH_SHORT).show();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                // Every action code other than 0 and 1 minimizes the overlay.
                qyOverlayService.setMinimized(true);
                return Unit.INSTANCE;
            }
        }
    }
}
