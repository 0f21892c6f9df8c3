/*
 * Runs every menu-side screen of the game: the logo and sound prompt, the cover, the main menu,
 * the save slots, the paged text screens and the story scenes. It does this by storing a numeric
 * screen id that both paint and keyPressed switch on. The constructor loads the shared image array
 * from two resource packs and prepares both save slots before the first paint. Each paint draws
 * one frame of the current screen and then advances frame, which drives the blinking and sliding;
 * the key handlers only change ids, indexes and counters that the next paint reads. The paging
 * state and the slide counter are static, so the paged screens share them and reset them when they
 * are left.
 */
import java.util.Random;

import app.resource.ResourceLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// this class handles ALL the menu screens in the application
public class MenuScreen {
    /**
     * Canvas that owns this menu; it is used for fading, screen shake and loading, and it holds
     * the fade flags that the story screens poll. It is null after release.
     */
    GameCanvas game;
    byte screen; // current screen being displayed

    Random random = new Random();
    Image[] images; // storage for various images loaded from the resource packs
    int frame = 0; // used to track frames, for purposes like animations or dim color blinks in app
    int animTick = 0; // cycles 0-2 on the cover screen
    /**
     * Static, so it keeps its value across screens. drawLogo counts it to 40 and sets it back to
     * 0, drawSplash counts it to 10 and resets it, and drawHeader adds 15 per paint and clamps it
     * at the bar width. Since only the logo and cover screens reset it, a header screen opened
     * after another one draws its bar already fully slid in.
     */
    static int slideX = 0; // slide offset of the header bar, also reused as a tick counter

    /**
     * Set by any key on the cover screen (2); drawSplash then runs its light flashes and clears it
     * when it moves to the main menu.
     */
    boolean transitionStarted = false;
    byte menuIndex = 0; // used to handle current menu item

    /**
     * One offset per main menu entry: the number of bar pixels that show at the right edge. The
     * selected entry grows by 8 per paint up to the bar image width, and the others shrink back to
     * 120. Its length, 5 or 6, also decides which entries exist.
     */
    short[] menuBarOffsets;
    /**
     * While true, drawMainMenu shows the empty-save message and counts emptyMsgTimer up; the
     * message goes away after 21 paints, when the timer passes 20.
     */
    boolean showEmptyMsg = false;
    byte emptyMsgTimer = 0;

    /**
     * Only index 0 is filled, from the packed resource load in the constructor; drawLogo shows it
     * on a background coloured from texts[5] to texts[7].
     */
    Image[] logoImages;

    /**
     * This is the default layout handed to GameShop.weaponTable for a new game. The same array
     * object is given each time.
     */
    int newGameWeapons[][] = new int[][]{
                { 30, 240, 1 },
                { 0, 0, 0 },
                { 0, 0, 0 },
                { 0, 0, 0 },
                {  1, 3, 1 }
        };
        /**
         * Label drawn in the extra second main menu entry when showMoreGames is true; it is loaded
         * with GameShop.loadImage rather than from a resource pack.
         */
        Image moreGamesImage;
           /**
            * Cycles 0 to 3 and steps on each paint whose frame count is divisible by 3, so a full
            * cycle takes 12 paints. Phases 1 and 3 share a colour, which gives a dark, mid,
            * bright, mid highlight on the save menu rows.
            */
           byte blinkPhase = 0;
           /**
            * Save menu page: 0 lists both slots, 1 offers continue or delete for the chosen slot,
            * and 3 asks to confirm the delete.
            */
           byte subState = 0;
           /**
            * Row chosen in subState 1: 0 continues the slot, 1 opens the delete confirmation.
            */
           byte selectedIndex = 0;
           /**
            * Row chosen in subState 3: 0 deletes the slot's data, 1 cancels back to subState 1.
            */
           byte deleteSelection = 0;
          /**
           * Shared paging state for drawPagedText and the paging keys. It holds the value
           * drawWrappedText returned on the last paint, used as a count of 25-pixel text rows. The
           * key handlers compare pageOffset + pageSize with it to decide whether a next page
           * exists.
           */
          static byte totalPages = 0;
          static byte pageSize = 0;
          /**
           * 1-based page shown in the "n / m" counter. The key handlers step it together with
           * pageOffset and set it back to 1 when a paged screen is left.
           */
          static byte pageNumber = 1;
           /**
            * Rows scrolled off the top, moved by the keys in steps of pageSize. drawPagedText
            * draws the text pageOffset * 25 pixels higher, so offset 10 starts the box at the
            * eleventh row.
            */
           static byte pageOffset = 0;
            /**
             * Page total, the row count divided by pageSize and rounded up. The counter and the
             * arrows show only when it is above 1.
             */
            static byte pageCount = 0;
            /**
             * Guards the fade started from the ending story (17) and the scroll scene (99). It is
             * set when fadeIn is called, so repeated keys start no second fade. It is cleared when
             * the screen's paint method sees the fade pass level 30 and changes screen.
             */
            boolean actionDone = false;
             /**
              * How far, in pixels, the black cover over the first text row of images[11] has moved
              * right; the row appears from the left as this grows by 4 per paint.
              */
             int firstRowWipe = 0;
             /**
              * Same for the second row, 20 pixels lower, which starts only once the first row is
              * fully shown.
              */
             int secondRowWipe = 0;
          /**
           * Reveal progress across the combined width of images[12] and images[13]; keyPressed on
           * screen 99 waits until it reaches that width before allowing the fade out.
           */
          int bottomWipe = 0;
/**
 * Logo sequence step. drawLogo raises any value below 2 to 2 before drawing, then steps to 3, and
 * after that leaves for screen 0 and stores 0 again.
 */
byte logoState = 0;
    // initialize the menu screen system and load resources
    public MenuScreen(GameCanvas canvasRef, byte initScreen) {
        game = canvasRef;
        screen = initScreen; // set initial screen from parameter

        // allocate array to hold all image resources
        this.images = new Image[15];

        // load resources from MenuImage.MID file
        ResourceLoader.loadData("MenuImage.MID");
        // Images must be read between loadData and freeResources of the same pack; word.png and
        // jian.png are read only after the first pack has been freed and the second opened.
        images[0] = ResourceLoader.loadImage("cover.png"); // background cover image
       
        images[3] = ResourceLoader.loadImage("star.png"); // star image (used for blinking effect)
        images[4] = ResourceLoader.loadImage("menu.png"); // menu list background image
         
        images[6] = ResourceLoader.loadImage("gun.png"); // menu item bar
        images[7] = ResourceLoader.loadImage("logo0.png"); // upper logo image
        images[8] = ResourceLoader.loadImage("logo1.png"); // lower logo image
        images[9] = ResourceLoader.loadImage("demo.png");
        images[2] = ResourceLoader.loadImage("light.png"); // light image flashed on the cover screen
         images[10] = ResourceLoader.loadImage("win.png");
        images[11] = ResourceLoader.loadImage("1.png");
        images[12] = ResourceLoader.loadImage("2.png");
        images[13] = ResourceLoader.loadImage("3.png");
        // free resources from this load context
        ResourceLoader.freeResources();

        // load resources from GameImage.MID file
        ResourceLoader.loadData("GameImage.MID");
        images[5] = ResourceLoader.loadImage("word.png"); // word image
        images[14] = ResourceLoader.loadImage("jian.png"); // scroll arrow image
        // free resources from this context
        ResourceLoader.freeResources();
        // initialize game parameters for default new game setup
        GameShop.heroHealth = 20;
        GameShop.savedLevel = 0;
        GameShop.savedStage = 17;
        // newGameWeapons is handed over by reference, not copied. Anything written through weaponTable
        // also changes newGameWeapons, which the save menu reuses for every new game.
        GameShop.weaponTable = newGameWeapons;
        GameShop.currentWeapon = 0;
        GameShop.introPending = true;

        // initialize logo image array with 3 slots
        logoImages = new Image[3];

        // load a specific image from file using a different loader method
        moreGamesImage = GameShop.loadImage("gd.png");

        // initialize game state and load existing save
        GameShop.activeSlot = 0; // default save slot
        // activeSlot is assigned before each loadGame and saveGame pair because those calls take
        // no slot argument. When loadGame returns null, the default values set above are written
        // as that slot's first save.
        if (GameShop.loadGame() == null) {
            // if no save exists, create one
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
        }

        // switch to slot 1 and repeat check/creation
        GameShop.activeSlot = 1;
        if (GameShop.loadGame() == null) {
            GameShop.saveGame(GameShop.weaponTable, GameShop.savedLevel, GameShop.savedStage, GameShop.currentWeapon);
        }

        // reset slot to 0 and timestamp
        GameShop.activeSlot = 0;
        GameShop.lastSaveTime = 0; // reset last save timestamp

        // attempt to load slot 0 data from storage
        byte[] loadedData = GameShop.loadShopData((byte) 0, (byte) GameShop.slotData[0].length);
        // loadShopData is asked for as many bytes as the default array holds. On success the
        // loaded array replaces the default and each entry is printed; otherwise the defaults are
        // stored under record 0, so the next start finds them.
        if (loadedData != null) {
            GameShop.slotData[0] = loadedData; // use loaded data for slot 0
            for (int i = 0; i < GameShop.slotData[0].length; i++) {
                System.out.println("1.i:" + GameShop.slotData[0][i]);
            }
        } else {
            GameShop.saveShopData(GameShop.slotData[0], (byte) 0); // if none found, initialize with default
        }

        // repeat for slot 1
        loadedData = GameShop.loadShopData((byte) 1, (byte) GameShop.slotData[1].length);
        if (loadedData != null) {
            GameShop.slotData[1] = loadedData;
            for (int i = 0; i < GameShop.slotData[1].length; i++) {
                System.out.println("2.i:" + GameShop.slotData[1][i]);
            }
        } else {
            GameShop.saveShopData(GameShop.slotData[0], (byte) 1);
        }

        // load packed logo resource
        logoImages[0] = GameShop.loadPackedResource("/KOW.dat");
        // header and texts are read only after loadPackedResource has run. A zero first byte turns
        // on the extra menu entry and the link screen, and any other value hides them.
        if (GameShop.header[0] == 0x00) {
            GameShop.showMoreGames = true;
        } else {
            GameShop.showMoreGames = false;
        }
        // A zero second byte sets hasFocus true; any other value sets it false.
        if (GameShop.header[1] == 0x00) {
            GameShop.hasFocus = true;
        } else {
            GameShop.hasFocus = false;
        }

        // set some text parameters from global GameShop texts
        GameShop.moreGamesUrl = GameShop.texts[0];
        GameShop.moreGamesCaption = GameShop.texts[1];
        GameShop.scoreText = GameShop.texts[3];

        // initialize slot offsets array based on GameShop.showMoreGames (6 menu items or 5)
        if (GameShop.showMoreGames) {
            // The menu length follows showMoreGames, which comes from header[0] after
            // loadPackedResource. Six entries include the more-games entry, five leave it out.
            this.menuBarOffsets = new short[]{120, 120, 120, 120, 120, 120};
        } else {
            this.menuBarOffsets = new short[]{120, 120, 120, 120, 120};
        }
        // Integer.parseInt throws NumberFormatException if texts[4] is not a plain decimal number,
        // which would abort construction here, after both save slots have already been set up.
        GameShop.itemCount = Integer.parseInt(GameShop.texts[4]); // set price limit from text data
        System.out.println("Tools.PriceLimitaion:" + GameShop.itemCount); // debug output
    }

