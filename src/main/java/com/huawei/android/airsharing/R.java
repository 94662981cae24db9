package com.huawei.android.airsharing;

/**
 * Wrapper class for the XML resources that are converted into Java constants during compilation
 */
public final class R {

    /**
     * Constants that represent identifiers of items defined in XML layout files
     */
    public static final class id {
        /** Identifier for the main layout of the application */
        public static final int rl_nowsharing_main = 0x7f070000;
        
        /** Identifier for the airsharing client SurfaceView */
        public static final int client_main_surfaceview = 0x7f070001;
        
        /** Identifier for the cancel button in a download query dialog */
        public static final int download_query_dialog_cancel = 0x7f070002;
        
        /** Identifier for the OK button in a download query dialog */
        public static final int download_query_dialog_OK = 0x7f070003;
    }
    
    /**
     * Constants that represent identifiers of items specified in attrs.xml files
     */
    public static final class attr {
    }
    
    /**
     * Constants that represent identifiers of items defined in XML layout files
     */
    public static final class layout {
        /** Identifier for the main player UI layout of the application */
        public static final int player_main = 0x7f030000;
        
        /** Identifier for the exit dialog layout of the application */
        public static final int pop_exitnote_dialog = 0x7f030001;
    }
    
    /**
     * Constants that represent color value items defined in XML files
     */
    public static final class color {
        /** Identifier for a colour representing a pressed component */
        public static final int btn_pressed = 0x7f040000;
        
        /** Identifier for a transparent colour value */
        public static final int transparent = 0x7f040001;
    }
    
    /**
     * This class can be used to reference constants in the resource class
     */
    public static final class string {
        /** Identifier for the application name */
        public static final int app_name = 0x7f050000;
        
        /** Identifier for the exit notifcation dialog title of the application */
        public static final int dialog_app_exit_title = 0x7f050001;
        
        /** Identifier for the exit notifcation dialog content text of the application */
        public static final int dialog_app_exit_content = 0x7f050002;
        
        /** Identifier for the exit notifcation dialog OK button text of the application */
        public static final int dialog_app_exit_OK = 0x7f050003;
        
        /** Identifier for the exit notifcation dialog cancel button text of the application */
        public static final int dialog_app_exit_cancel = 0x7f050004;
    }
    
    /**
     * Constants that represent drawable items defined in XML files
     */
    public static final class drawable {
        /** Identifier for a selector background */
        public static final int btn_bg_selector = 0x7f020000;
        
        /** Identifier for the application icon */
        public static final int ic_launcher = 0x7f020001;
        
        /** Identifier for a popup background */
        public static final int popup_full_bright = 0x7f020002;
        
        /** Identifier for a transparent drawable */
        public static final int transparent = 0x7f020003;
    }
    
    /**
     * This class can be used to reference styles in the resource class
     */
    public static final class style {
        /** Identifier for the application theme */
        public static final int AppTheme = 0x7f060000;
        
        /** Identifier for the application "full screen" theme */
        public static final int full_screen = 0x7f060001;
    }
}
