/*
 * Keeps the chart screen's undo/redo history, a pool of projected map line segments, and preset
 * parameter and curve tables, all as static state shared with KeypadController, Simulation and
 * ChartView. saveState copies the live panels, weights, rates and category totals into the next of
 * 100 ChartState slots through storeSnapshot, and restoreState copies a slot back. Both then call
 * refreshViews, which rebuilds or redraws whatever the change-flag bits name and updates the
 * toolbar icons. Constructing with a preset number fills one table, and the default preset must
 * run first because it creates the snapshot slots that saving writes into. Segments are laid out
 * in order, and each child measures its distance from the offset where its parent ends.
 */
package app.chart;

import params.ParamSet;
import android.view.MenuItem;
import android.view.View;

import org.zenvora.reperth.R;

/** History snapshots, map line segments and preset tables. */
public final class Simulation2 implements TableConstants {

    /** Snapshot history buffer. */
    public static final ChartState[] snapshots = new ChartState[100];

    /** Pool of map line segments. */
    public static final Segment[] segments = new Segment[81];
    /**
     * initSegments sets segmentTotal to the number of segments it built, which is 21 with the
     * calls below. nextSegment is the pool index that the next addSegment or
     * addInterpolatedSegment writes, so a segment's index equals nextSegment at the moment it was
     * added.
     */
    public static int segmentTotal, nextSegment;
    /**
     * Holds 28 parameter sets at indices 0 to 27, all created only by preset 2 of initPreset.
     */
    public static final ParamSet[] parameterSets = new ParamSet[28];

    /**
     * Holds 18 curve entries at indices 0 to 17, created only by preset 3 of initPreset.
     */
    public static final CurveCoefficients[] turbineCurves = new CurveCoefficients[18];
    /**
     * historyIndex is the snapshot slot holding the current state, and historyEnd is the last slot
     * that redo can reach. changeCount is reset to 0 on each save. The default preset resets all
     * three to 0. As updateMenuIcons tests, undo is available while historyIndex > 0 and redo
     * while historyIndex < historyEnd.
     */
    public static int historyIndex, historyEnd, changeCount;

    /**
     * Builds the segment pool as a side effect. The instance holds no state of its own, since
     * every field is static.
     */
    public Simulation2(boolean full) {
        this.initSegments(full);
    }

    /**
     * Runs one initPreset branch: 1 builds segments, 2 builds parameter sets, 3 builds turbine
     * curves and 4 does nothing. Any other number allocates the 100 snapshot slots and clears the
     * history counters.
     */
    public Simulation2(int preset) {
        this.initPreset(preset);
    }

    /** Save the current state into the next history slot. */
    public static void saveState(int changeFlags, int panelIndex) {
        // The history is full when slots 0 to 99 are all in use. Every slot then takes the
        // contents of the one after it, slot 0's state is lost, and historyIndex stays 99 so the
        // new snapshot overwrites slot 99. Fields are copied into the existing ChartState objects
        // rather than moving references, so no two slots end up sharing the same arrays.
        if (historyIndex >= 99) {
            /* shift snapshot history left by one slot, copying fields directly */
            for (int i = 1; i <= historyIndex; i++) {
                // The loop walks upward, so slot i is read as the source before the next pass
                // overwrites it.
                ChartState prev = snapshots[i - 1];
                ChartState cur = snapshots[i];
                prev.dualPane = cur.dualPane;
                prev.axesLinked = cur.axesLinked;
                prev.profileEdited = cur.profileEdited;
                prev.changeFlags = cur.changeFlags;
                prev.panelIndex = cur.panelIndex;
                // The copy bounds are ResourceTables.keyCount here, 12 for rates and weights, and
                // ModeTables.modeKindCount for the per-kind range arrays. These bounds must match
                // the ones in storeSnapshot and restoreState.
                for (int j = 0; j < ResourceTables.keyCount; j++) { prev.categoryTotals[j] = cur.categoryTotals[j];}
                for (int j = 0; j < 12; j++) { prev.rates[j] = cur.rates[j];}
                for (int j = 0; j < 12; j++) { prev.weights[j] = cur.weights[j];}
                // j walks the two chart panels, each with its own view settings and per-kind
                // ranges.
                for (int j = 0; j < 2; j++) {
                    prev.modeIndices[j] = cur.modeIndices[j];
                    prev.zooms[j] = cur.zooms[j];
                    prev.centerXs[j] = cur.centerXs[j];
                    prev.centerYs[j] = cur.centerYs[j];
                    for (int k = 0; k < ModeTables.modeKindCount; k++) {
                        prev.baseMinValues[j][k] = cur.baseMinValues[j][k];
                        prev.rangeMax[j][k] = cur.rangeMax[j][k];
                        prev.rangeLimit[j][k] = cur.rangeLimit[j][k];
                    }
                    prev.windowStarts[j] = cur.windowStarts[j];
                    prev.windowEnds[j] = cur.windowEnds[j];
                }
            }
        } else {
            // When the history is not full, the index advances to the next free slot. Example: at
            // index 5 the snapshot lands in slot 6.
            historyIndex++;
        }
        // This truncates redo, because slots after the new current one are no longer reachable.
        // Example: after undoing from 8 to 5, saving moves to 6 and sets historyEnd to 6, so the
        // old slots 7 and 8 cannot be redone.
        historyEnd = historyIndex;
        changeCount = 0;

        /* save current chart state into snapshot slot */
        storeSnapshot(historyIndex, changeFlags, panelIndex);
        /* trigger redraws and recalculations */
        refreshViews(changeFlags, panelIndex);

        /* auto-start simulation if requested */
        int playMode = -1;
        // Bit 64 asks for play mode 2 and bit 16 asks for mode 1. Bit 16 is tested second, so it
        // wins when both are set and gives mode 1. With neither bit set, playMode stays -1 and no
        // thread starts.
        if ((changeFlags & 64) != 0) {
            playMode = 2;
        }
        if ((changeFlags & 16) != 0) {
            playMode = 1;
        }
        // Starting playback sets the controller mode to 2 and hands the phase to Simulation. It
        // shows the progress bar if one has been created, and it starts a new SimThread on every
        // call.
        if (playMode > 0) {
            KeypadController.mode = 2;
            Simulation.phase = playMode;
            if (KeypadController.progressBar != null) {
                KeypadController.progressBar.setVisibility(View.VISIBLE);
                KeypadController.progressBar.bringToFront();
            }
            SimThread master = new SimThread();
            master.start();
        }
    }

