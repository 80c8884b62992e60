package com.melrinex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;
        public static int primary = 0x7f02000b;
        public static int primary_pressed = 0x7f02000c;
        public static int card = 0x7f020005;
        public static int divider = 0x7f020007;
        public static int text_primary = 0x7f020010;
        public static int text_secondary = 0x7f020011;
        public static int done = 0x7f020008;
        public static int required = 0x7f02000d;
        public static int tag_bg = 0x7f02000e;
        public static int tag_text = 0x7f02000f;
        public static int chip_bg = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f03000c;
        public static int bg_primary_button = 0x7f030003;
        public static int bg_outline_button = 0x7f030002;
        public static int bg_card = 0x7f030000;
        public static int bg_tag_required = 0x7f030005;
        public static int bg_progress = 0x7f030004;
        public static int bg_chip = 0x7f030001;

        private drawable() {}
    }

    public static final class id {
        public static int lvTrips = 0x7f05004a;
        public static int btnMenu = 0x7f05002f;
        public static int btnNewTrip = 0x7f050030;
        public static int btnEditTemplates = 0x7f05002d;
        public static int tvSection = 0x7f05006e;
        public static int tvSectionCount = 0x7f05006f;
        public static int tvTitle = 0x7f050072;
        public static int tvSubtitle = 0x7f050070;
        public static int pbChecklist = 0x7f05004f;
        public static int tvProgressTitle = 0x7f050069;
        public static int tvProgressSub = 0x7f050068;
        public static int lvItems = 0x7f050048;
        public static int tvEmpty = 0x7f050066;
        public static int btnBack = 0x7f05002a;
        public static int btnReset = 0x7f050031;
        public static int cbOnlyUnpacked = 0x7f050035;
        public static int btnSelectAll = 0x7f050032;
        public static int btnClear = 0x7f05002b;
        public static int btnAddItem = 0x7f050028;
        public static int btnShare = 0x7f050033;
        public static int cbItem = 0x7f050034;
        public static int tvItemTitle = 0x7f050067;
        public static int tvRequired = 0x7f05006a;
        public static int btnItemMenu = 0x7f05002e;
        public static int btnDrag = 0x7f05002c;   // drag handle (DragSort)
        public static int etTripName = 0x7f05003d;
        public static int etTripDest = 0x7f05003c;
        public static int etItemTitle = 0x7f05003a;
        public static int cbRequired = 0x7f050036;
        public static int pbTrip = 0x7f050050;
        public static int tvTripTitle = 0x7f050076;
        public static int tvTripMeta = 0x7f050073;
        public static int tvTripProgress = 0x7f050075;
        public static int etName = 0x7f05003b;
        public static int tvVersion = 0x7f050077;
        public static int tvSyncStatus = 0x7f050071;
        public static int tvTripName = 0x7f050074;
        public static int tvSceneName = 0x7f05006c;
        public static int tvSceneMeta = 0x7f05006b;
        public static int tvSceneTitle = 0x7f05006d;
        public static int spStage = 0x7f050054;
        public static int btnAddStage = 0x7f050029;
        public static int lvScenes = 0x7f050049;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070001;
        public static int activity_checklist = 0x7f070000;
        public static int item_trip = 0x7f07000e;
        public static int item_check = 0x7f07000a;
        public static int dialog_new_trip = 0x7f070007;
        public static int dialog_item = 0x7f070005;
        public static int dialog_name = 0x7f070006;
        public static int activity_scene_list = 0x7f070003;
        public static int item_scene = 0x7f07000b;
        public static int activity_scene_items = 0x7f070002;
        public static int item_scene_item = 0x7f07000c;
        public static int item_section = 0x7f07000d;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int trips_title = 0x7f080065;
        public static int trips_subtitle = 0x7f080064;
        public static int trips_empty = 0x7f080063;
        public static int new_trip_title = 0x7f080035;
        public static int new_trip_name_hint = 0x7f080032;
        public static int new_trip_dest_hint = 0x7f080031;
        public static int new_trip_ok = 0x7f080034;
        public static int dialog_cancel = 0x7f080019;
        public static int trip_delete_title = 0x7f080058;
        public static int trip_delete_message = 0x7f080057;
        public static int trip_deleted = 0x7f080059;
        public static int trip_duplicated = 0x7f08005a;
        public static int trip_renamed = 0x7f080060;
        public static int menu_delete_trip = 0x7f08002d;
        public static int menu_duplicate = 0x7f08002e;
        public static int menu_rename = 0x7f08002f;
        public static int menu_delete_stage = 0x7f08002c;
        public static int menu_reset = 0x7f080030;
        public static int trip_reset_done = 0x7f080061;
        public static int new_trip_name_required = 0x7f080033;
        public static int trip_new = 0x7f08005d;
        public static int trip_count = 0x7f080056;
        public static int stage_add = 0x7f08003f;
        public static int stage_add_title = 0x7f080040;
        public static int stage_name_hint = 0x7f080046;
        public static int stage_added = 0x7f080041;
        public static int stage_delete_message = 0x7f080042;
        public static int checklist_progress = 0x7f080014;
        public static int checklist_progress_done = 0x7f080015;
        public static int checklist_all_packed = 0x7f080010;
        public static int checklist_only_unpacked = 0x7f080013;
        public static int checklist_select_all = 0x7f080016;
        public static int checklist_clear = 0x7f080011;
        public static int checklist_share = 0x7f080017;
        public static int checklist_add_item = 0x7f08000f;
        public static int item_add_title = 0x7f08001d;
        public static int item_edit_title = 0x7f080023;
        public static int item_title_hint = 0x7f080029;
        public static int item_require = 0x7f080025;
        public static int item_unrequire = 0x7f08002b;
        public static int item_saved = 0x7f080027;
        public static int item_stage_hint = 0x7f080028;
        public static int item_title_required = 0x7f08002a;
        public static int item_move_stage = 0x7f080024;
        public static int item_delete = 0x7f08001f;
        public static int item_delete_title = 0x7f080021;
        public static int item_delete_message = 0x7f080020;
        public static int item_deleted = 0x7f080022;
        public static int item_added = 0x7f08001e;
        public static int item_required = 0x7f080026;
        public static int checklist_empty = 0x7f080012;
        public static int template_reset = 0x7f080050;
        public static int template_reset_title = 0x7f080053;
        public static int template_reset_message = 0x7f080052;
        public static int template_reset_done = 0x7f080051;
        public static int backup_title = 0x7f080007;
        public static int backup_restore_title = 0x7f080005;
        public static int backup_restore_message = 0x7f080004;
        public static int backup_restored = 0x7f080006;
        public static int backup_none = 0x7f080002;
        public static int backup_restore_failed = 0x7f080003;
        public static int share_title = 0x7f08003e;
        public static int share_copy = 0x7f08003c;
        public static int share_send = 0x7f08003d;
        public static int share_copied = 0x7f08003b;
        public static int version_label = 0x7f080073;
        public static int sync_ok_at = 0x7f08004d;
        public static int sync_pending = 0x7f08004e;
        public static int sync_running = 0x7f08004f;
        public static int sync_done = 0x7f08004a;
        public static int sync_failed = 0x7f08004b;
        public static int sync_never = 0x7f08004c;
        public static int checklist_stage_count = 0x7f080018;
        public static int trip_meta_line = 0x7f08005b;
        public static int trip_meta_stages = 0x7f08005c;
        public static int trip_progress = 0x7f08005e;
        public static int trip_progress_done = 0x7f08005f;
        public static int ok = 0x7f080036;
        public static int scene_list_title = 0x7f080039;
        public static int scene_empty = 0x7f080037;
        public static int scene_meta = 0x7f08003a;
        public static int scene_items_empty = 0x7f080038;
        public static int stage_empty = 0x7f080044;
        public static int stage_name_exists = 0x7f080045;
        public static int stage_name_required = 0x7f080047;
        public static int stage_only_one = 0x7f080048;
        public static int drag_handle = 0x7f08001b;
        public static int drag_filter_blocked = 0x7f08001a;
        public static int drag_handle_desc = 0x7f08001c;
        public static int trip_add_scene_items = 0x7f080054;
        public static int trip_added_scene_items = 0x7f080055;
        public static int trip_scene_no_new = 0x7f080062;
        public static int stage_deleted = 0x7f080043;
        public static int update_checking = 0x7f080069;
        public static int update_already_latest = 0x7f080066;
        public static int update_available_title = 0x7f080067;
        public static int update_meta = 0x7f08006e;
        public static int update_now = 0x7f08006f;
        public static int update_later = 0x7f08006d;
        public static int update_downloading = 0x7f08006b;
        public static int update_downloaded = 0x7f08006a;
        public static int update_permission_title = 0x7f080072;
        public static int update_permission_message = 0x7f080070;
        public static int update_permission_open = 0x7f080071;
        public static int update_install_failed = 0x7f08006c;
        public static int update_browser = 0x7f080068;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;

        private xml() {}
    }
}
