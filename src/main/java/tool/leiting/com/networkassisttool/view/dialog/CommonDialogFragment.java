/*
 * Hosts a view supplied by the caller in a frameless DialogFragment whose window size is a
 * fraction of the screen, chosen by orientation. The caller creates the fragment, passes the view
 * with setContentView, optionally sets ratios and a creation listener, then calls showIn.
 * onCreateView turns the ratios and display metrics into widthPx and heightPx and hands the view
 * to the listener. onStart then applies those sizes to the dialog window, so it relies on the
 * fragment lifecycle running onCreateView first. A ratio of zero or less means WRAP_CONTENT, a
 * ratio above 1 (or at least 1 for height) means MATCH_PARENT, and anything else is a fraction of
 * the screen.
 */
package tool.leiting.com.networkassisttool.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tool.leiting.com.networkassisttool.R;

/**
 * 用于完整展示的对话框（并非必须不能滚动）
 *
 */
public class CommonDialogFragment extends DialogFragment {

    /**
     * Used as the fragment tag when showIn adds the fragment.
     */
    protected String tag = "";
    private float portraitWidthRatio = 0.9f;
    /**
     * A ratio of 0 means WRAP_CONTENT, so by default a portrait dialog fits its content in height.
     */
    private float portraitHeightRatio = 0f;
    private float landscapeWidthRatio = 0.7f;
    private float landscapeHeightRatio = 0.7f;
    /**
     * Holds width divided by height. It is applied in onCreateView only when positive and only to
     * fill in a side left at WRAP_CONTENT.
     */
    private float aspectRatio = 0f;
    /**
     * Holds pixel sizes or WRAP_CONTENT/MATCH_PARENT constants. They are computed in onCreateView
     * and consumed in onStart.
     */
    private int widthPx;
    private int heightPx;

    /**
     * Passed unchanged to the creation listener's onCreated.
     */
    public int mode;

    private OnContentCreatedListener createdListener;

    private View contentView;

    /**
     * This no-argument constructor is the one the framework uses when it recreates the fragment.
     * It sets no theme (0), unlike newInstance.
     */
    public CommonDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    public static CommonDialogFragment newInstance(Activity context, int mode){
        CommonDialogFragment fragment = new CommonDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CommonDialog);
        // With mode 0, the dialog takes 85% of the width and wraps its height in portrait, and
        // takes 80% by 72% in landscape. With any other mode it takes 85% of the width in portrait
        // and 50% in landscape, and wraps its height in both.
        if(mode == 0){
            fragment.setSizeRatios(0.85f, -1f, 0.8f, 0.72f);
        }else {
            fragment.setSizeRatios(0.85f, -1f, 0.5f, -1f);
        }

        return fragment;
    }

    /**
     * Must be called before showing; otherwise onCreate finds no content and removes the fragment.
     */
    public void setContentView(View contentView){
        this.contentView = contentView;
    }

    public void setSizeRatios(float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight){
        this.portraitWidthRatio = portraitWidth;
        this.portraitHeightRatio = portraitHeight;
        this.landscapeWidthRatio = landscapeWidth;
        this.landscapeHeightRatio = landscapeHeight;
    }

    /**
     * A fragment the system recreates (after a rotation, say) through the default constructor has
     * lost the owner's content view and listener, so it shows no empty dialog and removes itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentView == null) {
            // Turning off showsDialog first stops the fragment from building a dialog window for
            // the empty content before it is dismissed.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dlg = getDialog();
        if (dlg != null) {
            // Applies the sizes computed in onCreateView. When the width is WRAP_CONTENT, the
            // window shrinks to the content.
            dlg.getWindow().setLayout(widthPx, heightPx);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // Orientation is decided by comparing pixel dimensions, not by the configuration, so a
        // square display counts as portrait.
        boolean isLand = metrics.widthPixels > metrics.heightPixels;
        if (isLand) {
            if (landscapeWidthRatio <= 0) {
                widthPx = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (landscapeWidthRatio > 1) {
                widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // Example: 1920 px wide in landscape with ratio 0.8 gives (int) 1536.0, so 1536
                // px.
                widthPx = (int) (metrics.widthPixels * landscapeWidthRatio);
            }
            if (landscapeHeightRatio <= 0) {
                heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (landscapeHeightRatio >= 1) {
                heightPx = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                heightPx = (int) (metrics.heightPixels * landscapeHeightRatio);
            }
        } else {
            if (portraitWidthRatio <= 0) {
                widthPx = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (portraitWidthRatio > 1) {
                widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // Example: 1080 px wide with ratio 0.85 gives 918 px after truncation.
                widthPx = (int) (metrics.widthPixels * portraitWidthRatio);
            }
            if (portraitHeightRatio <= 0) {
                heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (portraitHeightRatio >= 1) {
                heightPx = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                heightPx = (int) (metrics.heightPixels * portraitHeightRatio);
            }
        }
        if (aspectRatio > 0) {
            // Example: a width of 900 with aspectRatio 1.5 turns a wrapped height into 600. A
            // width or height that is already fixed or MATCH_PARENT is left unchanged.
            if (widthPx > 0 && heightPx == ViewGroup.LayoutParams.WRAP_CONTENT) {
                heightPx = (int) (widthPx / aspectRatio);
            } else if (heightPx > 0 && widthPx == ViewGroup.LayoutParams.WRAP_CONTENT) {
                widthPx = (int) (heightPx * aspectRatio);
            }
        }

        if (createdListener != null){
            // Runs each time the view is created, so the listener can look up children of
            // contentView before it is returned.
            createdListener.onCreated(contentView, mode);
        }

        return contentView;
    }

    public void setCreatedListener(OnContentCreatedListener listener){
        this.createdListener = listener;
    }

    public interface OnContentCreatedListener{
        void onCreated(View view, int mode);
    }

    public void showIn(Activity context){
        try {
            FragmentManager manager = context.getFragmentManager();
            // A fragment that is already attached is only re-shown. Otherwise it is removed and
            // then added under tag in two separate commits, which tolerate state loss. Any
            // exception is printed and swallowed, so the dialog may silently not appear.
            if (isAdded()) {
                manager.beginTransaction().show(this).commitAllowingStateLoss();
            } else {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
                manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss(){
        // Does nothing when the fragment is not attached. On API 24 and later,
        // commitNowAllowingStateLoss removes the fragment synchronously. Older versions fall back
        // to the asynchronous dismissAllowingStateLoss.
        if (isAdded()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(this);
                transaction.commitNowAllowingStateLoss();
            }else{
                dismissAllowingStateLoss();
            }
        }
    }
}
