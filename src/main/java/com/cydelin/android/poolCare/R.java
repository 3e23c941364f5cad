package com.cydelin.android.poolCare;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int slide_in_left = 2130837538;
        public static int slide_out_right = 2130837539;

        private animator() {
        }
    }

    public static final class array {
        public static int measurements_array = 2130903040;
        public static int my_facebook_permissions = 2130903041;

        private array() {
        }
    }

    public static final class attr {
        public static int iab_id = 2130969111;
        public static int purchase_title = 2130969440;
        public static int tintColor = 2130969665;

        private attr() {
        }
    }

    public static final class bool {
        public static int isTablet = 2131034117;
        public static int portrait_only = 2131034119;

        private bool() {
        }
    }

    public static final class color {
        public static int button = 2131099691;
        public static int button_border = 2131099692;
        public static int button_border_hl = 2131099693;
        public static int button_border_sel = 2131099694;
        public static int button_disabled = 2131099695;
        public static int button_gradient_end = 2131099696;
        public static int button_gradient_start = 2131099697;
        public static int button_hl = 2131099698;
        public static int button_hl_gradient_end = 2131099699;
        public static int button_hl_gradient_start = 2131099700;
        public static int button_sel = 2131099703;
        public static int button_sel_gradient_end = 2131099704;
        public static int button_sel_gradient_start = 2131099705;
        public static int color_primary = 2131099710;
        public static int color_primary_dark = 2131099711;
        public static int divider = 2131099800;
        public static int pc_blue = 2131100433;
        public static int pc_dark_blue = 2131100434;
        public static int pc_light_blue = 2131100435;
        public static int selector = 2131100491;
        public static int spinner = 2131100492;
        public static int tab_normal = 2131100499;
        public static int tab_scroll = 2131100500;
        public static int teststripoverlayview_mask = 2131100501;
        public static int teststripoverlayview_square = 2131100502;
        public static int title_gradient_end = 2131100503;
        public static int title_gradient_start = 2131100504;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int text_margin_top = 2131166028;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int action_icon = 2131230839;
        public static int bg = 2131230844;
        public static int button_round = 2131230853;
        public static int button_round_with_border = 2131230854;
        public static int button_square = 2131230855;
        public static int button_square_with_border = 2131230856;
        public static int help = 2131230915;
        public static int ic_launcher = 2131230920;
        public static int ic_menu_login = 2131230924;
        public static int listview_sel = 2131230931;
        public static int pc_icon = 2131231012;
        public static int pc_icon_2 = 2131231013;
        public static int pc_icon_gray_dev = 2131231014;
        public static int pc_logo = 2131231015;
        public static int pc_logo_2 = 2131231016;
        public static int pc_pencil = 2131231017;
        public static int pc_status_bar_icon = 2131231018;
        public static int pc_status_bar_icon_2 = 2131231019;
        public static int section = 2131231025;
        public static int shutter = 2131231026;
        public static int title = 2131231028;

        private drawable() {
        }
    }

    public static final class id {
        public static int about = 2131296270;
        public static int ad_consent = 2131296326;
        public static int add = 2131296327;
        public static int add_pool = 2131296328;
        public static int add_ranges = 2131296329;
        public static int add_test = 2131296330;
        public static int algae = 2131296334;
        public static int alkalinity = 2131296336;
        public static int alkendrange = 2131296337;
        public static int alkstartrange = 2131296338;
        public static int already_purchased = 2131296340;
        public static int backwashed = 2131296354;
        public static int blist = 2131296359;
        public static int borates = 2131296361;
        public static int boratesendrange = 2131296362;
        public static int boratesstartrange = 2131296363;
        public static int btnaddpool = 2131296372;
        public static int btncalculate = 2131296373;
        public static int btncopyprofile = 2131296374;
        public static int btndate = 2131296375;
        public static int btndelete = 2131296376;
        public static int btnpoolcalc = 2131296377;
        public static int btnrangesetpools = 2131296378;
        public static int btnsave = 2131296379;
        public static int btnsavesize = 2131296380;
        public static int btntime = 2131296381;
        public static int btntimersave = 2131296382;
        public static int btnusersave = 2131296383;
        public static int camera_controls_container = 2131296386;
        public static int camera_view = 2131296387;
        public static int card_view = 2131296390;
        public static int cbfriday = 2131296391;
        public static int cbmonday = 2131296392;
        public static int cbpooltest = 2131296393;
        public static int cbsaturday = 2131296394;
        public static int cbsunday = 2131296395;
        public static int cbthursday = 2131296396;
        public static int cbtuesday = 2131296397;
        public static int cbwednesday = 2131296398;
        public static int cdendrange = 2131296399;
        public static int cdsaltendrange = 2131296400;
        public static int cdsaltstartrange = 2131296401;
        public static int cdstartrange = 2131296402;
        public static int ch = 2131296408;
        public static int changegraphdata = 2131296411;
        public static int changegraphpoolname = 2131296412;
        public static int chendrange = 2131296415;
        public static int chlorine = 2131296416;
        public static int chstartrange = 2131296418;
        public static int clendrange = 2131296421;
        public static int cloudy = 2131296426;
        public static int clstartrange = 2131296427;
        public static int combinedchlorine = 2131296437;
        public static int conditioner = 2131296439;
        public static int consent_text = 2131296442;
        public static int create = 2131296451;
        public static int create_layout = 2131296453;
        public static int csi = 2131296454;
        public static int current_version = 2131296455;
        public static int datetime = 2131296461;
        public static int datetime_container = 2131296462;
        public static int defaultpooltext = 2131296467;
        public static int delete_pool = 2131296468;
        public static int drawer_layout = 2131296490;
        public static int edit_pool = 2131296496;
        public static int email = 2131296499;
        public static int emailresults = 2131296500;
        public static int etdepthdeep = 2131296507;
        public static int etdepthshallow = 2131296508;
        public static int etemail = 2131296509;
        public static int etlength = 2131296510;
        public static int etoldusername = 2131296511;
        public static int etpoolname = 2131296512;
        public static int etpoolsize = 2131296513;
        public static int etrangename = 2131296514;
        public static int etserialcode = 2131296515;
        public static int ettimername = 2131296516;
        public static int etusername = 2131296517;
        public static int etwidth = 2131296518;
        public static int expanded_view = 2131296522;
        public static int faq = 2131296525;
        public static int filtercleaned = 2131296530;
        public static int flowrate = 2131296539;
        public static int fragment_layout = 2131296542;
        public static int goToCalc = 2131296548;
        public static int goToGraph = 2131296549;
        public static int goToGuide = 2131296550;
        public static int goToLog = 2131296551;
        public static int goToPool = 2131296552;
        public static int goToRangeSettings = 2131296553;
        public static int goToTest = 2131296554;
        public static int goToTimer = 2131296555;
        public static int graph = 2131296557;
        public static int graphfullview = 2131296559;
        public static int graphsubtitle = 2131296560;
        public static int graphviewcol = 2131296561;
        public static int header = 2131296564;
        public static int image_zoom_container = 2131296577;
        public static int ivicon = 2131296586;
        public static int layout = 2131296591;
        public static int log_in = 2131296601;
        public static int lqdclpercent = 2131296607;
        public static int main_layout = 2131296609;
        public static int nav_drawer_fragment = 2131296670;
        public static int no_pool_data = 2131296681;
        public static int no_ranges_data = 2131296682;
        public static int non_personalized_ads_button = 2131296683;
        public static int notes = 2131296686;
        public static int pager = 2131296697;
        public static int personalized_ads_button = 2131296713;
        public static int ph = 2131296714;
        public static int phendrange = 2131296715;
        public static int phosendrange = 2131296716;
        public static int phosphates = 2131296717;
        public static int phosstartrange = 2131296718;
        public static int phstartrange = 2131296719;
        public static int pool = 2131296722;
        public static int pool_guide = 2131296723;
        public static int pool_size = 2131296724;
        public static int pool_title = 2131296725;
        public static int pool_type = 2131296726;
        public static int poolspinner = 2131296728;
        public static int poolspinnertype = 2131296729;
        public static int pooltestlist = 2131296730;
        public static int pressure = 2131296734;
        public static int purchase_container = 2131296738;
        public static int purchase_item_button = 2131296739;
        public static int purchase_item_loading = 2131296740;
        public static int purchase_item_title = 2131296741;
        public static int pwdrclpercent = 2131296742;
        public static int rangeprofile = 2131296788;
        public static int ranges = 2131296789;
        public static int ranges_title = 2131296790;
        public static int rbag = 2131296792;
        public static int rbchlorine = 2131296793;
        public static int rbig = 2131296794;
        public static int rbsalt = 2131296795;
        public static int recycler_divider = 2131296797;
        public static int recycler_pools = 2131296798;
        public static int recycler_ranges = 2131296799;
        public static int remove = 2131296800;
        public static int remove_ads = 2131296801;
        public static int resultsheading = 2131296802;
        public static int resultslog = 2131296803;
        public static int resultslogtitle = 2131296804;
        public static int retake_test_strip = 2131296805;
        public static int rgpoolstyle = 2131296808;
        public static int rgpooltype = 2131296809;
        public static int rowsalt = 2131296816;
        public static int salt = 2131296817;
        public static int saltendrange = 2131296818;
        public static int saltstartrange = 2131296819;
        public static int save = 2131296820;
        public static int save_button = 2131296821;
        public static int scan_test_strip = 2131296826;
        public static int scan_test_strip_help = 2131296827;
        public static int scan_test_strip_image = 2131296828;
        public static int scan_test_strip_text = 2131296829;
        public static int scroll_view = 2131296835;
        public static int settings = 2131296865;
        public static int show_graph = 2131296870;
        public static int show_log = 2131296871;
        public static int show_timers = 2131296872;
        public static int shutter = 2131296873;
        public static int size = 2131296880;
        public static int spinner = 2131296890;
        public static int spinnerinterval = 2131296891;
        public static int spinnerpoolname = 2131296892;
        public static int spinnerrangeprofile = 2131296893;
        public static int square_test_strip_view = 2131296899;
        public static int style = 2131296914;
        public static int subscription_container = 2131296917;
        public static int svOptions = 2131296918;
        public static int swipe_refresh = 2131296919;
        public static int tab_icon = 2131296921;
        public static int tab_text = 2131296922;
        public static int tablepoolsetup = 2131296923;
        public static int tabs = 2131296924;
        public static int tds = 2131296938;
        public static int tdsendrange = 2131296939;
        public static int tdsstartrange = 2131296940;
        public static int temp = 2131296941;
        public static int test_strip_spinner = 2131296942;
        public static int teststripoverlay_view = 2131296943;
        public static int text1 = 2131296945;
        public static int text2 = 2131296946;
        public static int text3 = 2131296947;
        public static int text4 = 2131296948;
        public static int textView = 2131296954;
        public static int textbackwashed = 2131296958;
        public static int textfiltercleaned = 2131296959;
        public static int timerdays = 2131296967;
        public static int timerinterval = 2131296968;
        public static int timername = 2131296969;
        public static int timerpool = 2131296970;
        public static int toolbar = 2131296975;
        public static int trialclock = 2131296986;
        public static int tvDate = 2131296988;
        public static int tvTime = 2131296989;
        public static int tvdepthdeep = 2131296990;
        public static int tvdepthshallow = 2131296991;
        public static int tvdimensions = 2131296992;
        public static int tvflowrate = 2131296993;
        public static int tvgallons = 2131296994;
        public static int tvlength = 2131296995;
        public static int tvmeasurementtype = 2131296996;
        public static int tvoldusername = 2131296997;
        public static int tvpressure = 2131296998;
        public static int tvsalt = 2131296999;
        public static int tvserialcode = 2131297000;
        public static int tvtemp = 2131297001;
        public static int tvwidth = 2131297002;
        public static int type = 2131297004;
        public static int update = 2131297010;
        public static int useraccount = 2131297012;
        public static int userspinner = 2131297013;
        public static int wv = 2131297027;
        public static int zoom_bar = 2131297028;
        public static int zoom_container = 2131297029;

        private id() {
        }
    }

    public static final class layout {
        public static int about = 2131492892;
        public static int ad_layout = 2131492893;
        public static int createpool = 2131492909;
        public static int createtimer = 2131492910;
        public static int fragment_ad_consent = 2131492927;
        public static int fragment_create_pool = 2131492928;
        public static int fragment_pool = 2131492929;
        public static int fragment_pool_calculator = 2131492930;
        public static int fragment_ranges = 2131492931;
        public static int graph = 2131492933;
        public static int home = 2131492934;
        public static int listviewrow = 2131492935;
        public static int listviewrow2 = 2131492936;
        public static int listviewrow3 = 2131492937;
        public static int main = 2131492943;
        public static int main_tab_1 = 2131492944;
        public static int main_tab_2 = 2131492945;
        public static int main_tab_3 = 2131492946;
        public static int menu_tab = 2131492963;
        public static int nav_layout = 2131493002;
        public static int pc_spinner = 2131493018;
        public static int pcwebview = 2131493019;
        public static int pool = 2131493020;
        public static int poolcalc = 2131493021;
        public static int pooltester = 2131493022;
        public static int purchase_item = 2131493023;
        public static int ranges = 2131493035;
        public static int results = 2131493036;
        public static int results_row = 2131493037;
        public static int scan_test_strip = 2131493038;
        public static int section_pool = 2131493039;
        public static int section_ranges = 2131493040;
        public static int settings = 2131493044;
        public static int sliding_tab_icon = 2131493045;
        public static int square_test_strip_view = 2131493046;
        public static int tab_layout = 2131493050;
        public static int timerlist = 2131493051;
        public static int toolbar = 2131493052;
        public static int usersetup = 2131493053;

        private layout() {
        }
    }

    public static final class menu {
        public static int options = 2131623936;

        private menu() {
        }
    }

    public static final class string {
        public static int about_app = 2131820571;
        public static int action_settings = 2131820572;
        public static int ad_consent_message = 2131820573;
        public static int ad_consent_non_personalized_ads = 2131820574;
        public static int ad_consent_personalized_ads = 2131820575;
        public static int ad_consent_title = 2131820576;
        public static int ad_removal_code = 2131820577;
        public static int ad_removal_code_summary = 2131820578;
        public static int ad_removal_code_title = 2131820579;
        public static int ad_test_device_ids = 2131820580;
        public static int ad_unit_id = 2131820581;
        public static int app_name = 2131820583;
        public static int ask_for_purchase = 2131820585;
        public static int auto_fill_results = 2131820586;
        public static int auto_fill_results_summary = 2131820587;
        public static int auto_fill_results_title = 2131820588;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820599;
        public static int current_update = 2131820686;
        public static int current_version_code = 2131820687;
        public static int db_to_parse = 2131820688;
        public static int db_to_parse_converted = 2131820689;
        public static int db_to_parse_summary = 2131820690;
        public static int db_to_parse_title = 2131820691;
        public static int default_pool = 2131820692;
        public static int default_pool_size = 2131820693;
        public static int default_pool_type = 2131820694;
        public static int default_web_client_id = 2131820695;
        public static int device_id = 2131820696;
        public static int drawer_closed = 2131820697;
        public static int drawer_open = 2131820698;
        public static int facebook_app_id = 2131820704;
        public static int firebase_database_url = 2131820708;
        public static int gcm_defaultSenderId = 2131820709;
        public static int google_api_key = 2131820717;
        public static int google_app_id = 2131820718;
        public static int google_crash_reporting_api_key = 2131820719;
        public static int google_storage_bucket = 2131820720;
        public static int hello = 2131820721;
        public static int hello_blank_fragment = 2131820722;
        public static int hello_world = 2131820723;
        public static int last_sync_time = 2131820727;
        public static int measurements = 2131820765;
        public static int measurements_default = 2131820766;
        public static int measurements_summary = 2131820767;
        public static int measurements_title = 2131820768;
        public static int no_pool_data = 2131820835;
        public static int no_pool_data_anonymous = 2131820836;
        public static int no_ranges_data = 2131820837;
        public static int no_ranges_data_anonymous = 2131820838;
        public static int parse_app_id = 2131820846;
        public static int parse_client_key = 2131820847;
        public static int preference_ads = 2131820853;
        public static int preference_ads_consent = 2131820854;
        public static int preference_ads_consent_summary = 2131820855;
        public static int preference_ads_consent_title = 2131820856;
        public static int preference_ads_title = 2131820857;
        public static int project_id = 2131820858;
        public static int remove_ads_sku = 2131820889;
        public static int scan_test_strip_basic = 2131820897;
        public static int scan_test_strip_basic_sku = 2131820898;
        public static int selected_test_strip = 2131820903;
        public static int set_user_account_button = 2131820904;
        public static int set_user_account_button_summary = 2131820905;
        public static int set_user_account_button_title = 2131820906;
        public static int settings = 2131820907;
        public static int settings_title = 2131820908;
        public static int show_help = 2131820909;
        public static int show_help_summary = 2131820910;
        public static int show_help_title = 2131820911;
        public static int sync_data_sku = 2131820915;
        public static int sync_user_account_button = 2131820916;
        public static int sync_user_account_button_summary = 2131820917;
        public static int sync_user_account_button_title = 2131820918;
        public static int title_activity_splash = 2131820919;
        public static int twitter_consumer_key = 2131820920;
        public static int twitter_consumer_secret = 2131820921;
        public static int updates_header = 2131820922;
        public static int user_account = 2131820923;
        public static int user_account_title = 2131820924;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886089;
        public static int AppTheme_Base = 2131886090;
        public static int Divider = 2131886366;
        public static int MenuHeader = 2131886387;
        public static int MenuHeaderDivider = 2131886388;
        public static int MenuItem = 2131886389;
        public static int MenuItemDivider = 2131886390;
        public static int RoundButton = 2131886425;
        public static int RoundButtonWithBorder = 2131886426;
        public static int Section = 2131886444;
        public static int SectionWithBorder = 2131886445;
        public static int Spinner = 2131886505;
        public static int SquareButton = 2131886506;
        public static int SquareButtonWithBorder = 2131886507;
        public static int Title = 2131886847;
        public static int TopSection = 2131886848;
        public static int WhiteDrawerIconStyle = 2131886849;

        private style() {
        }
    }

    public static final class styleable {
        public static int PurchaseItem_iab_id = 0;
        public static int PurchaseItem_purchase_title = 1;
        public static int[] PurchaseItem = {2130969111, 2130969440};
        public static int[] TintableImageView = {2130969665};
        public static int TintableImageView_tintColor = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2132017153;
        public static int settings_preferences = 2132017154;

        private xml() {
        }
    }
}