    /** Restore chart state from history snapshot. */
    public static void restoreState(int historyPos, int changeFlags, int panelIndex) {
        // Precondition: historyPos names a slot that was allocated and filled by storeSnapshot.
        // historyIndex and historyEnd are left untouched here, so the caller must move the current
        // position for undo or redo.
        ChartState slot = snapshots[historyPos];
        KeypadController.dualPane = slot.dualPane;
        KeypadController.axesLinked = slot.axesLinked;
        KeypadController.profileEdited = slot.profileEdited;

        /* restore per-panel configuration from snapshot slot */
        for (int i = 0; i < 2; i++) {
            // Mirrors the panel block of storeSnapshot field for field. A field added to one must
            // also be added to the other and to the shift loop in saveState.
            KeypadController.panels[i].modeIndex = slot.modeIndices[i];
            KeypadController.panels[i].zoom = slot.zooms[i];
            KeypadController.panels[i].centerX = slot.centerXs[i];
            KeypadController.panels[i].centerY = slot.centerYs[i];
            for (int j = 0; j < ModeTables.modeKindCount; j++) {
                KeypadController.panels[i].baseMinValues[j] = slot.baseMinValues[i][j];
                KeypadController.panels[i].rangeMax[j] = slot.rangeMax[i][j];
                KeypadController.panels[i].rangeLimit[j] = slot.rangeLimit[i][j];
            }
            KeypadController.panels[i].windowStart = slot.windowStarts[i];
            KeypadController.panels[i].windowEnd = slot.windowEnds[i];
        }
        // weights and rates share one 12-entry loop because both arrays are restored with the same
        // length.
        for (int i = 0; i < 12; i++) {
            KeypadController.weights[i] = slot.weights[i];
            Simulation.rates[i] = slot.rates[i];
        }
        // Category totals are reapplied only when bit 16 is set, and then only the total recorded
        // at panelIndex, which serves as an index into the key tables. panelIndex must therefore
        // be a valid key index in that case. Totals for other keys keep their live values in the
        // simulation.
        if ((changeFlags & 16) != 0) {
            Simulation.distributeAllocation(KeypadController.simulation, ResourceTables.keyCategories[panelIndex], slot.categoryTotals[panelIndex]);
        }

        // The flags and panel index used here come from the arguments, not from the changeFlags
        // and panelIndex stored in the slot.
        refreshViews(changeFlags, panelIndex);

        /* auto-start simulation if requested */
        int playMode = -1;
        // Uses the same auto-start rule as saveState: bit 16 gives phase 1 and wins over bit 64,
        // which gives phase 2.
        if ((changeFlags & 64) != 0) {
            playMode = 2;
        }
        if ((changeFlags & 16) != 0) {
            playMode = 1;
        }
        if (playMode > 0) {
            KeypadController.mode = 2;
            Simulation.phase = playMode;
            if (KeypadController.progressBar != null) {
                KeypadController.progressBar.setVisibility(View.VISIBLE);
                KeypadController.progressBar.bringToFront();
            }
            SimThread master = new SimThread();
            master.start();
        }
    }

    /**
     * Copies the live controller, simulation and panel state into snapshots[slotIndex], so the
     * default preset must have created the slot first. Category totals are read through
     * Simulation.getCategoryTotal for every key category, so all keys are captured even though
     * restoreState reapplies only one.
     */
    public static void storeSnapshot(int slotIndex, int changeFlags, int panelIdx) {
        ChartState slot = snapshots[slotIndex];
        slot.dualPane = KeypadController.dualPane;
        slot.axesLinked = KeypadController.axesLinked;
        slot.profileEdited = KeypadController.profileEdited;
        // Records the flags and panel index of the change alongside the state.
        slot.changeFlags = changeFlags;
        slot.panelIndex = panelIdx;
        for (int i = 0; i < ResourceTables.keyCount; i++) {
            snapshots[slotIndex].categoryTotals[i] = Simulation.getCategoryTotal(ResourceTables.keyCategories[i]);
        }
        for (int i = 0; i < 12; i++) {
            snapshots[slotIndex].rates[i] = Simulation.rates[i];
        }
        for (int i = 0; i < 12; i++) {
            snapshots[slotIndex].weights[i] = KeypadController.weights[i];
        }
        for (int i = 0; i < 2; i++) {
            snapshots[slotIndex].modeIndices[i] = KeypadController.panels[i].modeIndex;
            snapshots[slotIndex].zooms[i] = KeypadController.panels[i].zoom;
            snapshots[slotIndex].centerXs[i] = KeypadController.panels[i].centerX;
            snapshots[slotIndex].centerYs[i] = KeypadController.panels[i].centerY;
            for (int j = 0; j < ModeTables.modeKindCount; j++) {
                snapshots[slotIndex].baseMinValues[i][j] = KeypadController.panels[i].baseMinValues[j];
                snapshots[slotIndex].rangeMax[i][j] = KeypadController.panels[i].rangeMax[j];
                snapshots[slotIndex].rangeLimit[i][j] = KeypadController.panels[i].rangeLimit[j];
            }
            snapshots[slotIndex].windowStarts[i] = KeypadController.panels[i].windowStart;
            snapshots[slotIndex].windowEnds[i] = KeypadController.panels[i].windowEnd;
        }
    }

