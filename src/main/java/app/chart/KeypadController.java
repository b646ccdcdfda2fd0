package app.chart;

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

public final class KeypadController implements ResourceTables, ChartCallbacks, SliderCallbacks {

    public static int screenHeight;
    public static int mode;
    public static boolean landscape;
    public static boolean dualPane;
    public static boolean compactHeight;
    public static int screenWidth;
    public static ColorIdView displayView;
    public static IdLayoutView titleView;
    public static int itemCount;
    public static Menu menu;
    public static int textWidthThreshold;
    public static float touchSlopSquared;
    public static boolean profileEdited;
    public static final double[] weights = new double[12];
    public static int buttonSize;
    public static int margin;
    public static IdLayoutView primaryLabel;
    public static IdLayoutView secondaryLabel;
    public static ProgressBar progressBar;
    public static IdLayoutTab clearButton;
    public static final ChartView[] panels = new ChartView[2];
    public static final IdLayoutTab[] digitButtons = new IdLayoutTab[panelCount];
    public static final IdLayoutPanel[] sliders = new IdLayoutPanel[panelCount];
    public static final PieChartView[] sideViews = new PieChartView[3];
    public static boolean axesLinked;
    public static int keySize;
    public static float density;
    public static Simulation state;
    public static String[] unitNames;
    public static String[] modeNames;
    public static String[] intervalNames;
    public static String[] hints;
    public static String[] titles;
    public static String[] shortLabels;
    public static String[] keyLabels;
    public static String[] keyCodes;
    public static String[] functionNames;
    public static String[] rangeNames;
    public static String[] tagNames;
    public static int[] colors;
    public static int landscapeMinHeight;
    public static int portraitMinWidth;
    public static int buttonsWidth;
    public static boolean stackedLayout;

    public static ReperthActivity.MainFragment host;

    public static final Simulation2 helper = new Simulation2(0);

