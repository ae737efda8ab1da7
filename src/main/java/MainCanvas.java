/*
 * Draws each screen of the game on a full-screen canvas, turns key events into a boolean key
 * table, and plays MIDI tracks. paint switches on state to draw the sound prompt, the menus, the
 * gameplay HUD, loading, intro, ending and score screens. Most of what it shows comes from the
 * shared GameLoop object held in game. Menu and message text comes from string arrays sliced by
 * offset tables and is drawn by drawText from bitmap font sheets. keyPressed and keyReleased fill
 * keyStates, and run performs one game tick after a short sleep; game must be set before any state
 * other than 13 is painted.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends FullCanvas implements Runnable {

    // ======================== Scene State & Layout ========================
    public short width, height;
    /**
     * Indices 0 to 12 hold Canvas game actions as returned by getGameAction, and 13 to 20 hold the
     * named key slots below, so the array needs all 21 entries.
     */
    public boolean keyStates[];
    public byte loadProgress;         // width of the loading wipe, 8 = whole screen covered
    /**
     * Selects the screen in paint: 13 sound prompt, 1 gameplay, 2 menus, 3 loading, 4 full-screen
     * image, 5 intro, 6 name entry, 7 score summary, 14 ending text.
     */
    public int state;
    /**
     * Menu selection index; on the sound prompt 3 means YES and 4 means NO.
     */
    public int cursor;
    /**
     * Entry count of the current frameOffsets slice, recomputed by paint and drawSubMenu before
     * each use.
     */
    public int sliceLength;
    public PhantomMIDlet midlet;
    public GameLoop game;
    public PlayerState renderer;
    public final int KEY_ACTION = 13;
    /**
     * Shares slot 13 with KEY_ACTION, so either name reads the same flag.
     */
    public final int KEY_SELECT = 13;
    public final int KEY_UP = 14;
    public final int KEY_RIGHT = 15;
    public final int KEY_LEFT = 16;
    public final int KEY_DOWN = 17;
    public final int KEY_HASH = 18;
    public final int KEY_STAR = 19;
    public final int KEY_BACK = 20;
    // ======================== Rendering Resources ========================
    public boolean arrowUp;
    /**
     * Read by paint in states 1 and 2 to draw the down triangle; arrowUp does the same for the up
     * triangle.
     */
    public boolean arrowDown;

    /**
     * Two font sheets, indexed by fontType, so fontType must be 0 or 1.
     */
    public Image fontImage[];
    public Image topbarImage;
    public Image bottombarImage;
    public Image ii_logoImage;
    public Image skullImage;

    // ======================== Audio ========================
    public Player player;
    /**
     * Id of the track last passed to playMusic, or -1 while none has been recorded; stopMusic acts
     * only when it is 0 or more.
     */
    public int musicid;
    public int frameCount;
    /**
     * Game action from the last unmapped key code, kept only as scratch for setKeyState.
     */
    public int gameAction;

    // ======================== Menu Layout Data ========================
    public short subIndex;
    /**
     * Start (inclusive) and end (exclusive) of the string slice being drawn, shared as scratch by
     * paint and drawMenuItems.
     */
    public int fromMenu, endMenu;

    /**
     * One row per game.level; each pair of neighbouring values bounds one message in
     * game.dataStrings, chosen by subIndex. Every row is ascending, so each slice has a positive
     * length.
     */
    public final byte[][] menuItemOffsets = {
        {0, 3, 8, 11, 13, 16, 18, 19, 24, 26, 28, 31, 34, 37, 43, 46, 47},
        {0, 1, 2, 9, 13, 16, 19, 22, 23, 26, 27, 28, 36, 37, 39, 41, 43, 46},
        {0, 1, 3, 7, 8, 15, 16, 19, 22, 26, 30, 32},
        {0, 3},
        {0, 1, 2, 3, 4, 5, 6, 7, 11, 15},
        {0, 3, 5, 7, 14, 17, 23, 24, 31, 32},
        {0, 2, 7, 8}
    };

    /**
     * Index into fontImage used by drawText; callers set it before drawing and often save it in
     * prevFont to restore it afterwards.
     */
    public int fontType;
    public int prevFont;

    /**
     * Holds the characters of the text drawText last drew.
     */
    public char ch[];

    /**
     * Starts on the sound prompt (state 13) with the loading wipe fully closed.
     */
    public MainCanvas(PhantomMIDlet m) {
        midlet = m;
        width = 240;
        height = 320;
        ready = true;
        keyStates = new boolean[21];
        loadProgress = 8;
        state = 13;
        musicid = -1;
        fontType = 1;

        // A missing resource throws and skips the rest of the block, so the images after it and
        // the first track stay unloaded.
        try {
            ii_logoImage = Image.createImage("/iglogo");
            skullImage = Image.createImage("/loaderSkull_big");
            fontImage = new Image[2];
            fontImage[0] = Image.createImage("/f2");
            fontImage[1] = Image.createImage("/f3");

            // Pre-loads track 0, which the first playMusic call starts because musicid is still
            // -1.
            loadMusic(0);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fresh player for the resource named by the track number plus ".mid", playing once;
     * on failure player keeps its previous value.
     */
    public void loadMusic(int i) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(i + ".mid"), "audio/midi");
            player.setLoopCount(1);
        } catch (Exception e) {
        }
    }

    /**
     * Sets or clears the slots a key code maps to; press and release both come through here with
     * pressed true or false.
     */
    private void setKeyState(int code, boolean pressed) {
        // During loading (state 3) every key is cleared and the event itself is dropped.
        if (state == 3) {
            for (int i = 0; i < 21; i++) {
                keyStates[i] = false;
            }
            return;
        }

        try {
            switch (code) {
                // Codes -7 and 22 set both the back slot and the select slot, so either key also
                // works as select.
                case -7:
                case 22:
                    keyStates[KEY_BACK] = pressed;
                    keyStates[KEY_SELECT] = pressed;
                    break;

                // Code -6 sets the star slot together with select.
                case -6:
                    keyStates[KEY_STAR] = pressed;
                    keyStates[KEY_SELECT] = pressed;
                    break;
                // KEY_NUM0 reaches here in any state, because keyPressed filters only keys 1 to 9.
                case KEY_NUM0:
                    keyStates[KEY_HASH] = pressed;
                    break;

                case KEY_NUM9: // DOWN
                    keyStates[KEY_DOWN] = pressed;
                    break;

                case KEY_NUM7: // LEFT
                    keyStates[KEY_LEFT] = pressed;
                    break;

                case KEY_NUM3: // RIGHT
                    keyStates[KEY_RIGHT] = pressed;
                    break;

                case KEY_NUM1: // UP
                    keyStates[KEY_UP] = pressed;
                    break;

                default: { // Arrow keys and fire button
                    // getGameAction can throw for an unknown code; the catch below swallows it,
                    // leaving the table unchanged.
                    gameAction = getGameAction(code);
                    // Only actions below 13 are stored, keeping them out of the named slots from
                    // 13 upward.
                    if (gameAction < 13) {
                        keyStates[gameAction] = pressed;
                    }
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void keyPressed(int keycode) {
        // Digit keys 1 to 9 count only in gameplay; KEY_NUM1 to KEY_NUM9 are consecutive codes, so
        // 2, 4, 5, 6 and 8 are dropped here too.
        if (state != 1 && keycode >= KEY_NUM1 && keycode <= KEY_NUM9) {
            return;
        }
        // The intro and loading screens ignore presses entirely.
        if (state == 5 || state == 3) {
            return;
        }
        setKeyState(keycode, true);
    }

    /**
     * Releases are never filtered, so a key pressed before a state change still clears when let
     * go.
     */
    @Override
    public void keyReleased(int keycode) {
        setKeyState(keycode, false);
    }

    /**
     * Restarts track 0 when the canvas is shown again on a menu or the full-screen image.
     */
    @Override
    public void showNotify() {
        if (state == 2 || state == 4) {
            playMusic(0);
        }
    }

    /**
     * Music stops whenever the canvas is hidden.
     */
    @Override
    public void hideNotify() {
        stopMusic();
        // If gameplay is interrupted while the wipe is open, the game is sent to menu screen 6
        // with the cursor on the first entry.
        if (state == 1 && loadProgress < 8) {
            game.loaded = true;
            game.currentState = 6;
            cursor = 0;
            state = 2;
            // Clearing select and fire keeps the key that was held when the canvas was hidden from
            // choosing a menu entry on return.
            keyStates[KEY_SELECT] = false;
            keyStates[Canvas.FIRE] = false;

        }
    }
    /**
     * While false, paint shows only the centred logo on black.
     */
    public boolean ready;

    /**
     * Repaints the whole screen for the current state, then the menu arrows in states 1 and 2.
     */
    @Override
    public void paint(Graphics g) {
        // GC check before render
        int gcAttempts = 0;
        // Requests collection while free memory is under 51200 bytes, giving up after 101 calls so
        // the frame is never blocked for good.
        while (Runtime.getRuntime().freeMemory() < 1024 * 50) {
            System.gc();
            if (++gcAttempts > 100) {
                break;
            }
        }

        if (ready) {
            // Gameplay fills its own background, so only the other states start from black here.
            if (state != 1) {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
            }

            switch (state) {
                case 13:
                    g.setColor(0x00ffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    fontType = 1;
                    g.drawString("Do you want to", width / 2, 75, 17);
                    g.drawString("enable sound ?", width / 2, 95, 17);
                    // The highlighted answer is drawn purple, the other one white.
                    if (cursor == 3) {
                        g.setColor(78, 2, 128);
                    } else {
                        g.setColor(0x00ffffff);
                    }
                    g.drawString("YES", width / 2, 120, 17);
                    if (cursor == 4) {
                        g.setColor(78, 2, 128);
                    } else {
                        g.setColor(0x00ffffff);
                    }
                    g.drawString("NO", width / 2, 140, 17);
                    g.setColor(0x00ffffff);
                    g.drawString("Select", 4, height - 21, 20);
                    break;
                case 6:
                    // Hands the name entry over to the MIDlet on every repaint in this state.
                    midlet.showNameEntry();
                    break;
                // Draws the scene first, then the HUD over it, then the loading wipe over
                // everything.
                case 1:
                    // Gameplay
                    g.setColor(0, 16, 88);
                    g.fillRect(0, 0, width, height);

                    renderer.drawScene(g, 0, 0);

                    fontType = 0;

                    // The message stays for three frames: outOfAmmoFrames counts 0, 1, 2, and on
                    // the fourth frame the flag and counter are cleared.
                    if (game.outOfAmmo && game.outOfAmmoFrames < 3) {
                        // drawText recentres x for flag 20, so only y matters: (40 - 10) << 3 is
                        // 240, drawn at 238 after drawText lifts it 2 px.
                        drawText("Out of ammo!", (width >> 3) << 1, (height >> 3) - 10 << 3, 20, g);
                        game.outOfAmmoFrames++;
                    } else {
                        game.outOfAmmoFrames = 0;
                        game.outOfAmmo = false;
                    }

                    if (!game.sceneCovered) {
                        if (game.attackType == 4 && game.weapon == 1) {
                            // y is ((40 - 5) << 2) + 70 = 210; x is replaced by centring.
                            drawText("Sight blocked!", (width >> 3 << 2) - 70, ((height >> 3) - 5 << 2) + 70, 20, g);
                        }
                    }

                    // A message is drawn from the dataStrings slice that subIndex selects.
                    if (game.showingMessage) {
                        drawMenuItems(g, -1, 54);
                    }

                    g.drawImage(ii_logoImage, 0, height - 32, 20);

                    // The frame around the pause area alternates cyan and blue as animFrame steps.
                    if (game.paused) {
                        if (game.animFrame % 2 == 0) {
                            g.setColor(0, 255, 255);
                        } else {
                            g.setColor(0, 0, 255);
                        }
                        g.drawRect(92, 277, 45, 17);
                        game.animFrame++;
                    }

                    // skull icon
                    if (game.weapon == 1) {
                        // The weapon selects which part of the skull image is clipped in; the clip
                        // is then widened again so later drawing is not confined.
                        g.setClip(15, 284, 13, 7);
                        g.drawImage(skullImage, 4, 300, 20);
                        g.setClip(0, 0, 300, 320);
                    } else {
                        g.setClip(15, 304, 11, 5);
                        g.drawImage(skullImage, 15, 304, 20);
                        g.setClip(0, 0, 300, 320);
                    }

                    // Energy bar, blinking when low
                    g.setColor(0xfe, 0, 0);

                    // Bar length scales energy by 36/30, multiplying first: 30 gives 36 px, 10
                    // gives 12 px. At 10 or less it shows only on frames where frameCount is a
                    // multiple of three.
                    if (game.energy > 10) {
                        g.fillRect(154, 304, game.energy * 36 / 30, 5);
                    } else if (frameCount % 3 == 0) {
                        g.fillRect(154, 304, game.energy * 36 / 30, 5);
                    }
                    // frameCount advances once per frame while energy is low; the intro also uses
                    // it and resets it when it ends.
                    if (game.energy <= 10) {
                        frameCount++;
                    }

                    // show bombs held or ammo count
                    prevFont = fontType;
                    fontType = 0;
                    // The counter shows bombs for weapon 1 and ammo otherwise; flag 30 keeps x, so
                    // it lands at 55 after the 35 px shift.
                    if (game.weapon == 1) {
                        drawText("" + game.bombs, 20, 306, 30, g);
                    } else {
                        drawText("" + game.ammo, 20, 306, 30, g);
                    }
                    fontType = prevFont;

                    // combo bar - more lines light up as the combo count grows
                    if (game.comboCount > 5) {
                        // Each threshold adds a line one pixel higher and one pixel further left;
                        // past 59 the upper lines show only while comboCount is even.
                        g.setColor(0x19, 0x95, 0);
                        g.drawLine(111, 295, 131, 295);
                    }
                    if (game.comboCount > 11) {
                        g.setColor(0x35, 0xa2, 0);
                        g.drawLine(110, 294, 130, 294);
                    }
                    if (game.comboCount > 18) {
                        g.setColor(0x5e, 0xb5, 0);
                        g.drawLine(109, 293, 129, 293);
                    }
                    if (game.comboCount > 23) {
                        g.setColor(0x87, 0xc8, 0);
                        g.drawLine(108, 292, 128, 292);
                    }
                    if (game.comboCount > 29) {
                        g.setColor(0xb0, 0xdb, 0);
                        g.drawLine(107, 291, 127, 291);
                    }
                    if (game.comboCount > 35) {
                        g.setColor(0xcb, 0xe7, 0);
                        g.drawLine(106, 290, 126, 290);
                    }
                    if (game.comboCount > 41) {
                        g.setColor(0xf5, 0xfa, 0);
                        g.drawLine(105, 289, 125, 289);
                    }
                    if (game.comboCount > 47) {
                        g.setColor(0xff, 0xed, 0);
                        g.drawLine(104, 288, 124, 288);
                    }
                    if (game.comboCount > 53) {
                        g.setColor(0xff, 0xcc, 0);
                        g.drawLine(103, 287, 123, 287);
                    }
                    if (game.comboCount > 59 && game.comboCount % 2 == 0) {
                        g.setColor(0xff, 0xb1, 0);
                        g.drawLine(102, 286, 122, 286);
                    }
                    if (game.comboCount > 65 && game.comboCount % 2 == 0) {
                        g.setColor(0xff, 0x94, 0);
                        g.drawLine(101, 285, 121, 285);
                    }
                    if (game.comboCount > 71 && game.comboCount % 2 == 0) {
                        g.setColor(0xff, 0x66, 0);
                        g.drawLine(100, 284, 120, 284);
                    }
                    if (game.comboCount > 77 && game.comboCount % 2 == 0) {
                        g.setColor(0xff, 0x3b, 0);
                        g.drawLine(99, 283, 119, 283);
                    }

                    // show phase number on level 4
                    if (game.level == 4 && loadProgress <= 0) {
                        // The phase number appears only once the wipe has fully opened.
                        drawText("" + (game.phaseCode + 1), 72, 286, 20, g);
                    }

                    // flashing "INTRUDER ALERT" warning on level 1
                    if (game.hitCount > 0 && game.level == 1 && game.comboCount % 4 == 0) {
                        fontType = 0;
                        // Flag 17 recentres x, so the second copy lands on the same x and one
                        // pixel lower, thickening the text.
                        drawText("INTRUDER ALERT!", game.hitX - renderer.offsetX + 88, game.hitY - renderer.offsetY + 5, 17, g);
                        drawText("INTRUDER ALERT!", game.hitX - renderer.offsetX + 1 + 88, game.hitY - renderer.offsetY + 6, 17, g);
                    }

                    // loading wipe
                    if (loadProgress > 0) {
                        g.setColor(0);
                        // Each bar is (30 * loadProgress) >> 1 px wide, one from the left edge and
                        // one from the right; at 8 each is 120 px and they meet, at 4 each is 60
                        // px.
                        g.fillRect(0, 0, (width >> 3) * loadProgress >> 1, (height >> 3) * 8);
                        g.fillRect(0 + (width >> 3) * 8 - ((width >> 3) * loadProgress >> 1), 0, (width >> 3) * loadProgress >> 1, (height >> 3) * 8);
                        // LOADING appears only when the screen is fully covered and
                        // game.nextPhase is non-zero.
                        if (loadProgress >= 8 && game.nextPhase != 0) {
                            drawText("LOADING", 88, 124, 17, g);
                        }
                    }

                    break;
                case 2:
                    // Title screen (currentState 0) draws the bottom bar and the Select label; -30
                    // plus the 35 px shift puts the label at x 5.
                    if (game.currentState == 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        g.drawImage(bottombarImage, 35, height - bottombarImage.getHeight() - 50, 20);
                        // draw softkey prompts
                        drawText("Select ", -30, 275, 30, g);
                    }
                    // Help and About scroll through drawSubMenu; every other menu uses
                    // drawMenuItems.
                    if (game.currentState == 3 || game.currentState == 4) {
                        drawSubMenu(g, 7, 35);
                    } else {
                        drawMenuItems(g, 25, 100);
                    }
                    // These screens get the bottom bar drawn over their text.
                    if (game.currentState == 2 || game.currentState == 7 || game.currentState == 3 || game.currentState == 1 || game.currentState == 4) {
                        g.drawImage(bottombarImage, 35, height - bottombarImage.getHeight() - 50, 20);
                    }
                    break;
                case 3:

                    // Loading screen: keys are cleared by setKeyState while here.
                    fontType = 1;
                    drawText("LOADING", 88, 124 + 20, 17, g);
                    break;
                case 5:
                    // Intro logo animation
                    if (game.stageTimer < 145) {
                        // stageTimer runs to 145 frames, and from frame 61 frameCount grows by one
                        // each frame; at stageTimer 100 frameCount is 40.
                        game.stageTimer++;
                        if (game.stageTimer > 60) {
                            frameCount++;
                        }
                        g.drawImage(ii_logoImage, (getWidth() >> 1), (getWidth() >> 1) - 30, 3);

                        g.setColor(0xff0000);
                        // Before frame 95 two red lines slide along y 194; afterwards a red fill
                        // rises behind the skull inside a 40 x 60 clip.
                        if (game.stageTimer < 95) {
                            g.drawLine(240 - game.stageTimer, 194, 330 - game.stageTimer, 194);
                            g.drawLine(0 + game.stageTimer, 194, -90 - game.stageTimer, 194);
                        } else {
                            g.setClip(103, 135, 40, 60);
                            // The fill's top is 217 - frameCount and its bottom stays at 217, so
                            // it grows upward by a pixel per frame.
                            g.fillRect(103, 217 - frameCount, 39, 0 + frameCount);
                            g.setClip(35, 0, 176, 208);

                            g.drawImage(skullImage, 103, 135, 20);
                            g.drawLine(94, 194, 177 - frameCount + 58, 194);
                            g.drawLine(0 + frameCount, 194, 140, 194);
                        }
                    } else {
                        // When the intro ends the full-screen image follows, and frameCount is
                        // reset for its later use by the energy blink.
                        state = 4;
                        frameCount = 0;
                    }
                    break;
                case 14:
                    g.drawImage(ii_logoImage, 88, 104, 3);
                    fontType = 1;
                    // Ending text beside two tile images from the renderer; the second block
                    // appears once animFrame passes 30.
                    g.drawImage(game.renderer.tiles[1][209], 5, 5, 20);
                    drawText("I raised the dead,", 30, 5, 20, g);
                    drawText("but even they could", 5, 23, 20, g);
                    drawText("not kill him...", 5, 41, 20, g);
                    if (game.animFrame > 30) {
                        g.drawImage(game.renderer.tiles[1][195], 5, 150, 20);
                        drawText("No one can kill the", 30, 150, 20, g);
                        drawText("Ghost Who Walks!", 5, 168, 20, g);
                    }
                    break;
                case 7:
                    // Score summary
                    g.setColor(0xb8, 0xa3, 0x6b);
                    g.drawRect(10, 25, 211, 145);

                    // Score summary labels come from the frameOffsets slice of the current screen;
                    // its first entry is the heading.
                    fromMenu = game.frameOffsets[game.currentState];
                    endMenu = game.frameOffsets[game.currentState + 1];
                    sliceLength = endMenu - fromMenu;
                    fontType = 1;
                    drawText(game.outputStrings[fromMenu], 10, 10, 17, g);
                    fontType = 1;
                    // Slot sc matches label sc and -1 marks a label without a value; e.g.
                    // comboBonus 2, destroyCount 3, bombCount 1 gives 100, 300, 20 and a total of
                    // 420 in slot 11. With 12 slots, the slice must be at most 12 entries.
                    int[] scoreData = {-1, -1, game.comboBonus, 50 * game.comboBonus,
                        -1, game.destroyCount, 100 * game.destroyCount,
                        -1, game.bombCount, 20 * game.bombCount,
                        -1, (50 * game.comboBonus) + (100 * game.destroyCount) + (20 * game.bombCount)};

                    // Starts at 1 because entry 0 was drawn as the heading; each row is 10 px
                    // below the last.
                    for (int sc = 1; sc < sliceLength; sc++) {
                        if (scoreData[sc] != -1) {
                            drawText(" : " + scoreData[sc], 105, 25 + sc * 10, 30, g);
                        }
                        drawText(game.outputStrings[sc + fromMenu], 19, 25 + sc * 10, 30, g);
                    }

                    fontType = 1;
                    drawText("OK", -30, 275, 30, g);
                    break;
                case 4:
                    // Full-screen image
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);

                    g.drawImage(topbarImage, 0, 0, 20);
                    break;
                default:
                    break;
            }

            // Draw the arrow indicators
            if (state == 1 || state == 2) {
                // arrowUp draws an upward triangle and arrowDown a downward one. On the title
                // screen they sit at fixed spots shifted 35 px right, like the font.
                int pos_x = width >> 1;
                // Default arrow spot is centred 25 px above the bottom edge, in purple; the title
                // screen moves it and turns it orange.
                int pos_y = height - 25;
                g.setColor(122, 3, 201);

                if (game.currentState == 0) {
                    g.setColor(255, 174, 0);
                    pos_x = 93;
                    pos_y = 39;
                }
                if (arrowUp) {
                    // Up triangle: row i is 2i + 1 px wide at y pos_y + i - 6, a single-pixel tip
                    // at the top widening to 11 px.
                    for (int i = 5; i >= 0; i--) {
                        if (game.currentState == 0) {
                            g.drawLine(pos_x - i - 5 + 35, pos_y + i - 6, pos_x + i - 5 + 35, pos_y + i - 6);
                        } else {
                            g.drawLine(pos_x - i - 5, pos_y + i - 6, pos_x + i - 5, pos_y + i - 6);
                        }
                    }
                }
                if (game.currentState == 0) {
                    pos_x = 93;
                    pos_y = 53;
                }
                if (arrowDown) {
                    // Down triangle: row i sits at y pos_y - i + 8, so the widest row is on top
                    // and the tip at pos_y + 8.
                    for (int i = 5; i >= 0; i--) {
                        if (game.currentState == 0) {
                            g.drawLine(pos_x - i + 5 - 10 + 35, pos_y - i + 8, pos_x + i + 5 - 10 + 35, pos_y - i + 8);
                        } else {
                            g.drawLine(pos_x - i + 5 - 10, pos_y - i + 8, pos_x + i + 5 - 10, pos_y - i + 8);
                        }
                    }
                }
            }
        } else {
            // Splash shown while ready is false.
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(ii_logoImage, (width >> 1), (height >> 1), 3);
        }
    }

    /**
     * Lists up to 12 lines, 11 px apart, starting at game.scrollRow within the screen's slice.
     * The font is saved and restored.
     */
    public void drawSubMenu(Graphics g, int x, int y) {

        // Uses scrollRow as the first line, so the caller keeps it within the slice.
        sliceLength = game.frameOffsets[game.currentState + 1] - game.frameOffsets[game.currentState];

        int mi, row;
        if (game.currentState == 4 || game.currentState == 3) {
            // Stops at the slice end or after 12 rows, whichever comes first.
            for (mi = game.scrollRow, row = 0; mi < sliceLength && row < 12; mi++, row++) {
                drawText(game.outputStrings[game.frameOffsets[game.currentState] + mi], x, y + row * 11, 20, g);
            }
        }
        prevFont = fontType;
        fontType = 1;
        if (game.currentState == 3) {
            drawText("Help", width / 2, 10, 17, g);
        } else if (game.currentState == 4) {
            drawText("About", width / 2, 10, 17, g);
        }
        // The Back label keeps x, landing at x 5 after the 35 px shift.
        drawText("Back", -30, height - 15, 30, g);
        fontType = prevFont;
    }

    /**
     * On the title screen only the entry under the cursor is shown. For a message the slice comes
     * from menuItemOffsets and dataStrings instead of frameOffsets and outputStrings.
     */
    public void drawMenuItems(Graphics g, int x, int y) {
        // Menus other than the title list every entry of their slice.
        if (game.currentState != 0) {

            if (!game.showingMessage) {
                fromMenu = game.frameOffsets[game.currentState];
                endMenu = game.frameOffsets[game.currentState + 1];

            } else {
                // subIndex must be at least 1; e.g. level 0 with subIndex 2 gives entries 3 to 7,
                // five lines.
                fromMenu = menuItemOffsets[game.level][subIndex - 1];
                endMenu = menuItemOffsets[game.level][subIndex];
            }

            if (state == 2) {
                if (game.currentState == 1) { //level select menu.
                    // The level list shows its first entry plus bestLevel levels; e.g. bestLevel 2
                    // gives three entries.
                    endMenu = fromMenu + game.bestLevel + 1;
                }
            }

            for (int i = fromMenu; i < endMenu; i++) {
                if (state == 2 && game.currentState != 4 && game.currentState != 3 && game.currentState != 7) {
                    // The entry under the cursor uses font 0 and the rest font 1.
                    if (cursor == i - fromMenu) {
                        fontType = 0;
                    } else {
                        fontType = 1;
                    }
                }
                if (game.currentState != 7) {
                    if (game.showingMessage) {
                        drawText(game.dataStrings[i], x + 5, y + 12 * (i - fromMenu) + 15, 20, g);
                    } else {
                        if (state == 2 && game.currentState == 1) {
                            if (i == fromMenu) {
                                fontType = 0;
                                // In the level list the first entry is a heading 20 px above the
                                // rest, and every later row moves 10 px further down.
                                drawText(game.outputStrings[i], x, y + 12 * (i - fromMenu) - 70, 17, g);
                            } else {
                                drawText(game.outputStrings[i], x, y + 12 * (i - fromMenu) - 50, 17, g);
                            }
                        } else {
                            drawText(game.outputStrings[i], x, y + 12 * (i - fromMenu) - 20, 17, g);
                        }
                    }
                    if (state == 2 && game.currentState == 1) {
                        if (i + 1 == endMenu) {//show last back button
                            // Back takes the cursor index right after the last entry.
                            if (cursor == i - fromMenu + 1) {
                                fontType = 0;
                            } else {
                                fontType = 1;
                            }
                            drawText("Back", x, y + 12 * (i - fromMenu + 1) - 50, 17, g);
                        }
                    }
                } else { //high score table

                    // The score screen draws the five names and scores on every pass of the loop.
                    fontType = 0;
                    drawText("NAME" + "     " + "SCORE", 20, 50, 30, g);
                    fontType = 1;
                    for (int c = 0; c < 5; c++) {
                        drawText(game.names[c], 20, 70 + c * 15, 30, g);

                        drawText("" + game.highScores[c], 100, 70 + c * 15, 30, g);

                    }
                }



                if (game.currentState == 1 && i == fromMenu && state == 2) {//in the level select, shift the rows after the first one down.
                    y += 10;
                }
            }

        } else {
            fromMenu = game.frameOffsets[game.currentState];
            // The title shows one entry, the one the cursor selects.
            drawText(game.outputStrings[fromMenu + cursor], 9, 45, 17, g);
        }
        if (state == 2 && game.currentState != 0) {
            g.setColor(0, 255, 0);

            prevFont = fontType;
            fontType = 1;

            // Info screens offer only Back; the others offer Select.
            if (game.currentState == 7 || game.currentState == 4 || game.currentState == 3) {
                drawText("Back", -30, height - 18, 30, g);

            } else {
                drawText("Select", -30, height - 18, 30, g);
            }
            fontType = prevFont;
        }
    }

    /**
     * Flags choose the layout, not Graphics anchors: 17 and 20 centre the text on column 88 and
     * ignore x, 30 and 99 keep x, other values draw no glyphs. Every glyph is shifted 35 px right.
     */
    public void drawText(String text, int x, int y, int flags, Graphics g) {

        // On screens 2 and 6, the exact string Music becomes Music On when game.music is 1,
        // else Music Off.
        if (game.currentState == 2 || game.currentState == 6) {
            // Only the exact string Music is replaced.
            if (text.compareTo("Music") == 0) {
                if (game.music == 1) {
                    text = "Music On";
                } else {
                    text = "Music Off";
                }
            }
        }
        int textlen = text.length();
        int glyph;
        ch = text.toCharArray();
        // All text is lifted 2 px above the requested y.
        y -= 2;
        if (flags == 17) {
            // Centring example: "LOADING" has 7 glyphs, 49 px, so x is 88 - 24 = 64, drawn from
            // 99.
            x = (88 - (textlen * 7 >> 1));
        } else {
            if (flags == 20) {
                x = (88 - (textlen * 7 >> 1));
            }
        }

        // each glyph is cut out of a 13-column font sheet with 7x12 cells
        if (flags == 17 || flags == 99) {
            for (byte idx = 0; idx < textlen; idx++) {
                // Lower-case input draws the upper-case glyph.
                glyph = Character.toUpperCase(ch[idx]);
                // Control characters draw nothing but still take a cell, as idx keeps advancing.
                if (glyph < ' ') {
                    continue;
                }
                // The clip exposes one 7 x 12 cell at the glyph's place, and the sheet is drawn
                // shifted so the wanted cell falls there.
                g.setClip(x + idx * 7 + 35, y, 7, 12);

                if (flags != 99) {
                    // Cell index is the code minus 32: 'A' (65) gives 33, column 33 % 13 = 7 and
                    // row 33 / 13 = 2, so the sheet is shifted 49 px left and 24 px up.
                    g.drawImage(fontImage[fontType], x + idx * 7 - (glyph - 32) % 13 * 7 + 35, y - (glyph - 32) / 13 * 12, 20);
                } else {
                    g.drawImage(fontImage[fontType], x + idx * 7 - (glyph - 32) % 13 * 7 + 35, y - (glyph - 32) / 13 * 12, 20);
                }
            }
        } else {
            if (flags == 20 || flags == 30) {
                for (byte idx = 0; idx < textlen; idx++) {
                    glyph = Character.toUpperCase(ch[idx]);
                    if (glyph < ' ') {
                        continue;
                    }
                    g.setClip(x + idx * 7 + 35, y, 7, 12);
                    g.drawImage(fontImage[fontType], x + idx * 7 - (glyph - 32) % 13 * 7 + 35, y - (glyph - 32) / 13 * 12, 20);
                }
            }
        }
        // Resets the clip to the full screen so later drawing is not confined to the last glyph
        // cell.
        g.setClip(0, 0, this.width, this.height);
        // On the settings menu each drawText call also draws the SETTINGS heading at (100, 50) in
        // the system font.
        if (game.currentState == 2) {
            if (state == 2) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(200, 10, 0);
                g.drawString("SETTINGS", (this.width / 2) - 20, (this.height / 2) - 110, 20);
            }
        }
    }

    /**
     * Each call performs one tick after a 50 ms pause; exceptions, interruption included, are
     * swallowed.
     */
    public void run() {
        try {
            System.gc();
            Thread.sleep(50);
            game.tick();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the player only once a track id is recorded and the player is playing; errors are
     * ignored.
     */
    public void stopMusic() {
        try {
            if (musicid >= 0) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Music 0 means none and leaves musicid unchanged.
     */
    public void playMusic(int id) {
        // Music 0 means none and leaves musicid unchanged.
        if (game.music == 0) {
            return;
        }
        try {
            if (musicid != -1) {  // stop and release the previous track and load the new one
                stopMusic();
                // The old player is closed before loadMusic replaces it, releasing its resources.
                player.close();
                loadMusic(id);
            }
            // Only music 1 starts playback; other non-zero values record the track without
            // playing it.
            if (game.music == 1) {
                player.start();
            }
            // Recorded even when nothing starts, so a later call will swap tracks.
            musicid = id;
        } catch (Exception e) {
        }

    }
}
