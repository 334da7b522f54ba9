/*
 * Holds the string names of layout, view and other resources as static fields, in the name form
 * taken by ResourceUtils' name-based lookups. The fields are public and non-final, so any caller
 * can reassign a name at runtime, and every later read sees the new value.
 */
package tool.leiting.com.networkassisttool.util;

/**
 * Description  资源工具类
 */
public final class ResourceNameHolder {
    /**
     * Nested holder read as ResourceNameHolder.ResourceNames.field; the outer class has no other
     * members.
     */
    public static final class ResourceNames {

        //[webview]
        public static String webView = "webview";

        //[custom_webview_rl]
        public static String customWebviewRl = "custom_webview_rl";
        /**
         * The web screen's title bar, bottom bar and title text, plus its back, go, refresh and
         * close images.
         */
        public static String customWebTitleBar = "custom_web_title_bar";
        public static String customWebBottomBar = "custom_web_bottom_bar";
        public static String customWebTitleText = "custom_web_title_text";
        public static String customWebBackImg = "custom_web_back_img";
        public static String customWebGoImg = "custom_web_go_img";
        public static String customWebRefreshImg = "custom_web_refresh_img";
        public static String customWebCloseImg = "custom_web_close_img";

        //[alertdialog]
        public static String alertDialogTitle = "alertdialog_title";
        /**
         * Alert dialog title text, divider, message, root layout and the button names, including
         * the single and two-button groups.
         */
        public static String alertDialogTitleText = "alertdialog_title_text";
        public static String alertDialogDivide= "alertdialog_divide";
        public static String alertDialogMessage = "alertdialog_message";
        public static String ltCustomAlertDialog = "lt_custom_alert_dialog";
        public static String btnNegative = "btn_negative";
        public static String btnPositive= "btn_positive";
        public static String btnSingle = "btn_single";
        public static String btnTwo = "btn_two";

        //[grid item]
        public static String btnNext = "btn_next";
        /**
         * The grid view and each grid item's icon and name.
         */
        public static String gridView = "grid_view";
        public static String itemIcon = "item_icon";
        public static String itemName = "item_name";

        /**
         * Real-name form entries: two input views, the cancel and submit buttons and a radio
         * button.
         */
        public static String realNameInputView = "real_name_input_view";
        public static String idCardNumberInputView = "id_card_number_input_view";
        public static String realNameAuthorityCancelButton = "real_name_authority_cancel_button";
        public static String realNameAuthoritySubmitButton = "real_name_authority_submit_button";
        public static String radioBtn = "radio_btn";

        /**
         * Unlike most names here, splashImageView is camel case, so the resource must carry
         * exactly that spelling.
         */
        public static String recommendImg = "recommend_img";
        public static String splashImageView = "splashImageView";

        //激活对话框
        public static String ltCommonDialog = "LtCommonDialog";
        /**
         * Activation dialog views; the container name LtCommonDialog also keeps mixed case.
         */
        public static String activateEdit = "activate_edit";
        public static String commonSubmit = "common_submit";
        public static String commonClose = "common_close";
        public static String tvMessage = "tv_message";

        /**
         * Agreement row pieces: the item, its button, its text and a separately named red text.
         */
        public static String itemAgreement = "item_agreement";
        public static String agreementBtn = "agreement_btn";
        public static String agreementText = "agreement_text";
        public static String agreementRedText = "agreement_red_text";

        /**
         * Protocol and privacy text views, plus tv_ji, used by that name as it stands.
         */
        public static String protocolText = "protocol_text";
        public static String privacyText = "privacy_text";
        public static String tvJi = "tv_ji";

        //隐私弹窗
        public static String privacyPolicyTipContent = "privacy_policy_tip_content";
        /**
         * These hold the same strings as btnNegative and btnPositive, so both pairs resolve to the
         * same resources; reassigning one field leaves its twin unchanged.
         */
        public static String btnNegativeAlt = "btn_negative";
        public static String btnPositiveAlt = "btn_positive";


    }
}