    // clean up resources used by the menu screen
    public void release() {
        // Drops the image array, advances the canvas load bar once, then drops the canvas. paint
        // and keyPressed read both, so the menu must not be painted or sent keys after this.
        images = null;
        game.tickLoadBar();
        game = null;
    }

    // main paint dispatcher for the menu screen
    public void paint(Graphics g) {
        // Resets the clip to the full screen so that a narrow clip left by the previous frame's
        // label or arrow drawing does not cut off this frame.
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        // Checked before the switch, so the ending story is drawn in the same paint in which the
        // flag is seen.
        if (GameShop.endingPending) {
            // endingPending jumps to the ending story once and is cleared, so later frames follow
            // the normal screen flow.
            screen = 17;
            GameShop.endingPending = false;
        }
        // Ids without a case, and the blank screen 18, draw nothing.
        switch (screen) {
            case 0: // music prompt screen
                drawSoundPrompt(g);
                break;
            case 1: // logo screen
                drawLogo(g);
                break;
            case 2: // cover screen
                drawSplash(g);
                break;
            case 9: // help screen
                drawHelp(g, images[6], images[5], images[14]);
                break;
            case 10: // credits screen
                drawCredits(g);
                break;
            case 18: // blank screen
                drawBlank(g);
                break;
            case 17: // ending story screen
                drawStory(g);
                break;
            case 13: // intro story screen
                drawIntroStory(g); // draw introduction story
                break;
            case 98: // copyright screen
                drawCopyright(g); // draw copyright notice
                break;
            case 5: // main menu drawn with menu image
                drawMainMenu(g);
                break;
            case 11: // new game confirmation screen
                drawNewGameConfirm(g);
                break;
         
            case 60: // more games screen
                drawMoreGames(g);
                break;
            case 99: // scroll scene
                drawScrollScene(g);
                break;
            case 7: // sound settings screen
                drawTitleBar(g, images[6], images[5]);
                break;
            case 70: // save slot menu
                drawSaveMenu(g);
                break;
            default:
                break;
        }
        // Counted after drawing, so the blink and animation tests in the draw methods see the
        // value before this paint's increment.
        frame++;
    }

/**
 * Draws the save menu page picked by subState. Each page paints its backdrop and then the rows
 * from i = 2 down to 0, where only even i are real rows and i = 1 is a 25-pixel gap between them.
 */
private void drawSaveMenu(Graphics g) {
    int cx;
    int cy;
    int i;
    switch (subState) {
        case 0:
            // The slot rows start at y 100, so with the -2 offset slot 1 fills y 98 to 122 and
            // slot 2, at i = 2, fills y 148 to 172.
            cy = 100; // start y position
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);

            // --- Draw border and wallpaper ---
            g.setColor(80, 80, 90);
            g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);

            g.setColor(68, 47, 30);
            g.drawRect(0, 0, GameShop.screenWidth - 1, GameShop.screenHeight - 1);
            g.drawRect(2, 2, GameShop.screenWidth - 5, GameShop.screenHeight - 5);

            g.setColor(94, 68, 46);
            g.drawRect(1, 1, GameShop.screenWidth - 3, GameShop.screenHeight - 3);

            // --- Draw title images ---
            g.drawImage(images[6], GameShop.screenWidth - images[6].getWidth(), 2, Graphics.LEFT | Graphics.TOP);

            // The bar image is right-aligned at the top, and its title window shows columns 0 to
            // 47 of the word strip, the same window the first main menu entry uses.
            g.setClip(GameShop.screenWidth - images[6].getWidth() + 61, 13, 48, 11);
            g.drawImage(images[5], GameShop.screenWidth - images[6].getWidth() + 61, 13, Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);

