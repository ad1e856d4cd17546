/*
 * Holds drawable resource ids as static final ints. Ids given a literal at their declaration are
 * compile-time constants, so other classes copy the value into their own code when they are
 * compiled.
 */
package unnamed;

public final class DrawableIds
{
    public static final int common_full_open_on_phone;
    public static final int common_google_signin_btn_icon_dark;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230840;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230841;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230842;
    public static final int common_google_signin_btn_icon_disabled = 2131230843;
    public static final int common_google_signin_btn_icon_light;
    public static final int common_google_signin_btn_icon_light_focused = 2131230845;
    public static final int common_google_signin_btn_icon_light_normal = 2131230846;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230847;
    public static final int common_google_signin_btn_text_dark;
    public static final int common_google_signin_btn_text_dark_focused = 2131230849;
    public static final int common_google_signin_btn_text_dark_normal = 2131230850;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230851;
    public static final int common_google_signin_btn_text_disabled = 2131230852;
    public static final int common_google_signin_btn_text_light;
    public static final int common_google_signin_btn_text_light_focused = 2131230854;
    public static final int common_google_signin_btn_text_light_normal = 2131230855;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230856;
    public static final int googleg_disabled_color_18 = 2131230864;
    public static final int googleg_standard_color_18 = 2131230865;

    /**
     * These five are assigned here and not at their declaration, so they are not constant
     * variables. Callers read them from this class at run time, and they can't be used as switch
     * case labels or in other constant expressions.
     */
    static
    {
        common_full_open_on_phone = 2131230838;
        common_google_signin_btn_icon_dark = 2131230839;
        common_google_signin_btn_icon_light = 2131230844;
        common_google_signin_btn_text_dark = 2131230848;
        common_google_signin_btn_text_light = 2131230853;
    }
}