    /**
     * Lays out the map network by giving every pool slot a fresh Segment, then appending segments
     * in a fixed order. A child must be added after its parent, because its start offset is read
     * from the parent's stored fields. For interpolated children, the start point is read from the
     * parent as well.
     */
    private void initSegments(boolean flag) {
        // Restarting at slot 0 makes a repeated build overwrite the same slots instead of running
        // past the 81-slot pool.
        nextSegment = 0;
        for (int i = 0; i < 81; i++) {
            segments[i] = new Segment();
        }
        // Parent -1 marks a root segment whose distance starts at 0.
        addSegment(115.87, 31.9, 115.27, 29.8, -1, 462);
        addSegment(115.87, 31.9, 118.28, 31.4, -1, 198);
        addSegment(115.87, 31.9, 116.17, 33.3, -1, 924);
        // Parent 0 is the first segment added above, so this segment's distance starts where
        // segment 0's ends.
        addSegment(115.27, 29.8, 115.76, 29.53, 0, 462);
        addSegment(115.76, 29.53, 114.7, 28.8, 3, 264);
        // This becomes index 5. Fraction 1.0 starts it at the end point of segment 3, and it
        // inherits that segment's end type and end index, which addSegment set to 3 and 0.
        addInterpolatedSegment(116.1, 29.2, 3, 1.0, 330);
        addSegment(114.7, 28.8, 114.17, 27.7, 4, 132);
        addSegment(116.17, 33.3, 117.88, 35, 2, 264);
        addSegment(116.17, 33.3, 118.28, 32.4, 2, 220);
        addSegment(118.28, 31.4, 121.45, 30.7, 1, 220);
        addSegment(118.28, 31.4, 118.28, 32.4, 1, 220);
        addInterpolatedSegment(120.13, 32.2, 10, 1.0, 132);
        addSegment(116.17, 33.3, 115.7, 33.3, 2, 264);
        addInterpolatedSegment(115.6, 33.57, 12, 1.0, 198);
        addInterpolatedSegment(115.44, 33.62, 13, 1.0, 198);
        addSegment(116.17, 33.3, 116.04, 34.4, 2, 264);
        addInterpolatedSegment(115.42, 34.2, 15, 1.0, 132);
        addInterpolatedSegment(115.14, 34.3, 16, 1.0, 132);
        // Fraction 0.5 starts this segment at the midpoint of segment 7, with start type 1 and
        // start index 7.
        addInterpolatedSegment(119.3804, 34.3924, 7, 0.5, 132);
        addSegment(115.87, 31.9, 115.757, 33.216, -1, 132);
        // nextSegment - 1 is the segment added just above, at index 19, so this segment continues
        // that path. Its distance starts at the end of that segment.
        addSegment(115.757, 33.216, 115.7, 33.3, nextSegment - 1, 132);
        // The 21 calls above make segmentTotal 21, and the remaining 60 pool slots keep the fresh
        // Segments created at the start.
        segmentTotal = nextSegment;
    }

    /** Allocate the next Segment in the pool and initialize it between
     *  two lon/lat points. */
    public static void addSegment(double lon1, double lat1, double lon2, double lat2, int parent, double cat) {
        // projectX takes both longitude and latitude, while projectY takes only latitude, so the
        // two axes are projected from different inputs.
        double px = GeoProjection.projectX(lon1, lat1);
        double py = GeoProjection.projectY(lat1);
        double ex = GeoProjection.projectX(lon2, lat2);
        double ey = GeoProjection.projectY(lat2);

        double startDist = 0.0;
        double endDist;
        // A non-negative parent makes distances cumulative along the path. Any negative value is
        // normalised to -1, and the segment then starts at distance 0.
        if (parent >= 0) {
            startDist = segments[parent].endOffset;
        } else {
            parent = -1;
        }

        double dx = ex - px;
        double dy = ey - py;
        // endOffset is startOffset plus the straight-line length in projected units. Example: a
        // start offset of 10 and a projected step of 3 by 4 give an endOffset of 15.
        endDist = startDist + Math.sqrt(dx * dx + dy * dy);

        // Plain segments always get start type 3, start index 0, end type 3, end index 0, kind 0
        // and fraction 1.0. Only the coordinates, offsets and parent link vary.
        setSegment(segments[nextSegment], px, py, ex, ey,
                   startDist, endDist, 3, 0, 3, 0, 0, parent, 1.0);
        // Precondition: fewer than 81 segments have been added since the last reset, because
        // nextSegment indexes the pool directly. Callers read nextSegment before or after this
        // call to learn the new segment's index.
        nextSegment++;
    }

    /** Allocate the next Segment in the pool, running from the point at the given
     *  fraction along the parent segment to the given lon/lat point. */
    public static void addInterpolatedSegment(double lon1, double lat1, int parentIdx,
                                                double fraction, double cat) {
        // Only the end point is given as longitude and latitude, because the start point comes
        // from the parent. The parent must therefore already be stored at parentIdx.
        double px = GeoProjection.projectX(lon1, lat1);
        double py = GeoProjection.projectY(lat1);

        // Interpolate along the parent segment
        Segment parent = segments[parentIdx];
        // Interpolates linearly in projected space: fraction 0 gives the parent's start, 1 gives
        // its end and 0.5 gives its midpoint.
        double ix = parent.startX + (parent.endX - parent.startX) * fraction;
        double iy = parent.startY + (parent.endY - parent.startY) * fraction;
        // The start distance is interpolated the same way. Example: a parent running from offset
        // 10 to 30 at fraction 0.5 gives a start distance of 20.
        double startDist = parent.startOffset + (parent.endOffset - parent.startOffset) * fraction;
        double endDist = startDist + Math.sqrt((px - ix) * (px - ix) + (py - iy) * (py - iy));

        // Determine segment type
        int startType = 1;
        int startIndex = parentIdx;
        // The tests use exact equality. Only a fraction of exactly 0.0 or 1.0 inherits the
        // parent's start or end type and index. Any other fraction keeps start type 1, pointing at
        // the parent by index.
        if (fraction == 0.0) {
            startType = parent.startType;
            startIndex = parent.startIndex;
        } else if (fraction == 1.0) {
            startType = parent.endType;
            startIndex = parent.endIndex;
        }

        // The segment runs from the interpolated point to the given point, with end type 3, end
        // index 0 and kind 0. It keeps the parent index and the fraction with it.
        setSegment(segments[nextSegment], ix, iy, px, py,
                   startDist, endDist, startType, startIndex, 3, 0, 0, parentIdx, fraction);
        nextSegment++;
    }