            // --- Draw static rows ---
            for (i = 2; i >= 0; i--) {
                if (i % 2 == 0) {
                    g.setColor(52, 49, 56);
                    g.fillRect(3, cy - 2 + i * 25, GameShop.screenWidth - 6, 25);
                }

                // --- Blinking selection rows ---
                if ((GameShop.activeSlot == 0 && i == 0) || (GameShop.activeSlot == 1 && i == 2)) {
                    if (blinkPhase == 0) {
                        g.setColor(62, 59, 65);
                    } else if (blinkPhase == 1 || blinkPhase == 3) {
                        g.setColor(71, 68, 74);
                    } else if (blinkPhase == 2) {
                        g.setColor(80, 77, 83);
                    }

                    g.fillRect(3, cy - 2 + i * 25, GameShop.screenWidth - 6, 25);
                    g.setColor(94, 68, 46);
                    g.drawRect(3, cy - 2 + i * 25, GameShop.screenWidth - 7, 25);
                }

                // --- Draw text ---
                if (i == 0) {
                    // Minutes and seconds are zero-padded separately, so 5 minutes 7 seconds reads
                    // 05:07 and 12 minutes 3 seconds reads 12:03.
                    if (GameShop.minutes0 < 10 && GameShop.seconds0 < 10) {
                        GameShop.drawOutlinedString(g, "1." + "游戏时间：0" + GameShop.minutes0 + ":0"
                                + GameShop.seconds0, GameShop.screenWidth >> 1, cy, 0xFFFFFF, 0, 17);
                    } else if (GameShop.minutes0 < 10) {
                        GameShop.drawOutlinedString(g, "1." + "游戏时间：0" + GameShop.minutes0 + ":"
                                + GameShop.seconds0, GameShop.screenWidth >> 1, cy, 0xFFFFFF, 0, 17);
                    } else if (GameShop.seconds0 < 10) {
                        GameShop.drawOutlinedString(g, "1." + "游戏时间：" + GameShop.minutes0 + ":0"
                                + GameShop.seconds0, GameShop.screenWidth >> 1, cy, 0xFFFFFF, 0, 17);
                    } else {
                        GameShop.drawOutlinedString(g, "1." + "游戏时间：" + GameShop.minutes0 + ":"
                                + GameShop.seconds0, GameShop.screenWidth >> 1, cy, 0xFFFFFF, 0, 17);
                    }
                } else if (i == 2) {
                    // Slot 2 uses the same padding with minutes1 and seconds1, drawn 50 pixels
                    // lower at cy + 2 * 25.
                    if (GameShop.minutes1 < 10 && GameShop.seconds1 < 10) {
                        GameShop.drawOutlinedString(g, "2." + "游戏时间：0" + GameShop.minutes1 + ":0"
                                + GameShop.seconds1, GameShop.screenWidth >> 1, cy + i * 25, 0xFFFFFF, 0, 17);
                    } else if (GameShop.minutes1 < 10) {
                        GameShop.drawOutlinedString(g, "2." + "游戏时间：0" + GameShop.minutes1 + ":"
                                + GameShop.seconds1, GameShop.screenWidth >> 1, cy + i * 25, 0xFFFFFF, 0, 17);
                    } else if (GameShop.seconds1 < 10) {
                        GameShop.drawOutlinedString(g, "2." + "游戏时间：" + GameShop.minutes1 + ":0"
                                + GameShop.seconds1, GameShop.screenWidth >> 1, cy + i * 25, 0xFFFFFF, 0, 17);
                    } else {
                        GameShop.drawOutlinedString(g, "2." + "游戏时间：" + GameShop.minutes1 + ":"
                                + GameShop.seconds1, GameShop.screenWidth >> 1, cy + i * 25, 0xFFFFFF, 0, 17);
                    }
                }
            }

            // 更新闪烁阶段
            if (frame % 3 == 0) {
                // frame grows by one per paint, so the phase steps once every 3 paints while this
                // page is shown.
                blinkPhase++;
            }
            // Wraps after phase 3, so the phases run 0, 1, 2, 3, 0.
            if (blinkPhase > 3) {
                blinkPhase = 0;
            }
            // The two prompt lines sit at y 50 and 75, above the first slot row at 98.
            GameShop.drawOutlinedString(g, "请选择一个", GameShop.screenWidth >> 1, 50, 0xFFFFFF, 0, 17);
            GameShop.drawOutlinedString(g, "存档开始游戏", GameShop.screenWidth >> 1, 75, 0xFFFFFF, 0, 17);
            break;

        // Popup for a filled slot: a 100-pixel square centred on the screen. This page fills only
        // the square, not the whole screen.
        case 1:
            // --- Base layout ---
            cx = (GameShop.screenWidth >> 1) - 50;
            cy = (GameShop.screenHeight >> 1) - 50;
            int w = 100;
            g.setColor(80, 80, 90);
            g.fillRect(cx, cy, w, w);

            g.setColor(68, 47, 30);
            g.drawRect(cx, cy, w - 1, w - 1);
            g.drawRect(cx + 2, cy + 2, w - 5, w - 5);

            g.setColor(94, 68, 46);
            g.drawRect(cx + 1, cy + 1, w - 3, w - 3);

            // Rows start 15 pixels into the box, so the rows at cy - 2 and cy + 48, each 25 pixels
            // tall, both fit inside the 100-pixel square.
            cy += 15;

            // --- Rows ---
            for (i = 2; i >= 0; i--) {
                if (i % 2 == 0) {
                    g.setColor(52, 49, 56);
                    g.fillRect(cx + 3, cy - 2 + i * 25, w - 6, 25);

                    // The highlight follows selectedIndex: 0 marks the upper row, which loads the
                    // slot, and 1 marks the lower row, which opens the delete confirmation.
                    if ((i == 0 && (selectedIndex == 0)) || (i == 2 && (selectedIndex == 1))) {
                        if (blinkPhase == 0) {
                            g.setColor(62, 59, 65);
                        } else if (blinkPhase == 1 || blinkPhase == 3) {
                            g.setColor(71, 68, 74);
                        } else if (blinkPhase == 2) {
                            g.setColor(80, 77, 83);
                        }
                        g.fillRect(cx + 3, cy - 2 + i * 25, w - 6, 25);
                        g.setColor(94, 68, 46);
                        g.drawRect(cx + 3, cy - 2 + i * 25, w - 7, 25);
                    }

                    if (i == 0) {
                        GameShop.drawOutlinedString(g, "继续游戏", GameShop.screenWidth >> 1, cy + i * 25,
                                0xFFFFFF, 0, 17);
                    } else if (i == 2) {
                        GameShop.drawOutlinedString(g, "删除存档", GameShop.screenWidth >> 1, cy + i * 25,
                                0xFFFFFF, 0, 17);
                    }
                }
            }

            if (frame % 3 == 0) {
                blinkPhase++;
            }
            if (blinkPhase > 3) {
                blinkPhase = 0;
            }
            break;

        // Delete confirmation, with the same box and rows as case 1; deleteSelection chooses
        // between the upper delete row and the lower cancel row.
        case 3:
            // --- Delete menu layout ---
            cx = (GameShop.screenWidth >> 1) - 50;
            cy = (GameShop.screenHeight >> 1) - 50;
            int size = 100;
            g.setColor(80, 80, 90);
            g.fillRect(cx, cy, size, size);

            g.setColor(68, 47, 30);
            g.drawRect(cx, cy, size - 1, size - 1);
            g.drawRect(cx + 2, cy + 2, size - 5, size - 5);

            g.setColor(94, 68, 46);
            g.drawRect(cx + 1, cy + 1, size - 3, size - 3);

            cy += 15;

            for (i = 2; i >= 0; i--) {
                if (i % 2 == 0) {
                    g.setColor(52, 49, 56);
                    g.fillRect(cx + 3, cy - 2 + i * 25, size - 6, 25);

                    if ((i == 0 && deleteSelection == 0) || (i == 2 && deleteSelection == 1)) {
                        if (blinkPhase == 0) {
                            g.setColor(62, 59, 65);
                        } else if (blinkPhase == 1 || blinkPhase == 3) {
                            g.setColor(71, 68, 74);
                        } else if (blinkPhase == 2) {
                            g.setColor(80, 77, 83);
                        }
                        g.fillRect(cx + 3, cy - 2 + i * 25, size - 6, 25);
                        g.setColor(94, 68, 46);
                        g.drawRect(cx + 3, cy - 2 + i * 25, size - 7, 25);
                    }

                    if (i == 0) {
                        GameShop.drawOutlinedString(g, "删除", GameShop.screenWidth >> 1, cy + i * 25,
                                0xFFFFFF, 0, 17);
                    } else if (i == 2) {
                        GameShop.drawOutlinedString(g, "取消", GameShop.screenWidth >> 1, cy + i * 25,
                                0xFFFFFF, 0, 17);
                    }
                }
            }

