/*
 * Holds fixed integer identifiers, grouped by kind into two layouts, nine views and nine strings,
 * all named for the xlistview header and footer. Each value is a compile-time constant, so Java
 * inlines it into any code that reads it.
 */
package lite.widget.pull;

/**
 * Has no instance members; only the nested holder classes are read, each through its static
 * fields.
 */
public final class ResourceIds {

    public static final class LayoutIds {
        public static final int xlistview_footer = 2130968670;
        public static final int xlistview_header = 2130968671;
    }

    /**
     * The numbers do not follow declaration order (header_arrow is larger than
     * header_progressbar's neighbours), so look each one up by name.
     */
    public static final class ViewIds {
        public static final int xlistview_footer_content = 2131493101;
        public static final int xlistview_footer_hint_textview = 2131493102;
        public static final int xlistview_footer_progressbar = 2131493103;
        public static final int xlistview_header_arrow = 2131493108;
        public static final int xlistview_header_content = 2131493104;
        public static final int xlistview_header_hint_textview = 2131493106;
        public static final int xlistview_header_progressbar = 2131493109;
        public static final int xlistview_header_text = 2131493105;
        public static final int xlistview_header_time = 2131493107;
    }

    /**
     * These values rise by one in declaration order, from footer_complete to header_last_time.
     */
    public static final class StringIds {
        public static final int xlistview_footer_complete = 2131165218;
        public static final int xlistview_footer_hint_normal = 2131165219;
        public static final int xlistview_footer_hint_ready = 2131165220;
        public static final int xlistview_footer_loading = 2131165221;
        public static final int xlistview_header_hint_complete = 2131165222;
        public static final int xlistview_header_hint_loading = 2131165223;
        public static final int xlistview_header_hint_normal = 2131165224;
        public static final int xlistview_header_hint_ready = 2131165225;
        public static final int xlistview_header_last_time = 2131165226;
    }
}