    /** Populate the fields of a pooled Segment. */
    public static void setSegment(Segment s, double sx, double sy, double ex, double ey,
                                    double startDist, double endDist, int startType, int startIndex,
                                    int endType, int endIndex, int kindC, int parentIdx, double fraction) {
        // Every listed field is overwritten, so a reused pooled Segment keeps no coordinates or
        // offsets from an earlier layout.
        s.startX = sx;
        s.startY = sy;
        s.endX = ex;
        s.endY = ey;
        s.startOffset = startDist;
        s.endOffset = endDist;
        s.startType = startType;
        s.startIndex = startIndex;
        s.endType = endType;
        s.endIndex = endIndex;
        s.kindC = kindC;
        s.parentIndex = parentIdx;
        s.fraction = fraction;
    }

    /** Update the toolbar menu item icons and descriptions. */
    public static void updateMenuIcons() {
        // Does nothing until the toolbar menu exists. Each item is looked up by id and skipped if
        // absent, and descriptions are set only on items that have an action view.
        if (KeypadController.menu != null) {
            MenuItem dualPaneItem = KeypadController.menu.findItem(R.id.action_dualpane);
            if (dualPaneItem != null) {
                View actionView = dualPaneItem.getActionView();
                // The dual-pane item shows one icon with hint 81 while dual pane is on, and
                // another icon with hint 80 while it is off.
                if (KeypadController.dualPane) {
                    dualPaneItem.setIcon(R.drawable.ggdr_18_1);
                    if (actionView != null) { actionView.setContentDescription(KeypadController.hints[81]); }
                } else {
                    dualPaneItem.setIcon(R.drawable.ggdr_1);
                    if (actionView != null) { actionView.setContentDescription(KeypadController.hints[80]); }
                }
            }
            MenuItem undoItem = KeypadController.menu.findItem(R.id.action_undo);
            if (undoItem != null) {
                View actionView = undoItem.getActionView();
                // Undo shows one icon with hint 82 at slot 0 or below, and another icon with hint
                // 83 once there is an earlier slot to return to.
                if (Simulation2.historyIndex <= 0) {
                    undoItem.setIcon(R.drawable.ggdr_x_21);
                    if (actionView != null) { actionView.setContentDescription(KeypadController.hints[82]); }
                } else {
                    undoItem.setIcon(R.drawable.ggdr_x_18);
                    if (actionView != null) { actionView.setContentDescription(KeypadController.hints[83]); }
                }
            }
            MenuItem redoItem = KeypadController.menu.findItem(R.id.action_redo);
            if (redoItem != null) {
                View actionView = redoItem.getActionView();
                // Redo shows one icon with hint 84 when the current slot is at or past historyEnd,
                // and another with hint 85 when later slots exist. Example: index 5 with end 8
                // takes the second branch.
                if (Simulation2.historyIndex >= Simulation2.historyEnd) {
                    redoItem.setIcon(R.drawable.ggdr_x_ort);
                    if (actionView != null) { actionView.setContentDescription(KeypadController.hints[84]); }
                } else {
                    redoItem.setIcon(R.drawable.ggdr_x_ort_re);
                    if (actionView != null) { actionView.setContentDescription(KeypadController.hints[85]); }
                }
            }
        }
    }

    /** Update toggle button appearance and tooltip based on enabled state. */
    public static void updateToggleButton(ChartView panel) {
        // The apply button's background and description follow profileEdited: hint 73 when the
        // profile is edited and hint 72 otherwise.
        if (KeypadController.profileEdited) {
            panel.applyButton.setBackgroundResource(R.drawable.ggdr_btm_d2);
            panel.applyButton.setContentDescription(KeypadController.hints[73]);
        } else {
            panel.applyButton.setBackgroundResource(R.drawable.ggdr_btm_d1);
            panel.applyButton.setContentDescription(KeypadController.hints[72]);
        }
    }

