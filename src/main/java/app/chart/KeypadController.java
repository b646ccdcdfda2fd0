/*
 * Builds the views of a chart screen once and then arranges them for the current screen size and
 * orientation. The constructor creates the views and keeps each one in a static field: two chart
 * panels, each with paging, progress, link, apply, zoom and reset controls; a top strip with a
 * label, a row of category keys, a hidden slider per key and a done button; and three pie views.
 * applyLayout reads the display size and sets the portrait, compact and stacked flags. It then
 * empties the keypad_activity ConstraintLayout and re-adds the views in one of six arrangements
 * chosen by dualPane, orientation and stacking. A key tap moves the strip into editing mode 3 and
 * shows that key's slider, and showDefaultState returns it to mode 0; the constructor must run
 * before any of the static methods.
 */
package app.chart;

import static androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
import static androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT;
import static androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.slider.Slider;

import org.zenvora.reperth.R;
import org.zenvora.reperth.ReperthActivity;
import touch.ScaleTouchListener;

/**
 * Every field is static, so the static layout and state methods work on the views built by the
 * last constructor call, and a second controller replaces them for all callers. onKeyClick is
 * handed to each key as a method reference on this object.
 */
public final class KeypadController implements ResourceTables, ChartCallbacks, SliderCallbacks {

    /**
     * Usable height in pixels. applyLayout sets it from the display metrics minus the theme's
     * action bar height when that attribute resolves.
     */
    public static int screenHeight;
    /**
     * Keypad state as used in this file: 0 while the category keys are shown, 3 while one key's
     * slider is open. onKeyClick acts only in state 0.
     */
    public static int mode;
    public static boolean portrait;
    public static boolean dualPane;
    public static boolean compactHeight;
    public static int screenWidth;
    public static ColorIdView displayView;
    public static IdLayoutView titleView;
    public static int markerCount;
    public static Menu menu;
    public static int textWidthThreshold;
    /**
     * Square of the platform's scaled touch slop, in pixels squared; for example, a slop of 24 px
     * stores 576.
     */
    public static float touchSlopSquared;
    public static boolean profileEdited;
    public static final double[] weights = new double[12];
    public static int buttonSize;
    public static int margin;
    public static IdLayoutView primaryLabel;
    public static IdLayoutView secondaryLabel;
    public static ProgressBar progressBar;
    public static IdLayoutTab doneButton;
    /**
     * Two chart panels. Index 0 is placed in every arrangement, and index 1 only when dualPane is
     * set.
     */
    public static final ChartView[] panels = new ChartView[2];
    /**
     * One key per category, indexed by key position. The same index selects its slider in sliders
     * and its label, icon and hint.
     */
    public static final IdLayoutTab[] categoryKeys = new IdLayoutTab[keyCount];
    public static final IdLayoutPanel[] sliders = new IdLayoutPanel[keyCount];
    /**
     * Three pie views. applyLayout places them in every arrangement except the two stacked
     * dual-pane ones.
     */
    public static final PieChartView[] sideViews = new PieChartView[3];
    public static boolean axesLinked;
    public static int keySize;
    public static float density;
    public static Simulation simulation;
    public static String[] monthNames;
    public static String[] modeNames;
    public static String[] intervalNames;
    public static String[] hints;
    public static String[] titles;
    public static String[] shortLabels;
    public static String[] keyLabels;
    public static String[] categoryUnits;
    public static String[] categoryNames;
    public static String[] axisCaptions;
    public static String[] longLabels;
    public static int[] colors;
    public static int portraitMinHeight;
    public static int landscapeMinWidth;
    public static int buttonsWidth;
    public static boolean stackedLayout;

    public static ReperthActivity.MainFragment host;

    public static final Simulation2 helper = new Simulation2(0);

