/*
 * Holds thirteen integer drawable resource identifiers, all assigned in one static initializer;
 * the twelve notification-related ones form a consecutive run from 2131230960 to 2131230971, each
 * one greater than the one before it.
 */
package unnamed;

public final class NotificationDrawableIds
{
    public static final int abc_vector_test;

    public static final int notification_action_background;

    public static final int notification_bg;

    public static final int notification_bg_low;

    public static final int notification_bg_low_normal;

    public static final int notification_bg_low_pressed;

    public static final int notification_bg_normal;

    public static final int notification_bg_normal_pressed;

    public static final int notification_icon_background;

    public static final int notification_template_icon_bg;

    public static final int notification_template_icon_low_bg;

    public static final int notification_tile_bg;

    public static final int notify_panel_notification_icon_bg;

    /**
     * Assigning in a static block rather than in the declarations keeps these from being
     * compile-time constants, so other classes read them at run time instead of inlining them.
     */
    static
    {
        abc_vector_test = 2131230811;
        notification_action_background = 2131230960;
        notification_bg = 2131230961;
        notification_bg_low = 2131230962;
        notification_bg_low_normal = 2131230963;
        notification_bg_low_pressed = 2131230964;
        notification_bg_normal = 2131230965;
        notification_bg_normal_pressed = 2131230966;
        notification_icon_background = 2131230967;
        notification_template_icon_bg = 2131230968;
        notification_template_icon_low_bg = 2131230969;
        notification_tile_bg = 2131230970;
        notify_panel_notification_icon_bg = 2131230971;
    }
}