    /** Rebuild all views and recalculate data affected by the given state bitmask. */
    public static void refreshViews(int changeFlags, int panelIndex) {
        // 0x10: rebuild kind-0 panels, redraw category 2/3 panels for resource 11
        if ((changeFlags & 16) != 0) {
            // Each bit is handled independently in the fixed order 16, 32, 1, 2, 4, 8, 128, 256,
            // so one call may rebuild or redraw a panel more than once, and the menu icons are
            // refreshed at the end whatever the flags. Bit 16 rebuilds points for panels whose
            // mode kind is 0.
            for (int x = 0; x < 2; x++) {
                if (ModeTables.modeKinds[KeypadController.panels[x].modeIndex] == 0) {
                    KeypadController.panels[x].buildPoints(); KeypadController.panels[x].invalidate();
                }
            }
            // panelIndex may be negative, and the guard keeps it out of the key table. Panels
            // showing mode category 2 or 3 are redrawn, without a rebuild, only when the key at
            // panelIndex has category 11.
            if (panelIndex >= 0 && ResourceTables.keyCategories[panelIndex] == 11) {
                for (int x = 0; x < 2; x++) {
                    if (ModeTables.modeCategories[KeypadController.panels[x].modeIndex] == 3 || ModeTables.modeCategories[KeypadController.panels[x].modeIndex] == 2) {
                        KeypadController.panels[x].invalidate();
                    }
                }
            }
        }
        // 0x20: redraw side views and panels, sync slider of kind-6 panels
        if ((changeFlags & 32) != 0) {
            // Bit 32 redraws all three side views.
            for (int i = 0; i < 3; i++) KeypadController.sideViews[i].invalidate();
            for (int i = 0; i < 2; i++) {
                if (ModeTables.modeKinds[KeypadController.panels[i].modeIndex] == 6) {
                    // The slider position is the profile hour at the index that
                    // ChartView.findMaxIndex returns, clamped to 0 through 24. Example: -2 becomes
                    // 0 and 26 becomes 24.
                    float v = (float) Simulation.profileHours[ChartView.findMaxIndex()];
                    if (v < 0.0f) v = 0.0f; else if (v > 24.0f) v = 24.0f;
                    KeypadController.panels[i].progressSlider.setValue(v);
                }
                // The toggle button is refreshed for both panels, whatever their mode.
                updateToggleButton(KeypadController.panels[i]);
                KeypadController.panels[i].invalidate();
            }
        }
        // 0x01: rebuild points or range of one panel (panelIndex 2: both panels)
        if ((changeFlags & 1) != 0) {
            // panelIndex 2 means both panels. Otherwise it must be 0 or 1, since it indexes the
            // two-panel array directly. Category 0 rebuilds points, category 1 recalculates the
            // range, and any other category is only redrawn.
            if (panelIndex == 2) {
                for (int i = 0; i < 2; i++) {
                    int cat = ModeTables.modeCategories[KeypadController.panels[i].modeIndex];
                    if (cat == 0) {
                        KeypadController.panels[i].buildPoints();
                    } else if (cat == 1) {
                        KeypadController.panels[i].updateRange(1);
                    }
                    KeypadController.panels[i].invalidate();
                }
            } else {
                int cat = ModeTables.modeCategories[KeypadController.panels[panelIndex].modeIndex];
                if (cat == 0) {
                    KeypadController.panels[panelIndex].buildPoints();
                } else if (cat == 1) {
                    KeypadController.panels[panelIndex].updateRange(1);
                    // With axes linked, recalculating one panel's range also recalculates the
                    // panel named by its otherPanelIndex. That partner is redrawn only when it is
                    // itself in category 1. The both-panels branch above skips this step because
                    // it handles each panel in turn.
                    if (KeypadController.axesLinked) {
                        ChartView partner = KeypadController.panels[KeypadController.panels[panelIndex].otherPanelIndex];
                        partner.updateRange(1);
                        if (ModeTables.modeCategories[partner.modeIndex] == 1) partner.invalidate();
                    }
                }
                KeypadController.panels[panelIndex].invalidate();
            }
        }
        // 0x02: only recalculate range
        if ((changeFlags & 2) != 0) {
            // Bit 2 needs panelIndex 0 or 1, because the value 2 is not treated as both panels
            // here. It follows the same linked-axes rule as bit 1.
            KeypadController.panels[panelIndex].updateRange(1);
            if (KeypadController.axesLinked) {
                ChartView partner = KeypadController.panels[KeypadController.panels[panelIndex].otherPanelIndex];
                partner.updateRange(1);
                if (ModeTables.modeCategories[partner.modeIndex] == 1) partner.invalidate();
            }
            KeypadController.panels[panelIndex].invalidate();
        }
        // 0x04: mode changed — update title, points or range, buttons and description
        if ((changeFlags & 4) != 0) {
            // Bit 4 reads the panel's already-set mode index. The main title tracks panel 0 only,
            // using the short mode name when compactHeight is set and the full title otherwise.
            int modeIdx = KeypadController.panels[panelIndex].modeIndex;
            if (panelIndex == 0) {
                KeypadController.titleView.setText(KeypadController.compactHeight ? KeypadController.modeNames[modeIdx] : KeypadController.titles[modeIdx]);
            }
            int cat = ModeTables.modeCategories[modeIdx];
            if (cat == 0) {
                KeypadController.panels[panelIndex].buildPoints();
            } else if (cat == 1) {
                KeypadController.panels[panelIndex].updateRange(1);
            }
            // Updates the buttons, link-button visibility and panel description for the new mode.
            // The description is hint 93 plus the mode index, so mode 3 gives hint 96.
            KeypadController.panels[panelIndex].updateButtons();
            KeypadController.updateLinkButtonVisibility();
            KeypadController.panels[panelIndex].setContentDescription(KeypadController.hints[93 + modeIdx]);
            KeypadController.panels[panelIndex].invalidate();
        }
        // 0x08: recalculate range of the panel and update the toggle icon
        if ((changeFlags & 8) != 0) {
            // A negative panelIndex skips the range update, but the link icon is still refreshed.
            if (panelIndex >= 0) { KeypadController.panels[panelIndex].updateRange(1); KeypadController.panels[panelIndex].invalidate(); }
            KeypadController.updateLinkIcon();
        }
        // 0x80: re-apply the layout to the host's root view and redraw everything
        if ((changeFlags & 128) != 0) {
            // The host, its view and the root view may each be absent. The layout is applied and
            // relayout requested only when a root was found, while panels, link buttons and side
            // views are redrawn either way.
            androidx.fragment.app.Fragment host = KeypadController.host;
            View hostView = host != null ? host.getView() : null;
            View layoutRoot = hostView != null ? hostView.getRootView() : null;
            if (layoutRoot != null) KeypadController.applyLayout(layoutRoot);
            for (int i = 0; i < 2; i++) { KeypadController.panels[i].invalidate(); KeypadController.panels[i].linkButton.invalidate(); }
            for (int i = 0; i < 3; i++) KeypadController.sideViews[i].invalidate();
            if (layoutRoot != null) layoutRoot.requestLayout();
        }
        // 0x100: redraw side views, rebuild kind-0 panels, refresh kind-6 toggle buttons
        if ((changeFlags & 256) != 0) {
            for (int i = 0; i < 3; i++) KeypadController.sideViews[i].invalidate();
            for (int i = 0; i < 2; i++) {
                // Bit 256 selects by ModeTables.modeKinds, not modeCategories. Kind 0 rebuilds
                // points, kind 6 refreshes the toggle button, and every panel is redrawn.
                int cat = ModeTables.modeKinds[KeypadController.panels[i].modeIndex];
                if (cat == 0) {
                    KeypadController.panels[i].buildPoints();
                } else if (cat == 6) {
                    updateToggleButton(KeypadController.panels[i]);
                }
                KeypadController.panels[i].invalidate();
            }
        }
        // Menu icons
        updateMenuIcons();
    }

