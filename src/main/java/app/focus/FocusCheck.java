/*
 * Lets a caller ask whether a given view currently holds focus.
 */
package app.focus;

import android.view.View;

public interface FocusCheck {
    boolean isViewFocused(View view);
}