    public KeypadController(Context ctx, Simulation sim) {
        state = sim;
        Resources resources = ctx.getResources();
        mode = 0;
        itemCount = 37;
        // Project each marker's coordinates
        for (int mapIdx = 0; mapIdx < itemCount; mapIdx++) {
            GeoProjection.markers[mapIdx].projectedX =
                    GeoProjection.projectX(GeoProjection.markers[mapIdx].lonIndex,
                            GeoProjection.markers[mapIdx].latIndex);
            GeoProjection.markers[mapIdx].projectedY =
                    GeoProjection.projectY(GeoProjection.markers[mapIdx].latIndex);
        }

        hints = resources.getStringArray(R.array.hints);
        titles = resources.getStringArray(R.array.titles);
        modeNames = resources.getStringArray(R.array.mode_names);
        unitNames = resources.getStringArray(R.array.month_names);
        functionNames = resources.getStringArray(R.array.category_names);
        rangeNames = resources.getStringArray(R.array.axis_captions);
        tagNames = resources.getStringArray(R.array.long_labels);
        keyLabels = resources.getStringArray(R.array.key_labels);
        keyCodes = resources.getStringArray(R.array.category_units);
        shortLabels = resources.getStringArray(R.array.short_labels);
        colors = resources.getIntArray(R.array.colors);
        KeypadController.dualPane = false;
        KeypadController.axesLinked = false;
        KeypadController.profileEdited = false;
        KeypadController.compactHeight = false;
        KeypadController.stackedLayout = false;

        titleView = new IdLayoutView(ctx);

        titleView.setTypeface(Typeface.SANS_SERIF);
        titleView.setText(titles[0]);

        titleView.setTextSize(2, 17);
        titleView.setBackgroundColor(colors[98]);
        titleView.setTextColor(colors[1]);
        titleView.setLayoutParams(titleView.layoutParams = new ConstraintLayout.LayoutParams(-1, -2));
        titleView.setPadding(20, 20, 20, 20);

        float densityDpi = resources.getDisplayMetrics().densityDpi;
        density = densityDpi / 160;
        buttonSize = (int) ((42.0f * density) + 0.5f);
        margin = (int) ((5.0f * density) + 0.5f);
        buttonsWidth = (int) ((panelCount * 55.0f * density) + 0.5f);
        textWidthThreshold = buttonsWidth + 20 + ((int) ((0.6f * density * 20.0f * hints[92].length()) + 0.5f));
        landscapeMinHeight = (buttonSize * 8) + (2 * margin) + ((int) ((40.0f * density) + 0.5d)) + 120;
        portraitMinWidth = 20 * margin + 12 * buttonSize;
        int touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        for (int monthIdx = 0; monthIdx < 2; monthIdx++) {
            ChartView monthView = new ChartView(ctx, this, monthIdx, monthIdx);
            panels[monthIdx] = monthView;
            panels[monthIdx].setContentDescription(hints[93 + monthIdx]);

            panels[monthIdx].transform = new ConstraintLayout.LayoutParams(0, 0);

            panels[monthIdx].setLayoutParams(panels[monthIdx].transform);

            IdLayoutButton downButton = new IdLayoutButton(ctx);
            panels[monthIdx].leftButton = downButton;
            downButton.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            panels[monthIdx].leftButton.layoutParams.setMargins(margin, margin, margin, 0);

            panels[monthIdx].leftButton.layoutParams.leftToLeft = panels[monthIdx].viewId;
            panels[monthIdx].leftButton.layoutParams.topToTop = panels[monthIdx].viewId;
            panels[monthIdx].leftButton.setLayoutParams(panels[monthIdx].leftButton.layoutParams);

            panels[monthIdx].leftButton.setMinWidth(buttonSize);
            panels[monthIdx].leftButton.setMinimumWidth(buttonSize);
            panels[monthIdx].leftButton.setMinHeight(buttonSize);
            panels[monthIdx].leftButton.setMinimumHeight(buttonSize);
            panels[monthIdx].leftButton.setBackgroundResource(R.drawable.ic_left_first);
            panels[monthIdx].leftButton.setVisibility(View.VISIBLE);
            panels[monthIdx].leftButton.setContentDescription(hints[67]);
            panels[monthIdx].leftButton.setOnClickListener(new ButtonClickListener(panels[monthIdx], 3));

            IdLayoutButton upButton = new IdLayoutButton(ctx);
            panels[monthIdx].rightButton = upButton;
            upButton.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            panels[monthIdx].rightButton.layoutParams.setMargins(margin, margin, margin, 0);
            panels[monthIdx].rightButton.layoutParams.leftToRight = panels[monthIdx].leftButton.getId();
            panels[monthIdx].rightButton.layoutParams.topToTop = panels[monthIdx].viewId;
            panels[monthIdx].rightButton.setLayoutParams(panels[monthIdx].rightButton.layoutParams);

            panels[monthIdx].rightButton.setMinWidth(buttonSize);
            panels[monthIdx].rightButton.setMinimumWidth(buttonSize);
            panels[monthIdx].rightButton.setMinHeight(buttonSize);
            panels[monthIdx].rightButton.setMinimumHeight(buttonSize);
            panels[monthIdx].rightButton.setBackgroundResource(R.drawable.ic_right);
            panels[monthIdx].rightButton.setContentDescription(hints[68]);
            panels[monthIdx].rightButton.setOnClickListener(new ButtonClickListener(panels[monthIdx], 4));

            IdLayoutPanel progress = new IdLayoutPanel(ctx);

            progress.layoutParams = new ConstraintLayout.LayoutParams(0, -2);

            progress.layoutParams.leftToRight = panels[monthIdx].rightButton.getId();
            progress.layoutParams.topToTop = panels[monthIdx].viewId;
            progress.setLayoutParams(progress.layoutParams);
            progress.setValueFrom((float) panels[monthIdx].minValue);
            progress.setValueTo((float) panels[monthIdx].maxValue);
            progress.setValue(panels[monthIdx].valueToProgress(panels[monthIdx].timeSpan));
            progress.setThumbTintList(ColorStateList.valueOf(colors[99]));
            progress.setTrackActiveTintList(ColorStateList.valueOf(colors[127]));
            progress.setTrackInactiveTintList(ColorStateList.valueOf(colors[128]));
            progress.setLabelBehavior(2);
            progress.setContentDescription(hints[69]);
            final SliderChangeListener listener = new SliderChangeListener(panels[monthIdx], progress);
            progress.addOnSliderTouchListener(listener);

            panels[monthIdx].progressSlider = progress;

            IdLayoutButton playButton1 = new IdLayoutButton(ctx);
            panels[monthIdx].playButton = playButton1;
            playButton1.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            panels[monthIdx].playButton.layoutParams.setMargins(0, margin, margin, 0);
            panels[monthIdx].playButton.layoutParams.rightToRight = panels[monthIdx].viewId;
            panels[monthIdx].progressSlider.layoutParams.rightToLeft = panels[monthIdx].playButton.getId();
            panels[monthIdx].playButton.layoutParams.topToTop = panels[monthIdx].viewId;
            panels[monthIdx].playButton.setLayoutParams(panels[monthIdx].playButton.layoutParams);

            panels[monthIdx].playButton.setMinWidth(buttonSize);
            panels[monthIdx].playButton.setMinimumWidth(buttonSize);
            panels[monthIdx].playButton.setMinHeight(buttonSize);
            panels[monthIdx].playButton.setMinimumHeight(buttonSize);
            panels[monthIdx].playButton.setBackgroundResource(R.drawable.ic_link);
            panels[monthIdx].playButton.setContentDescription(hints[70]);
            panels[monthIdx].playButton.setOnClickListener(new ButtonClickListener(panels[monthIdx], 5));

            IdLayoutButton resetButton = new IdLayoutButton(ctx);

            panels[monthIdx].resetButton = resetButton;
            resetButton.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            panels[monthIdx].resetButton.layoutParams.setMargins(0, margin, margin, 0);
            panels[monthIdx].resetButton.layoutParams.rightToRight = panels[monthIdx].viewId;
            panels[monthIdx].resetButton.layoutParams.topToTop = panels[monthIdx].viewId;

            panels[monthIdx].resetButton.setLayoutParams(panels[monthIdx].resetButton.layoutParams);

            panels[monthIdx].resetButton.setMinWidth(buttonSize);
            panels[monthIdx].resetButton.setMinimumWidth(buttonSize);
            panels[monthIdx].resetButton.setMinHeight(buttonSize);
            panels[monthIdx].resetButton.setMinimumHeight(buttonSize);
            panels[monthIdx].resetButton.setBackgroundResource(R.drawable.ggdr_btm_d1);

            panels[monthIdx].resetButton.setVisibility(View.INVISIBLE);

            panels[monthIdx].resetButton.setContentDescription(hints[72]);
            panels[monthIdx].resetButton.setOnClickListener(new ButtonClickListener(panels[monthIdx], 6));

            IdLayoutButton zoomOutButton = new IdLayoutButton(ctx);
            panels[monthIdx].zoomButton = zoomOutButton;
            zoomOutButton.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            panels[monthIdx].zoomButton.layoutParams.setMargins(0, 10, margin, (int) (20.0f * density));
            panels[monthIdx].zoomButton.layoutParams.rightToRight = panels[monthIdx].viewId;
            panels[monthIdx].zoomButton.layoutParams.bottomToBottom = panels[monthIdx].viewId;
            panels[monthIdx].zoomButton.setLayoutParams(panels[monthIdx].zoomButton.layoutParams);

            panels[monthIdx].zoomButton.setMinWidth(buttonSize);
            panels[monthIdx].zoomButton.setMinimumWidth(buttonSize);
            panels[monthIdx].zoomButton.setMinHeight(buttonSize);
            panels[monthIdx].zoomButton.setMinimumHeight(buttonSize);
            panels[monthIdx].zoomButton.setPadding(0, 0, 0, 0);
            panels[monthIdx].zoomButton.setText("-");
            panels[monthIdx].zoomButton.setBackgroundResource(R.drawable.btn_zoom);
            panels[monthIdx].zoomButton.setTextSize(1, 30.0f);
            panels[monthIdx].zoomButton.setContentDescription(hints[76]);
            panels[monthIdx].zoomButton.setOnClickListener(new ButtonClickListener(panels[monthIdx], 0));

            IdLayoutButton zoomInButton = new IdLayoutButton(ctx);
            panels[monthIdx].zoomInButton = zoomInButton;
            zoomInButton.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            panels[monthIdx].zoomInButton.layoutParams.setMargins(0, 10, margin, 10);
            panels[monthIdx].zoomInButton.layoutParams.rightToRight = panels[monthIdx].viewId;
            panels[monthIdx].zoomInButton.layoutParams.bottomToTop = panels[monthIdx].zoomButton.getId();
            panels[monthIdx].zoomInButton.setLayoutParams(panels[monthIdx].zoomInButton.layoutParams);

            panels[monthIdx].zoomInButton.setMinWidth(buttonSize);
            panels[monthIdx].zoomInButton.setMinimumWidth(buttonSize);
            panels[monthIdx].zoomInButton.setMinHeight(buttonSize);
            panels[monthIdx].zoomInButton.setMinimumHeight(buttonSize);
            panels[monthIdx].zoomInButton.setPadding(0, 0, 0, 0);
            panels[monthIdx].zoomInButton.setText("+");
            panels[monthIdx].zoomInButton.setBackgroundResource(R.drawable.btn_zoom);
            panels[monthIdx].zoomInButton.setTextSize(1, 30.0f);
            panels[monthIdx].zoomInButton.setContentDescription(hints[75]);
            panels[monthIdx].zoomInButton.setOnClickListener(new ButtonClickListener(panels[monthIdx], 1));

            IdLayoutButton zoomOutButton1 = new IdLayoutButton(ctx);
            panels[monthIdx].zoomOutButton = zoomOutButton1;
            zoomOutButton1.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            panels[monthIdx].zoomOutButton.layoutParams.setMargins(0, 10, margin, 10);
            panels[monthIdx].zoomOutButton.layoutParams.rightToRight = panels[monthIdx].viewId;
            panels[monthIdx].zoomOutButton.layoutParams.bottomToTop = panels[monthIdx].zoomInButton.getId();
            panels[monthIdx].zoomButton.layoutParams.verticalChainStyle = 2;
            panels[monthIdx].zoomOutButton.setLayoutParams(panels[monthIdx].zoomOutButton.layoutParams);

            panels[monthIdx].zoomOutButton.setMinWidth(buttonSize);
            panels[monthIdx].zoomOutButton.setMinimumWidth(buttonSize);
            panels[monthIdx].zoomOutButton.setMinHeight(buttonSize);
            panels[monthIdx].zoomOutButton.setMinimumHeight(buttonSize);
            panels[monthIdx].zoomOutButton.setBackgroundResource(R.drawable.ic_reset_view);
            panels[monthIdx].zoomOutButton.setContentDescription(hints[74]);
            panels[monthIdx].zoomOutButton.setOnClickListener(new ButtonClickListener(panels[monthIdx], 2));

            final ZoomScaleListener zoomListener = new ZoomScaleListener(panels[monthIdx]);
            final ScaleGestureDetector zoomDetector = new ScaleGestureDetector(ctx, zoomListener);
            panels[monthIdx].setOnTouchListener(new ScaleTouchListener(zoomDetector, panels[monthIdx]));
        }
        keySize = (int) ((55.0f * density) + 0.5f);
        displayView = new ColorIdView(ctx, colors[97]);

        displayView.layoutParams = new ConstraintLayout.LayoutParams(-1, keySize);
        displayView.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        displayView.layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        displayView.layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        displayView.setLayoutParams(displayView.layoutParams);

        primaryLabel = new IdLayoutView(ctx);

        primaryLabel.layoutParams = new ConstraintLayout.LayoutParams(-2, 0);
        primaryLabel.layoutParams.setMargins(10, 0, 10, 0);
        primaryLabel.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        primaryLabel.layoutParams.bottomToBottom = displayView.viewId;
        primaryLabel.layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;

        primaryLabel.setLayoutParams(primaryLabel.layoutParams);
        primaryLabel.setGravity(16);
        primaryLabel.setTextSize(2, 20.0f);
        primaryLabel.setTextColor(colors[0]);

        secondaryLabel = new IdLayoutView(ctx);

        secondaryLabel.layoutParams = new ConstraintLayout.LayoutParams(-2, 0);
        secondaryLabel.layoutParams.setMargins(10, 0, 10, 0);
        secondaryLabel.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        secondaryLabel.layoutParams.bottomToBottom = displayView.viewId;
        secondaryLabel.layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;

        secondaryLabel.setGravity(16);
        secondaryLabel.setTextSize(2, 20.0f);
        secondaryLabel.setTextColor(colors[0]);
        secondaryLabel.setLayoutParams(secondaryLabel.layoutParams);
        secondaryLabel.setVisibility(View.INVISIBLE);

        clearButton = new IdLayoutTab(ctx);

        clearButton.setBackgroundDrawable(resources.getDrawable(R.drawable.key_close));
        clearButton.setContentDescription(hints[107]);

        clearButton.layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
        clearButton.layoutParams.setMargins(0, 0, 0, 0);
        clearButton.layoutParams.bottomToBottom = displayView.viewId;

        clearButton.layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        clearButton.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clearButton.setLayoutParams(clearButton.layoutParams);

        clearButton.setMinHeight(keySize);
        clearButton.setMinWidth(keySize);
        clearButton.setMinimumHeight(keySize);
        clearButton.setMinimumWidth(keySize);
        clearButton.setPadding(0, 0, 0, 0);
        clearButton.setVisibility(View.INVISIBLE);

        clearButton.setOnClickListener(new ModeClickListener(0));

        // One key and one hidden slider per category, chained along the display view
        for (int keyIdx = 0; keyIdx < panelCount; keyIdx++) {
            int category = ResourceTables.panelIndices[keyIdx];
            IdLayoutTab key = new IdLayoutTab(ctx);
            digitButtons[keyIdx] = key;
            digitButtons[keyIdx].count = keyIdx;
            digitButtons[keyIdx].layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
            digitButtons[keyIdx].layoutParams.setMargins(0, 0, 0, 0);
            digitButtons[keyIdx].layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            if (keyIdx > 0) {
                digitButtons[keyIdx].layoutParams.leftToRight = digitButtons[keyIdx - 1].viewId;
                digitButtons[keyIdx - 1].layoutParams.rightToLeft = digitButtons[keyIdx].viewId;
            } else {
                digitButtons[keyIdx].layoutParams.leftToRight = primaryLabel.viewId;
            }
            key.setLayoutParams(digitButtons[keyIdx].layoutParams);
            key.setPadding(0, 0, 0, 0);
            key.setMinHeight(keySize);
            key.setMinWidth(keySize);
            key.setMinimumHeight(keySize);
            key.setMinimumWidth(keySize);
            key.setText(keyLabels[keyIdx]);

            key.setTextColor(colors[0]);
            key.setTextSize(2, 18.0f);
            key.setBackgroundDrawable(resources.getDrawable(ResourceTables.iconResIds[keyIdx]));
            key.setContentDescription(hints[86 + keyIdx]);
            key.setOnClickListener(this::onKeyClick);

            IdLayoutPanel slider = new IdLayoutPanel(ctx);

            sliders[keyIdx] = slider;
            slider.layoutParams = new ConstraintLayout.LayoutParams(0, -2);
            slider.layoutParams.leftToRight = secondaryLabel.viewId;
            slider.layoutParams.rightToLeft = clearButton.viewId;
            slider.layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            slider.layoutParams.bottomToBottom = displayView.viewId;
            slider.layoutParams.setMargins(0, 0, 0, 0);
            slider.rowCount = keyIdx;
            slider.columnCount = category;
            slider.setLayoutParams(slider.layoutParams);
            slider.setVisibility(View.INVISIBLE);
            setRangeForIndex(slider);

            slider.setLabelBehavior(2);
            slider.setContentDescription(hints[86 + keyIdx]);

            int[][] states = new int[][]{new int[0]};
            int[] colors2 = new int[]{colors[ResourceTables.stageIds[keyIdx]]};
            slider.setTrackActiveTintList(new ColorStateList(states, colors2));

            final SliderCommitListener listener2 = new SliderCommitListener();
            slider.addOnSliderTouchListener(listener2);
            final ActivityHolder touchListener = new ActivityHolder(this);
            slider.addOnChangeListener(touchListener);
        }

        primaryLabel.layoutParams.rightToLeft = digitButtons[0].viewId;

        for (int panelIdx = 0; panelIdx < 3; panelIdx++) {
            sideViews[panelIdx] = new PieChartView(ctx, state, panelIdx);
        }
        Simulation2.storeSnapshot(0, 128, 0);
    }

