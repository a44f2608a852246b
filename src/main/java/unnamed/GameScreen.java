/*
 * Runs the game's top-level screens as a state machine keyed by the static gameState. render is
 * called once per frame: it draws the current screen and polls keys for screens that handle their
 * own input, while updateState and handleInput react to the confirm and back actions for the same
 * states. Loading is spread over frames through Scene.preloadStep, so each frame runs one stage
 * and redraws a progress bar. The in-play overlays keep their state in fields here, each with
 * public render and key methods: dialogs, two-choice menus, pause and character menus, toasts, a
 * message history ring and screen fades. Music goes through the shared AudioPlayer and is gated by
 * soundEnabled.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	
	/**
	 * Pose indices drawn for each title-menu entry. handleCurrentGameStep switches on stepIndex
	 * itself, not on these values, so reordering this array changes only the picture shown for
	 * each entry.
	 */
	private static int[] stepOrder = new int[] { 1, 2, 7, 3, 4, 5, 6 };

	public static int curLevel; //当前关卡

	/**
	 * Cursor on the title menu, from 0 to stepOrder.length - 1, wrapping both ways. The first
	 * preload sets it to 0 and startGameRound sets it to 1.
	 */
	private static int stepIndex;

	/**
	 * Filled by ResourceReader.readString. render uses [0] as the item count and [1] as the step
	 * per page, and passes [1] to [4] to GfxUtil.drawLines. For example, 25 and 10 give 3 pages.
	 */
	private static int[] pageInfo = new int[5];

	private String listText; //内容

	/**
	 * Start position in listText for the page being shown; it moves by pageInfo[1] per page.
	 */
	private int listOffset;

	/**
	 * One-based page number shown on the text pages. openTextPage resets it to 1.
	 */
	private static int pageIndex = 1;

	/**
	 * Selects the screen for render, updateState and handleInput. It is static so that static
	 * entry points such as showPurchasePrompt can switch screens.
	 */
	public static int gameState;

	/**
	 * Incremented once per render; blink and animation frames are taken from it.
	 */
	public static int frameCounter;

	public GameCanvas canvas;

	public Scene currentScene;//当前场景

	public static StringTable sceneRenderer;//字符串类

	public static AudioPlayer soundPlayer;

	private String levelLog = "";

	/**
	 * The exception handler in render moves these two y positions down 20 pixels per caught
	 * exception, stopping at 100 and 260.
	 */
	private int debugTextY = 10;

	private int debugLineY = 120;

	/**
	 * Deferred state change used by loading. Stage 4 sets pendingState to 5 and pendingDelay to 2.
	 * The loading screen post-decrements the delay each frame, so the values 2, 1 and 0 fail the
	 * check and the switch happens on the fourth frame, when the value read is -1.
	 */
	private static byte pendingDelay;

	private static int pendingState = -1;
	
	/**
	 * Tips shown on the loading screen. One is picked at random by index, so the array must not be
	 * empty.
	 */
	public static String[] messageTexts;

	private int messageIndex;

	/**
	 * Warning shown on the purchase screen when gold is short; null hides it.
	 */
	private String promptText = null;

	/**
	 * Set when the sound screen (state 14) is opened from the pause menu, so leaving it returns to
	 * play rather than the title.
	 */
	private boolean fromPauseMenu;

	/**
	 * Result of the last drawWrappedText call in renderDialog; advanceDialog closes the dialog
	 * once it is true.
	 */
	private boolean textFinished;

	public boolean textActive;

	public boolean textDone;

	private String dialogTitle;

	private String dialogBody;

	/**
	 * Scroll position passed to drawWrappedText; each advance adds 2.
	 */
	private int textScroll;

	/**
	 * Settings.paused as it was when a dialog or menu opened. Closing restores it, so closing does
	 * not unpause play that was already paused.
	 */
	private boolean savedPaused;

	/**
	 * Chooses whether key 16 or key 128 advances a dialog, and which arrow pose is drawn.
	 * finishText clears it.
	 */
	public static boolean fireClosesDialog;

	private static String[] menuItems;

	public int menuCursor;

	public boolean menuActive;

	public boolean menuClosing;

	/**
	 * Style passed to openMenu; activateMenuItem switches on it.
	 */
	private int menuKind;

	/**
	 * Label indices grouped by row. A dialog title equal to one of a row's labels selects that
	 * row's entry in tipStyles. The last row is empty, so no title matches it.
	 */
	private static final byte[][] tipTextIds = new byte[][] { { 68, 69 }, { 70 }, { 71 }, { 72 }, { 73 }, { 74 }, { 75 }, { 76 }, new byte[0] };

	/**
	 * Sprite ids for the portrait of each tipTextIds row. Style 42 keeps the portrait on the right
	 * and the title on the left; other styles except 50 mirror that layout.
	 */
	private static final int[] tipStyles = new int[] { 42, 43, 44, 45, 46, 47, 48, 49, 42 };

	private boolean effectActive;

	/**
	 * Progress of the screen effect; the value 10 marks it finished for isEffectDone.
	 */
	private int effectPhase;

	/**
	 * Overlay alpha from 0 to 255, moved by 12 per frame during fades.
	 */
	private int effectAlpha;

	public int effectType;

	private String effectText;

	private int effectTimer;

	/**
	 * Ring indices. head sits just before the oldest entry, and head equal to tail means the ring
	 * is empty.
	 */
	private int historyHead = 0;

	private int historyTail = 0;

	private static String[] historyTexts = new String[10];

	/**
	 * Row 0 holds frame timers, row 1 outline colours and row 2 text colours, indexed like
	 * historyTexts.
	 */
	private static int[][] historyParams = new int[3][10];

	private String toastText;

	/**
	 * Frames left for the toast; renderToast pre-decrements it.
	 */
	private int toastTimer;

	private int toastColor;

	private int toastColorAlt;

	/**
	 * Label ids for the five pause-menu rows. The row order matches the cases 0 to 4 in
	 * activateOption.
	 */
	private byte[] menuTextIds = { 39, 40, 41, 42, 43 };

	private int menuSelection;

	public boolean pauseMenuOpen;

	public boolean restartConfirmPending;

	/**
	 * Label ids for the four character-menu rows, matched to StringTable.menuMode 0 to 3.
	 */
	private byte[] optionTextIds = { 5, 6, 7, 8 };

	public boolean characterMenuOpen;

	/**
	 * Index into hintTextIds used by showHint.
	 */
	public int hintIndex;

	private static byte[] hintTextIds = { 83, 84, 85, 86, 87 };

	/**
	 * Set by openExitScreen. Back on the exit screen (state 31) returns to the title when it is
	 * true, and to play otherwise.
	 */
	private boolean exitFromTitle;

	/**
	 * Paging state for renderWrappedScroll. wrapPage is the first line shown and wrapTimer counts
	 * frames toward the next page.
	 */
	private int wrapPage;

	private int wrapTimer;

	public static boolean soundEnabled;

	/**
	 * State that the state-38 screen returns to on back. enterReturnState records it.
	 */
	private int returnState;

	/**
	 * Last argument given to resolveSceneId, so the state-38 screen can restart the same music.
	 */
	private static int lastSceneArg;

	private static int pendingSceneArg;

	private static String[] creditLines = { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };

	/**
	 * Loaded on the first renderLogo call and kept afterwards.
	 */
	private Image logoImage;

	public RecordStoreManager buttonPanel;

	public static String channelId = "SmsBWAct0.2";

	/**
	 * Painted in state 54. Its states 103 and 107 block enterReturnState.
	 */
	public SmsPurchaseScreen introScreen;

	/**
	 * Builds the string table and the purchase screen for this instance. resetToSplash then leaves
	 * the first frame in state 1 with preloadStep 0, so the first render starts the preload.
	 */
	public GameScreen(GameCanvas gamecanvas) {
		String[] adTexts = { "虎口脱险,美式风格的动作射击过关类游戏，全新的战争体验。免费下载(不含通信费),点击下载将退出游戏", "口袋马戏团，小丑不再甘愿只当一名小配角，经过一番不懈的努力，他变为城市里最出色的一颗马戏红星。免费下载(不含通信费),点击下载将退出游戏", "三国英杰-火烧赤壁,系列再次冲击,绝对震撼!令你体验从未有过的爽快感!免费下载(不含通信费),点击下载将退出游戏" };
		canvas = gamecanvas;
		sceneRenderer = new StringTable(gamecanvas, this);
		introScreen = new SmsPurchaseScreen(this);
		gameState = 0;
		resetToSplash();
	}

	public final GameCanvas getCanvas() {
		return canvas;
	}

	/**
	 * Clears the player's transient flags and slots, the scene's fade, shake and target, and any
	 * open dialog or menu. finishText and closeMenu both restore Settings.paused from savedPaused.
	 */
	public final void resetGame() {
		Sprite.player.state = 0;
		Sprite.player.cooldown = 0;
		Sprite.player.charging = false;
		for (int i = 0; i < Sprite.player.slots.length; i++)
			if (Sprite.player.slots[i] != null) {
				Sprite.player.slots[i] = null;
			}
		Scene.fadeFrames = 0;
		Scene.shakeCount = 0;
		Scene.activeTarget = null;
		pageIndex = -1;
		Sprite.player.levelUpPlaying = false;
		Sprite.player.revivePlaying = false;
		finishText();
		closeMenu();
	}

	/**
	 * Starts the multi-frame level load for curLevel at stage 0 with a random tip. The caller sets
	 * curLevel first, as the level-select screen does.
	 */
	public final void enterLoadingState() {
		Scene.preloadStep = 0;
		messageIndex = GfxUtil.randomBounded(messageTexts.length);
		gameState = 4;
		if (soundEnabled)
			soundPlayer.stop();
	}

	/**
	 * Confirm action for the current state. While the string table shows text, the confirm goes to
	 * it and no state handler runs.
	 */
	public final void updateState() {
		if (sceneRenderer.textVisible) {
			sceneRenderer.confirmAction();
			return;
		}
		switch (gameState) {
		case 2:
			handleCurrentGameStep();
			return;

		case 5:
			// Confirm is ignored while play is paused by something other than the restart, pause
			// or character menus, and GameCanvas reports it is not painting.
			if (Settings.paused && GameCanvas.getInstance().isNotPainting()
					&& !restartConfirmPending && !pauseMenuOpen && !characterMenuOpen) {
				return;
			}
			// The branches are ordered. An open two-choice menu takes the press first. The pause
			// menu opens only when nothing else is open and the player is of player type.
			// Otherwise the press goes to the pause menu, then the character menu, then a pending
			// restart.
			if (menuActive) {
				activateMenuItem();
			} else if (!textActive && !menuActive && !pauseMenuOpen && !characterMenuOpen
					&& Sprite.player.isPlayerType()) {
				Settings.paused = true;
				pauseMenuOpen = true;
				menuSelection = 0;
			} else if (pauseMenuOpen && !restartConfirmPending) {
				activateOption();
			} else if (characterMenuOpen) {
				// Confirm in the character menu opens the tab screen (state 34) at its first entry
				// with no scroll.
				StringTable.screenState = 0;
				sceneRenderer.selectedIndex = 0;
				sceneRenderer.scrollOffset = 0;
				gameState = 34;
				sceneRenderer.clearToast();
			} else if (restartConfirmPending) {
				resetPlay();
			}
			canvas.resetKeys();
			return;

		// These text pages change page with keys polled in render, so confirm does nothing here.
		case 10:
		case 11:
		case 30:
			return;

		case 14:
			// fromPauseMenu marks entry from the pause menu, so the screen returns to play instead
			// of the title. Confirm turns sound on here and back turns it off.
			if (fromPauseMenu) {
				fromPauseMenu = false;
				gameState = 5;
				setSoundEnabled(false, true);
			} else {
				loadBackground();
				gameState = 2;
				Scene.preloadStep = 0;
				setSoundEnabled(true, true);
			}
			canvas.resetKeys();
			return;

		case 15:
			// Frees the background and stops music without changing state.
			StringTable.backImage = null;
			stopMusic();
			return;

		case 17:
			return;

		case 19:
			tryPurchase();
			canvas.resetKeys();
			return;

		case 21:
			sceneRenderer.confirmIntroStage();
			return;

		case 31:
			// Confirm on the exit screen stops music and moves to the logo screen (state 52),
			// where a further confirm launches the external page with exit set.
			if (soundPlayer != null && soundEnabled) {
				soundPlayer.stop();
			}
			gameState = 52;
			StringTable.refresh();
			return;

		case 32:
			sceneRenderer.confirmPurchase();
			return;

		case 33:
			sceneRenderer.handleConfirmKey();
			return;

		case 34:
			sceneRenderer.handleOkKey();
			return;

		case 35:
			sceneRenderer.selectSlot();
			return;

		case 36:
			sceneRenderer.confirmLoad();
			return;

		case 37:
			sceneRenderer.enterLoadMode();
			return;

		case 52:
			launchUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel", true);
			return;

		case 53:
			openExternalLink();
			return;

		case 56:
			sceneRenderer.confirmShop();
			break;

		default:
			break;
		}
	}

	/**
	 * Back action for the current state, mirroring updateState. While the string table shows text,
	 * back goes to it first.
	 */
	public final void handleInput() {
		if (sceneRenderer.textVisible) {
			sceneRenderer.cancelAction();
			return;
		}

		switch (gameState) {
		case 3:
		case 10:
		case 11:
		case 15:
		case 27:
			gameState = 10;
			// From the pause menu, back returns to play and restarts the play music. Otherwise it
			// returns to the title with the background loaded. Either way the page text is
			// dropped.
			if (fromPauseMenu) {
				fromPauseMenu = false;
				gameState = 5;
				stopMusic();
				playSound(resolveSceneId(2), -1);
			} else {
				Scene.preloadStep = 0;
				loadBackground();
				gameState = 2;
			}
			listOffset = 0;
			listText = null;
			canvas.resetKeys();
			return;

		case 5:
			// Same pause guard as in updateState. Back opens the character menu when nothing is
			// open, closes the pause or character menu, or disarms a pending restart.
			if (Settings.paused && GameCanvas.getInstance().isNotPainting() && !restartConfirmPending && !pauseMenuOpen && !characterMenuOpen) {
				return;
			}
			if (menuActive) {
				closeMenu();
			} else if (!textActive && !menuActive && !characterMenuOpen && !pauseMenuOpen) {
				openCharacterMenu();
			} else if (pauseMenuOpen && !restartConfirmPending || characterMenuOpen) {
				closeMenus();
				canvas.clearKeyState();
			} else if (restartConfirmPending) {
				restartConfirmPending = false;
			}
			canvas.resetKeys();
			return;

		case 14:
			if (fromPauseMenu) {
				fromPauseMenu = false;
				gameState = 5;
			} else {
				loadBackground();
				gameState = 2;
				Scene.preloadStep = 0;
			}
			// Back on the sound screen always leaves sound off, whichever way the screen was
			// entered.
			setSoundEnabled(false, false);
			canvas.resetKeys();
			return;

		case 17:
			gameState = 5;
			return;

		case 19:
			promptText = null;
			sceneRenderer.enterLoadMode();
			canvas.resetKeys();
			return;

		case 30:
			gameState = 5;
			StringTable.refresh();
			return;

		case 31:
			if (exitFromTitle) {
				returnToTitle(false);
			} else {
				gameState = 5;
				StringTable.refresh();
			}
			StringTable.refresh();
			return;

		case 32:
			// Back acts only when subState is 0. Screen 0 returns to play and screen 1 steps back
			// to screen 0.
			switch (sceneRenderer.subState) {
			case 0:
				switch (StringTable.screenState) {
				case 0:
					gameState = 5;
					break;

				case 1:
					StringTable.screenState = 0;
					break;
				}
				break;
			}
			return;

		case 33:
			// Back steps the sub-screen up one level: 8 goes to 7, 9 to 2, 2 and 7 to 0, and 0
			// leaves for play.
			switch (StringTable.screenState) {
			case 0:
				gameState = 5;
				break;

			case 2:
				StringTable.screenState = 0;
				break;

			case 7:
				StringTable.screenState = 0;
				break;

			case 8:
				StringTable.screenState = 7;
				break;

			case 9:
				StringTable.screenState = 2;
				break;
			}
			return;

		case 34:
			// 菜单
			gameState = 5;
			return;

		case 35:
			switch (StringTable.screenState) {
			case 0:
				gameState = 5;
				StringTable.refresh();
				break;

			case 1:
				StringTable.screenState = 0;
				break;
			}
			return;

		case 36:
			switch (StringTable.screenState) {
			case 0:
				returnToTitle(false);
				break;

			case 1:
				StringTable.screenState = 0;
				break;
			}
			return;

		case 37:
			sceneRenderer.enterSplash();
			return;

		case 38:
			// When sound is on, back restarts the music that resolveSceneId last chose, then
			// restores the state recorded by enterReturnState.
			if (soundPlayer != null && soundEnabled && pendingSceneArg == -1) {
				stopMusic();
				playSound(resolveSceneId(lastSceneArg), -1);
			}
			gameState = returnState;
			StringTable.refresh();
			return;

		case 52:
			// Back on the logo screen ends the application.
			GameMIDlet.getInstance().notifyDestroyed();
			return;

		case 53:
			returnToTitle(false);
			StringTable.refresh();
			return;

		case 56:
			sceneRenderer.clearToast();
			gameState = 5;
			StringTable.refresh();
			break;

		default:
			break;
		}
	}

	public final void resetToSplash() {
		gameState = 1;
		Scene.preloadStep = 0;
	}

	/**
	 * Advances the counters, then draws and updates the screen for gameState. Any exception from a
	 * screen is caught and drawn as text over the frame.
	 */
	public final void render(Graphics g2d) {
		frameCounter++;
		// GfxUtil.counter advances every second frame, on frames 2, 4, 6 and so on.
		if (frameCounter % 2 == 0) {
			GfxUtil.counter++;
		}

		try {
			switch (gameState) {
			case 0:
				canvas.renderSplash(g2d);
				break;

			case 1: {
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
				GfxUtil.fillClipRect(g2d, 75, 222, 90, 3, 4079166);
				g2d.setColor(16463671);
				g2d.setClip(0, 0, 240, 320);
				// The bar fills 88 pixels over 19 stages; at preloadStep 19 it ends at x 164.
				g2d.drawLine(76, 223, 76 + 88 * Scene.preloadStep / 19, 223);
				// Runs one preload stage per frame, passing the value before the increment. When a
				// stage reports done, the saves load, the background and title music start, and
				// the title opens with cursor 0.
				if (Scene.preloadStage(Scene.preloadStep++)) {
					sceneRenderer.loadSaves();
					canvas.resetKeys();
					loadBackground();
					setSoundEnabled(true, soundEnabled);
					curLevel = 0;
					stepIndex = 0;
					gameState = 2;
					GameCanvas.getInstance();
					GameCanvas.getInstance().resetKeys();
					break;
				}
				return;
			}

			// Title screen: the background, the logo pose, the pose for the selected entry and two
			// bobbing arrows, followed by key handling.
			case 2: {
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
				g2d.drawImage(StringTable.backImage, 0, 0, 0);
				(StringTable.effectSprites = Animation.getAnimation(34)).drawPose(g2d, 120, 50, 0, 0, 0);
				sceneRenderer.drawSlotButton(g2d, 45, 226, true);
				StringTable.effectSprites.drawPose(g2d, 120, 246, stepOrder[stepIndex], 0, 0);
				int offset = 0;
				// offset is -1 on even counter values, so the upper arrow drops from y 202 to 203
				// and the lower one rises from 262 to 261.
				if ((GfxUtil.counter & 1) == 0) {
					--offset;
				}
				StringTable.uiSprites.drawFrame(g2d, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, 202 - offset, 10);
				StringTable.uiSprites.drawFrame(g2d, 120 - StringTable.uiSprites.getFrameWidth(10) / 2, offset + 262, 11);
				int count = stepOrder.length;
				int key = GameCanvas.getInstance().pollKey();
				// Keys 1 and 4 step back and keys 2 and 8 step forward, wrapping over the entries;
				// for example, back from 0 lands on 6. Key 16 runs the selected entry.
				switch (key) {
				case 1:
				case 4:
					if (stepIndex > 0) {
						--stepIndex;
					} else {
						stepIndex = count - 1;
					}
					break;

				case 2:
				case 8:
					if (stepIndex < count - 1) {
						++stepIndex;
					} else {
						stepIndex = 0;
					}
					break;

				case 16:
					handleCurrentGameStep();
					break;

				default:
					break;
				}

				break;
			}

			case 4: {
				g2d.setColor(0);
				g2d.fillRect(0, 0, 240, 320);
				g2d.setColor(16463671);
				// The bar reaches its full 83 pixels when preloadStep hits 5, after loading stage 4.
				g2d.drawLine(82, 223, 82 + 83 * Scene.preloadStep / 5, 223);
				StringTable.drawWrappedLines(g2d, messageTexts[messageIndex], 120, 100, 10 * StringTable.charWidthLimit, 132102, 16777215, Graphics.TOP | Graphics.HCENTER, StringTable.lineHeight + 3);
				// Reached before the stage switch, so a state scheduled by stage 4 takes effect on
				// a later frame.
				if (pendingDelay-- < 0 && pendingState != -1) {
					gameState = pendingState;
					pendingState = -1;
				}

				switch (Scene.preloadStep) {
				case 0:
					// Stage 0 frees unused animations only when the target level's stage group is
					// not already loaded, and unloads the current scene's map.
					if (!Scene.isLoadedLevel(sceneRenderer.getStageGroup(curLevel))) {
						Animation.clearUnused();
						Animation.purgeUnused();
					}
					if (currentScene != null && currentScene.map != null) {
						currentScene.unloadScene();
					}
					Scene.preloadStep++;
					Scene.statusText = "loadProcess,case=0";
					break;

				// Stage 4 resets the loaded scene, starts play music and schedules the switch to
				// play (state 5). After that, preloadStep is 5 and each later frame returns from
				// the default branch.
				case 4: {
					if (currentScene == null) {
						Scene.statusText = "scene==null,case=4";
					}
					currentScene.resetScene();
					if (soundEnabled) {
						stopMusic();
						playSound(resolveSceneId(2), -1);
					}
					pendingState = 5;
					pendingDelay = 2;
					canvas.clearKeyState();
					Scene.preloadStep++;
					Scene.statusText = "loadProcess,case=4";
					break;
				}

				default:
					// Stages 1 to 3 load scene parts 0 to 2. currentScene is updated only when
					// Scene.loadScene reports success.
					if (Scene.preloadStep <= 4) {
						if (Scene.loadScene(this, curLevel, Scene.preloadStep - 1)) {
							currentScene = Scene.instance;
							levelLog = new StringBuffer().append(levelLog).append(curLevel).append(",").toString();
							Scene.statusText = "loadProcess,case=3";
						}
						Scene.preloadStep++;
						break;
					}
					return;
				}
				break;
			}

			case 5:
				if (currentScene == null) {
					System.out.println("_scece==null,GamePlaying");
				}

				// Actors update first. If the update sets Scene.sceneReady, the flag is cleared
				// and that frame skips drawing the scene.
				currentScene.updateActors();
				if (Scene.sceneReady) {
					Scene.sceneReady = false;
					return;
				}
				currentScene.render(g2d);
				break;

			case 10:// 游戏帮助
			case 11:// 游戏关于
			case 30: {
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
				if (gameState == 11) { // 游戏关于
					StringTable.drawBackdrop(g2d, 0, 0, 0, 240, 320);
				} else {
					StringTable.drawBackdrop(g2d, 3, 0, 0, 240, 320);
				}
				// Rounds up; for example, a count of 25 with 10 per page gives (24 / 10) + 1 = 3
				// pages.
				int pageCount = (pageInfo[0] - 1) / pageInfo[1] + 1;
				g2d.setColor(16561812);
				GfxUtil.drawLines(g2d, listText, listOffset, pageInfo[1], pageInfo[2], pageInfo[3], pageInfo[4], Graphics.TOP | Graphics.LEFT);
				int key = GameCanvas.getInstance().pollKey();
				// Key 1 on page 1 wraps to the last page (offset 20 in the 3-page example), and
				// key 2 on the last page wraps to page 1 at offset 0.
				if (key == 1) {
					if (pageIndex > 1) {
						listOffset -= pageInfo[1];
						--pageIndex;
					} else {
						listOffset = (pageCount - 1) * pageInfo[1];
						pageIndex = pageCount;
					}
				} else if (key == 2) {
					if (pageIndex < pageCount) {
						listOffset += pageInfo[1];
						++pageIndex;
					} else {
						listOffset = 0;
						pageIndex = 1;
					}
				}
				GfxUtil.drawOutlinedString(g2d, new StringBuffer().append(pageIndex).append("/").append(pageCount).toString(), 120, 310, Graphics.BOTTOM | Graphics.HCENTER, 2374762, 16711125);
				break;
			}

			case 14: {
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
				StringTable.drawBackdrop(g2d, 7, 0, 0, 240, 320);
				g2d.setColor(12945233);
				g2d.drawString(StringTable.labels[2], 120, (320 - StringTable.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			
			// Level select: curLevel stays within 0 to 49, the label's spacing changes on frames
			// where frameCounter % 6 is over 2, and key 16 starts loading.
			case 16: {
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);

				g2d.setColor(255);
				g2d.drawRect(30, 20, 180, 270);

				if (frameCounter % 6 > 2)
					g2d.drawString(new StringBuffer().append("<  Level ").append(curLevel).append("   >").toString(), 120, 160, Graphics.TOP | Graphics.HCENTER);
				else {
					g2d.drawString(new StringBuffer().append("<   Level ").append(curLevel).append("    >").toString(), 120, 160, Graphics.TOP | Graphics.HCENTER);
				}
				int key = canvas.pollKey();
				switch (key) {
				case 1:
					if (curLevel > 0) {
						--curLevel;
					}
					break;

				case 2:
					if (curLevel < 49) {
						++curLevel;
					}
					break;

				case 16:
					enterLoadingState();
					break;

				default:
					break;
				}

				break;
			}
			
			// Purchase screen shown by showPurchasePrompt. Key 16 tries the purchase, and the
			// history ring is drawn on top.
			case 19: {
				g2d.setColor(0);
				g2d.fillRect(0, 0, 240, 320);
				g2d.setColor(11998768);
				g2d.drawString(StringTable.labels[64], 120, 80 - g2d.getFont().getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
				g2d.setColor(12945233);
				g2d.drawString(StringTable.labels[3], 120, 110, Graphics.TOP | Graphics.HCENTER);
				g2d.drawString(new StringBuffer().append("需要金钱：").append(3000).toString(), 120, 140, Graphics.TOP | Graphics.HCENTER);
				g2d.drawString(new StringBuffer().append("现有金钱：").append(Sprite.player.gold).toString(), 120, 160, Graphics.TOP | Graphics.HCENTER);
				g2d.drawString(StringTable.labels[66], 5, 315, Graphics.BOTTOM | Graphics.LEFT);
				g2d.drawString(StringTable.labels[67], 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
				if (promptText != null) {
					g2d.setColor(0xff0000);
					g2d.drawString(promptText, 120, 190, Graphics.TOP | Graphics.HCENTER);
				}
				int key = canvas.pollKey();
				switch (key) {
				case 16:
					tryPurchase();
					break;
				}
				renderHistory(g2d);
				break;
			}

			case 21:
				sceneRenderer.drawIntro(g2d);
				sceneRenderer.handleIntroKey();
				break;

			case 31:
				sceneRenderer.drawCredits(g2d);
				sceneRenderer.exitGame();
				break;

			case 32:
				sceneRenderer.drawMain(g2d);
				sceneRenderer.handleMenuKey();
				break;

			case 33:
				sceneRenderer.drawSubMenu(g2d);
				sceneRenderer.handleListKey();
				break;
			
			case 34:
				sceneRenderer.drawTabScreen(g2d);
				sceneRenderer.handleTabKey();
				break;
			
			case 35:
				sceneRenderer.drawSaveScreen(g2d);
				sceneRenderer.handleSlotKey();
				break;

			case 36:
				sceneRenderer.drawLoadScreen(g2d);
				sceneRenderer.handleLoadKey();
				break;

			case 37:
				sceneRenderer.drawLoadPrompt(g2d);
				sceneRenderer.handleSaveKey();
				break;

			case 38:
				sceneRenderer.drawPauseScreen(g2d);
				break;
				
			case 50:
				sceneRenderer.drawSplash(g2d);
				sceneRenderer.handleSplashKey();
				break;

			case 51:
				sceneRenderer.drawBattle(g2d);
				break;

			case 52:
				renderLogo(g2d);
				break;

			case 53: {
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
				g2d.setClip(0, 0, 240, 320);
				renderWrappedScroll(g2d, "是否进入更多游戏？", 180, 130, 2374762, 16711125, false);
				renderFooterLabels(g2d, 46, 47);
				break;
			}

			case 54:
				introScreen.paint(g2d);
				sceneRenderer.drawToast(g2d);
				break;

			case 56:
				sceneRenderer.drawShopMenu(g2d);
				sceneRenderer.drawToast(g2d);
				sceneRenderer.handleShopInput();
				break;

			case 57:
			case 58:
				break;

			case 59:
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
				g2d.setColor(12945233);
				g2d.drawString("加载数据中...", 120, 192, Graphics.TOP | Graphics.HCENTER);
				// Runs one bonus stage per frame, then restarts at step 0 in the normal loading
				// screen.
				if (Scene.preloadBonus(Scene.preloadStep++)) {
					Scene.preloadStep = 0;
					gameState = 4;
					break;
				}
				return;
				
			case 61:
				GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
				GameMIDlet.getInstance().notifyDestroyed();
				return;

			default:
				return;
			}
		} catch (Exception e) {
			// Draws the exception and Scene.statusText on a black band. The first exception moves
			// the lines from 10 and 120 to 30 and 140. The level and state are drawn at y 280 and
			// 300.
			g2d.setClip(0, 0, 240, 320);
			g2d.setColor(0);
			g2d.fillRect(0, 0 + 20, 240, 30);
			g2d.setColor(255, 255, 255);
			Scene.spareText = new StringBuffer().append("").append(e).toString();
			if (debugTextY >= 100) {
				debugTextY = 100;
			} else {
				debugTextY += 20;
			}
			g2d.drawString(Scene.spareText, 0, debugTextY, Graphics.TOP | Graphics.LEFT);
			if (debugLineY >= 260) {
				debugLineY = 260;
			} else {
				debugLineY += 20;
			}
			g2d.drawString(Scene.statusText, 0, debugLineY, Graphics.TOP | Graphics.LEFT);
			g2d.setColor(0xff0000);
			g2d.drawString(new StringBuffer().append("curLevel=").append(curLevel).toString(), 0, 0 + 260 + 20, 0);
			g2d.drawString(new StringBuffer().append("curState=").append(gameState).toString(), 0, 0 + 260 + 40, 0);
			e.printStackTrace();
		}
	}

	/**
	 * Starts a fresh game by loading level 60 from stage 0 after resetting the play timer and the
	 * player.
	 */
	public final void startNewGame() {
		StringTable.backImage = null;
		stopMusic();
		curLevel = 60;
		Scene.preloadStep = 0;
		sceneRenderer.resetPlayTimer();
		messageIndex = GfxUtil.randomBounded(messageTexts.length);
		gameState = 4;
		Sprite.player.resetForNewGame();
	}
	
	/**
	 * Static entry to the purchase screen. It stops the flashing, refreshes the string table and
	 * plays scene argument 3 (music id 4) with loop count 1.
	 */
	public static void showPurchasePrompt() {
		Scene.flashing = false;
		gameState = 19;
		StringTable.refresh();
		if (soundEnabled) {
			stopMusic();
			playSound(resolveSceneId(3), 1);
		}
	}

	// 购买游戏
	private void tryPurchase() {
		// Gold must exceed 3000, so exactly 3000 shows label 50. Success spends the gold, revives
		// the player and returns to play. The prompt is set only while it is null.
		if (3000 < Sprite.player.gold) {
			Sprite.player.spendGold(3000);
			Sprite.player.revive();
			gameState = 5;
			promptText = null;
		} else if (promptText == null) {
			promptText = StringTable.labels[50];
		}
	}

	//背景图
	private static void loadBackground() {
		// Loads the image once and caches it in StringTable.backImage. Several paths set that
		// field to null, so the next title entry reloads it.
		if (StringTable.backImage == null) {
			StringTable.backImage = ResourceReader.loadImage("/res/cg.bin", 0);
		}
	}

	public final void releaseBackground() {
		StringTable.backImage = null;
		stopMusic();
	}

	/**
	 * A null or empty body opens nothing. Otherwise the dialog starts at scroll 0 and pauses play,
	 * remembering the earlier pause state.
	 */
	public final void showDialog(int type, String title, String body) {
		if (body == null || "".equals(body)) {
			return;
		}
		textActive = true;
		dialogTitle = title;
		dialogBody = body;
		textScroll = 0;
		textDone = false;
		savedPaused = Settings.paused;
		if (!Settings.paused) {
			Settings.paused = true;
		}
	}

	protected final void renderDialog(Graphics g2d) {
		// break leaves only the inner loop, so a title matching labels in several rows takes the
		// last matching row.
		int idx = -1;
		for (int i = 0; i < tipTextIds.length; i++)
			for (int j = 0; j < tipTextIds[i].length; j++)
				if (dialogTitle.equals(StringTable.labels[tipTextIds[i][j]])) {
					idx = i;
					break;
				}
		String title = dialogTitle;
		int portraitFrame = 0;
		boolean mirrored = false;
		if (idx != -1) {

			mirrored = tipStyles[idx] == 42 || tipStyles[idx] == 50 ? false : true;
			// style 50 titles end with a digit selecting the portrait frame
			if (tipStyles[idx] == 50) {
				// The last character must be a digit; for example, a title ending in 3 selects
				// portrait frame 2 and is drawn without the digit.
				portraitFrame = Integer.parseInt(title.substring(title.length() - 1, title.length())) - 1;
				title = title.substring(0, title.length() - 1);
			}
			Sprite2 portrait = Sprite2.getCached(tipStyles[idx]);
			// The portrait sits at the right edge (x = 240 minus its width), or at x 0 when
			// mirrored, with its bottom at y 278.
			int portraitX = 240 - portrait.getFrameWidth(0);
			if (mirrored)
				portraitX = 0;
			portrait.drawFrame(g2d, portraitX, 278 - portrait.getFrameHeight(0), portraitFrame);
		}
		renderSoftKeys(g2d, 0, 320 - 70, 240, 70, mirrored);
		Animation animation = Animation.getAnimation(30);
		animation.drawPose(g2d, 120, 320 - Scene.uiFont.getFrameHeight(1) + 1, fireClosesDialog ? 6 : 5, frameCounter % animation.getPoseLength(5), 0);
		
		if (!mirrored)
			GfxUtil.drawOutlinedString(g2d, title, 24, 253, Graphics.TOP | Graphics.LEFT, 5383223, 16772698);
		else
			GfxUtil.drawOutlinedString(g2d, title, 216, 253, Graphics.TOP | Graphics.RIGHT, 5383223, 16772698);
		g2d.setColor(8302450);
		// The return value becomes textFinished, which advanceDialog reads to decide between
		// scrolling and closing.
		textFinished = GfxUtil.drawWrappedText(g2d, dialogBody, textScroll, 2, 24, 278, 190, GameCanvas.fontHeight, false, 8302450, 8302450);
	}

	/**
	 * Draws h rows starting at y. Each row takes the first 240 entries of Scene.fadeBuffer with
	 * alpha, so every row repeats the same pixels.
	 */
	public final void fillBackgroundStrip(Graphics g2d, int x, int y, int w, int h) {
		for (int i = 0; i < h; i++)
			g2d.drawRGB(Scene.fadeBuffer, 0, 240, 0, y + i, 240, 1, true);

	}

	/**
	 * Draws frames 0 and 1 of Scene.uiFont bottom-aligned. The mirrored layout ORs 0x80000000 into
	 * each frame index and anchors the frames from the right.
	 */
	private void renderSoftKeys(Graphics g2d, int x, int y, int w, int h, boolean mirrored) {
		int yOfSKLeft = Scene.uiFont.getFrameHeight(0);
		int xOfSKLeft = Scene.uiFont.getFrameWidth(0);
		int yOfSKRight = Scene.uiFont.getFrameHeight(1);
		int xOfSKRight = Scene.uiFont.getFrameWidth(1);
		if (mirrored) {
			Scene.uiFont.drawFrame(g2d, 240 - 1, 320 - yOfSKLeft, 0x80000000);
			Scene.uiFont.drawFrame(g2d, xOfSKRight, 320 - yOfSKRight, 0x80000000 | 1);
		} else {
			Scene.uiFont.drawFrame(g2d, 0, 320 - yOfSKLeft, 0);
			Scene.uiFont.drawFrame(g2d, xOfSKLeft, 320 - yOfSKRight, 1);
		}
	}

	public final void advanceDialog() {
		// The advance key depends on fireClosesDialog. Each press scrolls 2 until the text reports
		// finished, then closes.
		if (canvas.pollKey() == (fireClosesDialog ? 16 : 128)) {
			if (textFinished) {
				finishText();
			} else {
				textScroll += 2;
			}
			// Clears the key state so the same press is not read again on the next frame.
			canvas.clearKeyState();
		}
	}

	/**
	 * Marks the text done, clears fireClosesDialog and restores the pause state saved when the
	 * dialog opened.
	 */
	private void finishText() {
		textDone = true;
		textActive = false;
		fireClosesDialog = false;
		Settings.paused = savedPaused;
		canvas.clearKeyState();
	}

	/**
	 * Draws the dialog layout without a portrait, followed by the menu items along the bottom.
	 * With two items they are centred at x 80 and 160 (240 / 3 × 1 and × 2).
	 */
	protected final void renderTipScreen(Graphics g2d) {
		int cursor = menuCursor;
		String[] items = menuItems;
		int normalColor = 4478310;
		int selectedColor = 14745497;
		boolean mirrored = false;
		int idx = -1;
		for (int i = 0; i < tipTextIds.length; i++)
			for (int j = 0; j < tipTextIds[i].length; j++)
				if (dialogTitle.equals(StringTable.labels[tipTextIds[i][j]])) {
					idx = i;
					break;
				}

		if (idx != -1 && tipStyles[idx] != 42 && tipStyles[idx] != 50) {
			mirrored = true;
		}

		renderSoftKeys(g2d, 0, 320 - 70, 240, 70, mirrored);
		Animation animation = Animation.getAnimation(30);
		animation.drawPose(g2d, 120, 320 - Scene.uiFont.getFrameHeight(1) + 1, 6, frameCounter % animation.getPoseLength(6), 0);
		if (!mirrored)
			GfxUtil.drawOutlinedString(g2d, dialogTitle, 24, 253, Graphics.TOP | Graphics.LEFT, 5383223, 16772698);
		else
			GfxUtil.drawOutlinedString(g2d, dialogTitle, 216, 253, Graphics.TOP | Graphics.RIGHT, 5383223, 16772698);
		g2d.setColor(8302450);
		GfxUtil.drawWrappedText(g2d, dialogBody, textScroll, 2, 24, 278, 190, GameCanvas.fontHeight, false, 8302450, 8302450);
		for (int k = 0; k < items.length; k++) {
			int color;
			if (k == cursor)
				color = selectedColor;
			else
				color = normalColor;
			GfxUtil.drawOutlinedString(g2d, items[k], 240 / (items.length + 1) * (k + 1), 318, Graphics.BOTTOM | Graphics.HCENTER, 0x1f0d, color);
		}
	}

	public final void handleOptionSelect() {
		int key = canvas.pollKey();
		switch (key) {
		case 1:
			// Adding the length before the modulo keeps the result non-negative; with two items,
			// back from 0 gives (0 - 1 + 2) % 2 = 1.
			menuCursor = (menuCursor - 1 + menuItems.length) % menuItems.length;
			canvas.resetKeys();
			break;

		case 2:
			menuCursor = (menuCursor + 1) % menuItems.length;
			canvas.resetKeys();
			break;

		case 16:
			activateMenuItem();
			canvas.resetKeys();
			break;

		default:
			break;
		}
	}

	/**
	 * Cursor 1 closes the menu for every handled kind. Cursor 0 either closes it or calls a
	 * string-table action, depending on menuKind.
	 */
	private void activateMenuItem() {
		switch (menuKind) {
		case 1:
			if (menuCursor == 0) {
				sceneRenderer.resetMenu();
			} else if (menuCursor == 1) {
				closeMenu();
			}
			break;
		
		case 2:
			if (menuCursor == 0) {
				// The menu leaves with its scene; openWorldMap keeps play paused on the world map.
				closeMenu();
				currentScene.openWorldMap();
			} else if (menuCursor == 1) {
				closeMenu();
			}
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 10:
			if (menuCursor == 0) {
				closeMenu();
			} else if (menuCursor == 1) {
				closeMenu();
			}
			break;
			
		case 7:
			if (menuCursor == 0) {
				sceneRenderer.resetSubMenu();
			} else if (menuCursor == 1) {
				closeMenu();
			}
			break;
		
		case 9:
			if (menuCursor == 0) {
				closeMenu();
				currentScene.restoreScene();
			} else if (menuCursor == 1) {
				closeMenu();
			}
			break;
			
		case 11:
			if (menuCursor == 0) {
				sceneRenderer.enterSaveScreen();
			} else if (menuCursor == 1) {
				closeMenu();
			}
			break;
		}
		
	}

	/**
	 * Sets menuClosing and restores the pause state saved by openMenu.
	 */
	private void closeMenu() {
		menuClosing = true;
		menuActive = false;
		Settings.paused = savedPaused;
		canvas.clearKeyState();
	}

	/**
	 * Only styles 1, 2, 6, 7, 9 and 11 build a list; 2 (world map) and 9 (return) share the pair
	 * of 6. Any other style keeps the static menuItems from the previous call, or null if none was
	 * built.
	 */
	public final void openMenu(int type, String title, String body, int style) {
		switch (style) {
		case 1:
			menuItems = new String[2];
			menuItems[0] = StringTable.labels[48];
			menuItems[1] = StringTable.labels[78];
			break;

		case 2:
		case 6:
		case 9:
			menuItems = new String[2];
			menuItems[0] = StringTable.labels[79];
			menuItems[1] = StringTable.labels[80];
			break;
			
		case 7:
			menuItems = new String[2];
			menuItems[0] = StringTable.labels[81];
			menuItems[1] = StringTable.labels[78];
			break;
			
		case 11:
			menuItems = new String[2];
			menuItems[0] = StringTable.labels[82];
			menuItems[1] = StringTable.labels[78];
			break;
		}

		// Resets the cursor and scroll and records the pause state so closeMenu can restore it.
		menuCursor = 0;
		dialogTitle = title;
		dialogBody = body;
		textScroll = 0;
		menuActive = true;
		menuKind = style;
		menuClosing = false;
		savedPaused = Settings.paused;
		if (!Settings.paused) {
			Settings.paused = true;
		}
	}

	/**
	 * Type 1 starts at full alpha and fades out. The other types start at alpha 0.
	 */
	private void startEffect(String text, int type) {
		effectActive = true;
		effectType = type;
		effectPhase = 0;
		effectAlpha = 0;
		effectText = text;

		switch (effectType) {
		case 1:
			effectAlpha = 255;
			break;

		default:
			break;
		}
	}

	/**
	 * The first call for a kind starts the effect with the current effectText and returns false.
	 * Later calls return true once renderEffect has set the phase to 10, clearing the effect. Any
	 * kind other than 1, 2, 3, 6 and 7 returns false without starting anything.
	 */
	public final boolean runScreenEffect(int kind, int i, int j, int l) {
		boolean done = false;
		switch (kind) {
		case 1:
			if (effectActive) {
				done = isEffectDone();
				if (done) {
					effectActive = false;
					effectText = null;
					return true;
				}
			} else {
				startEffect(effectText, 1);
			}
			break;

		case 2:
			if (effectActive) {
				done = isEffectDone();
				if (done) {
					effectActive = false;
					effectText = null;
					return true;
				}
			} else {
				startEffect(effectText, 2);
			}
			break;

		case 3:
			if (effectActive) {
				done = isEffectDone();
				if (done) {
					effectActive = false;
					effectText = null;
					return true;
				}
			} else {
				startEffect(effectText, 3);
			}
			break;

		case 6:
			if (effectActive) {
				done = isEffectDone();
				if (done) {
					effectActive = false;
					effectText = null;
					return true;
				}
			} else {
				startEffect(effectText, 6);
			}
			break;

		case 7:
			if (effectActive) {
				done = isEffectDone();
				if (done) {
					effectActive = false;
					effectText = null;
					return true;
				}
			} else {
				startEffect(effectText, 7);
			}
			break;
		}
		return false;
	}

	private boolean isEffectDone() {
		if (effectPhase == 10) {
			return true;
		}
		return false;
	}

	/**
	 * Types 6 and 7 fill the screen black or red and finish at once, even when no effect is
	 * active.
	 */
	public final void renderEffect(Graphics g2d) {
		if (effectType == 6) {
			GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
			effectPhase = 10;
			return;
		} else if (effectType == 7) {
			GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0xff0000);
			effectPhase = 10;
			return;
		} else if (effectActive) {
			if (effectPhase == 0) {
				switch (effectType) {
				case 0:
					GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
					effectTimer = 1536;
					effectText.length();
					effectPhase++;
					return;

				case 1:
					// Type 1 draws alpha 255, 243 and so on; alpha first drops below zero after
					// the 22nd frame (255 - 264 = -9), which ends the effect.
					GfxUtil.clearScreen(g2d, 0, 0, 240, 320, effectAlpha << 24);
					effectAlpha -= 12;
					if (effectAlpha < 0) {
						effectAlpha = 0;
						effectPhase = 10;
						return;
					}
					break;

				case 2:
					GfxUtil.clearScreen(g2d, 0, 0, 240, 320, effectAlpha << 24);
					// Types 2 and 3 rise by 12 from 0 and end once alpha passes 255, also on the
					// 22nd frame. Type 3 overlays white instead of black.
					effectAlpha += 12;
					if (effectAlpha > 255) {
						effectAlpha = 255;
						effectPhase = 10;
						return;
					}
					break;

				case 3:
					GfxUtil.clearScreen(g2d, 0, 0, 240, 320, effectAlpha << 24 | 0xffffff);
					effectAlpha += 12;
					if (effectAlpha > 255) {
						effectAlpha = 255;
						effectPhase = 10;
					}
					break;
				}
				return;
			}
			
			// Type 0 fills black at phase 0 and sets its timer, then keeps filling black each
			// frame at phase 1.
			if (effectPhase == 1) {
				switch (effectType) {
				case 0:
					GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
					break;

				}
				return;
			}
			
			// Phase 2 fades the overlay by 12 per frame until alpha drops below 17, then moves to
			// phase 3. Any later phase is set to 10.
			if (effectPhase == 2) {
				GfxUtil.clearScreen(g2d, 0, 0, 240, 320, effectAlpha << 24);
				effectAlpha -= 12;
				if (effectAlpha < 17) {
					effectPhase = 3;
					return;
				}
			} else if (effectPhase != 0) {
				effectPhase = 10;
				return;
			}
		}
		return;
	}

	// ring buffer of 10 messages; the oldest entry is dropped when full
	public final void addHistory(String text, int timer, int outlineColor, int textColor) {
		// The tail advances before storing, and the head moves on when the two meet. At most nine
		// entries stay readable: after ten additions the head is 1 and slots 2 to 9 and 0 hold the
		// newest nine.
		historyTail++;
		if (historyTail >= 10) {
			historyTail = 0;
		}
		if (historyHead == historyTail) {
			historyHead++;
			if (historyHead >= 10) {
				historyHead = 0;
			}
		}
		historyTexts[historyTail] = text;
		historyParams[0][historyTail] = timer;
		historyParams[1][historyTail] = outlineColor;
		historyParams[2][historyTail] = textColor;
	}

	/**
	 * Shows only the oldest entry that has not expired, decrementing its timer each frame. A timer
	 * of 15 is shown for 15 frames. Expired entries pop the head, and the next entry is
	 * decremented in the same frame.
	 */
	public final void renderHistory(Graphics g2d) {
		if (historyTail == historyHead)
			return;

		// Unwraps the tail for the loop; for example, head 8 and tail 1 give end 11, visiting
		// slots 9, 0 and 1.
		int end = historyTail;
		if (historyTail < historyHead)
			end += 10;
		
		for (int pos = historyHead + 1; pos <= end; pos++) {
			int slot = pos;
			if (pos >= 10)
				slot -= 10;

			int[] timers = historyParams[0];
			int remaining = timers[slot] - 1;
			timers[slot] = remaining;
			if (remaining >= 0) {
				renderWrappedText(g2d, historyTexts[slot], 120, 110, Graphics.TOP | Graphics.HCENTER, 200, historyParams[1][slot], historyParams[2][slot]);
				return;
			}
			if (++historyHead == 10)
				historyHead = 0;
		}

	}

	public final void showHint() {
		// Shows the hint chosen by hintIndex as a toast for 15 frames, with equal colours so it is
		// drawn as plain text.
		setToast(StringTable.labels[hintTextIds[hintIndex]], 15, 15883856, 15883856);
	}

	public final void setToast(String text, int timer, int outlineColor, int textColor) {
		toastText = text;
		toastTimer = timer;
		toastColor = outlineColor;
		toastColorAlt = textColor;
	}

	public final void renderToast(Graphics g2d) {
		// Pre-decrements, so a timer of 15 draws the toast on 15 frames.
		if (--toastTimer >= 0) {
			renderWrappedText(g2d, toastText, 120, 110, Graphics.TOP | Graphics.HCENTER, 200, toastColor, toastColorAlt);
		}
	}

	private void renderWrappedText(Graphics g2d, String text, int x, int y, int anchor, int width, int outlineColor, int textColor) {
		// Wraps by the width of one wide glyph. For example, a glyph 12 pixels wide gives 16 per
		// line, and 40 characters give 3 lines. The box is centred on y 110 and the lines on x
		// 120.
		int perLine = 200 / g2d.getFont().charWidth('\u4f60');
		int lines = (text.length() - 1) / perLine + 1;
		int boxHeight = lines * GameCanvas.fontHeight + 10;
		int top = 110 - lines * GameCanvas.fontHeight / 2;
		fillBackgroundStrip(g2d, 20, top, 200, boxHeight);
		g2d.setColor(0xffffff);
		for (int line = 0; line < lines; line++)
			if (line != lines - 1) {
				// Equal colours mean plain white text; different colours draw an outlined string
				// with outlineColor and textColor.
				if (textColor == outlineColor) {
					g2d.drawString(text.substring(perLine * line, perLine * line + perLine), 120, top + line * GameCanvas.fontHeight + 5, Graphics.TOP | Graphics.HCENTER);
				} else {
					GfxUtil.drawOutlinedString(g2d, text.substring(perLine * line, perLine * line + perLine), 120, top + line * GameCanvas.fontHeight + 5, Graphics.TOP | Graphics.HCENTER, outlineColor, textColor);
				}
			} else if (textColor == outlineColor) {
				g2d.drawString(text.substring(perLine * line), 120, top + line * GameCanvas.fontHeight + 5, Graphics.TOP | Graphics.HCENTER);
			} else {
				GfxUtil.drawOutlinedString(g2d, text.substring(perLine * line), 120, top + line * GameCanvas.fontHeight + 5, Graphics.TOP | Graphics.HCENTER, outlineColor, textColor);
			}
	}

	public final void renderPauseMenu(Graphics g2d) {
		int rowHeight = StringTable.uiSprites.getFrameHeight(12);
		// Stacks five rows ending 20 pixels above the bottom; with rows 30 pixels high, the top is
		// at y 150.
		int top = 320 - rowHeight * 5 - 20;
		for (int k = 0; k < 5; k++) {
			if (k == menuSelection) {
				renderOptionItem(g2d, StringTable.labels[menuTextIds[k]], 0, top + k * rowHeight, 16769183, 16730923, true, true, true);
			} else
				renderOptionItem(g2d, StringTable.labels[menuTextIds[k]], 0, top + k * rowHeight, 0, 16112576, false, false, true);
		}

	}

	public final void handlePauseMenuKey() {
		int key = canvas.pollKey();
		switch (key) {
		// Keys 4 and 8 wrap the selection over the five rows, but do nothing while a restart is
		// armed.
		case 4:
			if (!restartConfirmPending) {
				if (menuSelection > 0) {
					--menuSelection;
				} else
					menuSelection = 4;
			}
			break;

		case 8:
			if (!restartConfirmPending) {
				if (menuSelection < 4) {
					++menuSelection;
				} else
					menuSelection = 0;
			}
			break;

		case 16:
			activateOption();
			break;

		}
	}

	private void activateOption() {
		switch (menuSelection) {
		case 0:
			closeMenus();
			break;

		case 1:
			// Opens the sound screen marked as coming from the pause menu, so leaving it returns
			// to play.
			fromPauseMenu = true;
			gameState = 14;
			break;

		case 2:
			// State 30 shows the same text as the help page (string 0).
			openTextPage(30);
			break;

		case 3: // 重新开始
			// Restart needs two presses: the first arms restartConfirmPending and the second restarts.
			// Moving the selection is locked while it is armed.
			if (!restartConfirmPending) {
				restartConfirmPending = true;
			}
			else{
				resetPlay();
			}
			break;

		case 4: // 退出游戏
			// Opens the exit screen with fromTitle false, so back from it returns to play.
			openExitScreen(false);
			StringTable.refresh();
			break;
		}
		StringTable.refresh();
	}

	/**
	 * Unpauses unconditionally, unlike closeMenu, which restores the saved pause state.
	 */
	private void closeMenus() {
		Settings.paused = false;
		pauseMenuOpen = false;
		characterMenuOpen = false;
	}

	/**
	 * States 10 and 30 read string 0 and state 11 reads string 1, filling pageInfo and starting at
	 * page 1. Any other id changes nothing.
	 */
	private void openTextPage(int stateId) {
		switch (stateId) {
		case 10: // 游戏帮助
		case 30:
			listText = ResourceReader.readString("/res/string.bin", 0, pageInfo);
			listOffset = 0;
			gameState = stateId;
			pageIndex = 1;
			break;
 
		case 11: // 游戏关于
			listText = ResourceReader.readString("/res/string.bin", 1, pageInfo);
			listOffset = 0;
			gameState = stateId;
			pageIndex = 1;
			break;
		}
	}

	/**
	 * Restarting returns to the title with the cursor on entry 1 and clears the pause-menu and
	 * restart flags.
	 */
	private void resetPlay() {
		startGameRound();
		pauseMenuOpen = false;
		restartConfirmPending = false;
	}

	/**
	 * Shows the title with the cursor on entry 1. The title music restarts when sound is on.
	 */
	public final void startGameRound() {
		loadBackground();
		gameState = 2;
		Scene.preloadStep = 0;
		stepIndex = 1;
		stopMusic();
		setSoundEnabled(true, soundEnabled);
	}

	/**
	 * Shows the title, restarting the title music only when sound is on.
	 */
	public final void returnToTitle(boolean flag) {
		loadBackground();
		gameState = 2;
		if (soundEnabled) {
			soundPlayer.stop();
			soundPlayer.play(resolveSceneId(0), -1);
		}
		StringTable.refresh();
	}

	public final void renderCharacterMenu(Graphics g2d) {
		int rowHeight = StringTable.uiSprites.getFrameHeight(12);
		// Right-aligns the rows 10 pixels from the edge, based on the width of frame 5.
		int x = 240 - StringTable.uiSprites.getFrameWidth(5) - 10;
		// Four rows end 25 pixels above the bottom; rowHeight << 2 is four row heights.
		int top = 320 - (rowHeight << 2) - 25;
		for (int l = 0; l < 4; l++)
			if (l == StringTable.menuMode) {
				renderOptionItem(g2d, StringTable.labels[optionTextIds[l]], x, top + l * rowHeight, 16769183, 16730923, true, true, false);
			} else {
				renderOptionItem(g2d, StringTable.labels[optionTextIds[l]], x, top + l * rowHeight, 0, 16112576, false, false, false);
			}

		// While DeployAction.muteFlag is set, the hint toast is reset to 15 frames on every draw,
		// so it stays visible.
		if (DeployAction.muteFlag) {
			showHint();
		}
	}

	public final void handleCharacterMenuKey() {
		int key = canvas.pollKey();
		switch (key) {
		// Keys 4 and 8 wrap menuMode over the four rows.
		case 4:
			if (StringTable.menuMode > 0) {
				--StringTable.menuMode;
			} else
				StringTable.menuMode = 3;
			break;

		case 8:
			if (StringTable.menuMode < 3) {
				++StringTable.menuMode;
			} else
				StringTable.menuMode = 0;
			break;

		case 16:
			sceneRenderer.selectedIndex = 0;
			StringTable.screenState = 0;
			// While DeployAction.pauseFlag is set, only item 1 can be opened. Others show hint 0 for
			// 5 frames.
			if (DeployAction.pauseFlag && StringTable.menuMode != 1) {
				setToast(StringTable.labels[hintTextIds[0]], 5, 15883856, 15883856);
				hintIndex = 0;
				return;
			}
			switch (StringTable.menuMode) {
			case 0:
				StringTable.menuMode = 0;
				gameState = 34;
				break;

			case 1:
				StringTable.menuMode = 1;
				sceneRenderer.selectedIndex = Sprite.player.selected;
				sceneRenderer.scrollOffset = 0;
				if (DeployAction.pauseFlag) {
					hintIndex = 1;
					showHint();
				}
				gameState = 34;
				break;

			case 2:
				StringTable.selectedTab = 0;
				StringTable.menuMode = 2;
				sceneRenderer.selectedIndex = 0;
				sceneRenderer.scrollOffset = 0;
				gameState = 34;
				break;

			case 3:
				// This row opens only when StringTable.maxStage is at least 1; otherwise the press
				// does nothing.
				if (StringTable.maxStage >= 1) {
					sceneRenderer.subState = 3;
					sceneRenderer.selectedIndex = 0;
					sceneRenderer.scrollOffset = 0;
					currentScene.loadRewards(0, 0, false);
					StringTable.selectedTab = 0;
					gameState = 34;
				}
				break;

			}
			break;
		}
	}

	/**
	 * Draws frame 5 twice, 20 pixels apart, as the row background. The cursor (frame 12) is drawn
	 * at the left, or past the row when mirrored. The text is centred at x + 40, plus 14 when not
	 * mirrored, and vertically on the frame height plus 3.
	 */
	private void renderOptionItem(Graphics g2d, String text, int x, int y, int outlineColor, int textColor,
			boolean selected, boolean outlined, boolean mirrored) {
		int itemWidth = StringTable.uiSprites.getFrameWidth(5);
		int cursorWidth = StringTable.uiSprites.getFrameWidth(12);
		int itemHeight = StringTable.uiSprites.getFrameHeight(5);
		if (mirrored) {
			StringTable.uiSprites.drawFrame(g2d, x + itemWidth, y, 0x80000000 | 5);
			StringTable.uiSprites.drawFrame(g2d, x + itemWidth + 20, y, 0x80000000 | 5);
		} else {
			StringTable.uiSprites.drawFrame(g2d, x + 20, y, 5);
			StringTable.uiSprites.drawFrame(g2d, x, y, 5);
		}
		if (selected) {
			if (mirrored) {
				StringTable.uiSprites.drawFrame(g2d, x + itemWidth + cursorWidth + 10, y - 4, 0x80000000 | 0xc);
			} else {
				StringTable.uiSprites.drawFrame(g2d, x - 2, y - 4, 12);
			}
		}
		int textOffset = 0;
		if (mirrored) {
			textOffset = 0;
		} else {
			textOffset = 14;
		}
		if (text != null) {
			g2d.setClip(0, 0, 240, 320);
			if (outlined) {
				GfxUtil.drawOutlinedString(g2d, text, x + 40 + textOffset, y + (itemHeight - StringTable.lineHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER, outlineColor, textColor);
			} else {
				g2d.setColor(textColor);
				g2d.drawString(text, x + 40 + textOffset, y + (itemHeight - StringTable.lineHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private void openExitScreen(boolean fromTitle) {
		gameState = 31;
		exitFromTitle = fromTitle;
	}

	/**
	 * Draws the restart question (label 44) wrapped to width 200 on the bottom 70-pixel strip,
	 * with footer labels 66 and 67.
	 */
	public final void renderRestartConfirm(Graphics g2d) {
		fillBackgroundStrip(g2d, 0, 320 - 70, 240, 70);
		renderWrappedScroll(g2d, StringTable.labels[44], 200, 320 - 60, 2374762, 16711125, false);
		g2d.setClip(0, 0, 240, 320);
		renderFooterLabels(g2d, 66, 67);
	}

	/**
	 * Pauses play and opens the character menu on row 0.
	 */
	public final void openCharacterMenu() {
		Settings.paused = true;
		characterMenuOpen = true;
		StringTable.menuMode = 0;
	}

	// shows two lines at a time and pages on a timer; any key returns to the first page
	private void renderWrappedScroll(Graphics g2d, String text, int width, int y, int outlineColor, int textColor, boolean flag) {
		y += 5;
		int length = text.length();
		// perLine is the number of glyphs per line for the given width. The text is centred on one
		// line when it fits; otherwise it shows two lines left-aligned inside a box of that width
		// centred on the screen.
		int perLine = width / g2d.getFont().charWidth('\u4f60');
		int lineCount = (length - 1) / perLine + 1;
		int lineHeight = StringTable.lineHeight;
		if (length <= perLine) {
			GfxUtil.drawOutlinedString(g2d, text, 0 + 120, y, Graphics.TOP | Graphics.HCENTER, outlineColor, textColor);
			return;
		}
		if (wrapPage >= lineCount) {
			wrapPage = 0;
		}
		GfxUtil.drawOutlinedString(g2d, text.substring(wrapPage * perLine, Math.min((wrapPage + 1) * perLine, length)), 0 + (240 - width >> 1), y, Graphics.TOP | Graphics.LEFT, outlineColor, textColor);
		if ((wrapPage + 1) * perLine < length) {
			GfxUtil.drawOutlinedString(g2d, text.substring((wrapPage + 1) * perLine, Math.min((wrapPage + 2) * perLine, length)), 0 + (240 - width >> 1), y + lineHeight, Graphics.TOP | Graphics.LEFT, outlineColor, textColor);
		}
		// Text of one or two lines returns here, so it never pages or touches the key state.
		if (length <= perLine << 1)
			return;
		if (wrapTimer++ % 20 == 20 - 1) {
			wrapPage += 2;
			if (wrapPage >= lineCount) {
				wrapPage = 0;
				return;
			}
		} else {
			GameCanvas canvas = GameCanvas.getInstance();
			// On every frame that does not turn the page, this reads and clears the canvas key
			// state, so keys pressed while long text pages are used up here.
			int keys = canvas.getKeyState();
			canvas.clearKeyState();
			if (keys != 0) {
				wrapPage = 0;
				wrapTimer = 0;
			}
		}
	}

	private void handleCurrentGameStep() {
		// Resets the keys before switching, so the confirm press is not read by the next screen.
		GameCanvas.getInstance().resetKeys();
		switch (stepIndex) {
		case 0:
			if (0 >= sceneRenderer.saveSlots.length)
				return;
			// Opens slot mode when record 1 of save slot 0 is empty; otherwise it frees the
			// background, stops music and opens the splash.
			if (sceneRenderer.saveSlots[0].isRecordEmpty(1)) {
				sceneRenderer.enterSlotMode();
				return;
			} else {
				StringTable.backImage = null;
				stopMusic();
				sceneRenderer.enterSplash();
				return;
			}
		case 1:
			sceneRenderer.enterLoadMode();
			return;

		case 2:
			gameState = 14;
			return;

		case 3:
			// 进入更多游戏
			openExternalLink();
			return;

		case 4:
			// 游戏帮助
			openTextPage(10);
			return;

		case 5:
			// 游戏关于
			openTextPage(11);
			return;

		case 6:
			// Opens the exit screen with fromTitle true, so back returns to the title.
			openExitScreen(true);
			StringTable.refresh();
			break;

		default:
			break;
		}
	}

	/**
	 * Does nothing when there is no player or sound is off.
	 */
	private static void playSound(int sceneId, int loops) {
		if (soundPlayer != null && soundEnabled) {
			soundPlayer.play(sceneId, loops);
		}
	}

	private static void stopMusic() {
		if (soundPlayer != null && soundEnabled) {
			soundPlayer.stop();
		}
	}

	/**
	 * titleMusic chooses scene argument 0 (title) or 2 (play music for the current Scene.mode).
	 */
	private static void setSoundEnabled(boolean titleMusic, boolean enabled) {
		soundEnabled = enabled;
		// With enabled true, soundPlayer must be non-null. Only the off path checks it.
		if (enabled) {
			if (titleMusic) {
				soundPlayer.stop();
				soundPlayer.play(resolveSceneId(0), -1);
			} else {
				soundPlayer.stop();
				soundPlayer.play(resolveSceneId(2), -1);
			}
		} else if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	/**
	 * Records the argument for the state-38 restore. Argument 0 gives id 0 and 3 gives 4. Argument
	 * 2 maps Scene.mode: 0, 1, 3, 5 and 7 give 1, 2 and 9 give 2, 4, 6 and 8 give 3, and other
	 * modes give 1. Any other argument gives 0.
	 */
	private static int resolveSceneId(int sceneArg) {
		lastSceneArg = sceneArg;
		pendingSceneArg = -1;
		int id = 0;
		switch (sceneArg) {
		case 0:
			id = 0;
			break;

		case 2:
			switch (Scene.mode) {
			case 0:
			case 1:
			case 3:
			case 5:
			case 7:
				id = 1;
				return id;

			case 2:
			case 9:
				id = 2;
				return id;

			case 4:
			case 6:
			case 8:
				id = 3;
				return id;

			default:
				id = 1;
				return id;
			}

		case 3:
			id = 4;
			break;

		default:
			break;
		}
		return id;
	}

	/**
	 * Stops music and records the current state unless it is already 38, so repeated calls keep
	 * the first state. Calls are ignored while the purchase screen is in its states 103 or 107.
	 */
	public final void enterReturnState() {
		if (gameState == 54
				&& (introScreen.state == 107 || introScreen.state == 103)) {
			return;
		}
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
		if (gameState != 38) {
			returnState = gameState;
		}
		gameState = 38;
	}

	/**
	 * Sets volume 80, plays id 5 with loop count 1 and turns sound on. With no player, nothing
	 * changes.
	 */
	public static void enableSound() {
		if (soundPlayer != null) {
			soundPlayer.stop();
			soundPlayer.setVolume(80);
			soundPlayer.play(5, 1);
			soundEnabled = true;
		}
	}

	private void openExternalLink() {
		// Switches to the title first, so that state is set whatever the request does, then
		// launches without forcing an exit.
		returnToTitle(false);
		launchUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel", false);
	}
	
	private void launchUrl(String url, boolean exit){

        try {
            // A request reporting true, or exit set, destroys the MIDlet and sleeps 1500 ms.
            // Exceptions from the request or the sleep are ignored.
            if (GameMIDlet.getInstance().platformRequest(url) || exit) {
                GameMIDlet.getInstance().notifyDestroyed();
				Thread.sleep(1500L);
			}
        } catch (Exception e) {
		}

        if(exit){
        	gameState = 61;
            GameMIDlet.getInstance().notifyDestroyed();
        }
	}
	
	 private void renderLogo(Graphics g2d)
	  {
	    GfxUtil.fillClipRect(g2d, 0, 0, 240, 320, 0);
	    g2d.setClip(0, 0, 240, 320);
	    if (logoImage == null)
	    {
	      logoImage = ResourceImageLoader.loadImage("/res/logoPng.bin", 14);
	    }
	    // The shift binds after the subtraction, so a 100-pixel-wide logo is drawn at x (240 -
	    // 100) >> 1 = 70, centred.
	    g2d.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 0);
	    g2d.setClip(0, 0, 240, 320);
	    g2d.setColor(16777215);
	    // The credit lines are drawn centred at y 130, 150 and 170, with label 46 at the left and
	    // the fixed exit label at the right.
	    for (int i = 0; i < creditLines.length; i++) {
	      g2d.drawString(creditLines[i], 0 + 120, 130 + i * 20, Graphics.TOP | Graphics.HCENTER);
	    }
	    renderFooterLabels(g2d, 46, 100);
	  }

	// label index 100 draws a fixed exit label
	private void renderFooterLabels(Graphics g2d, int leftIdx, int rightIdx){
		// -1 leaves a side blank and 100 draws the fixed exit label. The bottom anchors pin the
		// labels 3 pixels in from the lower corners.
		if(leftIdx != - 1){
			if (leftIdx != 100)
				GfxUtil.drawOutlinedString(g2d, StringTable.labels[leftIdx], 3, 320 - 3, Graphics.BOTTOM | Graphics.LEFT, 2374762, 16711125);
			else
				GfxUtil.drawOutlinedString(g2d, "退出", 3, 320 - 3, Graphics.BOTTOM | Graphics.LEFT, 2374762, 16711125);
		}
		
		if(rightIdx != -1){
			if (rightIdx != 100)
				GfxUtil.drawOutlinedString(g2d, StringTable.labels[rightIdx], 237, 320 - 3, Graphics.BOTTOM | Graphics.RIGHT, 2374762, 16711125);
			else
				GfxUtil.drawOutlinedString(g2d, "退出", 237, 320 - 3, Graphics.BOTTOM | Graphics.RIGHT, 2374762, 16711125);
		}
	}
}