    /**
     * Creates every view and stores it in the static fields; nothing is attached to a parent here,
     * because applyLayout does that. The string and color arrays are loaded before any view
     * because labels, hints and tints index into them. hints must reach index 107 and colors index
     * 128, or the lookups throw ArrayIndexOutOfBoundsException.
     */
    public KeypadController(Context ctx, Simulation sim) {
        simulation = sim;
        Resources resources = ctx.getResources();
        mode = 0;
        markerCount = 37;
        // Project each marker's coordinates
        for (int mapIdx = 0; mapIdx < markerCount; mapIdx++) {
            // X uses both longitude and latitude, and Y uses latitude alone. Only the first
            // markerCount markers are projected in this loop.
            GeoProjection.markers[mapIdx].projectedX =
                    GeoProjection.projectX(GeoProjection.markers[mapIdx].lon,
                            GeoProjection.markers[mapIdx].lat);
            GeoProjection.markers[mapIdx].projectedY =
                    GeoProjection.projectY(GeoProjection.markers[mapIdx].lat);
        }

        hints = resources.getStringArray(R.array.hints);
        titles = resources.getStringArray(R.array.titles);
        modeNames = resources.getStringArray(R.array.mode_names);
        monthNames = resources.getStringArray(R.array.month_names);
        categoryNames = resources.getStringArray(R.array.category_names);
        axisCaptions = resources.getStringArray(R.array.axis_captions);
        longLabels = resources.getStringArray(R.array.long_labels);
        keyLabels = resources.getStringArray(R.array.key_labels);
        categoryUnits = resources.getStringArray(R.array.category_units);
        shortLabels = resources.getStringArray(R.array.short_labels);
        colors = resources.getIntArray(R.array.colors);
        // Layout flags start false on every construction, so a new controller begins in
        // single-pane, unlinked state.
        KeypadController.dualPane = false;
        KeypadController.axesLinked = false;
        KeypadController.profileEdited = false;
        KeypadController.compactHeight = false;
        KeypadController.stackedLayout = false;

        titleView = new IdLayoutView(ctx);

        titleView.setTypeface(Typeface.SANS_SERIF);
        titleView.setText(titles[0]);

        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size 17 follows the user's font scale.
        titleView.setTextSize(2, 17);
        titleView.setBackgroundColor(colors[98]);
        titleView.setTextColor(colors[1]);
        // The params object is also kept in titleView.layoutParams so that applyLayout can edit
        // its constraints in place later.
        titleView.setLayoutParams(titleView.layoutParams = new ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        titleView.setPadding(20, 20, 20, 20);

        float densityDpi = resources.getDisplayMetrics().densityDpi;
        // densityDpi is held in a float, so the division keeps fractions: 240 dpi gives 1.5 and
        // 480 gives 3.0. This dp-to-px factor is used for every size below.
        density = densityDpi / 160;
        // Rounded dp-to-px conversion: at density 2.0, buttonSize is 84 px and margin is 10 px.
        buttonSize = (int) ((42.0f * density) + 0.5f);
        margin = (int) ((5.0f * density) + 0.5f);
        // Width of the key row at 55 dp per key; with keyCount 6 at density 2.0 this is 660 px.
        buttonsWidth = (int) ((keyCount * 55.0f * density) + 0.5f);
        // Screen width at which hint 92 fits at full size beside the keys, allowing 0.6 of a
        // 20-unit glyph per character. With buttonsWidth 660, density 2.0 and a 30-character hint:
        // 660 + 20 + 720 = 1400 px.
        textWidthThreshold = buttonsWidth + 20 + ((int) ((0.6f * density * 20.0f * hints[92].length()) + 0.5f));
        // At density 2.0: 8 × 84 + 2 × 10 + 80 + 120 = 892 px. applyLayout compares the usable
        // portrait height against this value.
        portraitMinHeight = (buttonSize * 8) + (2 * margin) + ((int) ((40.0f * density) + 0.5d)) + 120;
        // At density 2.0: 200 + 1008 = 1208 px. applyLayout compares the landscape screen width
        // minus 130 against this value.
        landscapeMinWidth = 20 * margin + 12 * buttonSize;
        int touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        // Each panel gets its own set of controls, placed relative to that panel's id. Each
        // control needs the id of a view made before it, so the creation order below matters.
        for (int panelIdx = 0; panelIdx < 2; panelIdx++) {
            ChartView panel = new ChartView(ctx, this, panelIdx, panelIdx);
            panels[panelIdx] = panel;
            panels[panelIdx].setContentDescription(hints[93 + panelIdx]);

            // Both dimensions are MATCH_CONSTRAINT, so the panel has no real size until
            // applyLayout gives it anchors.
            panels[panelIdx].layoutParams = new ConstraintLayout.LayoutParams(MATCH_CONSTRAINT, MATCH_CONSTRAINT);

            panels[panelIdx].setLayoutParams(panels[panelIdx].layoutParams);

            IdLayoutButton leftButton = new IdLayoutButton(ctx);
            panels[panelIdx].leftButton = leftButton;
            leftButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            panels[panelIdx].leftButton.layoutParams.setMargins(margin, margin, margin, 0);

            // Prev sits at the panel's top-left corner. Next is placed to its right, and the
            // progress slider to the right of Next.
            panels[panelIdx].leftButton.layoutParams.leftToLeft = panels[panelIdx].viewId;
            panels[panelIdx].leftButton.layoutParams.topToTop = panels[panelIdx].viewId;
            panels[panelIdx].leftButton.setLayoutParams(panels[panelIdx].leftButton.layoutParams);

            panels[panelIdx].leftButton.setMinWidth(buttonSize);
            panels[panelIdx].leftButton.setMinimumWidth(buttonSize);
            panels[panelIdx].leftButton.setMinHeight(buttonSize);
            panels[panelIdx].leftButton.setMinimumHeight(buttonSize);
            panels[panelIdx].leftButton.setBackgroundResource(R.drawable.ic_left_first);
            panels[panelIdx].leftButton.setText("Prev");
            panels[panelIdx].leftButton.setVisibility(View.VISIBLE);
            panels[panelIdx].leftButton.setContentDescription(hints[67]);
            // Each panel button passes its own action code to ButtonClickListener: zoom out 0,
            // zoom in 1, reset 2, prev 3, next 4, link 5, apply 6.
            panels[panelIdx].leftButton.setOnClickListener(new ButtonClickListener(panels[panelIdx], 3));

            IdLayoutButton rightButton = new IdLayoutButton(ctx);
            panels[panelIdx].rightButton = rightButton;
            rightButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            panels[panelIdx].rightButton.layoutParams.setMargins(margin, margin, margin, 0);
            panels[panelIdx].rightButton.layoutParams.leftToRight = panels[panelIdx].leftButton.getId();
            panels[panelIdx].rightButton.layoutParams.topToTop = panels[panelIdx].viewId;
            panels[panelIdx].rightButton.setLayoutParams(panels[panelIdx].rightButton.layoutParams);

            panels[panelIdx].rightButton.setMinWidth(buttonSize);
            panels[panelIdx].rightButton.setMinimumWidth(buttonSize);
            panels[panelIdx].rightButton.setMinHeight(buttonSize);
            panels[panelIdx].rightButton.setMinimumHeight(buttonSize);
            panels[panelIdx].rightButton.setBackgroundResource(R.drawable.ic_right);
            panels[panelIdx].rightButton.setText("Next");
            panels[panelIdx].rightButton.setContentDescription(hints[68]);
            panels[panelIdx].rightButton.setOnClickListener(new ButtonClickListener(panels[panelIdx], 4));

            IdLayoutPanel progress = new IdLayoutPanel(ctx);

            // The slider stretches from the Next button to the link button. Its right anchor is
            // filled in once the link button exists.
            progress.layoutParams = new ConstraintLayout.LayoutParams(MATCH_CONSTRAINT, WRAP_CONTENT);

            progress.layoutParams.leftToRight = panels[panelIdx].rightButton.getId();
            progress.layoutParams.topToTop = panels[panelIdx].viewId;
            progress.setLayoutParams(progress.layoutParams);
            // The range runs from the panel's minSpan to its maxSpan, and the start value is the
            // panel's timeSpan converted by valueToProgress.
            progress.setValueFrom((float) panels[panelIdx].minSpan);
            progress.setValueTo((float) panels[panelIdx].maxSpan);
            progress.setValue(panels[panelIdx].valueToProgress(panels[panelIdx].timeSpan));
            progress.setThumbTintList(ColorStateList.valueOf(colors[99]));
            progress.setTrackActiveTintList(ColorStateList.valueOf(colors[127]));
            progress.setTrackInactiveTintList(ColorStateList.valueOf(colors[128]));
            // Label behavior 2 is LabelFormatter.LABEL_GONE, so no value bubble is drawn while
            // dragging.
            progress.setLabelBehavior(2);
            progress.setContentDescription(hints[69]);
            // The listener gets both the panel and the slider, so it can relate touch start and
            // stop to this panel.
            final SliderChangeListener listener = new SliderChangeListener(panels[panelIdx], progress);
            progress.addOnSliderTouchListener(listener);

            panels[panelIdx].progressSlider = progress;

            IdLayoutButton linkButton = new IdLayoutButton(ctx);
            panels[panelIdx].linkButton = linkButton;
            linkButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            panels[panelIdx].linkButton.layoutParams.setMargins(0, margin, margin, 0);
            panels[panelIdx].linkButton.layoutParams.rightToRight = panels[panelIdx].viewId;
            // This anchor is set here, not with the slider's other anchors, because the link
            // button's id is only available from this point.
            panels[panelIdx].progressSlider.layoutParams.rightToLeft = panels[panelIdx].linkButton.getId();
            panels[panelIdx].linkButton.layoutParams.topToTop = panels[panelIdx].viewId;
            panels[panelIdx].linkButton.setLayoutParams(panels[panelIdx].linkButton.layoutParams);

            panels[panelIdx].linkButton.setMinWidth(buttonSize);
            panels[panelIdx].linkButton.setMinimumWidth(buttonSize);
            panels[panelIdx].linkButton.setMinHeight(buttonSize);
            panels[panelIdx].linkButton.setMinimumHeight(buttonSize);
            panels[panelIdx].linkButton.setBackgroundResource(R.drawable.ic_link);
            panels[panelIdx].linkButton.setText("Link");
            panels[panelIdx].linkButton.setContentDescription(hints[70]);
            panels[panelIdx].linkButton.setOnClickListener(new ButtonClickListener(panels[panelIdx], 5));

            // Apply takes the same top-right anchors as the link button and starts INVISIBLE.
            IdLayoutButton applyButton = new IdLayoutButton(ctx);

            panels[panelIdx].applyButton = applyButton;
            applyButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            panels[panelIdx].applyButton.layoutParams.setMargins(0, margin, margin, 0);
            panels[panelIdx].applyButton.layoutParams.rightToRight = panels[panelIdx].viewId;
            panels[panelIdx].applyButton.layoutParams.topToTop = panels[panelIdx].viewId;

            panels[panelIdx].applyButton.setLayoutParams(panels[panelIdx].applyButton.layoutParams);

            panels[panelIdx].applyButton.setMinWidth(buttonSize);
            panels[panelIdx].applyButton.setMinimumWidth(buttonSize);
            panels[panelIdx].applyButton.setMinHeight(buttonSize);
            panels[panelIdx].applyButton.setMinimumHeight(buttonSize);
            panels[panelIdx].applyButton.setBackgroundResource(R.drawable.ggdr_btm_d1);
            panels[panelIdx].applyButton.setText("Apply");

            panels[panelIdx].applyButton.setVisibility(View.INVISIBLE);

            panels[panelIdx].applyButton.setContentDescription(hints[72]);
            panels[panelIdx].applyButton.setOnClickListener(new ButtonClickListener(panels[panelIdx], 6));

            IdLayoutButton zoomOutButton = new IdLayoutButton(ctx);
            panels[panelIdx].zoomOutButton = zoomOutButton;
            zoomOutButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // The 20 dp bottom margin lifts the zoom column off the panel's bottom edge. In
            // stacked layouts, applyLayout replaces it with 10 px.
            panels[panelIdx].zoomOutButton.layoutParams.setMargins(0, 10, margin, (int) (20.0f * density));
            panels[panelIdx].zoomOutButton.layoutParams.rightToRight = panels[panelIdx].viewId;
            panels[panelIdx].zoomOutButton.layoutParams.bottomToBottom = panels[panelIdx].viewId;
            panels[panelIdx].zoomOutButton.setLayoutParams(panels[panelIdx].zoomOutButton.layoutParams);

            panels[panelIdx].zoomOutButton.setMinWidth(buttonSize);
            panels[panelIdx].zoomOutButton.setMinimumWidth(buttonSize);
            panels[panelIdx].zoomOutButton.setMinHeight(buttonSize);
            panels[panelIdx].zoomOutButton.setMinimumHeight(buttonSize);
            panels[panelIdx].zoomOutButton.setPadding(0, 0, 0, 0);
            panels[panelIdx].zoomOutButton.setText("-");
            panels[panelIdx].zoomOutButton.setBackgroundResource(R.drawable.btn_zoom);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the zoom glyphs are 30 dp whatever the
            // font scale.
            panels[panelIdx].zoomOutButton.setTextSize(1, 30.0f);
            panels[panelIdx].zoomOutButton.setContentDescription(hints[76]);
            panels[panelIdx].zoomOutButton.setOnClickListener(new ButtonClickListener(panels[panelIdx], 0));

            IdLayoutButton zoomInButton = new IdLayoutButton(ctx);
            panels[panelIdx].zoomInButton = zoomInButton;
            zoomInButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            panels[panelIdx].zoomInButton.layoutParams.setMargins(0, 10, margin, 10);
            panels[panelIdx].zoomInButton.layoutParams.rightToRight = panels[panelIdx].viewId;
            // Zoom in sits directly above zoom out, and reset above zoom in, forming a column that
            // rises from the panel's bottom-right corner.
            panels[panelIdx].zoomInButton.layoutParams.bottomToTop = panels[panelIdx].zoomOutButton.getId();
            panels[panelIdx].zoomInButton.setLayoutParams(panels[panelIdx].zoomInButton.layoutParams);

            panels[panelIdx].zoomInButton.setMinWidth(buttonSize);
            panels[panelIdx].zoomInButton.setMinimumWidth(buttonSize);
            panels[panelIdx].zoomInButton.setMinHeight(buttonSize);
            panels[panelIdx].zoomInButton.setMinimumHeight(buttonSize);
            panels[panelIdx].zoomInButton.setPadding(0, 0, 0, 0);
            panels[panelIdx].zoomInButton.setText("+");
            panels[panelIdx].zoomInButton.setBackgroundResource(R.drawable.btn_zoom);
            panels[panelIdx].zoomInButton.setTextSize(1, 30.0f);
            panels[panelIdx].zoomInButton.setContentDescription(hints[75]);
            panels[panelIdx].zoomInButton.setOnClickListener(new ButtonClickListener(panels[panelIdx], 1));

            IdLayoutButton resetViewButton = new IdLayoutButton(ctx);
            panels[panelIdx].resetViewButton = resetViewButton;
            resetViewButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            panels[panelIdx].resetViewButton.layoutParams.setMargins(0, 10, margin, 10);
            panels[panelIdx].resetViewButton.layoutParams.rightToRight = panels[panelIdx].viewId;
            panels[panelIdx].resetViewButton.layoutParams.bottomToTop = panels[panelIdx].zoomInButton.getId();
            // Chain style 2 is CHAIN_PACKED. It is written on the params of the zoom-out button,
            // the lowest of the three.
            panels[panelIdx].zoomOutButton.layoutParams.verticalChainStyle = 2;
            panels[panelIdx].resetViewButton.setLayoutParams(panels[panelIdx].resetViewButton.layoutParams);

            panels[panelIdx].resetViewButton.setMinWidth(buttonSize);
            panels[panelIdx].resetViewButton.setMinimumWidth(buttonSize);
            panels[panelIdx].resetViewButton.setMinHeight(buttonSize);
            panels[panelIdx].resetViewButton.setMinimumHeight(buttonSize);
            panels[panelIdx].resetViewButton.setBackgroundResource(R.drawable.ic_reset_view);
            panels[panelIdx].resetViewButton.setText("Reset");
            panels[panelIdx].resetViewButton.setContentDescription(hints[74]);
            panels[panelIdx].resetViewButton.setOnClickListener(new ButtonClickListener(panels[panelIdx], 2));

            // Pinch gestures on the panel go through a ScaleGestureDetector, wrapped in
            // ScaleTouchListener along with the panel.
            final ZoomScaleListener zoomListener = new ZoomScaleListener(panels[panelIdx]);
            final ScaleGestureDetector zoomDetector = new ScaleGestureDetector(ctx, zoomListener);
            panels[panelIdx].setOnTouchListener(new ScaleTouchListener(zoomDetector, panels[panelIdx]));
        }
        // The strip, the keys and the done button share this 55 dp size; at density 2.0 it is 110
        // px.
        keySize = (int) ((55.0f * density) + 0.5f);
        displayView = new ColorIdView(ctx, colors[97]);

        // Full-width strip at the top of the parent, one key tall. The labels, keys, sliders and
        // done button are placed within its height.
        displayView.layoutParams = new ConstraintLayout.LayoutParams(MATCH_PARENT, keySize);
        displayView.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        displayView.layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        displayView.layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        displayView.setLayoutParams(displayView.layoutParams);

        primaryLabel = new IdLayoutView(ctx);

        // The MATCH_CONSTRAINT height between the parent's top and the strip's bottom gives the
        // label the strip's full height. The label's right anchor is set after the first key
        // exists.
        primaryLabel.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, MATCH_CONSTRAINT);
        primaryLabel.layoutParams.setMargins(10, 0, 10, 0);
        primaryLabel.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        primaryLabel.layoutParams.bottomToBottom = displayView.viewId;
        primaryLabel.layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;

        primaryLabel.setLayoutParams(primaryLabel.layoutParams);
        // Gravity 16 is Gravity.CENTER_VERTICAL, so the text sits in the middle of the strip.
        primaryLabel.setGravity(16);
        primaryLabel.setTextSize(2, 20.0f);
        primaryLabel.setTextColor(colors[0]);

        // Takes the same place as primaryLabel but starts INVISIBLE. onKeyClick swaps the two
        // labels, and onSliderChange fills in the text.
        secondaryLabel = new IdLayoutView(ctx);

        secondaryLabel.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, MATCH_CONSTRAINT);
        secondaryLabel.layoutParams.setMargins(10, 0, 10, 0);
        secondaryLabel.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        secondaryLabel.layoutParams.bottomToBottom = displayView.viewId;
        secondaryLabel.layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;

