/*
 * Runs the whole game on one full-screen MIDP canvas. A thread started by the constructor repaints
 * every 50 ms, and gameState decides what paint and the key handlers do: 4 is the loading screen,
 * 5 the front menu and 16 the battle. beginLoading stores the target in nextState and enters state
 * 4. From then on run calls runLoadStep once per frame to dispose the previous state and build the
 * next one, and drawLoading switches gameState when the bar is full. Inside state 16, sceneState
 * selects the play field, the pause menu, the shop pages, the game-over menu or the item box, and
 * drawSceneState and handleBattleKey dispatch on the same values. Weapon and save data live in
 * GameShop statics and the camera in the static TileMap; the level's layers and hero are built in
 * loadGameAssets and dropped in unloadGame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.resource.CharacterSprites;
import app.resource.Actor;
import app.resource.ResourceLoader;
import app.resource.TileMap;

/**
 * Implements Runnable so the thread created in the constructor can drive the frame loop in run.
 * Meanwhile the platform delivers paint, key and pointer callbacks, and these read and change the
 * same fields.
 */
public class GameCanvas
  extends Canvas
  implements Runnable {
  /**
   * Minimum length of a frame in milliseconds. run yields until 50 ms have passed since the frame
   * began, which caps the loop at 20 frames a second; a slower frame is not made up afterwards.
   */
  private static int frameTime = 50;
  Thread gameThread;
  /**
   * Top-level state read by paint, keyPressed, keyReleased and the pointer handlers: 4 while
   * loading, 5 for the front menu, 16 for the battle. Any other value draws nothing but the fade
   * overlay.
   */
  byte gameState;
  MenuScreen menuScreen;
  /**
   * Passed to the MenuScreen constructor when state 5 is built. It is 1 for the first menu after
   * start-up and 5 for every later one, because createState overwrites it right after reading it.
   */
  byte pendingState;
  boolean paused = false;
  /**
   * While shaking is set, each paint shifts the drawing by the next of eight offsets, so one shake
   * lasts eight frames; shakeStep is the index into that table.
   */
  boolean shaking = false;
  int shakeStep = 0;
  /**
   * Three spinner frames for the loading screen, cycled by drawLoading; fading switches on the
   * column wipe drawn by drawFade.
   */
  Image[] loadingImages; boolean fading = false;
  /**
   * fadeLevel runs between 0 and 32, one step per paint. With fadingOut it counts down and the
   * dark columns recede; otherwise it counts up. startAfterFade makes the end of an upward fade
   * enter the loading state.
   */
  int fadeLevel = 32; boolean fadingOut = false; boolean startAfterFade = false;
  /**
   * hidden is set by hideNotify and keeps run spinning without painting. loadProgress counts
   * loading steps and is shown as loadProgress * 2 percent.
   */
  boolean hidden = false; int loadProgress = 0;
  /**
   * Set to 50 on every loading-screen paint. Loading ends once loadProgress reaches it, and
   * tickLoadBar stops advancing when it is within five of it.
   */
  int loadTarget;
  /**
   * Spinner frame 0..2, advanced whenever loadProgress is even.
   */
  int loadFrame;
  /**
   * Label of the current loading step; each stage writes its own label here as it runs.
   */
  String loadStep = "";

  /**
   * beginLoading picks one of these at random. drawLoading shows it only when the state being
   * loaded is 16.
   */
  String[] tips = {
    "躲避在掩体后能够自动瞄准临近的敌人攻击，应该善加利用。", 
    "游戏中使用翻滚在一定时间内是无敌的，可以躲过很多攻击。", 
    "霰弹枪的攻击力很强，适合近身战斗。", 
    "利用翻滚躲避子弹到达敌人身旁可以使用刀攻击，攻击力很强，并且还能节省子弹。", 
    "敌人的地炮无法用枪攻击，只能使用手雷炸掉它。", 
    "快艇战斗尽量先攻击油桶，会有事半功倍的效果。", 
    "要小心强袭坦克的冲撞，用射线枪在远处攻击它效果很好。", 
    "一定要小心脚下的地雷，快速走过它不会被炸到。", 
    "血槽下方的弹药数量左侧的数字代表剩余弹药数，其右侧代表装备数量，两者相加代表总的弹药数量。", 
    "关闭音乐可以提高游戏运行速度。"
   };
  /**
   * tipIndex selects the loading tip. lastFrameTime is the start of the current frame in
   * milliseconds, and run reads it to pace the loop.
   */
  byte tipIndex = 0; long lastFrameTime;
  boolean running = true;
  /**
   * State that becomes current when loading ends. It is static, so the this-qualified references
   * to it read the same single value.
   */
  static byte nextState;
  /**
   * State disposed in the second loading phase. beginLoading copies gameState into it before
   * gameState becomes 4.
   */
  static byte previousState;
  /**
   * loading routes paint to drawLoading and makes run call runLoadStep. loadPhase steps through 0,
   * 1, 2, 3, and loading can end only once it is 3.
   */
  boolean loading = false; int loadPhase = 0;
  /**
   * The screen split into a 3x3 grid of touch cells. On a 240x320 screen each cell is 80 by 106
   * pixels, since integer division drops the remainder.
   */
  int buttonWidth = GameShop.screenWidth / 3; int buttonHeight = GameShop.screenHeight / 3;
  /**
   * Top-left corner of each grid cell in row-major order: index 0 is the top-left cell, 4 the
   * centre and 8 the bottom-right. With 80x106 cells, cell 4 starts at (80, 106).
   */
  int[][] buttonPositions = { { 0, 0 }, { buttonWidth, 0 }, { buttonWidth << 1, 0 }, { 0, buttonHeight }, { buttonWidth, buttonHeight }, { buttonWidth << 1, buttonHeight }, { 0, buttonHeight << 1 }, { buttonWidth, buttonHeight << 1 }, { buttonWidth << 1, buttonHeight << 1 } };
  TileMap tileMap;
  /**
   * World layers of the battle. bottomLayer, effectLayer and bulletLayer are created in
   * loadGameAssets and sized in initLevel. backLayer and npcLayer are created and filled from the
   * level's entity file in loadLevelMap. scriptLayer runs the level scripts and holds the camera,
   * letterbox, shake and flash settings read here.
   */
  Random random; ActionController backLayer; ActionController npcLayer; Hero hero; ActionController effectLayer; ActionController bottomLayer; ActionController bulletLayer; SpriteScriptRunner scriptLayer; 
  /**
   * loadIndex is the next sprite-type slot used by loadFile and loadFileWithExp. sceneState is the
   * sub-state inside the battle. gameImages holds 29 images, slot 24 from a second archive.
   * frameCounter counts drawSceneState calls and drives every blink.
   */
  boolean mapLoaded = false; byte loadIndex = 0; byte sceneState; Image[] gameImages; int frameCounter = 0;
  boolean spareFlag = false;
  Random random2 = new Random();

  int[][] splashFramesA = { { 0, 0, 8, 21, - 
      4, -
      34 }, { 9, 0, 10, 33, - 
      4, -
      46 }, { 20, 0, 11, 42, - 
      1, -
      48 }, { 31, 0, 13, 41, - 
      1, -
      53 }, { 44, 0, 11, 28, 

      1, -
      60 } };

  int[][] splashFramesB = { { 0, 0, 9, 29, - 
      3, -
      25 }, { 11, 0, 14, 29, - 
      5, -
      35 }, { 26, 0, 15, 29, - 
      5, -
      42 }, { 42, 0, 22, 29, - 
      6, -
      45 }, { 65, 0, 24, 29, - 
      6, -
      51 } };

  /**
   * Source rectangles {x, y, width, height} in the box images gameImages[26] and [27]. sliceIndex
   * picks rows 0 to 3 as a box grows, and row 3 is the full 46x24 box. Rows 4 and 5 are the
   * markers drawn either side of the selected box, and rows 6 and 7 are the two pieces drawn
   * inside the close box.
   */
  int[][] sliceRects = { { 59, 0, 7, 5 }, { 46, 0, 13, 7 }, { 0, 0, 46, 7 }, { 0, 7, 46, 24 }, { 52, 7, 6, 23 }, { 46, 7, 6, 23 }, { 59, 5, 7, 13 }, { 59, 18, 7, 13 } };

  /**
   * Lock-on marks read by drawTargets, five rows of five ints. A row with a zero coordinate is
   * ignored, and column 2 is the animation frame that drawTargets advances itself.
   */
  int[][] targets = new int[5][5];
  /**
   * Rebuilt in every drawPlayField from the back layer: entry i holds i when back-layer slot i is
   * live, of kind 35 and has shape flag 2 set, and -1 otherwise. loadLevelMap sets its length to
   * the back layer's capacity.
   */
  int[] activeTargets = new int[0];
  /**
   * menuIndex is the cursor of the game-over menu. cutscenePlaying runs drawIntroCutscene and
   * blocks play keys. aimMode turns the play field into the scope view of drawAimOverlay.
   */
  public SpriteRenderer viewport; byte menuIndex = 0; boolean cutscenePlaying = false; boolean aimMode = false;
  /**
   * aimPhase: 0 on entering the scope, 1 idle with sway, 2 to 5 moving up, down, left and right, 6
   * a shot. targetIndex is a back-layer slot the item box can mark, or -1 when there is none.
   */
  byte aimPhase = 0; int targetIndex = -1;
  /**
   * In this class invincible only adds a label to the HUD.
   */
  static boolean invincible = false; byte[] keyData = { 55, 50, 49, 53, 50, 49, 50, 53 };
  byte spareByte = 0;
  /**
   * Shop and HUD images, loaded at the end of loadGameAssets. shopBackground serves both as the
   * shop header and as the HUD panel, and dialogBackground and dialogFrame are passed to
   * drawScrollingText as its previous and next arrows.
   */
  Image shopTitleImage;
  Image shopBackground;
  Image bulletIcon;
  Image boxIcon;
  Image invincibleIcon;
  Image dialogBackground;
  Image dialogFrame;
  Image hpIcon;
  /**
   * Shop page drawn by drawMenuPage and handled by handleShopKey: 0 the item list, 1 the item
   * text, 2 the purchase panel, 3 and 4 the revive text and its panel, 5 and 6 another text and
   * panel pair.
   */
  int menuPage = 0;
  /**
   * cursorRow is the shop row 0..7 and wraps at both ends; highlightPhase cycles 0..3 to pulse the
   * cursor colour.
   */
  int cursorRow = 0; byte highlightPhase = 0;
  /**
   * scrollOffset moves the shop marquee 2 px a frame; scrollY shifts the shop list icons up.
   */
  int scrollOffset = 0; int scrollY = 0;
  /**
   * Paging state of drawScrollingText. lineCount is the wrapped line count of the last text drawn
   * and pageStart the first line shown. Both also drive the left and right keys in handleShopKey
   * and its paged pages.
   */
  int lineCount = 0; int pageStart = 0;
  int linesPerPage = 0;
  int pageCount = 0;
  int pageNumber = 1;
  /**
   * arrowBlink shifts the page arrows by one pixel on alternate frames. menuCursor is the
   * pause-menu row 0..4; it is clamped at the ends rather than wrapped.
   */
  int arrowBlink = 0; byte menuCursor = 0;
  /**
   * Screen point the camera tries to put its target on. followHero resets it to the screen centre
   * on every frame before using it.
   */
  int centerX = GameShop.screenWidth >> 1; int centerY = GameShop.screenHeight >> 1;
  /**
   * Set to 1 whenever followHero is blocked, so that the first frame after the block ends still
   * makes no camera move.
   */
  byte skipMove = 0;
  /**
   * Horizontal scroll of the current frame while hero.altMode is set: -4, 0 or 4. heroSpeed below
   * holds the vertical scroll of that frame, copied from hero.gravity.
   */
  byte scrollStepX = 0;
  byte heroSpeed = 0;
  /**
   * Aim point of the scope in world pixels. While it moves, drawAimOverlay keeps it inside the
   * current view.
   */
  int aimX = 0; int aimY = 0; byte aimActive = 0;
  boolean aimHeld = false;
  /**
   * aimOffsetY lifts the scope 20 px when a shot is fired and drops back 1 px a frame. aimDriftX
   * and aimDriftY are the idle sway per frame, each -1, 0 or 1.
   */
  byte aimOffsetY = 0; byte aimDriftX = 0; byte aimDriftY = 0;
  /**
   * Frames since the current sway began; the sway reverses at 10 and stops at 20.
   */
  byte driftTicks = 0;
  /**
   * Muzzle-flash state. flashPhase counts 1..10 while three copies of gameImages[16] are drawn at
   * the three stored points.
   */
  int flashPhase = 0; int flashX1 = 0; int flashY1 = 0; int flashX2 = 0;
  int flashY2 = 0;
  int flashX3 = 0;
  /**
   * aimTimer counts scope frames. On every 120th frame, about six seconds, hero.hit is called with
   * 1.
   */
  int flashY3 = 0; int aimTimer = 0;
  /**
   * Scope goal: killCount is compared with enemyTotal, the largest number of live enemies the
   * minimap has counted in one frame. savedX and savedY keep the spot where the hero entered the
   * scope.
   */
  int killCount = 0; int enemyTotal = 0; int savedX = 0;
  /**
   * resetTimer counts the frames of the scope's exit delay and is 0 when idle. scopeActor is the
   * back-layer slot made live again when the scope ends with heroHealth at 0 or below.
   */
  int savedY = 0; int resetTimer = 0; int scopeActor = 0;
  /**
   * State of drawIntroCutscene: cutsceneStep 0..6; focusIndex, the effect-layer slot that anchors
   * step 4; and cutsceneTimer, a frame count.
   */
  byte cutsceneStep = 0; byte focusIndex = 0; int cutsceneTimer = 0;
  /**
   * sliceIndex picks the growing box frame 0..3 of the item box. drawMoreGames raises it by one
   * per frame until it reaches 3, and closeItemBox and initLevel reset it.
   */
  int loadStage; byte sliceIndex = 0;
  /**
   * Item box cursor 0..5, where 5 is the close box. menuDirection records the last move, 0 forward
   * and 1 back, so that empty slots are skipped in the same direction.
   */
  byte menuSelection = 0;
  byte menuDirection = 0;
  /**
   * When subMenuLevel is 1, the item box keys move subMenuSelection 0..2 instead, which chooses
   * the hero slot to swap into.
   */
  byte subMenuLevel = 0;
  byte subMenuSelection = 0;
  byte extraCounter = 0;
  /**
   * Item stock of the current level: five rows of {owned flag, count}, indexed by weapon id.
   * loadSpritesForLevel sets it for some levels; levels that assign no table keep the previous
   * one.
   */
  int[][] ownedItems;
  /**
   * borderPhase steps the red border pulse; barHeight is the current letterbox size in pixels.
   */
  byte borderPhase = 0; int spareTimer = 0; int barHeight = 0;
  /**
   * While this is true the letterbox grows and play keys are ignored; when it is false the
   * letterbox shrinks back to 0.
   */
  boolean bossIntro = false;
  /**
   * Scripted dialog. messageSide picks the portrait (0, 1 or 2) and messageText is the text that
   * gets wrapped into the box.
   */
  boolean messageActive = false;
  byte messageSide = -1;
  String messageText = "";
  /**
   * barCount is the number of dialog-box tiles on each side of the centre. textLines is the
   * wrapped line count, scrollLine the first line shown, and slideOffset how far the portrait has
   * slid in.
   */
  byte barCount = 0; byte textLines = 0; byte scrollLine = 0; int slideOffset = 0;
  /**
   * textReady is set once the dialog box is fully open and lets keys scroll it; messageSkip starts
   * the closing animation.
   */
  boolean textReady = false; boolean messageSkip = false;
  /**
   * Starts in the loading state with state 5 as the target, so the first frames show the loading
   * screen while the front menu is built. beginLoading runs before the thread starts, so the
   * loop's first pass already sees loading set.
   */
  public GameCanvas() { setFullScreenMode(true);
    pendingState = 1;
    beginLoading((byte)5, (byte)0);
    this.gameThread = new Thread(this);
    this.gameThread.start();
    this.loadingImages = new Image[3];
    this.loadingImages[0] = GameShop.loadImage("loading1.png");
    this.loadingImages[1] = GameShop.loadImage("loading2.png");
    this.loadingImages[2] = GameShop.loadImage("loading3.png");
    
    ArchiveStore.setArchiveName("GOWDATA");
    ArchiveStore.setArchiveAmount((byte)4, true); }


  /**
   * Starts the reveal. The screen begins fully covered at level 32, and drawFade uncovers it one
   * step per paint, 32 frames in all.
   */
  public void fadeOut() {
    this.fadeLevel = 32;
    this.fading = true;
    this.fadingOut = true;
  }

  /**
   * Starts covering the screen, from level 0 up to 32. With loadAfterFade set, loading is entered
   * only when the cover is complete, and beginLoading then leaves gameState alone so that the
   * switch waits for the fade.
   */
  public void fadeIn(boolean loadAfterFade) {
    this.fadeLevel = 0;
    this.fading = true;
    this.fadingOut = false;
    this.startAfterFade = loadAfterFade;
  }

  /**
   * Wipe built from 16-pixel columns counted from the right edge. Column b starts at x = width -
   * 16(b+1), is drawn fadeLevel - b wide, and appears only while fadeLevel - 8 > b. At level 20,
   * columns 0..4 are at least 16 wide and fully dark, columns 5..11 are partly dark and the rest
   * are open, so the dark area recedes toward the right as the level falls.
   */
  public void drawFade(Graphics g) {
    if (this.fading) {
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(0);
      for (byte b = 0; b < GameShop.screenWidth / 16; b++) {
        if (this.fadeLevel - 8 > b) {
          g.fillRect(GameShop.screenWidth - b * 16 - 16, 0, 
              fadeLevel - b, GameShop.screenHeight);
        }
      } 
      // One step per paint, so a full fade takes 32 frames, about 1.6 s at 50 ms a frame.
      if (this.fadingOut) {
        this.fadeLevel--;
        if (this.fadeLevel <= 0) {
          this.fading = false;
        }
      } else {
        this.fadeLevel++;
        if (this.fadeLevel >= 32) {
          this.fading = false;
          // This is the delayed switch that beginLoading skipped while startAfterFade was set.
          if (this.startAfterFade) {
            this.startAfterFade = false;
            this.gameState = 4;
            this.loading = true;
            this.loadProgress = 0;
          } 
        } 
      } 
    } 
  }

  public void triggerShake() {
    this.shaking = true;
    this.shakeStep = 0;
  }

  /**
   * Draws one frame in layers. The shake offset comes first so that everything after it is
   * shifted. The pause screen replaces everything and returns before the fade; otherwise the
   * loading screen or the current state is drawn, with the fade last on top.
   */
  public void paint(Graphics g) { g.setFont(GameShop.defaultFont);
    
    if (this.shaking) {
      
      // Four offsets of 2 px, then four of 1 px, alternating axes, so the shake dies down over its
      // eight frames.
      int[][] shakeOffsets = { { -2, 0 }, { 0, -2 }, { 2, 0 }, { 0, 2 }, { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 } };
      g.translate(shakeOffsets[this.shakeStep][0], shakeOffsets[this.shakeStep][1]);
      this.shakeStep++;
      if (this.shakeStep > shakeOffsets.length - 1) {
        
        g.translate(0, 0);
        this.shakeStep = 0;
        this.shaking = false;
      } 
    } 
    // While paused, the whole frame is the pause screen and MIDI is stopped on every paint.
    if (this.paused)
    { g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(16777215);
      
      g.drawString("暂停", GameShop.screenWidth >> 1, GameShop.screenHeight >> 1, 17);
      // canPlay decides the side of the resume label, the same side drawBottomButtons uses for
      // confirm.
      if (GameShop.canPlay) {
        g.drawString("继续", 20, GameShop.screenHeight - 30, 17);
      } else {
        g.drawString("继续", GameShop.screenWidth - 20, GameShop.screenHeight - 30, 17);
      } 
      GameShop.stopMidi();
      
      // During loading the fade is cancelled, so no wipe is drawn over the loading screen, and
      // music is kept stopped.
      return; }  if (this.loading) { this.fading = false;
      
      g.translate(0, 0);
      drawLoading(g);
      if (GameShop.midiEnabled && GameShop.midiPlaying) {
        GameShop.stopMidi();
      }
      
      } else { switch (this.gameState) { case 5:
        this.menuScreen.paint(g);
        GameShop.playMidi(this.gameState, (byte)0, (byte)-1);
        break;
      case 16:
        drawSceneState(g);
        GameShop.playMidi(this.gameState, (byte)0, (byte)-1);
        break;
      default:
        break; } }
    
    drawFade(g); }

  /**
   * Pauses the game when the canvas is hidden. The exception is the battle shop (sceneState 50),
   * where hiding leaves all state as it is.
   */
  protected void hideNotify() { if (this.gameState == 16 && this.sceneState == 50) {
      return;
    }
    this.hidden = true;
    this.paused = true;
    GameShop.stopMidi(); }


  /**
   * Releases run's spin loop. paused stays as hideNotify left it, so play resumes only on key -6
   * or a tap.
   */
  protected void showNotify() { this.hidden = false; }

  /**
   * Loading screen: a black fill, the tip when state 16 is being loaded, the percentage and the
   * spinner. The percentage is loadProgress * 2, so a progress of 25 shows 50%. This paint is also
   * where loading ends and nextState becomes current.
   */
  private void drawLoading(Graphics g) { g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    if (this.nextState == 16) {
      g.setColor(16777215);
      g.drawString("作战提示", GameShop.screenWidth >> 1, 2, 17);

      
      GameShop.drawWrappedText(g, this.tips[this.tipIndex], GameShop.screenWidth - 20, 10, 35, 25, 16777215, 0, false);
    } 
    this.loadTarget = 50;
    g.setColor(16777215);
    // Anchor 40 is BOTTOM | RIGHT, which pins the percentage to the lower-right corner.
    g.drawString((this.loadProgress * 2) + "%", GameShop.screenWidth, GameShop.screenHeight - 10, 40);
    // The spinner moves on every second progress step, so it turns at half the rate of the bar.
    if (this.loadProgress % 2 == 0) this.loadFrame++; 
    this.loadFrame %= 3;
    g.drawImage(this.loadingImages[this.loadFrame], 10, GameShop.screenHeight - 10, 36);
    // Requiring phase 3 means loading cannot end before createState has run. Requiring 50 keeps
    // the screen up while the remaining progress steps are counted.
    if (this.loadProgress >= this.loadTarget && this.loadPhase == 3) {
      this.loading = false;
      this.gameState = this.nextState;
      this.loadProgress = 0;
      this.loadPhase = 0;
      return;
    } 
     }
  /**
   * Frame loop. Each pass runs one loading step if loading is set, paints synchronously through
   * repaint and serviceRepaints, then yields until frameTime has passed since the pass began.
   */
  public void run() {
    while (this.running) {
      // While hidden, no frames are painted and no loading steps run.
      while (this.hidden) {
        Thread.yield();
      }
      this.lastFrameTime = System.currentTimeMillis();
      // The step runs before the repaint, so the frame already shows its progress.
      if (this.loading) runLoadStep(); 
      repaint();
      serviceRepaints();
      while (System.currentTimeMillis() - this.lastFrameTime < frameTime) {
        Thread.yield();
      }
    } 
  }

  /**
   * Key codes go through toGameAction first. While paused, every key is swallowed and only -6
   * resumes.
   */
  protected void keyPressed(int keyCode) {
    int action = toGameAction(keyCode);
    if (this.paused) {
      if (action == -6) this.paused = false; 
      return;
    } 
    if (this.gameState == 5) {
      this.menuScreen.keyPressed(action);
    } else if (this.gameState == 16) {
      handleBattleKey(action);
    } 
  }

  /**
   * Unlike presses, releases are forwarded even while paused.
   */
  protected void keyReleased(int keyCode) {
    int action = toGameAction(keyCode);
    if (this.gameState == 5) {
      this.menuScreen.keyReleased(action);
    } else if (this.gameState == 16) {
      handleKeyRelease(action);
    } 
  }

  /**
   * Asks for a switch to the given state through the loading screen. debugValue is only printed.
   */
  public void beginLoading(byte state, byte debugValue) { System.out.println("Temp:" + debugValue);
    
    // previousState is taken from gameState before gameState becomes 4.
    this.previousState = this.gameState;
    nextState = state;
    // While a covering fade with startAfterFade is running, gameState stays as it is, and drawFade
    // enters loading when the cover is complete.
    if (!this.startAfterFade) {
      this.gameState = 4;
      this.loading = true;
      this.loadProgress = 0;
    } 
    // nextInt() % 10 lies in -9..9, and the result is passed through GameShop.abs before it
    // indexes tips.
    this.tipIndex = (byte)GameShop.abs(new Random().nextInt() % this.tips.length);
    System.out.println("index:" + this.tipIndex); }

  /**
   * Builds the resources of a state during loading phase 2. States other than 5 and 16 build
   * nothing.
   */
  public void createState(byte state) {
    switch (state) {
      case 16:
        this.loadStep = "Game";
        loadGameAssets();
        break;
      case 5:
        // pendingState is read here and then set to 5 for all later menus.
        this.menuScreen = new MenuScreen(this, this.pendingState);
        this.pendingState = 5;
        break;
    } 
  }
  
  /**
   * Frees the resources of the state being left, during loading phase 1. At start-up previousState
   * is 0, so nothing is freed.
   */
  public void disposeState(byte state) {
    switch (state) {
      case 16:
        unloadGame();
        break;
      case 5:
        if (this.menuScreen != null) {
          this.menuScreen.release();
          this.menuScreen = null;
        } 
        break;
    } 
  }
  
  /**
   * Advances the bar by one and paints at once from inside long loads, as long as loadProgress is
   * more than five below loadTarget; it therefore stops at 45 of 50, and runLoadStep supplies the
   * last steps one per frame. Before the first loading paint, loadTarget is still 0 and nothing
   * advances.
   */
  public void tickLoadBar() {
    if (this.loadTarget - this.loadProgress > 5) {
      this.loadProgress++;
      repaint();
      serviceRepaints();
    } 
  }
  
  /**
   * One phase per frame: 0 does nothing, 1 disposes previousState and runs the garbage collector,
   * 2 creates nextState, and 3 only lets progress grow. Loading the menu therefore takes 3 frames
   * of work, then frames of counting until loadProgress reaches 50 on the 50th frame, about 2.5 s.
   */
  private void runLoadStep() {
    if (this.loadPhase == 0) {
      this.loadStep = "空闲";
      this.loadPhase = 1;
    } else if (this.loadPhase == 1) {
      this.loadStep = "释放";
      // The old state is freed before the new one is created, so the two states' resources are not
      // held together.
      disposeState(this.previousState);
      System.gc();
      this.loadPhase = 2;
    } else if (this.loadPhase == 2) {
      this.loadStep = "读取";
      createState(nextState);
      this.loadPhase = 3;
    } 
    this.loadProgress++;
  }

  /**
   * Touch input. A tap while paused only resumes. Otherwise the tap is tested against the nine
   * grid cells in order, and the first cell hit sends one key press; a tap outside every cell does
   * nothing.
   */
  public void pointerPressed(int x, int y) {
    if (this.paused) {
      this.paused = false;
      return;
    } 
    switch (this.gameState) {
      
      // Battle layout: top row 7, 2, 9; middle row 4, 5, 6; bottom row -6, 8, -7, so the bottom
      // corners act as the two soft keys.
      case 16:
        if (GameShop.rectsOverlap(this.buttonPositions[0][0], this.buttonPositions[0][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM7);
        } else if (GameShop.rectsOverlap(this.buttonPositions[1][0], this.buttonPositions[1][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM2);
        } else if (GameShop.rectsOverlap(this.buttonPositions[2][0], this.buttonPositions[2][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM9);
        } else if (GameShop.rectsOverlap(this.buttonPositions[3][0], this.buttonPositions[3][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM4);
        } else if (GameShop.rectsOverlap(this.buttonPositions[4][0], this.buttonPositions[4][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM5);
        } else if (GameShop.rectsOverlap(this.buttonPositions[5][0], this.buttonPositions[5][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[6][0], this.buttonPositions[6][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(-6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[7][0], this.buttonPositions[7][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM8);
        } else if (GameShop.rectsOverlap(this.buttonPositions[8][0], this.buttonPositions[8][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(-7);
        } 
        break;
      
      // Menu layout: the top row sends 1, 2, 3 instead of 7, 2, 9, and the rest matches the battle
      // layout.
      case 5:
        if (GameShop.rectsOverlap(this.buttonPositions[0][0], this.buttonPositions[0][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM1);
        } else if (GameShop.rectsOverlap(this.buttonPositions[1][0], this.buttonPositions[1][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM2);
        } else if (GameShop.rectsOverlap(this.buttonPositions[2][0], this.buttonPositions[2][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM3);
        } else if (GameShop.rectsOverlap(this.buttonPositions[3][0], this.buttonPositions[3][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM4);
        } else if (GameShop.rectsOverlap(this.buttonPositions[4][0], this.buttonPositions[4][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM5);
        } else if (GameShop.rectsOverlap(this.buttonPositions[5][0], this.buttonPositions[5][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[6][0], this.buttonPositions[6][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(-6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[7][0], this.buttonPositions[7][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(Canvas.KEY_NUM8);
        } else if (GameShop.rectsOverlap(this.buttonPositions[8][0], this.buttonPositions[8][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyPressed(-7);
        } 
        break;
    } 
  }
  
  /**
   * Sends the release of the key that a tap in the same cell pressed, using the same layouts, so a
   * held move stops when the finger lifts in the cell it pressed.
   */
  protected void pointerReleased(int x, int y) {
    switch (this.gameState) {
      case 16:
        if (GameShop.rectsOverlap(this.buttonPositions[0][0], this.buttonPositions[0][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM7);
        } else if (GameShop.rectsOverlap(this.buttonPositions[1][0], this.buttonPositions[1][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM2);
        } else if (GameShop.rectsOverlap(this.buttonPositions[2][0], this.buttonPositions[2][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM9);
        } else if (GameShop.rectsOverlap(this.buttonPositions[3][0], this.buttonPositions[3][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM4);
        } else if (GameShop.rectsOverlap(this.buttonPositions[4][0], this.buttonPositions[4][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM5);
        } else if (GameShop.rectsOverlap(this.buttonPositions[5][0], this.buttonPositions[5][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[6][0], this.buttonPositions[6][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(-6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[7][0], this.buttonPositions[7][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM8);
        } else if (GameShop.rectsOverlap(this.buttonPositions[8][0], this.buttonPositions[8][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(-7);
        } 
        break;
      case 5:
        if (GameShop.rectsOverlap(this.buttonPositions[0][0], this.buttonPositions[0][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM1);
        } else if (GameShop.rectsOverlap(this.buttonPositions[1][0], this.buttonPositions[1][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM2);
        } else if (GameShop.rectsOverlap(this.buttonPositions[2][0], this.buttonPositions[2][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM3);
        } else if (GameShop.rectsOverlap(this.buttonPositions[3][0], this.buttonPositions[3][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM4);
        } else if (GameShop.rectsOverlap(this.buttonPositions[4][0], this.buttonPositions[4][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM5);
        } else if (GameShop.rectsOverlap(this.buttonPositions[5][0], this.buttonPositions[5][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[6][0], this.buttonPositions[6][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(-6);
        } else if (GameShop.rectsOverlap(this.buttonPositions[7][0], this.buttonPositions[7][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(Canvas.KEY_NUM8);
        } else if (GameShop.rectsOverlap(this.buttonPositions[8][0], this.buttonPositions[8][1], this.buttonWidth, this.buttonHeight, x, y, 1, 1)) {
          keyReleased(-7);
        } 
        break;
    } 
  }
  /**
   * Number keys, '#', '*' and the raw codes -6 and -7 pass through unchanged, and every other key
   * becomes its MIDP game action. That is why handlers test both forms: KEY_NUM2 and UP (1),
   * KEY_NUM8 and DOWN (6), KEY_NUM4 and LEFT (2), KEY_NUM6 and RIGHT (5), KEY_NUM5 and FIRE (8).
   */
  public int toGameAction(int keyCode) {
    return (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || keyCode == -6 || keyCode == -7) ? keyCode : getGameAction(keyCode);
  }
  /**
   * Builds the battle during loading phase 2. The layers, hero, script runner and viewport are
   * created before initLevel, because initLevel sizes, positions and clears them. The 29 images
   * and the shop resources follow. Each tickLoadBar call keeps the loading screen moving during
   * the load.
   */
  public void loadGameAssets() {
    // Default scope goal. It is set before initLevel, so level 23's value of 15, assigned inside
    // initLevel, is the one that stays.
    this.enemyTotal = 6;
    this.resetTimer = 0;
    this.aimPhase = 0;
    this.loadStep = "iBottom";
    tickLoadBar();
    this.bottomLayer = new ActionController(true, this);
    this.loadStep = "iProp";
    tickLoadBar();
    this.effectLayer = new ActionController(true, this);
    this.loadStep = "iHeroBullet";
    tickLoadBar();
    this.bulletLayer = new ActionController(true, this);
    this.loadStep = "iHero";
    tickLoadBar();
    this.hero = new Hero(true, this);
    this.loadStep = "iScript";
    tickLoadBar();
    this.scriptLayer = new SpriteScriptRunner(this);
    this.loadStep = "MyLayer";
    tickLoadBar();
    this.viewport = new SpriteRenderer(8, 20, GameShop.screenWidth, GameShop.screenHeight, this);
    this.loadStep = "GameInit";
    tickLoadBar();
    initLevel();
    
    this.loadStep = "GameImage";
    tickLoadBar();
    this.gameImages = new Image[29];
    this.random = new Random();
    // Images 0..23 and 25..28 come from one archive, which is freed before image 24 is read from
    // the menu archive.
    ResourceLoader.loadData("GameImage.MID");

    
    this.gameImages[0] = ResourceLoader.loadImage("xue1.png");
    this.gameImages[1] = ResourceLoader.loadImage("xue2.png");
    this.gameImages[2] = ResourceLoader.loadImage("qzx.png");
    this.gameImages[3] = ResourceLoader.loadImage("sq.png");
    this.gameImages[4] = ResourceLoader.loadImage("num.png");
    this.gameImages[5] = ResourceLoader.loadImage("tanhao.png");
    this.gameImages[6] = ResourceLoader.loadImage("01.png");
    this.gameImages[7] = ResourceLoader.loadImage("02.png");
    this.gameImages[8] = ResourceLoader.loadImage("03.png");
    this.gameImages[9] = ResourceLoader.loadImage("04.png");
    this.gameImages[10] = ResourceLoader.loadImage("05.png");
    this.gameImages[11] = ResourceLoader.loadImage("06.png");
    this.gameImages[12] = ResourceLoader.loadImage("07.png");
    this.gameImages[13] = ResourceLoader.loadImage("icon.png");
    this.gameImages[14] = ResourceLoader.loadImage("kou.png");
    this.gameImages[15] = ResourceLoader.loadImage("gameover.png");
    this.gameImages[16] = ResourceLoader.loadImage("po.png");
    this.gameImages[17] = ResourceLoader.loadImage("man.png");
    this.gameImages[18] = ResourceLoader.loadImage("girl.png");
    this.gameImages[19] = ResourceLoader.loadImage("kuang1.png");
    this.gameImages[20] = ResourceLoader.loadImage("kuang2.png");
    this.gameImages[21] = ResourceLoader.loadImage("kuang3.png");
    this.gameImages[22] = ResourceLoader.loadImage("jiantou.png");
    this.gameImages[23] = ResourceLoader.loadImage("word.png");
    
    this.gameImages[25] = ResourceLoader.loadImage("xia.png");
    this.gameImages[26] = ResourceLoader.loadImage("box.png");
    this.gameImages[27] = ResourceLoader.loadImage("box1.png");
    this.gameImages[28] = ResourceLoader.loadImage("jian.png");
    
    ResourceLoader.freeResources();
    
    ResourceLoader.loadData("MenuImage.MID");
    
    this.gameImages[24] = ResourceLoader.loadImage("gun.png");
    
    ResourceLoader.freeResources();
    
    this.loadStep = "OK";
    tickLoadBar();
    
    // GameConfig, which draws the shop panels and supplies their texts, is set up here from values
    // kept in GameShop, after the battle images are in place.
    GameConfig.init(GameShop.shopKeyB, GameShop.shopKeyA + ".smc", GameShop.shopKeyA + ".smt", GameShop.scoreText, GameShop.hasFocus, GameShop.itemCount, GameShop.startLevel, GameShop.screenWidth, GameShop.screenHeight);
    GameConfig.setTextColor(16777215);
    
    this.shopTitleImage = GameShop.loadImage("shopstr.png");
    this.shopBackground = GameShop.loadImage("sc.png");
    this.bulletIcon = GameShop.loadImage("zidan.png");
    this.boxIcon = GameShop.loadImage("xiangzi.png");
    this.invincibleIcon = GameShop.loadImage("wudi.png");
    this.dialogBackground = GameShop.loadImage("13.png");
    this.dialogFrame = GameShop.loadImage("14.png");
    this.hpIcon = GameShop.loadImage("hp.png"); }


  /**
   * Frees the battle during loading phase 1, ticking the bar between steps. Each layer is released
   * before its field is cleared, and the script runner is stopped just before the script layer is
   * dropped.
   */
  public void unloadGame() {
    TileMap.release();
    tickLoadBar();
    this.backLayer.release();
    tickLoadBar();
    this.npcLayer.release();
    tickLoadBar();
    this.hero.release();
    tickLoadBar();
    this.effectLayer.release();
    tickLoadBar();
    this.bottomLayer.release();
    tickLoadBar();
    this.bulletLayer.release();
    tickLoadBar();
    
    this.tileMap = null;
    tickLoadBar();
    this.backLayer = null;
    tickLoadBar();
    this.npcLayer = null;
    tickLoadBar();
    this.hero = null;
    tickLoadBar();
    this.effectLayer = null;
    tickLoadBar();
    this.bottomLayer = null;
    tickLoadBar();
    this.bulletLayer = null;
    tickLoadBar();
    this.gameImages = null;
    tickLoadBar();
    CharacterSprites.setCacheMode(false);
    tickLoadBar();
    this.scriptLayer.runner.stop();
    this.scriptLayer = null; }

  /**
   * Loads the sprite types of GameShop.savedLevel. Every case allocates exactly as many types as
   * it then loads, with the hero first, so slots are numbered from loadIndex in call order. Some
   * levels also set the starting ownedItems, hero.altMode or GameShop.endingPending.
   */
  private void loadSpritesForLevel() {
    switch (GameShop.savedLevel) {
      case 0:
        CharacterSprites.allocateSpriteTypes(17);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("dilei");
        loadFile("tishi");
        loadFile("tong");
        loadFile("dachuan");
        loadFile("tree");
        loadFile("osean");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 1:
        CharacterSprites.allocateSpriteTypes(21);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("npc2");
        loadFile("npc4");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("bingwu");
        loadFile("dilei");
        loadFile("tishi");
        loadFile("men");
        loadFile("xiaopao");
        loadFile("jiguang");
        loadFile("tong");
        loadFile("tree");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 2:
        CharacterSprites.allocateSpriteTypes(18);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("npc2");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("dilei");
        loadFile("tishi");
        loadFile("xiaopao");
        loadFile("tong");
        loadFile("tree");
        loadFile("osean");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 3:
        // Starting stock for this level: row 0 is owned with 200, row 4 is owned with 4, and rows
        // 1 to 3 are empty.
        this.ownedItems = new int[][] { { 1, 200 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 4 } };
        CharacterSprites.allocateSpriteTypes(19);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("npc2");
        loadFile("npc3");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("dilei");
        loadFile("save");
        loadFile("tishi");
        loadFile("tong");
        loadFile("tree");
        loadFile("osean");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 4:
        CharacterSprites.allocateSpriteTypes(15);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("bingwu");
        loadFile("guang");
        loadFile("tishi");
        loadFile("tong");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 5:
        this.ownedItems = new int[][] { { 0, 0 }, { 1, 64 }, { 0, 0 }, { 0, 0 }, { 1, 3 } };
        CharacterSprites.allocateSpriteTypes(14);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("guang");
        loadFile("save");
        loadFile("tishi");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 6:
        this.ownedItems = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 3 }, { 0, 0 } };
        CharacterSprites.allocateSpriteTypes(11);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc3");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("save");
        loadFile("tishi");
        loadFile("tanzhao");
        break;
      
      case 7:
        this.ownedItems = new int[][] { { 1, 60 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 2 } };
        CharacterSprites.allocateSpriteTypes(16);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("npc3");
        loadFile("npc4");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("save");
        loadFile("tishi");
        loadFile("jiguang");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 8:
        this.ownedItems = new int[][] { { 1, 60 }, { 1, 12 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        CharacterSprites.allocateSpriteTypes(15);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("npc2");
        loadFile("npc3");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("save");
        loadFile("tishi");
        loadFile("jiguang");
        loadFile("tanzhao");
        break;
      
      case 9:
        this.ownedItems = new int[][] { { 1, 200 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 3 } };
        CharacterSprites.allocateSpriteTypes(11);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("tong");
        loadFile("save");
        loadFile("boss2");
        break;
      
      case 10:
        this.ownedItems = new int[][] { { 1, 100 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 2 } };
        CharacterSprites.allocateSpriteTypes(21);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("npc2");
        loadFile("npc3");
        loadFile("npc4");
        loadFile("npc5");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("stone");
        loadFile("dilei");
        loadFile("tishi");
        loadFile("xiaopao");
        loadFile("tong");
        loadFile("save");
        loadFile("tree");
        loadFile("tanzhao");
        loadFile("others");
        break;
      
      case 11:
        this.ownedItems = new int[][] { { 1, 100 }, { 0, 0 }, { 0, 0 }, { 1, 3 }, { 1, 3 } };
        CharacterSprites.allocateSpriteTypes(13);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc4");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("save");
        loadFile("stone");
        loadFile("boss1");
        loadFile("boss1gun");
        break;
      
      case 12:
        // Levels 12 and 15 set hero.altMode, which changes followHero and the game-over menu. They
        // also load sprite data named motor with the hero's exp file.
        this.hero.altMode = true;
        CharacterSprites.allocateSpriteTypes(16);
        loadFileWithExp("hero", "motor", "hero");
        loadFile("npc1");
        loadFile("npc4");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("shuilei");
        loadFile("shuitai");
        loadFile("tong");
        loadFile("luzhang");
        loadFile("tree");
        loadFile("shuihua");
        break;
      
      case 13:
        this.ownedItems = new int[][] { { 1, 30 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        CharacterSprites.allocateSpriteTypes(15);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc2");
        loadFile("npc7");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("save");
        loadFile("tong");
        loadFile("xiaopao");
        loadFile("tree");
        loadFile("shuihua");
        break;
      
      case 14:
        this.ownedItems = new int[][] { { 1, 150 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 4 } };
        CharacterSprites.allocateSpriteTypes(15);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc2");
        loadFile("npc5");
        loadFile("npc3");
        loadFile("motor");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("save");
        loadFile("tree");
        loadFile("shuihua");
        break;
      
      case 15:
        this.hero.altMode = true;
        CharacterSprites.allocateSpriteTypes(16);
        loadFileWithExp("hero", "motor", "hero");
        loadFile("npc1");
        loadFile("npc3");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("shuilei");
        loadFile("shuitai");
        loadFile("tong");
        loadFile("luzhang");
        loadFile("tree");
        loadFile("shuihua");
        break;
      
      case 16:
        this.ownedItems = new int[][] { { 0, 0 }, { 0, 0 }, { 1, 80 }, { 0, 0 }, { 0, 0 } };
        CharacterSprites.allocateSpriteTypes(14);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc8");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("shuitai");
        loadFile("deng");
        loadFile("save");
        loadFile("tree");
        loadFile("shuihua");
        break;
      
      case 17:
        this.ownedItems = new int[][] { { 0, 0 }, { 1, 30 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        CharacterSprites.allocateSpriteTypes(12);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc5");
        loadFile("npc7");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("save");
        loadFile("tanzhao");
        break;
      
      case 18:
        this.ownedItems = new int[][] { { 1, 50 }, { 1, 6 }, { 0, 0 }, { 0, 0 }, { 1, 3 } };
        CharacterSprites.allocateSpriteTypes(11);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("boss2");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("tong");
        loadFile("save");
        break;
      
      case 19:
        this.ownedItems = new int[][] { { 1, 160 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 2 } };
        CharacterSprites.allocateSpriteTypes(13);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc5");
        loadFile("npc6");
        loadFile("npc7");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("heidong");
        loadFile("tishi");
        loadFile("save");
        break;
      
      case 20:
        this.ownedItems = new int[][] { { 1, 100 }, { 1, 6 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        CharacterSprites.allocateSpriteTypes(15);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc5");
        loadFile("npc6");
        loadFile("npc7");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("heidong");
        loadFile("tishi");
        loadFile("save");
        loadFile("jiguang");
        loadFile("tong");
        break;
      
      case 21:
        this.ownedItems = new int[][] { { 1, 150 }, { 1, 24 }, { 1, 60 }, { 1, 3 }, { 1, 3 } };
        CharacterSprites.allocateSpriteTypes(14);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc5");
        loadFile("boss3");
        loadFile("niantan");
        loadFile("boss3dan");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("heidong");
        loadFile("tishi");
        loadFile("save");
        break;
      
      case 22:
        GameShop.endingPending = true;
        CharacterSprites.allocateSpriteTypes(10);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc7");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("heidong");
        loadFile("tishi");
        break;
      
      case 23:
        // Level 23 raises the scope goal from the default 6 to 15.
        this.enemyTotal = 15;
        CharacterSprites.allocateSpriteTypes(17);
        loadFileWithExp("hero", "hero", "hero");
        loadFile("npc1");
        loadFile("npc2");
        loadFile("npc4");
        loadFile("baozha");
        loadFile("zidan");
        loadFile("texiao");
        loadFile("zidan1");
        loadFile("shoulei");
        loadFile("baozha1");
        loadFile("tishi");
        loadFile("jujibu");
        loadFile("tong");
        loadFile("stone");
        loadFile("tree");
        loadFile("tanzhao");
        loadFile("others");
        break;
    } 
  }
  /**
   * Loads the level's map and entities. Level n reads map file level(n+1).map, either whole
   * through loadMap or as map data over a tileset named after another level; levels 2 and 3, for
   * example, both use tileset level2. Levels 0..11 and 23 read archive map1, and 12..22 read map2.
   * The archive stays open until the entity file has been read, and is freed after that.
   */
  private void loadLevelMap(byte level) { System.out.println("aMission:" + level);
    this.tileMap = new TileMap(GameShop.screenWidth, GameShop.screenHeight, 16, false);
    switch (level) {
      case 0:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadMap("level1.map");
        break;
      case 1:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadMap("level2.map");
        break;
      case 2:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level2");
        TileMap.loadMapData("level3.map");
        break;
      case 3:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level2");
        TileMap.loadMapData("level4.map");
        break;
      case 4:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadMap("level5.map");
        break;
      case 5:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level5");
        TileMap.loadMapData("level6.map");
        break;
      case 6:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadMap("level7.map");
        break;
      case 7:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level7");
        TileMap.loadMapData("level8.map");
        break;
      case 8:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level7");
        TileMap.loadMapData("level9.map");
        break;
      case 9:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level7");
        TileMap.loadMapData("level10.map");
        break;
      case 10:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadMap("level11.map");
        break;
      case 11:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level11");
        TileMap.loadMapData("level12.map");
        break;
      case 12:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadMap("level13.map");
        break;
      case 13:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level13");
        TileMap.loadMapData("level14.map");
        break;
      case 14:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level13");
        TileMap.loadMapData("level15.map");
        break;
      case 15:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level13");
        TileMap.loadMapData("level16.map");
        break;
      case 16:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level13");
        TileMap.loadMapData("level17.map");
        break;
      case 17:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level14");
        TileMap.loadMapData("level18.map");
        break;
      case 18:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level14");
        TileMap.loadMapData("level19.map");
        break;
      case 19:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level14");
        TileMap.loadMapData("level20.map");
        break;
      case 20:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level14");
        TileMap.loadMapData("level21.map");
        break;
      case 21:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadMap("level22.map");
        break;
      case 22:
        ResourceLoader.loadData("map2.MID");
        TileMap.loadTileset("level22");
        TileMap.loadMapData("level23.map");
        break;
      case 23:
        ResourceLoader.loadData("map1.MID");
        TileMap.loadTileset("level1");
        TileMap.loadMapData("level24.map");
        break;
    } 
    this.loadStep = "iBack";
    tickLoadBar();
    this.backLayer = new ActionController(false, this);
    this.loadStep = "iNpc";
    tickLoadBar();
    this.npcLayer = new ActionController(true, this);
    this.loadStep = "iFront";
    tickLoadBar();
    // The front entities go into a local Actor that loadEntities fills along with the two layers;
    // no field keeps it.
    Actor frontLayer = new Actor(false);
    TileMap.loadEntities("gow.obl", this.backLayer, this.npcLayer, frontLayer);
    ResourceLoader.freeResources();
    // activeTargets gets one entry per back-layer slot, ready for drawPlayField.
    this.activeTargets = new int[this.backLayer.getCapacity()];
    this.backLayer.setLookBack(15); }

  /**
   * Sets up the current level. The game is saved first with the level and weapons as they stand,
   * and the retry in handleMenuKey reloads that weapon grid. Sprites are loaded before the map;
   * the map creates the back and NPC layers that the calls after it use; the other layers are
   * sized last.
   */
  public void initLevel() { GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
    this.loadStep = "LoadSprite";
    loadSpritesForLevel();
    this.loadStep = "LoadMap";
    loadLevelMap(GameShop.savedLevel);
    this.loadStep = "SetSprite";
    this.backLayer.updateAll();
    this.npcLayer.updateAll();
    this.hero.spawnAtStart();
    // Slot counts: 30 effects, 20 bottom objects and 20 bullets.
    this.effectLayer.allocate(30, (byte)4);
    this.bottomLayer.allocate(20, (byte)6);
    this.bulletLayer.allocate(20, (byte)7);
    System.out.println("iHeroBullet");
    this.viewport.clearBuckets();
    System.out.println("MyLayer");
    this.sceneState = 0;
    // The intro plays only on level 0 while GameShop.introPending is set, and clearing the flag
    // keeps it from playing again.
    if (GameShop.introPending && GameShop.savedLevel == 0) {
      this.cutscenePlaying = true;
      GameShop.introPending = false;
    } 
    // Because loadIndex is reset after loading, the next level's sprites also start at slot 0. The
    // remaining resets clear the item box and the target.
    this.loadIndex = 0;
    this.loadStage = 0;
    this.sliceIndex = 0;
    this.menuSelection = 0;
    this.menuDirection = 0;
    this.subMenuLevel = 0;
    this.subMenuSelection = 0;
    this.targetIndex = -1;
    this.extraCounter = 0; }

  /**
   * Centres the view on tile (tileX, tileY) and keeps it at least two tiles inside the far
   * map edges. With a 240x320 screen (15x20 tiles) and a map 100 tiles wide, tile x 95 gives 95 -
   * 7 = 88. Since 88 + 15 >= 98, it is clamped to 83, which is pixel 1328.
   */
  public void setCamera(int tileX, int tileY) { byte screenTilesX = (byte)(GameShop.screenWidth / 16);
    byte screenTilesY = (byte)(GameShop.screenHeight / 16);
    
    int viewTileX = tileX - (screenTilesX >> 1);
    int viewTileY = tileY - (screenTilesY >> 1);
    
    if (viewTileX <= 0) { viewTileX = 0; }
    
    else if (viewTileX + screenTilesX >= TileMap.getMapPixelWidth() / 16 - 2) { viewTileX = TileMap.getMapPixelWidth() / 16 - 2 - screenTilesX; }
    if (viewTileY <= 0) { viewTileY = 0; }
    
    else if (viewTileY + screenTilesY >= TileMap.getMapPixelHeight() / 16 - 2) { viewTileY = TileMap.getMapPixelHeight() / 16 - 2 - screenTilesY; }
    
    TileMap.setPosition(viewTileX * 16, viewTileY * 16); }

  /**
   * Draws the battle for the current sceneState. When hero.exitTicks passes 50 and no fade is
   * running, scene 17 (drawGameOverMenu) takes over first. Scene 0 only starts the reveal fade and
   * moves on to 16. Unlisted values draw nothing, but frameCounter still counts every call.
   */
  public void drawSceneState(Graphics g) { if (this.hero.exitTicks > 50 && !this.fading) {
      this.sceneState = 17;
      this.hero.exiting = false;
      this.hero.exitTicks = 0;
    } 
    switch (this.sceneState) {
      case 0:
        fadeOut();
        this.sceneState = 16;
        break;
      case 7:
        MenuScreen.drawTitleBar(g, this.gameImages[24], this.gameImages[23]);
        break;
      case 9:
        MenuScreen.drawHelp(g, this.gameImages[24], this.gameImages[23], this.gameImages[28]);
        break;
      case 50:
        drawMenuPage(g);
        break;
      case 17:
        drawGameOverMenu(g);
        break;
      case 11:
        g.translate(0, 0);
        
        drawMainMenu(g);
        break;
      case 101:
        drawMoreGames(g);
        break;
      case 16:
        drawPlayField(g);
        break;
    } 
    this.frameCounter++; }

  /**
   * Draws text wrapped to the given width inside a clip, shifted up 25 px for each line before
   * pageStart, and updates the paging fields: linesPerPage = height / 25, and pageCount rounds up.
   * With height 175 and 16 lines, that is 7 lines a page and 3 pages. The page counter and the
   * arrows appear only when there is more than one page.
   */
  public void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, Image prevArrow, Image nextArrow) {
    g.setClip(x, y, width, height);
    
    this.lineCount = (byte)GameShop.drawWrappedText(g, text, width, x, y - this.pageStart * 25, 25, 16777215, 0, false);
    
    this.linesPerPage = (byte)(height / 25);
    this.pageCount = (byte)(this.lineCount / this.linesPerPage);
    this.pageCount += (this.lineCount % this.linesPerPage != 0) ? 1 : 0;
    
    if (this.pageCount > 1) {
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.drawString(this.pageNumber + " / " + this.pageCount, GameShop.screenWidth >> 1, GameShop.screenHeight - 25, 17);
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      // The previous arrow shows once the first line is off screen; the next arrow shows while
      // lines remain beyond this page.
      if (this.pageStart > 0) g.drawImage(prevArrow, 5 + this.arrowBlink % 2, y + (height >> 1), 0); 
      if (this.pageStart + this.linesPerPage < this.lineCount) {
        g.drawImage(nextArrow, GameShop.screenWidth - 5 + this.arrowBlink % 2, y + (height >> 1), 24);
      }
      this.arrowBlink++;
    } 
  }

  
  /**
   * Draws the battle shop for menuPage over a framed background. Pages 2, 4 and 6 draw
   * GameConfig's panel; once it reports its done state, they apply the chosen option to the active
   * save slot and store it.
   */
  public void drawMenuPage(Graphics g) { g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    
    g.setColor(80, 80, 90);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.setColor(68, 47, 30);
    g.drawRect(0, 0, GameShop.screenWidth - 1, GameShop.screenHeight - 1);
    g.drawRect(2, 2, GameShop.screenWidth - 5, GameShop.screenHeight - 5);
    g.setColor(94, 68, 46);
    g.drawRect(1, 1, GameShop.screenWidth - 3, GameShop.screenHeight - 3);
    
    int i = 50;
    int j = 0;
    switch (this.menuPage) {
      case 0:
        g.drawImage(this.shopBackground, GameShop.screenWidth >> 1, 0, 17);
        
        g.setColor(16777215);
        // Marquee. The line starts at the right edge and moves left 2 px a frame. It restarts once
        // it has moved its own width plus the screen width, so a 300 px line on a 240 px screen
        // loops about every 270 frames.
        g.drawString("本游戏消费上限" + GameShop.itemCount + "元，达到上限后将不再收取任何费用。", GameShop.screenWidth - this.scrollOffset, 12, 0);
        
        this.scrollOffset += 2; if (this.scrollOffset > g.getFont().stringWidth("本游戏消费上限" + GameShop.itemCount + "元，达到上限后将不再收取任何费用。") + GameShop.screenWidth)
        {
          this.scrollOffset = 0;
        }
        
        int listTop = 35;
        int listHeight = 136;
        
        g.setClip(0, listTop - 2, GameShop.screenWidth, listHeight + 2);
        
        // The even rows of the eight 17 px rows get a darker band.
        for (byte row = 7; row >= 0; row--) {
          if (row % 2 == 0) {
            g.setColor(52, 49, 56);
            g.fillRect(3, listTop - 2 + row * 17, GameShop.screenWidth - 6, 17);
          } 
        } 
        
        // highlightPhase 0, 1, 2, 3 give a dim, middle, bright, middle pulse, one phase per three
        // frames.
        if (this.highlightPhase == 0) {
          g.setColor(62, 59, 65);
        } else if (this.highlightPhase == 1 || this.highlightPhase == 3) {
          g.setColor(71, 68, 74);
        } else if (this.highlightPhase == 2) {
          g.setColor(80, 77, 83);
        } 
        
        g.fillRect(3, listTop - 2 + this.cursorRow * 17, GameShop.screenWidth - 6, 17);
        g.setColor(94, 68, 46);
        g.drawRect(3, listTop - 2 + this.cursorRow * 17, GameShop.screenWidth - 7, 17);
        
        if (this.frameCounter % 3 == 0) this.highlightPhase++; 
        if (this.highlightPhase > 3) this.highlightPhase = 0;
        
        g.drawImage(this.shopTitleImage, 80, listTop - this.scrollY, 0);
        
        // Rows are drawn from 10 down to 0. Rows 10..6 are therefore drawn under the list clip set
        // above; rows 5..2 then narrow the clip to icon cells, and rows 1 and 0 widen it to the
        // full screen. Rows 7..10 all draw the hp icon.
        for (byte row = 10; row >= 0; row--) {
          if (row == 0) {
            
            // An icon is drawn only when its row top plus 2 falls strictly inside the list area.
            // With scrollY 0 and the list top at 35, row 0 tests 37 against the range 33..171.
            if (listTop + row * 17 - this.scrollY + 2 > listTop - 2 && listTop + row * 17 - this.scrollY + 2 < listTop - 2 + listHeight + 2)
            {
              g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
              g.drawImage(this.invincibleIcon, 30, listTop + row * 17 - this.scrollY, 0); 
            } 
            continue;
          } 
          if (row == 1) {
            
            if (listTop + row * 17 - this.scrollY + 2 > listTop - 2 && listTop + row * 17 - this.scrollY + 2 < listTop - 2 + listHeight + 2)
            {
              g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
              g.drawImage(this.boxIcon, 25, listTop + row * 17 - this.scrollY, 0); 
            } 
            continue;
          } 
          if (row == 2) {
            if (listTop + row * 17 - this.scrollY + 2 > listTop - 2 && listTop + row * 17 - this.scrollY + 2 < listTop - 2 + listHeight + 2)
            {
              // Rows 2..5 show 10 px bands of the strip gameImages[10], offset by 0, 10, 20 and
              // 30, through a 38x10 clip.
              g.setClip(20, listTop + row * 17 - this.scrollY + 2, 38, 10);
              g.drawImage(this.gameImages[10], 20, listTop + row * 17 - this.scrollY + 2, 0); 
            } 
            continue;
          } 
          if (row == 3) {
            if (listTop + row * 17 - this.scrollY + 2 > listTop - 2 && listTop + row * 17 - this.scrollY + 2 < listTop - 2 + listHeight + 2)
            {
              
              g.setClip(20, listTop + row * 17 - this.scrollY + 2, 38, 10);
              g.drawImage(this.gameImages[10], 20, listTop + row * 17 - this.scrollY + 2 - 10, 0); 
            } 
            continue;
          } 
          if (row == 4) {
            if (listTop + row * 17 - this.scrollY + 2 > listTop - 2 && listTop + row * 17 - this.scrollY + 2 < listTop - 2 + listHeight + 2)
            {
              
              g.setClip(20, listTop + row * 17 - this.scrollY + 2, 38, 10);
              g.drawImage(this.gameImages[10], 20, listTop + row * 17 - this.scrollY + 2 - 20, 0); 
            } 
            continue;
          } 
          if (row == 5) {
            if (listTop + row * 17 - this.scrollY + 2 > listTop - 2 && listTop + row * 17 - this.scrollY + 2 < listTop - 2 + listHeight + 2)
            {
              
              g.setClip(20, listTop + row * 17 - this.scrollY + 2, 38, 10);
              g.drawImage(this.gameImages[10], 20, listTop + row * 17 - this.scrollY + 2 - 30, 0); 
            } 
            continue;
          } 
          // Row 6 has no visibility test; it draws the bullet icon wherever scrollY puts it,
          // inside the list clip still in force.
          if (row == 6) {
            g.drawImage(this.bulletIcon, 30, listTop + row * 17 - this.scrollY, 0);
            continue;
          } 
          g.drawImage(this.hpIcon, 30, listTop + row * 17 - this.scrollY, 0);
        } 

        
        // The full-screen clip is restored before the soft-key labels are drawn.
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        
        drawBottomButtons(g, "确认", "返回");
        break;
      
      // Page 1 repeats the frame on a darker fill, then shows GameConfig's text for the selected
      // row.
      case 1:
        g.setColor(52, 49, 56);
        g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        g.setColor(68, 47, 30);
        g.drawRect(0, 0, GameShop.screenWidth - 1, GameShop.screenHeight - 1);
        g.drawRect(2, 2, GameShop.screenWidth - 5, GameShop.screenHeight - 5);
        g.setColor(94, 68, 46);
        g.drawRect(1, 1, GameShop.screenWidth - 3, GameShop.screenHeight - 3);
        
        g.drawImage(this.shopBackground, GameShop.screenWidth >> 1, 2, 17);
        
        GameShop.drawWrappedText(g, GameConfig.getText(this.cursorRow), GameShop.screenWidth - 20, 10, 15, 25, 16777215, 0, false);
        
        drawBottomButtons(g, "确认", "返回");
        break;
      
      case 3:
        g.setColor(52, 49, 56);
        g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        g.setColor(68, 47, 30);
        g.drawRect(0, 0, GameShop.screenWidth - 1, GameShop.screenHeight - 1);
        g.drawRect(2, 2, GameShop.screenWidth - 5, GameShop.screenHeight - 5);
        g.setColor(94, 68, 46);
        g.drawRect(1, 1, GameShop.screenWidth - 3, GameShop.screenHeight - 3);
        
        // Page 3 shows text 11 with paging, using dialogBackground and dialogFrame as its arrows.
        drawScrollingText(g, GameConfig.getText(11), 10, 10, GameShop.screenWidth - 20, 175, this.dialogBackground, this.dialogFrame);
        
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        drawBottomButtons(g, "确认", "返回");
        break;
      
      case 2:
        GameConfig.drawPanel(g);
        
        // The done state is consumed at once by setting the panel back to idle, so each purchase
        // is applied a single time.
        if (GameConfig.currentState == GameConfig.doneState) {
          GameConfig.currentState = GameConfig.idleState;
          // Option n sets flag n of the active slot. Flags 6..10 are the refill rights that
          // refillIfOwned checks: 6 for weapon 4, and 7..10 for weapons 0..3. Every option from 0
          // to 10 saves the slot and then the game.
          if (GameConfig.selectedOption == 0) {
            
            GameShop.slotData[GameShop.activeSlot][0] = 1;
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          // Option 1 equips all five weapons with full loads and grants all five refill rights.
          if (GameConfig.selectedOption == 1) {
            GameShop.slotData[GameShop.activeSlot][1] = 1;
            
            activateSlot((byte)0);
            activateSlot((byte)1);
            activateSlot((byte)2);
            activateSlot((byte)3);
            activateSlot((byte)4);
            
            GameShop.slotData[GameShop.activeSlot][6] = 1;
            refillSlot((byte)4);
            
            GameShop.slotData[GameShop.activeSlot][7] = 1;
            refillSlot((byte)0);
            GameShop.slotData[GameShop.activeSlot][8] = 1;
            refillSlot((byte)1);
            GameShop.slotData[GameShop.activeSlot][9] = 1;
            refillSlot((byte)2);
            GameShop.slotData[GameShop.activeSlot][10] = 1;
            refillSlot((byte)3);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          // Options 2..5 equip weapons 0..3 respectively and grant each one's refill right.
          if (GameConfig.selectedOption == 2) {
            GameShop.slotData[GameShop.activeSlot][2] = 1;
            
            activateSlot((byte)0);
            
            GameShop.slotData[GameShop.activeSlot][7] = 1;
            refillSlot((byte)0);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          if (GameConfig.selectedOption == 3) {
            GameShop.slotData[GameShop.activeSlot][3] = 1;
            activateSlot((byte)1);
            GameShop.slotData[GameShop.activeSlot][8] = 1;
            refillSlot((byte)1);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          if (GameConfig.selectedOption == 4) {
            GameShop.slotData[GameShop.activeSlot][4] = 1;
            activateSlot((byte)2);
            
            GameShop.slotData[GameShop.activeSlot][9] = 1;
            refillSlot((byte)2);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          if (GameConfig.selectedOption == 5) {
            GameShop.slotData[GameShop.activeSlot][5] = 1;
            activateSlot((byte)3);
            
            GameShop.slotData[GameShop.activeSlot][10] = 1;
            refillSlot((byte)3);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          // Option 6 grants weapon 4's refill right; option 7 only sets flag 11; options 8..10
          // grant the refill rights of weapons 1..3.
          if (GameConfig.selectedOption == 6) {
            GameShop.slotData[GameShop.activeSlot][6] = 1;
            refillSlot((byte)4);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          if (GameConfig.selectedOption == 7) {
            GameShop.slotData[GameShop.activeSlot][11] = 1;
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          if (GameConfig.selectedOption == 8) {
            GameShop.slotData[GameShop.activeSlot][8] = 1;
            refillSlot((byte)1);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          if (GameConfig.selectedOption == 9) {
            GameShop.slotData[GameShop.activeSlot][9] = 1;
            refillSlot((byte)2);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
            
            break;
          } 
          if (GameConfig.selectedOption == 10) {
            GameShop.slotData[GameShop.activeSlot][10] = 1;
            refillSlot((byte)3);
            
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
          } 
        } 
        break;
      // Page 4 is the panel opened from the revive text on page 3.
      case 4:
        GameConfig.drawPanel(g);
        
        if (GameConfig.currentState == GameConfig.doneState) {
          GameConfig.currentState = GameConfig.idleState;
          // Option 11 revives the hero in place and makes it invulnerable.
          if (GameConfig.selectedOption == 11) {
            this.hero.revive();
            this.hero.invulnerable = true;
          } 
        } 
        break;
      // Page 5 shows the text of the selected row with paging, in the same way as page 3.
      case 5:
        g.setColor(52, 49, 56);
        g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        g.setColor(68, 47, 30);
        g.drawRect(0, 0, GameShop.screenWidth - 1, GameShop.screenHeight - 1);
        g.drawRect(2, 2, GameShop.screenWidth - 5, GameShop.screenHeight - 5);
        g.setColor(94, 68, 46);
        g.drawRect(1, 1, GameShop.screenWidth - 3, GameShop.screenHeight - 3);
        
        drawScrollingText(g, GameConfig.getText(this.cursorRow), 10, 10, GameShop.screenWidth - 20, 175, this.dialogBackground, this.dialogFrame);
        
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        drawBottomButtons(g, "确认", "返回");
        break;
      
      // Page 6 is the panel opened from page 5.
      case 6:
        GameConfig.drawPanel(g);
        
        if (GameConfig.currentState == GameConfig.doneState) {
          GameConfig.currentState = GameConfig.idleState;
          // Options 12, 14 and 16 set flag 12, and options 13 and 15 set flag 13. Each saves only
          // the slot data, with no game save.
          if (GameConfig.selectedOption == 12) {
            GameShop.slotData[GameShop.activeSlot][12] = 1;
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
          } 
          if (GameConfig.selectedOption == 13) {
            GameShop.slotData[GameShop.activeSlot][13] = 1;
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
          } 
          if (GameConfig.selectedOption == 14) {
            GameShop.slotData[GameShop.activeSlot][12] = 1;
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
          } 
          if (GameConfig.selectedOption == 15) {
            GameShop.slotData[GameShop.activeSlot][13] = 1;
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
          } 
          if (GameConfig.selectedOption == 16) {
            GameShop.slotData[GameShop.activeSlot][12] = 1;
            GameShop.saveShopData(GameShop.slotData[GameShop.activeSlot], GameShop.activeSlot);
          } 
        } 
        break;
    } 
     }




  
  /**
   * Equips weapon n in hero slot n with a full load: its grid row becomes {weaponStats[n][1],
   * weaponStats[n][2], 1}.
   */
  private void activateSlot(byte weapon) { this.hero.slotIds[weapon] = weapon;
    GameShop.weaponTable[weapon][0] = this.hero.weaponStats[weapon][1];
    GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2];
    GameShop.weaponTable[weapon][2] = 1; }

  /**
   * Sets the loaded count to full capacity. The equip flag and the stock are left untouched.
   */
  private void refillSlot(byte weapon) {
    GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2];
  }

  /**
   * Refills weapon n only when the active slot holds its refill right: flag 7, 8, 9 or 10 for
   * weapons 0..3, and flag 6 for weapon 4.
   */
  public void refillIfOwned(byte weapon) {
    switch (weapon) {
      case 0:
        if (GameShop.slotData[GameShop.activeSlot][7] == 1)
          GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2]; 
        break;
      case 1:
        if (GameShop.slotData[GameShop.activeSlot][8] == 1)
          GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2]; 
        break;
      case 2:
        if (GameShop.slotData[GameShop.activeSlot][9] == 1)
          GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2]; 
        break;
      case 3:
        if (GameShop.slotData[GameShop.activeSlot][10] == 1)
          GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2]; 
        break;
      case 4:
        if (GameShop.slotData[GameShop.activeSlot][6] == 1)
          GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2]; 
        break;
    } 
   }

  
  /**
   * Shop keys for each menuPage. Confirm is -6, FIRE (8) or '5' (53), and back is -7. '2'/UP and
   * '8'/DOWN move the row, while '4'/LEFT and '6'/RIGHT page through the text from the last
   * drawScrollingText call.
   */
  private void handleShopKey(int key)
  {
    switch (this.menuPage) {
      case 0:
        // Back from the list returns to play and resets the icon scroll.
        if (key == -6 || key == 8 || key == 53) { this.menuPage = 1; }
        else if (key == -7) { this.sceneState = 16;
          this.scrollY = 0; }
        else if (key == 50 || key == 1) { this.cursorRow--;
          if (this.cursorRow < 0) this.cursorRow = 7;
        
        } else if (key == 56 || key == 6) {
          this.cursorRow++; if (this.cursorRow > 7) this.cursorRow = 0; 
        } else if (key == 52 || key == 2) { if (this.pageStart > 0) { this.pageStart -= this.linesPerPage; this.pageNumber--;
            if (this.pageStart < 0) { this.pageStart = 0;
              this.pageNumber = 0; }  } else if (this.pageStart == 0) {
            
            // Left on the first page wraps to the last one. With 16 lines at 7 per page, pageStart
            // becomes 16 / 7 * 7 = 14. With exactly 14 lines the result would be 14 as well, so
            // one page is taken off to give 7.
            this.pageStart = (byte)(this.lineCount / this.linesPerPage * this.linesPerPage);
            this.pageNumber = this.pageCount;
            if (this.lineCount % this.linesPerPage == 0) this.pageStart -= this.linesPerPage;
          
          } } else if (key == 54 || key == 5)
          if (this.pageStart + this.linesPerPage < this.lineCount) { this.pageStart += this.linesPerPage; this.pageNumber++; }
          else { this.pageStart = 0; this.pageNumber = 1; }

  
        break;
      
      // Confirming an item opens GameConfig's panel for that row and moves on to page 2.
      case 1:
        if (key == -6 || key == 8 || key == 53) { GameConfig.open(this.cursorRow, 0); this.menuPage = 2; }
        else if (key == -7) { this.menuPage = 0; }
        break;
      
      case 2:
        // Keys follow the panel's state. In state 3 they confirm or close, in state 1 -6 returns
        // the panel to returnState, and in state 5 confirm leaves the panel.
        switch (GameConfig.currentState) {
          case 3:
            if (key == -6 || key == 8 || key == 53) { GameConfig.confirm(); }
            else if (key == -7) { GameConfig.close(); this.menuPage = 0; }
            break;
          
          case 1:
            if (key == -6) { GameConfig.currentState = GameConfig.returnState; }
            else if (key == -7) { this.menuPage = 0; }
            break;
          
          case 5:
            if (key == -6 || key == 8 || key == 53) this.menuPage = 0;

  
            
              break;
        } 
        break;
   
      
      // Revive text: confirm opens panel 11 on page 4, and back leaves for scene 17.
      case 3:
        if (key == -6 || key == 8 || key == 53) { GameConfig.open(11, 0); this.menuPage = 4; }
        else if (key == -7) { this.menuPage = 0; this.sceneState = 17; }
        else if (key == 52 || key == 2) { if (this.pageStart > 0) { this.pageStart -= this.linesPerPage; this.pageNumber--;
            if (this.pageStart < 0) { this.pageStart = 0;
              this.pageNumber = 0; }  } else if (this.pageStart == 0) {
            
            this.pageStart = (byte)(this.lineCount / this.linesPerPage * this.linesPerPage);
            this.pageNumber = this.pageCount;
            if (this.lineCount % this.linesPerPage == 0) this.pageStart -= this.linesPerPage;
          
          } } else if (key == 54 || key == 5)
          if (this.pageStart + this.linesPerPage < this.lineCount) { this.pageStart += this.linesPerPage; this.pageNumber++; }
          else { this.pageStart = 0; this.pageNumber = 1; }

  
        break;
      
      // Once the revive panel reaches state 5, confirm returns straight to play.
      case 4:
        switch (GameConfig.currentState) {
          case 3:
            if (key == -6 || key == 8 || key == 53) { GameConfig.confirm(); }
            else if (key == -7) { GameConfig.close(); this.menuPage = 3; }
            break;
          
          case 1:
            if (key == -6) { GameConfig.currentState = GameConfig.returnState; }
            else if (key == -7) { this.menuPage = 3; }
            break;
          
          case 5:
            if (key == -6 || key == 8 || key == 53) { this.menuPage = 0; this.sceneState = 16; }

  
            
              break;
        } 
        break;
    

      
      // Back from page 5 reloads the front menu (state 5) through beginLoading.
      case 5:
        if (key == -6 || key == 8 || key == 53) { GameConfig.open(this.cursorRow, 0); this.menuPage = 6; }
        else if (key == -7) { this.menuPage = 0; beginLoading((byte)5, (byte)0); }
        else if (key == 52 || key == 2) { if (this.pageStart > 0) { this.pageStart -= this.linesPerPage; this.pageNumber--;
            if (this.pageStart < 0) { this.pageStart = 0;
              this.pageNumber = 0; }  } else if (this.pageStart == 0) {
            
            this.pageStart = (byte)(this.lineCount / this.linesPerPage * this.linesPerPage);
            this.pageNumber = this.pageCount;
            if (this.lineCount % this.linesPerPage == 0) this.pageStart -= this.linesPerPage;
          
          } } else if (key == 54 || key == 5)
          if (this.pageStart + this.linesPerPage < this.lineCount) { this.pageStart += this.linesPerPage; this.pageNumber++; }
          else { this.pageStart = 0; this.pageNumber = 1; }

  
        break;
      
      case 6:
        switch (GameConfig.currentState) {
          case 3:
            if (key == -6 || key == 8 || key == 53) { GameConfig.confirm(); }
            else if (key == -7) { GameConfig.close(); this.menuPage = 5; }
            break;
          
          case 1:
            if (key == -6) { GameConfig.currentState = GameConfig.returnState; }
            else if (key == -7) { this.menuPage = 5; }
            break;
          
          case 5:
            if (key == -6 || key == 8 || key == 53) { this.menuPage = 0; this.sceneState = 16; }

  
            
              break;
        } 
        break;
    } 
     }
  
  /**
   * When canPlay is true, the confirm label goes bottom-left and the back label bottom-right;
   * otherwise they swap. Both sit 25 px in from the edges.
   */
  private void drawBottomButtons(Graphics g, String confirmLabel, String backLabel) {
    if (GameShop.canPlay) {
      
      GameShop.drawOutlinedString(g, backLabel, GameShop.screenWidth - 25, GameShop.screenHeight - 25, 16777215, 0, 17);
      GameShop.drawOutlinedString(g, confirmLabel, 25, GameShop.screenHeight - 25, 16777215, 0, 17);
    } else {
      GameShop.drawOutlinedString(g, backLabel, 25, GameShop.screenHeight - 25, 16777215, 0, 17);
      GameShop.drawOutlinedString(g, confirmLabel, GameShop.screenWidth - 25, GameShop.screenHeight - 25, 16777215, 0, 17);
    } 
  }


  
  /**
   * Game-over menu. The arrow's distance from the bottom marks the row: 80, 50 and 30 for three
   * rows, or 50 and 30 when hero.altMode hides the first row. The labels sit at 80, 55 and 30.
   */
  public void drawGameOverMenu(Graphics g) { g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.drawImage(this.gameImages[15], GameShop.screenWidth >> 1, 30, 17);
    byte arrowOffset = 0;
    if (!this.hero.altMode) {
      if (this.menuIndex == 0) { arrowOffset = 80; }
      else if (this.menuIndex == 1) { arrowOffset = 50; }
      else { arrowOffset = 30; }
    
    } else if (this.menuIndex == 0) { arrowOffset = 50; }
    else if (this.menuIndex == 1) { arrowOffset = 30; }

    
    g.drawImage(this.gameImages[22], (GameShop.screenWidth >> 1) - 60, GameShop.screenHeight - arrowOffset, 0);
    g.setColor(16777215);
    if (!this.hero.altMode)
      g.drawString("原地复活", GameShop.screenWidth >> 1, GameShop.screenHeight - 80, 17); 
    g.drawString("重返战场", GameShop.screenWidth >> 1, GameShop.screenHeight - 55, 17);
    g.drawString("返回菜单", GameShop.screenWidth >> 1, GameShop.screenHeight - 30, 17);
    
    g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.setColor(16777215);
    if (GameShop.canPlay) {
      g.drawString("确认", 20, GameShop.screenHeight - 25, 17);
    } else {
      g.drawString("确认", GameShop.screenWidth - 20, GameShop.screenHeight - 25, 17);
    }  }


  /**
   * Moves the game-over cursor, wrapping over three rows or over two in hero.altMode, and acts on
   * confirm.
   */
  private void handleMenuKey(int key) { if (key == Canvas.KEY_NUM2 || key == 1) {
      this.menuIndex--;
      if (!this.hero.altMode) {
        if (this.menuIndex < 0) this.menuIndex = 2; 
      } else if (this.menuIndex < 0) {
        this.menuIndex = 1;
      }  return;
    } 
    if (key == Canvas.KEY_NUM8 || key == 6) {
      this.menuIndex++;
      if (!this.hero.altMode) {
        if (this.menuIndex > 2) this.menuIndex = 0; 
      } else if (this.menuIndex > 1) {
        this.menuIndex = 0;
      }  return;
    } 
    if (key == Canvas.KEY_NUM5 || key == 8 || key == -6)
    {
      if (!this.hero.altMode) {
        
        // Revive in place goes through shop page 3. Retry reloads the game state with heroHealth
        // back at 20 and the saved weapon grid.
        if (this.menuIndex == 0) { this.sceneState = 50;
          this.menuPage = 3; }
        else if (this.menuIndex == 1) { GameShop.heroHealth = 20;
          GameShop.weaponTable = GameShop.loadGame();
          beginLoading((byte)16, (byte)5); }
        else { beginLoading((byte)5, (byte)6); }
      
      } else if (this.menuIndex == 0) {
        // In hero.altMode, row 0 is the retry and row 1 reloads the front menu.
        GameShop.heroHealth = 20;
        GameShop.weaponTable = GameShop.loadGame();
        beginLoading((byte)16, (byte)5);
      } else if (this.menuIndex == 1) {
        
        beginLoading((byte)5, (byte)6);
      } 
    } }
  
  /**
   * Pause menu: five rows 20 px apart starting at y 111, with the arrow at 113 + 20 * menuCursor
   * so it lines up with the selected row.
   */
  private void drawMainMenu(Graphics g) { g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    
    byte menuTop = 100;
    
    g.drawImage(this.gameImages[22], (GameShop.screenWidth >> 1) - 60, menuTop + 13 + this.menuCursor * 20, 0);
    g.setColor(16777215);
    g.drawString("游戏商城", GameShop.screenWidth >> 1, menuTop + 11, 17);
    g.drawString("重返战场", GameShop.screenWidth >> 1, menuTop + 31, 17);
    g.drawString("游戏选项", GameShop.screenWidth >> 1, menuTop + 51, 17);
    
    g.drawString("游戏帮助", GameShop.screenWidth >> 1, menuTop + 71, 17);
    
    g.drawString("返回菜单", GameShop.screenWidth >> 1, menuTop + 91, 17);
    
    MenuScreen.drawSoftKeys(g, this.gameImages[23], (byte)0); }

  
  /**
   * Moves the camera toward a target each frame, unless a script holds or locks it or the hero is
   * leaving. The target is the hero, the aim point while the scope is active, or the script's
   * focus NPC. The step is the hero's hit width or height, or 8 when that is zero, and is cut to
   * the remaining distance when the target is closer than one step.
   */
  private void followHero() { if (!this.scriptLayer.cameraHeld && !this.scriptLayer.cameraLocked && !this.hero.exiting) {
      
      // One frame is skipped after the camera has been blocked.
      if (this.skipMove == 1) { this.skipMove = 0; return; }
      
      if (!this.hero.altMode) {
        
        byte defaultStep = 8;
        int targetX = this.hero.getX(0) - TileMap.getViewX();
        int targetY = this.hero.getY(0) - TileMap.getViewY();
        
        if (this.aimMode && this.resetTimer == 0) {
          targetX = this.aimX - TileMap.getViewX();
          targetY = this.aimY - TileMap.getViewY();
        } 
        
        if (this.scriptLayer.focusIndex != -1) {
          // A focus NPC whose slot has been freed clears the focus, and this frame makes no move.
          if (this.npcLayer.isFree(this.scriptLayer.focusIndex)) {
            this.scriptLayer.focusIndex = -1;
            return;
          } 
          
          targetX = this.npcLayer.getX(this.scriptLayer.focusIndex) - TileMap.getViewX();
          targetY = this.npcLayer.getY(this.scriptLayer.focusIndex) - TileMap.getViewY();
        } 

        
        int stepX = (GameShop.abs(this.hero.getHitWidth(0)) == 0) ? defaultStep : GameShop.abs(this.hero.getHitWidth(0));
        int stepY = (GameShop.abs(this.hero.getHitHeight(0)) == 0) ? defaultStep : GameShop.abs(this.hero.getHitHeight(0));
        
        switch (this.hero.facing) { case 0:
            this.centerY = GameShop.screenHeight - 60;
            break;
          case 1:
            this.centerY = 60;
            break;
          case 2:
            this.centerX = GameShop.screenWidth - 30;
            break;
          case 3:
            this.centerX = 30;
            break; }




        
        this.centerX = GameShop.screenWidth >> 1;
        this.centerY = GameShop.screenHeight >> 1;
        
        // Example: target x 130, centre 120, step 8. The distance of 10 moves the camera 8; on the
        // next frame the distance of 2 moves it 2; then the distance of 0 stops it. stepX keeps
        // the sign for clampCamera.
        if (targetX < this.centerX && GameShop.abs(targetX - this.centerX) > stepX) {
          TileMap.setSpeedX(-stepX);
          stepX = -stepX;
        
        }
        else if (targetX < this.centerX && GameShop.abs(targetX - this.centerX) < stepX) {
          TileMap.setSpeedX(-GameShop.abs(targetX - this.centerX));
          stepX = -GameShop.abs(targetX - this.centerX);
        }
        else if (targetX > this.centerX && GameShop.abs(targetX - this.centerX) > stepX) {
          TileMap.setSpeedX(stepX);
        }
        else if (targetX > this.centerX && GameShop.abs(targetX - this.centerX) < stepX) {
          TileMap.setSpeedX(GameShop.abs(targetX - this.centerX));
          stepX = GameShop.abs(targetX - this.centerX);
        }
        else if (targetX == this.centerX) {
          TileMap.setSpeedX(0);
          stepX = 0;
        } 

        
        // The vertical axis follows the same rules as the horizontal one.
        if (targetY < this.centerY && GameShop.abs(targetY - this.centerY) > stepY) {
          TileMap.setSpeedY(-stepY);
          stepY = -stepY;
         }
        else if (targetY < this.centerY && GameShop.abs(targetY - this.centerY) < stepY) {
          TileMap.setSpeedY(-GameShop.abs(targetY - this.centerY));
          stepY = -GameShop.abs(targetY - this.centerY);
        }
        else if (targetY > this.centerY && GameShop.abs(targetY - this.centerY) > stepY) {
          TileMap.setSpeedY(stepY);
        }
        else if (targetY > this.centerY && GameShop.abs(targetY - this.centerY) < stepY) {
          TileMap.setSpeedY(GameShop.abs(targetY - this.centerY));
          stepY = GameShop.abs(targetY - this.centerY);
        }
        else if (targetY == this.centerY) {
          TileMap.setSpeedY(0);
          stepY = 0;
        } 
        
        // stepX and stepY now carry the signed scroll direction. Edge clamping applies only while
        // hero.lastHitId is set.
        if (this.hero.lastHitId != -1) {
          clampCamera(stepX, stepY);
        }
      } else {
        
        // With hero.altMode the camera scrolls 4 px a frame to bring hero.relX back to the screen
        // centre while the view is inside the map, and relX moves 4 px the other way with it. The
        // vertical speed follows hero.gravity.
        if (this.hero.relX > GameShop.screenWidth >> 1 && TileMap.getViewX() + GameShop.screenWidth < TileMap.getMapPixelWidth()) {
          TileMap.setSpeedX(4);
          if (this.hero.relX != 0) this.hero.relX -= 4; 
          this.scrollStepX = 4;
        } else if (this.hero.relX < GameShop.screenWidth >> 1 && TileMap.getViewX() > 0) {
          TileMap.setSpeedX(-4);
          if (this.hero.relX != 0) this.hero.relX += 4; 
          this.scrollStepX = -4;
        } else {
          TileMap.setSpeedX(0);
          this.scrollStepX = 0;
        } 
        
        TileMap.setSpeedY(this.hero.gravity);
        this.heroSpeed = this.hero.gravity;
      } 
      
      // The speeds chosen above, possibly zeroed by clampCamera, are applied here in one call.
      TileMap.applySpeed();
    
    } else {
      
      // A blocked frame makes no move and arms the one-frame skip.
      this.skipMove = 1;
    }  }

  /**
   * Zeroes a speed that would carry the view past the NPC layer's bounds, taken as minX to minX +
   * maxX and minY to minY + maxY. Only the side being moved toward is tested, against the view as
   * it stands before this frame's move. With minX 320, maxX 640 and a 240 px screen, rightward
   * scrolling stops once viewX exceeds 720.
   */
  private void clampCamera(int stepX, int stepY) {
    int viewX = TileMap.getViewX();
    int viewY = TileMap.getViewY();
    int viewWidth = GameShop.screenWidth;
    int viewHeight = GameShop.screenHeight;
    
    try {
      if (stepY < 0) {
        if (viewY < this.npcLayer.minY) {
          TileMap.setSpeedY(0);
        }
      } else if (stepY > 0 && viewY + viewHeight > this.npcLayer.minY + this.npcLayer.maxY) {
        TileMap.setSpeedY(0);
      } 
      
      if (stepX < 0) {
        if (viewX < this.npcLayer.minX) {
          TileMap.setSpeedX(0);
        }
      } else if (stepX > 0 && viewX + viewWidth > this.npcLayer.minX + this.npcLayer.maxX) {
        TileMap.setSpeedX(0);
      } 
    } catch (Exception exception) {}
  }



  
  /**
   * One battle frame, drawn back to front. The camera moves first, so everything uses this frame's
   * view. Then come the tiles, the bottom layer, the back layer, the hero and NPC layers,
   * viewport.paint, hero.draw, the lock-on marks, effects and bullets, and the overlays; the
   * script runner ticks after all drawing.
   */
  private void drawPlayField(Graphics g) { followHero();
    
    TileMap.paintView(g);
    this.bottomLayer.paintAll(g);
    
    this.backLayer.paint(g, this.viewport, false);
    // The triggered kind-35 fields of the back layer: a hero tracking one of them keeps it.
    for (int i = 0; i < this.activeTargets.length; i++)
      this.activeTargets[i] = !this.backLayer.isFree(i) && this.backLayer.getKind(i) == 35 && this.backLayer.getShapes(i)[2] == 1 ? i : -1;
    
    this.hero.paint(g, this.viewport, true);
    this.npcLayer.paint(g, this.viewport, true);
    
    this.viewport.paint(g);
    
    this.hero.draw(g);
    
    drawTargets(g);
    
    this.effectLayer.paintAll(g);
    this.bulletLayer.paintAll(g);
    
    drawAimOverlay(g);
    drawIntroCutscene(g);
    drawHud(g);
    
    drawBorderFlash(g);
    
    drawTransitions(g);
    
    this.scriptLayer.runner.tick(); }
  
  public void drawAimOverlay(Graphics g) {
    // After the goal is met, resetTimer counts 50 frames, about 2.5 s, before leaving the scope.
    // When heroHealth is still above 0, the hero is returned to where the scope was entered.
    if (this.resetTimer > 0) {
      this.resetTimer++;
      if (this.resetTimer > 50) {
        this.resetTimer = 0;
        this.aimMode = false;
        if (GameShop.heroHealth > 0) {
          this.hero.pressedDir = 0;
          this.hero.setState(this.hero.stateStand, -100);
          this.hero.setPosition(0, this.savedX, this.savedY);
        } 
      } 
    } 
    // The scope is drawn only while aimMode is on and the exit delay is not running.
    if (this.aimMode && this.resetTimer == 0) {
      // Entry frame: the aim point starts 100 px above the hero, the hero enters the scope state
      // facing 0 with its attack stopped, and the kill count and enemy goal start from zero.
      if (this.aimPhase == 0) {
        
        this.aimX = this.hero.getX(0); this.aimY = this.hero.getY(0) - 100;
        this.hero.facing = 0;
        this.hero.setAnimation(0, 44, 0);
        this.hero.currentState = this.hero.stateScope;
        this.aimPhase = 1;
        this.hero.pressedDir = 0;
        this.hero.attacking = false;
        this.hero.throwPhase = 0;
        this.enemyTotal = 0;
        this.savedX = this.hero.getX(0);
        this.savedY = this.hero.getY(0);
        this.killCount = 0;
      } 
      
      // A held direction key moves the aim 4 px a frame, kept within the visible view.
      byte aimStep = 4;
      switch (this.aimPhase) {
        
        case 2:
          this.aimY -= aimStep;
          if (this.aimY < TileMap.getViewY()) this.aimY = TileMap.getViewY();
          break;
        
        case 3:
          this.aimY += aimStep;
          if (this.aimY > TileMap.getViewY() + GameShop.screenHeight) this.aimY = TileMap.getViewY() + GameShop.screenHeight;
          break;
        
        case 4:
          this.aimX -= aimStep;
          if (this.aimX < TileMap.getViewX()) this.aimX = TileMap.getViewX();
          break;
        
        case 5:
          this.aimX += aimStep;
          if (this.aimX > TileMap.getViewX() + GameShop.screenWidth) this.aimX = TileMap.getViewX() + GameShop.screenWidth;
          break;
        
        // A shot lifts the scope 20 px, returns to the idle phase and releases the hold, all in
        // the same frame.
        case 6:
          this.aimOffsetY = 20;
          this.aimPhase = 1;
          this.aimHeld = false;
          break;
      } 
      if (this.aimPhase == 1) {
        
        // Idle sway: nextInt() % 2 gives -1, 0 or 1 per axis. A sway of (1, -1) moves the aim
        // right and up for 10 frames and back for 10 frames, then stops, and a new sway is drawn.
        // A draw of (0, 0) is simply drawn again on the next frame.
        if (this.aimDriftX == 0 && this.aimDriftY == 0) {
          this.aimDriftX = (byte)(this.random.nextInt() % 2);
          this.aimDriftY = (byte)(this.random.nextInt() % 2);
          this.driftTicks = 0;
        } else {
          
          this.aimX += this.aimDriftX;
          this.aimY += this.aimDriftY;
          this.driftTicks = (byte)(this.driftTicks + 1);
          if (this.driftTicks == 10) {
            this.aimDriftX = (byte)-this.aimDriftX;
            this.aimDriftY = (byte)-this.aimDriftY;
          } else if (this.driftTicks == 20) {
            this.aimDriftY = 0;
            this.aimDriftX = 0;
          } 
        } 
      } else {
        this.aimDriftX = 0;
        this.aimDriftY = 0;
      } 
      if (this.aimOffsetY > 0)
        this.aimOffsetY--; 
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      // The scope image is 122 px square and the 61 px offset centres it on the aim point. Black
      // rectangles then cover the screen around it.
      int scopeX = this.aimX - TileMap.getViewX() - 61;
      int scopeY = this.aimY - TileMap.getViewY() - 61 - this.aimOffsetY;
      g.drawImage(this.gameImages[14], scopeX, scopeY, 0);
      g.setColor(0);
      g.fillRect(0, 0, GameShop.screenWidth, scopeY);
      g.fillRect(0, scopeY, scopeX, 122);
      g.fillRect(scopeX + 122, scopeY, GameShop.screenWidth - scopeX + 122, 122);
      g.fillRect(0, scopeY + 122, GameShop.screenWidth, GameShop.screenHeight - scopeY + 122);
      // The red crosshair is drawn on even frames only, so it blinks.
      if (this.frameCounter % 2 == 0) {
        g.setColor(16711680);
        g.drawLine(this.aimX - TileMap.getViewX() - 2, this.aimY - TileMap.getViewY() - this.aimOffsetY, this.aimX - TileMap.getViewX() + 2, this.aimY - TileMap.getViewY() - this.aimOffsetY);
        g.drawLine(this.aimX - TileMap.getViewX(), this.aimY - TileMap.getViewY() - this.aimOffsetY - 2, this.aimX - TileMap.getViewX(), this.aimY - TileMap.getViewY() - this.aimOffsetY + 2);
      } 

      
      this.aimTimer++;
      // On every 120th scope frame, about 6 s, hero.hit(1) is called and the screen shakes. Three
      // flashes also appear for 10 frames at random points up to 49 px from the centre on each
      // axis.
      if (this.aimTimer % 120 == 0) {
        this.flashPhase = 1;
        this.flashX1 = (GameShop.screenWidth >> 1) + this.random.nextInt() % 50;
        this.flashY1 = (GameShop.screenHeight >> 1) + this.random.nextInt() % 50;
        this.flashX2 = (GameShop.screenWidth >> 1) + this.random.nextInt() % 50;
        this.flashY2 = (GameShop.screenHeight >> 1) + this.random.nextInt() % 50;
        this.flashX3 = (GameShop.screenWidth >> 1) + this.random.nextInt() % 50;
        this.flashY3 = (GameShop.screenHeight >> 1) + this.random.nextInt() % 50;
        this.hero.hit((byte)1);
        triggerShake();
      } 
      if (this.flashPhase != 0) {
        this.flashPhase++;
        if (this.flashPhase > 10) this.flashPhase = 0; 
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        g.drawImage(this.gameImages[16], this.flashX1, this.flashY1, 0);
        g.drawImage(this.gameImages[16], this.flashX2, this.flashY2, 0);
        g.drawImage(this.gameImages[16], this.flashX3, this.flashY3, 0);
      } 
      
      // minimap in the bottom-left corner, one pixel per tile
      int mapTilesX = TileMap.getMapPixelWidth() / 16;
      int mapTilesY = TileMap.getMapPixelHeight() / 16;
      byte minimapX = 0;
      // Minimap in the bottom-left corner. A map 100 tiles by 60 takes a 100x60 area whose lower
      // edge ends one pixel above the bottom of the screen.
      int minimapY = GameShop.screenHeight - mapTilesY - 1;
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(37, 51, 45);
      g.fillRect(minimapX, minimapY, mapTilesX, mapTilesY);
      g.setColor(67, 142, 83);
      g.drawRect(minimapX, minimapY, mapTilesX, mapTilesY);
      g.setColor(255, 0, 0);
      
      byte enemyCount = 0;
      for (int index = 0; index < this.npcLayer.getCapacity(); index++) {
        if (!this.npcLayer.isFree(index)) {
          
          if (this.npcLayer.getKind(index) == 10 || this.npcLayer.getKind(index) == 11 || this.npcLayer.getKind(index) == 12 || this.npcLayer.getKind(index) == 13 || this.npcLayer.getKind(index) == 14 || this.npcLayer.getKind(index) == 19 || this.npcLayer.getKind(index) == 20)
          {
            
            // Enemies of kinds 10..14, 19 and 20 become red dots and are counted.
            g.fillRect(minimapX + this.npcLayer.getX(index) / 16, minimapY + this.npcLayer.getY(index) / 16, 1, 1);
            enemyCount++;
          } 
        } 
      } 
      
      // Here the goal only grows, so it ends up as the most enemies seen alive at once since
      // entering the scope.
      if (enemyCount >= this.enemyTotal) this.enemyTotal = enemyCount; 
      g.setColor(16776960);
      g.drawLine(minimapX + this.aimX / 16 - 2, minimapY + this.aimY / 16, minimapX + this.aimX / 16 + 2, minimapY + this.aimY / 16);
      g.drawLine(minimapX + this.aimX / 16, minimapY + this.aimY / 16 - 2, minimapX + this.aimX / 16, minimapY + this.aimY / 16 + 2);
      g.setColor(16777215);
      g.drawString(this.killCount + " / " + this.enemyTotal, GameShop.screenWidth >> 1, GameShop.screenHeight - 25, 17);
      // hero.regenTicks is held at 0 on every scope frame.
      this.hero.regenTicks = 0;
      // The scope stays open until killCount reaches enemyTotal, unless heroHealth has dropped to 0
      // or below.
      if (GameShop.heroHealth > 0 && this.killCount < this.enemyTotal)
        return; 
      // Goal met or hero down: the exit delay starts.
      this.resetTimer = 1;
      // With heroHealth at or below 0, all scope state is cleared in this same frame and the back
      // layer is activated. There is no 50-frame delay in this case.
      if (GameShop.heroHealth <= 0) {
        
        // heroHealth at or below 0: back-layer slot scopeActor is made live again, the camera
        // jumps to the hero, and the hero moves 16 px down.
        this.backLayer.setFree(this.scopeActor, false);
        setCamera(this.hero.getX(0) / 16, this.hero.getY(0) / 16);
        this.hero.setPosition(0, this.hero.getX(0), this.hero.getY(0) + 16);
        this.aimX = 0; this.aimY = 0; this.aimActive = 0; this.aimHeld = false;
        this.aimOffsetY = 0; this.aimDriftX = 0; this.aimDriftY = 0; this.driftTicks = 0;
        this.flashPhase = 0; this.flashX1 = 0; this.flashY1 = 0; this.flashX2 = 0;
        this.flashY2 = 0; this.flashX3 = 0; this.flashY3 = 0; this.aimTimer = 0;
        this.killCount = 0; this.enemyTotal = 0; this.savedX = 0; this.savedY = 0;
        this.resetTimer = 0; this.scopeActor = 0;
        this.aimMode = false;
        this.aimPhase = 0;
      } 
      return;
    } 
     }
  
  /**
   * Intro cutscene, one step per frame. Step 0 hides the hero and spawns effect 17 80 px to its
   * left and 50 px below. Step 2 starts script demo, and step 3 waits for it to end plus six
   * frames. Step 4 drops three effects of id 1 above effect slot focusIndex. Step 6 shows the hero
   * 50 px to the left facing 3, then holds the dash state for 16 frames and ends the cutscene.
   * This method does not advance steps 1 and 5.
   */
  public void drawIntroCutscene(Graphics g) {
    if (!this.cutscenePlaying)
      return; 
    if (this.cutsceneStep == 0) {
      
      this.hero.setFree(0, true);
      this.effectLayer.spawn(this.hero.getX(0) - 80, this.hero.getY(0) + 50, (short)17, (byte)2, (byte)0, false, "", (byte)0, (byte)0);
      this.cutsceneStep = 1;
    } else if (this.cutsceneStep != 1) {
      if (this.cutsceneStep == 2) {
        
        this.scriptLayer.runner.addScriptByName("demo");
        this.cutsceneStep = 3;
      } else if (this.cutsceneStep == 3) {
        if (!this.scriptLayer.sceneRunning) {
          this.cutsceneTimer++;
          if (this.cutsceneTimer > 5) this.cutsceneStep = 4; 
        } else {
          this.cutsceneTimer = 0;
        } 
      } else if (this.cutsceneStep == 4) {
        
        this.effectLayer.spawn(this.effectLayer.getX(this.focusIndex) - 20, this.effectLayer.getY(this.focusIndex) - 250, (short)1, (byte)2, (byte)0, false, "", (byte)0, (byte)1);
        this.effectLayer.spawn(this.effectLayer.getX(this.focusIndex) + 20, this.effectLayer.getY(this.focusIndex) - 220, (short)1, (byte)2, (byte)0, false, "", (byte)0, (byte)1);
        this.effectLayer.spawn(this.effectLayer.getX(this.focusIndex), this.effectLayer.getY(this.focusIndex) - 280, (short)1, (byte)2, (byte)0, false, "", (byte)0, (byte)1);
        this.cutsceneStep = 5;
        this.cutsceneTimer = 0;
      }
      else if (this.cutsceneStep == 6) {
        if (!this.hero.isFree(0)) {
          
          this.hero.setState(this.hero.stateDash, 0);
          this.cutsceneTimer++;
          if (this.cutsceneTimer > 15) this.cutscenePlaying = false; 
        } else {
          this.hero.setFree(0, false);
          this.hero.setPosition(0, this.hero.getX(0) - 50, this.hero.getY(0));
          this.hero.facing = 3;
        } 
      } 
    } 
  }

  /**
   * Draws the item-box scene: the same world as drawPlayField, with the camera still following.
   * The scope, cutscene, border, letterbox and script tick are left out, and the HUD and
   * drawFireMenu go on top.
   */
  public void drawMoreGames(Graphics g) {
    followHero();
    TileMap.paintView(g);
    this.bottomLayer.paintAll(g);
    this.backLayer.paint(g, this.viewport, false);
    this.hero.paint(g, this.viewport, true);
    this.npcLayer.paint(g, this.viewport, true);
    this.viewport.paint(g);
    this.hero.draw(g);
    drawTargets(g);
    this.effectLayer.paintAll(g);
    this.bulletLayer.paintAll(g);
    drawHud(g);
    drawFireMenu(g);
    // the box frame grows over the first frames
    if (this.sliceIndex < 3) {
      this.sliceIndex++;
    }
  }

  /**
   * Leaves the item box. When no stock row is both owned and non-empty and a target is selected,
   * shape flag 2 of that back-layer slot is set. drawPlayField then lists the slot in
   * activeTargets if it is of kind 35. Play resumes with the box's animation and selection reset.
   */
  public void closeItemBox() {
    if (this.ownedItems != null) {
      boolean allEmpty = true;
      for (int i = 0; i < this.ownedItems.length; i++) {
        if (this.ownedItems[i][0] == 1 && this.ownedItems[i][1] > 0) {
          allEmpty = false;
          break;
        } 
      } 
      if (allEmpty && this.targetIndex != -1) {
        this.backLayer.getShapes(this.targetIndex)[2] = 1;
      }
    } 
    this.sceneState = 16;
    this.loadStage = 0;
    this.sliceIndex = 0;
    this.menuSelection = 0;
    this.menuDirection = 0;
    this.subMenuLevel = 0;
  }

  
  /**
   * Item box: six boxes around the centre, five weapon stocks plus a close box at index 5. Each
   * box's clip grows from sliceRects row 0 to row 3; the icons, counts and selection markers
   * appear only once it reaches 3.
   */
  public void drawFireMenu(Graphics g) {
    int midX = GameShop.screenWidth >> 1;
    int midY = GameShop.screenHeight >> 1;
    byte[][] boxOffsets = { { 0, -50 }, { -55, -25 }, { 55, -25 }, { -55, 0 }, { 55, 0 }, { 0, 25 } };

    
    for (byte b = 0; b < boxOffsets.length; b++) {
      // A slot that is not owned is not drawn and its count is cleared. If the cursor is on it,
      // the cursor jumps one place in the last direction. Moving forward, this can pass several
      // empty slots in one frame, because later indices are checked in the same loop.
      if (b < this.ownedItems.length && this.ownedItems[b][0] == 0) {
        
        // empty slots are skipped in the current browsing direction
        this.ownedItems[b][1] = 0;
        if (this.menuSelection == b && this.menuDirection == 0) {
          this.menuSelection = (byte)(this.menuSelection + 1);
          if (this.menuSelection > 5) this.menuSelection = 0; 
          continue;
        } 
        if (this.menuSelection == b && this.menuDirection == 1) {
          this.menuSelection = (byte)(this.menuSelection - 1);
          if (this.menuSelection < 0) this.menuSelection = 5; 
        } 
        continue;
      } 
      g.setClip(midX - (this.sliceRects[this.sliceIndex][2] >> 1) + boxOffsets[b][0], midY - (this.sliceRects[this.sliceIndex][3] >> 1) + boxOffsets[b][1], this.sliceRects[this.sliceIndex][2], this.sliceRects[this.sliceIndex][3]);
      g.drawImage(this.gameImages[26], midX - (this.sliceRects[this.sliceIndex][2] >> 1) - this.sliceRects[this.sliceIndex][0] + boxOffsets[b][0], midY - (this.sliceRects[this.sliceIndex][3] >> 1) - this.sliceRects[this.sliceIndex][1] + boxOffsets[b][1], 0);

      
      if (this.sliceIndex == 3 && b != boxOffsets.length - 1) {
        int pieceX = midX - (this.sliceRects[this.sliceIndex][2] >> 1) + boxOffsets[b][0] + 4;
        int pieceY = midY - (this.sliceRects[this.sliceIndex][3] >> 1) + boxOffsets[b][1] + 8;
        g.setClip(pieceX, pieceY, 38, 10);
        // The weapon icon is band b of the 10 px strip, drawn next to the stock count.
        g.drawImage(this.gameImages[10], pieceX, pieceY - b * 10, 0);
        GameShop.drawNumberImages(g, this.gameImages[8], this.ownedItems[b][1], pieceX + 25, pieceY + 5, 3, 5, 3, false);
      }

      
      else if (this.sliceIndex == 3 && b == boxOffsets.length - 1) {
        // The close box shows the two pieces from sliceRects rows 6 and 7, side by side.
        int pieceX = midX - (this.sliceRects[this.sliceIndex][2] >> 1) + boxOffsets[b][0] + 16;
        int pieceY = midY - (this.sliceRects[this.sliceIndex][3] >> 1) + boxOffsets[b][1] + 6;
        
        g.setClip(pieceX + this.sliceRects[7][2], pieceY, this.sliceRects[6][2], this.sliceRects[6][3]);
        g.drawImage(this.gameImages[26], pieceX + this.sliceRects[7][2] - this.sliceRects[6][0], pieceY - this.sliceRects[6][1], 0);
        
        g.setClip(pieceX, pieceY, this.sliceRects[7][2], this.sliceRects[7][3]);
        g.drawImage(this.gameImages[26], pieceX - this.sliceRects[7][0], pieceY - this.sliceRects[7][1], 0);
      } 
      
      // Selection markers sit left and right of the box and move one pixel outward on odd frames.
      if (this.sliceIndex == 3 && this.menuSelection == b) {
        int pieceX = midX - (this.sliceRects[this.sliceIndex][2] >> 1) + boxOffsets[b][0];
        int pieceY = midY - (this.sliceRects[this.sliceIndex][3] >> 1) + boxOffsets[b][1] + 1;
        
        g.setClip(pieceX - this.sliceRects[4][2] - this.frameCounter % 2, pieceY, this.sliceRects[4][2], this.sliceRects[4][3]);
        g.drawImage(this.gameImages[26], pieceX - this.sliceRects[4][2] - this.frameCounter % 2 - this.sliceRects[4][0], pieceY - this.sliceRects[4][1], 0);
        
        g.setClip(pieceX + this.sliceRects[this.sliceIndex][2] + this.frameCounter % 2, pieceY, this.sliceRects[5][2], this.sliceRects[5][3]);
        g.drawImage(this.gameImages[26], pieceX + this.sliceRects[this.sliceIndex][2] + this.frameCounter % 2 - this.sliceRects[5][0], pieceY - this.sliceRects[5][1], 0);
      } 
    } 
  }

  /**
   * Slot swap view: two rows for hero slots 0 and 1, each showing the equipped weapon's icon and
   * loaded count. A third close row is added when subMenuLevel is 1, and the selection markers
   * appear only at that level.
   */
  public void drawSwapMenu(Graphics g) {
    int midX = GameShop.screenWidth >> 1;
    int midY = GameShop.screenHeight >> 1;
    byte[] rowOffsets = { -25, 0, 25 };
    for (byte b = 0; b < rowOffsets.length; b++) {
      if (b <= 1 || this.subMenuLevel == 1) {
        g.setClip(midX - (this.sliceRects[this.sliceIndex][2] >> 1), midY - (this.sliceRects[this.sliceIndex][3] >> 1) + rowOffsets[b], this.sliceRects[this.sliceIndex][2], this.sliceRects[this.sliceIndex][3]);
        g.drawImage(this.gameImages[27], midX - (this.sliceRects[this.sliceIndex][2] >> 1) - this.sliceRects[this.sliceIndex][0], midY - (this.sliceRects[this.sliceIndex][3] >> 1) - this.sliceRects[this.sliceIndex][1] + rowOffsets[b], 0);
        // Only rows 0 and 1 show a weapon, and only when that hero slot holds one (slotIds is not
        // -1). The strip band is chosen by the weapon id.
        if (this.sliceIndex == 3 && b != rowOffsets.length - 1 && this.hero.slotIds[b] != -1) {
          int pieceX = midX - (this.sliceRects[this.sliceIndex][2] >> 1) + 4;
          int pieceY = midY - (this.sliceRects[this.sliceIndex][3] >> 1) + rowOffsets[b] + 8;
          g.setClip(pieceX, pieceY, 38, 10);
          g.drawImage(this.gameImages[10], pieceX, pieceY - this.hero.slotIds[b] * 10, 0);
          GameShop.drawNumberImages(g, this.gameImages[8], GameShop.weaponTable[this.hero.slotIds[b]][1], pieceX + 25, pieceY + 5, 3, 5, 3, false);
        } 
        if (this.sliceIndex == 3 && this.subMenuSelection == b && this.subMenuLevel == 1) {
          int pieceX = midX - (this.sliceRects[this.sliceIndex][2] >> 1);
          int pieceY = midY - (this.sliceRects[this.sliceIndex][3] >> 1) + rowOffsets[b] + 1;
          g.setClip(pieceX - this.sliceRects[4][2] - this.frameCounter % 2, pieceY, this.sliceRects[4][2], this.sliceRects[4][3]);
          g.drawImage(this.gameImages[27], pieceX - this.sliceRects[4][2] - this.frameCounter % 2 - this.sliceRects[4][0], pieceY - this.sliceRects[4][1], 0);
          g.setClip(pieceX + this.sliceRects[this.sliceIndex][2] + this.frameCounter % 2, pieceY, this.sliceRects[5][2], this.sliceRects[5][3]);
          g.drawImage(this.gameImages[27], pieceX + this.sliceRects[this.sliceIndex][2] + this.frameCounter % 2 - this.sliceRects[5][0], pieceY - this.sliceRects[5][1], 0);
        } 
        if (this.sliceIndex == 3 && b == rowOffsets.length - 1 && this.subMenuLevel == 1) {
          int pieceX = midX - (this.sliceRects[this.sliceIndex][2] >> 1) + 16;
          int pieceY = midY - (this.sliceRects[this.sliceIndex][3] >> 1) + rowOffsets[b] + 6;
          g.setClip(pieceX + this.sliceRects[7][2], pieceY, this.sliceRects[6][2], this.sliceRects[6][3]);
          g.drawImage(this.gameImages[26], pieceX + this.sliceRects[7][2] - this.sliceRects[6][0], pieceY - this.sliceRects[6][1], 0);
          g.setClip(pieceX, pieceY, this.sliceRects[7][2], this.sliceRects[7][3]);
          g.drawImage(this.gameImages[26], pieceX - this.sliceRects[7][0], pieceY - this.sliceRects[7][1], 0);
        } 
      } 
    } 
  }

  /**
   * Opens the item box (scene 101) unless the hero is leaving, and calls hero.haltForMenu.
   */
  public void openItemBox() {
    if (this.hero.exiting) {
      return;
    }
    this.sceneState = 101;
    this.hero.haltForMenu();
  }

  /**
   * Puts weapon `weapon` into hero slot `slot`. The weapon it replaces hands its loaded ammo
   * back to the stock and has its grid row zeroed. The new weapon is then loaded through takeAmmo.
   */
  public void swapWeapon(byte slot, byte weapon) {
    if (this.hero.slotIds[slot] != -1) {
      // ammo left in the replaced weapon goes back to the stock
      if (GameShop.weaponTable[this.hero.slotIds[slot]][1] > 0) {
        this.ownedItems[this.hero.slotIds[slot]][0] = 1;
        this.ownedItems[this.hero.slotIds[slot]][1] = GameShop.weaponTable[this.hero.slotIds[slot]][1] + this.ownedItems[this.hero.slotIds[slot]][1];
      } 
      GameShop.weaponTable[this.hero.slotIds[slot]][2] = 0;
      GameShop.weaponTable[this.hero.slotIds[slot]][1] = 0;
      GameShop.weaponTable[this.hero.slotIds[slot]][0] = 0;
      // When the HUD was showing the weapon being removed, it moves to the new weapon. Without
      // this, currentWeapon would point at a zeroed row.
      if (GameShop.currentWeapon == this.hero.slotIds[slot]) {
        GameShop.currentWeapon = weapon;
      }
    } 
    // The equip flag is set before takeAmmo, so for weapons 0..3 takeAmmo takes its equipped
    // branch and tops the new weapon up from stock.
    this.hero.slotIds[slot] = weapon;
    // Column 0 of a weaponTable row is copied from weaponStats column 1. drawHud uses it as the
    // width of the bar under the ammo count.
    GameShop.weaponTable[weapon][0] = this.hero.weaponStats[weapon][1];
    GameShop.weaponTable[weapon][2] = 1;
    takeAmmo(weapon);
  }

  /**
   * Tops the loaded count of weapon n up to its capacity, weaponStats[n][2], taking the difference
   * from the stock in ownedItems[n][1]. For example, with capacity 30, 10 loaded and 50 in stock,
   * the result is 30 loaded and 20 in stock. With only 15 in stock it is 25 loaded, and the stock
   * row is cleared to not owned.
   */
  public void takeAmmo(byte weapon) {
    // Weapon 4 is marked equipped and topped up in this branch whatever its state, and it is given
    // no hero slot.
    if (weapon == 4) {
      GameShop.weaponTable[weapon][2] = 1;
      GameShop.weaponTable[weapon][0] = this.hero.weaponStats[weapon][1];
      if (GameShop.weaponTable[weapon][1] < this.hero.weaponStats[weapon][2]) {
        if (this.ownedItems[weapon][1] >= this.hero.weaponStats[weapon][2] - GameShop.weaponTable[weapon][1]) {
          this.ownedItems[weapon][1] -= this.hero.weaponStats[weapon][2] - GameShop.weaponTable[weapon][1];
          GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2];
        } else {
          GameShop.weaponTable[weapon][1] += this.ownedItems[weapon][1];
          this.ownedItems[weapon][0] = 0;
          this.ownedItems[weapon][1] = 0;
        } 
      } 
    } else if (GameShop.weaponTable[weapon][2] == 1) {
      if (GameShop.weaponTable[weapon][1] < this.hero.weaponStats[weapon][2]) {
        if (this.ownedItems[weapon][1] >= this.hero.weaponStats[weapon][2] - GameShop.weaponTable[weapon][1]) {
          this.ownedItems[weapon][1] -= this.hero.weaponStats[weapon][2] - GameShop.weaponTable[weapon][1];
          GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2];
        } else {
          GameShop.weaponTable[weapon][1] += this.ownedItems[weapon][1];
          this.ownedItems[weapon][0] = 0;
          this.ownedItems[weapon][1] = 0;
        } 
      } 
    } else {
      // A weapon that is not yet equipped takes hero slot n, is loaded up to its capacity, and is
      // marked equipped. The deficit is charged to the stock in one step; a stock short of it
      // loads only what it holds.
      this.hero.slotIds[weapon] = weapon;
      GameShop.weaponTable[weapon][0] = this.hero.weaponStats[weapon][1];
      // Example: capacity 30, 0 loaded, 10 in stock. The stock becomes 10 - 30 = -20 and the
      // loaded count 30 + min(-20, 0) = 10; the negative stock is then cleared below.
      this.ownedItems[weapon][1] -= this.hero.weaponStats[weapon][2] - GameShop.weaponTable[weapon][1];
      GameShop.weaponTable[weapon][1] = this.hero.weaponStats[weapon][2] + Math.min(this.ownedItems[weapon][1], 0);
      GameShop.weaponTable[weapon][2] = 1;
    } 
    // A stock at or below zero is marked not owned, which hides the slot in the item box.
    if (this.ownedItems[weapon][1] <= 0) {
      this.ownedItems[weapon][0] = 0;
      this.ownedItems[weapon][1] = 0;
    } 
  }

  /**
   * Red border, 3 px wide, pulsing while heroHealth is below 5 or hero.lastHitId is set. It shows
   * only outside scripted scenes and boss intros, and only with effects on. Phases 1..12 run from
   * white to dark red and back over 12 frames, and phase 13 restarts the count.
   */
  private void drawBorderFlash(Graphics g) {
    if (!this.scriptLayer.sceneRunning && !this.bossIntro && GameShop.effectsEnabled) {
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      // Shown while heroHealth is below 5 or the hero has a recorded hit.
      if (GameShop.heroHealth < 5 || this.hero.lastHitId != -1) {
        switch (this.borderPhase) {
          case 0:
          case 12:
            g.setColor(255, 255, 255);
            break;
          case 1:
          case 11:
            g.setColor(250, 228, 228);
            break;
          case 2:
          case 10:
            g.setColor(250, 173, 173);
            break;
          case 3:
          case 9:
            g.setColor(250, 103, 103);
            break;
          case 4:
          case 8:
            g.setColor(253, 37, 37);
            break;
          case 5:
          case 7:
            g.setColor(179, 10, 26);
            break;
          case 6:
            g.setColor(112, 2, 2);
            break;
          case 13:
            this.borderPhase = 0;
            break;
        } 
        g.fillRect(0, 0, GameShop.screenWidth, 3);
        g.fillRect(0, 0, 3, GameShop.screenHeight);
        g.fillRect(0, GameShop.screenHeight - 3, GameShop.screenWidth, 3);
        g.fillRect(GameShop.screenWidth - 3, 0, 3, GameShop.screenHeight);
        this.borderPhase++;
      } 
    } 
  }

  /**
   * heroHealth is drawn as a bar 2 px per point, so 20 gives 40 px. Stamina is 3 px per point. The
   * weapon icon comes from the 10 px strip in gameImages[10] at row currentWeapon.
   */
  private void drawHud(Graphics g) {
    // With effects off, no part of the HUD is drawn.
    if (!GameShop.effectsEnabled) {
      return;
    }
    int hudX = 0;
    int hudY = 5;
    g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    // hudOnLeft chooses the bottom corner for the panel image.
    if (GameShop.hudOnLeft) {
      g.drawImage(this.shopBackground, 0, GameShop.screenHeight - this.shopBackground.getHeight(), 0);
    } else {
      g.drawImage(this.shopBackground, GameShop.screenWidth - this.shopBackground.getWidth(), GameShop.screenHeight - this.shopBackground.getHeight(), 0);
    } 
    if (invincible) {
      g.setColor(16776960);
      g.drawString("无敌", GameShop.screenWidth >> 1, 10, 17);
    } 
    g.drawImage(this.gameImages[6], hudX, hudY, 0);
    g.drawImage(this.gameImages[12], hudX + GameShop.screenWidth - this.gameImages[12].getWidth(), hudY, 0);
    g.setClip(hudX + GameShop.screenWidth - this.gameImages[12].getWidth() + 10, hudY + 12, 38, 10);
    // The strip is shifted up 10 px per weapon index inside a 38x10 clip, so weapon 2 shows the
    // band from y 20 to y 30.
    g.drawImage(this.gameImages[10], hudX + GameShop.screenWidth - this.gameImages[12].getWidth() + 10, hudY + 12 - GameShop.currentWeapon * 10, 0);
    g.setClip(hudX + 38, hudY + 13, GameShop.heroHealth * 2, 13);
    g.drawImage(this.gameImages[7], hudX + 38, hudY + 13, 0);
    // hero.dashCooldown is drawn at 3 px per point.
    g.setClip(hudX + 36, hudY + 27, this.hero.dashCooldown * 3, 4);
    g.drawImage(this.gameImages[11], hudX + 36, hudY + 27, 0);
    // The number shown is the loaded count of the current weapon; its stock stays in ownedItems.
    GameShop.drawNumberImages(g, this.gameImages[8], GameShop.weaponTable[GameShop.currentWeapon][1], hudX + 39, hudY + 19, 3, 5, 3, false);
    g.setClip(hudX + 53, hudY + 20, GameShop.weaponTable[GameShop.currentWeapon][0], 3);
    g.drawImage(this.gameImages[9], hudX + 53, hudY + 20, 0);
  }

  /**
   * Draws lock-on marks. A row of targets is {world x, world y, animation frame, visible flag,
   * unused here}. A row is skipped when x or y is 0 or the flag is not 1.
   */
  private void drawTargets(Graphics g) {
    if (this.hero.lockedOn) {
      return;
    }
    for (int i = 0; i < this.targets.length; i++) {
      if (this.targets[i][0] != 0 && this.targets[i][1] != 0 && this.targets[i][3] == 1) {
        int screenX = this.targets[i][0] - TileMap.getViewX();
        int screenY = this.targets[i][1] - TileMap.getViewY();
        // Each mark is a 19x19 cell centred on its target. The sheet is drawn 28 px above the
        // centre, so the clip shows its second row of 19 px frames, at column targets[i][2].
        g.setClip(screenX - 9, screenY - 9, 19, 19);
        if (GameShop.effectsEnabled) {
          g.drawImage(this.gameImages[2], screenX - 9 - this.targets[i][2] * 19, screenY - 28, 0);
          if (this.frameCounter % 2 == 0) {
            // The frame advances on even frames and cycles through 0..3.
            this.targets[i][2] = (byte)((this.targets[i][2] + 1) % 4);
          }
        } else {
          g.setColor(16711680);
          g.drawArc(screenX - 9, screenY - 9, 19, 19, 0, 360);
        } 
      } 
    } 
  }

  /**
   * Battle keys for each sceneState. Number keys and game actions share the codes returned by
   * toGameAction.
   */
  public void handleBattleKey(int key) {
    switch (this.sceneState) {
      // Scene 7: confirm toggles GameShop.midiEnabled, and back returns to the pause menu.
      case 7:
        if (key == -6 || key == 8 || key == Canvas.KEY_NUM5) {
          GameShop.midiEnabled = !GameShop.midiEnabled;
        } else if (key == -7) {
          this.sceneState = 11;
        } 
        break;
      // Scene 9 pages MenuScreen's text with the same wrap rules as the shop text, and leaving it
      // resets MenuScreen's paging fields.
      case 9:
        if (key == Canvas.KEY_NUM2 || key == 1) {
          if (MenuScreen.pageOffset > 0) {
            MenuScreen.pageOffset -= MenuScreen.pageSize;
            MenuScreen.pageNumber--;
            if (MenuScreen.pageOffset < 0) {
              MenuScreen.pageOffset = 0;
              MenuScreen.pageNumber = 0;
            } 
          } else if (MenuScreen.pageOffset == 0) {
            MenuScreen.pageOffset = (byte)(MenuScreen.totalPages / MenuScreen.pageSize * MenuScreen.pageSize);
            MenuScreen.pageNumber = MenuScreen.pageCount;
            if (MenuScreen.totalPages % MenuScreen.pageSize == 0) {
              MenuScreen.pageOffset -= MenuScreen.pageSize;
            }
          } 
        } else if (key == Canvas.KEY_NUM8 || key == 6) {
          if (MenuScreen.pageOffset + MenuScreen.pageSize < MenuScreen.totalPages) {
            MenuScreen.pageOffset += MenuScreen.pageSize;
            MenuScreen.pageNumber++;
          } else {
            MenuScreen.pageOffset = 0;
            MenuScreen.pageNumber = 1;
          } 
        } else if (key == -7 || key == -6) {
          this.sceneState = 11;
          MenuScreen.totalPages = 0;
          MenuScreen.pageSize = 0;
          MenuScreen.pageNumber = 1;
          MenuScreen.pageOffset = 0;
        } 
        break;
      case 11:
        // Pause menu: the cursor stops at 0 and 4. Confirm opens the shop at page 0, resumes play,
        // opens scene 7 or scene 9, or reloads the front menu; back resumes play.
        if (key == Canvas.KEY_NUM2 || key == 1) {
          this.menuCursor--;
          if (this.menuCursor < 0) this.menuCursor = 0; 
        } else if (key == Canvas.KEY_NUM8 || key == 6) {
          this.menuCursor++;
          if (this.menuCursor > 4) this.menuCursor = 4; 
        } else if (key == Canvas.KEY_NUM5 || key == 8 || key == -6) {
          if (this.menuCursor == 0) {
            this.sceneState = 50;
            this.menuPage = 0;
            this.cursorRow = 0;
          } else if (this.menuCursor == 1) {
            this.sceneState = 16;
          } else if (this.menuCursor == 2) {
            this.sceneState = 7;
          } else if (this.menuCursor == 3) {
            this.sceneState = 9;
          } else if (this.menuCursor == 4) {
            beginLoading((byte)5, (byte)8);
          } 
        } else if (key == -7) {
          this.sceneState = 16;
        } 
        break;
      case 16:
        // Play keys act only while no scripted scene, boss intro or cutscene is running.
        if (!this.scriptLayer.sceneRunning && !this.bossIntro && !this.cutscenePlaying) {
          // In the scope, the direction keys set the move phase, and '5' or FIRE fires and holds.
          if (this.aimMode) {
            if (key == Canvas.KEY_NUM2 || key == 1) {
              this.aimPhase = 2;
            } else if (key == Canvas.KEY_NUM8 || key == 6) {
              this.aimPhase = 3;
            } else if (key == Canvas.KEY_NUM4 || key == 2) {
              this.aimPhase = 4;
            } else if (key == Canvas.KEY_NUM6 || key == 5) {
              this.aimPhase = 5;
            } else if (key == 8 || key == Canvas.KEY_NUM5) {
              this.aimPhase = 6;
              this.aimHeld = true;
            } 
          } else {
            // With a target selected, '5' or FIRE opens the item box instead of reaching the hero.
            if ((this.targetIndex != -1 && key == Canvas.KEY_NUM5) || (this.targetIndex != -1 && key == 8)) {
              openItemBox();
              return;
            } 
            this.hero.keyPressed(key);
          } 
          // -6 stops the hero and opens the pause menu, and -7 opens the shop. Both are checked
          // after the key has already reached the hero or the scope.
          if (key == -6) {
            this.hero.pressedDir = 0;
            this.hero.setState(this.hero.stateStand, 0);
            this.sceneState = 11;
            break;
          } 
          if (-7 == key) {
            this.sceneState = 50;
            this.menuPage = 0;
            this.cursorRow = 0;
          } 
          break;
        } 
        // while a dialog is shown, keys scroll its text
        if (this.textReady) {
          // During a scene, any key scrolls an open dialog by two lines, one 50 px box; once past
          // its last line, the dialog starts closing.
          this.scrollLine += 2;
          if (this.scrollLine >= this.textLines) {
            this.messageSkip = true;
          }
        } 
        return;
      case 17:
        handleMenuKey(key);
        break;
      case 50:
        handleShopKey(key);
        break;
      case 101:
        // Item box: up or left moves back and down or right moves forward, wrapping over 0..5 and
        // recording the direction for drawFireMenu's skip. Confirm takes ammo for slots 0..4 and
        // closes the box on slot 5.
        if (key == Canvas.KEY_NUM2 || key == 1 || key == Canvas.KEY_NUM4 || key == 2) {
          if (this.subMenuLevel == 0) {
            this.menuSelection--;
            this.menuDirection = 1;
            if (this.menuSelection < 0) this.menuSelection = 5; 
          } else if (this.subMenuLevel == 1) {
            this.subMenuSelection--;
            if (this.subMenuSelection < 0) this.subMenuSelection = 2; 
          } 
        } else if (key == Canvas.KEY_NUM8 || key == 6 || key == Canvas.KEY_NUM6 || key == 5) {
          if (this.subMenuLevel == 0) {
            this.menuSelection++;
            this.menuDirection = 0;
            if (this.menuSelection > 5) this.menuSelection = 0; 
          } else if (this.subMenuLevel == 1) {
            this.subMenuSelection++;
            if (this.subMenuSelection > 2) this.subMenuSelection = 0; 
          } 
        } else if (key == -6 || key == 8 || key == Canvas.KEY_NUM5) {
          if (this.subMenuLevel == 0) {
            switch (this.menuSelection) {
              case 0:
                takeAmmo((byte)0);
                break;
              case 1:
                takeAmmo((byte)1);
                break;
              case 2:
                takeAmmo((byte)2);
                break;
              case 3:
                takeAmmo((byte)3);
                break;
              case 4:
                takeAmmo((byte)4);
                break;
              case 5:
                closeItemBox();
                break;
            } 
          } else if (this.subMenuLevel == 1) {
            switch (this.subMenuSelection) {
              case 0:
                swapWeapon((byte)0, this.menuSelection);
                break;
              case 1:
                swapWeapon((byte)1, this.menuSelection);
                break;
            } 
            // After any confirm at the swap level, including one on the close row, the box returns
            // to level 0.
            this.subMenuLevel = 0;
          } 
        } else if (key == -7) {
          closeItemBox();
        } 
        break;
    } 
  }

  /**
   * Releases matter only in the play scene outside scripted scenes. In the scope a direction
   * release returns to the idle phase and a fire release drops the hold; otherwise the hero gets
   * the release.
   */
  public void handleKeyRelease(int key) {
    switch (this.sceneState) {
      case 16:
        if (!this.scriptLayer.sceneRunning && !this.bossIntro && !this.cutscenePlaying) {
          if (this.aimMode) {
            if (key == Canvas.KEY_NUM2 || key == 1) {
              this.aimPhase = 1;
            } else if (key == Canvas.KEY_NUM8 || key == 6) {
              this.aimPhase = 1;
            } else if (key == Canvas.KEY_NUM4 || key == 2) {
              this.aimPhase = 1;
            } else if (key == Canvas.KEY_NUM6 || key == 5) {
              this.aimPhase = 1;
            } else if (key == 8 || key == Canvas.KEY_NUM5) {
              this.aimHeld = false;
            } 
            break;
          } 
          this.hero.keyReleased(key);
          break;
        } 
        return;
    } 
  }

  /**
   * Loads one sprite type into slot loadIndex. On failure the error is printed and loadIndex does
   * not advance, so the next file takes the same slot.
   */
  private void loadFile(String spriteName) {
    try {
      CharacterSprites.loadCharacterData(spriteName, this.loadIndex);
      this.loadIndex = (byte)(this.loadIndex + 1);
      tickLoadBar();
    } catch (Exception exception) {
      System.out.println("Game loadFile error " + spriteName + "  index = " + this.loadIndex);
    } 
  }

  /**
   * Like loadFile, but also reads expName + ".exp" from the exp.MID archive. It frees that
   * archive again before the next load opens one. The sprite name and exp name can differ, as on
   * levels 12 and 15.
   */
  private void loadFileWithExp(String paramString1, String spriteName, String expName) {
    try {
      CharacterSprites.loadCharacterData(spriteName, this.loadIndex);
      ResourceLoader.loadData("exp.MID");
      ResourceLoader.loadSpriteProperties(expName + ".exp");
      ResourceLoader.freeResources();
      this.loadIndex = (byte)(this.loadIndex + 1);
      tickLoadBar();
    } catch (Exception exception) {
      System.out.println("Game loadFile error " + spriteName + "  index = " + this.loadIndex);
    } 
  }

  /**
   * Overlays driven by scripts, in this order: shake requests, the letterbox, the dialog with its
   * portrait, and a full-screen flash colour.
   */
  public void drawTransitions(Graphics g) {
    // While the script's shakeOn stays set, a new eight-frame shake starts as soon as the previous
    // one ends.
    if (this.scriptLayer.shakeOn && !this.shaking) {
      triggerShake();
    }
    // letterbox bars slide in during scripted scenes and out afterwards
    if (this.bossIntro) {
      // The top bar is 30 px shorter than the bottom bar. MIDP's fillRect draws nothing for a
      // height of zero or less, so the top bar appears only once barHeight passes 30. At 10 px a
      // frame, a letterboxHeight of 80 is reached in 8 frames.
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameShop.screenWidth, this.barHeight - 30);
      g.fillRect(0, GameShop.screenHeight - this.barHeight, GameShop.screenWidth, this.barHeight);
      this.barHeight += 10;
      if (this.barHeight > this.scriptLayer.letterboxHeight) {
        this.barHeight = this.scriptLayer.letterboxHeight;
      }
    } else {
      // After the scene, both bars shrink 10 px a frame until barHeight is 0.
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameShop.screenWidth, this.barHeight - 30);
      g.fillRect(0, GameShop.screenHeight - this.barHeight, GameShop.screenWidth, this.barHeight);
      this.barHeight -= 10;
      if (this.barHeight < 0) {
        this.barHeight = 0;
      }
    } 
    if (this.messageActive) {
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      // Portrait 0 slides in from the right edge (anchor 40, BOTTOM | RIGHT), and portraits 1 and
      // 2 from the left (anchor 36, BOTTOM | LEFT). Each moves 20 px a frame until fully visible,
      // resting on the letterbox.
      if (this.messageSide == 0) {
        g.drawImage(this.gameImages[17], GameShop.screenWidth + this.gameImages[17].getWidth() - this.slideOffset, GameShop.screenHeight - this.scriptLayer.letterboxHeight, 40);
        if (!this.messageSkip) {
          this.slideOffset += 20;
          if (this.slideOffset > this.gameImages[17].getWidth()) {
            this.slideOffset = this.gameImages[17].getWidth();
          }
        } 
      } else if (this.messageSide == 1) {
        g.drawImage(this.gameImages[18], 0 - this.gameImages[18].getWidth() + this.slideOffset, GameShop.screenHeight - this.scriptLayer.letterboxHeight, 36);
        if (!this.messageSkip) {
          this.slideOffset += 20;
          if (this.slideOffset > this.gameImages[18].getWidth()) {
            this.slideOffset = this.gameImages[18].getWidth();
          }
        } 
      } else if (this.messageSide == 2) {
        g.drawImage(this.gameImages[3], 0 - this.gameImages[3].getWidth() + this.slideOffset, GameShop.screenHeight - this.scriptLayer.letterboxHeight, 36);
        if (!this.messageSkip) {
          this.slideOffset += 20;
          if (this.slideOffset > this.gameImages[3].getWidth()) {
            this.slideOffset = this.gameImages[3].getWidth();
          }
        } 
      } 
      // The dialog box grows outward from the centre by one tile per frame on each side.
      for (int i = 0; i < this.barCount; i++) {
        g.drawImage(this.gameImages[20], (GameShop.screenWidth >> 1) - this.gameImages[20].getWidth() - i * this.gameImages[20].getWidth(), GameShop.screenHeight - 80, 0);
        g.drawImage(this.gameImages[20], (GameShop.screenWidth >> 1) + i * this.gameImages[20].getWidth(), GameShop.screenHeight - 80, 0);
      } 
      if (!this.messageSkip) {
        // Growth stops when the tiles plus an end cap would come within 10 px of half the screen
        // width. On a 240 px screen with 10 px tiles and a 12 px cap, that is 10 tiles a side,
        // since 10 * 10 + 12 = 112 is not below 110.
        if (this.barCount * this.gameImages[20].getWidth() + this.gameImages[21].getWidth() < (GameShop.screenWidth >> 1) - 10) {
          this.barCount = (byte)(this.barCount + 1);
        } else {
          g.drawImage(this.gameImages[19], (GameShop.screenWidth >> 1) - this.barCount * this.gameImages[20].getWidth() - this.gameImages[19].getWidth(), GameShop.screenHeight - 83, 0);
          g.drawImage(this.gameImages[21], (GameShop.screenWidth >> 1) + this.barCount * this.gameImages[20].getWidth(), GameShop.screenHeight - 83, 0);
          g.drawImage(this.gameImages[25], GameShop.screenWidth >> 1, GameShop.screenHeight - 10 + this.frameCounter % 2, 17);
          int frameX = (GameShop.screenWidth >> 1) - this.barCount * this.gameImages[20].getWidth() - this.gameImages[19].getWidth();
          int frameY = GameShop.screenHeight - 83;
          // Text area: both tile runs and both caps, less 30 px of margin. The clip shows two 25
          // px lines.
          int textWidth = this.barCount * 2 * this.gameImages[20].getWidth() + this.gameImages[19].getWidth() + this.gameImages[21].getWidth() - 30;
          g.setClip(frameX + 15, frameY + 15, textWidth, 50);
          this.textLines = (byte)GameShop.drawWrappedText(g, this.messageText, textWidth, frameX + 15, frameY + 15 - this.scrollLine * 25, 25, 16777215, 0, false);
          this.textReady = true;
        } 
      } else if (this.barCount > 0) {
        // Closing shrinks the box by one tile and slides the portrait 20 px back per frame. At
        // zero tiles every dialog field resets and the dialog ends.
        this.barCount = (byte)(this.barCount - 1);
        this.slideOffset -= 20;
      } else {
        this.barCount = 0;
        this.textLines = 0;
        this.scrollLine = 0;
        this.slideOffset = 0;
        this.textReady = false;
        this.messageActive = false;
      } 
    } 
    // A script flash fills the whole screen with the script's colour for as long as flashOn is
    // set.
    if (this.scriptLayer.flashOn) {
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(this.scriptLayer.flashRed, this.scriptLayer.flashGreen, this.scriptLayer.flashBlue);
      g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    } 
  }
}
