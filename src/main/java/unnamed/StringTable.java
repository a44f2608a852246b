/*
 * Holds the shared sprite sheets, text tables and layout helpers for the game's full-screen menus
 * and scripted sequences, and runs each of them as a draw method called once per frame paired with
 * a key handler. The screens are the status, weapon, tool and skill tabs, the purchase list, the
 * socket editor, the save and load slots, the world map with its stage briefing, the opening
 * sequence, the closing battle sequence and a small shop. Draw methods set itemCount and
 * visibleRows, and in several screens selectedSkill or selectedItem, which the key handlers then
 * read, so a screen has to be drawn before its keys are handled. The static screenState picks the
 * sub-screen inside the current GameScreen.gameState. The confirmation box opened by setupMessage
 * is drawn by drawMessage and closed by confirmAction or cancelAction.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StringTable {

    // ===== Shared sprites and text metrics =====
    public static Image backImage;
    /**
     * Border, arrow, button, scroll-bar and gold-icon frames; almost every draw method measures
     * frames from it, so it has to be loaded before any screen here is drawn.
     */
    public static Sprite2 uiSprites;
    /**
     * Frames for the in-game status bar, plus the digits passed to GfxUtil.drawNumberCentered for
     * the player's level.
     */
    public static Sprite2 iconSprites;
    /**
     * Title plaques and button labels: drawBackdrop centres frame titleFrame from it and
     * drawSideButtons draws its frames inside the corner buttons.
     */
    public static Sprite2 itemSprites;
    /**
     * Supplies the row background frame 17 and the record icons drawn in list rows.
     */
    public static Sprite2 fontSprites;
    public static Animation effectSprites;
    /**
     * Pixel height of one text line; used to centre text in rows, as the step between toast lines
     * and, plus 2, as the line step of the scrolling texts.
     */
    public static int lineHeight;
    /**
     * Divided into 220 to estimate characters per line for the stage briefing and the closing
     * text, so it must be non-zero before those screens run.
     */
    public static int charWidthLimit;

    // ===== Instance state =====
    private GameCanvas gameCanvas;
    /**
     * Host screen that provides hints, toasts, history text, background strips and scene changes
     * to the screens here.
     */
    private GameScreen gameHost;
    /**
     * Only value 0 is handled by handleMenuKey; resetMenu sets it.
     */
    public int subState;
    /**
     * Absolute index of the highlighted row in the current list; which list depends on gameState
     * and menuMode, and each draw method compares row indices with it to choose the outlined row.
     */
    public int selectedIndex;
    /**
     * Index of the first list row drawn; the handlers move it so the cursor stays within the
     * visibleRows rows shown.
     */
    public int scrollOffset;
    /**
     * Cursor moved with wrap-around by scrollList.
     */
    private int cursorIndex;
    /**
     * Rows a list shows at once; the draw methods set it to 3 each frame and the key handlers use
     * it for scrolling and wrap targets.
     */
    private int visibleRows;
    /**
     * Purchase quantity while the buy box is open: confirmPurchase sets 1 for records,
     * handleMenuKey raises it while the total still fits the player's gold and lowers it down to
     * 1, and confirmAction charges count × pageIndex.
     */
    private int pageIndex;
    /**
     * Sub-screen selector shared by the purchase, socket, save and load screens; each enter or
     * reset method sets it to 0 before the first frame.
     */
    public static int screenState;
    /**
     * Reused for the slot labels so drawSlotList builds them without new concatenations each
     * frame; it is emptied before every use.
     */
    private static StringBuffer textBuffer;
    /**
     * Record of the highlighted row, written by drawMain, drawToolList and drawSubMenu and then
     * read by confirmPurchase, handleConfirmKey and confirmAction.
     */
    private RecordInfo selectedSkill = null;
    /**
     * Item of the highlighted purchase row when it is one of entries 10 to 15; drawMain sets it to
     * null first, so it stays null while a record row is highlighted.
     */
    private UnitDef selectedItem = null;
    /**
     * Entry count of the current list, set while drawing and used by the key handlers as the wrap
     * bound.
     */
    private int itemCount = 0;
    /**
     * Category of the last filled socket found while drawing the socket screen, or 0 when none is
     * filled; it decides which gem group keeps the first frame set.
     */
    private int bonusValue;
    /**
     * Socket row highlighted on the socket screen, kept within 0 to itemCount - 1 by
     * handleListKey.
     */
    private int menuCursor;
    /**
     * Equipped weapon's getDefense value captured in drawSubMenu; handleConfirmKey refuses records
     * whose grade is above it.
     */
    private int currentType;

    // ===== Menu mode and text tables (shared with other classes) =====
    public static int menuMode;
    /**
     * Text tables addressed by fixed indices throughout this class; labels holds short interface
     * strings, messages the longer texts such as stage names, briefings and dialog lines.
     */
    public static String[] labels;
    public static String[] messages;

    // ===== Toast message =====
    private int messageTimer;
    private String toastText;
    private int toastOutline;
    private int toastColor;
    /**
     * First of the two toast lines shown when the text needs more than one line.
     */
    private int scrollPage;
    /**
     * Frame count that drives the automatic paging of long toasts.
     */
    private int scrollTick;

    // ===== Gauge colors =====
    private static int[] hpGaugeColors;
    private static int[] mpGaugeColors;
    private static int[] expGaugeColors;

    // ===== Save slots =====
    private static String[] saveSlotNames;
    /**
     * One record store per slot: record 1 holds Sprite.player.saveState() and record 2 the
     * three-byte header of hours, minutes and a flag.
     */
    public RecordStoreManager[] saveSlots;
    /**
     * Highlighted save slot, 0 to 2, shared by the save and load screens.
     */
    private int slotCursor;
    /**
     * Whole hours of play, increased by playMinutes / 60 at each save and written as header byte
     * 0.
     */
    private static int saveMinutes;
    /**
     * Headers read from record 2 of each occupied slot; refreshSlotStatus replaces the rows with
     * what it reads, so the initial 3 × 3 array only matters for slots never read.
     */
    private static byte[][] slotData;
    /**
     * Minutes past the hour, reduced below 60 at each save and written as header byte 1.
     */
    private static int playMinutes;
    private static long lastTickMillis;       // wall-clock anchor used to count real minutes
    /**
     * Occupancy per slot as last read by refreshSlotStatus; the slot screens rely on it being
     * refreshed when they are entered.
     */
    private boolean[] slotOccupied;
    private int slotDelay;          // frame counter before the save is written

    // ===== World map =====
    private static int[][] stageCoords;
    /**
     * Index into messages of each stage's name for the marquee.
     */
    private static byte[] stageNameIndex;
    /**
     * Index into messages of each stage's briefing text.
     */
    private byte[] menuLabelIndex;
    private int introPhase;               // 0=world map, 1=level briefing
    /**
     * Number of stage markers on the world map; matches the ten rows of stageCoords.
     */
    private static int stageCount;
    /**
     * Stage highlighted on the world map, kept within 0 to maxStage.
     */
    private int stageCursor;
    /**
     * Highest stage group unlocked so far, computed by getMaxStage; drawSkillList also caps its
     * row count with it.
     */
    public static int maxStage;
    /**
     * World map picture, loaded by enterIntro when it is still null.
     */
    public static Image mapImage;
    private int scrollX;                // marquee offset of the stage name
    public int scrollY;                // briefing text scroll offset

    // ===== Opening sequence =====
    private static Image[] splashImages;
    /**
     * Animation for the opening's figure, loaded by enterSplash and released with the pictures.
     */
    private static Animation introAnim;
    /**
     * Alpha, 0 to 255, of the full-screen overlay used by the opening fades and the battle fade to
     * black.
     */
    private static int fadeAlpha;
    /**
     * Step within the current opening phase; drawSplash does not move through the steps in numeric
     * order.
     */
    private int introStep;
    /**
     * Opening phase, 0 to 3, advanced by drawSplash.
     */
    private int introSubPhase;
    /**
     * Frame counter used by the opening and battle steps to time holds and to count dialog
     * confirmations.
     */
    private int stepCounter;
    /**
     * Current frame of the pose playing in the opening, held on the last frame once the pose has
     * ended.
     */
    private int animFrame;
    /**
     * Progress of the slide helpers; slideImage, slideAnim and drawSlideSprite all share it, so
     * each caller sets it to 0 before starting a new slide.
     */
    private int animTick;
    /**
     * Sprite sheet for the battle sequence, loaded anew by each enterBattle.
     */
    private static Sprite2 titleSprite;

    // ===== Battle scene =====
    private static Animation ritualAnim;
    /**
     * Battle sequence scene, 0 to 3.
     */
    private int battleScene;
    /**
     * Step inside the current battle scene.
     */
    private int battleStep;
    /**
     * Positions of frames 0 and 1 in battle step 3; they move apart by sceneStepX and sceneStepY
     * each frame.
     */
    private int sceneX1;
    private int sceneY1;
    private int sceneX2;
    private int sceneY2;
    /**
     * Per-frame movement read by battle step 3; step 2 sets 8 and 32 just before step 3 starts.
     */
    private int sceneStepX;
    private int sceneStepY;
    /**
     * Index into shakeOffsets for battle scene 1, stopping at 6.
     */
    private int shakeIndex;
    private int[][] shakeOffsets;
    /**
     * Set once shakeIndex reaches 6; from then on every fourth frame of scene 1 is filled black.
     */
    private boolean flashDone;
    /**
     * Counts frames of a shake; it is incremented before being tested, so the first frame after a
     * reset sees 1.
     */
    private int shakeCounter;
    /**
     * Set when a shake has finished, then read by the battle step that started it.
     */
    private boolean shakeDone;
    /**
     * Offsets applied to the shaking frames or pose.
     */
    private int shakeX;
    private int shakeY;

    // ===== Confirmation box =====
    public boolean textVisible;
    /**
     * Box top, height and its two optional text lines, all set by setupMessage.
     */
    private int textY;
    private int confirmBoxHeight;
    private String titleLine;
    private String subLine;

    // ===== Shop =====
    private int shopCursor;
    private String[] shopItemNames;
    /**
     * Texts passed to the host's purchase dialog; confirmShop reads them by shopCursor, so only
     * entries 0 to 2 are reached from this class.
     */
    private static String[] shopDescriptions;

    // ===== Item bag lookups =====
    private static byte[] tabOrder;
    /**
     * messages indices of the skill-list rows; drawSkillList caps its rows at 8, so the ninth
     * entry is not reached.
     */
    private static final byte[] itemIndexMap;
    public static int selectedTab;  // selected tab (0=left,1=center,2=right)

    /**
     * Builds the per-instance tables and resets the shared text buffer and slot headers; because
     * textBuffer and slotData are static, creating another instance replaces them for every
     * instance.
     */
    public StringTable(GameCanvas gameCanvas, GameScreen gameHost) {
        // x and y offsets for frame 2 in battle scene 1, indexed by shakeIndex; rows 3 to 6 are
        // equal, so the frame stops moving once the index passes 3.
        this.shakeOffsets = new int[][]{{10, 5}, {20, 10}, {30, 15}, {35, 15}, {35, 15}, {35, 15}, {35, 15}};
        this.shopItemNames = new String[]{"购买双倍经验", "购买20000金钱", "购买神器"};
        // Briefing text index per stage; confirmIntroStage starts stage 0 directly, so its entry
        // is not shown as a briefing there.
        this.menuLabelIndex = new byte[]{8, 28, 29, 30, 31, 32, 33, 34, 35, 36};
        this.shakeIndex = 0;
        this.flashDone = false;
        this.shakeCounter = 0;
        this.shakeDone = false;
        this.shakeX = 0;
        this.shakeY = 0;
        this.textVisible = false;
        this.selectedSkill = null;
        this.selectedItem = null;
        this.itemCount = 0;
        this.cursorIndex = 0;
        this.introStep = 0;
        this.gameCanvas = gameCanvas;
        this.gameHost = gameHost;
        StringTable.textBuffer = new StringBuffer();
        new StringBuffer();
        StringTable.slotData = new byte[3][3];
        this.slotOccupied = new boolean[3];
    }

    /**
     * Draws the shared screen frame. titleFrame selects the itemSprites title frame, centred at the
     * top.
     */
    public static void drawBackdrop(final Graphics g, final int titleFrame, final int x, final int y, final int width, final int height) {
        // The x, y, width and height arguments are not read; the layout is fixed to a 240 × 320
        // screen and built from uiSprites frame sizes.
        final int edgeWidth = StringTable.uiSprites.getFrameWidth(2);
        final int edgeHeight = StringTable.uiSprites.getFrameHeight(2);
        final int leftSideHeight = StringTable.uiSprites.getFrameHeight(0);
        final int leftSideWidth = StringTable.uiSprites.getFrameWidth(0);
        final int rightSideWidth = StringTable.uiSprites.getFrameWidth(1);
        final int cornerHeight = StringTable.uiSprites.getFrameHeight(27);
        // Clears the whole screen first so each screen starts from the same color under the
        // border.
        g.setColor(48, 36, 22);
        g.fillRect(0, 0, 240, 320);
        // Frame 3 and its high-bit variant form the strip under the title, placed twice frame 3's
        // width apart.
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0, edgeHeight + 22, 3);
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0 + (StringTable.uiSprites.getFrameWidth(3) << 1), edgeHeight + 22, -2147483645);
        // Top and bottom edges each use frame 2 at leftSideWidth and at leftSideWidth + 3 ×
        // edgeWidth, with the high-bit variant of frame 2 between them at leftSideWidth + 2 ×
        // edgeWidth.
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0, 0, 2);
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0 + edgeWidth + edgeWidth, 0, -2147483646);
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0 + edgeWidth * 3, 0, 2);
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0, 320 - edgeHeight, 2);
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0 + edgeWidth + edgeWidth, 320 - edgeHeight, -2147483646);
        StringTable.uiSprites.drawFrame(g, leftSideWidth + 0 + edgeWidth * 3, 320 - edgeHeight, 2);
        // gameState 14 adds a band across the middle, the left corner piece and both buttons
        // labelled with frames 15 and 16; any other state draws only the right corner piece and a
        // right button labelled with frame 11.
        if (GameScreen.gameState == 14) {
            // With fontHeight 16 the band starts at y 149 and is 19 px tall, with lines at y 149
            // and 168, so it sits around y 158.
            final int bandY = 157 - GameCanvas.fontHeight / 2;
            g.setColor(4352);
            g.fillRect(0, bandY, 240, 3 + GameCanvas.fontHeight);
            g.setColor(2054720);
            g.drawLine(0, bandY, 240, bandY);
            g.drawLine(0, bandY + 3 + GameCanvas.fontHeight, 240, bandY + 3 + GameCanvas.fontHeight);
            StringTable.uiSprites.drawFrame(g, rightSideWidth + 0, 320 - edgeHeight - cornerHeight - 15, 27);
            StringTable.uiSprites.drawFrame(g, 240 - rightSideWidth, 320 - edgeHeight - cornerHeight - 15, -2147483621);
            drawSideButtons(g, 15, 16);
        }
        else {
            StringTable.uiSprites.drawFrame(g, 240 - rightSideWidth, 320 - edgeHeight - cornerHeight - 15, -2147483621);
            drawSideButtons(g, -1, 11);
        }
        // Side pillars: frames 0 and 1 are each drawn twice at the same spot, once with 1073741824
        // added to the frame number and once plain.
        StringTable.uiSprites.drawFrame(g, 0, leftSideHeight + 0, 1073741824);
        StringTable.uiSprites.drawFrame(g, 0, leftSideHeight, 0);
        StringTable.uiSprites.drawFrame(g, 240 - rightSideWidth, leftSideHeight + 0, 1073741825);
        StringTable.uiSprites.drawFrame(g, 240 - rightSideWidth, leftSideHeight, 1);
        // The title plaque is frame 7 plus its high-bit variant, so its full width is twice frame
        // 7's width; with a frame width of 60 the halves start at x 60 and x 120.
        final int titleHalfWidth = StringTable.uiSprites.getFrameWidth(7);
        StringTable.uiSprites.drawFrame(g, 0 + (240 - (titleHalfWidth << 1)) / 2, edgeHeight, 7);
        StringTable.uiSprites.drawFrame(g, 0 + (240 - (titleHalfWidth << 1)) / 2 + (titleHalfWidth << 1), edgeHeight, -2147483641);
        StringTable.uiSprites.drawFrame(g, 1, 1, 6);
        StringTable.uiSprites.drawFrame(g, 239, 1, -2147483642);
        // The title label is centred horizontally and drawn 4 px below the top edge frame.
        final int titleWidth = StringTable.itemSprites.getFrameWidth(titleFrame);
        StringTable.itemSprites.drawFrame(g, 0 + (240 - titleWidth) / 2, edgeHeight + 4, titleFrame);
    }

    /**
     * leftFrame and rightFrame are itemSprites frames for the left and right button labels; -1
     * leaves that side empty. Each label is centred in a 60 px button.
     */
    private static void drawSideButtons(final Graphics graphics, final int leftFrame, final int rightFrame) {
        // Both buttons sit on the bottom edge at y = 320 - edgeHeight - frame 4's height, and each
        // label is drawn 2 px lower than its button.
        final int edgeHeight = StringTable.uiSprites.getFrameHeight(2);
        if (leftFrame != -1) {
            final int leftWidth = StringTable.itemSprites.getFrameWidth(leftFrame);
            StringTable.uiSprites.drawFrame(graphics, 0 + StringTable.uiSprites.getFrameWidth(0), 320 - edgeHeight - StringTable.uiSprites.getFrameHeight(4), 4);
            // Left label x = pillar width + (60 - labelWidth) / 2, centring it in a 60 px span
            // that starts at the pillar's inner edge.
            StringTable.itemSprites.drawFrame(graphics, 0 + StringTable.uiSprites.getFrameWidth(0) + (60 - leftWidth) / 2, 320 - edgeHeight - StringTable.uiSprites.getFrameHeight(4) + 2, leftFrame);
        }
        if (rightFrame != -1) {
            final int rightWidth = StringTable.itemSprites.getFrameWidth(rightFrame);
            StringTable.uiSprites.drawFrame(graphics, 240 - StringTable.uiSprites.getFrameWidth(0), 320 - edgeHeight - StringTable.uiSprites.getFrameHeight(4), -2147483644);
            // The right label mirrors the left: with a pillar width of 10 and a label width of 30,
            // x = 240 - 10 - 30 - 15 = 185, so the label spans 185 to 215, centred in 170 to 230.
            StringTable.itemSprites.drawFrame(graphics, 240 - StringTable.uiSprites.getFrameWidth(0) - rightWidth - (60 - rightWidth) / 2, 320 - edgeHeight - StringTable.uiSprites.getFrameHeight(4) + 2, rightFrame);
        }
    }

    /**
     * Draws iconFrame 6 px right of and 1 px below (x, y); -1 draws nothing.
     */
    private static void drawSelectBox(final Graphics g, final int x, final int y, final int category, final int iconFrame) {
        g.setColor(10452337);
        if (iconFrame != -1) {
            StringTable.fontSprites.drawFrame(g, x + 1 + 5, y + 1, iconFrame);
        }
    }

    /**
     * Fills a black box from x 20 to x 220 starting at y with the given height, and puts frame 28
     * at each corner.
     */
    private static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(0);
        g.fillRect(20, y, 200, height);
        StringTable.uiSprites.drawFrame(g, 20, y, 28);
        // The bottom corners are placed at y + height, the first row below the filled area.
        StringTable.uiSprites.drawFrame(g, 20, y + height, 1073741852);
        StringTable.uiSprites.drawFrame(g, 220, y + height, -1073741796);
        StringTable.uiSprites.drawFrame(g, 220, y, -2147483620);
    }

    /**
     * Weapon detail tab (menuMode 1) for the weapon at selectedIndex: a name box with arrows,
     * three stat lines, then one row per socket or, for a weapon with no sockets, its subtitle and
     * label.
     */
    private void drawItemDetail(final Graphics g) {
        // While DeployAction.muteFlag is set the host's hint is requested before the screen is
        // drawn; handleOkKey clears the flag after an equip.
        if (DeployAction.muteFlag) {
            this.gameHost.showHint();
        }
        drawBackdrop(g, 2, 0, 0, 240, 320);
        g.setColor(3646160);
        // selectedIndex indexes the weapon list here; handleTabKey wraps it within 0 to
        // weapons.items.size() - 1 in menuMode 1.
        final UnitDef unitDef = (UnitDef) Sprite.player.weapons.getItemObject(this.selectedIndex);
        // The name box width follows the font: with fontHeight 12 it is 64 px, spanning x 35 to 99
        // around the centre x 67.
        final int boxWidth = GameCanvas.fontHeight * 5 + 4;
        final int arrowWidth = StringTable.uiSprites.getFrameWidth(11);
        final int arrowHeight = StringTable.uiSprites.getFrameHeight(11);
        int arrowShift = 0;
        // arrowShift alternates 0 and 1 with GfxUtil.counter, moving the up arrow up and the down
        // arrow down by 1 px on even counts.
        if ((GfxUtil.counter & 1) == 0) {
            arrowShift = 1;
        }
        final int lineStep = GameCanvas.fontHeight + 8;
        g.drawRect(67 - boxWidth / 2, 46, boxWidth, 28);
        StringTable.uiSprites.drawFrame(g, 67 - arrowWidth / 2, 46 - arrowHeight - arrowShift, 10);
        StringTable.uiSprites.drawFrame(g, 67 - arrowWidth / 2, arrowShift + 74, 11);
        g.setColor(unitDef.getColor());
        // Parsed as 46 + ((28 - fontHeight) >> 1), which centres the name in the 28 px box; with
        // fontHeight 12 the text top is at y 54.
        g.drawString(unitDef.name, 67, 46 + (28 - GameCanvas.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        Animation.getAnimation(64).drawPose(g, 214, 108, unitDef.getDefense(), 0, 0);
        // Pose 5 of animation 64 marks a weapon for which isEquipped(selectedIndex, 1) is true.
        if (Sprite.player.weapons.isEquipped(this.selectedIndex, 1)) {
            Animation.getAnimation(64).drawPose(g, 203, 278, 5, 0, 0);
        }
        g.setColor(16774859);
        int sumStatBonus;
        // The attack line shows '+bonus' only when sumStatBonus is non-zero, e.g. '40+6' for a
        // limit of 40 and a bonus of 6.
        if ((sumStatBonus = Sprite.player.weapons.sumStatBonus(this.selectedIndex)) != 0) {
            g.drawString(StringTable.labels[12] + "  " + unitDef.getLimit() + "+" + sumStatBonus, 32, 87, 0);
        }
        else {
            g.drawString(StringTable.labels[12] + "  " + unitDef.getLimit(), 32, 87, 0);
        }
        g.drawString(StringTable.labels[14] + "  " + unitDef.critChance + "%", 32, lineStep + 87, 0);
        // level × 100 is printed with a percent sign, so level 2 shows 200%.
        g.drawString(StringTable.labels[16] + "  " + unitDef.level * 100 + "%", 32, 87 + (lineStep << 1), 0);
        final Sprite2 cached = Sprite2.getCached(27);
        int socketRows = 0;
        // One row per socket, 44 px apart from y 167; a slot byte of 0 draws the empty frame 39,
        // any other value indexes Scene.unitTypes and shows that record's icon and text.
        // selectedSkill is left holding the last filled socket's record.
        for (int slot = 0; slot < unitDef.getSight(); ++slot) {
            if (Sprite.player.weapons.getSlotByte(this.selectedIndex, slot) != 0) {
                this.selectedSkill = Scene.unitTypes[Sprite.player.weapons.getSlotByte(this.selectedIndex, slot)];
                cached.drawFrame(g, 29, 167 + slot * 44, this.selectedSkill.icon);
                // Text starts 2 px right of the icon area, measured with frame 17, and is centred
                // on that frame's height.
                g.drawString(this.selectedSkill.text, 29 + cached.getFrameWidth(17) + 2, 167 + slot * 44 + (cached.getFrameHeight(17) - GameCanvas.fontHeight) / 2, 0);
            }
            else {
                cached.drawFrame(g, 29, 167 + slot * 44, 39);
            }
            ++socketRows;
        }
        // socketRows counts socket rows; with no sockets, the subtitle and label fill that area.
        if (socketRows == 0) {
            g.setColor(unitDef.getColor());
            g.drawString(unitDef.subtitle, 29, 172, 0);
            g.drawString(unitDef.getLabel(), 29, 167 + GameCanvas.fontHeight + 5, 0);
        }
        // History text is drawn last so it overlays the detail screen.
        this.gameHost.renderHistory(g);
    }

    /**
     * Skill tab (menuMode 3): up to eight rows named from messages through itemIndexMap, a
     * three-cell tab strip picked by selectedTab, and the reward labels of the current scene below
     * it.
     */
    private void drawSkillList(final Graphics g) {
        this.visibleRows = 3;
        drawBackdrop(g, 14, 0, 0, 240, 320);
        // The row count grows with maxStage and is capped at 8, e.g. maxStage 5 gives rows 0 to 4;
        // with maxStage 0 the method stops after the backdrop.
        this.itemCount = ((StringTable.maxStage > 8) ? 8 : StringTable.maxStage);
        if (this.itemCount < 1) {
            return;
        }
        drawPanel(g, 20, 161, 200, 129);
        int rowY = 45;
        // Draws at most visibleRows rows from scrollOffset, 26 px apart starting at y 45,
        // outlining the row equal to selectedIndex.
        for (int row = this.scrollOffset; row < Math.min(this.scrollOffset + this.visibleRows, this.itemCount); ++row) {
            g.setColor(16709068);
            g.drawString(StringTable.messages[StringTable.itemIndexMap[row]], 115, rowY + 2, Graphics.TOP | Graphics.HCENTER);
            if (this.selectedIndex == row) {
                this.drawRectOutline(g, 21, rowY, 16754689, 190, StringTable.lineHeight + 4);
            }
            rowY += 26;
        }
        // Tab strip from x 28, 183 px wide, split into three cells by the lines at x 89 and 150.
        g.setColor(7696995);
        g.drawRect(28, 135, 183, 23);
        g.drawLine(89, 135, 89, 158);
        g.drawLine(150, 135, 150, 158);
        g.setColor(10328212);
        g.drawRect(13, 158, 214, 136);
        // Tab highlight x = 28 + 183 × selectedTab / 3, giving 28, 89 and 150. These match the
        // divider lines at 89 and 150.
        g.drawRect(28 + 183 * StringTable.selectedTab / 3, 132, 61, 26);
        g.setColor(3154968);
        g.fillRect(28 + 183 * StringTable.selectedTab / 3 + 1, 133, 60, 26);
        g.setColor(16774861);
        g.drawString(StringTable.labels[19], 40, 138, 0);
        g.drawString(StringTable.labels[20], 101, 138, 0);
        g.drawString(StringTable.labels[21], 162, 138, 0);
        // Pose 6 badge when Scene.rewardEarned is set.
        if (Scene.rewardEarned) {
            Animation.getAnimation(64).drawPose(g, 205, 280, 6, 0, 0);
        }
        final Sprite2 cached = Sprite2.getCached(27);
        // Label rows stand 35 px apart from y 185 (label 0 at 185, label 1 at 220); the last label
        // instead moves to y 165, gets the labels[17] prefix and no icon.
        for (int label = 0; label < this.gameHost.currentScene.labelCount; ++label) {
            g.setColor(16774861);
            int labelY = 150 + (label + 1) * 35;
            if (label == this.gameHost.currentScene.labelCount - 1) {
                labelY = 165;
                g.drawString(StringTable.labels[17], 25, 165, 0);
            }
            else {
                cached.drawFrame(g, 25, labelY, this.gameHost.currentScene.labelIcons[label]);
            }
            if (this.gameHost.currentScene.labelColors[label] != -1) {
                g.setColor(this.gameHost.currentScene.labelColors[label]);
            }
            final int iconWidth = cached.getFrameWidth(this.gameHost.currentScene.labelIcons[label]);
            final int iconHeight = cached.getFrameHeight(this.gameHost.currentScene.labelIcons[label]);
            // Text x is the icon width + 50, centred on the icon height; the last label still
            // takes its width and height from labelIcons although no icon is drawn for it.
            g.drawString(this.gameHost.currentScene.labels[label], iconWidth + 25 + 25, labelY + (iconHeight - StringTable.lineHeight) / 2, 0);
        }
        final int arrowHeight = StringTable.uiSprites.getFrameHeight(10);
        StringTable.uiSprites.drawFrame(g, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, 45 - arrowHeight - 2, 10);
        // The down arrow sits below the last visible row: 45 + 26 × 3 - 1 = 122.
        StringTable.uiSprites.drawFrame(g, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, 45 + 26 * this.visibleRows - 1, 11);
        StringTable.uiSprites.drawFrame(g, 10, 132, 8);
        StringTable.uiSprites.drawFrame(g, 218, 132, 9);
        // Thumb row = selectedIndex - scrollOffset; drawScrollBar draws a thumb only when
        // itemCount is above 3.
        drawScrollBar(g, 216, 35, 37 + 26 * this.visibleRows + 2, 26, this.selectedIndex - this.scrollOffset, this.itemCount);
    }

    /**
     * Lists category-1 tools with owned counts. When Player2.paused, all 10 tabOrder entries show;
     * otherwise reading tabOrder[row + 1] skips entry 0, leaving 9.
     */
    private void drawToolList(final Graphics g) {
        // Requests the host's hint while DeployAction.debugFlag is set; handleConfirmKey clears
        // the flag when a record is chosen.
        if (DeployAction.debugFlag) {
            this.gameHost.showHint();
        }
        drawBackdrop(g, 4, 0, 0, 240, 320);
        final int lineStep = 5 + GameCanvas.fontHeight;
        // This count is the wrap bound for handleTabKey in menuMode 2 and for handleListKey in
        // screenState 7.
        if (Player2.paused) {
            this.itemCount = 10;
        }
        else {
            this.itemCount = 9;
        }
        final int arrowHeight = StringTable.uiSprites.getFrameHeight(10);
        this.visibleRows = 3;
        StringTable.uiSprites.drawFrame(g, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, 60 - arrowHeight - 10, 10);
        // The down arrow goes 10 px below the three 37 px rows: 60 + 111 + 10 = 181.
        StringTable.uiSprites.drawFrame(g, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, 60 + 37 * this.visibleRows + 10, 11);
        drawPanel(g, 20, 200, 200, 91);
        int rowY = 60;
        final int iconHeight = StringTable.fontSprites.getFrameHeight(17);
        // The highlighted record is collected in this local because the field is overwritten for
        // every drawn row; it is copied back after the loop, so after drawing this.selectedSkill
        // is the highlighted record, or null if that row was not drawn.
        RecordInfo selectedSkill = null;
        for (int row = this.scrollOffset; row < Math.min(this.scrollOffset + this.visibleRows, this.itemCount); ++row) {
            if (Player2.paused) {
                this.selectedSkill = Scene.unitTypes[StringTable.tabOrder[row]];
            }
            else {
                this.selectedSkill = Scene.unitTypes[StringTable.tabOrder[row + 1]];
            }
            // countItems(1, level) is the owned count of the record; owned rows use the bright
            // color and zero-count rows the dim one, both with an 'x' count right-aligned at x
            // 196.
            final int countItems = Sprite.player.tools.countItems(1, this.selectedSkill.level);
            if (countItems > 0) {
                // The title is centred on the row background's height: rowY + (iconHeight -
                // lineHeight) / 2 + 1.
                this.drawColoredText(g, this.selectedSkill.title, 70, rowY + (iconHeight - StringTable.lineHeight) / 2 + 1, 16112576);
                g.setColor(16112576);
                g.drawString("x" + countItems, 196, rowY + (iconHeight - StringTable.lineHeight) / 2 + 1, Graphics.TOP | Graphics.RIGHT);
            }
            else {
                this.drawColoredText(g, this.selectedSkill.title, 70, rowY + (iconHeight - StringTable.lineHeight) / 2 + 1, 8682356);
                g.setColor(8682356);
                g.drawString("x" + countItems, 196, rowY + (iconHeight - StringTable.lineHeight) / 2 + 1, Graphics.TOP | Graphics.RIGHT);
            }
            StringTable.fontSprites.drawFrame(g, 28, rowY + 1, 17);
            // The record icon goes 6 px into the row background drawn just before it.
            drawSelectBox(g, 22, rowY, this.selectedSkill.category, this.selectedSkill.icon);
            if (this.selectedIndex == row) {
                selectedSkill = this.selectedSkill;
                this.drawRectOutline(g, 21, rowY - 1, 16754689, 190, 36);
            }
            rowY += 37;
        }
        this.selectedSkill = selectedSkill;
        g.setColor(16776960);
        // The description panel at y 200 shows the highlighted record's text, then its wrapped
        // detail one line step lower.
        GfxUtil.drawLines(g, selectedSkill.text, 0, 10, 25, 205, GameCanvas.fontHeight, 0);
        GfxUtil.drawWrappedText(g, selectedSkill.detail, 0, 3, 25, lineStep + 200, 190, GameCanvas.fontHeight, false, 16776960, 16776960);
        // The bar always gets 10 entries, so it draws a thumb for both the 9- and 10-entry lists.
        drawScrollBar(g, 216, 58, 60 + 37 * this.visibleRows - 14, 31, this.selectedIndex - this.scrollOffset, 10);
    }

    private void drawColoredText(final Graphics g, final String text, final int x, final int y, final int color) {
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawRectOutline(final Graphics g, final int x, final int y, final int color, final int width, final int height) {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    public final void resetMenu() {
        // Enters the purchase screen (gameState 32) with cursor, scroll and sub-screen at 0;
        // drawMain raises scrollOffset to 1 on its first frame when entry 0 is hidden.
        this.subState = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        StringTable.screenState = 0;
        GameScreen.gameState = 32;
    }

    /**
     * Purchase list of 16 entries. Entries 0-9 are records reached through tabOrder; entries 10-15
     * are items reached through Scene.upgradeIds[entry - 10]. At most three entries are drawn,
     * starting at scrollOffset.
     */
    public final void drawMain(final Graphics g) {
        final int lineStep = 5 + GameCanvas.fontHeight;
        drawBackdrop(g, 6, 0, 0, 240, 320);
        final int arrowHeight = StringTable.uiSprites.getFrameHeight(10);
        this.visibleRows = 3;
        StringTable.uiSprites.drawFrame(g, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, 60 - arrowHeight - 10, 10);
        StringTable.uiSprites.drawFrame(g, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, 60 + 37 * this.visibleRows + 10, 11);
        // Sixteen entries in total, 10 records then 6 items; with entry 0 hidden only 15 are
        // reachable.
        this.itemCount = 16;
        drawPanel(g, 20, 200, 200, 91);
        int rowY = 60;
        this.selectedSkill = null;
        this.selectedItem = null;
        // With entry 0 hidden the first drawn entry must be 1, so an offset of 0 is raised to 1
        // here.
        if (!Player2.paused && this.scrollOffset == 0) {
            this.scrollOffset = 1;
        }
        int drawnRows = 0;
        // listIndex maps entry to cursor: without Player2.paused entry 1 is cursor 0, entry 10
        // (the first item) is cursor 9 and entry 15 is cursor 14. Example: scrollOffset 1 and
        // selectedIndex 0 highlight entry 1, the record at unitTypes[tabOrder[1]].
        for (int entry = this.scrollOffset; entry < this.itemCount; ++entry) {
            int listIndex;
            if (Player2.paused) {
                listIndex = entry;
            }
            else {
                if (entry == 0) {
                    continue;
                }
                listIndex = entry - 1;
            }
            if (entry < 10) {
                // Records show their title and use count as the price, the same value
                // confirmPurchase compares with the player's gold.
                final RecordInfo skill = Scene.unitTypes[StringTable.tabOrder[entry]];
                this.drawColoredText(g, skill.title, 65, rowY + (31 - StringTable.lineHeight) / 2, 16112576);
                g.setColor(16112576);
                g.drawString(String.valueOf(skill.count) + "", 201, rowY + (31 - StringTable.lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                StringTable.fontSprites.drawFrame(g, 22, rowY, 17);
                drawSelectBox(g, 16, rowY - 1, skill.category, skill.icon);
                if (this.selectedIndex == listIndex) {
                    this.selectedSkill = skill;
                }
            }
            else {
                // Items show their name in their own color and getCost as the price; the icon box
                // is one pixel larger than the icon frame's height each way.
                final UnitDef item = Scene.itemTypes[Scene.upgradeIds[entry - 10]];
                this.drawColoredText(g, item.getName(), 65, rowY + (31 - StringTable.lineHeight) / 2, item.getColor());
                g.setColor(16112576);
                g.drawString(String.valueOf(item.getCost()) + "", 201, rowY + (31 - StringTable.lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                final int speed = item.getIcon();
                g.setColor(10452337);
                final int iconHeight = StringTable.fontSprites.getFrameHeight(speed);
                g.drawRect(22, rowY, iconHeight + 1, iconHeight + 1);
                StringTable.fontSprites.drawFrame(g, 23, rowY + 1, speed);
                if (this.selectedIndex == listIndex) {
                    this.selectedItem = item;
                    // The selected item's defense value picks the pose of animation 64 drawn as a
                    // badge.
                    Animation.getAnimation(64).drawPose(g, 202, 276, item.defense, 0, 0);
                }
            }
            if (this.selectedIndex == listIndex) {
                this.drawRectOutline(g, 21, rowY - 1, 16754689, 190, 36);
            }
            rowY += 37;
            // Stops after three rows; entry 0 skipped by continue does not count toward them.
            if (++drawnRows >= 3) {
                break;
            }
        }
        // With no record highlighted the highlighted row is an item, so selectedItem is read here;
        // this relies on the highlighted row having been among the three drawn.
        if (this.selectedSkill == null) {
            g.setColor(16774348);
            // Item stats: limit, count with '%', and level × 100 with '%'.
            g.drawString(StringTable.labels[88] + "  " + this.selectedItem.getLimit(), 25, 205, 0);
            g.drawString(StringTable.labels[89] + "  " + this.selectedItem.getCount() + "%", 25, 205 + GameCanvas.fontHeight, 0);
            g.drawString(StringTable.labels[90] + "  " + this.selectedItem.getLevel() * 100 + "%", 25, 205 + (GameCanvas.fontHeight << 1), 0);
            int socketCount = 0;
            // Each socket draws frame 37 of sheet 27 side by side starting at x 25; an item with
            // no sockets shows its label instead.
            for (int socket = 0; socket < this.selectedItem.getSight(); ++socket) {
                final Sprite2 cached = Sprite2.getCached(27);
                cached.drawFrame(g, 20 + socket * cached.getFrameWidth(37) + 5, 200 + GameCanvas.fontHeight * 3 + 5, 37);
                ++socketCount;
            }
            if (socketCount == 0) {
                GfxUtil.drawLines(g, this.selectedItem.getLabel(), 0, 10, 25, 200 + GameCanvas.fontHeight * 3 + 5, GameCanvas.fontHeight, 0);
            }
        }
        else {
            g.setColor(16774348);
            GfxUtil.drawLines(g, this.selectedSkill.text, 0, 10, 25, 205, GameCanvas.fontHeight, 0);
            GfxUtil.drawWrappedText(g, this.selectedSkill.detail, 0, 3, 25, lineStep + 200, 190, GameCanvas.fontHeight, false, 16776960, 16776960);
        }
        // Thumb row is entry - scrollOffset, and without Player2.paused entry = selectedIndex + 1,
        // hence the +1; e.g. selectedIndex 4 with scrollOffset 3 puts the thumb on row 2.
        if (!Player2.paused) {
            drawScrollBar(g, 216, 58, 60 + 37 * this.visibleRows - 14, 31, this.selectedIndex - this.scrollOffset + 1, this.itemCount);
        }
        else {
            drawScrollBar(g, 216, 58, 60 + 37 * this.visibleRows - 14, 31, this.selectedIndex - this.scrollOffset, this.itemCount);
        }
        // Overlays follow the list in this order: confirmation box, toast, left button, gold
        // amount.
        this.drawMessage(g);
        this.drawToast(g);
        drawSideButtons(g, 10, -1);
        drawGoldBar(g);
    }

    private static void drawGoldBar(final Graphics graphics) {
        // The gold icon, frame 24, sits at x 90 with its bottom at y 309, and the amount starts 3
        // px to its right.
        final int iconWidth = StringTable.uiSprites.getFrameWidth(24);
        final int iconHeight = StringTable.uiSprites.getFrameHeight(24);
        StringTable.uiSprites.drawFrame(graphics, 90, 320 - iconHeight - 8 - 3, 24);
        graphics.setColor(16112576);
        graphics.drawString(String.valueOf(Sprite.player.getGold()) + "", iconWidth + 90 + 3, 320 - StringTable.lineHeight - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Key handling for the purchase screen; only subState 0 is handled, the cursor moves only in
     * screenState 0, and the quantity keys act in screenState 1 while the buy box is open.
     */
    public final void handleMenuKey() {
        final int pollKey = this.gameCanvas.pollKey();
        switch (pollKey) {
            case 4: {
                switch (this.subState) {
                    case 0: {
                        switch (StringTable.screenState) {
                            case 0: {
                                // Without Player2.paused the cursor covers 0 to itemCount - 2 and
                                // the drawn entry is selectedIndex + 1, so the list scrolls up
                                // when selectedIndex equals scrollOffset - 1, the top drawn row.
                                if (!Player2.paused) {
                                    if (this.selectedIndex > 0) {
                                        if (this.selectedIndex == this.scrollOffset - 1) {
                                            --this.scrollOffset;
                                        }
                                        --this.selectedIndex;
                                    }
                                    else {
                                        // Wraps to the last reachable cursor, 14 for 16 entries,
                                        // with scrollOffset 13 so entries 13 to 15 are drawn.
                                        this.selectedIndex = this.itemCount - 2;
                                        if (this.itemCount - 1 > this.visibleRows) {
                                            this.scrollOffset = this.itemCount - this.visibleRows;
                                        }
                                    }
                                    break;
                                }
                                // With every entry shown, cursor and entry are equal: scroll when
                                // leaving the top row, and wrap to 15 with scrollOffset 13.
                                if (this.selectedIndex > 0) {
                                    if (this.selectedIndex == this.scrollOffset) {
                                        --this.scrollOffset;
                                    }
                                    --this.selectedIndex;
                                    break;
                                }
                                this.selectedIndex = this.itemCount - 1;
                                if (this.itemCount > this.visibleRows) {
                                    this.scrollOffset = this.itemCount - this.visibleRows;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.subState) {
                    case 0: {
                        switch (StringTable.screenState) {
                            case 1: {
                                // Raises the quantity while the next total still fits: a count of
                                // 50 with 120 gold allows 2 (100) but not 3 (150). Only record
                                // purchases pass this test, since selectedSkill is null while an
                                // item is highlighted.
                                if (this.selectedSkill != null && (this.pageIndex + 1) * this.selectedSkill.count <= Sprite.player.getGold()) {
                                    ++this.pageIndex;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 16: {
                this.confirmPurchase();
                break;
            }
            case 1: {
                switch (this.subState) {
                    case 0: {
                        switch (StringTable.screenState) {
                            case 0: {
                                // In screenState 0 this key hides the toast at once.
                                this.messageTimer = 0;
                                break;
                            }
                            case 1: {
                                // The quantity never drops below 1.
                                if (this.pageIndex > 1) {
                                    --this.pageIndex;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (this.subState) {
                    case 0: {
                        switch (StringTable.screenState) {
                            case 0: {
                                if (!Player2.paused) {
                                    // selectedIndex + 1 - scrollOffset is the cursor's drawn row;
                                    // when it is the last visible row the list scrolls before the
                                    // cursor moves. Past cursor 14 it wraps to 0 with scrollOffset
                                    // 1.
                                    if (this.selectedIndex + 1 - this.scrollOffset == this.visibleRows - 1) {
                                        ++this.scrollOffset;
                                    }
                                    if (this.selectedIndex + 1 < this.itemCount - 1) {
                                        ++this.selectedIndex;
                                    }
                                    else {
                                        this.selectedIndex = 0;
                                        this.scrollOffset = 1;
                                    }
                                    break;
                                }
                                // With every entry shown the same rule uses selectedIndex
                                // directly, and the wrap returns to offset 0.
                                if (this.selectedIndex - this.scrollOffset == this.visibleRows - 1) {
                                    ++this.scrollOffset;
                                }
                                if (this.selectedIndex < this.itemCount - 1) {
                                    ++this.selectedIndex;
                                    break;
                                }
                                this.selectedIndex = 0;
                                this.scrollOffset = 0;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void confirmPurchase() {
        // Opens the buy box when the player can afford one item or one unit of a record, otherwise
        // shows labels[50] as a toast; the box shows labels[48] plus the name and labels[49] plus
        // the unit price.
        switch (StringTable.screenState) {
            case 0: {
                if (this.selectedItem != null) {
                    if (this.selectedItem.getCost() <= Sprite.player.getGold()) {
                        StringTable.screenState = 1;
                        this.setupMessage(106, GameCanvas.fontHeight * 3 + 10, StringTable.labels[48] + this.selectedItem.getName(), StringTable.labels[49] + this.selectedItem.getCost());
                    }
                    else {
                        this.showToast(StringTable.labels[50], 2374762, 16711125);
                    }
                }
                else if (this.selectedSkill.count <= Sprite.player.getGold()) {
                    StringTable.screenState = 1;
                    this.setupMessage(106, GameCanvas.fontHeight * 3 + 10, StringTable.labels[48] + this.selectedSkill.title, StringTable.labels[49] + this.selectedSkill.count);
                    // Records start at quantity 1; handleMenuKey may change it while screenState
                    // is 1.
                    this.pageIndex = 1;
                }
                else {
                    this.showToast(StringTable.labels[50], 2374762, 16711125);
                }
                break;
            }
        }
    }

    public final void resetSubMenu() {
        // Enters the socket screen (gameState 33) with list cursor, scroll and sub-screen reset;
        // menuCursor keeps its last value.
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        StringTable.screenState = 0;
        GameScreen.gameState = 33;
    }

    public final void drawSubMenu(final Graphics graphics) {
        // screenState 0, or 9 with the remove box open, shows the equipped weapon's sockets; 7, or
        // 8 with the insert box open, shows the tool picker.
        switch (StringTable.screenState) {
            case 0:
            case 9: {
                if (DeployAction.debugFlag) {
                    this.gameHost.showHint();
                }
                final UnitDef equipped = Sprite.player.equippedWeapon;
                drawBackdrop(graphics, 5, 0, 0, 240, 320);
                graphics.setColor(16774605);
                // The header labels[34] appears only for weapons with sockets.
                if (equipped.getSocketCount() != 0) {
                    graphics.drawString(StringTable.labels[34], 23, 39, 0);
                }
                final Sprite2 cached = Sprite2.getCached(27);
                cached.drawFrame(graphics, 21, 68, equipped.getIcon());
                graphics.setColor(equipped.getColor());
                graphics.drawString(equipped.getName(), 21 + cached.getFrameWidth(equipped.getIcon()) + 10, 68 + (cached.getFrameHeight(equipped.getIcon()) - GameCanvas.fontHeight) / 2, 0);
                Animation.getAnimation(64).drawPose(graphics, 220, 131, equipped.getDefense(), 0, 0);
                final int rowStep = cached.getFrameHeight(17) + 5;
                final int boxHeight = rowStep - 2;
                // Cursor range for handleListKey: at most three socket rows.
                this.itemCount = equipped.getMaxSockets();
                if (this.itemCount > 3) {
                    this.itemCount = 3;
                }
                String description = null;
                this.bonusValue = 0;
                this.selectedSkill = null;
                // Empty sockets draw frame 39 and labels[33]; filled ones show the record's icon
                // and title. bonusValue keeps the category of the last filled socket, so with two
                // filled sockets the later one decides the gem display.
                for (int i = 0; i < equipped.getSight(); ++i) {
                    if (Sprite.player.weapons.isSlotEmpty(Sprite.player.selected, i)) {
                        cached.drawFrame(graphics, 21, 109 + i * rowStep, 39);
                        graphics.setColor(10326115);
                        graphics.drawString(StringTable.labels[33], 58, 109 + i * rowStep + (32 - GameCanvas.fontHeight) / 2, 0);
                    }
                    else {
                        this.selectedSkill = Scene.unitTypes[Sprite.player.weapons.getSlotByte(Sprite.player.selected, i)];
                        cached.drawFrame(graphics, 21, 109 + i * rowStep, this.selectedSkill.icon);
                        graphics.setColor(16774861);
                        graphics.drawString(this.selectedSkill.title, 58, 109 + i * rowStep + (32 - GameCanvas.fontHeight) / 2, 0);
                        this.bonusValue = this.selectedSkill.category;
                    }
                    // The highlighted socket's record text becomes the description; an empty
                    // socket leaves it null and nothing is drawn there.
                    if (i == this.menuCursor) {
                        if (this.selectedSkill != null) {
                            description = this.selectedSkill.text;
                        }
                        this.drawRectOutline(graphics, 17, 109 + i * rowStep - 1, 16754689, 165, boxHeight);
                    }
                    // Cleared per row so the highlight test of the next row never sees this row's
                    // record.
                    this.selectedSkill = null;
                }
                // A weapon without sockets shows labels[32], replacing any socket text.
                if (equipped.getSocketCount() == 0) {
                    description = StringTable.labels[32];
                }
                if (description != null) {
                    graphics.setColor(16774348);
                    GfxUtil.drawLines(graphics, description, 0, 2, 16, 225, GameCanvas.fontHeight, 0);
                }
                this.currentType = equipped.getDefense();
                // Gem grid at y 264 in three groups at x = 10 + i × w, 10 + (i + 4) × w and 10 +
                // (i + 8) × w; columns below getDefense() + 1 use frames 18+i, 21+i, 24+i, others
                // 28+i, 31+i, 34+i, and with a filled socket only the group matching bonusValue 4,
                // 2 or 3 keeps the first set. Example: defense 1, bonusValue 2 gives frames 28,
                // 21, 34, then 29, 22, 35, then 30, 33, 36.
                if (equipped.getSocketCount() != 0 && equipped.getDefense() != 4) {
                    for (int i = 0; i < 3; ++i) {
                        final int frameWidth = cached.getFrameWidth(18);
                        if (this.bonusValue == 0) {
                            if (i < equipped.getDefense() + 1) {
                                cached.drawFrame(graphics, 10 + i * frameWidth, 264, i + 18);
                                cached.drawFrame(graphics, 10 + (i + 4) * frameWidth, 264, i + 21);
                                cached.drawFrame(graphics, 10 + (i + 8) * frameWidth, 264, i + 24);
                            }
                            else {
                                cached.drawFrame(graphics, 10 + i * frameWidth, 264, i + 28);
                                cached.drawFrame(graphics, 10 + (i + 4) * frameWidth, 264, i + 31);
                                cached.drawFrame(graphics, 10 + (i + 8) * frameWidth, 264, i + 34);
                            }
                        }
                        else if (i < equipped.getDefense() + 1) {
                            if (this.bonusValue == 4) {
                                cached.drawFrame(graphics, 10 + i * frameWidth, 264, i + 18);
                            }
                            else {
                                cached.drawFrame(graphics, 10 + i * frameWidth, 264, i + 28);
                            }
                            if (this.bonusValue == 2) {
                                cached.drawFrame(graphics, 10 + (i + 4) * frameWidth, 264, i + 21);
                            }
                            else {
                                cached.drawFrame(graphics, 10 + (i + 4) * frameWidth, 264, i + 31);
                            }
                            if (this.bonusValue == 3) {
                                cached.drawFrame(graphics, 10 + (i + 8) * frameWidth, 264, i + 24);
                            }
                            else {
                                cached.drawFrame(graphics, 10 + (i + 8) * frameWidth, 264, i + 34);
                            }
                        }
                        else {
                            cached.drawFrame(graphics, 10 + i * frameWidth, 264, i + 28);
                            cached.drawFrame(graphics, 10 + (i + 4) * frameWidth, 264, i + 31);
                            cached.drawFrame(graphics, 10 + (i + 8) * frameWidth, 264, i + 34);
                        }
                    }
                }
                drawSideButtons(graphics, 10, -1);
                break;
            }
            case 7:
            case 8: {
                this.drawToolList(graphics);
                drawSideButtons(graphics, 10, -1);
                break;
            }
        }
        // Overlays: this screen's toast, then the host's toast, then the confirmation box on top.
        this.drawToast(graphics);
        this.gameHost.renderToast(graphics);
        this.drawMessage(graphics);
    }

    /**
     * Key handling for the socket screen and its tool picker, chosen by screenState.
     */
    public final void handleListKey() {
        final int pollKey = this.gameCanvas.pollKey();
        switch (pollKey) {
            case 4: {
                switch (StringTable.screenState) {
                    case 0: {
                        // The socket cursor wraps within 0 to itemCount - 1.
                        if (this.menuCursor > 0) {
                            --this.menuCursor;
                            break;
                        }
                        this.menuCursor = this.itemCount - 1;
                        break;
                    }
                    case 2: {
                        this.scrollList(4, 0);
                        break;
                    }
                    case 7: {
                        // Tool picker up: scroll when leaving the top visible row, and wrap to the
                        // last entry with the bottom rows shown.
                        if (this.selectedIndex > 0) {
                            if (this.selectedIndex == this.scrollOffset) {
                                --this.scrollOffset;
                            }
                            --this.selectedIndex;
                            break;
                        }
                        this.selectedIndex = this.itemCount - 1;
                        if (this.itemCount > this.visibleRows) {
                            this.scrollOffset = this.itemCount - this.visibleRows;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (StringTable.screenState) {
                    case 0: {
                        if (this.menuCursor < this.itemCount - 1) {
                            ++this.menuCursor;
                            break;
                        }
                        this.menuCursor = 0;
                        break;
                    }
                    case 2: {
                        this.scrollList(8, 0);
                        break;
                    }
                    case 7: {
                        // Tool picker down: once selectedIndex reaches visibleRows the offset
                        // rises with it, e.g. moving to 3 gives offset 1 and to 4 offset 2,
                        // keeping the cursor on the bottom row; past the end both return to 0.
                        if (this.selectedIndex < this.itemCount - 1) {
                            ++this.selectedIndex;
                            if (this.selectedIndex >= this.visibleRows) {
                                ++this.scrollOffset;
                            }
                            break;
                        }
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                        break;
                    }
                }
                break;
            }
            case 16: {
                this.handleConfirmKey();
                break;
            }
            case 128: {
                // pollKey value 128 asks to remove a filled socket: it opens the labels[31] box in
                // screenState 9, while an empty socket only shows labels[30].
                if (StringTable.screenState == 0 && Sprite.player.equippedWeapon.getSocketCount() != 0) {
                    if (!Sprite.player.weapons.isSlotEmpty(Sprite.player.selected, this.menuCursor)) {
                        StringTable.screenState = 9;
                        this.setupMessage(106, GameCanvas.fontHeight * 3 + 10, null, StringTable.labels[31]);
                        break;
                    }
                    this.showToast(StringTable.labels[30], 2374762, 16711125);
                }
                break;
            }
        }
    }

    public final void handleConfirmKey() {
        switch (StringTable.screenState) {
            case 0: {
                // An empty socket opens the tool picker (screenState 7) with its cursor at the top
                // and advances the host's hintIndex; a filled one shows labels[29].
                if (Sprite.player.equippedWeapon.getSocketCount() != 0) {
                    if (Sprite.player.weapons.isSlotEmpty(Sprite.player.selected, this.menuCursor)) {
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                        StringTable.screenState = 7;
                        this.gameHost.hintIndex++;
                        break;
                    }
                    this.showToast(StringTable.labels[29], 2374762, 16711125);
                }
                break;
            }
            case 7: {
                // Nothing happens for a record of which the player owns none.
                if (Sprite.player.tools.countItems(1, this.selectedSkill.level) == 0) {
                    break;
                }
                final int findItemIndex = Sprite.player.tools.findItemIndex(1, this.selectedSkill.level);
                Sprite.player.tools.getItemField(1, findItemIndex);
                Sprite.player.tools.getItemField(0, findItemIndex);
                final int grade = this.selectedSkill.grade;
                final int weaponType = Sprite.player.weaponType;
                final int toolType = this.selectedSkill.category - 1;
                // Records whose grade is above the weapon's captured defense value are refused
                // with labels[28].
                if (grade > this.currentType) {
                    this.showToast(StringTable.labels[28], 2374762, 16711125);
                    break;
                }
                // A weaponType of 0 accepts any record; otherwise category - 1 must equal it.
                // Example: category 3 gives toolType 2, accepted by weaponType 0 or 2 and refused
                // by 1 with labels[25]; labels[26] and [27] cover mismatches where one side is 4.
                if (weaponType != 0 && weaponType != toolType) {
                    if (toolType == 4) {
                        this.showToast(StringTable.labels[26], 2374762, 16711125);
                        break;
                    }
                    if (weaponType == 4) {
                        this.showToast(StringTable.labels[27], 2374762, 16711125);
                        break;
                    }
                    this.showToast(StringTable.labels[25], 2374762, 16711125);
                    break;
                }
                Sprite.player.tools.getItemField(0, findItemIndex);
                // Opens the insert box; clearing debugFlag stops drawSubMenu and drawToolList from
                // requesting the hint, and confirmAction performs the insert in screenState 8.
                this.setupMessage(106, GameCanvas.fontHeight * 3 + 10, null, StringTable.labels[24]);
                DeployAction.debugFlag = false;
                StringTable.screenState = 8;
                break;
            }
        }
    }

    /**
     * Tiles frame 14 from y top to y bottom, pulling the last tile up so it ends at bottom. The
     * thumb (frame 13) is drawn at top + row × rowHeight, and only when there are more than 3
     * entries. For example, top 58, rowHeight 31 and row 2 put it at y 120.
     */
    private static void drawScrollBar(final Graphics graphics, final int x, final int top, final int bottom, final int rowHeight, final int row, final int entryCount) {
        final int tileHeight = StringTable.uiSprites.getFrameHeight(14);
        int tileY = top;
        for (int covered = 0; covered < bottom - top; covered += tileHeight) {
            // x is not read; the bar is fixed at x 216. With top 58, bottom 157 and a tile height
            // of 20, tiles go at 58, 78, 98 and 118, and the fifth, which would end at 158, is
            // pulled up to 137.
            StringTable.uiSprites.drawFrame(graphics, 216, (tileY + tileHeight - bottom >= 0) ? (tileY - (tileY + tileHeight - bottom)) : tileY, 14);
            tileY += tileHeight;
        }
        if (entryCount <= 3) {
            return;
        }
        StringTable.uiSprites.drawFrame(graphics, 216, top + row * rowHeight, 13);
    }

    /**
     * Draws text from (x, top), breaking at '\n', at '@', or when the summed character widths pass
     * maxWidth, and steps lineStep down per line. It returns the number of lines drawn. With
     * outlineColor == color the text is plain in that color; otherwise it is outlined with the two
     * colors. For example, "ab@cd" draws "ab" and "cd" and returns 2.
     */
    public static int drawWrappedLines(final Graphics graphics, final String text, final int x, final int top, final int maxWidth, final int outlineColor, final int color, final int anchor, final int lineStep) {
        String remaining = text;
        int y = top;
        int lineCount = 0;
        while (true) {
            // Widths come from the current Graphics font on every line, so the caller's font
            // decides where lines wrap.
            final Font font = graphics.getFont();
            // find where the current line ends: a line break, '@', or the width limit
            int width = 0;
            int breakAt;
            int index = 0;
            while (true) {
                // Reaching the end without a break leaves breakAt 0, which draws the rest as the
                // last line; a first character already wider than maxWidth also gives breakAt 0,
                // so then the whole remaining text goes on one line.
                if (index >= remaining.length()) {
                    breakAt = 0;
                    break;
                }
                final char ch = remaining.charAt(index);
                if (ch == '\n' || ch == '@') {
                    breakAt = index + 1;
                    break;
                }
                // Width is summed before the test, so the overflowing character starts the next
                // line: with 12 px glyphs and maxWidth 30, two characters fit and the third wraps.
                if ((width += font.charWidth(ch)) > maxWidth) {
                    breakAt = index;
                    break;
                }
                ++index;
            }
            if (breakAt == 0) {
                if (outlineColor == color) {
                    graphics.setColor(color);
                    graphics.drawString(remaining, x, y, anchor);
                }
                else {
                    GfxUtil.drawOutlinedString(graphics, remaining, x, y, anchor, outlineColor, color);
                }
                ++lineCount;
                return lineCount;
            }
            ++lineCount;
            String line;
            // A separator ends the line and is dropped; a width break keeps every character before
            // the overflowing one.
            if (remaining.charAt(breakAt - 1) != '\n' && remaining.charAt(breakAt - 1) != '@') {
                line = remaining.substring(0, breakAt);
            }
            else {
                line = remaining.substring(0, breakAt - 1);
            }
            if (outlineColor == color) {
                graphics.setColor(color);
                graphics.drawString(line, x, y, anchor);
            }
            else {
                GfxUtil.drawOutlinedString(graphics, line, x, y, anchor, outlineColor, color);
            }
            // The rest starts at breakAt, which is past any separator, so '\n' and '@' are never
            // drawn.
            remaining = remaining.substring(breakAt, remaining.length());
            y += lineStep;
        }
    }

    public final void drawTabScreen(final Graphics g) {
        // Draws the tab chosen by menuMode; mode 0 is the status page, the other modes use their
        // own draw methods, and the host's toast is drawn over all of them.
        switch (StringTable.menuMode) {
            case 0: {
                drawBackdrop(g, 8, 0, 0, 240, 320);
                final int upperLineStep = GameCanvas.fontHeight + 20;
                final int lowerLineStep = GameCanvas.fontHeight + 10;
                final Sprite2 cached = Sprite2.getCached(42);
                cached.drawPart(g, -11, 31, 0, 8, 31, cached.getFrameWidth(0) - 8, cached.getFrameHeight(0));
                drawPanel(g, 20, 151, 200, 125);
                g.setColor(16709068);
                // Upper stats stand at x 110 with a step of fontHeight + 20; lower stats at x 27
                // from y 155 with a step of fontHeight + 10, e.g. y 155, 177, 199 and 221 for
                // fontHeight 12.
                g.drawString(StringTable.labels[9] + "  " + Sprite.player.level + " " + StringTable.labels[22], 110, 46, 0);
                g.drawString(StringTable.labels[10] + "  " + Sprite.player.hp + "/" + Sprite.player.maxHp, 110, upperLineStep + 46, 0);
                g.drawString(StringTable.labels[11] + "  " + Sprite.player.energy + "/" + Sprite.player.maxEnergy, 110, 46 + (upperLineStep << 1), 0);
                g.drawString(StringTable.labels[12] + "  " + Sprite.player.getAttack(), 27, 155, 0);
                g.drawString(StringTable.labels[13] + "  " + Sprite.player.getDefense(), 27, lowerLineStep + 155, 0);
                g.drawString(StringTable.labels[14] + "  " + Sprite.player.getCritChance() + "%", 27, 155 + (lowerLineStep << 1), 0);
                g.drawString(StringTable.labels[15] + "  " + Sprite.player.experience + "/" + Sprite.player.threshold, 27, 155 + lowerLineStep * 3, 0);
                drawGoldBar(g);
                break;
            }
            case 1: {
                this.drawItemDetail(g);
                break;
            }
            case 2: {
                this.drawToolList(g);
                break;
            }
            case 3: {
                this.drawSkillList(g);
                break;
            }
        }
        this.gameHost.renderToast(g);
    }

    /**
     * In mode 1, when isEquipped(selectedIndex, 1) is true, only a message or tutorial hint is
     * shown. Otherwise stats are recalculated for that weapon and, during the tutorial, its flags
     * are cleared and keys are unblocked.
     */
    public final void handleOkKey() {
        switch (StringTable.menuMode) {
            case 0: {
                return;
            }
            case 1: {
                Sprite.player.weapons.getItemObject(this.selectedIndex);
                // A weapon already flagged by isEquipped is not equipped again: with
                // DeployAction.pauseFlag set the host shows hint 1, otherwise labels[38] is added
                // to the history.
                if (Sprite.player.weapons.isEquipped(this.selectedIndex, 1)) {
                    if (DeployAction.pauseFlag) {
                        this.gameHost.hintIndex = 1;
                        this.gameHost.showHint();
                        return;
                    }
                    this.gameHost.addHistory(StringTable.labels[38], 7, 15883856, 15883856);
                    return;
                }
                Sprite.player.equipWeapon(this.selectedIndex);
                // With pauseFlag set, both flags are cleared after the equip and
                // GameCanvas.setBlockedKeys(null) is called.
                if (DeployAction.pauseFlag) {
                    DeployAction.pauseFlag = false;
                    DeployAction.muteFlag = false;
                    GameCanvas.setBlockedKeys((int[]) null);
                    return;
                }
                break;
            }
            case 2: {
                switch (StringTable.selectedTab) {
                    case 2: {
                        // Uses one unit of the charm at selectedIndex: its effect is applied once,
                        // one unit is removed and a toast confirms it; itemCount 0 skips this.
                        if (this.itemCount != 0) {
                            final RecordInfo recordInfo = (RecordInfo) Sprite.player.charms.getItemObject(this.selectedIndex);
                            recordInfo.applyEffect(1);
                            Sprite.player.charms.removeOne(this.selectedIndex, 1);
                            this.showToast("药瓶使用成功", 2374762, 16711125);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Keys 1 and 2 cycle selectedTab through 0 to 2 on the skill list and refill the current slot
     * each time. Moving to another row resets selectedTab to 0.
     */
    public final void handleTabKey() {
        final int pollKey = GameCanvas.getInstance().pollKey();
        switch (pollKey) {
            case 1: {
                // Tab keys act only on the skill list; each change reloads the current scene's
                // rewards for the new tab and the current row.
                if (StringTable.menuMode == 3) {
                    if (StringTable.selectedTab > 0) {
                        --StringTable.selectedTab;
                    }
                    else {
                        StringTable.selectedTab = 2;
                    }
                    this.gameHost.currentScene.loadRewards(StringTable.selectedTab, this.selectedIndex, false);
                }
                break;
            }
            case 2: {
                if (StringTable.menuMode == 3) {
                    if (StringTable.selectedTab < 2) {
                        ++StringTable.selectedTab;
                    }
                    else {
                        StringTable.selectedTab = 0;
                    }
                    this.gameHost.currentScene.loadRewards(StringTable.selectedTab, this.selectedIndex, false);
                }
                break;
            }
            case 4: {
                switch (StringTable.menuMode) {
                    case 1: {
                        // Weapon detail moves through weapons.items with wrap-around; nothing
                        // scrolls because one weapon is shown at a time.
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                        else {
                            this.selectedIndex = Sprite.player.weapons.items.size() - 1;
                        }
                        // With pauseFlag set, moving sets the host's hint to 2.
                        if (DeployAction.pauseFlag) {
                            this.gameHost.hintIndex = 2;
                        }
                        break;
                    }
                    case 2: {
                        // Same scroll and wrap rules as the tool picker in handleListKey.
                        if (this.selectedIndex > 0) {
                            if (this.selectedIndex == this.scrollOffset) {
                                --this.scrollOffset;
                            }
                            --this.selectedIndex;
                            break;
                        }
                        this.selectedIndex = this.itemCount - 1;
                        if (this.itemCount > this.visibleRows) {
                            this.scrollOffset = this.itemCount - this.visibleRows;
                        }
                        break;
                    }
                    case 3: {
                        if (this.selectedIndex > 0) {
                            if (this.selectedIndex == this.scrollOffset) {
                                --this.scrollOffset;
                            }
                            --this.selectedIndex;
                        }
                        else {
                            this.selectedIndex = this.itemCount - 1;
                            if (this.itemCount > this.visibleRows) {
                                this.scrollOffset = this.itemCount - this.visibleRows;
                            }
                        }
                        StringTable.selectedTab = 0;
                        // Rewards are reloaded after every move so the labels under the list match
                        // the new row.
                        this.gameHost.currentScene.loadRewards(StringTable.selectedTab, this.selectedIndex, false);
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (StringTable.menuMode) {
                    case 1: {
                        if (this.selectedIndex < Sprite.player.weapons.items.size() - 1) {
                            ++this.selectedIndex;
                        }
                        else {
                            this.selectedIndex = 0;
                        }
                        if (DeployAction.pauseFlag) {
                            this.gameHost.hintIndex = 2;
                        }
                        break;
                    }
                    case 2: {
                        if (this.selectedIndex < this.itemCount - 1) {
                            ++this.selectedIndex;
                            // The offset follows selectedIndex once it reaches visibleRows, so
                            // moving from 2 to 3 shows rows 1 to 3.
                            if (this.selectedIndex >= this.visibleRows) {
                                ++this.scrollOffset;
                            }
                            break;
                        }
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                        break;
                    }
                    case 3: {
                        // The skill list scrolls only when the cursor is on the bottom visible row
                        // before moving, e.g. selectedIndex 2 with offset 0 gives offset 1 and
                        // cursor 3.
                        if (this.selectedIndex - this.scrollOffset == this.visibleRows - 1) {
                            ++this.scrollOffset;
                        }
                        if (this.selectedIndex < this.itemCount - 1) {
                            ++this.selectedIndex;
                        }
                        else {
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                        }
                        StringTable.selectedTab = 0;
                        this.gameHost.currentScene.loadRewards(StringTable.selectedTab, this.selectedIndex, false);
                        break;
                    }
                }
                break;
            }
            case 16: {
                this.handleOkKey();
                break;
            }
        }
    }

    /**
     * Moves cursorIndex by one within 0 to count - 1, with wrap-around.
     */
    private void scrollList(final int key, final int count) {
        switch (key) {
            case 4: {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = count - 1;
                    break;
                }
                break;
            }
            case 8: {
                ++this.cursorIndex;
                if (this.cursorIndex > count - 1) {
                    this.cursorIndex = 0;
                    break;
                }
                break;
            }
        }
    }

    public final void drawToast(final Graphics g) {
        // Post-decrement: after showToast the toast is drawn on 15 calls, then the timer keeps
        // falling below 0 until the next showToast.
        if (this.messageTimer-- > 0) {
            g.setClip(0, 0, 240, 320);
            final String text = this.toastText;
            final int length = text.length();
            // characters per line, measured with a full-width glyph
            final int perLine = 200 / g.getFont().charWidth('\u4f60');
            // pageCount rounds up: 40 characters at 16 per line give 39 / 16 + 1 = 3 lines.
            final int pageCount = (length - 1) / perLine + 1;
            final int lineH = StringTable.lineHeight;
            // Short text is one centred line over a strip at y 160.
            if (length <= perLine) {
                this.gameHost.fillBackgroundStrip(g, 10, 160, 220, lineH + 10);
                GfxUtil.drawOutlinedString(g, text, 120, 165, Graphics.TOP | Graphics.HCENTER, this.toastOutline, this.toastColor);
                return;
            }
            this.gameHost.fillBackgroundStrip(g, 10, 160, 220, lineH + 10);
            // Reset here in case the page index is past the end of the current text.
            if (this.scrollPage >= pageCount) {
                this.scrollPage = 0;
            }
            // Two lines at a time, starting at line scrollPage and left-aligned at x 20; the
            // second is skipped when the text ends on the first.
            GfxUtil.drawOutlinedString(g, text.substring(this.scrollPage * perLine, Math.min((this.scrollPage + 1) * perLine, length)), 20, 165, Graphics.TOP | Graphics.LEFT, this.toastOutline, this.toastColor);
            if ((this.scrollPage + 1) * perLine < length) {
                GfxUtil.drawOutlinedString(g, text.substring((this.scrollPage + 1) * perLine, Math.min((this.scrollPage + 2) * perLine, length)), 20, lineH + 165, Graphics.TOP | Graphics.LEFT, this.toastOutline, this.toastColor);
            }
            // longer messages page forward every 20 frames or restart on a key press
            if (length > perLine << 1) {
                if (this.scrollTick++ % 20 == 19) {
                    this.scrollPage += 2;
                    if (this.scrollPage >= pageCount) {
                        this.scrollPage = 0;
                    }
                }
                else {
                    final int keyState = this.gameCanvas.getKeyState();
                    this.gameCanvas.clearKeyState();
                    if (keyState != 0) {
                        this.scrollPage = 0;
                        this.scrollTick = 0;
                    }
                }
            }
        }
    }

    /**
     * outlineColor and textColor are passed to GfxUtil.drawOutlinedString as its last two
     * arguments.
     */
    public final void showToast(final String toastText, final int outlineColor, final int textColor) {
        // Restarts the 15-frame display even when a toast is already showing; the paging position
        // is not reset.
        this.messageTimer = 15;
        this.toastText = toastText;
        this.toastOutline = outlineColor;
        this.toastColor = textColor;
    }

    public final void clearToast() {
        this.messageTimer = 0;
    }

    /**
     * Fill width = width × value / max; for example, 157 × 30 / 60 = 78. An out-of-range value or a
     * max of 0 or less draws nothing, which also avoids dividing by zero. The lower strip is 6 px
     * tall with shortStrip and 7 px without.
     */
    private static void drawGauge(final Graphics g, final int x, final int y, final int width, final int value, final int max, final int[] colors, final boolean shortStrip) {
        if (value < 0 || value > max) {
            return;
        }
        if (max <= 0) {
            return;
        }
        int extraHeight = 3;
        if (shortStrip) {
            extraHeight = 2;
        }
        // x is not read: the bar starts at x 83. The 6 px upper strip uses colors[0] and the lower
        // strip colors[2].
        final int fill = width * value / max;
        if (fill > 0) {
            g.setColor(colors[0]);
            g.fillRect(83, y, fill, 6);
            g.setColor(colors[2]);
            g.fillRect(83, y + 6, fill, extraHeight + 4);
        }
    }

    public static void drawStatusBars(final Graphics graphics) {
        // Negative energy is written back to the player as 0 before any bar is drawn.
        if (Sprite.player.energy < 0) {
            Sprite.player.energy = 0;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // Black backgrounds under the hp bar, x 83 to 240 and 12 px tall, and the full-width
        // experience row.
        graphics.fillRect(83, 2, 157, 12);
        graphics.fillRect(0, 16, 240, 13);
        // hp uses the full 157 px and the shorter lower strip; experience uses 113 px and the
        // taller strip.
        drawGauge(graphics, 83, 2, 157, Sprite.player.hp, Sprite.player.maxHp, StringTable.hpGaugeColors, true);
        drawGauge(graphics, 83, 16, 113, Sprite.player.experience, Sprite.player.threshold, StringTable.expGaugeColors, false);
        StringTable.iconSprites.drawFrame(graphics, 0, 0, 0);
        // The level number is centred at x 53 for one digit and at x 56 from 10 up.
        if (Sprite.player.level < 10) {
            GfxUtil.drawNumberCentered(graphics, StringTable.iconSprites, 53, 0, Sprite.player.level, false, true);
        }
        else {
            GfxUtil.drawNumberCentered(graphics, StringTable.iconSprites, 56, 0, Sprite.player.level, false, true);
        }
        // A target whose hp has reached 0 is dropped here, so its bar stops showing.
        if (Scene.activeTarget != null) {
            if (Scene.activeTarget.hp > 0) {
                final int targetHp = Scene.activeTarget.hp;
                final int targetMax = Scene.activeTarget.maxHp;
                int fill;
                // The target bar is 147 px wide; fill = hp × 147 / maxHp, drawn
                // only when positive.
                if (targetHp >= 0 && targetHp <= targetMax && targetMax > 0 && (fill = targetHp * 147 / targetMax) > 0) {
                    // Target bar: a 147 × 12 panel with an outline, two highlight lines and a 9 px
                    // fill, each fill px wide from x 76.
                    graphics.setColor(6169641);
                    graphics.fillRect(75, 278, 147, 12);
                    graphics.setColor(0);
                    graphics.drawRect(75, 278, 147, 12);
                    graphics.setColor(16383857);
                    graphics.drawLine(76, 279, fill + 75 - 1, 279);
                    graphics.setColor(16766506);
                    graphics.drawLine(76, 280, fill + 75 - 1, 280);
                    graphics.setColor(16748842);
                    graphics.fillRect(76, 281, fill - 1, 9);
                }
                graphics.setColor(16748124);
                final String targetName = Scene.activeTarget.unitName;
                // frameId and frameTime hold frame 7's width and height; the name plate is frame 7
                // at (15, 273) with frame 30 at its right end, and the name is centred over the
                // plate's first width - 5 px.
                final int frameId = StringTable.uiSprites.getFrameWidth(7);
                final int frameTime = StringTable.uiSprites.getFrameHeight(7);
                StringTable.uiSprites.drawFrame(graphics, 15, 273, 7);
                graphics.setColor(15905136);
                graphics.drawLine(15, 273, 15, frameTime + 273 - 1);
                StringTable.uiSprites.drawFrame(graphics, frameId + 15 - 5, 271, 30);
                graphics.setColor(12483153);
                graphics.drawString(targetName, 15 + (frameId - 5) / 2, 273 + (frameTime - StringTable.lineHeight) / 2 + 1, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                Scene.activeTarget = null;
            }
        }
        final int barHeight = StringTable.iconSprites.getFrameHeight(1);
        // Bottom bar: frame 1 at the left edge and its high-bit variant at x 240, both aligned to
        // the screen bottom.
        StringTable.iconSprites.drawFrame(graphics, 0, 320 - barHeight, 1);
        StringTable.iconSprites.drawFrame(graphics, 240, 320 - barHeight, -2147483647);
        final int energy = Sprite.player.energy;
        final int maxEnergy = Sprite.player.maxEnergy;
        if (energy >= 0 && energy <= maxEnergy && maxEnergy > 0) {
            // Energy fill out of 118 px: 45 of 90 gives 59.
            final int fill = energy * 118 / maxEnergy;
            if (fill > 0) {
                graphics.setColor(StringTable.mpGaugeColors[0]);
                graphics.fillRect(61, 305, fill, 6);
                graphics.setColor(StringTable.mpGaugeColors[2]);
                graphics.fillRect(61, 311, fill, 7);
            }
            final int frameId = StringTable.iconSprites.getFrameWidth(12);
            // A full bar blinks frame 12 in its centre on 11 of every 15 frames, when frameCounter
            // % 15 is 0 to 10.
            if (fill == 118 && GameScreen.frameCounter % 15 <= 10) {
                StringTable.iconSprites.drawFrame(graphics, 61 + (118 - frameId) / 2, 305, 12);
            }
        }
        StringTable.itemSprites.drawFrame(graphics, 8, 320 - barHeight + 4, 12);
        StringTable.itemSprites.drawFrame(graphics, 197, 320 - barHeight + 4, 13);
    }

    public final void loadSaves() {
        // Opens the three slot stores and the host's settings store; isRecordEmpty(1) returning
        // true is the case this class treats as holding data (see refreshSlotStatus and
        // confirmLoad), and here it triggers loadSettings.
        this.saveSlots = new RecordStoreManager[3];
        for (int i = 0; i < 3; ++i) {
            this.saveSlots[i] = new RecordStoreManager(StringTable.saveSlotNames[i], 2);
        }
        this.gameHost.buttonPanel = new RecordStoreManager(GameScreen.channelId, 2);
        if (this.gameHost.buttonPanel.isRecordEmpty(1)) {
            this.gameHost.introScreen.loadSettings();
        }
    }

    private void refreshSlotStatus() {
        for (int i = 0; i < this.saveSlots.length; ++i) {
            // A slot counts as occupied when isRecordEmpty(1) returns true, and its header is then
            // read from record 2; unoccupied slots keep their old header row, which the slot list
            // does not draw.
            if (this.saveSlots[i].isRecordEmpty(1)) {
                StringTable.slotData[i] = this.saveSlots[i].readRecord(2);
                this.slotOccupied[i] = true;
            }
            else {
                this.slotOccupied[i] = false;
            }
        }
    }

    public final void resetPlayTimer() {
        // Starts the play clock from zero at the current wall-clock time.
        StringTable.playMinutes = 0;
        StringTable.saveMinutes = 0;
        StringTable.lastTickMillis = System.currentTimeMillis();
    }

    public final void enterSaveScreen() {
        // Switches to gameState 35 and re-reads occupancy so drawSaveScreen reflects the stores;
        // any toast is dropped.
        GameScreen.gameState = 35;
        this.refreshSlotStatus();
        StringTable.screenState = 0;
        this.messageTimer = 0;
    }

    public final void drawSaveScreen(final Graphics g) {
        drawBackdrop(g, 1, 0, 0, 240, 320);
        this.drawSlotList(g, 40, 88);
        switch (StringTable.screenState) {
            case 1: {
                // In screenState 1 the prompt depends on the slot: labels[92] for an empty slot,
                // labels[52] for one that will be overwritten.
                if (!this.slotOccupied[this.slotCursor]) {
                    drawWrappedLines(g, StringTable.labels[92], 120, 258, 160, 16769208, 6106643, Graphics.TOP | Graphics.HCENTER, StringTable.lineHeight);
                    break;
                }
                drawWrappedLines(g, StringTable.labels[52], 120, 258, 160, 16769208, 6106643, Graphics.TOP | Graphics.HCENTER, StringTable.lineHeight);
                break;
            }
            case 2: {
                // The toast is re-armed every frame while saving. selectSlot sets slotDelay to 1,
                // so the write happens on the second frame of screenState 2, after the message has
                // been shown once.
                this.showToast(StringTable.labels[53], 2374762, 16711125);
                if (this.slotDelay-- == 0) {
                    this.saveSlots[this.slotCursor].writeRecord(Sprite.player.saveState(), 1);
                    final RecordStoreManager recordStoreManager = this.saveSlots[this.slotCursor];
                    final byte[] array = new byte[3];
                    // Elapsed whole minutes since the last anchor; the partial minute is dropped
                    // because the anchor is then reset to now.
                    final int elapsed = (int) ((System.currentTimeMillis() - StringTable.lastTickMillis) / 60000L);
                    StringTable.lastTickMillis = System.currentTimeMillis();
                    StringTable.playMinutes += elapsed;
                    // Carries full hours: 2 h 50 min plus 15 elapsed gives 65 minutes, so hours
                    // become 3 and minutes 5; a remainder of 0 is stored as 1.
                    StringTable.saveMinutes += StringTable.playMinutes / 60;
                    StringTable.playMinutes = Math.max(StringTable.playMinutes % 60, 1);
                    // The byte cast keeps the low 8 bits, so a value above 127 reads back negative
                    // in confirmLoad.
                    array[0] = (byte) StringTable.saveMinutes;
                    array[1] = (byte) StringTable.playMinutes;
                    array[2] = 1;
                    recordStoreManager.writeRecord(array, 2);
                    // Re-reads headers so the slot list shows the new time, then returns to slot
                    // selection with labels[54] as a toast.
                    this.refreshSlotStatus();
                    StringTable.screenState = 0;
                    this.showToast(StringTable.labels[54], 2374762, 16711125);
                }
                break;
            }
        }
        this.drawToast(g);
        drawSideButtons(g, 10, 11);
    }

    private void drawSlotList(final Graphics g, final int x, final int y) {
        // x and y are not read: slots are drawn at x 40 from y 88, 50 px apart.
        final int buttonHeight = StringTable.uiSprites.getFrameHeight(5);
        final int arrowWidth = StringTable.uiSprites.getFrameWidth(10);
        final int arrowY = 88 - StringTable.uiSprites.getFrameHeight(10) - 5;
        StringTable.uiSprites.drawFrame(g, 240 - arrowWidth >> 1, arrowY, 10);
        StringTable.uiSprites.drawFrame(g, 240 - arrowWidth >> 1, arrowWidth + 188 + 5, 11);
        for (int i = 0; i < 3; ++i) {
            int outlineColor;
            int textColor;
            // The highlighted slot gets arrows and brighter outline and text colors.
            if (this.slotCursor == i) {
                this.drawSlotButton(g, 40, 88 + i * 50, true);
                outlineColor = 16726545;
                textColor = 16776938;
            }
            else {
                this.drawSlotButton(g, 40, 88 + i * 50, false);
                outlineColor = 1186095;
                textColor = 12829635;
            }
            // Occupied slots show ' ' + hours + labels[55] + minutes + labels[56] from the header;
            // empty ones show labels[57].
            if (this.slotOccupied[i]) {
                StringTable.textBuffer.delete(0, StringTable.textBuffer.length());
                StringTable.textBuffer.append(" ");
                StringTable.textBuffer.append(StringTable.slotData[i][0]);
                StringTable.textBuffer.append(StringTable.labels[55]);
                StringTable.textBuffer.append(StringTable.slotData[i][1]);
                StringTable.textBuffer.append(StringTable.labels[56]);
                GfxUtil.drawOutlinedString(g, StringTable.textBuffer.toString(), 120, 88 + (buttonHeight - StringTable.lineHeight) / 2 + 2 + i * 50, Graphics.TOP | Graphics.HCENTER, outlineColor, textColor);
            }
            else {
                GfxUtil.drawOutlinedString(g, StringTable.labels[57], 120, 88 + (buttonHeight - StringTable.lineHeight) / 2 + 2 + i * 50, Graphics.TOP | Graphics.HCENTER, outlineColor, textColor);
            }
        }
    }

    /**
     * Button spans x to 240 - x, built from frame 5 and its 0x80000005 pair. The selected button
     * adds arrows that shift 1 px on alternate counter values.
     */
    public final void drawSlotButton(final Graphics graphics, final int x, final int y, final boolean selected) {
        final int doubleWidth = StringTable.uiSprites.getFrameWidth(5) << 1;
        final int buttonHeight = StringTable.uiSprites.getFrameHeight(5);
        StringTable.uiSprites.drawFrame(graphics, 240 - x - doubleWidth, y, 5);
        StringTable.uiSprites.drawFrame(graphics, x, y, 5);
        StringTable.uiSprites.drawFrame(graphics, 240 - x, y, -2147483643);
        final int arrowHeight = StringTable.uiSprites.getFrameHeight(12);
        if (selected) {
            int arrowX = x;
            if ((GfxUtil.counter & 0x1) == 0x0) {
                --arrowX;
            }
            // Arrows are centred vertically on the button, at y - (arrowHeight - buttonHeight) /
            // 2, and move 1 px outward on even counter values.
            StringTable.uiSprites.drawFrame(graphics, arrowX - 2, y - (arrowHeight - buttonHeight) / 2, 12);
            StringTable.uiSprites.drawFrame(graphics, 240 - arrowX + 2, y - (arrowHeight - buttonHeight) / 2, -2147483636);
        }
    }

    public final void selectSlot() {
        // First confirm opens the prompt (1), second starts the save (2); in state 2 a confirm
        // does nothing until drawSaveScreen has written and set 0. Occupied and empty slots take
        // the same two steps; only the prompt text differs.
        switch (StringTable.screenState) {
            case 0: {
                StringTable.screenState = 1;
                break;
            }
            case 1: {
                StringTable.screenState = 2;
                this.slotDelay = 1;
                break;
            }
        }
    }

    public final void handleSlotKey() {
        final int pollKey = GameCanvas.getInstance().pollKey();
        // Cursor keys move the slot cursor with wrap-around only while no prompt is open.
        switch (pollKey) {
            case 8: {
                if (StringTable.screenState == 0) {
                    if (this.slotCursor < 2) {
                        ++this.slotCursor;
                    }
                    else {
                        this.slotCursor = 0;
                    }
                }
                break;
            }
            case 16: {
                this.selectSlot();
                break;
            }
            case 4: {
                if (StringTable.screenState == 0) {
                    if (this.slotCursor > 0) {
                        --this.slotCursor;
                    }
                    else {
                        this.slotCursor = 2;
                    }
                }
                break;
            }
        }
    }

    public final void enterSlotMode() {
        GameScreen.gameState = 37;
    }

    public final void drawLoadPrompt(final Graphics g) {
        drawBackdrop(g, 1, 0, 0, 240, 320);
        drawWrappedLines(g, StringTable.labels[58], 120, 110, 180, 16769208, 6106643, Graphics.TOP | Graphics.HCENTER, StringTable.lineHeight);
        drawSideButtons(g, 15, 16);
    }

    public final void handleSaveKey() {
        final int pollKey = GameCanvas.getInstance().pollKey();
        // pollKey value 16 moves on to the load slots.
        switch (pollKey) {
            case 16: {
                this.enterLoadMode();
                break;
            }
        }
    }

    public final void enterLoadMode() {
        // Same as enterSaveScreen but for the load screen, gameState 36.
        GameScreen.gameState = 36;
        this.refreshSlotStatus();
        StringTable.screenState = 0;
        this.messageTimer = 0;
    }

    public final void drawLoadScreen(final Graphics g) {
        drawBackdrop(g, 1, 0, 0, 240, 320);
        // Finds the first occupied slot; i ends at 3 only when none is occupied, and then only
        // labels[57] and the right button are shown.
        int i = 0;
        while (i < this.slotOccupied.length) {
            if (this.slotOccupied[i]) {
                break;
            }
            ++i;
        }
        if (i == 3) {
            drawSideButtons(g, -1, 11);
            drawWrappedLines(g, StringTable.labels[57], 120, 110, 160, 16769208, 6106643, Graphics.TOP | Graphics.HCENTER, StringTable.lineHeight);
            return;
        }
        this.drawSlotList(g, 40, 88);
        switch (StringTable.screenState) {
            case 1: {
                // The load prompt labels[58] appears for occupied slots; confirmLoad only enters
                // screenState 1 for those.
                if (this.slotOccupied[this.slotCursor]) {
                    drawWrappedLines(g, StringTable.labels[58], 120, 258, 160, 16769208, 6106643, Graphics.TOP | Graphics.HCENTER, StringTable.lineHeight);
                    break;
                }
                break;
            }
        }
        this.drawToast(g);
        drawSideButtons(g, 10, 11);
    }

    public final void confirmLoad() {
        switch (StringTable.screenState) {
            case 0: {
                // screenState 0 moves to 1 only for a slot holding data; screenState 1 performs
                // the load.
                if (this.saveSlots[this.slotCursor].isRecordEmpty(1)) {
                    StringTable.screenState = 1;
                    break;
                }
                break;
            }
            case 1: {
                // Restores player state from record 1 and the play clock from record 2; the anchor
                // is reset so time spent before the load is not counted.
                Sprite.player.loadState(this.saveSlots[this.slotCursor].readRecord(1));
                final byte[] record = this.saveSlots[this.slotCursor].readRecord(2);
                StringTable.saveMinutes = record[0];
                StringTable.playMinutes = record[1];
                StringTable.lastTickMillis = System.currentTimeMillis();
                // The host then resets, frees its background and enters its loading state.
                this.gameHost.resetGame();
                this.gameHost.releaseBackground();
                this.gameHost.enterLoadingState();
                break;
            }
        }
    }

    public final void handleLoadKey() {
        final int pollKey = GameCanvas.getInstance().pollKey();
        switch (pollKey) {
            case 8: {
                if (StringTable.screenState == 0) {
                    if (this.slotCursor < 2) {
                        ++this.slotCursor;
                    }
                    else {
                        this.slotCursor = 0;
                    }
                }
                break;
            }
            case 16: {
                this.confirmLoad();
                break;
            }
            case 4: {
                if (StringTable.screenState == 0) {
                    if (this.slotCursor > 0) {
                        --this.slotCursor;
                    }
                    else {
                        this.slotCursor = 2;
                    }
                }
                break;
            }
        }
    }

    /**
     * Unlocks stage groups from the current level: maxStage rises to the group of curLevel and of
     * curLevel + 1 and is never lowered here. Example: curLevel 5 is group 1 and level 6 is group
     * 2, so maxStage becomes 2. Levels in group 10 (60 to 63) change nothing, ungrouped levels
     * give -1, which never beats maxStage, and a stored 10 is first reset to 0.
     */
    public final int getMaxStage() {
        if (StringTable.maxStage == 10) {
            StringTable.maxStage = 0;
        }
        final int group = this.getStageGroup(GameScreen.curLevel);
        if (group != 10) {
            if (group > StringTable.maxStage) {
                StringTable.maxStage = group;
            }
            final int nextGroup = this.getStageGroup(GameScreen.curLevel + 1);
            if (StringTable.maxStage < nextGroup) {
                StringTable.maxStage = nextGroup;
            }
        }
        return StringTable.maxStage;
    }

    public final void enterIntro() {
        // Prepares the world map: loads the map picture once, resets the marquee, puts the cursor
        // on the highest unlocked stage and starts in the map phase.
        if (StringTable.mapImage == null) {
            StringTable.mapImage = ResourceReader.loadImage("/res/sptpng2.bin", 4);
        }
        this.resetIntroScroll(0);
        this.stageCursor = this.getMaxStage();
        this.introPhase = 0;
        // 2400 values make one 240 × 10 strip, all set to the same ARGB value, which drawIntro
        // blends three times behind the stage name.
        if (Scene.introBuffer == null) {
            Scene.introBuffer = new int[2400];
            for (int i = 0; i < Scene.introBuffer.length; ++i) {
                Scene.introBuffer[i] = -1726605802;
            }
        }
        // Music is stopped while the map is shown.
        if (GameScreen.soundEnabled) {
            GameScreen.soundPlayer.stop();
        }
    }

    /**
     * Maps a level to its stage group: 0 for level 0, then groups of six or seven levels up to 9
     * for 50 to 55, 10 for 60 to 63, and -1 for anything else, including 56 to 59.
     */
    public final int getStageGroup(final int level) {
        switch (level) {
            default: {
                return -1;
            }
            case 0: {
                return 0;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                return 1;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                return 2;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                return 3;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                return 4;
            }
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30: {
                return 5;
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36: {
                return 6;
            }
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43: {
                return 7;
            }
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49: {
                return 8;
            }
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55: {
                return 9;
            }
            case 60:
            case 61:
            case 62:
            case 63: {
                return 10;
            }
        }
    }

    public final void drawIntro(final Graphics g) {
        switch (this.introPhase) {
            case 0: {
                // Map phase: unlocked stages (index up to maxStage) use marker frame 20, locked
                // ones frame 22, and the cursor stage gets pose 11 of animation 4 cycling over 4
                // frames above its marker.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(StringTable.mapImage, 0, 15, Graphics.TOP | Graphics.LEFT);
                final int markerWidth = StringTable.uiSprites.getFrameWidth(22);
                for (int i = 0; i < StringTable.stageCount; ++i) {
                    if (i <= StringTable.maxStage) {
                        StringTable.uiSprites.drawFrame(g, StringTable.stageCoords[i][0], StringTable.stageCoords[i][1], 20);
                    }
                    else {
                        StringTable.uiSprites.drawFrame(g, StringTable.stageCoords[i][0], StringTable.stageCoords[i][1], 22);
                    }
                    if (this.stageCursor == i) {
                        Animation.getAnimation(4).drawPose(g, StringTable.stageCoords[i][0] + markerWidth / 2, StringTable.stageCoords[i][1] - 3, 11, GameScreen.frameCounter % 4, 0);
                    }
                }
                g.setClip(0, 0, 240, 320);
                for (int j = 0; j < 3; ++j) {
                    // The strip is drawn with alpha processing at y 21, 31 and 41, covering y 21
                    // to 51 behind the marquee.
                    g.drawRGB(Scene.introBuffer, 0, 240, 0, 21 + j * 10, 240, 10, true);
                }
                // scrollLength = text width + 240; the text starts at x 240 + scrollX and moves 6
                // px left per frame, restarting once its right edge passes x 0. A 60 px name
                // restarts once scrollX reaches -306, after 51 moves.
                final int scrollLength = this.gameCanvas.font.stringWidth(StringTable.messages[StringTable.stageNameIndex[this.stageCursor]]) + 240;
                g.setClip(0, 20, 240, 30);
                g.setColor(12945233);
                g.drawString(StringTable.messages[StringTable.stageNameIndex[this.stageCursor]], 240 + this.scrollX, 21 + (30 - StringTable.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                if (this.scrollX + scrollLength < 0) {
                    this.scrollX = 0;
                }
                else {
                    this.scrollX -= 6;
                }
                // Any held key restarts the marquee, and the key state is cleared on every map
                // frame.
                final int keyState = this.gameCanvas.getKeyState();
                this.gameCanvas.clearKeyState();
                if (keyState != 0) {
                    this.scrollX = 0;
                }
                g.setClip(0, 0, 240, 320);
                break;
            }
            case 1: {
                // Briefing phase: the clip is the estimated text height, lineCount lines of
                // lineHeight + 2, centred on y 160. The text starts just below the clip and
                // scrollStep moves it up 2 px per frame until scrollY = -clipHeight, where its top
                // meets the clip top; e.g. 3 lines of 16 px give a clip from y 136 to 184 and a
                // 24-frame scroll.
                final int perLine = 220 / StringTable.charWidthLimit;
                final int lineCount = (StringTable.messages[this.menuLabelIndex[this.stageCursor]].length() - 1) / perLine + 1;
                final int clipHeight = lineCount * (StringTable.lineHeight + 2);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(10, 160 - clipHeight / 2, 220, clipHeight);
                this.scrollStep(drawWrappedLines(g, StringTable.messages[this.menuLabelIndex[this.stageCursor]], 10, 160 + clipHeight / 2 + this.scrollY, 220, 16777215, 16777215, Graphics.TOP | Graphics.LEFT, StringTable.lineHeight + 2), clipHeight, 3);
                g.setClip(0, 0, 240, 320);
                // The prompt labels[59] blinks, shown on 3 of every 5 frames.
                if (GameScreen.frameCounter % 5 < 3) {
                    g.setColor(16777215);
                    g.drawString(StringTable.labels[59], 120, 295, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
        }
    }

    public final void handleIntroKey() {
        // Map keys: 8 or 2 next and 1 or 4 previous, wrapping within 0 to maxStage, only in the
        // map phase; 16 confirms; 128 in the briefing starts the stage. refresh clears the input
        // after each of these keys.
        final int pollKey = GameCanvas.getInstance().pollKey();
        switch (pollKey) {
            case 8:
            case 2: {
                if (this.introPhase == 0) {
                    ++this.stageCursor;
                    if (this.stageCursor > StringTable.maxStage) {
                        this.stageCursor = 0;
                    }
                }
                refresh();
                break;
            }
            case 1:
            case 4: {
                if (this.introPhase == 0) {
                    --this.stageCursor;
                    if (this.stageCursor < 0) {
                        this.stageCursor = StringTable.maxStage;
                    }
                }
                refresh();
                break;
            }
            case 16: {
                this.confirmIntroStage();
                refresh();
                break;
            }
            case 128: {
                if (this.introPhase == 1) {
                    // Starts the level from stageCoords column 2 with start x 0, and returns to
                    // the map phase for the next visit.
                    this.gameHost.currentScene.enterScene(StringTable.stageCoords[this.stageCursor][2], 0, 0, 0);
                    Scene.startX = 0;
                    this.introPhase = 0;
                }
                refresh();
                break;
            }
        }
    }

    public final void confirmIntroStage() {
        // In the map phase stage 0 starts at once and any other stage opens its briefing with the
        // scroll reset; in the briefing phase nothing happens here.
        switch (this.introPhase) {
            case 0: {
                this.resetIntroScroll(10);
                if (this.stageCursor != 0) {
                    this.introPhase = 1;
                    break;
                }
                this.gameHost.currentScene.enterScene(StringTable.stageCoords[this.stageCursor][2], 0, 0, 0);
                Scene.startX = 0;
                this.introPhase = 0;
                break;
            }
        }
    }

    public static void refresh() {
        // Clears both the held key state and the polled keys so a handled press cannot act again
        // on the next frame.
        GameCanvas.getInstance().clearKeyState();
        GameCanvas.getInstance().resetKeys();
    }

    public final void drawCredits(final Graphics graphics) {
        drawBackdrop(graphics, 9, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(255);
        GfxUtil.drawOutlinedString(graphics, StringTable.labels[45], 120, 130, Graphics.TOP | Graphics.HCENTER, 2374762, 16711125);
        drawSideButtons(graphics, 10, 11);
    }

    public final void exitGame() {
        // Reads the held key state rather than pollKey; value 16 ends the MIDlet through
        // notifyDestroyed.
        switch (GameCanvas.getInstance().getKeyState()) {
            case 16: {
                this.gameCanvas.midlet.notifyDestroyed();
                refresh();
                break;
            }
        }
    }

    public final void drawPauseScreen(final Graphics graphics) {
        // Black screen with the paused text centred and the back label in the lower right corner.
        GfxUtil.fillClipRect(graphics, 0, 0, 240, 320, 0);
        GfxUtil.drawOutlinedString(graphics, "游戏暂停中", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 7949, 6246231);
        GfxUtil.drawOutlinedString(graphics, "返回", 237, 317, Graphics.BOTTOM | Graphics.RIGHT, 2374762, 16711125);
    }

    private void resetIntroScroll(final int n) {
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Moves scrollY up 2 px per call until scrollY + distance reaches 0, then clamps scrollY to
     * -distance and returns true on every later call.
     */
    private boolean scrollStep(final int linesDrawn, final int distance, final int n3) {
        if (this.scrollY + distance <= 0) {
            this.scrollY = -distance;
            return true;
        }
        this.scrollY -= 2;
        return false;
    }

    public final void enterSplash() {
        // Starts the opening (gameState 50) with frameCounter at 0; the pictures and the animation
        // are loaded only if still null, and any loading exception is printed and the opening
        // starts anyway.
        GameScreen.gameState = 50;
        GameScreen.frameCounter = 0;
        try {
            for (int i = 0; i < StringTable.splashImages.length; ++i) {
                if (StringTable.splashImages[i] == null) {
                    StringTable.splashImages[i] = ResourceReader.loadImage("/res/cg.bin", i + 1);
                }
            }
            if (StringTable.introAnim == null) {
                StringTable.introAnim = Animation.loadAnimation(63, 2);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Full overlay alpha, so the first fade starts from fully covered.
        StringTable.fadeAlpha = 255;
        this.introStep = 0;
        this.introSubPhase = 0;
    }

    public final void drawSplash(final Graphics graphics) {
        // Per-frame state machine of phase (introSubPhase) and step (introStep): phase 0 shows
        // picture 0, phase 1 picture 1 with three dialogs, phase 2 the figure's slides with two
        // dialogs, and phase 3 its poses before startNewGame. Dialogs advance only when drawDialog
        // reports key state 128.
        switch (this.introSubPhase) {
            case 0: {
                switch (this.introStep) {
                    case 0: {
                        // Fades picture 0 in at y 56 over 5 frames, then holds: fadeInSplash keeps
                        // returning true at alpha 0, so stepCounter reaches 11 on the 15th frame.
                        if (this.fadeInSplash(graphics, 5, StringTable.splashImages[0], 0, 0, 56, true) && ++this.stepCounter >= 11) {
                            this.introStep = 1;
                            this.animTick = 0;
                            this.stepCounter = 0;
                        }
                        break;
                    }
                    case 1: {
                        // Slides picture 0 until its bottom sits at y 190, where the lower band
                        // starts; slideImage returns true from its 31st call, so the step ends on
                        // the 41st frame.
                        if (this.slideImage(graphics, StringTable.splashImages[0], 0, 56, 0, 320 - StringTable.splashImages[0].getHeight() - 130, 30) && ++this.stepCounter >= 11) {
                            this.introStep = 2;
                            StringTable.fadeAlpha = 0;
                            this.stepCounter = 0;
                        }
                        break;
                    }
                    case 2: {
                        // Fades out from alpha 0: 6 frames to pass 255, then 4 more until
                        // stepCounter reaches 5, when phase 1 starts fully covered at alpha 255.
                        if (this.fadeInSplash(graphics, 5, StringTable.splashImages[0], 0, 0, 320 - StringTable.splashImages[0].getHeight() - 130, false) && ++this.stepCounter >= 5) {
                            this.introSubPhase = 1;
                            StringTable.fadeAlpha = 255;
                            this.introStep = 0;
                            this.stepCounter = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.introStep) {
                    case 0: {
                        // Starting at 255, the first call adds 51 and passes 255, so this step
                        // lasts a single frame.
                        if (this.fadeInSplash(graphics, 5, StringTable.splashImages[1], 0, 0, 56, false)) {
                            this.introStep = 1;
                            this.animTick = 0;
                            this.stepCounter = 0;
                        }
                        break;
                    }
                    case 1: {
                        // Step order in this phase is 0, 1, 3, 2. Until two counts are reached the
                        // picture fades in, waits one extra frame, then shows messages[0] until
                        // confirmed; after that picture 1 slides horizontally until its right edge
                        // meets x 240.
                        if (this.stepCounter >= 2) {
                            if (this.slideImage(graphics, StringTable.splashImages[1], 0, 56, 240 - StringTable.splashImages[1].getWidth(), 56, 30)) {
                                // The end of the slide leads to step 3 with alpha 0.
                                this.introStep = 3;
                                StringTable.fadeAlpha = 0;
                                this.stepCounter = 0;
                            }
                            break;
                        }
                        if (this.fadeInSplash(graphics, 5, StringTable.splashImages[1], 0, 0, 56, true)) {
                            if (this.stepCounter < 1) {
                                ++this.stepCounter;
                                return;
                            }
                            if (this.drawDialog(graphics, StringTable.labels[69], StringTable.messages[0], false)) {
                                ++this.stepCounter;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.stepCounter >= 1) {
                            GfxUtil.fillClipRect(graphics, 0, 0, 240, 320, 0);
                            this.introSubPhase = 2;
                            this.introStep = 0;
                            this.stepCounter = 0;
                            break;
                        }
                        this.slideImage(graphics, StringTable.splashImages[1], 0, 56, 240 - StringTable.splashImages[1].getWidth(), 56, 30);
                        // Once messages[2] is confirmed the screen is blacked out and phase 2
                        // begins.
                        if (this.drawDialog(graphics, StringTable.labels[69], StringTable.messages[2], false)) {
                            ++this.stepCounter;
                        }
                        break;
                    }
                    case 3: {
                        if (this.stepCounter >= 1) {
                            this.drawSplashFrame(graphics);
                            this.introStep = 2;
                            this.stepCounter = 0;
                            break;
                        }
                        // slideImage is called only to redraw the picture at its end position; it
                        // keeps returning true there.
                        this.slideImage(graphics, StringTable.splashImages[1], 0, 56, 240 - StringTable.splashImages[1].getWidth(), 56, 30);
                        // Once messages[1] under speaker labels[77] is confirmed, step 2 follows.
                        if (this.drawDialog(graphics, StringTable.labels[77], StringTable.messages[1], false)) {
                            ++this.stepCounter;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.introStep) {
                    case 0: {
                        // messages[3] over the black bands; once confirmed, a white frame precedes
                        // step 1.
                        if (this.stepCounter >= 1) {
                            GfxUtil.fillClipRect(graphics, 0, 0, 240, 320, 16777215);
                            this.drawSplashFrame(graphics);
                            this.introStep = 1;
                            this.stepCounter = 0;
                            break;
                        }
                        this.drawSplashFrame(graphics);
                        if (this.drawDialog(graphics, StringTable.labels[69], StringTable.messages[3], false)) {
                            ++this.stepCounter;
                        }
                        break;
                    }
                    case 1: {
                        // One black frame, then step 3 with the slide counter reset.
                        GfxUtil.fillClipRect(graphics, 0, 0, 240, 320, 0);
                        this.introStep = 3;
                        this.stepCounter = 0;
                        this.animTick = 0;
                        break;
                    }
                    case 2: {
                        this.introSubPhase = 3;
                        this.animFrame = 0;
                        this.introStep = 0;
                        break;
                    }
                    case 3: {
                        // The figure slides up from y 204 during the first 5 frames (animTick 1 to
                        // 5); from the 8th frame stepCounter is pinned at 7 and messages[4] is
                        // shown; confirming sets it to 21, which resumes the slide from animTick 5
                        // until slideAnim ends on the fifth further call.
                        if (this.stepCounter <= 4) {
                            this.slideAnim(graphics, StringTable.introAnim, 127, 204, 127, 142, 9, 0);
                        }
                        if (++this.stepCounter == 8) {
                            this.stepCounter = 7;
                            graphics.setColor(0);
                            graphics.fillRect(0, 220, 240, 60);
                            if (this.drawDialog(graphics, StringTable.labels[69], StringTable.messages[4], false)) {
                                this.stepCounter = 20;
                                ++this.stepCounter;
                            }
                        }
                        if (this.stepCounter > 20 && this.slideAnim(graphics, StringTable.introAnim, 127, 204, 127, 142, 9, 0)) {
                            this.introStep = 4;
                            this.animFrame = 0;
                            this.animTick = 0;
                            this.stepCounter = 0;
                        }
                        break;
                    }
                    case 4: {
                        // Once messages[5] is confirmed the figure slides from y 142 down to 184
                        // over 9 frames, then step 2 moves on to phase 3.
                        if (this.stepCounter >= 1) {
                            if (this.slideAnim(graphics, StringTable.introAnim, 127, 142, 127, 184, 9, 0)) {
                                this.introStep = 2;
                                this.animFrame = 0;
                                this.stepCounter = 0;
                            }
                            break;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 220, 240, 60);
                        if (this.drawDialog(graphics, StringTable.labels[69], StringTable.messages[5], false)) {
                            ++this.stepCounter;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.introStep) {
                    case 0: {
                        // Phase 3 steps run 0, 1, 3, 4, 5, 2: pose 1 for 20 frames, pose 2 for 6,
                        // pose 3 for 3, a shaking pose 3, pose 4, then the white ending; each pose
                        // holds its last frame once played.
                        StringTable.introAnim.drawPose(graphics, 127, 183, 1, this.animFrame, 0);
                        this.drawSplashFrame(graphics);
                        if (++this.animFrame >= StringTable.introAnim.getPoseLength(1)) {
                            this.animFrame = StringTable.introAnim.getPoseLength(1) - 1;
                        }
                        if (++this.stepCounter >= 20) {
                            this.introStep = 1;
                            this.stepCounter = 0;
                            this.animFrame = 0;
                        }
                        break;
                    }
                    case 1: {
                        StringTable.introAnim.drawPose(graphics, 127, 183, 2, this.animFrame, 0);
                        this.drawSplashFrame(graphics);
                        if (++this.animFrame >= StringTable.introAnim.getPoseLength(2)) {
                            this.animFrame = StringTable.introAnim.getPoseLength(2) - 1;
                        }
                        if (++this.stepCounter >= 6) {
                            this.introStep = 3;
                            this.stepCounter = 0;
                            this.animFrame = 0;
                        }
                        break;
                    }
                    case 2: {
                        // White screen for 5 frames, then the pictures and the animation are
                        // released and the game starts with Scene.mode 0.
                        GfxUtil.fillClipRect(graphics, 0, 0, 240, 320, 16777215);
                        if (++this.stepCounter >= 5) {
                            for (int i = 0; i < StringTable.splashImages.length; ++i) {
                                if (StringTable.splashImages[i] != null) {
                                    StringTable.splashImages[i] = null;
                                }
                            }
                            if (StringTable.introAnim != null) {
                                StringTable.introAnim = null;
                            }
                            this.gameHost.startNewGame();
                            Scene.mode = 0;
                            this.stepCounter = 0;
                        }
                        break;
                    }
                    case 3: {
                        StringTable.introAnim.drawPose(graphics, 127, 183, 3, this.animFrame, 0);
                        this.drawSplashFrame(graphics);
                        if (++this.animFrame >= StringTable.introAnim.getPoseLength(3)) {
                            this.animFrame = StringTable.introAnim.getPoseLength(3) - 1;
                        }
                        if (++this.stepCounter >= 3) {
                            this.introStep = 4;
                            this.stepCounter = 0;
                            this.animFrame = 0;
                        }
                        break;
                    }
                    case 4: {
                        StringTable.introAnim.drawPose(graphics, 127, 183, 3, 0, 0);
                        // On frames 1 to 4 a second copy of pose 3 is drawn 1 px off in a
                        // different direction; from the 5th frame messages[6] waits for
                        // confirmation.
                        if (this.stepCounter == 1) {
                            StringTable.introAnim.drawPose(graphics, 128, 184, 3, 0, 0);
                        }
                        if (this.stepCounter == 2) {
                            StringTable.introAnim.drawPose(graphics, 126, 184, 3, 0, 0);
                        }
                        if (this.stepCounter == 3) {
                            StringTable.introAnim.drawPose(graphics, 126, 182, 3, 0, 0);
                        }
                        if (this.stepCounter == 4) {
                            StringTable.introAnim.drawPose(graphics, 128, 184, 3, 0, 0);
                        }
                        this.drawSplashFrame(graphics);
                        if (++this.stepCounter >= 5 && this.drawDialog(graphics, StringTable.labels[69], StringTable.messages[6], false)) {
                            this.stepCounter = 0;
                            this.animFrame = 0;
                            this.introStep = 5;
                        }
                        break;
                    }
                    case 5: {
                        // The first 14 frames show only the black bands; from the 15th pose 4
                        // plays, and on the 30th step 2 follows.
                        if (++this.stepCounter >= 15) {
                            StringTable.introAnim.drawPose(graphics, 127, 183, 4, this.animFrame, 0);
                            if (++this.animFrame >= StringTable.introAnim.getPoseLength(4)) {
                                this.animFrame = StringTable.introAnim.getPoseLength(4) - 1;
                            }
                            if (this.stepCounter >= 30) {
                                this.introStep = 2;
                                this.stepCounter = 0;
                            }
                        }
                        this.drawSplashFrame(graphics);
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void handleSplashKey() {
        // Reads the held key state: 64 restarts the opening, and 32 jumps to the final white step,
        // which releases the resources and starts the game.
        final int keyState = this.gameCanvas.getKeyState();
        if (keyState == 64) {
            this.enterSplash();
        }
        if (keyState == 32) {
            this.introStep = 2;
            this.introSubPhase = 3;
        }
    }

    private void drawSplashFrame(final Graphics graphics) {
        // Black bands over y 0 to 56 and 190 to 320 leave a 134 px window; every opening step
        // draws them after its content.
        GfxUtil.fillClipRect(graphics, 0, 0, 240, 56, 0);
        GfxUtil.fillClipRect(graphics, 0, 190, 240, 130, 0);
    }

    /**
     * Draws the image at y, then an overlay whose color is fadeAlpha << 24. With fadeIn, alpha
     * drops by 51 and finishes at 0 on the 5th call from 255 (255 = 5 × 51). Without fadeIn, it
     * rises by 51 and finishes only after passing 255, on the 6th call from 0.
     */
    private boolean fadeInSplash(final Graphics graphics, final int n, final Image image, final int n2, final int n3, final int y, final boolean fadeIn) {
        // The picture is drawn at x 0 and y, then framed by the bands, then covered by the
        // overlay.
        graphics.drawImage(image, 0, y, 0);
        this.drawSplashFrame(graphics);
        // The overlay color carries fadeAlpha in its top byte and 0 in the color bits.
        GfxUtil.clearScreen(graphics, 0, 0, 240, 320, StringTable.fadeAlpha << 24);
        if (fadeIn) {
            StringTable.fadeAlpha = StringTable.fadeAlpha - 51;
            if (StringTable.fadeAlpha <= 0) {
                StringTable.fadeAlpha = 0;
                return true;
            }
        }
        else {
            StringTable.fadeAlpha = StringTable.fadeAlpha + 51;
            if (StringTable.fadeAlpha > 255) {
                StringTable.fadeAlpha = 255;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the image from (0, 56) to (endX, endY) over 30 frames in 10-bit fixed point. For endX =
     * 90 the step is (90 << 10) / 30 = 3072, and 30 × 3072 >> 10 = 90. It returns true on the 31st
     * call and holds at the end.
     */
    private boolean slideImage(final Graphics g, final Image image, final int startX, final int startY, final int endX, final int endY, final int frames) {
        // 10-bit fixed point steps over 30 frames
        final int stepX = (endX << 10) / 30;
        // Truncation can stop a short slide early: endY - 56 = 4 gives a step of 4096 / 30 = 136,
        // and 30 × 136 >> 10 = 3, so the picture ends 3 px down instead of 4.
        final int stepY = (endY - 56 << 10) / 30;
        g.drawImage(image, 0 + (this.animTick * stepX >> 10), 56 + (this.animTick * stepY >> 10), 0);
        this.drawSplashFrame(g);
        if (++this.animTick > 30) {
            this.animTick = 30;
            return true;
        }
        return false;
    }

    /**
     * Same fixed-point scheme over 9 frames, moving only vertically at x 127 from y startY to y
     * endY. It returns true on the 10th call.
     */
    private boolean slideAnim(final Graphics graphics, final Animation animation, final int startX, final int startY, final int endX, final int endY, final int frames, final int n6) {
        final int stepY = (endY - startY << 10) / 9;
        // From y 204 to 142 the step is (-62 << 10) / 9 = -7054; at animTick 5 the figure is at
        // 204 - 35 = 169 and at 9 it reaches 142, because >> rounds down.
        animation.drawPose(graphics, 127, startY + (this.animTick * stepY >> 10), 0, 0, 0);
        this.drawSplashFrame(graphics);
        if (++this.animTick > 9) {
            this.animTick = 9;
            return true;
        }
        return false;
    }

    /**
     * Draws speaker and text in the dialog box. Returns true, clearing the key, when the key
     * state is 128.
     */
    private boolean drawDialog(final Graphics g, final String speaker, final String text, final boolean b) {
        // Two rows of dialog frame: uiFont frames 0 and 1 at the bottom and again one font height
        // plus 5 px higher for the speaker line.
        final int leftHeight = Scene.uiFont.getFrameHeight(0);
        final int leftWidth = Scene.uiFont.getFrameWidth(0);
        final int rightHeight = Scene.uiFont.getFrameHeight(1);
        Scene.uiFont.drawFrame(g, 0, 320 - leftHeight, 0);
        Scene.uiFont.drawFrame(g, leftWidth, 320 - rightHeight, 1);
        Scene.uiFont.drawFrame(g, 0, 320 - leftHeight - GameCanvas.fontHeight - 5, 0);
        Scene.uiFont.drawFrame(g, leftWidth, 320 - rightHeight - GameCanvas.fontHeight - 5, 1);
        GfxUtil.drawOutlinedString(g, speaker, 24, 253 - GameCanvas.fontHeight - 5, Graphics.TOP | Graphics.LEFT, 5383223, 16772698);
        final Animation animation = Animation.getAnimation(30);
        // Pose 5 of animation 30 loops with frameCounter at (120, 247).
        animation.drawPose(g, 120, 247, 5, GameScreen.frameCounter % animation.getPoseLength(5), 0);
        g.setColor(12, 3, 2);
        g.fillRect(2, 320 - rightHeight, 236, rightHeight);
        g.setColor(8302450);
        GfxUtil.drawWrappedText(g, text, 0, 3, 24, 278 - GameCanvas.fontHeight - 5, 190, GameCanvas.fontHeight, false, 8302450, 8302450);
        // Only key state 128 confirms; clearing it keeps the same press from also confirming the
        // next dialog on the following frame.
        if (this.gameCanvas.getKeyState() == 128) {
            this.gameCanvas.clearKeyState();
            return true;
        }
        return false;
    }

    public final void enterBattle() {
        // Prepares the battle sequence: effectType -1, the title sheet reloaded, gameState 51 and
        // scene 0; the ritual animation is loaded only while it is null.
        this.gameHost.effectType = -1;
        StringTable.titleSprite = Sprite2.loadSprite(65, 1);
        GameScreen.gameState = 51;
        this.battleScene = 0;
        if (StringTable.ritualAnim == null) {
            StringTable.ritualAnim = Animation.loadAnimation(63, 2);
        }
    }

    public final void drawBattle(final Graphics g) {
        // Each frame starts from a white screen; scenes run 0 to 3, and scene 0's steps run 0, 4,
        // 1, 2, 3.
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        switch (this.battleScene) {
            case 0: {
                switch (this.battleStep) {
                    case 0: {
                        // Frame 0 slides in from x -137; the step is 137 / 5 = 27 px, so after
                        // five steps it rests at x -2.
                        if (this.drawSlideSprite(g, StringTable.titleSprite, 0, -137, 56, 0, 56, 5)) {
                            this.battleStep = 4;
                            this.animTick = 0;
                            this.stepCounter = 0;
                            this.shakeCounter = 0;
                        }
                        break;
                    }
                    case 1: {
                        StringTable.titleSprite.drawFrame(g, 0, 56, 0);
                        // Frame 1 enters from x 240 with a step of (102 - 240) / 5 = -27, ending
                        // at x 105.
                        if (this.drawSlideSprite(g, StringTable.titleSprite, 1, 240, 56, 102, 56, 5)) {
                            this.battleStep = 2;
                            this.animTick = 0;
                            this.stepCounter = 0;
                            this.sceneStepX = 4;
                            this.sceneStepY = 16;
                            this.sceneX1 = 0;
                            this.sceneY1 = 56;
                            this.sceneX2 = 102;
                            this.sceneY2 = 56;
                        }
                        break;
                    }
                    case 2: {
                        // The first frame of the shake sees shakeCounter 1 and draws both frames 3
                        // px left; the next draws them in place and marks the shake done, after
                        // which stepCounter counts up to 11 before step 3.
                        ++this.shakeCounter;
                        if (this.shakeCounter == 0) {
                            this.shakeX = 3;
                        }
                        else if (this.shakeCounter == 1) {
                            this.shakeX = -3;
                        }
                        else {
                            this.shakeX = 0;
                            this.shakeDone = true;
                        }
                        StringTable.titleSprite.drawFrame(g, 0 + this.shakeX, 56, 0);
                        StringTable.titleSprite.drawFrame(g, 102 + this.shakeX, 56, 1);
                        if (this.shakeDone && ++this.stepCounter >= 11) {
                            this.shakeDone = false;
                            this.battleStep = 3;
                            this.animTick = 0;
                            this.stepCounter = 0;
                            this.sceneStepX = 8;
                            this.sceneStepY = 32;
                            this.sceneX1 = 0;
                            this.sceneY1 = 56;
                            this.sceneX2 = 102;
                            this.sceneY2 = 56;
                        }
                        break;
                    }
                    case 3: {
                        // Frames 2 and 3 stay fixed while frames 0 and 1 move apart 8 px sideways
                        // and 32 px vertically per frame; after 11 frames, the last with frame 0
                        // at y 56 - 10 × 32 = -264, scene 1 starts.
                        StringTable.titleSprite.drawFrame(g, 10, 94, 2);
                        StringTable.titleSprite.drawFrame(g, 140, 94, 3);
                        StringTable.titleSprite.drawFrame(g, this.sceneX1, this.sceneY1, 0);
                        StringTable.titleSprite.drawFrame(g, this.sceneX2, this.sceneY2, 1);
                        this.sceneX1 += this.sceneStepX;
                        this.sceneY1 -= this.sceneStepY;
                        this.sceneX2 -= this.sceneStepX;
                        this.sceneY2 += this.sceneStepY;
                        if (++this.animTick > 10) {
                            this.battleScene = 1;
                            this.battleStep = 0;
                            this.animTick = 0;
                            this.stepCounter = 0;
                            this.shakeCounter = 0;
                        }
                        break;
                    }
                    case 4: {
                        // The same two-frame shake for frame 0 alone, then step 1.
                        ++this.shakeCounter;
                        if (this.shakeCounter == 0) {
                            this.shakeX = 3;
                        }
                        else if (this.shakeCounter == 1) {
                            this.shakeX = -3;
                        }
                        else {
                            this.shakeX = 0;
                            this.shakeDone = true;
                        }
                        StringTable.titleSprite.drawFrame(g, 0 + this.shakeX, 56, 0);
                        if (this.shakeDone) {
                            this.battleStep = 1;
                            this.animTick = 0;
                            this.stepCounter = 0;
                            this.shakeCounter = 0;
                            this.shakeX = 0;
                            this.shakeDone = false;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                // shakeIndex advances on even frameCounter values and stops at 6; frame 2 moves
                // right by the x offset and up by the y offset.
                if (GameScreen.frameCounter % 2 == 0) {
                    ++this.shakeIndex;
                }
                if (this.shakeIndex > 6) {
                    this.shakeIndex = 6;
                    this.flashDone = true;
                }
                StringTable.titleSprite.drawFrame(g, 10 + this.shakeOffsets[this.shakeIndex][0], 94 - this.shakeOffsets[this.shakeIndex][1], 2);
                StringTable.titleSprite.drawFrame(g, 140, 94, 3);
                // Once the index has stopped, every fourth frame is filled black over the scene;
                // after 21 frames scene 2 begins with alpha 0.
                if (this.flashDone && GameScreen.frameCounter % 4 == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (++this.stepCounter > 20) {
                    this.battleScene = 2;
                    this.animTick = 0;
                    this.stepCounter = 0;
                    StringTable.fadeAlpha = 0;
                    this.battleStep = 0;
                }
                break;
            }
            case 2: {
                switch (this.battleStep) {
                    case 0: {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        StringTable.ritualAnim.drawPose(g, 127 + this.shakeX, 183 + this.shakeY, 0, 0, 0);
                        // Pose 0 of the ritual animation on black for 30 frames.
                        if (++this.stepCounter >= 30) {
                            this.battleStep = 1;
                            this.shakeCounter = 0;
                        }
                        break;
                    }
                    case 1: {
                        // Shake over five frames: (-3, -3), (0, 0), (3, 3), (-3, -3), then (0, 0),
                        // after which step 2 starts.
                        ++this.shakeCounter;
                        if (this.shakeCounter == 0) {
                            this.shakeX = 3;
                            this.shakeY = 3;
                        }
                        else if (this.shakeCounter == 1) {
                            this.shakeX = -3;
                            this.shakeY = -3;
                        }
                        else if (this.shakeCounter == 2) {
                            this.shakeX = 0;
                            this.shakeY = 0;
                        }
                        else if (this.shakeCounter == 3) {
                            this.shakeX = 3;
                            this.shakeY = 3;
                        }
                        else if (this.shakeCounter == 4) {
                            this.shakeX = -3;
                            this.shakeY = -3;
                        }
                        else {
                            this.shakeX = 0;
                            this.shakeY = 0;
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        StringTable.ritualAnim.drawPose(g, 127 + this.shakeX, 183 + this.shakeY, 0, 0, 0);
                        if (this.shakeCounter > 4) {
                            this.battleStep = 2;
                            StringTable.fadeAlpha = 0;
                        }
                        break;
                    }
                    case 2: {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        StringTable.ritualAnim.drawPose(g, 127 + this.shakeX, 183 + this.shakeY, 0, 0, 0);
                        GfxUtil.clearScreen(g, 0, 0, 240, 320, StringTable.fadeAlpha << 24);
                        // Fades to black by 12 alpha per frame; 21 steps reach 252 and the 22nd
                        // passes 255, starting scene 3.
                        StringTable.fadeAlpha += 12;
                        if (StringTable.fadeAlpha > 255) {
                            StringTable.fadeAlpha = 255;
                            this.battleScene = 3;
                            this.animTick = 0;
                            this.stepCounter = 0;
                            this.battleStep = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                final int perLine = 220 / StringTable.charWidthLimit;
                final int lineCount = (StringTable.messages[7].length() - 1) / perLine + 1;
                // The clip is five lines tall. The scroll distance is the text height plus 4
                // lines, and 30 frames after it ends, control passes to returnToTitle.
                final int clipHeight = 5 * (StringTable.lineHeight + 2);
                g.setClip(10, 160 - clipHeight / 2, 220, clipHeight);
                // The scroll ends with the text's last line in the top row of the clip: the text
                // starts at the clip bottom and travels its own height plus four lines, while the
                // clip is five lines tall.
                final boolean scrollDone = this.scrollStep(drawWrappedLines(g, StringTable.messages[7], 120, 160 + clipHeight / 2 + this.scrollY, 220, 16777215, 16777215, Graphics.TOP | Graphics.HCENTER, StringTable.lineHeight + 2), (lineCount + 4) * (StringTable.lineHeight + 2), 3);
                g.setClip(0, 0, 240, 320);
                if (scrollDone && ++this.stepCounter > 30) {
                    // After returning to title, scene 2 step 0 is stored with the counters
                    // cleared.
                    this.gameHost.returnToTitle(false);
                    this.battleScene = 2;
                    this.battleStep = 0;
                    this.animTick = 0;
                    this.stepCounter = 0;
                }
                break;
            }
        }
    }

    /**
     * Moves frame from x startX toward endX at y 56 in five integer steps. For example, (0 - -137)
     * / 5 gives 27 px per frame. It returns true on the 6th call.
     */
    private boolean drawSlideSprite(final Graphics graphics, final Sprite2 sprite, final int frame, final int startX, final int startY, final int endX, final int endY, final int frames) {
        final int step = (endX - startX) / 5;
        sprite.drawFrame(graphics, startX + this.animTick * step, 56 + 0, frame);
        if (++this.animTick > 5) {
            this.animTick = 5;
            return true;
        }
        return false;
    }

    /**
     * Opens the confirmation box at y 106 with the given height; either line may be null.
     * confirmAction or cancelAction closes it.
     */
    private void setupMessage(final int y, final int height, final String title, final String subtitle) {
        this.textVisible = true;
        this.textY = 106;
        this.confirmBoxHeight = height;
        this.titleLine = title;
        this.subLine = subtitle;
    }

    private void drawMessage(final Graphics g) {
        if (!this.textVisible) {
            return;
        }
        // Background strip from the host at the box top, with the title 5 px below it and the
        // subtitle one font height lower.
        this.gameHost.fillBackgroundStrip(g, 0, this.textY, 0, this.confirmBoxHeight);
        g.setColor(16777215);
        if (this.titleLine != null) {
            g.drawString(this.titleLine, 120, this.textY + 5, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.subLine != null) {
            g.drawString(this.subLine, 120, this.textY + GameCanvas.fontHeight + 5, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void confirmAction() {
        // Carries out the open box's action according to gameState and screenState, then closes
        // the box.
        switch (GameScreen.gameState) {
            case 32: {
                switch (StringTable.screenState) {
                    case 1: {
                        if (this.selectedItem != null) {
                            // One item is bought at its cost when hasRoomForType2 allows it;
                            // otherwise labels[37] is shown and no gold is spent.
                            if (Sprite.player.weapons.hasRoomForType2(this.selectedItem.id, this.pageIndex)) {
                                Sprite.player.spendGold(this.selectedItem.getCost());
                                Sprite.player.weapons.addNewItem(this.selectedItem.id);
                                this.showToast(StringTable.labels[51], 2374762, 16711125);
                                this.showToast(StringTable.labels[51], 2374762, 16711125);
                            }
                            else {
                                this.showToast(StringTable.labels[37], 2374762, 16711125);
                            }
                        }
                        else if (Sprite.player.tools.hasRoomForType0(this.selectedSkill.level, this.pageIndex)) {
                            Sprite.player.spendGold(this.selectedSkill.count * this.pageIndex);
                            Sprite.player.tools.addItems(this.selectedSkill.level, this.pageIndex);
                            this.showToast(StringTable.labels[51], 2374762, 16711125);
                        }
                        // Either way the purchase screen returns to browsing.
                        StringTable.screenState = 0;
                        this.textVisible = false;
                        return;
                    }
                    default: {
                        this.textVisible = false;
                        return;
                    }
                }
            }
            case 33: {
                switch (StringTable.screenState) {
                    case 8: {
                        // Installs the chosen record's level in the highlighted socket, re-equips
                        // the weapon, removes one owned unit and shows labels[35].
                        Sprite.player.weapons.setSlotByte(Sprite.player.selected, this.menuCursor, this.selectedSkill.level);
                        Sprite.player.equipWeapon(Sprite.player.selected);
                        Sprite.player.tools.removeOne(Sprite.player.tools.findItemIndex(1, this.selectedSkill.level), 1);
                        this.showToast(StringTable.labels[35], 2374762, 16711125);
                        // With pauseFlag set, both flags are cleared and the blocked keys are
                        // released.
                        if (DeployAction.pauseFlag) {
                            DeployAction.pauseFlag = false;
                            DeployAction.debugFlag = false;
                            GameCanvas.setBlockedKeys((int[]) null);
                        }
                        break;
                    }
                    case 9: {
                        // clear the socket byte and decrease the filled-socket count of the record
                        final byte[] record = Sprite.player.weapons.getItem(Sprite.player.selected);
                        record[this.menuCursor + 5] = 0;
                        record[4]--;
                        // The changed record is stored back, and re-equipping applies the weapon
                        // without the removed socket.
                        Sprite.player.weapons.items.setElementAt(record, Sprite.player.selected);
                        Sprite.player.equipWeapon(Sprite.player.selected);
                        this.showToast(StringTable.labels[36], 2374762, 16711125);
                        break;
                    }
                    default: {
                        this.textVisible = false;
                        return;
                    }
                }
                // Both socket actions return to the socket list.
                StringTable.screenState = 0;
                break;
            }
        }
        this.textVisible = false;
    }

    public final void cancelAction() {
        // Closes the box without acting: the buy box returns to browsing, the insert box to the
        // tool picker and the remove box to the socket list.
        switch (GameScreen.gameState) {
            case 32: {
                switch (StringTable.screenState) {
                    case 1: {
                        StringTable.screenState = 0;
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (StringTable.screenState) {
                    case 8: {
                        StringTable.screenState = 7;
                        break;
                    }
                    case 9: {
                        StringTable.screenState = 0;
                        break;
                    }
                }
                break;
            }
        }
        this.textVisible = false;
    }

    public final void drawShopMenu(final Graphics g) {
        // Three shop entries 26 px apart from y 50, outlined at shopCursor, with arrows above and
        // below.
        final int arrowWidth = StringTable.uiSprites.getFrameWidth(10);
        final int arrowY = 50 - StringTable.uiSprites.getFrameHeight(10) - 5;
        drawBackdrop(g, 7, 0, 0, 240, 320);
        StringTable.uiSprites.drawFrame(g, 240 - arrowWidth >> 1, arrowY, 10);
        StringTable.uiSprites.drawFrame(g, 240 - arrowWidth >> 1, arrowWidth + 102 + 5, 11);
        int rowY = 50;
        for (int i = 0; i < 3; ++i) {
            g.setColor(16709068);
            g.drawString(this.shopItemNames[i], 115, rowY + 2, Graphics.TOP | Graphics.HCENTER);
            if (this.shopCursor == i) {
                this.drawRectOutline(g, 21, rowY, 16754689, 190, StringTable.lineHeight + 4);
            }
            rowY += 26;
        }
    }

    public final void handleShopInput() {
        final GameCanvas canvas = GameCanvas.getInstance();
        // Uses the held key state, where 16 and 65536 both confirm; the keys are reset and cleared
        // after every call so a handled press is not seen again on the next call.
        final int keyState = canvas.getKeyState();
        switch (keyState) {
            case 4: {
                if (this.shopCursor > 0) {
                    --this.shopCursor;
                    break;
                }
                this.shopCursor = 2;
                break;
            }
            case 8: {
                if (this.shopCursor < 2) {
                    ++this.shopCursor;
                    break;
                }
                this.shopCursor = 0;
                break;
            }
            case 16:
            case 65536: {
                this.confirmShop();
                break;
            }
        }
        canvas.resetKeys();
        canvas.clearKeyState();
    }

    public final void confirmShop() {
        // Opens the host's dialog for the highlighted entry only when checkAllowed accepts it,
        // passing the matching description.
        if (this.gameHost.introScreen.checkAllowed(this.shopCursor, false)) {
            this.gameHost.introScreen.open(this.shopCursor, StringTable.shopDescriptions[this.shopCursor], -1);
        }
    }

    static {
        // Skill-list rows 0 to 8 show messages 9 to 17.
        itemIndexMap = new byte[] { 9, 10, 11, 12, 13, 14, 15, 16, 17 };
        // Entry 0 is shown only while Player2.paused; the purchase and tool lists read entries 1
        // to 9 otherwise.
        StringTable.tabOrder = new byte[] { 11, 2, 5, 8, 3, 6, 9, 4, 7, 10 };
        StringTable.hpGaugeColors = new int[] { 10297600, 11344652, 16728576, 14994632 };
        StringTable.mpGaugeColors = new int[] { 30336, 828080, 828334, 13231072 };
        StringTable.expGaugeColors = new int[] { 1936896, 7777805, 9101064, 14476492 };
        StringTable.saveSlotNames = new String[] { "BWActA1.0", "BWActB1.0", "BWActC1.0" };
        StringTable.stageCoords = new int[][] { { 94, 114, 0 }, { 70, 145, 1 }, { 91, 179, 6 }, { 30, 217, 12 }, { 34, 49, 18 }, { 86, 79, 24 }, { 159, 97, 31 }, { 155, 153, 37 }, { 129, 198, 44 }, { 192, 207, 50 } };
        StringTable.stageNameIndex = new byte[] { 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 };
        StringTable.stageCount = 10;
        StringTable.splashImages = new Image[2];
        StringTable.introAnim = null;
        StringTable.fadeAlpha = 255;
        StringTable.ritualAnim = null;
        StringTable.shopDescriptions = new String[] { "永久开通双倍经验，给你飞一般的升级体验。资费2元。", "立即获得20000金钱，资费1元。", "神兵天降，立即获得蚩尤战戟，资费2元。", "传说的战场已经打开，除了面对，再别无选择。发送短信开启全部关卡，资费4元。", "您已阵亡，按\u201c确定\u201d原地复活，资费1元。" };
    }
}
