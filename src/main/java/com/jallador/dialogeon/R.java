package com.jallador.dialogeon;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035068;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar_placeholder = 2131165306;
        public static int bg_message_field = 2131165307;
        public static int bg_message_reply_preview = 2131165308;
        public static int bg_notif_accept = 2131165309;
        public static int bg_notif_decline = 2131165310;
        public static int bg_peer_header = 2131165311;
        public static int bg_scroll_to_bottom_fab = 2131165312;
        public static int bg_update_close_button = 2131165313;
        public static int bg_update_panel = 2131165314;
        public static int bg_update_primary_button = 2131165315;
        public static int chat_bubble_in = 2131165324;
        public static int chat_bubble_in_highlight = 2131165325;
        public static int chat_bubble_out = 2131165326;
        public static int chat_bubble_out_highlight = 2131165327;
        public static int di_path = 2131165352;
        public static int ic_arrow_back_24 = 2131165355;
        public static int ic_arrow_downward_24 = 2131165357;
        public static int ic_attach_24 = 2131165358;
        public static int ic_check_24 = 2131165365;
        public static int ic_launcher_background = 2131165371;
        public static int ic_launcher_foreground = 2131165372;
        public static int ic_more_vert_24 = 2131165376;
        public static int ic_person_24 = 2131165382;
        public static int ic_phone_24 = 2131165383;
        public static int ic_send_24 = 2131165385;
        public static int ic_settings_24 = 2131165386;
        public static int ic_stat_call = 2131165387;
        public static int ic_stat_transparent = 2131165388;
        public static int unread_badge_bg = 2131165465;

        private drawable() {
        }
    }

    public static final class id {
        public static int body = 2131230822;
        public static int bottomControls = 2131230824;
        public static int btnAccept = 2131230829;
        public static int btnAcceptBig = 2131230830;
        public static int btnAcceptUpdate = 2131230831;
        public static int btnAccountAction = 2131230832;
        public static int btnActions = 2131230833;
        public static int btnAddContact = 2131230834;
        public static int btnAnswerAudio = 2131230835;
        public static int btnAnswerVideo = 2131230836;
        public static int btnAttach = 2131230837;
        public static int btnBack = 2131230838;
        public static int btnCall = 2131230839;
        public static int btnCallByNumber = 2131230840;
        public static int btnCancel = 2131230841;
        public static int btnChangeNamePrompt = 2131230842;
        public static int btnCloseUpdate = 2131230843;
        public static int btnDecline = 2131230844;
        public static int btnDeclineBig = 2131230845;
        public static int btnEditName = 2131230846;
        public static int btnHangup = 2131230847;
        public static int btnInviteToCall = 2131230848;
        public static int btnLogoutAccount = 2131230849;
        public static int btnLoudRing = 2131230850;
        public static int btnOpenAppSettings = 2131230851;
        public static int btnOpenDownloads = 2131230852;
        public static int btnPrimary = 2131230853;
        public static int btnProtectNumberPrompt = 2131230854;
        public static int btnRefresh = 2131230855;
        public static int btnRefreshInstallState = 2131230856;
        public static int btnReplyCancel = 2131230857;
        public static int btnResetInstallationKey = 2131230858;
        public static int btnRow = 2131230859;
        public static int btnScrollToBottom = 2131230860;
        public static int btnSend = 2131230861;
        public static int btnSettings = 2131230862;
        public static int btnSwitchCam = 2131230863;
        public static int btnToggleCam = 2131230864;
        public static int btnToggleMic = 2131230865;
        public static int btnUpdate = 2131230866;
        public static int bubbleContainer = 2131230867;
        public static int callerText = 2131230871;
        public static int composerRow = 2131230892;
        public static int contactsHeaderRow = 2131230896;
        public static int etCallNumber = 2131230955;
        public static int etChat = 2131230956;
        public static int header = 2131230985;
        public static int incomingCallerName = 2131231004;
        public static int inputBar = 2131231007;
        public static int ivAttachment = 2131231013;
        public static int ivAvatar = 2131231014;
        public static int localRenderer = 2131231028;
        public static int main = 2131231030;
        public static int nameBlock = 2131231089;
        public static int nameRow = 2131231090;
        public static int numberRow = 2131231112;
        public static int progress = 2131231152;
        public static int remoteRenderer = 2131231158;
        public static int replyBar = 2131231159;
        public static int replyPreview = 2131231160;
        public static int replyStripe = 2131231161;
        public static int root = 2131231169;
        public static int rootBig = 2131231170;
        public static int rvChat = 2131231173;
        public static int rvContacts = 2131231174;
        public static int settingsRoot = 2131231198;
        public static int shellProgress = 2131231201;
        public static int shellRoot = 2131231202;
        public static int shellWebView = 2131231203;
        public static int statusText = 2131231236;
        public static int tilCallNumber = 2131231274;
        public static int topBar = 2131231281;
        public static int topInfo = 2131231282;
        public static int tvCallStatus = 2131231297;
        public static int tvCaller = 2131231298;
        public static int tvCallerBig = 2131231299;
        public static int tvCallerName = 2131231335;
        public static int tvCallerSub = 2131231336;
        public static int tvContactsEmpty = 2131231300;
        public static int tvContactsTitle = 2131231301;
        public static int tvFile = 2131231302;
        public static int tvHint = 2131231303;
        public static int tvHintBig = 2131231304;
        public static int tvIdentityName = 2131231305;
        public static int tvIdentityNumber = 2131231306;
        public static int tvMeName = 2131231307;
        public static int tvMeta = 2131231308;
        public static int tvMsg = 2131231309;
        public static int tvName = 2131231310;
        public static int tvPeerName = 2131231311;
        public static int tvPublicNumber = 2131231312;
        public static int tvPublicNumberLabel = 2131231313;
        public static int tvReplyAuthor = 2131231314;
        public static int tvReplyText = 2131231315;
        public static int tvReplyTitle = 2131231316;
        public static int tvStatus = 2131231317;
        public static int tvSubtitle = 2131231318;
        public static int tvTechInfo = 2131231319;
        public static int tvTitle = 2131231320;
        public static int tvUnreadBadge = 2131231321;
        public static int tvUserCode = 2131231322;
        public static int tvUserName = 2131231323;
        public static int tvVersion = 2131231324;
        public static int videoStatusOverlay = 2131231332;
        public static int videoStatusSpinner = 2131231333;
        public static int videoStatusText = 2131231334;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_app_settings = 2131427356;
        public static int activity_call = 2131427357;
        public static int activity_incoming_call = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_main_shell = 2131427360;
        public static int activity_outgoing_call = 2131427361;
        public static int activity_shell = 2131427362;
        public static int activity_tech_info = 2131427363;
        public static int activity_update_gate = 2131427364;
        public static int activity_user_action = 2131427365;
        public static int dialog_user_call = 2131427382;
        public static int item_chat_message = 2131427385;
        public static int item_user_id = 2131427386;
        public static int notif_incoming_call = 2131427440;
        public static int notif_incoming_call_compact = 2131427441;
        public static int notif_incoming_call_expanded = 2131427442;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int di_color = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int incoming_call = 2131689473;
        public static int incoming_call2 = 2131689474;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int firebase_database_url = 2131755078;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755199;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Dialogeon = 2131820632;
        public static int Theme_Dialogeon = 2131821164;
        public static int Theme_Dialogeon_IncomingCall = 2131821165;
        public static int Theme_Dialogeon_UserActionDialog = 2131821166;
        public static int Theme_Dialogeon_UserPopupHost = 2131821167;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }
}