    public static void setRangeForIndex(IdLayoutPanel slider) {
        int keyColumn = slider.columnCount;
        CurveCoefficients[] values = Simulation.curves;
        double[] portDurations = ShipRegistry.portDurations;
        float min = (float) (keyColumn == 15 ?
                portDurations[0] + portDurations[2] + portDurations[3] : portDurations[keyColumn]);
        double[] portDefaults = ShipRegistry.portDefaults;
        float max = (float) (keyColumn == 15 ?
                portDefaults[0] + portDefaults[2] + portDefaults[3] : portDefaults[keyColumn]);
        float value = (float) Simulation.getCategoryTotal(keyColumn);
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        slider.setValueFrom(min);
        slider.setValueTo(max);
        slider.setValue(value);
    }

    public static void applyLayout(View fragmentView) {
        DisplayMetrics metrics = fragmentView.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Account for the action bar height
        TypedValue tv = new TypedValue();
        if (fragmentView.getContext().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight =
                    TypedValue.complexToDimensionPixelSize(tv.data, metrics);
            screenHeight -= actionBarHeight;
        }
        landscape = screenHeight > screenWidth;
        float pcLabelSize = (float) Math.ceil((density * 3842.0f) / ((float) screenWidth));
        compactHeight = 2.9f * pcLabelSize * 17.0f * density > ((float) screenHeight) - (90.0f * density);
        if (landscape) {
            stackedLayout = (screenHeight - 90) - keySize < landscapeMinHeight;
        } else {
            stackedLayout = screenWidth - 130 < portraitMinWidth;
        }

        if (stackedLayout) {
            for (int i = 0; i < 2; i++) {
                panels[i].zoomButton.layoutParams.setMargins(0, 10, margin, 10);
            }
        }
        titleView.setLineSpacing(!compactHeight && !stackedLayout && screenWidth >= textWidthThreshold ?
                density * 2.0f : 0.0f, 1.0f);

        BackPressHandler backPressHandler = new BackPressHandler();
        androidx.activity.ComponentActivity activity = host.requireActivity();
        LifecycleOwner viewLifecycleOwner = host.getViewLifecycleOwner();
        activity.getOnBackPressedDispatcher().addCallback(viewLifecycleOwner, backPressHandler);

        // Size the hint text to the width left beside the keys
        if (primaryLabel != null) {
            if (screenWidth >= textWidthThreshold) {
                primaryLabel.setTextSize(2, 20.0f);
                primaryLabel.setText(hints[92]);
            } else if (screenWidth >= buttonsWidth + ((keySize * 99) / 100)) {
                float baseWidth = (screenWidth - buttonsWidth) - 20;
                float maxWidth = textWidthThreshold - 20;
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

        for (int i = 0; i < 2; i++) {
            panels[i].updateButtons();
        }
        updateToggleIcon();
        updateSecondaryVisibility();

        ConstraintLayout rootLayout1 = fragmentView.findViewById(R.id.keypad_activity);

        if (rootLayout1 != null) {
            rootLayout1.removeAllViews();
            reparentView(rootLayout1, displayView);
            reparentView(rootLayout1, primaryLabel);
            reparentView(rootLayout1, secondaryLabel);
            for (int keyIdx = 0; keyIdx < panelCount; keyIdx++) {
                reparentView(rootLayout1, digitButtons[keyIdx]);
                reparentView(rootLayout1, sliders[keyIdx]);
            }
            reparentView(rootLayout1, clearButton);
            if (dualPane) {
                if (landscape) {
                    int parentId = rootLayout1.getId();

                    resetConstraints(panels[0].transform); // remove settings from prior layout

                    panels[0].transform.leftToLeft = parentId;
                    panels[0].transform.rightToRight = parentId;
                    panels[0].transform.width = -1;
                    panels[0].transform.topToBottom = displayView.viewId;
                    panels[0].transform.height = 0;

                    ChartView secondChartPanel;

                    if (stackedLayout) {
                        panels[0].zoomButton.layoutParams.setMargins(0, 10, margin, 10);
                        panels[0].transform.bottomToTop = panels[1].viewId;
                        resetConstraints(panels[1].transform);
                        panels[1].zoomButton.layoutParams.setMargins(0, 10, margin, 10);

                        panels[1].transform.leftToLeft = parentId;
                        panels[1].transform.rightToRight = parentId;

                        panels[1].resetButton.layoutParams.rightToRight = parentId;
                        panels[1].transform.width = -1;
                        panels[1].transform.topToBottom = panels[0].viewId;
                        panels[1].transform.bottomToBottom = parentId;

                        panels[1].transform.height = 0;
                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout1, panels[0]);
                    } else {
                        panels[0].transform.bottomToTop = sideViews[0].viewId;
                        for (int side = 0; side < 3; side++) {
                            final ConstraintLayout.LayoutParams tm = sideViews[side].layoutParams;
                            resetConstraints(tm);
                            if (side == 0) {
                                tm.leftToLeft = parentId;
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

                        resetConstraints(panels[1].transform);

                        panels[1].transform.leftToLeft = parentId;
                        panels[1].transform.rightToRight = parentId;

                        panels[1].resetButton.layoutParams.rightToRight = parentId;
                        panels[1].transform.width = -1;
                        panels[1].transform.topToBottom = sideViews[0].viewId;
                        panels[1].transform.bottomToBottom = parentId;

                        panels[1].transform.height = 0;

                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout1, panels[0]);
                        for (int side = 0; side < 3; side++) {
                            reparentView(rootLayout1, sideViews[side]);
                        }
                    }
                    addPanelViews(rootLayout1, secondChartPanel);
                } else {
                    int parentId = rootLayout1.getId();

                    resetConstraints(panels[0].transform);

                    panels[0].transform.leftToLeft = parentId;
                    panels[0].transform.width = 0;
                    panels[0].transform.bottomToBottom = parentId;
                    panels[0].transform.topToBottom = displayView.viewId;

                    panels[0].transform.height = 0;

                    ChartView secondChartPanel;
                    if (stackedLayout) {
                        panels[0].transform.rightToLeft = panels[1].viewId;
                        resetConstraints(panels[1].transform);

                        panels[1].transform.leftToRight = panels[0].viewId;
                        panels[1].transform.rightToRight = parentId;

                        panels[1].leftButton.layoutParams.leftToLeft = panels[1].viewId;
                        panels[1].resetButton.layoutParams.rightToRight = parentId;

                        panels[1].transform.width = 0;
                        panels[1].transform.bottomToBottom = parentId;
                        panels[1].transform.topToBottom = displayView.viewId;

                        panels[1].transform.height = 0;
                        panels[1].playButton.layoutParams.rightToRight = parentId;

                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout1, panels[0]);
                    } else {
                        panels[0].transform.rightToLeft = sideViews[0].viewId;
                        for (int side = 0; side < 3; side++) {
                            final ConstraintLayout.LayoutParams tm = sideViews[side].layoutParams;
                            resetConstraints(tm);
                            if (side == 0) {
                                tm.topToBottom = displayView.viewId;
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

                        resetConstraints(panels[1].transform);

                        panels[1].transform.leftToRight = sideViews[0].viewId;
                        panels[1].transform.rightToRight = parentId;

                        panels[1].leftButton.layoutParams.leftToLeft = panels[1].viewId;
                        panels[1].playButton.layoutParams.rightToRight = parentId;
                        panels[1].resetButton.layoutParams.rightToRight = parentId;

                        panels[1].transform.width = 0;
                        panels[1].transform.bottomToBottom = parentId;
                        panels[1].transform.topToBottom = displayView.viewId;

                        panels[1].transform.height = 0;
                        secondChartPanel = panels[1];
                        addPanelViews(rootLayout1, panels[0]);
                        for (int side = 0; side < 3; side++) {
                            reparentView(rootLayout1, sideViews[side]);
                        }
                    }
                    addPanelViews(rootLayout1, secondChartPanel);
                }
            } else if (landscape) {
                int parentId = rootLayout1.getId();

                ConstraintLayout.LayoutParams tm2 = titleView.layoutParams;
                tm2.leftToLeft = parentId;
                tm2.rightToRight = parentId;
                tm2.topToBottom = displayView.viewId;
                tm2.bottomToTop = sideViews[0].viewId;
                tm2.verticalChainStyle = 0;
                tm2.verticalWeight = 1.0f;

                for (int side = 0; side < 3; side++) {
                    ConstraintLayout.LayoutParams tm = sideViews[side].layoutParams;
                    resetConstraints(tm);
                    if (side == 0) {
                        tm.leftToLeft = parentId;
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

                resetConstraints(panels[0].transform); // remove settings from prior layout
                panels[0].transform.leftToLeft = parentId;
                panels[0].transform.rightToRight = parentId;
                panels[0].transform.topToBottom = sideViews[0].viewId;
                panels[0].transform.bottomToBottom = parentId;
                panels[0].transform.width = -1;
                panels[0].transform.height = 0;

                reparentView(rootLayout1, titleView);
                for (int side = 0; side < 3; side++) {
                    reparentView(rootLayout1, sideViews[side]);
                }
                addPanelViews(rootLayout1, panels[0]);
            } else {
                int parentId = rootLayout1.getId();

                for (int side = 0; side < 3; side++) {
                    ConstraintLayout.LayoutParams tm = sideViews[side].layoutParams;
                    resetConstraints(tm);
                    if (side == 0) {
                        tm.topToBottom = displayView.viewId;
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

                resetConstraints(panels[0].transform); // remove settings from prior layout

                panels[0].transform.leftToRight = sideViews[0].viewId;
                panels[0].transform.rightToRight = parentId;
                panels[0].transform.width = 0;
                panels[0].transform.bottomToBottom = parentId;
                panels[0].transform.topToBottom = displayView.viewId;
                panels[0].transform.height = 0;

                for (int side = 0; side < 3; side++) {
                    reparentView(rootLayout1, sideViews[side]);
                }
                addPanelViews(rootLayout1, panels[0]);
            }
        }
    }

    public static void showDefaultState() {
        for (int keyColumn = 0; keyColumn < panelCount; keyColumn++) {
            sliders[keyColumn].setVisibility(View.INVISIBLE);
            digitButtons[keyColumn].setVisibility(View.VISIBLE);
        }
        secondaryLabel.setVisibility(View.INVISIBLE);
        primaryLabel.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.INVISIBLE);
        for (int panelId = 0; panelId < 2; panelId++) {
            panels[panelId].progressSlider.setEnabled(true);
        }
        mode = 0;
    }

    // Key click: open the key's category for editing (reverse of showDefaultState)
    @Override
    public final void onKeyClick(View key) {
        if (mode != 0) {
            return;
        }
        int keyIdx = ((IdLayoutTab) key).count;
        mode = 3;
        for (int keyColumn = 0; keyColumn < panelCount; keyColumn++) {
            digitButtons[keyColumn].setVisibility(View.INVISIBLE);
        }
        setRangeForIndex(sliders[keyIdx]);
        onSliderChange(sliders[keyIdx], sliders[keyIdx].getValue());
        sliders[keyIdx].setVisibility(View.VISIBLE);
        primaryLabel.setVisibility(View.INVISIBLE);
        secondaryLabel.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        for (int panelId = 0; panelId < 2; panelId++) {
            panels[panelId].progressSlider.setEnabled(false);
        }
    }

    // Slider value change: show the category and its value with unit
    @Override
    public final void onSliderChange(Slider slider, float value) {
        int keyIdx = ((IdLayoutPanel) slider).rowCount;
        secondaryLabel.setText(String.format(defaultLocale, "%s: %.0f %s", functionNames[keyIdx], value, keyCodes[keyIdx]));
    }

    public static void updateSecondaryVisibility() {
        int current;
        for (int id = 0; id < 2; id++) {
            int[] modeCategories = ModeTables.modeCategories;
            current = modeCategories[panels[id].modeIndex];
            View available = panels[id].playButton;
            int categories = current != 3 && current != 2 && current != 0 && dualPane
                && modeCategories[panels[panels[id].modeInverse].modeIndex] == 1 ? View.VISIBLE : View.INVISIBLE;
            available.setVisibility(categories);
        }
    }

    public static void updateToggleIcon() {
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
            panels[toggleId].playButton.setBackgroundResource(toggleDrawable);
            panels[toggleId].playButton.setContentDescription(hints[toggleDesc]);
        }
    }

    public static void addPanelViews(ConstraintLayout constraintContent, ChartView panel) {
        reparentView(constraintContent, panel);
        reparentView(constraintContent, panel.leftButton);
        reparentView(constraintContent, panel.rightButton);
        reparentView(constraintContent, panel.progressSlider);
        reparentView(constraintContent, panel.playButton);
        reparentView(constraintContent, panel.resetButton);
        reparentView(constraintContent, panel.zoomOutButton);
        reparentView(constraintContent, panel.zoomInButton);
        reparentView(constraintContent, panel.zoomButton);
    }

    public static void reparentView(ConstraintLayout parentView, View targetView) {
        ViewGroup parentContainer = (ViewGroup) targetView.getParent();
        if (parentContainer != null) {
            parentContainer.removeView(targetView);
        }
        parentView.addView(targetView);
    }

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
