/*
 * Covers the more screen's version label and its two clear buttons, the privacy policy dialog in
 * both of its modes, and the permission tips dialog with its list of permission groups. Dialogs
 * are found through ShadowDialog.getLatestDialog, so a test that opens a second dialog compares it
 * with the first. Confirmation questions are shown as dialog fragments, which appear only after
 * the main looper runs, hence the idle call after each click that opens or closes one. Several
 * tests build MoreActivity directly just to host the dialogs.
 */
package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tool.leiting.com.networkassisttool.util.PrefsUtils;
import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.view.activity.MoreActivity;
import tool.leiting.com.networkassisttool.view.dialog.CommonDialogFragment;
import tool.leiting.com.networkassisttool.view.dialog.PermissionTipsDialog;
import tool.leiting.com.networkassisttool.view.dialog.PrivacyPolicyDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreAndPrivacyTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task queued on the main looper, including pending fragment transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreShowsTheVersionAndClearsSavedData() throws Exception {
        MoreActivity more = Screens.openFromHome(R.id.more_info_layout, MoreActivity.class);
        assertEquals("1.0", ((TextView) more.findViewById(R.id.version_num)).getText().toString());

        // Creates the saved ping and trace files and ip.txt in the app's files directory so the
        // first clear has something to remove; the second click finds nothing and reports failure.
        File test = new File(StoragePaths.rootDir + "test");
        test.mkdirs();
        File ping = new File(test, "ping.txt");
        File trace = new File(test, "trace.txt");
        ping.createNewFile();
        trace.createNewFile();
        File ip = new File(app.getFilesDir(), "ip.txt");
        ip.createNewFile();
        more.findViewById(R.id.clear_ping_btn).performClick();
        Screens.waitFor(() -> "清除数据完毕".equals(Screens.toast()), 5000);
        assertFalse(ping.exists() || trace.exists() || ip.exists());
        more.findViewById(R.id.clear_ping_btn).performClick();
        Screens.waitFor(() -> "清除数据失败或没有数据".equals(Screens.toast()), 5000);

        // A single journal file under cacheDir/HttpCache is enough for the server data clear to
        // succeed, and the whole directory must be gone afterwards.
        File cache = new File(app.getCacheDir(), "HttpCache");
        new File(cache, "journal").getParentFile().mkdirs();
        new File(cache, "journal").createNewFile();
        more.findViewById(R.id.clear_server_btn).performClick();
        Screens.waitFor(() -> "清除服务器数据成功".equals(Screens.toast()), 5000);
        assertFalse(cache.exists());
        more.findViewById(R.id.clear_server_btn).performClick();
        Screens.waitFor(() -> "清除服务器数据失败或者没有数据可以清除".equals(Screens.toast()), 5000);
    }

    @Test
    public void privacyPolicyFromMoreShowsTheBundledPageAndItsBackButtonClosesIt() {
        MoreActivity more = Screens.openFromHome(R.id.more_info_layout, MoreActivity.class);
        more.findViewById(R.id.rl_xieyi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("file:///android_asset/html/privacy.html",
                shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opened from the more screen, the policy has no agree/disagree panel and offers only the
        // back image.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_panel).getVisibility());
        View back = dialog.findViewById(R.id.back_image);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void privacyPolicyWithoutBackAsksToAgreeOrConfirmTheRefusal() {
        Activity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        final List<Object> answers = new ArrayList<>();
        PrivacyPolicyDialog policy = new PrivacyPolicyDialog(activity);
        // show(true, ...) opens the policy with the button panel visible and the back image
        // invisible; each answer passed to the callback is collected in order.
        policy.show(true, answers::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_panel).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.back_image).getVisibility());

        // disagree asks first; "我再想想" just closes the question
        dialog.findViewById(R.id.btn_negative).performClick();
        idle();
        Dialog question = ShadowDialog.getLatestDialog();
        // The question is a separate dialog on top of the policy, which stays open behind it.
        assertNotSame(dialog, question);
        assertEquals("我再想想", ((TextView) question.findViewById(R.id.bt_right)).getText().toString());
        question.findViewById(R.id.bt_right).performClick();
        idle();
        // Choosing "我再想想" passes nothing to the caller and leaves the policy showing.
        assertTrue(answers.isEmpty());
        assertTrue(dialog.isShowing());

        // "确定取消" hands cancel to the caller
        dialog.findViewById(R.id.btn_negative).performClick();
        idle();
        question = ShadowDialog.getLatestDialog();
        assertEquals("确定取消", ((TextView) question.findViewById(R.id.bt_left)).getText().toString());
        question.findViewById(R.id.bt_left).performClick();
        idle();
        assertEquals("cancel", answers.get(0));

        // After the cancel answer the policy still takes a positive click, which becomes the
        // second answer and closes it.
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals("positive", answers.get(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRefusalQuestionOpenAcrossARotationLeavesNoEmptyDialog() {
        ActivityController<MoreActivity> screen = Robolectric.buildActivity(MoreActivity.class).setup();
        new PrivacyPolicyDialog(screen.get()).show(true, answer -> { });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        idle();
        // Exactly one CommonDialogFragment, the refusal question, is attached before the rotation.
        assertEquals(1, questions(screen.get()));
        screen.recreate();
        idle();
        // After recreate the new activity holds no such fragment, and the last dialog seen is not
        // left showing.
        assertEquals(0, questions(screen.get()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Counts the CommonDialogFragment instances in the activity's fragment manager.
     */
    private static long questions(Activity activity) {
        return activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonDialogFragment).count();
    }

    @Test
    public void permissionTipsListTheRequestedGroupsAndAgreeNeedsTheRequiredOnes() throws Exception {
        // LOCATION starts false so the later tap on the optional row can be seen to turn it true.
        PrefsUtils.putPref(app, "LOCATION", Boolean.FALSE);
        Activity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        final boolean[] agreed = {false};
        new PermissionTipsDialog(activity).setAgreeListener(() -> agreed[0] = true).show();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rl_per);
        // The list has to be measured and laid out at 1080 by 1920 before view holders exist for
        // findViewHolderForAdapterPosition to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getAdapter().getItemCount());

        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.tv_per_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.tv_per_flag)).getText());
            assertTrue(((ImageView) row.findViewById(R.id.iv_per)).getDrawable() instanceof BitmapDrawable);
            assertTrue(((TextView) row.findViewById(R.id.tv_per_desc)).getText().length() > 0);
        }
        // The two required groups come first in either order, then the optional location group;
        // each row also needs a bitmap icon and a description.
        assertTrue(names.subList(0, 2).containsAll(java.util.Arrays.asList("存储:必须", "电话:必须")));
        assertEquals("位置:非必须", names.get(2));

        View agree = dialog.findViewById(R.id.btn_positive);
        View storage = list.findViewHolderForAdapterPosition(names.indexOf("存储:必须")).itemView;
        assertTrue(agree.isEnabled());
        // Tapping a required row disables agree and tapping it again enables it, so agree needs
        // every required group selected.
        storage.performClick();
        assertFalse(agree.isEnabled());
        storage.performClick();
        assertTrue(agree.isEnabled());

        // One tap on the optional location row selects it, so agreeing stores LOCATION as true
        // alongside STORAGE, calls the agree listener and closes the dialog.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        agree.performClick();
        assertTrue(agreed[0]);
        assertFalse(dialog.isShowing());
        assertEquals(Boolean.TRUE, PrefsUtils.getPref(app, "LOCATION", false));
        assertEquals(Boolean.TRUE, PrefsUtils.getPref(app, "STORAGE", false));
    }

    @Test
    public void permissionTipsDisagreeAsksAndTheLinkOpensThePrivacyPolicy() throws Exception {
        Activity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        new PermissionTipsDialog(activity).show();
        Dialog tips = ShadowDialog.getLatestDialog();
        // disagree asks first ("确定取消" would end the app); "我再想想" keeps the tips
        tips.findViewById(R.id.btn_negative).performClick();
        idle();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("确定取消", ((TextView) question.findViewById(R.id.bt_left)).getText().toString());
        question.findViewById(R.id.bt_right).performClick();
        idle();
        assertTrue(tips.isShowing());

        WebView page = tips.findViewById(R.id.webview);
        assertEquals("file:///android_asset/html/protocolTips.html", shadowOf(page).getLastLoadedUrl());
        // what the page's link calls
        Object bridge = shadowOf(page).getJavascriptInterface("jsObject");
        Method toPrivacy = bridge.getClass().getMethod("toPrivacy");
        toPrivacy.setAccessible(true);
        toPrivacy.invoke(bridge);
        idle();
        Dialog policy = ShadowDialog.getLatestDialog();
        // The policy opens as a new dialog over the tips.
        assertNotSame(tips, policy);
        assertEquals("file:///android_asset/html/privacy.html",
                shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