            if (frame % 3 == 0) {
                blinkPhase++;
            }
            if (blinkPhase > 3) {
                blinkPhase = 0;
            }
            break;
    }

    // drawSoftKeys sets its own clip windows, so it does not depend on the clip the page left.
    drawSoftKeys(g, images[5], (byte) 0);
}

/**
 * Changes only subState, the row indexes, activeSlot and the screen id; the result is drawn on the
 * next paint. Key 2 and key 8 also match keyCode 1 and 6, the values of Canvas.UP and Canvas.DOWN,
 * and keyCode 8 and -6 act like key 5.
 */
private void handleSaveMenuKey(int keyCode) {
    switch (subState) {
        case 0:
            if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                GameShop.activeSlot = 0;
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6) {
                GameShop.activeSlot = 1;
            } else if (keyCode == Canvas.KEY_NUM5 || keyCode == 8 || keyCode == -6) {
                if (GameShop.activeSlot == 0) {
                    // A slot counts as empty when both its minutes and its seconds are zero. In
                    // that case a new game starts at the intro story (13), with the default stats
                    // and the shared newGameWeapons array, instead of opening the slot popup.
                    if (GameShop.minutes0 == 0 && GameShop.seconds0 == 0) {
                        screen = 13;
                        GameShop.heroHealth = 20;
                        GameShop.savedLevel = 0;
                        GameShop.savedStage = 17;
                        GameShop.weaponTable = newGameWeapons;
                        GameShop.currentWeapon = 0;
                        GameShop.introPending = true;

                    } else {
                        subState = 1;
                        selectedIndex = 0;
                    }
                } else if (GameShop.activeSlot == 1) {
                    if (GameShop.minutes1 == 0 && GameShop.seconds1 == 0) {
                        GameShop.heroHealth = 20;
                        GameShop.savedLevel = 0;
                        GameShop.savedStage = 17;
                        GameShop.weaponTable = newGameWeapons;
                        GameShop.currentWeapon = 0;
                        GameShop.introPending = true;
                        screen = 13;
                    } else {
                        subState = 1;
                        selectedIndex = 0;
                    }
                }
            } else if (keyCode == -7) {
                // The right soft key leaves for the main menu and keeps activeSlot as chosen.
                screen = 5;
            }
            break;
        case 1:
            if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                selectedIndex = 0;
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6) {
                selectedIndex = 1;
            } else if (keyCode == Canvas.KEY_NUM5 || keyCode == 8 || keyCode == -6) {
                if (selectedIndex == 0) {
                    // 继续游戏
                    GameShop.weaponTable = GameShop.loadGame();
                    // weaponTable is replaced with loadGame's result before loading starts; the
                    // second loading argument differs from the one the intro story passes when it
                    // begins a new game.
                    game.beginLoading((byte) 0x10, (byte) 0x0A);

                } else if (selectedIndex == 1) {
                    subState = 3;
                    deleteSelection = 0;
                }
            } else if (keyCode == -7) {
                // The right soft key closes the popup and returns to the slot list.
                subState = 0;
            }
            break;
        case 3:
            if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                deleteSelection = 0;
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6) {
                deleteSelection = 1;
            } else if (keyCode == Canvas.KEY_NUM5 || keyCode == 8 || keyCode == -6) {
                // Deleting zeroes the slot's play time, so the slot list shows 00:00 and treats
                // the slot as empty. The archive record number is the slot number plus one: 1 for
                // slot 0 and 2 for slot 1.
                if (deleteSelection == 0) {
                    if (GameShop.activeSlot == 0) {
                        GameShop.minutes0 = 0;
                        GameShop.seconds0 = 0;
                        ArchiveStore.emptyArchiveRecord((byte)1);
                        clearSaveSlot((byte) 0);
                    } else {
                        GameShop.minutes1 = 0;
                        GameShop.seconds1 = 0;
                        ArchiveStore.emptyArchiveRecord((byte)2);
                        clearSaveSlot((byte) 1);
                    }
                    // After a delete, control returns to the slot list; cancel goes back to the
                    // popup.
                    subState = 0;
                } else {
                    subState = 1;
                }
            } else if (keyCode == -7) {
                subState = 1;
            }
            break;
    }
}

// zero the first 12 entries of the slot and store them
private void clearSaveSlot(byte slot) {
    // slotData[slot] must hold at least 12 entries, or this throws ArrayIndexOutOfBoundsException;
    // entries past the twelfth keep their values.
    for (int i = 0; i < 12; i++) {
        GameShop.slotData[slot][i] = 0;
    }
    // The store key is activeSlot, not slot. Both callers in handleSaveMenuKey pass the slot that
    // matches activeSlot, so the zeroed array goes back to its own record.
    GameShop.saveShopData(GameShop.slotData[slot], GameShop.activeSlot);
}

/**
 * Link screen (60): a black background, one fixed line, the caption from texts[1] and the soft key
 * labels; handleSoftKey handles the keys.
 */
private void drawMoreGames(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.setColor(0xFFFFFF);
    int cy = 10;
    g.drawString("更多游戏请访问", GameShop.screenWidth >> 1, cy + 10, Graphics.TOP | Graphics.HCENTER);
    g.drawString(GameShop.moreGamesCaption, GameShop.screenWidth >> 1, cy + 35, Graphics.TOP | Graphics.HCENTER);
    drawSoftKeys(g, images[5], (byte) 0);
}

private void handleSoftKey(int keyCode) {
    if (keyCode == -7) {
        // right soft key: back to main menu
        screen = 5;
    } else if (keyCode == -6) {
        // left soft key: quit and open the link
        Midlet.quit();
        // quit is called before openUrl. moreGamesUrl holds texts[0], set in the constructor.
        Midlet.openUrl(GameShop.moreGamesUrl);
    }
}

/**
 * New game confirmation screen (11): three fixed lines from y 110 at 25-pixel spacing; keyPressed
 * starts the game on the left soft key.
 */
public void drawNewGameConfirm(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.setColor(0xFFFFFF);
    int cy = 100;
    g.drawString("开始新游戏", GameShop.screenWidth >> 1, cy + 10, Graphics.TOP | Graphics.HCENTER);
    g.drawString("会覆盖之前", GameShop.screenWidth >> 1, cy + 35, Graphics.TOP | Graphics.HCENTER);
    g.drawString("的游戏存档", GameShop.screenWidth >> 1, cy + 60, Graphics.TOP | Graphics.HCENTER);
    drawSoftKeys(g, images[5], (byte) 0);
}

