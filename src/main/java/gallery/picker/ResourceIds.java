/*
 * Holds the numeric Android resource identifiers that the picker code passes to layout inflation,
 * findViewById and setImageResource, grouped into nested classes by kind: layouts, view ids and
 * drawables. The values are fixed int constants, so they have to match the resources packaged with
 * the app. PickerAdapter uses the camera and image item layouts, the image and checkmark ids and
 * the selected and unselected drawables; the gallery view decodes the default image drawable as
 * its placeholder.
 */
package gallery.picker;

public final class ResourceIds {
    
    public static final class Layout {
        
        public static final int image_picker = 2130968632;
        public static final int list_item_camera = 2130968644;
        public static final int list_item_folder = 2130968645;
        public static final int list_item_image = 2130968646;
        public static final int preview_activity = 2130968662;
    }
    
    public static final class Id {
        
        public static final int bt_commit = 2131493045;
        public static final int checkmark = 2131493074;
        public static final int cover = 2131493069;
        public static final int ga = 2131493098;
        public static final int gv_images = 2131493046;
        public static final int image = 2131492906;
        public static final int indicator = 2131493070;
        public static final int iv_back = 2131493043;
        public static final int name = 2131493071;
        public static final int path = 2131493072;
        public static final int size = 2131493073;
        public static final int tv_category = 2131493047;
        public static final int tv_title = 2131493015;
        public static final int tv_type = 2131493044;
    }
    
    public static final class Drawable {
        
        public static final int action_btn = 2130837587;
        public static final int asy = 2130837588;
        public static final int btn_selected = 2130837604;
        public static final int btn_unselected = 2130837605;
        public static final int default_check = 2130837617;
        public static final int default_img = 2130837618;
        public static final int image_picker_back = 2130837660;
        public static final int text_indicator = 2130837715;
    }
}
