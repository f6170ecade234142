/*
 * Wraps a titleless dialog around a single text view so one instance can be reused. The text is
 * set at construction and replaced on each showMessage, and the dialog is shown or dismissed only
 * when that changes its state.
 */
package base.core.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dorravik.wonderfulreplay.R;

/**
 * A notice over the current screen: shows a text until closed.
 */
public class NoticeDialog extends Dialog {
    private final TextView messageView;

    public NoticeDialog(Context context, String message) {
        super(context);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notice_dialog);
        messageView = (TextView) findViewById(R.id.notice_message);
        messageView.setText(message);
    }

    public void showMessage(String message) {
        messageView.setText(message);
        if (!isShowing()) {
            show();
        }
    }

    public void close() {
        if (isShowing()) {
            dismiss();
        }
    }
}