    /**
     * Each preset fills one table and leaves the others alone, so building several tables takes
     * one Simulation2 construction per preset.
     */
    private void initPreset(int presetIndex) {
        switch (presetIndex) {
            case 2: {
                ParamSet[] sets = parameterSets;
                ParamValue[] values;
                // Every set is constructed with 29, and only the leading entries are assigned
                // below. The sets differ in how many entries they assign: set 0 assigns one value
                // and set 25 assigns eighteen. Entries past the last assignment keep whatever
                // ParamSet(29) gives them.
                sets[0] = new ParamSet(29);
                // values aliases the set's own array, so assigning through it fills the set in
                // place.
                values = sets[0].values;
                values[0] = new ParamValue(0.0);

                sets[1] = new ParamSet(29);
                values = sets[1].values;
                values[0] = new ParamValue(5.0);
                values[1] = new ParamValue(2.0);
                values[2] = new ParamValue(0.76);
                values[3] = new ParamValue(0.0);
                values[4] = new ParamValue(626787.0);
                values[5] = new ParamValue(2.5);
                values[6] = new ParamValue(0.0);
                values[7] = new ParamValue(17.0);
                values[8] = new ParamValue(120.0);
                values[9] = new ParamValue(0.2);

                sets[2] = new ParamSet(29);
                values = sets[2].values;
                values[0] = new ParamValue(170.0);
                values[1] = new ParamValue(255000.0);
                values[2] = new ParamValue(3E06);
                values[3] = new ParamValue(106000.0);
                values[4] = new ParamValue(1E06);
                values[5] = new ParamValue(3.85);
                values[6] = new ParamValue(3.35);
                values[7] = new ParamValue(0.62);
                values[8] = new ParamValue(6.93);
                values[9] = new ParamValue(1500.0);
                values[10] = new ParamValue(9.5);
                values[11] = new ParamValue(8.0);
                values[12] = new ParamValue(2.0);
                values[13] = new ParamValue(7000.0);
                values[14] = new ParamValue(160000.0);
                values[15] = new ParamValue(40.0);

                sets[3] = new ParamSet(29);
                values = sets[3].values;
                values[0] = new ParamValue(1.7);
                values[1] = new ParamValue(0.0);
                values[2] = new ParamValue(1.7);
                values[3] = new ParamValue(3.4);
                values[4] = new ParamValue(2.3);
                values[5] = new ParamValue(12.5);
                values[6] = new ParamValue(10.0);
                values[7] = new ParamValue(5.2);
                values[8] = new ParamValue(0.265);
                values[9] = new ParamValue(1.0);
                values[10] = new ParamValue(350.0);
                values[11] = new ParamValue(0.04);
                values[12] = new ParamValue(3.0);
                values[13] = new ParamValue(1.45);

                sets[4] = new ParamSet(29);
                values = sets[4].values;
                values[0] = new ParamValue(25.0);
                values[1] = new ParamValue(65.0);
                values[2] = new ParamValue(25.0);
                values[3] = new ParamValue(40.0);
                values[4] = new ParamValue(35.0);
                values[5] = new ParamValue(103.0);
                values[6] = new ParamValue(50.0);
                values[7] = new ParamValue(183.0);
                values[8] = new ParamValue(2.0);
                values[9] = new ParamValue(100.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.5);
                values[12] = new ParamValue(45.0);
                values[13] = new ParamValue(20.0);

                sets[5] = new ParamSet(29);
                values = sets[5].values;
                values[0] = new ParamValue(0.0);
                values[1] = new ParamValue(4.0);
                values[2] = new ParamValue(0.0);
                values[3] = new ParamValue(0.0);
                values[4] = new ParamValue(10.0);
                values[5] = new ParamValue(0.0);
                values[6] = new ParamValue(0.0);
                values[7] = new ParamValue(183.0);
                values[8] = new ParamValue(3.1);
                values[9] = new ParamValue(100.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.5);
                values[12] = new ParamValue(2.5);
                values[13] = new ParamValue(1.5);
                values[14] = new ParamValue(2.7);
                values[15] = new ParamValue(5.45);

                sets[6] = new ParamSet(29);
                values = sets[6].values;
                values[0] = new ParamValue(30.0);
                values[1] = new ParamValue(30.0);
                values[2] = new ParamValue(30.0);
                values[3] = new ParamValue(30.0);
                values[4] = new ParamValue(25.0);
                values[5] = new ParamValue(20.0);
                values[6] = new ParamValue(20.0);
                values[7] = new ParamValue(20.0);
                values[8] = new ParamValue(15.0);
                values[9] = new ParamValue(15.0);
                values[10] = new ParamValue(20.0);
                values[11] = new ParamValue(14.0);
                values[12] = new ParamValue(30.0);
                values[13] = new ParamValue(30.0);

                sets[7] = new ParamSet(29);
                values = sets[7].values;
                values[0] = new ParamValue(0.0);
                values[1] = new ParamValue(0.0);
                values[2] = new ParamValue(0.0);
                values[3] = new ParamValue(0.0);
                values[4] = new ParamValue(0.0);
                values[5] = new ParamValue(0.0);
                values[6] = new ParamValue(0.0);
                values[7] = new ParamValue(0.0);
                values[8] = new ParamValue(0.0);
                values[9] = new ParamValue(0.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.0);
                values[12] = new ParamValue(0.0);
                values[13] = new ParamValue(0.0);

                sets[8] = new ParamSet(29);
                values = sets[8].values;
                values[0] = new ParamValue(0.0);
                values[1] = new ParamValue(0.0);
                values[2] = new ParamValue(0.0);
                values[3] = new ParamValue(0.0);
                values[4] = new ParamValue(0.0);
                values[5] = new ParamValue(0.0);
                values[6] = new ParamValue(0.0);
                values[7] = new ParamValue(0.0);
                values[8] = new ParamValue(0.0);
                values[9] = new ParamValue(0.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.0);
                values[12] = new ParamValue(0.0);
                values[13] = new ParamValue(0.0);

                sets[9] = new ParamSet(29);
                values = sets[9].values;
                values[0] = new ParamValue(1.5);
                values[1] = new ParamValue(3.0);
                values[2] = new ParamValue(1.5);
                values[3] = new ParamValue(3.0);
                values[4] = new ParamValue(3.0);
                values[5] = new ParamValue(10.0);
                values[6] = new ParamValue(10.0);
                values[7] = new ParamValue(10.0);
                values[8] = new ParamValue(10.0);
                values[9] = new ParamValue(10.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(2.0);
                values[12] = new ParamValue(16.83);
                values[13] = new ParamValue(15.0);

                sets[10] = new ParamSet(29);
                values = sets[10].values;
                values[0] = new ParamValue(1.8424);
                values[1] = new ParamValue(3.5304);
                values[2] = new ParamValue(1.8424);
                values[3] = new ParamValue(2.0148);
                values[4] = new ParamValue(1.2749);
                values[5] = new ParamValue(0.0);
                values[6] = new ParamValue(0.0);
                values[7] = new ParamValue(0.0);
                values[8] = new ParamValue(75.0);
                values[9] = new ParamValue(153.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.0);
                values[12] = new ParamValue(950.0);
                values[13] = new ParamValue(600.0);

                sets[11] = new ParamSet(29);
                values = sets[11].values;
                values[0] = new ParamValue(2.54);
                values[1] = new ParamValue(1.03);
                values[2] = new ParamValue(2.54);
                values[3] = new ParamValue(2.54);
                values[4] = new ParamValue(0.31);
                values[5] = new ParamValue(1.0);
                values[6] = new ParamValue(1.86);
                values[7] = new ParamValue(0.87);
                values[8] = new ParamValue(0.5);
                values[9] = new ParamValue(0.5);
                values[10] = new ParamValue(0.3);
                values[11] = new ParamValue(0.0);
                values[12] = new ParamValue(0.65);
                values[13] = new ParamValue(0.57);

                sets[12] = new ParamSet(29);
                values = sets[12].values;
                values[0] = new ParamValue(0.01);
                values[1] = new ParamValue(3.83);
                values[2] = new ParamValue(0.052);
                values[3] = new ParamValue(0.052);
                values[4] = new ParamValue(64.0);
                values[5] = new ParamValue(0.2);
                values[6] = new ParamValue(0.021);
                values[7] = new ParamValue(0.004);
                values[8] = new ParamValue(0.0);
                values[9] = new ParamValue(0.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.0);
                values[12] = new ParamValue(0.0);
                values[13] = new ParamValue(0.0);
                values[14] = new ParamValue(226.0);

                sets[13] = new ParamSet(29);
                values = sets[13].values;
                values[0] = new ParamValue(0.0);
                values[1] = new ParamValue(0.0);
                values[2] = new ParamValue(0.0);
                values[3] = new ParamValue(0.0);
                values[4] = new ParamValue(0.0);
                values[5] = new ParamValue(0.0);
                values[6] = new ParamValue(0.0);
                values[7] = new ParamValue(0.0);
                values[8] = new ParamValue(0.0);
                values[9] = new ParamValue(0.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.0);
                values[12] = new ParamValue(0.0);
                values[13] = new ParamValue(0.0);

                sets[14] = new ParamSet(29);
                values = sets[14].values;
                values[0] = new ParamValue(2011.0);
                values[1] = new ParamValue(2050.0);
                values[2] = new ParamValue(0.25);
                values[3] = new ParamValue(0.5);

                sets[15] = new ParamSet(29);
                values = sets[15].values;
                values[0] = new ParamValue(0.2);
                values[1] = new ParamValue(0.3);
                values[2] = new ParamValue(0.2);
                values[3] = new ParamValue(0.2);
                values[4] = new ParamValue(0.3);
                values[5] = new ParamValue(0.9);
                values[6] = new ParamValue(0.9);
                values[7] = new ParamValue(0.4);
                values[8] = new ParamValue(0.0);
                values[9] = new ParamValue(0.0);
                values[10] = new ParamValue(0.5);
                values[11] = new ParamValue(0.0);

                sets[16] = new ParamSet(29);
                values = sets[16].values;
                values[0] = new ParamValue(0.05);
                values[1] = new ParamValue(0.05);
                values[2] = new ParamValue(0.05);
                values[3] = new ParamValue(0.05);
                values[4] = new ParamValue(0.05);
                values[5] = new ParamValue(0.05);
                values[6] = new ParamValue(0.05);
                values[7] = new ParamValue(0.05);
                values[8] = new ParamValue(0.05);
                values[9] = new ParamValue(0.05);
                values[10] = new ParamValue(0.05);
                values[11] = new ParamValue(0.05);

                sets[17] = new ParamSet(29);
                values = sets[17].values;
                values[0] = new ParamValue(0.5);
                values[1] = new ParamValue(2.0);
                values[2] = new ParamValue(2.0);
                values[3] = new ParamValue(2.0);
                values[4] = new ParamValue(0.5);
                values[5] = new ParamValue(2.0);
                values[6] = new ParamValue(2.0);
                values[7] = new ParamValue(0.5);
                values[8] = new ParamValue(0.5);
                values[9] = new ParamValue(0.5);
                values[10] = new ParamValue(0.5);
                values[11] = new ParamValue(0.5);

                sets[18] = new ParamSet(29);
                values = sets[18].values;
                values[0] = new ParamValue(0.5);
                values[1] = new ParamValue(0.5);
                values[2] = new ParamValue(0.5);
                values[3] = new ParamValue(0.5);
                values[4] = new ParamValue(0.5);
                values[5] = new ParamValue(0.5);
                values[6] = new ParamValue(0.5);
                values[7] = new ParamValue(0.5);
                values[8] = new ParamValue(0.5);
                values[9] = new ParamValue(0.5);
                values[10] = new ParamValue(0.5);
                values[11] = new ParamValue(0.5);

                sets[19] = new ParamSet(29);
                values = sets[19].values;
                values[0] = new ParamValue(6.0);
                values[1] = new ParamValue(6.0);
                values[2] = new ParamValue(6.0);
                values[3] = new ParamValue(6.0);
                values[4] = new ParamValue(6.0);
                values[5] = new ParamValue(6.0);
                values[6] = new ParamValue(6.0);
                values[7] = new ParamValue(6.0);
                values[8] = new ParamValue(6.0);
                values[9] = new ParamValue(6.0);
                values[10] = new ParamValue(6.0);
                values[11] = new ParamValue(6.0);

                sets[20] = new ParamSet(29);
                values = sets[20].values;
                values[0] = new ParamValue(0.0);
                values[1] = new ParamValue(0.0);
                values[2] = new ParamValue(0.0);
                values[3] = new ParamValue(0.0);
                values[4] = new ParamValue(0.0);
                values[5] = new ParamValue(0.0);
                values[6] = new ParamValue(0.0);
                values[7] = new ParamValue(0.0);
                values[8] = new ParamValue(0.0);
                values[9] = new ParamValue(0.0);
                values[10] = new ParamValue(0.0);
                values[11] = new ParamValue(0.0);

                sets[21] = new ParamSet(29);
                values = sets[21].values;
                values[0] = new ParamValue(2.0);
                values[1] = new ParamValue(30.0);
                values[2] = new ParamValue(50.0);

                sets[22] = new ParamSet(29);
                values = sets[22].values;
                values[0] = new ParamValue(0.025);
                values[1] = new ParamValue(89.0);
                values[2] = new ParamValue(89.0);
                values[3] = new ParamValue(0.5);
                values[4] = new ParamValue(0.5);
                values[5] = new ParamValue(3.0);

                sets[23] = new ParamSet(29);
                values = sets[23].values;
                values[0] = new ParamValue(1.389E06);
                values[1] = new ParamValue(90.0);
                values[2] = new ParamValue(49.54);
                values[3] = new ParamValue(75.7);
                values[4] = new ParamValue(0.42);
                values[5] = new ParamValue(1.0);

                sets[24] = new ParamSet(29);
                values = sets[24].values;
                values[0] = new ParamValue(2.2E06);
                values[1] = new ParamValue(85.0);
                values[2] = new ParamValue(85.0);
                values[3] = new ParamValue(20.0);
                values[4] = new ParamValue(1.0);
                values[5] = new ParamValue(30.0);
                values[6] = new ParamValue(6.63);
                values[7] = new ParamValue(5.0);
                values[8] = new ParamValue(6.4E06);
                values[9] = new ParamValue(1.05E07);
                values[10] = new ParamValue(0.005);
                values[11] = new ParamValue(272.1);
                values[12] = new ParamValue(12100.0);

                sets[25] = new ParamSet(29);
                values = sets[25].values;
                values[0] = new ParamValue(57.5);
                values[1] = new ParamValue(92.7);
                values[2] = new ParamValue(99.0);
                values[3] = new ParamValue(41.2);
                values[4] = new ParamValue(2.785E06);
                values[5] = new ParamValue(565.0);
                values[6] = new ParamValue(290.0);
                values[7] = new ParamValue(10.0);
                values[8] = new ParamValue(0.25);
                values[9] = new ParamValue(0.031);
                values[10] = new ParamValue(6.0);
                values[11] = new ParamValue(18.0);
                values[12] = new ParamValue(986.0);
                values[13] = new ParamValue(0.55);
                values[14] = new ParamValue(248.0);
                values[15] = new ParamValue(240.0);
                values[16] = new ParamValue(34.7);
                values[17] = new ParamValue(2040.0);

                sets[26] = new ParamSet(29);
                values = sets[26].values;
                values[0] = new ParamValue(30.0);

                sets[27] = new ParamSet(29);
                values = sets[27].values;
                values[0] = new ParamValue(12.0);
                values[1] = new ParamValue(3.0);
                values[2] = new ParamValue(336.0);
                break;
            }
            case 3: {
                CurveCoefficients[] curves = turbineCurves;
                // Each curve takes four numbers in constructor order, and its position in
                // turbineCurves is its curve number.
                curves[0] = new CurveCoefficients(2.5, 12.0, 28.0, 46.0);
                curves[1] = new CurveCoefficients(2.5, 14.0, 28.0, 50.0);
                curves[2] = new CurveCoefficients(2.5, 15.0, 28.0, 65.0);
                curves[3] = new CurveCoefficients(2.5, 15.0, 28.0, 64.0);
                curves[4] = new CurveCoefficients(2.5, 16.0, 28.0, 135.0);
                curves[5] = new CurveCoefficients(3.5, 12.0, 20.0, 78.0);
                curves[6] = new CurveCoefficients(4.0, 12.0, 25.0, 80.0);
                curves[7] = new CurveCoefficients(3.0, 12.0, 25.0, 119.0);
                curves[8] = new CurveCoefficients(3.0, 12.5, 25.0, 75.0);
                curves[9] = new CurveCoefficients(3.5, 13.5, 25.0, 78.0);
                curves[10] = new CurveCoefficients(2.5, 14.0, 28.0, 73.0);
                curves[11] = new CurveCoefficients(2.5, 12.0, 25.0, 44.2);
                curves[12] = new CurveCoefficients(3.0, 12.0, 22.5, 105.2);
                curves[13] = new CurveCoefficients(3.0, 11.0, 22.5, 84.0);
                curves[14] = new CurveCoefficients(3.0, 11.0, 27.0, 84.0);
                curves[15] = new CurveCoefficients(4.0, 12.2, 25.0, 85.0);
                curves[16] = new CurveCoefficients(3.0, 12.0, 22.5, 117.0);
                curves[17] = new CurveCoefficients(2.5, 16.0, 28.0, 150.0);
                break;
            }
            // Preset 4 changes nothing.
            case 4:
                break;
            case 1:
                // Preset 1 builds the segment pool the same way the boolean constructor does,
                // passing false.
                initSegments(false);
                break;
            default:
                // Any preset other than 1 to 4, including 0, allocates all 100 snapshot slots and
                // resets the history to slot 0. This must run before saveState or storeSnapshot,
                // which write into existing slots. Running it again discards all stored history.
                for (int i = 0; i < 100; i++) {
                    snapshots[i] = new ChartState();
                }
                Simulation2.historyIndex = 0;
                Simulation2.historyEnd = 0;
                Simulation2.changeCount = 0;
                break;
        }
    }

}
