import java.io.IOException;
import app.resource.TileMap;

/**
 * Carries out the script commands that ScriptRunner passes to accepts(). Command methods return
 * true when done and false while still in progress. counter, flashCount, animCount and the saved
 * view point keep that progress between calls.
 */
public class SpriteScriptRunner implements Selector {

   public ScriptRunner runner;
   private GameCanvas game;
   boolean sceneRunning;
   boolean cameraHeld = false;
   boolean heroWalking = false;
   int pendingIndex = -1;
   byte letterboxHeight = 70;
   int counter;
   int savedX;
   int savedY;
   boolean shakeOn;
   boolean flashOn;
   int flashRed;
   int flashGreen;
   int flashBlue;
   int flashCount;
   boolean cameraLocked;
   int animCount;
   int focusIndex;

   public SpriteScriptRunner(GameCanvas game) {
      this.sceneRunning = false;
      this.counter = 0;
      this.savedX = 0;
      this.savedY = 0;
      this.shakeOn = false;
      this.flashOn = false;
      this.flashRed = 0;
      this.flashGreen = 0;
      this.flashBlue = 0;
      this.flashCount = 0;
      this.cameraLocked = false;
      this.animCount = 0;
      this.focusIndex = -1;
      this.game = game;
      this.runner = new ScriptRunner(this, false, 10, 20);

      // A failed load is only printed; start() runs either way with whatever was read.
      try {
         this.runner.loadData("/GOW.sct");
         this.runner.loadLabels("/GOW.str");
         this.runner.loadScriptNames("/GOW.stn");
      } catch (IOException ex) {
         ex.printStackTrace();
      }

      this.runner.start();
   }

   /**
    * Code 109 yields the hero's X and 110 its Y; any other code yields 0.
    */
   public int getValue(int valueCode) {
      int value = 0;
      switch (valueCode) {
         case 109:
            value = this.game.hero.getX(0);
            break;
         case 110:
            value = this.game.hero.getY(0);
      }

      return value;
   }

   // Runs one script command; returns true once the command has finished
   public boolean accepts(int command) {
      // Codes not listed leave result false, the same answer as a command still in progress.
      boolean result = false;
      switch (command) {
         case 0:
            result = true;
            break;
         case 100:
            result = this.moveToward(this.runner.readQueuedArg(0), this.runner.readQueuedArg(1),
                  (byte) this.runner.readQueuedArg(2));
            // Commands 100, 108 and 112 set cameraHeld on every call; 101, 102, 120, 121 and 125
            // clear it; the rest leave it unchanged.
            this.cameraHeld = true;
            break;
         case 101:
            result = this.waitForX(this.runner.readQueuedArg(0));
            this.cameraHeld = false;
            break;
         case 102:
            result = this.waitForY(this.runner.readQueuedArg(0));
            this.cameraHeld = false;
            break;
         case 103:
            result = this.waitSpriteX((short) this.runner.readQueuedArg(0), this.runner.readQueuedArg(1));
            break;
         case 104:
            result = this.waitSpriteY((short) this.runner.readQueuedArg(0), this.runner.readQueuedArg(1));
            break;
         case 105:
            result = this.showLetterbox();
            break;
         case 106:
            result = this.hideLetterbox();
            break;
         case 107:
            // Argument 1 is a label index, turned into text through getLabel.
            result = this.sendMessage((byte) this.runner.readQueuedArg(0), this.runner.getLabel(this.runner.readQueuedArg(1)));
            break;
         case 108:
            result = this.tickCounter(this.runner.readQueuedArg(0));
            this.cameraHeld = true;
            break;
         case 111:
            result = this.saveViewPoint();
            break;
         case 112:
            result = this.moveToSaved(this.runner.readQueuedArg(0));
            this.cameraHeld = true;
            break;
         case 113:
            result = this.startShake();
            break;
         case 114:
            result = this.stopShake();
            break;
         case 115:
            result = this.flashScreen(this.runner.readQueuedArg(0), this.runner.readQueuedArg(1),
                  this.runner.readQueuedArg(2), this.runner.readQueuedArg(3));
            break;
         case 116:
            result = this.lockCamera();
            break;
         case 117:
            result = this.unlockCamera();
            break;
         case 118:
            result = this.playSpriteAnim((short) this.runner.readQueuedArg(0), this.runner.readQueuedArg(1),
                  this.runner.readQueuedArg(2), this.runner.readQueuedArg(3));
            break;
         case 119:
            result = this.moveSpriteTo((short) this.runner.readQueuedArg(0), this.runner.readQueuedArg(1),
                  this.runner.readQueuedArg(2));
            break;
         case 120:
            result = this.setFocusSprite((short) this.runner.readQueuedArg(0));
            this.cameraHeld = false;
            break;
         case 121:
            result = this.clearFocus();
            this.cameraHeld = false;
            break;
         case 122:
            result = this.removeSprite((short) this.runner.readQueuedArg(0));
            break;
         case 123:
            result = this.enterLevel(this.runner.readQueuedArg(0), this.runner.readQueuedArg(1));
            break;
         case 124:
            this.sceneRunning = true;
            result = true;
            break;
         case 125:
            this.sceneRunning = false;
            this.cameraHeld = false;
            result = true;
            break;
         case 126:
            this.game.fadeIn(true);
            this.game.beginLoading((byte) 5, (byte) 1);
            result = true;
            break;
         case 127:
            result = this.spawnEffect(this.runner.readQueuedArg(0), this.runner.readQueuedArg(1),
                  this.runner.readQueuedArg(2), this.runner.readQueuedArg(3), this.runner.readQueuedArg(4));
      }

      return result;
   }