        secondaryLabel.setGravity(16);
        secondaryLabel.setTextSize(2, 20.0f);
        secondaryLabel.setTextColor(colors[0]);
        secondaryLabel.setLayoutParams(secondaryLabel.layoutParams);
        secondaryLabel.setVisibility(View.INVISIBLE);

        // Key at the right end of the strip that leaves editing. It is built with
        // ModeClickListener(0) and stays hidden until onKeyClick shows it.
        doneButton = new IdLayoutTab(ctx);

        doneButton.setBackgroundDrawable(resources.getDrawable(R.drawable.key_close));
        doneButton.setContentDescription(hints[107]);
        doneButton.setText(hints[107]);

        doneButton.layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        doneButton.layoutParams.setMargins(0, 0, 0, 0);
        doneButton.layoutParams.bottomToBottom = displayView.viewId;

        doneButton.layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        doneButton.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        doneButton.setLayoutParams(doneButton.layoutParams);

        doneButton.setMinHeight(keySize);
        doneButton.setMinWidth(keySize);
        doneButton.setMinimumHeight(keySize);
        doneButton.setMinimumWidth(keySize);
        doneButton.setPadding(0, 0, 0, 0);
        doneButton.setVisibility(View.INVISIBLE);

        doneButton.setOnClickListener(new ModeClickListener(0));