public void drawCopyright(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.setColor(0xFFFFFF);
    g.drawString("版权声明", GameShop.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
    g.drawString("确定", 2, GameShop.screenHeight - 25, Graphics.LEFT | Graphics.TOP);

    drawPagedText(g, "您正在使用的应用程序由示例游戏工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。", 10, 50, GameShop.screenWidth - 20, 250, images[14]);
}

/**
 * Ending story (17): shows images[10] and pages the text in a 175-pixel box, 7 rows per page. Each
 * paint also checks whether the fade started by a key has passed level 30, and only then moves to
 * the scroll scene and resets paging.
 */
public void drawStory(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.drawImage(images[10], GameShop.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
    drawPagedText(g, "夜鹰打败了变异的沙犬拿到了塞尔维森矿石标本，但是沙犬的死导致基地的中枢系统损坏，即将爆炸，夜鹰需要迅速离开这里，但是这时眼前却出现了大批的外星兽人，夜鹰是否能够成功脱离呢………", 10, 100, GameShop.screenWidth - 20, 175, images[14]);
    drawSoftKeys(g, images[5], (byte) 2);
// All three conditions are needed: the canvas is fading, its level is above 30, and a key on this
// screen started that fade (actionDone). A fade started elsewhere therefore does not cause the
// change.
if (game.fadeLevel > 30 && game.fading && actionDone) {
    screen = 99; // go to the scroll scene
    actionDone = false;
    totalPages = 0;
    pageSize = 0;
    pageNumber = 1;
    pageOffset = 0;
}
}

// full blank screen
public void drawBlank(Graphics g) {

}

/**
 * Scroll scene (99): reveals the two text rows of images[11] and then the images[12]/images[13]
 * strip, one stage at a time, by sliding black rectangles right by 4 pixels per paint.
 */
public void drawScrollScene(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    int x = 10;
    int y = 120;
    int h = 100;
    g.drawImage(images[11], x, y, Graphics.LEFT | Graphics.TOP);
    // The covers are filled in colour 0, set above, and start at the image's left edge. As a wipe
    // grows its cover moves right and the image appears from the left; with a 100-pixel image each
    // row takes 25 paints.
    g.fillRect(x + firstRowWipe, y, images[11].getWidth(), 12);
    g.fillRect(x + secondRowWipe, y + 20, images[11].getWidth(), 12);
    // The shift binds after the subtraction, so x is (screenWidth - combined width) / 2, which
    // centres the strip; a 240-pixel screen with images 80 and 60 wide gives x 50. Only images[12]
    // is drawn during the reveal.
    g.drawImage(images[12], (GameShop.screenWidth - (images[12].getWidth() + images[13].getWidth()) >> 1), GameShop.screenHeight - h, Graphics.LEFT | Graphics.BOTTOM); 
     g.fillRect((GameShop.screenWidth - (images[12].getWidth() + images[13].getWidth()) >> 1) + bottomWipe, GameShop.screenHeight - h - images[12].getHeight(), images[12].getWidth(), images[12].getHeight());
    if (firstRowWipe < images[11].getWidth()) {
        firstRowWipe += 4;
    } else if (secondRowWipe < images[11].getWidth()) {
        secondRowWipe += 4;
    } else if (bottomWipe < (images[12].getWidth() + images[13].getWidth())) {
        bottomWipe += 4;
        // shake the screen while the bottom image is still being revealed
        if( bottomWipe+4<images[12].getWidth()+images[13].getWidth()){
                 game.triggerShake();
                    }
    } else {
        // Drawn only after the reveal, right-anchored at the end of the combined width, so it sits
        // directly after images[12].
        g.drawImage(images[13], (GameShop.screenWidth - (images[12].getWidth() + images[13].getWidth()) >> 1) + images[12].getWidth() + images[13].getWidth(), GameShop.screenHeight - h, Graphics.RIGHT | Graphics.BOTTOM);
        drawSoftKeys(g, images[5], (byte) 0);
       // actionDone is set by keyPressed on screen 99 once the reveal is done. When that fade
       // passes level 30, the main menu returns and the flag clears for its next use.
       if (game.fadeLevel > 30 && game.fading && actionDone) {
    screen = 5; // back to main menu
    actionDone = false;

}
    }
}
/**
 * Intro story (13): the image is centred because the shift applies to screenWidth minus the image
 * width, and the text is paged in a 175-pixel box, 7 rows per page.
 */
public void drawIntroStory(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
    g.drawImage(images[9], GameShop.screenWidth - images[9].getWidth() >> 1, 10, Graphics.TOP | Graphics.LEFT);
    drawPagedText(g, "公元2XXX年，俄斯星球的资源已经极度稀少，往日欣欣向荣的景象早已不在,一颗带有紫色光芒的彗星冲破大气层，落到俄斯星球的南极点，造成了巨大的环境变化，各国都派专家前去研究，但是都没有什么成果，最后无疾而终。3个月前在俄斯星球的热带大陆出现了一种紫色的矿石，很有可能含有巨大的能源，人们给他命名为“塞尔维森矿石”，各国争先恐后的前去挖掘，然而当地出现了一个武装组织“克瑞斯”一直阻挡各国进入该地区。主角“夜鹰”接到潜入“克瑞斯”的任务，目标是与先前潜入基地的另一名特种兵“沙犬”接头，取回“塞尔维森矿石”标本，“沙犬”由于受伤无法及时回到部队，发出了求救信号，于是一场决定星球命运的任务开始了......", 10, 100, GameShop.screenWidth - 20, 175, images[14]);
    drawSoftKeys(g, images[5], (byte) 1);
}

    // draws one page of wrapped text and, if there are several pages, the page counter and scroll arrows
    public static void drawPagedText(Graphics g, String text, int x, int y, int width, int height, Image scrollImage) {
        // The clip is set to the text box before drawing, so rows scrolled above y or below y +
        // height are cut off; the text itself is drawn pageOffset * 25 pixels higher.
        g.setClip(x, y, width, height);
        // Stored on every paint, so the paging keys always use the row count of the text drawn
        // last. The cast to byte holds values up to 127.
        totalPages = (byte) GameShop.drawWrappedText(g, text, width, x, y - pageOffset * 25, 25, 0xFFFFFF, 0, false);
        pageSize = (byte) (height / 25);
        pageCount = (byte) (totalPages / pageSize);
        // Adds a page for a partial last page: 23 rows at 10 per page give 3 pages, while 20 rows
        // give exactly 2.
        pageCount += (totalPages % pageSize != 0) ? 1 : 0;
        if (pageCount > 1) {
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            g.drawString(pageNumber + " / " + pageCount, GameShop.screenWidth >> 1, GameShop.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
            // Each arrow is a 7 by 4 window just right of the box. The top one draws scrollImage 7
            // pixels to the left, so columns 7 to 13 show; the bottom one draws it at the window,
            // so columns 0 to 6 show. Both show the image's top 4 rows.
            g.setClip(x + width + 1, y, 7, 4);
            g.drawImage(scrollImage, x + width + 1 - 7, y, Graphics.LEFT | Graphics.TOP);
            g.setClip(x + width + 1, y + height - 4, 7, 4);
            g.drawImage(scrollImage, x + width + 1, y + height - 4, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Credits screen (10): the header with title window 1, then a text built from texts[2] and
     * texts[3], paged in a 250-pixel box at 10 rows per page.
     */
    public void drawCredits(Graphics g) {
        drawHeader(g, images[6], images[5], (byte) 1);
        drawPagedText(g, "代理发行: " + "\n" +
            GameShop.texts[2] + "\n" +
            "内容提供：" + "\n" +
            "示例游戏工作室" + "\n" +
            "客服电话：" + GameShop.texts[3], 10, 50, GameShop.screenWidth - 20, 250, images[14]);
        drawSoftKeys(g, images[5], (byte) 2);
    }

    // clears the screen and slides the header bar in from the right with its title
    public static void drawHeader(Graphics g, Image barImage, Image textImage, byte titleType) {
        // Clears the whole screen first, so every header screen starts from black.
        g.setColor(0);
        g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        // The bar's left edge is screenWidth - slideX. With 15 added per paint, a 180-pixel bar
        // slides fully in after 12 paints and then stays put.
        g.drawImage(barImage, GameShop.screenWidth - slideX, 3, Graphics.LEFT | Graphics.TOP);
        if (titleType == 0) {
            // titleType picks the strip window: 0 shows columns 168-191, 1 shows 144-167, and 2
            // shows the 48-wide columns 96-143. These are the same windows drawMainMenu uses for
            // the Help, Credits and Sound entries. So each of those screens repeats the label of
            // the menu entry that opened it.
            g.setClip(GameShop.screenWidth - slideX + 73, 13, 24, 11);
            g.drawImage(textImage, GameShop.screenWidth - slideX - 95, 13, Graphics.LEFT | Graphics.TOP);
        } else if (titleType == 1) {
            g.setClip(GameShop.screenWidth - slideX + 73, 13, 24, 11);
            g.drawImage(textImage, GameShop.screenWidth - slideX - 71, 13, Graphics.LEFT | Graphics.TOP);
        } else if (titleType == 2) {
            g.setClip(GameShop.screenWidth - slideX + 61, 13, 48, 11);
            g.drawImage(textImage, GameShop.screenWidth - slideX - 35, 13, Graphics.LEFT | Graphics.TOP);
        }
        slideX += 15;
        if (slideX > barImage.getWidth()) {
            slideX = barImage.getWidth();
        }
    }

    /**
     * Help screen (9): the header with title window 0, and the controls and game text paged in a
     * 250-pixel box; keyPressed on screen 9 wraps the paging in both directions.
     */
    public static void drawHelp(Graphics g, Image upDownImage, Image softkeyImage, Image scrollImage) {
        drawHeader(g, upDownImage, softkeyImage, (byte) 0);
        drawPagedText(g, "按键操作" + "\n" +
            "方向键上或者数字键2 向上行走" + "\n" +
            "方向键下或者数字键8 向下行走" + "\n" +
            "方向键左或者数字键4 向左行走" + "\n" +
            "方向键右或者数字键6 向右行走" + "\n" +
            "开火键或者5键 开枪射击" + "\n" +
            "数字键3 翻滚" + "\n" +
            "数字键7 装弹" + "\n" +
            "数字键9 更换武器" + "\n" +
            "连按2次方向键  翻滚" + "\n" +
            "技能说明" + "\n" +
            "掩体躲避：游戏中会有可以躲避子弹的物体，例如岩石、箱子等等，主角贴近掩体后会自动蹲下，这时位于掩体对面的子弹是无法攻击到主角的。" + "\n" +
            "掩体攻击：在掩体中射击主角会自动瞄准身旁的敌人射击，攻击结束后会立刻回到掩体中。" + "\n" +
            "翻滚：游戏中双击方向键或者按数字键3都可以翻滚，可以在一定时间内躲避子弹。" + "\n" +
            "刀攻击：当主角走到敌人身边再按开火键或者数字键5，就是使用刀攻击，威力很大但是危险较高。" + "\n" +
            "武器装备：游戏中可以使用5种武器，需要在游戏中寻找武器补给装置后方可补充弹药或者更换武器，主角可以同时携带两种武器和手雷，不同的武器攻击范围和威力都不相同，获得后按9键切换就可以使用。" + "\n" +
            "炸弹的使用：游戏中装备了炸弹之后，按攻击键会出现一个标识炸弹的落点，按方向键可以指定其攻击位置，再次按攻击键就会攻击。" + "\n" +
            "火箭筒的使用：游戏中装备了火箭筒后就可以使用，但是只能向前方直线攻击。" + "\n" +
            "射线枪的使用：射线枪可以向前方直线攻击，攻击力非常理想，但是弹药较少，并且可以激活游戏中特定的道具，装备后就可以使用。" + "\n" +
            "\n" +
            "游戏介绍" + "\n" +
            "核心战争是专门针对手机平台打造的一款战术射击游戏，区别于以往4方向或8方向射击类游戏的规则，采用了独特的“模糊瞄准系统”，在游戏中主角只要站在敌人的前方，子弹就会自动寻找敌人的位置进行攻击，游戏中还设计了5种性能截然不同的武器，配合不同的武器来击败各样的敌人，并且游戏中还设有“掩体系统”，当主角走到掩体附近的时候就会自动躲避在掩体中，这时的“模糊瞄准系统”的准确性将会更加突出，合理的利用掩体是游戏通关的关键，游戏的整体感觉突出的是一种爽快的射击感，让每一位玩家都能获得枪林弹雨的感受，体验游戏的乐趣。", 10, 50, GameShop.screenWidth - 20, 250, scrollImage);
        drawSoftKeys(g, softkeyImage, (byte) 2);
    }

    /**
     * Sound settings screen (7): the header with title window 2, then a fixed label and an on/off
     * indicator cut from the same word strip. The label window, 24 pixels left of centre, shows
     * strip columns 288 to 311.
     */
    public static void drawTitleBar(Graphics g, Image menuIconImage, Image textImage) {
        drawHeader(g, menuIconImage, textImage, (byte) 2);
        // 恢复裁剪区域
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        // 声音
        g.setClip((GameShop.screenWidth >> 1) - 24, (GameShop.screenHeight >> 1) - 5, 24, 11);
        g.drawImage(textImage, (GameShop.screenWidth >> 1) - 312, (GameShop.screenHeight >> 1) - 5, Graphics.LEFT | Graphics.TOP);
        // The indicator window is 12 pixels wide and starts 12 right of centre. Drawing the strip
        // at centre - 300 shows columns 312 to 323 when MIDI is on; drawing it at centre - 312
        // shows columns 324 to 335 when it is off.
        g.setClip((GameShop.screenWidth >> 1) + 12, (GameShop.screenHeight >> 1) - 5, 12, 11);
        if (GameShop.midiEnabled) {
            g.drawImage(textImage, (GameShop.screenWidth >> 1) - 300, (GameShop.screenHeight >> 1) - 5, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(textImage, (GameShop.screenWidth >> 1) - 312, (GameShop.screenHeight >> 1) - 5, Graphics.LEFT | Graphics.TOP);
        }
        // 绘制软键
        drawSoftKeys(g, textImage, (byte) 3);
    }

    /**
     * Each label is a 24 by 11 window into the word strip in one soft key corner, 14 pixels up
     * from the bottom. With canPlay, type 0 shows strip columns 336 to 359 at the left and 360 to
     * 383 at the right.
     */
    public static void drawSoftKeys(Graphics g, Image textImage, byte softKeyType) {
        if (GameShop.canPlay) {
            if (softKeyType == 0) {
                // draw soft key text (Left/Right)
                g.setClip(2, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, -334, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
                g.setClip(GameShop.screenWidth - 26, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, GameShop.screenWidth - 386, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
            } else if (softKeyType == 1) {
                // Type 1 keeps the left label of type 0 and replaces the right one with columns
                // 384 to 407.
                g.setClip(2, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, -334, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
                g.setClip(GameShop.screenWidth - 26, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, GameShop.screenWidth - 410, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);

            } else if (softKeyType == 2) {
                // Type 2 draws only the right label, columns 360 to 383.
                g.setClip(GameShop.screenWidth - 26, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, GameShop.screenWidth - 386, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
            } else if (softKeyType == 3) {
                // Type 3 replaces the left label with columns 504 to 527 and keeps columns 360 to
                // 383 on the right.
                g.setClip(2, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, -502, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
                g.setClip(GameShop.screenWidth - 26, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, GameShop.screenWidth - 386, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Without canPlay the labels trade sides. For type 0 the right window shows columns
            // 335 to 358 and the left shows 360 to 383. Type 1 puts columns 384 to 407 on the
            // left, type 2 puts 360 to 383 on the left, and type 3 shows 360 to 383 on the left
            // and 504 to 527 on the right.
            if (softKeyType == 0) {
                g.setClip(GameShop.screenWidth - 26, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, GameShop.screenWidth - 361, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
                g.setClip(2, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, -358, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
            } else if (softKeyType == 1) {
                g.setClip(GameShop.screenWidth - 26, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, GameShop.screenWidth - 361, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
                g.setClip(2, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, -382, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
            } else if (softKeyType == 2) {
                g.setClip(2, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, -358, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
            } else if (softKeyType == 3) {
                g.setClip(2, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, -358, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
                g.setClip(GameShop.screenWidth - 26, GameShop.screenHeight - 14, 24, 11);
                g.drawImage(textImage, GameShop.screenWidth - 26 - 504, GameShop.screenHeight - 14, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Main menu (5): the menu background, then one sliding bar per entry, 45 pixels apart from y
     * 5. Each bar carries a label window cut from the word strip or, for the extra entry,
     * moreGamesImage. The offsets change on every paint, so the selection animates without any key
     * input.
     */
    public void drawMainMenu(Graphics g) {
        g.drawImage(images[4], 0, 0, Graphics.LEFT | Graphics.TOP);
        int offset = 8;
        int barTop = 5;
        int spacing = 45;
        for (int i = 0; i < menuBarOffsets.length; i++) {
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            if (menuIndex == i) {
                // The selected bar grows by 8 per paint up to the bar width: from 120, a 180-pixel
                // bar reaches 176 after 7 paints and is clamped to 180 on the eighth.
                menuBarOffsets[i] = (short) (menuBarOffsets[i] + offset);
                if (menuBarOffsets[i] > images[6].getWidth()) {
                    menuBarOffsets[i] = (short) images[6].getWidth();
                }
                g.drawImage(images[6], GameShop.screenWidth - menuBarOffsets[i], barTop + i * spacing, Graphics.LEFT | Graphics.TOP);
            } else {
                // The other bars retract by 8 per paint down to the 120 minimum, so a bar left at
                // 180 is back at 120 after 8 paints.
                menuBarOffsets[i] = (short) (menuBarOffsets[i] - offset);
                if (menuBarOffsets[i] < 120) {
                    menuBarOffsets[i] = 120;
                }
                g.drawImage(images[6], GameShop.screenWidth - menuBarOffsets[i], barTop + i * spacing, Graphics.LEFT | Graphics.TOP);
            }
            // The length of menuBarOffsets is the only record of whether the extra entry at index 1
            // (screen 60) exists. handleMainMenuKey branches the same way, so every index after 0
            // means a different screen in the two layouts.
            if (menuBarOffsets.length == 5) {
                // Relative to the bar's left edge, the label windows show word strip columns 0-47,
                // 96-143, 168-191, 144-167 and 192-239 for entries 0 to 4.
                switch (i) {
                    case 0:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, 48, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 1:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, 48, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 35, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 2:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 73, barTop + i * spacing + 11, 24, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 95, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 3:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 73, barTop + i * spacing + 11, 24, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 71, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 4:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, 48, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 131, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                }
            } else {
                // The six-entry layout puts columns 0-47 of moreGamesImage at index 1 and moves
                // the five strip labels down one index.
                switch (i) {
                    case 0:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, 48, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 1:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, 48, 11);
                        g.drawImage(moreGamesImage, GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 2:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, 48, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 35, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 3:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 73, barTop + i * spacing + 11, 24, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 95, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 4:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 73, barTop + i * spacing + 11, 24, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 71, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 5:
                        g.setClip(GameShop.screenWidth - menuBarOffsets[i] + 61, barTop + i * spacing + 11, 48, 11);
                        g.drawImage(images[5], GameShop.screenWidth - menuBarOffsets[i] - 131, barTop + i * spacing + 11, Graphics.LEFT | Graphics.TOP);
                        break;
                }
            }
        }
        // Drawn over the menu with a full clip; the byte timer resets at 21, long before it could
        // overflow.
        if (showEmptyMsg) {
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            g.setColor(0xffffff);
            g.drawString("存档为空", GameShop.screenWidth >> 1, GameShop.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            emptyMsgTimer++;
            if (emptyMsgTimer > 20) {
                emptyMsgTimer = 0;
                showEmptyMsg = false;
            }
        }
    }

    private void handleMainMenuKey(int keyCode) {
        // Up and down wrap around: up from entry 0 goes to the last entry, index 4 or 5, and down
        // from the last entry goes to 0.
        if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = (byte) (menuBarOffsets.length - 1);
            }
        } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6) {
            ++this.menuIndex;
            if (this.menuIndex > (menuBarOffsets.length - 1)) {
                this.menuIndex = 0;
            }
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == 8 || keyCode == -6) {
            // The entry order follows the drawn layout: save menu, sound, help, credits and quit
            // for five entries, while the six-entry menu puts the link screen (60) second. Opening
            // the save menu also clears the canvas's fading flag and sets fadeLevel to 32.
            if (menuBarOffsets.length == 5) {
                if (this.menuIndex == 0) {
                    screen = 70;
                    game.fading = false;
                    game.fadeLevel = 32;
                } else if (this.menuIndex == 1) {
                    screen = 7;
                } else if (this.menuIndex == 2) {
                    screen = 9;
                } else if (this.menuIndex == 3) {
                    screen = 10;
                } else if (this.menuIndex == 4) {
                    Midlet.quit();
                }
            } else {
                if (this.menuIndex == 0) {
                    screen = 70;
                    game.fading = false;
                    game.fadeLevel = 32;
                } else if (this.menuIndex == 1) {
                    screen = 60;
                } else if (this.menuIndex == 2) {
                    screen = 7;
                } else if (this.menuIndex == 3) {
                    screen = 9;
                } else if (this.menuIndex == 4) {
                    screen = 10;
                } else if (this.menuIndex == 5) {
                    Midlet.quit();
                }
            }
        }
    }

    /**
     * Cover screen (2): draws the cover and the blinking star on every paint and waits for
     * transitionStarted; after that it flashes the light for 11 paints and moves to the main menu.
     */
    public void drawSplash(Graphics g) {

        // draw background cover
        g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        // draw the star except on every 10th frame (blinking)
        if (frame % 10 != 0) {
            // The star is skipped when frame is a multiple of 10, so it disappears for one paint
            // in ten.
            g.drawImage(images[3], GameShop.screenWidth >> 1, GameShop.screenHeight - 90, Graphics.HCENTER | Graphics.TOP);
        }
        // update animation counter every 4 ticks and cycle between 0-2
        if (frame % 4 == 0) {
            animTick = (animTick + 1) % 3;
        }
        if (!transitionStarted) {
            return;
        }
        // advance flash counter

        slideX++;
        // toggle drawing of light image every 2 frames (fake blinking effect)
        if (slideX % 2 != 0) {
            // slideX is 0 when the logo screen ends, so the light shows on the odd counts 1, 3 and
            // so on up to 11: six flashes.
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            g.drawImage(images[2], 49, 90, Graphics.LEFT | Graphics.TOP);
        }
        // once animation completes, proceed to next screen
        if (slideX > 10) {
            // At count 11 the counter goes back to 0 before fadeOut, so the first header screen
            // opened afterwards slides its bar in from 0.
            screen = 5;
            transitionStarted = false;
            slideX = 0; // reset counter
            game.fadeOut();
        }
    }

    /**
     * Logo screen (1): a black background, then the image for the current state. slideX counts
     * paints; after 41 paints, or on any key, the state advances, and after state 3 the sound
     * prompt (screen 0) follows.
     */
    public void drawLogo(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        if (logoState < 2) {
            logoState = 2;
        }
        switch (logoState) {
            case 0:
                // center image (index 1)
                g.drawImage(logoImages[1], GameShop.screenWidth >> 1, GameShop.screenHeight - logoImages[1].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 1:
                // center image (index 0)
                g.drawImage(logoImages[0], GameShop.screenWidth >> 1, GameShop.screenHeight - logoImages[0].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
                // The background colour comes from texts[5], texts[6] and texts[7], parsed as
                // decimal red, green and blue. setColor throws IllegalArgumentException for values
                // outside 0 to 255.
                g.setColor(Integer.parseInt(GameShop.texts[5]), Integer.parseInt(GameShop.texts[6]), Integer.parseInt(GameShop.texts[7]));
                g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
                g.drawImage(logoImages[0], GameShop.screenWidth >> 1, GameShop.screenHeight - logoImages[0].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            // The upper logo is centred vertically by its own height and the lower logo sits right
            // under it, so the pair extends below the centre.
            case 3:
                // upper logo image centered vertically
                g.drawImage(images[7], GameShop.screenWidth >> 1, (GameShop.screenHeight - images[7].getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
                // lower logo image right below it
                g.drawImage(images[8], GameShop.screenWidth >> 1, ((GameShop.screenHeight - images[7].getHeight()) >> 1) + images[7].getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
        }
        // advance the logo timer
        slideX++;
        // check if the timer exceeds 40 to switch to next logo or screen
        if (slideX > 40) {
            // Below state 3 the state steps and the timer restarts. At 3 the sequence ends by
            // storing 0, which drawLogo raises to 2 if the logo screen is shown again.
            if (logoState < 3) {
                logoState++;
                slideX = 0;
            } else {
                slideX = 0;
                screen = 0;
                logoState = 0;
            }
        }
    }

    /**
     * Sound prompt (0): three fixed lines around the centre and two answer labels in the bottom
     * corners, whose sides are swapped when canPlay is false, as drawSoftKeys also does.
     */
    public void drawSoundPrompt(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("开启音乐", GameShop.screenWidth >> 1, (GameShop.screenHeight >> 1) - 25, Graphics.HCENTER | Graphics.TOP);
        g.drawString("(建议关闭声音", GameShop.screenWidth >> 1, GameShop.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("使游戏更加流畅)", GameShop.screenWidth >> 1, (GameShop.screenHeight >> 1) + 25, Graphics.HCENTER | Graphics.TOP);
        if (GameShop.canPlay) {
            g.drawString("是", 10, GameShop.screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
            g.drawString("否", GameShop.screenWidth - 10, GameShop.screenHeight - 25, Graphics.HCENTER | Graphics.TOP);

        } else {
            g.drawString("否", 10, GameShop.screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", GameShop.screenWidth - 10, GameShop.screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Routes the key by screen id. Each branch only updates fields, and the change shows on the
     * next paint.
     */
    public void keyPressed(int keyCode) {
        // Any key on the logo screen ends the current logo the same way the 41-paint timer does.
        if (screen == 1) {
            
                if (logoState < 3) {
                    logoState++;
                    slideX = 0;
                } else {
                    slideX = 0;
                    screen = 0;
                    logoState = 0;
                }
            
        } else if (screen == 98) {
            if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                {
                    if (pageOffset > 0) {
                        pageOffset -= pageSize;
                        pageNumber--;
                        if (pageOffset < 0) {
                            pageOffset = 0;
                            pageNumber = 0;
                        }
                    }
                }
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6) {
                // A next page exists when the current offset plus one page is below the total:
                // with 23 rows at 10 per page, offsets 0 and 10 move on and offset 20 stays.
                if (pageOffset + pageSize < totalPages) {
                    pageOffset += pageSize;
                    pageNumber++;
                }
            } else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == 8) {
                // Confirming leaves for the sound prompt and resets every paging field, so the
                // next paged screen starts at page 1.
                screen = 0;
                totalPages = 0;
                pageSize = 0;
                pageNumber = 1;
                pageOffset = 0;
            }
        } else if (screen == 0) {

            // The left soft key turns MIDI on and the right soft key turns it off; both go to the
            // cover screen, and other keys do nothing.
            if (keyCode == -6) {

                GameShop.midiEnabled = true;
                screen = 2;
            }

            if (keyCode == -7) {

                GameShop.midiEnabled = false;
                screen = 2;
            } 

        } else if (screen == 2) {

            // Any key starts the cover transition; further presses only set the flag again.
            transitionStarted = true;

        } else if (screen == 5) {
            handleMainMenuKey(keyCode); // main menu navigation
        } else if (screen == 9) {

            if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                if (pageOffset > 0) {
                    pageOffset -= pageSize;
                    pageNumber--;
                    if (pageOffset < 0) {
                        pageOffset = 0;
                        pageNumber = 0;
                    }
                } else if (pageOffset == 0) {
                    // From the first page, up wraps to the last. With 23 rows at 10 per page this
                    // gives offset 20 and page 3. With 20 rows it gives 20, minus 10 for the
                    // exactly full last page, so offset 10 with pageNumber at pageCount 2.
                    pageOffset = (byte) ((totalPages / pageSize) * pageSize);
                    pageNumber = pageCount;
                    if (totalPages % pageSize == 0) {
                        pageOffset -= pageSize;
                    }
                }
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6 || keyCode == -6) {
                // Down, key 5 and the left soft key step forward, and wrap to the first page after
                // the last one.
                if (pageOffset + pageSize < totalPages) {
                    pageOffset += pageSize;
                    pageNumber++;
                } else {
                    pageOffset = 0;
                    pageNumber = 1;
                }
            } else if (keyCode == -7) {
                // Leaving for the main menu resets paging, so the next paged screen starts at the
                // top.
                screen = 5;
                totalPages = 0;
                pageSize = 0;
                pageNumber = 1;
                pageOffset = 0;
            }
        } else if (screen == 10) {

            // Credits paging works like help paging, on the same shared fields.
            if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                if (pageOffset > 0) {
                    pageOffset -= pageSize;
                    pageNumber--;
                    if (pageOffset < 0) {
                        pageOffset = 0;
                        pageNumber = 0;
                    }
                } else if (pageOffset == 0) {
                    pageOffset = (byte) ((totalPages / pageSize) * pageSize);
                    pageNumber = pageCount;
                    if (totalPages % pageSize == 0) {
                        pageOffset -= pageSize;
                    }
                }
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6 || keyCode == -6) {
                if (pageOffset + pageSize < totalPages) {
                    pageOffset += pageSize;
                    pageNumber++;
                } else {
                    pageOffset = 0;
                    pageNumber = 1;
                }
            } else if (keyCode == -7) {
                screen = 5;
                totalPages = 0;
                pageSize = 0;
                pageNumber = 1;
                pageOffset = 0;
            }
        } else if (screen == 13) {

            // Intro story: each confirm key shows the next page. Past the last page, or on the
            // right soft key at any page, paging is reset and the canvas starts loading the game.
            if (keyCode == -6 || keyCode == 8 || keyCode == Canvas.KEY_NUM5) {
                if (pageOffset + pageSize < totalPages) {
                    pageOffset += pageSize;
                    pageNumber++;
                } else {
                    totalPages = 0;
                    pageSize = 0;
                    pageNumber = 1;
                    pageOffset = 0;

                    game.beginLoading((byte) 0x10, (byte) 0x09);

                }
            } else if (keyCode == -7) {
                totalPages = 0;
                pageSize = 0;
                pageNumber = 1;
                pageOffset = 0;
                game.beginLoading((byte) 0x10, (byte) 0x09);

            }
        } else if (screen == 11) {
            // This new game uses a fresh array, so newGameWeapons is left untouched. Its values
            // differ from newGameWeapons.
            if (keyCode == -6) {
                // The intro story (13) comes next, with the same defaults as the save menu's
                // new-game path except for weaponTable.
                screen = 13;
                GameShop.heroHealth = 20;
                GameShop.savedLevel = 0;
                GameShop.savedStage = 17;

                GameShop.weaponTable = new int[][]{
                    {30, 400, 1},
                    {0, 0, 0},
                    {0, 0, 0},
                    {0, 0, 0},
                    {1, 5, 1}
                };
                
                GameShop.currentWeapon = 0;
                GameShop.introPending = true;

            } else if (keyCode == -7) {
                screen = 5;

            }
        } else if (screen == 17) {
          
            // Ending story paging: up moves back without wrapping, and the forward keys page on
            // and, past the last page, start the fade once.
            if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                if (pageOffset > 0) {
                    pageOffset -= pageSize;
                    pageNumber--;
                    if (pageOffset < 0) {
                        pageOffset = 0;
                        pageNumber = 0;
                    }
                }
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6 || keyCode == -6) {
                if (pageOffset + pageSize < totalPages) {
                    pageOffset += pageSize;
                    pageNumber++;
                } else if (!actionDone) {
                    game.fadeIn(false);
                    actionDone = true;

                }
            } else if (keyCode == -7 && !actionDone) {
                game.fadeIn(false);
                actionDone = true;
           
            }
        } else if (screen == 7) {
            if (keyCode == -6 || keyCode == 8 || keyCode == Canvas.KEY_NUM5) {
                // The confirm keys flip the MIDI flag on each press; drawTitleBar shows the new
                // state on the next paint.
                GameShop.midiEnabled = !GameShop.midiEnabled;
            } else if (keyCode == -7) {
                screen = 5;
            }
        } else if (screen == 99) {
            if (keyCode == -6 || keyCode == -7 || keyCode == 8 || keyCode == Canvas.KEY_NUM5) {
                // Keys end the scroll scene only after the full reveal, when bottomWipe has
                // reached the combined width, and only once per fade.
                if (bottomWipe >= images[12].getWidth() + images[13].getWidth() && !actionDone) {
                    game.fadeIn(false);
                    actionDone = true;
                }
            }
        } else if (screen == 60) {
            handleSoftKey(keyCode);
        } else if (screen == 70) {
            handleSaveMenuKey(keyCode);
        }
        return;

    }

    public void keyReleased(int keyCode) {
        // Both paths end with no action, so a key release changes nothing on any screen.
        if (screen == 1 || screen == 0 || screen == 2 || screen == 5 || screen == 9 || screen == 10 || screen == 13 || screen == 18 || screen == 17) {
            return;
        }
    }
}
