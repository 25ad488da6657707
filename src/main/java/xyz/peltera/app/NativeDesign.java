/*
 * Static factories that build the app's widgets in code from one palette and dp-scaled sizes.
 * Every builder converts its dimensions through dp, and the composite builders (empty, error,
 * item, heading) reuse text, shape and icon, so a change there alters every screen. None of them
 * attaches views to a parent except heading; the caller adds the rest and may need margin for
 * spacing.
 */
package xyz.peltera.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class NativeDesign {
    /**
     * Colours are ARGB ints; the leading ff makes each one fully opaque.
     */
    public static final int BG = 0xfff7faf7;
    public static final int SURFACE = 0xffedf4ef;
    public static final int SOFT = 0xffe0eee3;
    public static final int ACCENT = 0xff246b58;
    public static final int INK = 0xff192d29;
    public static final int MUTED = 0xff63746c;
    public static final int BORDER = 0xffd2dfd5;
    public static final int EMPHASIS = 0xffcce8d6;
    public static final int WHITE = 0xffffffff;

    private NativeDesign() {}
    /**
     * Rounds to the nearest pixel; at density 2.75, 16dp gives 44 + 0.5, truncated to 44px.
     */
    public static int dp(Context context, int value) { return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * A stroke width of 0 or less leaves the shape borderless and ignores strokeColor.
     */
    public static GradientDrawable shape(int color, int radius, int stroke, int strokeColor) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(radius); if (stroke > 0) shape.setStroke(stroke, strokeColor); return shape; }
    /**
     * Only bold text loads the bundled font resource; regular text keeps the default typeface.
     * Font padding is removed and 2dp of extra line spacing is added.
     */
    public static TextView text(Context context, String value, float sp, boolean bold) { TextView view = new TextView(context); view.setText(value); view.setTextSize(sp); view.setTextColor(INK); view.setPadding(0, dp(context, 5), 0, dp(context, 5)); view.setIncludeFontPadding(false); view.setLineSpacing(dp(context, 2), 1.0f); if (bold) { view.setTypeface(Typeface.create(context.getResources().getFont(R.font.sanjijinsongcu), Typeface.BOLD)); } return view; }
    /**
     * Both minimum-size setters are cleared before the 48dp minimum height is set. The ripple
     * overlays a rounded fill: primary buttons are accent with white text and a 24dp radius, the
     * others are soft with accent text and an 18dp radius. Text may wrap to two lines.
     */
    public static Button button(Context context, String value, Runnable action, boolean primary) { Button button = new Button(context); button.setText(value); button.setTextSize(14); button.setAllCaps(false); button.setStateListAnimator(null); button.setElevation(0); button.setMinimumWidth(0); button.setMinWidth(0); button.setMinimumHeight(0); button.setMaxLines(2); button.setTextColor(primary ? WHITE : ACCENT); button.setGravity(Gravity.CENTER); button.setMinHeight(dp(context, 48)); button.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6)); int fill = primary ? ACCENT : SOFT; button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x44ffffff : 0x22246b58), shape(fill, dp(context, primary ? 24 : 18), 0, BORDER), null)); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Horizontal padding only; the 48dp minimum height keeps the field tappable when it holds one
     * line.
     */
    public static EditText field(Context context, String hint, boolean singleLine) { EditText field = new EditText(context); field.setHint(hint); field.setSingleLine(singleLine); field.setTextSize(16); field.setTextColor(INK); field.setHintTextColor(MUTED); field.setPadding(dp(context, 14), 0, dp(context, 14), 0); field.setBackground(shape(WHITE, dp(context, 16), dp(context, 1), BORDER)); field.setMinHeight(dp(context, 48)); return field; }
    /**
     * A vertical container with a 24dp radius and no border, because its stroke width is 0.
     */
    public static LinearLayout card(Context context) { LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14)); card.setBackground(shape(SURFACE, dp(context, 24), 0, BORDER)); return card; }
    /**
     * The view fills the parent's width with only vertical margins. The view must sit in a
     * LinearLayout for these params to apply.
     */
    public static void margin(View view, Context context, int top, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(context, top), 0, dp(context, bottom)); view.setLayoutParams(params); }
    /**
     * Fixed 32dp square, centred, with 24dp above and below.
     */
    public static ProgressBar loading(Context context) { ProgressBar progress = new ProgressBar(context); progress.setIndeterminate(true); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)); params.gravity = Gravity.CENTER; params.setMargins(0, dp(context, 24), 0, dp(context, 24)); progress.setLayoutParams(params); return progress; }
    public static TextView empty(Context context, String value) { TextView view = text(context, value, 15, false); view.setTextColor(MUTED); view.setGravity(Gravity.CENTER); view.setPadding(dp(context, 8), dp(context, 28), dp(context, 8), dp(context, 28)); return view; }
    /**
     * Uses its own fixed red palette, outside the shared constants.
     */
    public static TextView error(Context context, String value) { TextView view = text(context, value, 14, false); view.setTextColor(0xffa33b4c); view.setBackground(shape(0xfffff3f4, dp(context, 12), dp(context, 1), 0xffffccd2)); view.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12)); return view; }
    /**
     * The icon is hidden from accessibility services, so the meaning must come from nearby text.
     */
    public static ImageView icon(Context context, String name, int color, int sizeDp) { ImageView icon = new ImageView(context); icon.setImageDrawable(new NativeIcon(name, color)); icon.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return icon; }
    /**
     * A row with a 48dp icon tile, a weighted text column that takes the remaining width and a
     * trailing "next" chevron. The subtitle is omitted when it is null or empty. A
     * transparent-filled ripple gives tap feedback, and the row is made focusable for key
     * navigation.
     */
    public static LinearLayout item(Context context, String title, String subtitle, String iconName, Runnable action) { LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(context, 72)); row.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12)); ImageView image = icon(context, iconName, ACCENT, 24); LinearLayout iconWrap = new LinearLayout(context); iconWrap.setGravity(Gravity.CENTER); iconWrap.setBackground(shape(SOFT, dp(context, 16), 0, 0)); iconWrap.addView(image); row.addView(iconWrap, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48))); LinearLayout copy = new LinearLayout(context); copy.setOrientation(LinearLayout.VERTICAL); copy.setPadding(dp(context, 14), 0, dp(context, 8), 0); copy.addView(text(context, title, 16, true)); if (subtitle != null && !subtitle.isEmpty()) { TextView subtitleView = text(context, subtitle, 12, false); subtitleView.setTextColor(MUTED); copy.addView(subtitleView); } row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); row.addView(icon(context, "next", MUTED, 18)); row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x14246b58), shape(0, dp(context, 18), 0, 0), null)); row.setOnClickListener(view -> action.run()); row.setFocusable(true); return row; }
    /**
     * Unlike the other builders, heading adds the view to the parent itself.
     */
    public static void heading(LinearLayout parent, String value) { TextView view = text(parent.getContext(), value, 14, true); view.setTextColor(ACCENT); view.setPadding(dp(parent.getContext(), 8), dp(parent.getContext(), 20), 0, dp(parent.getContext(), 10)); parent.addView(view); }
}