        // One key and one hidden slider per category, chained along the display view
        for (int keyIdx = 0; keyIdx < keyCount; keyIdx++) {
            // keyCategories maps a key position to the category its slider edits. setRangeForIndex
            // reads that category, not the key index.
            int category = ResourceTables.keyCategories[keyIdx];
            IdLayoutTab key = new IdLayoutTab(ctx);
            categoryKeys[keyIdx] = key;
            categoryKeys[keyIdx].keyIndex = keyIdx;
            categoryKeys[keyIdx].layoutParams = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            categoryKeys[keyIdx].layoutParams.setMargins(0, 0, 0, 0);
            categoryKeys[keyIdx].layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            // Keys form a horizontal chain: each key links both ways with the previous one. Key 0
            // hangs off primaryLabel, whose right edge is tied back to key 0 after the loop. The
            // last key gets no right anchor.
            if (keyIdx > 0) {
                categoryKeys[keyIdx].layoutParams.leftToRight = categoryKeys[keyIdx - 1].viewId;
                categoryKeys[keyIdx - 1].layoutParams.rightToLeft = categoryKeys[keyIdx].viewId;
            } else {
                categoryKeys[keyIdx].layoutParams.leftToRight = primaryLabel.viewId;
            }
            key.setLayoutParams(categoryKeys[keyIdx].layoutParams);
            key.setPadding(0, 0, 0, 0);
            key.setMinHeight(keySize);
            key.setMinWidth(keySize);
            key.setMinimumHeight(keySize);
            key.setMinimumWidth(keySize);
            // Label, icon and hint all come from tables indexed by key position. Key hints start
            // at index 86.
            key.setText(keyLabels[keyIdx]);

            key.setTextColor(colors[0]);
            key.setTextSize(2, 18.0f);
            key.setBackgroundDrawable(resources.getDrawable(ResourceTables.iconResIds[keyIdx]));
            key.setContentDescription(hints[86 + keyIdx]);
            key.setOnClickListener(this::onKeyClick);

            IdLayoutPanel slider = new IdLayoutPanel(ctx);

            sliders[keyIdx] = slider;
            // Every slider fills the strip between secondaryLabel and the done button. They all
            // share that spot and stay INVISIBLE until their key is opened.
            slider.layoutParams = new ConstraintLayout.LayoutParams(MATCH_CONSTRAINT, WRAP_CONTENT);
            slider.layoutParams.leftToRight = secondaryLabel.viewId;
            slider.layoutParams.rightToLeft = doneButton.viewId;
            slider.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            slider.layoutParams.bottomToBottom = displayView.viewId;
            slider.layoutParams.setMargins(0, 0, 0, 0);
            slider.keyIndex = keyIdx;
            slider.category = category;
            slider.setLayoutParams(slider.layoutParams);
            slider.setVisibility(View.INVISIBLE);
            // category must be assigned before this call because setRangeForIndex reads it to
            // choose the bounds.
            setRangeForIndex(slider);

            slider.setLabelBehavior(2);
            slider.setContentDescription(hints[86 + keyIdx]);

            // A ColorStateList whose only state set is empty matches every state, so the active
            // track always uses this key's slider color.
            int[][] states = new int[][]{new int[0]};
            int[] colors2 = new int[]{colors[ResourceTables.sliderColors[keyIdx]]};
            slider.setTrackActiveTintList(new ColorStateList(states, colors2));

            // Each slider gets a touch listener and a change listener. ActivityHolder is built on
            // this controller.
            final SliderCommitListener listener2 = new SliderCommitListener();
            slider.addOnSliderTouchListener(listener2);
            final ActivityHolder touchListener = new ActivityHolder(this);
            slider.addOnChangeListener(touchListener);
        }

