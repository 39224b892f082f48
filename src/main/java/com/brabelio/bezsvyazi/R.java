package com.brabelio.bezsvyazi;

public final class R {

    public static final class anim {
        public static int bottom_nav_item_enter = 2130771980;
        public static int fade_in = 2130771997;
        public static int fade_out = 2130771998;
        public static int scale_in = 2130772015;
        public static int scale_out = 2130772016;
        public static int slide_in_left = 2130772017;
        public static int slide_in_right = 2130772018;
        public static int slide_out_left = 2130772019;
        public static int slide_out_right = 2130772020;

        private anim() {
        }
    }

    public static final class attr {
        public static int colorHeroBadge = 0x7f030400;
        public static int colorOnHeroBadge = 0x7f030401;
        public static int colorOnTertiary = 0x7f030402;
        public static int colorOutlineVariant = 0x7f030403;
        public static int colorTertiary = 0x7f030404;

        private attr() {
        }
    }

    public static final class color {
        public static int bottom_nav_item_color = 2131034145;
        public static int bottom_nav_ripple = 2131034146;
        public static int dark_background = 2131034161;
        public static int dark_surface = 2131034162;
        public static int dark_surface_variant = 2131034163;
        public static int error_color = 2131034206;
        public static int for_icon = 2131034209;
        public static int ic_launcher_background = 2131034214;
        public static int purple_accent = 2131035050;
        public static int purple_primary = 2131035051;
        public static int purple_primary_variant = 2131035052;
        public static int purple_secondary = 2131035053;
        public static int success_color = 2131035060;
        public static int text_primary = 2131035067;
        public static int text_secondary = 2131035068;
        public static int text_tertiary = 2131035069;
        public static int warning_color = 2131035072;
        public static int hero_on_container = 0x7f050400;
        public static int hero_success = 0x7f050401;
        public static int hero_warning = 0x7f050402;
        public static int vermilion = 0x7f050403;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_background = 2131165303;
        public static int button_background = 2131165314;
        public static int fail = 2131165320;
        public static int header_card = 2131165321;
        public static int ic_arrow_back = 2131165322;
        public static int ic_back = 2131165324;
        public static int ic_chevron_right = 2131165331;
        public static int ic_history = 2131165336;
        public static int ic_home = 2131165337;
        public static int ic_info = 2131165338;
        public static int ic_language = 2131165340;
        public static int ic_person = 2131165349;
        public static int ic_ping = 2131165350;
        public static int ic_refresh = 2131165351;
        public static int ic_search = 2131165352;
        public static int ic_settings = 2131165354;
        public static int ic_share = 2131165355;
        public static int ic_speedtest = 2131165356;
        public static int logo = 2131165357;
        public static int progress_card = 2131165431;
        public static int result_card = 2131165432;
        public static int results_card = 2131165433;
        public static int success = 2131165434;
        public static int widget_background = 2131165438;
        public static int ms_wifi_fill = 0x7f070700;
        public static int ms_star_fill = 0x7f070900;
        public static int ms_check = 0x7f070901;
        public static int ms_mail = 0x7f070902;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_share = 2131230787;
        public static int blockedMessage = 2131230817;
        public static int blockedNewVersion = 2131230818;
        public static int blockedNotes = 2131230819;
        public static int blockedNotesLabel = 2131230820;
        public static int blockedTitle = 2131230821;
        public static int bottomNavigation = 2131230824;
        public static int btnStartTest = 2131230829;
        public static int downloadValue = 2131230887;
        public static int emptyStateText = 2131230906;
        public static int finalResultText = 2131230921;
        public static int headerText = 2131230942;
        public static int headerTitle = 2131230943;
        public static int historyButton = 2131230948;
        public static int historyDate = 2131230949;
        public static int historyRecyclerView = 2131230950;
        public static int historyResult = 2131230951;
        public static int historyType = 2131230952;
        public static int hostInput = 2131230957;
        public static int hostName = 2131230958;
        public static int ipCard = 2131230971;
        public static int ipValue = 2131230972;
        public static int jammingButton = 2131230976;
        public static int navigation_home = 2131231057;
        public static int navigation_ping = 2131231059;
        public static int navigation_settings = 2131231060;
        public static int navigation_speedtest = 2131231061;
        public static int notesCard = 2131231070;
        public static int openWhitelistButton = 2131231076;
        public static int pingValue = 2131231109;
        public static int preferenceCard = 2131231113;
        public static int preferenceIcon = 2131231114;
        public static int preferenceSummary = 2131231115;
        public static int preferenceSwitch = 2131231116;
        public static int preferenceTitle = 2131231117;
        public static int progressBar = 2131231119;
        public static int progressContainer = 2131231120;
        public static int resultText = 2131231127;
        public static int resultsContainer = 2131231128;
        public static int resultsRecyclerView = 2131231129;
        public static int scrollView = 2131231146;
        public static int searchEditText = 2131231148;
        public static int searchTextInputLayout = 2131231149;
        public static int settingsRecyclerView = 2131231163;
        public static int speedValueText = 2131231181;
        public static int speedometerView = 2131231182;
        public static int startPingButton = 2131231195;
        public static int statusIcon = 2131231201;
        public static int statusText = 2131231202;
        public static int toggleResultsButton = 2131231245;
        public static int toolbar = 2131231246;
        public static int updateIcon = 2131231266;
        public static int updateNotes = 2131231267;
        public static int updateNotesLabel = 2131231268;
        public static int updateTitle = 2131231269;
        public static int updateVersion = 2131231270;
        public static int uploadValue = 2131231271;
        public static int whitelistDomainText = 2131231284;
        public static int whitelistHeaderText = 2131231285;
        public static int whitelistNameText = 2131231286;
        public static int whitelistRecyclerView = 2131231287;
        public static int whitelistSubtitle = 2131231288;
        public static int widget_container = 2131231289;
        public static int widget_refresh_button = 2131231290;
        public static int widget_status_icon = 2131231291;
        public static int widget_status_text = 2131231292;
        public static int widget_large_container = 0x7f080700;
        public static int widget_large_network_icon = 0x7f080701;
        public static int widget_large_network_text = 0x7f080702;
        public static int widget_large_refresh = 0x7f080703;
        public static int widget_large_threats_section = 0x7f080704;
        public static int widget_large_threats_divider = 0x7f080705;
        public static int widget_large_threats_container = 0x7f080706;
        public static int widget_large_threats_empty = 0x7f080707;
        public static int widget_threat_name = 0x7f080708;
        public static int widget_threat_status = 0x7f080709;
        public static int networkRoot = 0x7f080500;
        public static int heroIpCard = 0x7f080501;
        public static int heroType = 0x7f080502;
        public static int heroIp = 0x7f080503;
        public static int btnRefresh = 0x7f080504;
        public static int rowType = 0x7f080505;
        public static int rowLocalIp = 0x7f080506;
        public static int rowVpn = 0x7f080507;
        public static int rowSsid = 0x7f080508;
        public static int rowOperator = 0x7f080509;
        public static int rowExternalIp = 0x7f08050a;
        public static int rowLabel = 0x7f08050b;
        public static int rowValue = 0x7f08050c;
        public static int profileRoot = 0x7f080900;
        public static int profileContent = 0x7f080901;
        public static int profileRefresh = 0x7f080902;
        public static int profileEmail = 0x7f080903;
        public static int profileAvatar = 0x7f080904;
        public static int profileVerified = 0x7f080905;
        public static int profileResend = 0x7f080906;
        public static int profileProStatus = 0x7f080907;
        public static int profileProBadge = 0x7f080908;
        public static int profileProCard = 0x7f080909;
        public static int profileChangePassword = 0x7f08090a;
        public static int profileChangeEmail = 0x7f08090b;
        public static int profileSignOutOthers = 0x7f08090c;
        public static int profileCabinet = 0x7f08090d;
        public static int profilePolicy = 0x7f08090e;
        public static int profileLogout = 0x7f08090f;
        public static int profileDelete = 0x7f080910;
        public static int authEmail = 0x7f080911;
        public static int authPassword = 0x7f080912;
        public static int authError = 0x7f080913;
        public static int authSignIn = 0x7f080914;
        public static int proRoot = 0x7f080915;
        public static int proContent = 0x7f080916;
        public static int proStatus = 0x7f080917;
        public static int proProgress = 0x7f080918;
        public static int proBuyBlock = 0x7f080919;
        public static int proAutoRenew = 0x7f08091a;
        public static int proAutoRenewNote = 0x7f08091b;
        public static int proNote = 0x7f08091c;
        public static int proBuy = 0x7f08091d;
        public static int proSecondary = 0x7f08091e;
        public static int proManageCard = 0x7f08091f;
        public static int proAutoSwitch = 0x7f080920;
        public static int proUnlink = 0x7f080921;
        public static int proPromo = 0x7f080922;
        public static int proPromoNote = 0x7f080923;
        public static int proBadge = 0x7f080924;
        public static int proPlanMonth = 0x7f080925;
        public static int proPlanYear = 0x7f080926;
        public static int proPlanLifetime = 0x7f080927;
        public static int planTitle = 0x7f080928;
        public static int planNote = 0x7f080929;
        public static int planPrice = 0x7f08092a;
        public static int proCabinet = 0x7f08092b;
        public static int proDocs = 0x7f08092c;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_history = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_ping = 2131427358;
        public static int activity_settings = 2131427359;
        public static int activity_speedtest = 2131427360;
        public static int activity_white_list = 2131427361;
        public static int dialog_update = 2131427378;
        public static int dialog_update_blocked = 2131427379;
        public static int item_check_result = 2131427382;
        public static int item_header = 2131427383;
        public static int item_history = 2131427384;
        public static int item_settings_header = 2131427385;
        public static int item_settings_preference = 2131427386;
        public static int item_settings_switch = 2131427387;
        public static int item_whitelist_entry = 2131427388;
        public static int item_whitelist_header = 2131427389;
        public static int widget_status = 2131427453;
        public static int widget_status_large = 0x7f0b0700;
        public static int widget_threat_row = 0x7f0b0701;
        public static int activity_network_info = 0x7f0b0500;
        public static int activity_network_info_classic = 0x7f0b0501;
        public static int activity_profile = 0x7f0b0900;
        public static int activity_auth = 0x7f0b0901;
        public static int activity_subscription = 0x7f0b0902;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_navigation_menu = 2131558400;
        public static int history_menu = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131755035;
        public static int action_share = 2131755036;
        public static int action_speedtest = 2131755037;
        public static int all_hosts_unavailable = 2131755038;
        public static int analyzer_subtitle = 2131755039;
        public static int app_name = 2131755041;
        public static int app_version = 2131755042;
        public static int available_hosts = 2131755044;
        public static int available_local_only = 2131755045;
        public static int avg_response_time = 2131755046;
        public static int background_monitoring = 2131755047;
        public static int background_monitoring_status_disabled = 2131755048;
        public static int background_monitoring_status_enabled = 2131755049;
        public static int background_monitoring_summary = 2131755050;
        public static int battery_opt_message = 2131755051;
        public static int battery_opt_open = 2131755052;
        public static int battery_opt_skip = 2131755053;
        public static int battery_opt_title = 2131755054;
        public static int beta_join = 2131755055;
        public static int beta_summary = 2131755056;
        public static int beta_testing = 2131755057;
        public static int beta_warning = 2131755058;
        public static int check_jamming = 2131755074;
        public static int checked_hosts = 2131755075;
        public static int checking_connection = 2131755076;
        public static int checking_progress = 2131755077;
        public static int developer = 2131755079;
        public static int developer_name = 2131755080;
        public static int download_now = 2131755081;
        public static int download_now_emoji = 2131755082;
        public static int download_update = 2131755083;
        public static int download_update_emoji = 2131755084;
        public static int error_open_link = 2131755087;
        public static int error_title = 2131755088;
        public static int failure_reason_dns_failed = 2131755092;
        public static int failure_reason_http_4xx = 2131755093;
        public static int failure_reason_http_5xx = 2131755094;
        public static int failure_reason_tcp_timeout = 2131755095;
        public static int failure_reason_tls_error = 2131755096;
        public static int failure_reason_unknown = 2131755097;
        public static int general_settings = 2131755098;
        public static int header_placeholder = 2131755099;
        public static int hide_elements = 2131755101;
        public static int history_empty = 2131755102;
        public static int internet_normal = 2131755104;
        public static int jamming_active = 2131755106;
        public static int language_arabic = 2131755107;
        public static int language_chinese = 2131755108;
        public static int language_english = 2131755109;
        public static int language_french = 2131755110;
        public static int language_german = 2131755111;
        public static int language_russian = 2131755112;
        public static int language_settings = 2131755113;
        public static int language_spanish = 2131755114;
        public static int language_system = 2131755115;
        public static int language_turkish = 2131755116;
        public static int language_ukrainian = 2131755117;
        public static int median_response_time = 2131755157;
        public static int nav_history = 2131755224;
        public static int nav_home = 2131755225;
        public static int nav_ping = 2131755226;
        public static int nav_settings = 2131755229;
        public static int new_version_format = 2131755230;
        public static int no_internet = 2131755231;
        public static int notif_channel_name = 2131755232;
        public static int notif_connection_lost = 2131755233;
        public static int notif_connection_restored = 2131755234;
        public static int ok = 2131755235;
        public static int open_whitelist = 2131755236;
        public static int p95_response_time = 2131755237;
        public static int ping_check_title = 2131755243;
        public static int ping_count_settings = 2131755244;
        public static int ping_count_summary = 2131755245;
        public static int ping_enter_address = 2131755246;
        public static int ping_failed = 2131755247;
        public static int ping_failed_reason = 2131755248;
        public static int ping_in_progress = 2131755249;
        public static int ping_initial_message = 2131755250;
        public static int ping_input_example = 2131755251;
        public static int ping_input_hint = 2131755252;
        public static int ping_partial = 2131755253;
        public static int ping_partial_summary = 2131755254;
        public static int ping_result_summary = 2131755255;
        public static int ping_server = 2131755256;
        public static int ping_subtitle = 2131755257;
        public static int ping_success = 2131755258;
        public static int ping_success_summary = 2131755259;
        public static int please_update = 2131755260;
        public static int probe_method_dns = 2131755261;
        public static int probe_method_http_head = 2131755262;
        public static int probe_method_https_head = 2131755263;
        public static int probe_method_tcp_443 = 2131755264;
        public static int probe_method_tcp_80 = 2131755265;
        public static int result_status_failure = 2131755266;
        public static int result_status_placeholder = 2131755267;
        public static int result_status_success = 2131755268;
        public static int search_hint = 2131755269;
        public static int select_language = 2131755274;
        public static int select_ping_count = 2131755275;
        public static int select_theme = 2131755276;
        public static int settings = 2131755277;
        public static int show_elements = 2131755278;
        public static int speedtest_description = 2131755281;
        public static int speedtest_download_label = 2131755282;
        public static int speedtest_mbps = 2131755283;
        public static int speedtest_ms = 2131755284;
        public static int speedtest_ping_label = 2131755285;
        public static int speedtest_server_label = 2131755286;
        public static int speedtest_start_button = 2131755287;
        public static int speedtest_title = 2131755288;
        public static int speedtest_upload_label = 2131755289;
        public static int stage1_header = 2131755290;
        public static int stage2_header = 2131755291;
        public static int start_check = 2131755292;
        public static int start_ping = 2131755293;
        public static int success_rate = 2131755295;
        public static int tap_to_start = 2131755296;
        public static int theme_dark = 2131755297;
        public static int theme_light = 2131755298;
        public static int theme_settings = 2131755299;
        public static int theme_system = 2131755300;
        public static int update_available = 2131755301;
        public static int update_available_emoji = 2131755302;
        public static int update_later = 2131755303;
        public static int update_now = 2131755304;
        public static int update_now_emoji = 2131755305;
        public static int update_to_version_format = 2131755306;
        public static int version_blocked_message = 2131755307;
        public static int version_disabled = 2131755308;
        public static int version_disabled_emoji = 2131755309;
        public static int version_format = 2131755310;
        public static int version_not_supported = 2131755311;
        public static int whats_new = 2131755312;
        public static int whitelist_domain_label = 2131755313;
        public static int whitelist_subtitle = 2131755314;
        public static int whitelist_title = 2131755315;
        public static int widget_checking = 0x7f100700;
        public static int widget_threats_empty = 0x7f100701;
        public static int widget_threats_unavailable = 0x7f100702;
        public static int notif_push_channel_name = 0x7f100500;
        public static int network_info_type = 0x7f100501;
        public static int network_info_local_ip = 0x7f100502;
        public static int network_info_vpn = 0x7f100503;
        public static int network_info_ssid = 0x7f100504;
        public static int network_info_operator = 0x7f100505;
        public static int network_info_external_ip = 0x7f100506;
        public static int network_info_copied = 0x7f100507;
        public static int network_info_vpn_on = 0x7f100508;
        public static int network_info_vpn_off = 0x7f100509;
        public static int network_info_loading = 0x7f10050a;
        public static int network_info_unknown = 0x7f10050b;
        public static int network_info_type_wifi = 0x7f10050c;
        public static int network_info_type_cellular = 0x7f10050d;
        public static int network_info_type_ethernet = 0x7f10050e;
        public static int network_info_type_none = 0x7f10050f;
        public static int acc_verified = 0x7f100900;
        public static int acc_not_verified = 0x7f100901;
        public static int acc_resend = 0x7f100902;
        public static int acc_resend_done = 0x7f100903;
        public static int pro_status_lifetime = 0x7f100904;
        public static int pro_status_until = 0x7f100905;
        public static int pro_status_until_renew = 0x7f100906;
        public static int pro_settings_summary_free = 0x7f100907;
        public static int acc_change_password = 0x7f100908;
        public static int acc_change_email = 0x7f100909;
        public static int acc_new_email = 0x7f10090a;
        public static int acc_password_current = 0x7f10090b;
        public static int acc_password_new = 0x7f10090c;
        public static int acc_send_code = 0x7f10090d;
        public static int acc_code_hint = 0x7f10090e;
        public static int acc_code_title_email = 0x7f10090f;
        public static int acc_code_title_password = 0x7f100910;
        public static int acc_code_sent = 0x7f100911;
        public static int acc_confirm = 0x7f100912;
        public static int acc_code_invalid = 0x7f100913;
        public static int acc_email_changed = 0x7f100914;
        public static int acc_password_changed = 0x7f100915;
        public static int acc_signed_out_others = 0x7f100916;
        public static int acc_delete = 0x7f100917;
        public static int acc_delete_title = 0x7f100918;
        public static int acc_delete_message = 0x7f100919;
        public static int acc_error_network = 0x7f10091a;
        public static int pro_plan_month = 0x7f10091b;
        public static int pro_plan_month_note = 0x7f10091c;
        public static int pro_plan_year = 0x7f10091d;
        public static int pro_plan_year_note = 0x7f10091e;
        public static int pro_plan_lifetime = 0x7f10091f;
        public static int pro_plan_lifetime_note = 0x7f100920;
        public static int pro_price = 0x7f100921;
        public static int pro_docs = 0x7f100922;
        public static int acc_docs_offer = 0x7f100923;
        public static int acc_docs_policy = 0x7f100924;
        public static int pro_checking_payment = 0x7f100925;
        public static int pro_status_free = 0x7f100926;
        public static int pro_unlink_card = 0x7f100927;
        public static int pro_unlink = 0x7f100928;
        public static int pro_login_note = 0x7f100929;
        public static int pro_login_button = 0x7f10092a;
        public static int pro_verify_note = 0x7f10092b;
        public static int pro_buy = 0x7f10092c;
        public static int pro_extend = 0x7f10092d;
        public static int pro_payment_done = 0x7f10092e;
        public static int pro_payment_not_paid = 0x7f10092f;
        public static int promo_remove = 0x7f100930;
        public static int promo_have_code = 0x7f100931;
        public static int promo_discount_note = 0x7f100932;
        public static int promo_price = 0x7f100933;
        public static int promo_buy = 0x7f100934;
        public static int promo_extend = 0x7f100935;
        public static int promo_title = 0x7f100936;
        public static int promo_days_message = 0x7f100937;
        public static int promo_activate = 0x7f100938;
        public static int promo_hint = 0x7f100939;
        public static int promo_check = 0x7f10093a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BezSvyazi = 2131821157;
        public static int Widget_App_BottomNavigationView = 2131821361;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int locales_config = 2131951618;
        public static int widget_info = 2131951623;

        private xml() {
        }
    }

    public static final class plurals {
        public static int promo_days = 0x7f0f0900;

        private plurals() {
        }
    }

    private R() {
    }
}