   /**
    * Moves the view toward (x, y) by step per call on each axis. An axis whose remaining distance
    * is at most step gets speed 0 instead of a step past the target, so with step 8 and 5 left
    * that axis stops. Once both axes are within step after applySpeed, the view is set exactly to
    * (x, y).
    */
   public boolean moveToward(int x, int y, byte step) {
      if (TileMap.getViewX() != x) {
         if (TileMap.getViewX() > x) {
            TileMap.setSpeedX(-step);
         } else if (TileMap.getViewX() < x) {
            TileMap.setSpeedX(step);
         }
      }

      if (GameShop.abs(TileMap.getViewX() - x) <= step) {
         TileMap.setSpeedX(0);
      }

      if (TileMap.getViewY() != y) {
         if (TileMap.getViewY() > y) {
            TileMap.setSpeedY(-step);
         } else if (TileMap.getViewY() < y) {
            TileMap.setSpeedY(step);
         }
      }

      if (GameShop.abs(TileMap.getViewY() - y) <= step) {
         TileMap.setSpeedY(0);
      }

      TileMap.applySpeed();
      if (GameShop.abs(TileMap.getViewX() - x) <= step && GameShop.abs(TileMap.getViewY() - y) <= step) {
         TileMap.setSpeedX(0);
         TileMap.setSpeedY(0);
         TileMap.setPosition(x, y);
         TileMap.applySpeed();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Walks the hero toward x, facing 2 when x is smaller and 3 when it is larger. Within 4 of x it
    * stops, snaps to x exactly and finishes; from 97 toward 100 the gap is 3, so it snaps.
    * heroWalking stays true while the hero is still walking.
    */
   public boolean waitForX(int x) {
      if (this.game.hero.getX(0) > x) {
         this.game.hero.facing = 2;
         this.game.hero.setState(this.game.hero.stateWalk, -1);
      } else if (this.game.hero.getX(0) < x) {
         this.game.hero.facing = 3;
         this.game.hero.setState(this.game.hero.stateWalk, -1);
      }

      if (GameShop.abs(this.game.hero.getX(0) - x) < 4) {
         this.game.hero.setState(this.game.hero.stateStand, -1);
         this.game.hero.setPosition(0, x, this.game.hero.getY(0));
         this.heroWalking = false;
         return true;
      } else {
         this.heroWalking = true;
         return false;
      }
   }

   /**
    * Same as waitForX on the Y axis, facing 0 toward a smaller y and 1 toward a larger one.
    */
   public boolean waitForY(int y) {
      if (this.game.hero.getY(0) > y) {
         this.game.hero.facing = 0;
         this.game.hero.setState(this.game.hero.stateWalk, -1);
      } else if (this.game.hero.getY(0) < y) {
         this.game.hero.facing = 1;
         this.game.hero.setState(this.game.hero.stateWalk, -1);
      }

      if (GameShop.abs(this.game.hero.getY(0) - y) < 4) {
         this.game.hero.setState(this.game.hero.stateStand, -1);
         this.game.hero.setPosition(0, this.game.hero.getX(0), y);
         this.heroWalking = false;
         return true;
      } else {
         this.heroWalking = true;
         return false;
      }
   }

   /**
    * Sprite version of waitForX: shapes[6] gets the same direction codes the hero's facing gets.
    * It also finishes when the slot is free. pendingIndex holds the slot while waiting and -1 once
    * done.
    */
   public boolean waitSpriteX(short resId, int x) {
      int spriteIndex = this.game.npcLayer.findIndex(resId);
      if (this.game.npcLayer.getX(spriteIndex) > x) {
         this.game.npcLayer.getShapes(spriteIndex)[6] = 2;
         this.game.npcLayer.updateAction(spriteIndex, (byte) 1, -1);
      } else if (this.game.npcLayer.getX(spriteIndex) < x) {
         this.game.npcLayer.getShapes(spriteIndex)[6] = 3;
         this.game.npcLayer.updateAction(spriteIndex, (byte) 1, -1);
      }

      if (GameShop.abs(this.game.npcLayer.getX(spriteIndex) - x) < 4 || this.game.npcLayer.isFree(spriteIndex)) {
         this.game.npcLayer.updateAction(spriteIndex, (byte) 0, -1);
         this.game.npcLayer.setPosition(spriteIndex, x, this.game.npcLayer.getY(spriteIndex));
         this.pendingIndex = -1;
         return true;
      } else {
         this.pendingIndex = spriteIndex;
         return false;
      }
   }

   public boolean waitSpriteY(short resId, int y) {
      int spriteIndex = this.game.npcLayer.findIndex(resId);
      if (this.game.npcLayer.getY(spriteIndex) > y) {
         this.game.npcLayer.getShapes(spriteIndex)[6] = 0;
         this.game.npcLayer.updateAction(spriteIndex, (byte) 1, -1);
      } else if (this.game.npcLayer.getY(spriteIndex) < y) {
         this.game.npcLayer.getShapes(spriteIndex)[6] = 1;
         this.game.npcLayer.updateAction(spriteIndex, (byte) 1, -1);
      }

      if (GameShop.abs(this.game.npcLayer.getY(spriteIndex) - y) < 4 || this.game.npcLayer.isFree(spriteIndex)) {
         this.game.npcLayer.updateAction(spriteIndex, (byte) 0, -1);
         this.game.npcLayer.setPosition(spriteIndex, this.game.npcLayer.getX(spriteIndex), y);
         this.pendingIndex = -1;
         return true;
      } else {
         this.pendingIndex = spriteIndex;
         return false;
      }
   }

   /**
    * Sets bossIntro and finishes once game.barHeight reaches letterboxHeight (70). hideLetterbox
    * clears it and waits for barHeight to drop to 0 or less.
    */
   public boolean showLetterbox() {
      this.game.bossIntro = true;
      return this.game.barHeight >= this.letterboxHeight;
   }

   public boolean hideLetterbox() {
      this.game.bossIntro = false;
      return this.game.barHeight <= 0;
   }

   /**
    * Returns false and keeps the message fields set on every call. It finishes only when textReady
    * is false and messageSkip is set, and it clears messageSkip so the next message is not skipped
    * as well.
    */
   public boolean sendMessage(byte side, String msg) {
      if (!this.game.textReady && this.game.messageSkip) {
         this.game.messageSkip = false;
         return true;
      } else {
         this.game.messageActive = true;
         this.game.messageText = msg;
         this.game.messageSide = side;
         return false;
      }
   }

   /**
    * Finishes on call target + 1, then resets counter. With target 3, calls one to three return
    * false and the fourth returns true.
    */
   public boolean tickCounter(int target) {
      ++this.counter;
      if (this.counter > target) {
         this.counter = 0;
         return true;
      } else {
         return false;
      }
   }

   public boolean saveViewPoint() {
      this.savedX = TileMap.getViewX();
      this.savedY = TileMap.getViewY();
      return true;
   }

   /**
    * Same stepping as moveToward, aimed at the point stored by saveViewPoint (command 111). Without
    * an earlier 111 the target is (0, 0).
    */
   public boolean moveToSaved(int step) {
      int x = this.savedX;
      int y = this.savedY;
      if (TileMap.getViewX() != x) {
         if (TileMap.getViewX() > x) {
            TileMap.setSpeedX(-step);
         } else if (TileMap.getViewX() < x) {
            TileMap.setSpeedX(step);
         }
      }

      if (GameShop.abs(TileMap.getViewX() - x) <= step) {
         TileMap.setSpeedX(0);
      }

      if (TileMap.getViewY() != y) {
         if (TileMap.getViewY() > y) {
            TileMap.setSpeedY(-step);
         } else if (TileMap.getViewY() < y) {
            TileMap.setSpeedY(step);
         }
      }

      if (GameShop.abs(TileMap.getViewY() - y) <= step) {
         TileMap.setSpeedY(0);
      }

      TileMap.applySpeed();
      if (GameShop.abs(TileMap.getViewX() - x) <= step && GameShop.abs(TileMap.getViewY() - y) <= step) {
         TileMap.setSpeedX(0);
         TileMap.setSpeedY(0);
         TileMap.setPosition(x, y);
         TileMap.applySpeed();
         return true;
      } else {
         return false;
      }
   }

   public boolean startShake() {
      this.shakeOn = true;
      return true;
   }

   public boolean stopShake() {
      this.shakeOn = false;
      return true;
   }

   /**
    * Stores red, green and blue and keeps flashOn set on every call. After target calls it resets
    * flashCount, clears flashOn and finishes. With target 3 the third call returns true; a target
    * of 1 or less finishes on the first call.
    */
   public boolean flashScreen(int red, int green, int blue, int target) {
      this.flashRed = red;
      this.flashGreen = green;
      this.flashBlue = blue;
      this.flashOn = true;
      ++this.flashCount;
      if (this.flashCount >= target) {
         this.flashCount = 0;
         this.flashOn = false;
         return true;
      } else {
         return false;
      }
   }

   public boolean lockCamera() {
      this.cameraLocked = true;
      return true;
   }

   public boolean unlockCamera() {
      this.cameraLocked = false;
      return true;
   }

   /**
    * Finishes after the sprite has shown animation animId on more than target calls, or at
    * once if its slot is free. flip 0 wants it unflipped and any other value wants it flipped.
    * The animation restarts only when the id or the flip differs, so a matching one keeps playing.
    * With target 2 it finishes on the third call that sees the id.
    */
   public boolean playSpriteAnim(short spriteId, int flip, int animId, int target) {
      int index = this.game.npcLayer.findIndex(spriteId);
      if (this.game.npcLayer.getAnimId(index) == animId) {
         ++this.animCount;
         if (this.animCount > target) {
            this.animCount = 0;
            this.pendingIndex = -1;
            return true;
         }
      }

      if (this.game.npcLayer.isFree(index)) {
         this.animCount = 0;
         this.pendingIndex = -1;
         return true;
      } else {
         if (flip == 0) {
            if (this.game.npcLayer.getAnimId(index) != animId || this.game.npcLayer.isFlipped(index)) {
               this.game.npcLayer.setFlipped(index, false);
               this.game.npcLayer.setAnimation(index, animId, 0);
            }
         } else if (this.game.npcLayer.getAnimId(index) != animId || !this.game.npcLayer.isFlipped(index)) {
            this.game.npcLayer.setFlipped(index, true);
            this.game.npcLayer.setAnimation(index, animId, 0);
         }

         this.pendingIndex = index;
         return false;
      }
   }

   /**
    * Exceptions from moveByDirection are ignored so the arrival check still runs. x and y are
    * compared with the sprite's X and Y; it finishes when within 5 on both, or when the slot is
    * free.
    */
   public boolean moveSpriteTo(short spriteId, int x, int y) {
      int index = this.game.npcLayer.findIndex(spriteId);

      try {
         this.game.npcLayer.moveByDirection(index, x, y, (byte) 0);
      } catch (Exception ex) {
      }

      if ((GameShop.abs(this.game.npcLayer.getX(index) - x) < 5 && GameShop.abs(this.game.npcLayer.getY(index) - y) < 5)
            || this.game.npcLayer.isFree(index)) {
         this.game.npcLayer.updateAction(index, (byte) 0, 0);
         this.pendingIndex = -1;
         return true;
      } else {
         this.pendingIndex = index;
         return false;
      }
   }

   /**
    * findIndex returns -1 for an unknown id, the same value clearFocus stores.
    */
   public boolean setFocusSprite(short spriteId) {
      this.focusIndex = this.game.npcLayer.findIndex(spriteId);
      return true;
   }

   public boolean clearFocus() {
      this.focusIndex = -1;
      return true;
   }

   /**
    * Marks the sprite's slot free, so findIndex no longer returns it and Actor.paint skips it.
    */
   public boolean removeSprite(short spriteId) {
      int index = this.game.npcLayer.findIndex(spriteId);
      this.game.npcLayer.setFree(index, true);
      return true;
   }

   /**
    * levelId and stageId are cast to byte, so values above 127 wrap: 200 is stored as -56.
    */
   public boolean enterLevel(int levelId, int stageId) {
      GameShop.savedStage = (byte) stageId;
      GameShop.savedLevel = (byte) levelId;
      this.game.fadeIn(true);
      this.game.beginLoading((byte) 16, (byte) 1);
      this.game.hero.leavingLevel = true;
      return true;
   }

   /**
    * Only flip == 1 passes true to spawn; every other value passes false. kind and sprite are
    * narrowed to short and byte.
    */
   public boolean spawnEffect(int x, int y, int kind, int sprite, int flip) {
      boolean flipped = false;
      if (flip == 1) {
         flipped = true;
      }

      this.game.effectLayer.spawn(x, y, (short) kind, (byte) sprite, (byte) 0, flipped, "", (byte) 0, (byte) 0);
      return true;
   }
}