        // Closes the link between the label and the first key, which could not be set before the
        // keys existed.
        primaryLabel.layoutParams.rightToLeft = categoryKeys[0].viewId;

        // Three pie views, each given its index 0 to 2. applyLayout sizes and places them.
        for (int panelIdx = 0; panelIdx < 3; panelIdx++) {
            sideViews[panelIdx] = new PieChartView(ctx, simulation, panelIdx);
        }
        Simulation2.storeSnapshot(0, 128, 0);
    }

    /**
     * The minimum comes from the category's initial amount and the maximum from its port default.
     * The thumb is placed at the category's current total, clamped into those bounds. Category 15
     * uses the sum of entries 0, 2 and 3 for both bounds. Example: bounds 20 to 60 with a total of
     * 75 show 60, and a total of 12 shows 20.
     */
    public static void setRangeForIndex(IdLayoutPanel slider) {
        int category = slider.category;
        CurveCoefficients[] values = Simulation.curves;
        double[] initialAmounts = ShipRegistry.initialAmounts;
        float min = (float) (category == 15 ?
                initialAmounts[0] + initialAmounts[2] + initialAmounts[3] : initialAmounts[category]);
        double[] portDefaults = ShipRegistry.portDefaults;
        float max = (float) (category == 15 ?
                portDefaults[0] + portDefaults[2] + portDefaults[3] : portDefaults[category]);
        float value = (float) Simulation.getCategoryTotal(category);
        // Clamping keeps the value inside the range set on the slider just below, which Material
        // Slider requires.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        slider.setValueFrom(min);
        slider.setValueTo(max);
        slider.setValue(value);
    }

    /**
     * Recomputes the screen-dependent flags, sizes the hint label and refreshes the panel buttons.
     * It then empties keypad_activity and re-adds every view with constraints for the current
     * arrangement. The constructor must have run, and host must be attached with a view, because
     * requireActivity and getViewLifecycleOwner throw IllegalStateException otherwise.
     */
    public static void applyLayout(View fragmentView) {
        DisplayMetrics metrics = fragmentView.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Account for the action bar height
        TypedValue tv = new TypedValue();
        // When the theme defines actionBarSize, its pixel height is subtracted, leaving the space
        // below the bar. Otherwise the full height is kept.
        if (fragmentView.getContext().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight =
                    TypedValue.complexToDimensionPixelSize(tv.data, metrics);
            screenHeight -= actionBarHeight;
        }
        // A square screen counts as landscape.
        portrait = screenHeight > screenWidth;
        // Example at density 2.0 and width 1080: ceil(7684 / 1080) = 8, and 2.9 × 8 × 17 × 2 =
        // 788.8. That is compared with the height minus 180; a usable height of 1800 gives 1620,
        // so compactHeight is false.
        float pcLabelSize = (float) Math.ceil((density * 3842.0f) / ((float) screenWidth));
        compactHeight = 2.9f * pcLabelSize * 17.0f * density > ((float) screenHeight) - (90.0f * density);
        // The 90 and 130 subtracted here are raw pixels, not scaled by density. Portrait example:
        // height 1000 and keySize 110 give 800, which is below 892, so the layout is stacked.
        if (portrait) {
            stackedLayout = (screenHeight - 90) - keySize < portraitMinHeight;
        } else {
            stackedLayout = screenWidth - 130 < landscapeMinWidth;
        }

        // Stacked layouts use a 10 px bottom margin on the zoom-out buttons in place of the 20 dp
        // set at construction.
        if (stackedLayout) {
            for (int i = 0; i < 2; i++) {
                panels[i].zoomOutButton.layoutParams.setMargins(0, 10, margin, 10);
            }
        }
        // Adds 2 dp of extra line spacing only when the height is not compact, the layout is not
        // stacked and the full hint fits; otherwise it adds none. The multiplier stays 1.
        titleView.setLineSpacing(!compactHeight && !stackedLayout && screenWidth >= textWidthThreshold ?
                density * 2.0f : 0.0f, 1.0f);

        // A new BackPressHandler is added on each call. It is bound to the fragment's view
        // lifecycle, so the dispatcher drops it when that view is destroyed.
        BackPressHandler backPressHandler = new BackPressHandler();
        androidx.activity.ComponentActivity activity = host.requireActivity();
        LifecycleOwner viewLifecycleOwner = host.getViewLifecycleOwner();
        activity.getOnBackPressedDispatcher().addCallback(viewLifecycleOwner, backPressHandler);

        // Size the hint text to the width left beside the keys
        if (primaryLabel != null) {
            // Three tiers. Hint 92 is shown at 20 sp when it fits. Hint 102 is shown at a scaled
            // size when the keys plus 0.99 of a key fit. Otherwise the label is empty. Example
            // with buttonsWidth 660 and keySize 110: width 800 passes the 660 + 108 = 768 test.
            if (screenWidth >= textWidthThreshold) {
                primaryLabel.setTextSize(2, 20.0f);
                primaryLabel.setText(hints[92]);
            } else if (screenWidth >= buttonsWidth + ((keySize * 99) / 100)) {
                float baseWidth = (screenWidth - buttonsWidth) - 20;
                float maxWidth = textWidthThreshold - 20;
                // The size reaches 20 sp halfway to the threshold and is clamped to 1..20. With
                // threshold 1400, width 800 gives 120 × 40 / 720 ≈ 6.7 sp, and width 1080 gives
                // 400 × 40 / 720 ≈ 22.2, cut to 20.
                float textSize = (baseWidth * 40.0f) / (maxWidth - buttonsWidth);
                if (textSize < 1.0f) {
                    textSize = 1.0f;
                }
                if (textSize > 20.0f) {
                    textSize = 20.0f;

                }
                primaryLabel.setTextSize(2, textSize);
                primaryLabel.setText(hints[102]);
            } else {
                primaryLabel.setText("");
            }
        }

        // Panel buttons, the link icon and link visibility are refreshed before any view is
        // re-added.
        for (int i = 0; i < 2; i++) {
            panels[i].updateButtons();
        }
        updateLinkIcon();
        updateLinkButtonVisibility();

        // If the fragment view has no keypad_activity layout, nothing is attached.
        ConstraintLayout rootLayout = fragmentView.findViewById(R.id.keypad_activity);

        if (rootLayout != null) {
            // All children are removed, then re-added in a fixed order. Later children draw above
            // earlier ones, so the keys and sliders sit over the strip and each panel's controls
            // sit over its chart.
            rootLayout.removeAllViews();
            reparentView(rootLayout, displayView);
            reparentView(rootLayout, primaryLabel);
            reparentView(rootLayout, secondaryLabel);
            for (int keyIdx = 0; keyIdx < keyCount; keyIdx++) {
                reparentView(rootLayout, categoryKeys[keyIdx]);
                reparentView(rootLayout, sliders[keyIdx]);
            }
            reparentView(rootLayout, doneButton);
            // Dual pane, portrait: panel 0 sits below the strip and panel 1 runs to the bottom.
            // When not stacked, a row of the three pie views sits between them.
            if (dualPane) {
                if (portrait) {
                    int parentId = rootLayout.getId();

                    resetConstraints(panels[0].layoutParams); // remove settings from prior layout

                    panels[0].layoutParams.leftToLeft = parentId;
                    panels[0].layoutParams.rightToRight = parentId;
                    // Width -1 is MATCH_PARENT and height 0 is MATCH_CONSTRAINT, so the panel's
                    // height comes from its top and bottom anchors.
                    panels[0].layoutParams.width = -1;
                    panels[0].layoutParams.topToBottom = displayView.viewId;
                    panels[0].layoutParams.height = 0;

                    ChartView secondChartPanel;

                    // Stacked: the two panels link to each other both ways, forming a vertical
                    // chain from the strip to the parent's bottom. Both heights are
                    // MATCH_CONSTRAINT with weight 1 from resetConstraints, so each panel gets
                    // half.
                    if (stackedLayout) {
                        panels[0].zoomOutButton.layoutParams.setMargins(0, 10, margin, 10);
                        panels[0].layoutParams.bottomToTop = panels[1].viewId;
                        resetConstraints(panels[1].layoutParams);
                        panels[1].zoomOutButton.layoutParams.setMargins(0, 10, margin, 10);

                        panels[1].layoutParams.leftToLeft = parentId;
                        panels[1].layoutParams.rightToRight = parentId;

                        panels[1].applyButton.layoutParams.rightToRight = parentId;
                        panels[1].layoutParams.width = -1;
                        panels[1].layoutParams.topToBottom = panels[0].viewId;
                        panels[1].layoutParams.bottomToBottom = parentId;

                        panels[1].layoutParams.height = 0;
                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout, panels[0]);
                    } else {
                        // Not stacked: the pie views form a 90 dp tall horizontal chain with width
                        // 0, so they share the width equally. Panel 0 ends at sideViews[0] and
                        // panel 1 starts below it.
                        panels[0].layoutParams.bottomToTop = sideViews[0].viewId;
                        for (int side = 0; side < 3; side++) {
                            final ConstraintLayout.LayoutParams sideParams = sideViews[side].layoutParams;
                            resetConstraints(sideParams);
                            if (side == 0) {
                                sideParams.leftToLeft = parentId;
                            } else {
                                sideViews[side].layoutParams.leftToRight = sideViews[side - 1].viewId;
                                sideViews[side - 1].layoutParams.rightToLeft = sideViews[side].viewId;
                            }
                            sideViews[side].layoutParams.topToBottom = panels[0].viewId;
                            sideViews[side].layoutParams.width = 0;
                            sideViews[side].layoutParams.height = (int) ((90.0f * density) + 0.5f);
                            sideViews[side].layoutParams.bottomToTop = panels[1].viewId;
                        }
                        sideViews[2].layoutParams.rightToRight = parentId;

                        resetConstraints(panels[1].layoutParams);

                        panels[1].layoutParams.leftToLeft = parentId;
                        panels[1].layoutParams.rightToRight = parentId;

                        panels[1].applyButton.layoutParams.rightToRight = parentId;
                        panels[1].layoutParams.width = -1;
                        panels[1].layoutParams.topToBottom = sideViews[0].viewId;
                        panels[1].layoutParams.bottomToBottom = parentId;

                        panels[1].layoutParams.height = 0;

                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout, panels[0]);
                        for (int side = 0; side < 3; side++) {
                            reparentView(rootLayout, sideViews[side]);
                        }
                    }
                    // In both branches, panel 1 and its controls are added last, after panel 0 and
                    // any pie views.
                    addPanelViews(rootLayout, secondChartPanel);
                } else {
                    // Dual pane, landscape: the panels sit side by side below the strip, each
                    // MATCH_CONSTRAINT in width. When not stacked, a 130 dp column of pie views
                    // sits between them.
                    int parentId = rootLayout.getId();

                    resetConstraints(panels[0].layoutParams);

                    panels[0].layoutParams.leftToLeft = parentId;
                    panels[0].layoutParams.width = 0;
                    panels[0].layoutParams.bottomToBottom = parentId;
                    panels[0].layoutParams.topToBottom = displayView.viewId;

                    panels[0].layoutParams.height = 0;

                    ChartView secondChartPanel;
                    if (stackedLayout) {
                        // The two panels link horizontally both ways and keep weight 1, so they
                        // split the width equally.
                        panels[0].layoutParams.rightToLeft = panels[1].viewId;
                        resetConstraints(panels[1].layoutParams);

                        panels[1].layoutParams.leftToRight = panels[0].viewId;
                        panels[1].layoutParams.rightToRight = parentId;

                        // Panel 1's Prev button is re-anchored to panel 1's own left edge. Its
                        // link and apply buttons are re-anchored to the parent's right edge, which
                        // is also panel 1's right edge here.
                        panels[1].leftButton.layoutParams.leftToLeft = panels[1].viewId;
                        panels[1].applyButton.layoutParams.rightToRight = parentId;

                        panels[1].layoutParams.width = 0;
                        panels[1].layoutParams.bottomToBottom = parentId;
                        panels[1].layoutParams.topToBottom = displayView.viewId;

                        panels[1].layoutParams.height = 0;
                        panels[1].linkButton.layoutParams.rightToRight = parentId;

                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout, panels[0]);
                    } else {
                        // The pie views chain vertically from the strip to the parent's bottom,
                        // each with height 0, so they share the column height between the two
                        // panels.
                        panels[0].layoutParams.rightToLeft = sideViews[0].viewId;
                        for (int side = 0; side < 3; side++) {
                            final ConstraintLayout.LayoutParams sideParams = sideViews[side].layoutParams;
                            resetConstraints(sideParams);
                            if (side == 0) {
                                sideParams.topToBottom = displayView.viewId;
                            } else {
                                sideViews[side].layoutParams.topToBottom = sideViews[side - 1].viewId;
                                sideViews[side - 1].layoutParams.bottomToTop = sideViews[side].viewId;
                            }
                            sideViews[side].layoutParams.leftToRight = panels[0].viewId;
                            sideViews[side].layoutParams.rightToLeft = panels[1].viewId;
                            sideViews[side].layoutParams.width = (int) ((130.0f * density) + 0.5f);
                            sideViews[side].layoutParams.height = 0;
                        }
                        sideViews[2].layoutParams.bottomToBottom = parentId;

                        resetConstraints(panels[1].layoutParams);

                        panels[1].layoutParams.leftToRight = sideViews[0].viewId;
                        panels[1].layoutParams.rightToRight = parentId;

                        panels[1].leftButton.layoutParams.leftToLeft = panels[1].viewId;
                        panels[1].linkButton.layoutParams.rightToRight = parentId;
                        panels[1].applyButton.layoutParams.rightToRight = parentId;

                        panels[1].layoutParams.width = 0;
                        panels[1].layoutParams.bottomToBottom = parentId;
                        panels[1].layoutParams.topToBottom = displayView.viewId;

                        panels[1].layoutParams.height = 0;
                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout, panels[0]);
                        for (int side = 0; side < 3; side++) {
                            reparentView(rootLayout, sideViews[side]);
                        }
                    }
                    addPanelViews(rootLayout, secondChartPanel);
                }
            } else if (portrait) {
                int parentId = rootLayout.getId();

                ConstraintLayout.LayoutParams titleParams = titleView.layoutParams;
                titleParams.leftToLeft = parentId;
                titleParams.rightToRight = parentId;
                titleParams.topToBottom = displayView.viewId;
                titleParams.bottomToTop = sideViews[0].viewId;
                // Chain style 0 is spread. The title params are not passed to resetConstraints, so
                // only the fields written here change.
                titleParams.verticalChainStyle = 0;
                titleParams.verticalWeight = 1.0f;

                for (int side = 0; side < 3; side++) {
                    ConstraintLayout.LayoutParams sideParams = sideViews[side].layoutParams;
                    resetConstraints(sideParams);
                    if (side == 0) {
                        sideParams.leftToLeft = parentId;
                    } else {
                        sideViews[side].layoutParams.leftToRight = sideViews[side - 1].viewId;
                        sideViews[side - 1].layoutParams.rightToLeft = sideViews[side].viewId;
                    }
                    sideViews[side].layoutParams.topToBottom = titleView.viewId;
                    sideViews[side].layoutParams.width = 0;
                    sideViews[side].layoutParams.height = (int) ((90.0f * density) + 0.5f);
                    sideViews[side].layoutParams.bottomToTop = panels[0].viewId;
                }

                sideViews[2].layoutParams.rightToRight = parentId;

                resetConstraints(panels[0].layoutParams); // remove settings from prior layout
                panels[0].layoutParams.leftToLeft = parentId;
                panels[0].layoutParams.rightToRight = parentId;
                panels[0].layoutParams.topToBottom = sideViews[0].viewId;
                panels[0].layoutParams.bottomToBottom = parentId;
                panels[0].layoutParams.width = -1;
                panels[0].layoutParams.height = 0;

                reparentView(rootLayout, titleView);
                for (int side = 0; side < 3; side++) {
                    reparentView(rootLayout, sideViews[side]);
                }
                addPanelViews(rootLayout, panels[0]);
            } else {
                int parentId = rootLayout.getId();

                for (int side = 0; side < 3; side++) {
                    ConstraintLayout.LayoutParams sideParams = sideViews[side].layoutParams;
                    resetConstraints(sideParams);
                    if (side == 0) {
                        sideParams.topToBottom = displayView.viewId;
                    } else {
                        sideViews[side].layoutParams.topToBottom = sideViews[side - 1].viewId;
                        sideViews[side - 1].layoutParams.bottomToTop = sideViews[side].viewId;
                    }
                    sideViews[side].layoutParams.leftToLeft = parentId;
                    sideViews[side].layoutParams.rightToLeft = panels[0].viewId;
                    sideViews[side].layoutParams.width = (int) ((130.0f * density) + 0.5f);
                    sideViews[side].layoutParams.height = 0;
                }

                sideViews[2].layoutParams.bottomToBottom = parentId;

                resetConstraints(panels[0].layoutParams); // remove settings from prior layout

                panels[0].layoutParams.leftToRight = sideViews[0].viewId;
                panels[0].layoutParams.rightToRight = parentId;
                panels[0].layoutParams.width = 0;
                panels[0].layoutParams.bottomToBottom = parentId;
                panels[0].layoutParams.topToBottom = displayView.viewId;
                panels[0].layoutParams.height = 0;

                for (int side = 0; side < 3; side++) {
                    reparentView(rootLayout, sideViews[side]);
                }
                addPanelViews(rootLayout, panels[0]);
            }
        }
    }

    /**
     * Undoes exactly what onKeyClick changes. It shows every key, hides every slider, swaps the
     * labels back, hides the done button, re-enables both progress sliders and returns mode to 0.
     */
    public static void showDefaultState() {
        for (int category = 0; category < keyCount; category++) {
            sliders[category].setVisibility(View.INVISIBLE);
            categoryKeys[category].setVisibility(View.VISIBLE);
        }
        secondaryLabel.setVisibility(View.INVISIBLE);
        primaryLabel.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        for (int panelId = 0; panelId < 2; panelId++) {
            panels[panelId].progressSlider.setEnabled(true);
        }
        mode = 0;
    }

    // Key click: open the key's category for editing (reverse of showDefaultState)
    @Override
    public final void onKeyClick(View key) {
        // Any mode other than 0 ignores the tap, so a second key cannot open while one is being
        // edited.
        if (mode != 0) {
            return;
        }
        int keyIdx = ((IdLayoutTab) key).keyIndex;
        mode = 3;
        for (int category = 0; category < keyCount; category++) {
            categoryKeys[category].setVisibility(View.INVISIBLE);
        }
        // The range is refreshed on every open, so the bounds and thumb reflect the totals at that
        // moment rather than at construction.
        setRangeForIndex(sliders[keyIdx]);
        // Called directly so that secondaryLabel shows the current value before any drag.
        onSliderChange(sliders[keyIdx], sliders[keyIdx].getValue());
        sliders[keyIdx].setVisibility(View.VISIBLE);
        primaryLabel.setVisibility(View.INVISIBLE);
        secondaryLabel.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        // The panels' progress sliders are disabled while a category is being edited.
        for (int panelId = 0; panelId < 2; panelId++) {
            panels[panelId].progressSlider.setEnabled(false);
        }
    }

    // Slider value change: show the category and its value with unit
    @Override
    public final void onSliderChange(Slider slider, float value) {
        // Name and unit are looked up by the slider's key index. %.0f rounds to whole units, so
        // 41.6 shows as 42, with the number formatted for defaultLocale.
        int keyIdx = ((IdLayoutPanel) slider).keyIndex;
        secondaryLabel.setText(String.format(defaultLocale, "%s: %.0f %s", categoryNames[keyIdx], value, categoryUnits[keyIdx]));
    }

    /**
     * A panel's link button shows only in dual-pane mode, only when its own mode category is not
     * 0, 2 or 3, and only when the other panel's mode category is 1. Example: with both panels in
     * category 1 and dualPane set, both buttons show; with dualPane off, both are hidden.
     */
    public static void updateLinkButtonVisibility() {
        int current;
        for (int id = 0; id < 2; id++) {
            int[] modeCategories = ModeTables.modeCategories;
            current = modeCategories[panels[id].modeIndex];
            View linkButton = panels[id].linkButton;
            int visibility = current != 3 && current != 2 && current != 0 && dualPane
                && modeCategories[panels[panels[id].otherPanelIndex].modeIndex] == 1 ? View.VISIBLE : View.INVISIBLE;
            linkButton.setVisibility(visibility);
        }
    }

    /**
     * Chooses the unlink icon and hint 71 while axesLinked is set, and the link icon and hint 70
     * otherwise. The same pair goes to both panels, so their buttons always match.
     */
    public static void updateLinkIcon() {
        int toggleDrawable;
        int toggleDesc;

        if (axesLinked) {
            toggleDrawable = R.drawable.ic_unlink;
            toggleDesc = 71;
        } else {
            toggleDrawable = R.drawable.ic_link;
            toggleDesc = 70;
        }
        for (int toggleId = 0; toggleId < 2; toggleId++) {
            panels[toggleId].linkButton.setBackgroundResource(toggleDrawable);
            panels[toggleId].linkButton.setContentDescription(hints[toggleDesc]);
        }
    }

    /**
     * Adds the panel first and then its eight controls, so the controls draw above the chart.
     */
    public static void addPanelViews(ConstraintLayout constraintContent, ChartView panel) {
        reparentView(constraintContent, panel);
        reparentView(constraintContent, panel.leftButton);
        reparentView(constraintContent, panel.rightButton);
        reparentView(constraintContent, panel.progressSlider);
        reparentView(constraintContent, panel.linkButton);
        reparentView(constraintContent, panel.applyButton);
        reparentView(constraintContent, panel.resetViewButton);
        reparentView(constraintContent, panel.zoomInButton);
        reparentView(constraintContent, panel.zoomOutButton);
    }

    /**
     * A view can have only one parent, and addView throws IllegalStateException otherwise. So the
     * view is first detached from its current parent, such as the layout of an earlier fragment
     * view, and then appended as the last child.
     */
    public static void reparentView(ConstraintLayout parentView, View targetView) {
        ViewGroup parentContainer = (ViewGroup) targetView.getParent();
        if (parentContainer != null) {
            parentContainer.removeView(targetView);
        }
        parentView.addView(targetView);
    }

    /**
     * Clears all eight edge anchors and restores weights to 1 and chain styles to spread (0), so
     * no anchor from the previous arrangement survives a switch. For example, panel 0's landscape
     * rightToLeft link to the pie column would otherwise remain in portrait. Width, height and
     * margins are left for the caller to set.
     */
    public static void resetConstraints(ConstraintLayout.LayoutParams params) {
        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
        params.leftToRight = ConstraintLayout.LayoutParams.UNSET;
        params.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
        params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
        params.horizontalWeight = 1.0f;
        params.verticalWeight = 1.0f;
        params.horizontalChainStyle = 0;
        params.verticalChainStyle = 0;
    }

}
