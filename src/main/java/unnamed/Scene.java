/*
 * Runs one loaded level: loadScene reads a scene in three ordered steps (map and tiles, then pool
 * sizes, trigger records and placed-actor records, then stage assets and sprite pools), keeping
 * its stream open between steps. resetScene then fills the static actor table from pooled sprites,
 * and actors[0] becomes the player. Each frame updateActors fires triggers whose boxes the player
 * overlaps, ticks attached actors and moves the camera with any shake, while render draws the map,
 * overlays, depth-sorted actors, floating numbers, timers, menus and the boss-stage results
 * screen. Most tables are static and shared by every instance, and unloadScene nulls them, so
 * nothing may update or draw until the next load.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Scene {
	/**
	 * One pool per actor type (80 types), filled by preloadPool; spawnActor takes the first sprite
	 * whose attached flag is false, so a pool's length caps how many of that type can live at
	 * once.
	 */
	private static Sprite[][] actorPools=new Sprite[80][];
	/**
	 * Per placed-actor slot; releaseActor sets it for non-solid actors so spawnActor refuses to
	 * refill that slot until resetScene clears the flags.
	 */
	private static boolean[] slotDisabled;
	/**
	 * Per trigger record; set once a one-shot trigger has fired, cleared by resetScene.
	 */
	private static boolean[] actorDone;
	/**
	 * Slots 0..actorCount-1 hold the scene's placed actors at their record index; the 40 extra
	 * slots above take runtime spawns made with index -1.
	 */
	public static Sprite[] actors;
	/**
	 * Rebuilt by updateActors as the non-null actors packed to the front (drawCount entries), then
	 * reordered in place by render's sort.
	 */
	public static Sprite[] actorDrawOrder;
	/**
	 * Each row is a type and a sprite count read in loadScene step 1 and passed to preloadPool in
	 * step 2.
	 */
	private static int[][] poolEntries=new int[80][2];
	/**
	 * Trigger records: byte 0 is the behavior, x and y are two-byte values at 2 and 4, the box
	 * edges are at 14 to 20, and parameters start at byte 22.
	 */
	private static byte[][] actorData;
	/**
	 * One record per placed actor; byte 0 is the pool type spawnActor uses, and the whole record
	 * is handed to Sprite.load.
	 */
	public static byte[][] actorInit;
	/**
	 * True while the player overlapped the trigger box on the previous pass, so leaving the box is
	 * seen exactly once.
	 */
	private static boolean[] actorActive;
	public static int actorCount;
	private static int drawCount;
	private static int poolCount=0;
	/**
	 * Scene index set by loadScene step 2, -1 before any load; trigger entry keys are built as
	 * parameter+stage*10.
	 */
	public static int stage=-1;
	/**
	 * Stage group from getStageGroup; it picks the ground band, the damage threshold, the reward
	 * row (mode-1) and the stage asset lists.
	 */
	public static int mode;
	/**
	 * Group whose stage animations and sprites are loaded now, so loadScene reloads them only when
	 * the group changes.
	 */
	private static int lastStage=-1;
	public static int sceneId;
	public GameScreen game;
	public TileMap map;
	private Sprite player;
	public static int preloadStep;
	private long timer;
	public static boolean flashing;
	private byte flashCounter;
	public static int fadeFrames;
	private static int fadeColor=16777215;
	public static Settings activeTarget;
	private static boolean hudVisible;
	/**
	 * Results screen state: 0 starts it, 1 waits for the player's animation, 2 shows the intro
	 * pose, 3 shows stats then rewards.
	 */
	private int stageClearState;
	private int introTimer;
	public static boolean stageClearActive;
	public static int unitCount=0;
	public static int[] introBuffer;
	public static int[] fadeBuffer;
	private int phase;
	/**
	 * Number of reward banners filled by loadRewards; -1 until rewards are loaded, which matches
	 * no banner case.
	 */
	public int labelCount;
	private int consumableGroup;
	private int consumableCount;
	private int rewardItem;
	private int rewardGold;
	private int slideStep;
	public String[] labels=new String[4];
	public int[] labelIcons=new int[4];
	public int[] labelColors=new int[4];
	public static boolean rewardEarned;
	/**
	 * Consumable groups picked by a reward row; each value indexes unitTypes.
	 */
	private static final int[][] unitGroups={{2,5,8},{3,6,9},{4,7,10},new int[0],{11}};
	private static long startTime;
	private static int elapsedSeconds;
	public static int maxCombo;
	public static int damageTaken;
	public static int startX;
	public static int startY;
	public static boolean sceneReady;
	/**
	 * Position stored by setSavedPosition and copied into startX/startY by restoreScene.
	 */
	private static int savedX;
	private static int savedY;
	/**
	 * Set by checkMapClear once no ground actors remain; a behavior-0 trigger needs it to start
	 * the next load.
	 */
	private boolean pendingCheck;
	public static Sprite2 uiFont;
	public static Sprite2 textFont;
	public static Scene instance;
	private static InputStream sceneStream=null;
	private static int[][] stageAnimIds;
	private static int[][] stageSpriteIds;
	public static String spareText="";
	/**
	 * Progress text rewritten during loading and resetScene; a failing step leaves its last marker
	 * behind.
	 */
	public static String statusText="";
	/**
	 * Same actors as actorDrawOrder in sorted order; sized actorCount+80 in loadScene step 2.
	 */
	private Sprite[] drawList;
	private int drawListSize;
	private boolean wideHud;
	private int popupType;
	private int popupX;
	private int popupFrame;
	private int popupTimer;
	private boolean popupShowing;
	private boolean hasTalker;
	private Hunter talker;
	private int messageTimer;
	private boolean messageShowing;
	/**
	 * Reused each frame to build the mm:ss countdown without allocating a new buffer.
	 */
	private static StringBuffer timerText=new StringBuffer();
	public static int shakeCount;
	private static int shakeAmount;
	public static int[] upgradeIds={2,5,8,10,11,12};
	public static UnitDef[] itemTypes;
	public static RecordInfo[] unitTypes;
	public static int[][] spawnTable;
	public static int[][] enemyWaveTable;
	public static int[][] enemyPathTable;
	public static int[][] routeTable;
	public static int[][] layoutTable;
	/**
	 * Live damage numbers occupy columns hitStart..hitCount-1 of hitFx; both drop back to 0 once
	 * none are left.
	 */
	private int hitStart=0;
	private int hitCount=0;
	// 伤害数字特效数组
	// 0 为显示的数值
	// 1 为X坐标
	// 2 为Y坐标
	// 3 为剩余帧数
	// 4 为字体类型 1为43号帧 默认为33号帧
	// 5 为移动方向 1为左 其他为右
	private int[][] hitFx=new int[6][30];

	static{
		int[][] frameRects={{0,0,322},{1,165,322},{2,82,403},{3,0,376},{4,165,376},{5,0,403},{6,165,403},
				{7,82,322},{8,0,349},{9,82,349},{10,165,349},{11,82,376},{12,0,290},{13,170,290}};
		int[][] framePairs={{0,1},{4,5},{20,21},{12,13},{16,17},{18,19},{22,23},{2,3},{6,7},{8,9},
				{10,11},{14,15}};
		// A default instance exists from class load; loadScene step 0 replaces it with one that
		// owns the new map.
		instance=new Scene();
		// Indexed by stage group; loadStageAnimations loads each listed animation with flag 2 when
		// the group changes.
		stageAnimIds=new int[][]{{1,2,8,20},{9,11,38,52,19},{9,11,38,52,14,18},{9,11,38,52,62,35,23},
				{10,41,37,53,61,6,32,17},{10,11,41,37,53,36,58,62,23},{10,41,37,53,56,57,17},
				{39,40,54,42,57,56,7,8,26},{39,40,54,42,41,5,50,17},
				{39,40,54,42,41,56,57,7,50,5,1,18},{37,42,53,39,40,41,54,62}};
		// Sprite sheets per stage group, loaded the same way; empty rows load nothing.
		stageSpriteIds=new int[][]{{43},{49},{46},{48},new int[0],{48},new int[0],{47},{44},{47,44,43},{48}};
	}

	public final void setPlayer(Sprite sprite){player=sprite;}
	public final Sprite getPlayer(){return player;}
	public final int getMapWidth(){return map.getPixelWidth();}
	public final int getMapHeight(){return map.getPixelHeight();}
	public final GameScreen getGame(){return game;}
	public final TileMap getMap(){return map;}
	/**
	 * Positions in this class are fixed point with 10 fractional bits, so posX>>10 is a pixel and
	 * pixel<<10 the raw value. The trigger pass runs first and can end the frame early when an
	 * exit fires; otherwise actors tick, then the camera and map offset follow the player.
	 */
	public final void updateActors(){
		int len=actorDone.length;
		for(int i=0;i<len;++i){
			byte index=(byte)i;
			// Trigger coordinates and box edges are two-byte values read from fixed offsets of the
			// record.
			int x=ResourceReader.readInt(actorData[index],2,2);
			int y=ResourceReader.readInt(actorData[index],4,2);
			int left=ResourceReader.readInt(actorData[index],14,2);
			int top=ResourceReader.readInt(actorData[index],16,2);
			int right=ResourceReader.readInt(actorData[index],18,2);
			int bottom=ResourceReader.readInt(actorData[index],20,2);
			// Inside the box the trigger is marked active; one-shot behaviors also require
			// actorDone to be false.
			if(Sprite.player.overlapsBox(left,top,right,bottom)){
				actorActive[index]=true;
				if(!actorDone[index]){
					int behavior=ResourceReader.readInt(actorData[index],0,1);
					switch(behavior){
						case 0:
							// The exit trigger fires only after checkMapClear has found the map clear
							// and only while the player is not charging.
							if(pendingCheck&&!Sprite.player.charging){
								pendingCheck=false;
								actorDone[index]=true;
								// Bytes 23 and 24 are read raw from the byte array, so the start
								// position is a signed byte each (-128..127), unlike readInt.
								startX=actorData[index][23];
								startY=actorData[index][24];
								// Byte 22 names the level to load; sceneReady makes the loops
								// below stop so no actor updates after the load has begun.
								GameScreen.curLevel=ResourceReader.readInt(actorData[index],22,1);
								game.enterLoadingState();
								sceneReady=true;
							}
							break;
						case 4:
						{
							// Marked done first, so the ambush fires once even when no fighter is
							// free to spawn.
							actorDone[index]=true;
							int kind=ResourceReader.readInt(actorData[index],22,1);
							int param=ResourceReader.readInt(actorData[index],23,1);
							int range=ResourceReader.readInt(actorData[index],24,1);
							switch(kind){
								case 0:
								{
									int frame;
									// range picks the fighter's starting frame and is also kept as
									// its hitEffect; for example range 3 gives frame 21.
									switch(range){
										case 1:
										case 4:
										case 7:
											frame=17;
											break;
										case 2:
											frame=19;
											break;
										case 3:
										case 5:
											frame=21;
											break;
										default:
											frame=14;
											break;
									}
									// spawnActor with index -1 uses a free pooled type-24 sprite
									// and an extra slot; it returns null when the pool or the 40
									// extra slots are exhausted, and then nothing appears.
									Fighter fighter=(Fighter)spawnActor(24,-1);
									if(fighter!=null){
										// 出现在玩家的左侧或右侧
										if(x<<10>Sprite.player.posX){
											// It starts 70 px beside and 140 px above the trigger
											// point; accelX -10240 and accelY 20480 are 10 and 20
											// in the <<10 scale, and groundY holds the trigger's y
											// as the level it sorts by.
											fighter.place(frame,x+70,y-140);
											fighter.accelX=-10240;
											fighter.accelY=20480;
										}else{
											// Because & binds tighter than |, this is
											// frame|0x80000000: the same frame with the sign bit
											// set, used on the side opposite the other branch.
											fighter.place(frame|0x80000000&0xf0000000,x-70,y-140);
											fighter.accelX=10240;
											fighter.accelY=20480;
										}
										fighter.groundY=y<<10;
										fighter.attached=true;
										fighter.state=21;
										fighter.hitEffect=range;
										fighter.target=null;
										fighter.cooldown=30;
									}
									break;
								}
								case 1:
								{
									int frame;
									switch(range){
										case 2:
											frame=18;
											break;
										case 4:
										case 7:
											frame=16;
											break;
										case 5:
											frame=20;
											break;
										default:
											frame=13;
											break;
									}
									Fighter fighter=(Fighter)spawnActor(24,-1);
									if(fighter!=null){
										if(x<<10>Sprite.player.posX){
											// Kind 1 places the fighter 130 px beside the player's
											// pixel x, on the trigger's side, at the trigger's y,
											// with accelX pushing it back toward the player.
											fighter.place(frame|0x80000000&0xf0000000,(Sprite.player.posX>>10)+120+10,y);
											fighter.accelX=-10240;
										}else{
											fighter.place(frame,(Sprite.player.posX>>10)-120-10,y);
											fighter.accelX=10240;
										}
										// The 21 is added to a raw fixed-point value, so it is
										// 21/1024 of a pixel, not 21 pixels.
										fighter.groundY=(y<<10)+21;
										fighter.attached=true;
										fighter.state=21;
										fighter.hitEffect=range;
										fighter.target=null;
										fighter.cooldown=30;
									}
									break;
								}
								case 2:
								{
									Fighter fighter=(Fighter)spawnActor(24,-1);
									if(fighter!=null){
										// Kind 2 uses fixed frame 12 and state 12 instead of the
										// range-based frame and state 21.
										if(x<<10>Sprite.player.posX){
											fighter.place(12,(Sprite.player.posX>>10)+120+10,y);
											fighter.accelX=-10240;
										}else{
											fighter.place(0xc|0x80000000&0xf0000000,(Sprite.player.posX>>10)-120-10,y);
											fighter.accelX=10240;
										}
										fighter.groundY=y<<10;
										fighter.attached=true;
										fighter.state=12;
										fighter.target=null;
										fighter.cooldown=30;
									}
									break;
								}
								default:
									break;
							}
							break;
						}
						case 5:
						case 6:
						{
							// The key matches the one loadScene registered with addEntry; for
							// example parameter 3 in stage 7 gives entry 73. These behaviors never
							// set actorDone, so markReady repeats every frame while the player
							// stays in the box.
							int entry=ResourceReader.readInt(actorData[index],22,1)+stage*10;
							ResourceManager.getInstance().markReady(entry,behavior);
							break;
						}
						default:
							break;
					}
				}
			}else if(actorActive[index]){
				// Runs only on the first frame after the player leaves: behavior 5 marks its entry
				// not ready and behavior 6 releases it.
				actorActive[index]=false;
				int behavior=ResourceReader.readInt(actorData[index],0,1);
				int entry=ResourceReader.readInt(actorData[index],22,1)+stage*10;
				switch(behavior){
					case 5:
						ResourceManager.getInstance().markNotReady(entry);
						break;
					case 6:
						ResourceManager.getInstance().releaseEntry(entry);
						break;
					default:
						break;
				}
			}
			if(sceneReady){
				break;}
		}
		if(sceneReady){
			return;}

		// Packs the live actors so the tick loop and render's sort see no gaps.
		drawCount=0;
		for(int i=0;i<actors.length;++i){
			if(actors[i]!=null){
				actorDrawOrder[drawCount++]=actors[i];
			}
		}

		// Types 3, 12, 13, 15 and 55 keep full physics while Settings.paused is set; other types
		// then only advance their animation, and only when shapeIndex is 0 or they are grounded.
		for(int i=0;i<drawCount;++i){
			if(actorDrawOrder[i].attached){
				switch(actorDrawOrder[i].type){
					case 3:
					case 12:
					case 13:
					case 15:
					case 55:
						actorDrawOrder[i].updatePhysics();
						actorDrawOrder[i].onTick();
						break;
					default:
						if(!Settings.paused){
							actorDrawOrder[i].updatePhysics();
							actorDrawOrder[i].onTick();
							break;
						}
						if(actorDrawOrder[i].shapeIndex!=0&&!actorDrawOrder[i].grounded){
							break;
						}
						actorDrawOrder[i].advanceFrame();
						break;
				}
			}
		}
		GameCanvas canvas=game.getCanvas();
		// The camera is recomputed from the player and the map size, then mirrored into the map's
		// pixel offset before any shake is added.
		canvas.updateCamera(player,map.getPixelWidth(),map.getPixelHeight());
		int camX=canvas.cameraX>>10;
		int camY=canvas.cameraY>>10;
		map.setOffset(camX,camY);
		if(shakeCount>0){
			canvas=game.getCanvas();
			// Each frame decrements shakeCount and nudges both axes by shakeAmount: even counts
			// add, odd ones subtract. setShake(9,1) runs counts 8 down to 0, giving five +1 frames
			// and four -1 frames.
			if((--shakeCount&1)==0){
				canvas.cameraX+=shakeAmount<<10;
				map.offsetX+=shakeAmount;
				canvas.cameraY+=shakeAmount<<10;
				map.offsetY+=shakeAmount;
			}else{
				canvas.cameraX-=shakeAmount<<10;
				map.offsetX-=shakeAmount;
				canvas.cameraY-=shakeAmount<<10;
				map.offsetY-=shakeAmount;
			}
		}
		// Queued resource entries are processed only when no results screen, restart prompt,
		// dialog, tip screen, pause menu or character menu is up.
		if(!stageClearActive&&!game.restartConfirmPending&&!game.textActive&&!game.menuActive&&!game.pauseMenuOpen&&!game.characterMenuOpen){
			ResourceManager.getInstance().processEntries();}
	}
	public static void startFade(int frames,int color){fadeFrames=frames;fadeColor=color;}
	/**
	 * Draw order matters: map, full-screen flash or fade, popup, sorted actors, rising texts,
	 * countdown, status bars, hero, damage numbers, menus, results screen, and last the level-up
	 * and revive overlays with toasts. Several menus also handle their keys from inside this
	 * method.
	 */
	public final void render(Graphics g){
		map.render(g);

		// The screen is filled black every frame while flashing; the counter only grows on
		// unpaused frames and ends the flash once it passes 8.
		if(flashing){
			if(flashCounter>8){
				flashing=false;flashCounter=0;
			}
			if(!Settings.paused){
				flashCounter++;
			}
			g.setColor(0);
			g.fillRect(0,0,240,320);
		}

		if(fadeFrames>0){
			// Fading alternates frames: even counts paint the fade color, odd ones paint white
			// only while the hero has no hp left.
			if((--fadeFrames&1)==0){
				g.setClip(0,0,240,320);
				g.setColor(fadeColor);
				g.fillRect(0,0,240,320);
			}else if(Sprite.player.hp<=0){
				g.setClip(0,0,240,320);
				g.setColor(16777215);
				g.fillRect(0,0,240,320);
			}
		}else if((Sprite.player.levelUpPlaying||Sprite.player.revivePlaying)&&GameScreen.frameCounter%2==0){
			g.setClip(0,0,240,320);
			g.setColor(16774023);
			g.fillRect(0,0,240,320);
		}

		// Popup y is the middle of the ground band, e.g. mode 0 gives 160+144/2 = 232 minus the
		// camera. Only the narrow branch counts popupTimer down; it starts at 20 and
		// post-decrements, so the popup lasts 21 frames.
		if(popupShowing){
			Animation anim=Animation.getAnimation(29);
			if(wideHud){
				int drawY=getGroundTop()+getGroundHeight()/2-(GameCanvas.getInstance().cameraY>>10);
				// Type 0 pins the popup 25 px inside the map's right edge and Integer.MIN_VALUE
				// pins it 20 px from the left, both moved by the camera.
				if(popupType==0){
					popupX=map.getPixelWidth()-25-(GameCanvas.getInstance().cameraX>>10);
				}else if(popupType==Integer.MIN_VALUE){
					popupX=20-(GameCanvas.getInstance().cameraX>>10);
				}
				anim.drawPose(g,popupX,drawY,popupFrame,GameScreen.frameCounter%anim.getPoseLength(popupFrame),0);
			}else{
				anim.drawPose(g,popupX,110,popupFrame,GameScreen.frameCounter%anim.getPoseLength(popupFrame),0);
				if(popupTimer--<=0){
					popupShowing=false;
				}
			}
		}

		// 按图层和Y坐标排序
		for(int i=0;i<drawCount-1;++i){
			int index=i;
			for(int j=i+1;j<drawCount;++j){
				Sprite candidate=actorDrawOrder[j];
				Sprite current=actorDrawOrder[index];
				boolean drawsFirst;
				// A null entry never takes the place of another, so the sort cannot dereference
				// it.
				if(candidate!=null&&current!=null){
					int candidateY;
					if(candidate.type==24){candidateY=((Fighter)candidate).groundY;}
					else{candidateY=candidate.prevPosY;}
					int currentY;
					if(current.type==24){currentY=((Fighter)current).groundY;}
					else{currentY=current.prevPosY;}
					// Selection sort: lower drawLayer draws first; at equal drawLayer the
					// lower y draws first. Fighters sort by groundY, so one spawned in the air
					// still layers by where it lands.
					drawsFirst=candidate.drawLayer<current.drawLayer||(candidate.drawLayer<=current.drawLayer&&candidateY<currentY);
				}else{
					drawsFirst=false;
				}
				if(drawsFirst){index=j;}
			}
			if(i!=index){
				Sprite swap=actorDrawOrder[i];
				actorDrawOrder[i]=actorDrawOrder[index];
				actorDrawOrder[index]=swap;
			}
		}

		// The sorted order is copied into drawList, which is then drawn at the camera offset in
		// pixels.
		drawListSize=0;
		if(0<drawCount){
			System.arraycopy(actorDrawOrder,0,drawList,drawListSize,drawCount);
			drawListSize+=drawCount;
		}
		{
			GameCanvas canvas=game.getCanvas();
			int camX=canvas.cameraX>>10;
			int camY=canvas.cameraY>>10;
			for(int i=0;i<drawListSize;++i){
				// During a fade or a level-up or revive, only actors whose isCooledDown is true
				// are drawn.
				if(fadeFrames<=0&&!Sprite.player.levelUpPlaying&&!Sprite.player.revivePlaying){
					drawList[i].draw(g,camX,camY);
				}else if(drawList[i].isCooledDown()){
					drawList[i].draw(g,camX,camY);
				}
			}
		}
		Player2 hero=Sprite.player;
		// In mode 0 the hero's hp is put back to full every frame.
		if(mode==0&&hero.hp<hero.maxHp){
			hero.hp=hero.maxHp;
		}

		for(int i=0;i<Sprite.player.slots.length;++i){
			if(Sprite.player.slots[i]!=null){
				ParamBlock paramBlock=Sprite.player.slots[i];
				// lifetime counts down in frames; its parity alternates the two text
				// colors and the text rises 2 pixels per frame. At 0 the slot is freed by its
				// stored index.
				if(paramBlock.lifetime>0){
					if(paramBlock.lifetime%2==0){
						GfxUtil.drawOutlinedString(g,paramBlock.label,paramBlock.x,paramBlock.y,Graphics.BOTTOM|Graphics.HCENTER,0,16775386);
						paramBlock.y-=2;
					}else{
						GfxUtil.drawOutlinedString(g,paramBlock.label,paramBlock.x,paramBlock.y,Graphics.BOTTOM|Graphics.HCENTER,0,16744002);
						paramBlock.y-=2;
					}
					paramBlock.lifetime--;
				}else{
					// The slot is freed through the index stored in the block.
					Sprite.player.slots[paramBlock.slotIndex]=null;
				}
			}
		}
		if(messageShowing){
			// The countdown runs in tenths: showMessage sets seconds*10 and each unpaused frame
			// removes one. When it drops below zero the hero's hp is set to 2 before
			// takeDamage(10,...) is applied and the box closes.
			if(messageTimer<0){
				messageTimer=0;
				Sprite.player.hp=2;
				Sprite.player.takeDamage(10,Sprite.player,7,0);
				messageShowing=false;
			}
			int time=messageTimer;
			// For example 1234 gives minute 1234/600 = 2 and second 1234%600/10 = 3, shown as
			// "02:03".
			int minute=time/600;
			int second=time%600/10;
			g.setColor(5649769);
			g.drawRect(5,35,101,31);
			// In the last 100 ticks the box switches between two fill colors every 5 ticks.
			if(time<=100){
				if(time%10>=5){
					g.setColor(16711680);
				}else{
					g.setColor(9004118);
				}
			}else{
				g.setColor(9004118);
			}
			g.fillRect(6,36,100,30);
			g.setColor(16777215);
			timerText.delete(0,timerText.length());
			if(minute<10){
				timerText.append("0");
			}
			timerText.append(minute+":");
			if(second<10){
				timerText.append("0");
			}
			timerText.append(second);
			g.drawString(timerText.toString(),55,35+(31-g.getFont().getHeight())/2,Graphics.TOP|Graphics.HCENTER);
			if(!Settings.paused){
				messageTimer--;
			}
		}
		StringTable.drawStatusBars(g);
		game.renderEffect(g);
		game.renderHistory(g);
		// While paused with resources ready and no menu or animation up, 47-pixel black bars cover
		// the top and bottom of the 320-pixel screen.
		if(Settings.paused&&ResourceManager.getInstance().isReady()&&!Sprite.player.levelUpPlaying&&!Sprite.player.revivePlaying&&!game.restartConfirmPending&&!game.pauseMenuOpen&&!game.characterMenuOpen){
			g.setColor(0);g.fillRect(0,0,240,47);g.fillRect(0,273,240,47);}
		Sprite.player.draw(g);
		drawHitEffects(g);
		if(game.pauseMenuOpen){
			game.renderPauseMenu(g);game.handlePauseMenuKey();GameScreen.sceneRenderer.drawToast(g);}
		if(game.characterMenuOpen){game.renderCharacterMenu(g);game.handleCharacterMenuKey();}
		drawStageClear(g);
		if(!Settings.paused){
			if(!stageClearActive){
				if(hudVisible){
					// The HUD stays while the hero's hp is above zero; it drops by one
					// every 10 frames.
					if(Sprite.player.hp>0){
						if(GameScreen.frameCounter%10==0){
							Sprite.player.hp--;
						}
					}else{
						hudVisible=false;
					}
				}
			}else{
				hudVisible=false;
			}
		}
		if(game.restartConfirmPending){
			game.renderRestartConfirm(g);
		}
		if(game.textActive){
			game.renderDialog(g);
			game.advanceDialog();
		}else if(game.menuActive){
			game.renderTipScreen(g);
			game.handleOptionSelect();
		}
		// The level-up and revive overlays draw after everything else so they sit on top of menus
		// and the results screen.
		playLevelUp(g);playRevive(g);GameScreen.sceneRenderer.drawToast(g);game.renderToast(g);}
	/**
	 * Sets game state 21, which isWorldMapOpen tests, starts the renderer's intro and pauses
	 * actors.
	 */
	public final void openWorldMap(){GameScreen.gameState=21;GameScreen.sceneRenderer.enterIntro();Settings.paused=true;}
	public final void stopScene(){openWorldMap();}
	public final boolean isWorldMapOpen(){return GameScreen.gameState==21;}
	public static void showHud(){hudVisible=true;}
	/**
	 * Called every render; it steps the player's level-up animation, shakes the screen and spawns
	 * an effect on frame 1, and draws animation 22 at the player's screen position. On the last
	 * frame it unpauses, returns the player to state 0 and calls resetPhysics on each ready, free,
	 * grounded, living ground actor inside the view limits.
	 */
	private void playLevelUp(Graphics g){
		if(Sprite.player.levelUpPlaying){
			Sprite.player.advanceFrame();
			if(Sprite.player.frameIndex==1){
				setShake(9,1);
				Sprite.player.spawnEffectAt(0,3,Sprite.player);
			}
			Animation anim=Animation.getAnimation(22);
			GameCanvas canvas=game.getCanvas();
			anim.drawPose(g,Sprite.player.posX-canvas.cameraX>>10,Sprite.player.posY-canvas.cameraY>>10,0,GameScreen.frameCounter%anim.getPoseLength(0),0);
			if(Sprite.player.isAnimationEnded()){
				Sprite.player.levelUpPlaying=false;
				Settings.paused=false;
				Sprite.player.setState(0,Sprite.player.facing,Sprite.player.mirrorBit);
				for(int i=0;i<actors.length;++i){
					Sprite spr=actors[i];
					if(spr!=null&&spr.isGroundType()&&!isOutsideView(spr)){
						Settings target=(Settings)spr;
						if(target.ready&&!target.held&&!target.airborne&&target.hp>0){target.resetPhysics();}
					}
				}
				return;
			}
		}
	}
	/**
	 * Works like playLevelUp but triggers its shake on frame 5 and draws no extra animation.
	 */
	private void playRevive(Graphics g){
		if(Sprite.player.revivePlaying){
			Sprite.player.advanceFrame();
			if(Sprite.player.frameIndex==5){
				setShake(9,1);
				Sprite.player.spawnEffectAt(0,3,Sprite.player);
			}
			if(Sprite.player.isAnimationEnded()){
				Sprite.player.revivePlaying=false;
				Settings.paused=false;
				Sprite.player.setState(0,Sprite.player.facing,Sprite.player.mirrorBit);
				for(int i=0;i<actors.length;++i){
					Sprite spr=actors[i];
					if(spr!=null&&spr.isGroundType()&&!isOutsideView(spr)){
						Settings target=(Settings)spr;
						if(target.ready&&!target.held&&!target.airborne&&target.hp>0){target.resetPhysics();}
					}
				}
				return;
			}
		}
	}
	/**
	 * Mode 7 requires a count of at least 3; every other mode needs 1.
	 */
	public static boolean isAvailable(int count){if(mode==7){return count>=3;}else{return count>=1;}}
	/**
	 * introBuffer is a 240x10 block with alpha; drawing it 32 times stacks it over all 320 rows.
	 */
	private void drawBackdrop(Graphics g){g.setClip(0,0,240,320);for(int i=0;i<32;++i){g.drawRGB(introBuffer,0,240,0,i*10,240,10,true);}}
	/**
	 * Runs from render each frame while stageClearActive is set and steps through stageClearState.
	 */
	private void drawStageClear(Graphics g){
		if(stageClearActive){
			Animation anim=Animation.getAnimation(22);
			switch(stageClearState){
			case 0:
			{
				// The elapsed time is measured from startTime, which loadScene sets on the first
				// scene of a group.
				elapsedSeconds=(int)((System.currentTimeMillis()-startTime)/1000L);
				Sprite.player.setShape(5|Sprite.player.mirrorBit);
				startFade(4,16777215);
				stageClearState=1;
				introTimer=5;

				// The translucent backdrop is built once and kept across stage clears.
				if(introBuffer==null){
					introBuffer=new int[2400];
					for(int i=0;i<introBuffer.length;++i){
						introBuffer[i]=-1726605802;
					}
				}

				labelCount=-1;
				rewardItem=-1;
				rewardGold=-1;
				phase=0;
				slideStep=0;
				timer=0L;
				return;
			}
			case 1:
				// Waits for the player's animation; only boss stages go on to the results screen,
				// others finish here and restore the actors.
				if(Sprite.player.isAnimationEnded()){
					Settings.paused=true;
					Sprite.player.setShape(0|Sprite.player.mirrorBit);
					activeTarget=null;
					if(isBossStage()){stageClearState=2;return;}
					stageClearActive=false;
					Settings.paused=false;
					for(int i=0;i<actors.length;++i){
						if(actors[i]!=null){
							// needsReset actors are reset; other ground actors still on the map
							// are released.
							if(needsReset(actors[i])){actors[i].reset();}
							else if(actors[i].isGroundType()&&!isOffMap(actors[i])){actors[i].releaseFromScene();}
						}
					}
					startFade(4,16777215);
					return;
				}
				break;
			case 2:
				drawBackdrop(g);anim.drawPose(g,120,160,1,GameScreen.frameCounter%anim.getPoseLength(1),0);
				// introTimer starts at 5 and is post-decremented, so the intro pose shows for 6
				// frames.
				if(introTimer--<=0){stageClearState=3;return;}
				break;
			case 3:
				drawBackdrop(g);
				// timer counts frames of state 3: frames 1 to 30 show the stats, frames 31 and on
				// slide in the reward banners, and the screen closes once it passes 60.
				if(++timer<=30L){
					Sprite2 sprite=Sprite2.getCached(35);
					sprite.drawFrame(g,240-sprite.getFrameWidth(8)>>1,10,8);
					sprite.drawFrame(g,10,99,3);
					sprite.drawFrame(g,10,141,4);
					sprite.drawFrame(g,10,183,5);
					sprite.drawFrame(g,10,225,6);
					int time=elapsedSeconds;
					// Minutes wrap at 60; for example 754 seconds gives 12 minutes and 34 seconds.
					int minutes=time/60%60;
					int seconds=time%60;
					if(seconds<10){
						// The last argument is true only for single-digit values.
						GfxUtil.drawNumberRight(g,textFont,33,230,99,seconds,true);
					}else{
						GfxUtil.drawNumberRight(g,textFont,33,230,99,seconds,false);
					}
					int textColonWidth=textFont.getFrameWidth(33);
					int arrowWidth=textFont.getFrameWidth(54);
					// Frame 54 sits two glyph widths left of the right edge at 230, and the
					// minutes are drawn right-aligned to its left.
					textFont.drawFrame(g,230-arrowWidth-(textColonWidth<<1),99,54);
					if(minutes<10){
						GfxUtil.drawNumberRight(g,textFont,33,230-arrowWidth-(textColonWidth<<1),99,minutes,true);
					}else{
						GfxUtil.drawNumberRight(g,textFont,33,230-arrowWidth-(textColonWidth<<1),99,minutes,false);
					}
					GfxUtil.drawNumberRight(g,textFont,33,230,141,damageTaken,false);
					GfxUtil.drawNumberRight(g,textFont,33,230,183,maxCombo,false);
					// Grades 0, 1 and 2 map to sprite frames 9, 10 and 11.
					int gradeX=240-sprite.getFrameWidth(9)-10+20;
					int grade=estimateDifficulty();
					sprite.drawFrame(g,gradeX,225,grade==0?9:grade==1?10:11);
				}else{
					switch(phase){
					case 0:
						// Rewards use row mode-1 and are applied exactly once; phase 0 falls into
						// phase 1 with no break, so the banners start that same frame.
						loadRewards(estimateDifficulty(),mode-1,true);
						phase++;
					case 1:
						switch(labelCount){
						case 1:
							// slideStep climbs to 10, so left banners slide from -193 to -193+220 = 27
							// and right banners from 247 to 240-220+7 = 27; both stop at x 27.
							drawBanner(g,labels[0],-193+slideStep*22,103,labelIcons[0],labelColors[0]);
							break;
						case 2:
							drawBanner(g,labels[0],-193+slideStep*22,103,labelIcons[0],labelColors[0]);
							drawBanner(g,labels[1],240-slideStep*22+7,163,labelIcons[1],labelColors[1]);
							break;
						case 3:
							drawBanner(g,labels[0],240-slideStep*22+7,43,labelIcons[0],labelColors[0]);
							drawBanner(g,labels[1],-193+slideStep*22,103,labelIcons[1],labelColors[1]);
							drawBanner(g,labels[2],240-slideStep*22+7,163,labelIcons[2],labelColors[2]);
							break;
						case 4:
							drawBanner(g,labels[0],240-slideStep*22+7,43,labelIcons[0],labelColors[0]);
							drawBanner(g,labels[1],-193+slideStep*22,103,labelIcons[1],labelColors[1]);
							drawBanner(g,labels[2],240-slideStep*22+7,163,labelIcons[2],labelColors[2]);
							drawBanner(g,labels[3],-193+slideStep*22,223,labelIcons[3],labelColors[3]);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					// slideStep stops at 10, where the banners reach their resting x.
					slideStep++;
					if(slideStep>=10){
						slideStep=10;
					}
					Sprite2 sprite=Sprite2.getCached(35);
					sprite.drawFrame(g,(240-sprite.getFrameWidth(14))/2,2,14);
				}
				// Closing does the same actor cleanup and fade as a non-boss clear.
				if(timer>60L){
					stageClearActive=false;
					Settings.paused=false;
					for(int i=0;i<actors.length;++i){
						if(actors[i]!=null){
							if(needsReset(actors[i])){actors[i].reset();}
							else if(actors[i].isGroundType()&&!isOffMap(actors[i])){actors[i].releaseFromScene();}
						}
					}
					startFade(4,16777215);
					return;
				}
				break;
			default:
				break;
			}
		}
	}
	private boolean needsReset(Sprite sprite){
		// Only type-3 actors in shape 3 or 4 are reset when a stage clear ends.
		return sprite.type==3&&(sprite.shapeIndex==3||sprite.shapeIndex==4);
	}
	/**
	 * Each grade uses four columns of the level's row, starting at grade*4+1: item id, gold,
	 * consumable count and consumable group, with -1 meaning none. Grade 1 reads columns 5 to 8.
	 * Banners fill in the order item, consumables, gold, and with apply the rewards are granted
	 * and the grade's flag is set.
	 */
	public final void loadRewards(int grade,int level,boolean apply){
		int column=(grade<<2)+1;
		int index=0;
		rewardItem=GameData.unitStats[level][column];
		rewardGold=GameData.unitStats[level][column+1];
		labelCount=0;
		if(apply){
			// A grade whose flag is already set pays only half the gold and no item.
			if(GameData.isFlagSet(grade,level)){
				rewardGold/=2;
				// The -1 test reads the table rather than the halved value, because -1/2 becomes 0
				// and would no longer match.
				if(GameData.unitStats[level][column+1]!=-1){
					labels[0]=new StringBuffer().append(StringTable.labels[18]).append(" ").append(rewardGold).toString();
					labelColors[0]=-1;
					if(apply){
						Sprite.player.gold+=rewardGold;
					}
					labelIcons[0]=38;
				}
				rewardItem=-1;
				labelCount=1;
				return;
			}
		}else if(GameData.isFlagSet(grade,level)){
			// Without apply nothing is granted; rewardEarned only records whether this grade was
			// already claimed.
			rewardEarned=true;
		}else{
			rewardEarned=false;
		}
		if(GameData.unitStats[level][column]!=-1){
			labelCount++;
			labels[0]=itemTypes[rewardItem].name;
			labelIcons[0]=itemTypes[rewardItem].icon;
			labelColors[0]=itemTypes[rewardItem].getColor();
			if(apply){
				Sprite.player.weapons.addNewItem(rewardItem);
			}
			index++;
		}
		// Consumables come as one count shared by every unit in the chosen group.
		consumableCount=GameData.unitStats[level][column+2];
		consumableGroup=GameData.unitStats[level][column+3];
		if(GameData.unitStats[level][column+2]!=-1){
			// consumableGroup selects a group in unitGroups; group 3 is empty, so it adds no consumable
			// lines.
			for(int i=0;i<unitGroups[consumableGroup].length;++i){
				labelCount++;
				labels[index]=new StringBuffer().append(unitTypes[unitGroups[consumableGroup][i]].title).append("  X").append(consumableCount).toString();
				labelIcons[index]=unitTypes[unitGroups[consumableGroup][i]].icon;
				labelColors[index]=-1;
				if(apply){
					Sprite.player.charms.addItems(unitGroups[consumableGroup][i],consumableCount);
					if(Sprite.player.charms.countItems(0,11)!=0){
						Player2.paused=true;
					}
				}
				index++;
			}
		}
		if(GameData.unitStats[level][column+1]!=-1){
			labelCount++;
			// The gold banner goes after the item and consumable banners, at the next free index.
			labels[index]=new StringBuffer().append(StringTable.labels[18]).append(" ").append(rewardGold).toString();
			labelColors[index]=-1;
			if(apply){
				Sprite.player.gold+=rewardGold;
			}
			labelIcons[index]=38;
		}
		if(apply){
			// Setting the flag makes any later claim of this grade take the halved-gold branch.
			GameData.setFlag(grade,level);
		}
		slideStep=0;
	}
	/**
	 * Builds the banner from uiSprites pieces clipped to a box as wide as frame 25 plus two corner
	 * widths; the icon is drawn at an offset of 10 and the text starts 25 px right of the icon's
	 * width.
	 */
	private void drawBanner(Graphics graphics,String text,int x,int y,int icon,int color){
		int height=StringTable.uiSprites.getFrameHeight(25);
		int width=StringTable.uiSprites.getFrameWidth(25);
		int cornerHeight=StringTable.uiSprites.getFrameHeight(26);
		int cornerWidth=StringTable.uiSprites.getFrameWidth(26);

		StringTable.uiSprites.drawPart(graphics,x,y,3,x,y,width+(cornerWidth<<1),height);
		// -2147483645 is frame 3 with the sign bit set, the same form as the high-bit frame values
		// in updateActors, drawn two frame widths further right.
		StringTable.uiSprites.drawPart(graphics,x+(StringTable.uiSprites.getFrameWidth(3)<<1),y,-2147483645,x,y,width+(cornerWidth<<1),height);
		StringTable.uiSprites.drawFrame(graphics,x,y,25);
		StringTable.uiSprites.drawFrame(graphics,x+width+(cornerWidth<<1),y,25);
		StringTable.uiSprites.drawFrame(graphics,x+width,y,26);
		StringTable.uiSprites.drawFrame(graphics,x+width+cornerWidth,y,26);
		StringTable.uiSprites.drawFrame(graphics,x+width,y+height-cornerHeight,26);
		StringTable.uiSprites.drawFrame(graphics,x+width+cornerWidth,y+height-cornerHeight,26);
		Sprite2.getCached(27).drawFrame(graphics,x+10,y+10,icon);
		graphics.setColor(color);
		graphics.drawString(text,x+Sprite2.getCached(27).getFrameWidth(icon)+25,y+15,0);
	}
	private boolean isBossStage(){
		// These scene indices end with the results screen; other clears skip it.
		switch(stage){
			case 5:
			case 11:
			case 17:
			case 23:
			case 30:
			case 36:
			case 43:
			case 49:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Time scores 3/2/1 (under 8 min, under 15, longer), damage taken scores 3/2/1 times 3, and the
	 * best combo scores 3/2/1 times 2, so the total runs from 6 to 18. For example, 5 minutes (3),
	 * 300 damage taken in mode 1 with threshold 100 (6) and a best combo of 50 (4) total 13, which
	 * is grade 1.
	 */
	private int estimateDifficulty(){
		int minute=elapsedSeconds/60;
		int total=minute<8?3:minute>=8&&minute<15?2:1;
		// The damage threshold rises with mode: 80 in mode 0, 100 in mode 1.
		int threshold=80+20*mode;
		total+=(damageTaken<threshold?3:damageTaken>=threshold&&damageTaken<500?2:1)*3;
		total+=(maxCombo>80?3:maxCombo>20&&maxCombo<=80?2:1)<<1;
		// The lowest total is 6, so grade 2 covers totals 6 to 9.
		if(total>=16){return 0;}
		if(total>9&&total<=15){return 1;}
		return 2;
	}
	/**
	 * Detaches every pooled sprite and clears all slot and trigger flags, then spawns each placed
	 * actor from its record. actorInit[0] becomes the player, so the scene's first record must
	 * spawn the hero; the camera is then reset on it.
	 */
	public final void resetScene(){
		for(int i=0;i<actorPools.length;++i){
			for(int j=0;actorPools[i]!=null&&j<actorPools[i].length;++j){
				actorPools[i][j].attached=false;
			}
		}
		statusText="_continue error5";
		for(int i=0;i<slotDisabled.length;++i){
			slotDisabled[i]=false;
		}
		statusText="_continue error6";
		for(int i=0;i<actorDone.length;++i){
			actorDone[i]=false;
		}
		for(int i=0;i<actors.length;++i){
			actors[i]=null;
		}
		statusText="_continue error7";
		for(int i=0;i<actorDrawOrder.length;++i){
			actorDrawOrder[i]=null;
		}
		statusText="Stand up 0...0";
		// Slots that fail to spawn stay null; a missing actors[0] would fail just below.
		for(int i=0;i<actorCount;++i){
			spawnActor(-1,i);
		}
		statusText="Stand up 0";
		player=actors[0];
		Sprite first=actors[0];
		// A trigger or restoreScene can override the player's start; startX is used as the x
		// pixel and startY as the y. Both zero keeps the position from actorInit.
		if(startX!=0||startY!=0){
			first.posX=startX<<10;
			first.posY=startY<<10;
		}
		GameCanvas canvas=game.getCanvas();
		statusText="Stand up 2";
		canvas.resetCamera(actors[0],map.getPixelWidth(),map.getPixelHeight());
		statusText="Stand up 3";
		int camX=canvas.cameraX>>10;
		int camY=canvas.cameraY>>10;
		map.setOffset(camX,camY);
		boolean found=false;
		// The first actor reporting isBulletType is kept as the talker and cast to Hunter.
		for(int i=0;i<actors.length;++i){
			Sprite actor=actors[i];
			if(actor!=null&&actor.isBulletType()){
				talker=(Hunter)actor;
				found=true;
				break;
			}
		}
		hasTalker=found;
		pendingCheck=false;
	}
	/**
	 * With type < 0 the type comes from byte 0 of the slot's record; the pool for that type must
	 * already exist. A runtime spawn (index < 0) gets the first empty slot at or above actorCount
	 * and is reset; a placed spawn keeps its index and loads its record unless the slot is
	 * disabled. Returns null when no pooled sprite is free, no extra slot is empty, or the slot is
	 * disabled.
	 */
	public final Sprite spawnActor(int type,int index){
		Sprite actor=null;
		if(type<0){type=actorInit[index][0];}
		int i;
		for(i=0;i<actorPools[type].length&&(actor=actorPools[type][i]).attached;++i){}
		if(i<actorPools[type].length){
			if(index<0){
				for(int j=actorCount;j<actors.length;++j){
					if(actors[j]==null){
						actors[j]=actor.attachTo(this,j);
						actors[j].reset();
						return actor;
					}
				}
				return null;
			}
			if(!slotDisabled[index]){
				actors[index]=actor.attachTo(this,index);
				actors[index].load(actorInit[index]);
				return actor;
			}
		}
		return null;
	}

	/**
	 * Frees the slot and detaches the sprite so its pool can reuse it; the slot may spawn again.
	 */
	public final void removeActor(int index){
		if(actors[index]==null){return;}
		actors[index].attached=false;
		actors[index]=null;
	}
	/**
	 * Like removeActor, but a non-solid actor's slot is disabled so spawnActor skips it until
	 * resetScene.
	 */
	public final void releaseActor(int index){
		if(actors[index]==null){return;}
		actors[index].attached=false;
		if(!actors[index].isSolid()){
			slotDisabled[index]=true;
		}
		actors[index]=null;
	}
	/**
	 * Zeroing startX and startY makes resetScene keep the positions from actorInit, and the run's
	 * time, combo and damage totals restart.
	 */
	public final void enterScene(int level,int x,int y,int mapIndex){
		GameScreen.curLevel=level;
		startX=0;
		startY=0;
		elapsedSeconds=0;
		maxCombo=0;
		damageTaken=0;
		game.enterLoadingState();
	}

	/**
	 * Only the coordinates are kept; restoreScene later turns them into the start position.
	 */
	public static void setSavedPosition(int stage,int x,int y,int mapIndex){
		savedX=x;savedY=y;
	}

	/**
	 * Loads level 0 with the saved position as the player's start and clears the canvas limits
	 * first.
	 */
	public final void restoreScene(){
		game.canvas.clearLimits();
		GameScreen.curLevel=0;
		startX=savedX;
		startY=savedY;
		game.enterLoadingState();
	}
	/**
	 * Drops the map, actor tables and trigger data. Pools whose animation is still loaded with
	 * flag 1 (the ones preloaded for every stage) are kept; all others are freed. After this
	 * actors is null, so update and render must wait for the next load.
	 */
	public final void unloadScene(){
		TileMap tileMap=this.map;
		if(tileMap.physMap!=null){
			for(int i=0;i<tileMap.physMap.length;++i){
				tileMap.physMap[i]=null;
			}
		}
		tileMap.physMap=null;
		tileMap.tileIndices=null;
		System.gc();
		this.map=null;
		TileMap.tileSet=null;
		TileMap.background=null;
		talker=null;
		ResourceManager.getInstance().clearAll();
		for(int i=0;i<actors.length;++i){
			actors[i]=null;
		}
		actors=null;
		for(int i=0;i<actorDrawOrder.length;++i){
			actorDrawOrder[i]=null;
		}
		actorDrawOrder=null;
		for(int k=0;k<actorPools.length;++k){
			if(!Animation.isLoaded(k,1)&&actorPools[k]!=null){
				for(int j=0;j<actorPools[k].length;j++){
					actorPools[k][j]=null;
				}
				actorPools[k]=null;
			}
		}
		for(int i=0;i<actorInit.length;++i){
			actorInit[i]=null;
		}
		actorInit=null;
		for(int i=0;i<actorData.length;++i){
			actorData[i]=null;
		}
		actorData=null;
		actorActive=null;
		for(int i=0;i<drawList.length;++i){
			drawList[i]=null;
		}
		drawList=null;
		actorDone=null;
		slotDisabled=null;
		game.releaseBackground();
		System.gc();
	}

	/**
	 * A pool survives only when it is strictly longer than maxCount; a pool of exactly maxCount,
	 * e.g. 20 of 20, is rebuilt with fresh sprites.
	 */
	private static void preloadPool(int poolIndex,int maxCount){
		if(actorPools[poolIndex]!=null&&actorPools[poolIndex].length>maxCount){return;}
		actorPools[poolIndex]=new Sprite[maxCount];

		int i=0;
		while(i<maxCount){
			actorPools[poolIndex][i]=Sprite.create(poolIndex,Animation.getAnimation(poolIndex));
			// A failed create leaves that pool entry null and records the type and index in
			// statusText.
			if(actorPools[poolIndex][i]==null){statusText=new StringBuffer().append("actorPool==null type=").append(poolIndex).append("#i=").append(i).toString();}
			++i;
		}
	}
	/**
	 * One loading step per call; steps with no case do nothing. Only step 19 returns true, marking
	 * the last step.
	 */
	public static boolean preloadStage(int step){
		switch(step){
			case 1:
				Animation.loadAnimation(0,1);
				preloadPool(0,1);
				Animation.loadAnimation(51,1);
				preloadPool(51,1);
				break;
			case 2:
			{
				GameCanvas canvas=GameCanvas.getInstance();
				StringTable.lineHeight=canvas.font.getHeight();
				StringTable.charWidthLimit=canvas.font.charWidth('\u4f60');
				break;
			}
			case 3:
				Animation.loadAnimation(31,1);
				Animation.loadAnimation(21,1);
				Animation.loadAnimation(34,1);
				Animation.loadAnimation(4,1);
				break;
			case 4:
				Animation.loadAnimation(24,1);
				preloadPool(24,20);
				Animation.loadAnimation(29,1);
				preloadPool(29,3);
				break;
			case 5:
				Animation.loadAnimation(28,1);
				preloadPool(28,10);
				break;
			case 6:
				Animation.loadAnimation(22,1);
				Animation.loadAnimation(64,1);
				Animation.loadAnimation(26,1);
				preloadPool(26,20);
				break;
			case 7:
				Animation.loadAnimation(30,1);
				uiFont=Sprite2.loadSprite(33,1);
				break;
			case 8:
				Sprite2.loadSprite(42,1);
				Sprite2.loadSprite(45,1);
				break;
			case 10:
				Animation.loadAnimation(13,1);
				preloadPool(13,20);
				Animation.loadAnimation(55,1);
				preloadPool(55,20);
				break;
			case 11:
				Animation.loadAnimation(15,1);
				preloadPool(15,10);
				break;
			case 12:
				Animation.loadAnimation(3,1);
				preloadPool(3,10);
				Animation.loadAnimation(12,1);
				preloadPool(12,20);
				break;
			case 14:
				StringTable.uiSprites=Sprite2.loadSprite(21,1);
				StringTable.itemSprites=Sprite2.loadSprite(22,1);
				StringTable.iconSprites=Sprite2.loadSprite(23,1);
				break;
			case 15:
				StringTable.fontSprites=Sprite2.loadSprite(27,1);
				textFont=Sprite2.loadSprite(36,1);
				StringTable.backImage=ResourceReader.loadImage("/res/cg.bin",0);
				break;
			case 16:
				GameData.loadAll();
				break;
			case 17:
				// One 240-pixel row of a single ARGB value.
				fadeBuffer=new int[240];
				for(int i=0;i<fadeBuffer.length;++i){
					fadeBuffer[i]=-1275068416;
				}
				break;
			case 19:
				StringTable.mapImage=ResourceReader.loadImage("/res/sptpng2.bin",4);
				Sprite2.loadSprite(35,1);
				Animation.loadAnimation(16,1);
				return true;
			default:break;
		}
		return false;
	}
	/**
	 * Repeats a subset of preloadStage's steps; again only step 19 returns true.
	 */
	public static boolean preloadBonus(int step){
		switch(step){
			case 4:
			{
				Animation.loadAnimation(24,1);
				preloadPool(24,20);
				Animation.loadAnimation(29,1);
				preloadPool(29,3);
				break;
			}
			case 5:
			{
				Animation.loadAnimation(28,1);
				preloadPool(28,10);
				break;
			}
			case 8:
				Sprite2.loadSprite(42,1);
				Sprite2.loadSprite(45,1);
				break;
			case 10:
			{
				Animation.loadAnimation(13,1);
				preloadPool(13,20);
				Animation.loadAnimation(55,1);
				preloadPool(55,20);
				break;
			}
			case 11:
			{
				Animation.loadAnimation(15,1);
				preloadPool(15,10);
				break;
			}
			case 12:
			{
				Animation.loadAnimation(3,1);
				preloadPool(3,10);
				Animation.loadAnimation(12,1);
				preloadPool(12,20);
				break;
			}
			case 15:
				StringTable.fontSprites=Sprite2.loadSprite(27,1);
				textFont=Sprite2.loadSprite(36,1);
				break;
			case 19:
			{
				StringTable.mapImage=ResourceReader.loadImage("/res/sptpng2.bin",4);
				Sprite2.loadSprite(35,1);
				Animation.loadAnimation(16,1);
				return true;
			}
			default:break;
		}
		return false;
	}
	public static void loadBgm(){
		(GameScreen.soundPlayer=AudioPlayer.create(1,"/res/sound.bin",6)).openStream(10);}
	/**
	 * Must be called with steps 0, 1 and 2 in order for one sceneIndex, since the scene stream
	 * stays open between steps and step 2 closes it. Step 0 builds the map, step 1 reads pools,
	 * triggers and actor records, and step 2 loads assets; only step 2 returns true, and any
	 * exception gives false.
	 */
	public static boolean loadScene(GameScreen game,int sceneIndex,int step){
		try{
			switch(step){
				case 0:
				{
					(instance=new Scene()).map=new TileMap(240,320);
					instance.game=game;
					ResourceReader.readShort(sceneStream=ResourceReader.openResource("/res/scene.bin",sceneIndex));
					ResourceReader.readShort(sceneStream);
					int setType=sceneStream.read();
					// Set type 2 carries two extra header bytes that are skipped.
					if(setType==2){ResourceReader.readByte(sceneStream);ResourceReader.readByte(sceneStream);}
					int stageType;
					// The scene index picks which background image is loaded from tilepngb.bin.
					switch(sceneIndex){
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 37:
						case 38:
						case 39:
						case 40:
						case 41:
						case 42:
						case 43:
						case 60:
						case 61:
						case 62:
							stageType=0;
							break;
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
							stageType=2;
							break;
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
							stageType=3;
							break;
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 44:
						case 45:
						case 46:
						case 47:
						case 48:
						case 49:
							stageType=1;
							break;
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
						case 30:
							stageType=4;
							break;
						case 31:
						case 32:
						case 33:
						case 34:
						case 35:
						case 36:
							stageType=5;
							break;
						default:
							stageType=0;
							break;
					}
					ResourceReader.readByte(sceneStream);
					byte mapIndex=ResourceReader.readByte(sceneStream);
					TileMap map=instance.map;
					try{
						InputStream res;
						if(ResourceReader.readByte(res=ResourceReader.openResource("/res/mapf.bin",mapIndex))==0){
							byte tileSetIndex=ResourceReader.readByte(res);
							map.mapColumns=ResourceReader.readShort(res);
							map.mapRows=ResourceReader.readShort(res);
							map.tileWidth=ResourceReader.readByte(res);
							map.tileHeight=ResourceReader.readByte(res);
							map.tileIndices=new byte[map.mapColumns*map.mapRows];
							ResourceReader.readFully(res,map.tileIndices,0,map.tileIndices.length);
							// The tile set and background are reloaded only when their id differs
							// from the one cached, so scenes sharing them load faster.
							if(TileMap.tileSet!=null){
								if(TileMap.tileSetId!=tileSetIndex){
									TileMap.tileSet=null;
									TileMap.tileSet=ResourceReader.loadImage("/res/tilepngf.bin",tileSetIndex);
								}
							}else{
								TileMap.tileSet=ResourceReader.loadImage("/res/tilepngf.bin",tileSetIndex);
							}
							if(TileMap.tileSet==null){
								statusText=" load bkTileSet==null";
								// This is caught by the catch just below, which prints it, and
								// step 0 ends normally.
								throw new Exception();
							}
							TileMap.tileSetId=tileSetIndex;
							if(TileMap.background!=null){
								if(TileMap.stageType!=stageType){
									TileMap.stageType=stageType;
									TileMap.background=ResourceReader.loadImage("/res/tilepngb.bin",stageType);
								}
							}else{
								TileMap.background=ResourceReader.loadImage("/res/tilepngb.bin",stageType);
							}
							TileMap.stageType=stageType;
							map.tilesPerRow=TileMap.tileSet.getWidth()/map.tileWidth;

							map.sceneX=ResourceReader.readByte(res);
							map.sceneY=ResourceReader.readByte(res);
							// The collision grid's size is the map's pixel size divided by the
							// cell size; for example 40 columns of 16-pixel tiles with sceneX 8
							// give 80 cells per row.
							int sceneMapWidth=map.tileWidth*map.mapColumns/map.sceneX;
							int sceneMapHeight=map.tileHeight*map.mapRows/map.sceneY;
							map.physMap=new byte[sceneMapHeight][];

							for(int row=0;row<sceneMapHeight;row++){
								byte rowKind=ResourceReader.readByte(res);
								// Row kind 0 is stored as a single 0 byte; kind 1 stores the full
								// row after a tag byte of 1.
								if(rowKind==0){
									map.physMap[row]=new byte[1];
									map.physMap[row][0]=0;
								}else if(rowKind==1){
									map.physMap[row]=new byte[sceneMapWidth+1];
									ResourceReader.readFully(res,map.physMap[row],1,sceneMapWidth);
									map.physMap[row][0]=1;
								}else{
									// Other rows store len byte pairs starting at index 2 after a
									// tag of 2; len is read as unsigned, so byte -1 means 255
									// pairs.
									int len=ResourceReader.readByte(res);
									if(len<0){len+=256;}
									map.physMap[row]=new byte[2+len*2];
									ResourceReader.readFully(res,map.physMap[row],2,len*2);
									map.physMap[row][0]=2;
								}
							}
							res.close();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					statusText="loadScene, case=0";
					break;
				}
				case 1:
				{
					// poolEntries has room for 80 rows; the second value is the sum of two bytes.
					poolCount=sceneStream.read();
					for(int i=0;i<poolCount;++i){
						poolEntries[i][0]=ResourceReader.readByte(sceneStream);
						byte minus=ResourceReader.readByte(sceneStream);
						poolEntries[i][1]=ResourceReader.readByte(sceneStream)+minus;
					}
					byte triggerCount;
					actorData=new byte[triggerCount=ResourceReader.readByte(sceneStream)][];
					actorActive=new boolean[triggerCount];
					actorDone=new boolean[triggerCount];
					ResourceManager.getInstance().setEngine(instance);
					for(int i=0;i<triggerCount;++i){
						// Each trigger record is its length byte plus the 22 fixed bytes;
						// behaviors 5 and 6 register their key (parameter + sceneIndex*10) here
						// for updateActors.
						int len=ResourceReader.readByte(sceneStream);
						len+=22;
						actorData[i]=new byte[len];
						ResourceReader.readFully(sceneStream,actorData[i],0,actorData[i].length);
						actorActive[i]=false;
						int type=ResourceReader.readInt(actorData[i],0,1);
						if(type==5||type==6){
							int entry=ResourceReader.readInt(actorData[i],22,1)+sceneIndex*10;
							ResourceManager.getInstance().addEntry(entry);
						}
					}
					// 40 slots beyond the placed actors are left for runtime spawns.
					actors=new Sprite[(actorCount=sceneStream.read())+40];
					actorDrawOrder=new Sprite[actorCount+40];
					actorInit=new byte[actorCount][];
					slotDisabled=new boolean[actorCount];
					for(int i=0;i<actorCount;++i){
						// Each actor record is its length byte plus 7 fixed bytes.
						int len=ResourceReader.readByte(sceneStream);
						len+=7;
						actorInit[i]=new byte[len];
						ResourceReader.readFully(sceneStream,actorInit[i],0,actorInit[i].length);
					}
					statusText="loadScene, case=1";
					break;
				}
				case 2:
				{
					stage=sceneIndex;
					// Group assets load only when the group differs from the last loaded one.
					if(!isLoadedLevel(mode=GameScreen.sceneRenderer.getStageGroup(sceneIndex))){
						lastStage=mode;
						loadStageAnimations(mode);
						loadStageSprites(mode);
					}
					for(int i=0;i<poolCount;++i){
						System.out.println(new StringBuffer().append(i).append(",").append(poolEntries[i][0]).toString());
						preloadPool(poolEntries[i][0],poolEntries[i][1]);
					}
					sceneStream.close();
					sceneStream=null;
					try{
						instance.drawList=new Sprite[actorDrawOrder.length+40];
					}catch(Exception e){
						System.out.println(new StringBuffer().append("Scene::loadShelterMap() ERROR is : ").append(e).toString());
					}
					sceneStream=null;
					Settings.paused=false;
					boolean firstStage;
					// These scene indices restart the clock, so a boss stage's results time covers
					// the whole run since the group's first scene.
					switch(sceneIndex){
						case 1:
						case 6:
						case 12:
						case 18:
						case 24:
						case 31:
						case 37:
						case 44:
						case 50:
							firstStage=true;
							break;
						default:
							firstStage=false;
							break;
					}
					if(firstStage){
						startTime=System.currentTimeMillis();
					}
					statusText="loadScene, case=2";
					return true;
				}
				default:break;
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isLoadedLevel(int level){
		return lastStage==level;}
	private static void loadStageAnimations(int level){for(int i=0;i<stageAnimIds[level].length;++i){Animation.loadAnimation(stageAnimIds[level][i],2);}}
	private static void loadStageSprites(int level){for(int i=0;i<stageSpriteIds[level].length;++i){Sprite2.loadSprite(stageSpriteIds[level][i],2);}}
	/**
	 * Type-7 actors never count as off the map; the bounds are inclusive in pixels.
	 */
	private boolean isOffMap(Sprite sprite){
		int x=sprite.posX>>10;
		int y=sprite.posY>>10;
		if(sprite.type==7){return false;}
		if(x>=0&&y>=0&&x<=map.getPixelWidth()&&y<=map.getPixelHeight()){return false;}
		return true;
	}
	/**
	 * Clears grounded on every actor and pauses only when busy is 1.
	 */
	public final void setBusy(int busy){
		for(int i=0;i<actors.length;++i){
			if(actors[i]!=null){actors[i].grounded=false;}
		}
		Settings.paused=(busy==1);
	}
	/**
	 * Mode 0 puts the popup on the right and other modes on the left; with hasAnim render
	 * recomputes its map-relative position every frame and never times it out.
	 */
	public final void showPopup(int mode,int index,boolean hasAnim){
		if(mode==0){
			popupX=220;
			if(hasAnim){
				popupFrame=2;
				popupX=map.getPixelWidth()-25;
			}else{
				popupFrame=0;
			}
		}else{
			popupX=20;
			if(hasAnim){
				popupFrame=3;
				popupX=20;
			}else{
				popupFrame=1;
			}
		}
		popupType=mode;wideHud=hasAnim;popupShowing=true;popupTimer=20;
	}
	/**
	 * When no ground actor remains on the map, the exit trigger is armed and a popup points to the
	 * side chosen by id, except on boss stages and scene 62.
	 */
	public final boolean checkMapClear(int i,int id,int defaultValue){
		int count=countOnMap();
		if(count<=0){
			pendingCheck=true;
			int side;
			if(id==0){side=0;}else{side=Integer.MIN_VALUE;}
			if(!isBossStage()&&stage!=62){showPopup(side,20,true);}
			return true;
		}
		return false;
	}
	/**
	 * Counts ground actors whose x lies inside the canvas limits and compares that count with the
	 * given limit.
	 */
	public final boolean countEnemiesAtMost(int count){int inView=0;
		for(int i=0;i<actors.length;++i){
			if(actors[i]!=null&&actors[i].isGroundType()&&!isOutsideView(actors[i])){inView++;}}
		return inView<=count;}
	/**
	 * Only x is checked, in fixed point, against limitLeft..limitLeft+limitWidth inclusive.
	 */
	private boolean isOutsideView(Sprite sprite){
		int x=sprite.posX;
		GameCanvas canvas=game.canvas;
		if((x>=canvas.limitLeft)&&(x<=canvas.limitLeft+canvas.limitWidth)){return false;}
		return true;
	}
	public final boolean hasTalker(){return hasTalker;}
	public final Hunter getTalker(){return talker;}
	public final void showMessage(int seconds){messageTimer=seconds*10;messageShowing=true;}
	/**
	 * Succeeds only while time remains and the map is clear; it closes the countdown box.
	 */
	public final boolean checkMessageDone(){
		if(countOnMap()<=0&&messageTimer>0){messageShowing=false;return true;}return false;}
	private int countOnMap(){
		int count=0;for(int k=0;k<actors.length;++k){
			if(actors[k]!=null&&actors[k].isGroundType()&&!isOffMap(actors[k])){count++;}}
		return count;}
	public final boolean isPlayerBeyond(int targetX,int j){
		// Modes 4 and 8 run right to left, so the test is reversed there.
		if(mode==4||mode==8){return Sprite.player.posX<targetX;}
		return Sprite.player.posX>targetX;}

	public static void setShake(int count,int amount){shakeCount=count;shakeAmount=amount;}

	/**
	 * Each number lives 8 frames: life is decremented before drawing, so it shows for life 7 down
	 * to 0. It drifts sideways by a random amount plus 3 px per frame, rises while life is 4 or
	 * more and falls after. Entries are added in order with equal lifetimes, so expired ones sit
	 * at the front and hitStart moves past them.
	 */
	private void drawHitEffects(Graphics g){
		if(hitCount-hitStart<=0){
			hitCount=0;
			hitStart=0;
			return;
		}
		for(int p=hitStart;p<hitCount;p++){
			int life=hitFx[3][p]-1;
			hitFx[3][p]=life;
			if(life>=0){
				int type=hitFx[4][p];
				int direction=hitFx[5][p];
				int base=33;
				switch(type){
					case 1:
						base=43;
						break;
					default:
						break;
				}
				GameCanvas canvas=game.getCanvas();
				// Subtraction binds before >>, so the camera offset is removed in fixed point
				// before converting to pixels.
				int x=hitFx[1][p]-canvas.cameraX>>10;
				int y=hitFx[2][p]-canvas.cameraY>>10;
				GfxUtil.drawNumberRight(g,textFont,base,x,y-35,hitFx[0][p],false);
				if(direction==1){
					hitFx[1][p]-=GfxUtil.randomBounded(5)+3<<10;
				}else{
					hitFx[1][p]+=GfxUtil.randomBounded(5)+3<<10;
				}
				if(life<4){
					hitFx[2][p]+=GfxUtil.randomBounded(5)+3<<10;
				}else{
					hitFx[2][p]-=GfxUtil.randomBounded(7)+4<<10;
				}
			}else{
				++hitStart;
			}
		}
	}
	/**
	 * When the next index would pass 30, the live entries are copied to the front of a new buffer.
	 * For example, with hitStart 10 the 31st entry copies 20 live ones, sets hitCount to 21, and
	 * stores the new one at 20. With more than 30 live, the new number is dropped.
	 */
	public final void addHitEffect(int x,int y,int value,int type,int direction){
		if(++this.hitCount>30){
			if(hitCount-hitStart>30){
				hitCount--;
				System.out.println("伤害数已满！！");
				return;
			}
			int[][] buffer=new int[6][30];
			System.arraycopy(hitFx[0],hitStart,buffer[0],0,this.hitCount-this.hitStart-1);
			System.arraycopy(hitFx[1],hitStart,buffer[1],0,this.hitCount-this.hitStart-1);
			System.arraycopy(hitFx[2],hitStart,buffer[2],0,this.hitCount-this.hitStart-1);
			System.arraycopy(hitFx[3],hitStart,buffer[3],0,this.hitCount-this.hitStart-1);
			System.arraycopy(hitFx[4],hitStart,buffer[4],0,this.hitCount-this.hitStart-1);
			System.arraycopy(hitFx[5],hitStart,buffer[5],0,this.hitCount-this.hitStart-1);
			this.hitCount-=this.hitStart;
			this.hitStart=0;
			for(int i=0;i<this.hitFx.length;++i){
				this.hitFx[i]=null;
			}
			this.hitFx=null;
			this.hitFx=buffer;
		}
		this.hitFx[0][this.hitCount-1]=value;
		this.hitFx[1][this.hitCount-1]=x;
		this.hitFx[2][this.hitCount-1]=y;
		this.hitFx[3][this.hitCount-1]=8;
		this.hitFx[4][this.hitCount-1]=type;
		this.hitFx[5][this.hitCount-1]=direction;}
	/**
	 * Top of the walkable band in pixels per mode; render adds half of getGroundHeight to center
	 * the popup in it.
	 */
	public final int getGroundTop(){
		switch(mode){
			case 0:
			case 1:
			case 3:
			case 5:
			case 7:
				return 160;
			case 2:
			case 9:
				return 230;
			case 4:
			case 6:
			case 8:
				return 200;
			default:
				return 160;
		}
	}
	public final int getGroundHeight(){
		switch(mode){
			case 0:
			case 1:
			case 3:
			case 5:
			case 7:
				return 144;
			case 2:
			case 9:
				return 70;
			case 4:
			case 6:
			case 8:
				return 30;
			default:
				return 144;
		}
	}
	/**
	 * The argument is ignored; every call just makes fire close the dialog.
	 */
	public final void setFireClosesDialog(int type){GameScreen.fireClosesDialog=true;}}
