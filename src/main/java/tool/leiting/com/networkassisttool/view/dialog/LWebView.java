/*
 * Subclasses WebView only to provide the one-argument constructor for code and the two-argument
 * one for layout inflation, with no behaviour of its own.
 */
package tool.leiting.com.networkassisttool.view.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for the policy dialogs' layouts.
 */
public class LWebView extends WebView {

    public LWebView(Context context) {
        super(context);
    }

    public LWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
