package tv.lumen.browse;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int animation_rotate = 0x7f01000c;
  }

  public static final class color {
    private color() {}

    public static int genre_chip_text = 0x7f050042;

    public static int ic_launcher_background = 0x7f050045;

    public static int lumen_background = 0x7f05007a;

    public static int lumen_focus_outline = 0x7f05007b;

    public static int lumen_hero_veil = 0x7f05007c;

    public static int lumen_lime = 0x7f05007d;

    public static int lumen_on_lime = 0x7f05007e;

    public static int lumen_skeleton = 0x7f05007f;

    public static int lumen_text_muted = 0x7f050080;

    public static int lumen_text_primary = 0x7f050081;

    public static int lumen_text_secondary = 0x7f050082;
  }

  public static final class dimen {
    private dimen() {}

    public static int all_genre_chip_gap_h = 0x7f060051;

    public static int all_genre_chip_height = 0x7f060052;

    public static int all_genre_chip_row_gap = 0x7f060053;

    public static int all_genre_chip_width = 0x7f060054;

    public static int all_genre_grid_chip_width = 0x7f060055;

    public static int circle_focus_pad = 0x7f060058;

    public static int circle_focus_stroke = 0x7f060059;

    public static int circle_gap = 0x7f06005a;

    public static int circle_thumb = 0x7f06005b;

    public static int content_start = 0x7f060063;

    public static int focus_stroke = 0x7f060069;

    public static int hero_circles_row_height = 0x7f06006a;

    public static int hero_circles_top = 0x7f06006b;

    public static int hero_content_max_width = 0x7f06006c;

    public static int hero_content_top = 0x7f06006d;

    public static int hero_meta_max_width = 0x7f06006e;

    public static int hero_meta_row_height = 0x7f06006f;

    public static int hero_meta_to_synopsis = 0x7f060070;

    public static int hero_preview_height = 0x7f060071;

    public static int hero_synopsis_height = 0x7f060072;

    public static int hero_synopsis_to_circles = 0x7f060073;

    public static int hero_title_height = 0x7f060074;

    public static int hero_title_to_meta = 0x7f060075;

    public static int poster_gap = 0x7f060182;

    public static int poster_height = 0x7f060183;

    public static int poster_radius = 0x7f060184;

    public static int poster_slot_height = 0x7f060185;

    public static int poster_width = 0x7f060186;

    public static int row_block = 0x7f060187;

    public static int row_title_start = 0x7f060188;

    public static int row_title_to_cards = 0x7f060189;

    public static int shelf_bottom_margin = 0x7f06018a;

    public static int shelf_focus_inset = 0x7f06018b;

    public static int shelf_poster_inset = 0x7f06018c;
  }

  public static final class drawable {
    private drawable() {}

    public static int all_genre_chip_selector = 0x7f07004f;

    public static int anilab_banner = 0x7f070050;

    public static int anilab_preview_home = 0x7f070051;

    public static int avatar_anger = 0x7f070052;

    public static int avatar_anxiety = 0x7f070053;

    public static int avatar_baymax = 0x7f070054;

    public static int avatar_bopeep = 0x7f070055;

    public static int avatar_bowser = 0x7f070056;

    public static int avatar_chameleon = 0x7f070057;

    public static int avatar_dave = 0x7f070058;

    public static int avatar_dk = 0x7f070059;

    public static int avatar_donkey = 0x7f07005a;

    public static int avatar_dug = 0x7f07005b;

    public static int avatar_elastigirl = 0x7f07005c;

    public static int avatar_envy = 0x7f07005d;

    public static int avatar_fink = 0x7f07005e;

    public static int avatar_forky = 0x7f07005f;

    public static int avatar_gru = 0x7f070060;

    public static int avatar_guest = 0x7f070061;

    public static int avatar_gwen = 0x7f070062;

    public static int avatar_hiccup = 0x7f070063;

    public static int avatar_hiro = 0x7f070064;

    public static int avatar_jackjack = 0x7f070065;

    public static int avatar_jessica = 0x7f070066;

    public static int avatar_joy = 0x7f070067;

    public static int avatar_judy = 0x7f070068;

    public static int avatar_luigi = 0x7f070069;

    public static int avatar_mario = 0x7f07006a;

    public static int avatar_miguel = 0x7f07006b;

    public static int avatar_miles = 0x7f07006c;

    public static int avatar_minion = 0x7f07006d;

    public static int avatar_mrincredible = 0x7f07006e;

    public static int avatar_nick = 0x7f07006f;

    public static int avatar_peach = 0x7f070070;

    public static int avatar_perrito = 0x7f070071;

    public static int avatar_po = 0x7f070072;

    public static int avatar_puss = 0x7f070073;

    public static int avatar_sadness = 0x7f070074;

    public static int avatar_shifu = 0x7f070075;

    public static int avatar_shrek = 0x7f070076;

    public static int avatar_stitch = 0x7f070077;

    public static int avatar_toothless = 0x7f070078;

    public static int avatar_wolf = 0x7f070079;

    public static int avatar_woody = 0x7f07007a;

    public static int avatar_zhen = 0x7f07007b;

    public static int background_movies_welcome = 0x7f07007c;

    public static int bg_back_circle_focus_selector = 0x7f07007d;

    public static int bg_genre_view_all_selector = 0x7f07007e;

    public static int bg_source_badge = 0x7f07007f;

    public static int genre_chip_selector = 0x7f07009b;

    public static int hero_bottom_fade = 0x7f07009e;

    public static int hero_bottom_shade = 0x7f07009f;

    public static int hero_circle_focus_selector = 0x7f0700a0;

    public static int hero_side_veil = 0x7f0700a1;

    public static int ic_add_my_list = 0x7f0700a2;

    public static int ic_back_circle = 0x7f0700a3;

    public static int ic_board_anilab = 0x7f0700a4;

    public static int ic_board_continue = 0x7f0700a5;

    public static int ic_board_history = 0x7f0700a6;

    public static int ic_board_profile = 0x7f0700a7;

    public static int ic_board_search_history = 0x7f0700a8;

    public static int ic_kb_backspace = 0x7f0700af;

    public static int ic_launcher_fg = 0x7f0700b0;

    public static int ic_logo_in_app = 0x7f0700b1;

    public static int ic_meta_star = 0x7f0700b2;

    public static int ic_nav_genres = 0x7f0700b3;

    public static int ic_nav_home = 0x7f0700b4;

    public static int ic_nav_movies = 0x7f0700b5;

    public static int ic_nav_my_board = 0x7f0700b6;

    public static int ic_nav_my_list = 0x7f0700b7;

    public static int ic_nav_search = 0x7f0700b8;

    public static int ic_nav_tv_series = 0x7f0700b9;

    public static int ic_no_result = 0x7f0700ba;

    public static int ic_player_audiotrack = 0x7f0700be;

    public static int ic_player_check = 0x7f0700bf;

    public static int ic_player_episodes = 0x7f0700c0;

    public static int ic_player_pause = 0x7f0700c1;

    public static int ic_player_play = 0x7f0700c2;

    public static int ic_player_setting = 0x7f0700c3;

    public static int ic_player_skip_next = 0x7f0700c4;

    public static int ic_player_subtitle = 0x7f0700c5;

    public static int ic_remove_continue = 0x7f0700c6;

    public static int ic_replay = 0x7f0700c7;

    public static int ic_see_all_circle = 0x7f0700c8;

    public static int ic_sidebar_logo = 0x7f0700c9;

    public static int ic_signin_code = 0x7f0700ca;

    public static int ic_space_keyboard = 0x7f0700cb;

    public static int ic_telegram = 0x7f0700cc;

    public static int lb_ic_nav_arrow = 0x7f0700e0;

    public static int lumen_telegram_qr = 0x7f0700ff;

    public static int meta_dot = 0x7f070100;

    public static int poster_card_focus_border = 0x7f07010e;

    public static int poster_card_focus_selector = 0x7f07010f;

    public static int see_all_card_bg = 0x7f070110;

    public static int see_all_card_bg_focused = 0x7f070111;

    public static int see_all_card_selector = 0x7f070112;

    public static int shelf_bottom_blend = 0x7f070113;

    public static int shelf_bottom_scrim = 0x7f070114;

    public static int shelf_scrim = 0x7f070115;

    public static int shelf_top_fade = 0x7f070116;

    public static int splash_background = 0x7f070117;

    public static int splash_logo = 0x7f070118;

    public static int splash_spinner = 0x7f070119;

    public static int splash_spinner_vector = 0x7f07011a;

    public static int tv_banner = 0x7f07011e;
  }

  public static final class font {
    private font() {}

    public static int outfit_bold = 0x7f080000;

    public static int outfit_medium = 0x7f080001;

    public static int outfit_regular = 0x7f080002;

    public static int outfit_semibold = 0x7f080003;
  }

  public static final class id {
    private id() {}

    public static int all_genres_close_btn = 0x7f0a004a;

    public static int all_genres_overlay = 0x7f0a004b;

    public static int all_genres_rows_container = 0x7f0a004c;

    public static int circle_border = 0x7f0a0078;

    public static int circle_image = 0x7f0a0079;

    public static int empty_state = 0x7f0a00a5;

    public static int genre_bar_chips = 0x7f0a00b2;

    public static int genre_grid = 0x7f0a00b3;

    public static int genre_top_bar = 0x7f0a00b4;

    public static int genre_view_all_btn = 0x7f0a00b5;

    public static int genres_container = 0x7f0a00b6;

    public static int genres_header_title = 0x7f0a00b7;

    public static int hero_backdrop = 0x7f0a00d5;

    public static int hero_backdrop_clip = 0x7f0a00d6;

    public static int hero_circles = 0x7f0a00d7;

    public static int hero_mask = 0x7f0a00d8;

    public static int hero_meta = 0x7f0a00d9;

    public static int hero_meta_row = 0x7f0a00da;

    public static int hero_panel = 0x7f0a00db;

    public static int hero_synopsis = 0x7f0a00dc;

    public static int hero_title = 0x7f0a00dd;

    public static int hero_watch_container = 0x7f0a00de;

    public static int hero_watch_fill = 0x7f0a00df;

    public static int hero_watch_text = 0x7f0a00e0;

    public static int hero_watch_track = 0x7f0a00e1;

    public static int iv_splash_loading = 0x7f0a00f7;

    public static int poster_border = 0x7f0a014c;

    public static int poster_frame = 0x7f0a014d;

    public static int poster_image = 0x7f0a014e;

    public static int poster_title = 0x7f0a014f;

    public static int see_all_arrow = 0x7f0a016e;

    public static int see_all_back_btn = 0x7f0a016f;

    public static int see_all_border = 0x7f0a0170;

    public static int see_all_card = 0x7f0a0171;

    public static int see_all_grid = 0x7f0a0172;

    public static int see_all_label = 0x7f0a0173;

    public static int see_all_overlay = 0x7f0a0174;

    public static int see_all_title = 0x7f0a0175;

    public static int shelf_container = 0x7f0a017a;

    public static int shelf_rows = 0x7f0a017b;

    public static int splash_root = 0x7f0a0182;
  }

  public static final class layout {
    private layout() {}

    public static int fragment_browse_tab = 0x7f0d001f;

    public static int item_all_genre_chip = 0x7f0d0022;

    public static int item_all_genre_grid_chip = 0x7f0d0023;

    public static int item_genre_chip = 0x7f0d0024;

    public static int item_genre_tab_text = 0x7f0d0025;

    public static int item_grid_poster_card = 0x7f0d0026;

    public static int item_hero_circle = 0x7f0d0027;

    public static int item_poster_card = 0x7f0d0028;

    public static int item_poster_see_all = 0x7f0d0029;

    public static int layout_splash = 0x7f0d002a;

    public static int overlay_all_genres = 0x7f0d0076;

    public static int overlay_see_all = 0x7f0d0077;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_lumen = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f100020;

    public static int banner_title = 0x7f100021;

    public static int gcm_defaultSenderId = 0x7f10004d;

    public static int google_api_key = 0x7f10004e;

    public static int google_app_id = 0x7f10004f;

    public static int google_crash_reporting_api_key = 0x7f100050;

    public static int google_storage_bucket = 0x7f100051;

    public static int project_id = 0x7f10007d;
  }

  public static final class style {
    private style() {}

    public static int Theme_Lumen = 0x7f110140;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;

    public static int network_security_config = 0x7f140002;
  }
}
