/*
 * Runs JUnit 4 tests in name order against one PhantomMIDlet, started headless in MicroEmulator
 * with an in-memory record store, so each run begins with nothing saved. All tests share the
 * static midlet, canvas and game: they hand key codes to the canvas and wait for the game's own
 * frames to act. Helpers set the menu or the player's position directly to reach a scene quickly.
 * The first test needs the sound prompt of a fresh start and the last quits the MIDlet; restarted
 * builds a second GameLoop to check what was saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet as MicroEmulator starts it, with keys given through the canvas. Each test
 * starts from a scene that it sets up; exit runs last, as it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhantomMIDletTest {

    /**
     * Key codes handed to keyPressed and keyReleased for the arrow, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static PhantomMIDlet midlet;
    static MainCanvas canvas;
    static GameLoop game;

    @BeforeClass
    public static void start() throws Exception {
        // Lets MicroEmulator's AWT code run without a display.
        System.setProperty("java.awt.headless", "true");
        // --rms memory keeps record stores in memory. --appclassloader system loads the MIDlet
        // with the system class loader, so the cast below names the class the test compiled
        // against.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PhantomMIDlet"});
        midlet = (PhantomMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.game;
        game = canvas.game;
    }

    /** Presses a key until a frame has taken it, then lets it go. */
    static void press(int code) throws Exception {
        canvas.keyPressed(code);
        // A frame copies and clears every flag, so all flags false means the press has been read.
        waitFor("a frame takes the key", () -> {
            for (boolean held : canvas.keyStates) {
                if (held) {
                    return false;
                }
            }
            return true;
        });
        canvas.keyReleased(code);
        // Gives the frame that read the key time to finish acting before the caller checks the
        // result.
        Thread.sleep(120);
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls every 20 ms, up to 600 times or about 12 seconds, then asserts with the message.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(what, done.call());
    }

    static void title(int entry) {
        // Shows the title screen directly, with the cursor on the given entry.
        game.currentState = 0;
        canvas.cursor = entry;
        canvas.state = 2;
    }

    /** Starts level `level` (0-6) as the level select does, and waits for the wipe to open. */
    static void play(int level) throws Exception {
        // Unlocks all seven levels; entry 1 is Level 1, so `level` DOWN presses reach level index
        // `level`.
        game.bestLevel = 7;
        title(1);
        press(FIRE);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        // loadProgress 0 means the wipe has opened and play takes keys.
        waitFor("level opens", () -> canvas.state == 1 && canvas.loadProgress == 0);
        assertEquals(level, game.level);
    }

    /** A new GameLoop reads what the last one saved, as at the next start. */
    static GameLoop restarted() {
        MainCanvas fresh = new MainCanvas(midlet);
        // With ready false, tick queues no further frames on this second canvas; its GameLoop
        // reads the saved records as a fresh start would.
        fresh.ready = false;
        return new GameLoop(fresh);
    }

    static void walkTo(int x, int y, int dx, int dy) throws Exception {
        // Puts the player one tile short of the target, so the key steps onto it and the tile
        // acts.
        game.playerX = x - dx;
        game.playerY = y - dy;
        press(dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP);
    }

    @Test
    public void a_soundPromptThenIntroThenTitle() throws Exception {
        // Startup leaves the sound prompt up, with the cursor on neither choice.
        assertEquals(13, canvas.state);
        press(FIRE);
        assertEquals("select with neither highlighted", 13, canvas.state);
        press(DOWN);
        assertEquals(4, canvas.cursor);
        press(UP);
        assertEquals(3, canvas.cursor);
        press(FIRE);
        assertEquals(1, game.music);
        // The intro runs by itself and ends in state 4.
        waitFor("intro ends on the image", () -> canvas.state == 4);
        press(FIRE);
        assertEquals(2, canvas.state);
        assertEquals(0, game.currentState);
    }

    @Test
    public void b_levelsListsUnlockedLevelsThenBack() throws Exception {
        // With one level unlocked the rows are the heading, Level 1 and Back.
        game.bestLevel = 1;
        title(1);
        press(FIRE);
        assertEquals(1, game.currentState);
        assertEquals(1, canvas.cursor);
        press(UP);
        assertEquals("the heading is not an entry", 1, canvas.cursor);
        press(DOWN);
        press(DOWN);
        assertEquals("Back follows Level 1", 2, canvas.cursor);
        assertFalse(canvas.arrowDown);
        press(FIRE);
        assertEquals(0, game.currentState);
    }

    @Test
    public void c_settingsTogglesMusicAndKeepsIt() throws Exception {
        title(2);
        press(FIRE);
        assertEquals(2, game.currentState);
        int before = game.music;
        Player first = canvas.player;
        press(FIRE);
        assertEquals(1 - before, game.music);
        // A fresh GameLoop reads the toggled value, so the toggle was saved.
        assertEquals(1 - before, restarted().music);
        press(FIRE);
        assertEquals("the track that music on replaces is released", Player.CLOSED, first.getState());
        // Entry 1 is Back, to the title.
        press(DOWN);
        press(FIRE);
        assertEquals(0, game.currentState);
    }

    @Test
    public void d_helpScrollsWithArrows() throws Exception {
        title(3);
        press(FIRE);
        assertEquals(3, game.currentState);
        assertFalse(canvas.arrowUp);
        assertTrue(canvas.arrowDown);
        // Eight presses against a limit of 17 - 12 = 5; the extra ones must not move the page.
        for (int i = 0; i < 8; i++) {
            press(DOWN);
        }
        assertEquals("17 lines, 12 shown", 5, game.scrollRow);
        assertTrue(canvas.arrowUp);
        assertFalse(canvas.arrowDown);
        press(FIRE);
        assertEquals(0, game.currentState);
        assertEquals(3, canvas.cursor);
    }

    @Test
    public void e_scoresOpensTheTable() throws Exception {
        title(5);
        press(FIRE);
        // Entry 5 maps to screen 7, whose single row never scrolls.
        assertEquals(7, game.currentState);
        assertFalse(canvas.arrowUp || canvas.arrowDown);
    }

    @Test
    public void f_playMovesAndScrolls() throws Exception {
        title(0);
        press(FIRE);
        waitFor("level 1 opens", () -> canvas.state == 1 && canvas.loadProgress == 0);
        assertEquals(0, game.level);
        assertEquals(30, game.energy);
        // Level 0 starts the player at (1, 1): RIGHT gives x 2, then key 9 steps down-right to (3,
        // 2).
        press(RIGHT);
        assertEquals(2, game.playerX);
        press(Canvas.KEY_NUM9); // down-right
        assertEquals(3, game.playerX);
        assertEquals(2, game.playerY);
        press(UP);
        press(UP);
        assertEquals("the wall blocks", 1, game.playerY);
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        assertEquals(10, game.playerX);
        // At x 10 the view offset is 10 * 16 - 112 = 48 pixels.
        assertEquals(48, canvas.renderer.offsetX);
    }

    @Test
    public void g_gunSpendsAmmo() throws Exception {
        play(0);
        press(FIRE);
        assertEquals(9, game.ammo);
        game.ammo = 0;
        // FIRE is held rather than released, and the test waits until a frame with no ammo sets
        // the flag.
        canvas.keyPressed(FIRE);
        waitFor("Out of ammo!", () -> game.outOfAmmo);
        canvas.keyReleased(FIRE);
        assertEquals(0, game.ammo);
    }

    @Test
    public void h_bombsBlockedByWallsAndBlastEnemies() throws Exception {
        play(0);
        press(SOFT_LEFT);
        assertEquals(1, game.weapon);
        // The tile at (2, 2) of level 0 holds a bomb pickup.
        walkTo(2, 2, 1, 0);
        assertEquals(1, game.bombs);
        assertEquals(1, game.bombCount);
        // Facing up, a wall stands within the two tiles ahead, so the bomb is kept.
        press(UP);
        press(FIRE);
        assertEquals("a wall is in the way", 4, game.attackType);
        assertEquals(1, game.bombs);
        // From (3, 3) facing down the bomb lands on (3, 5). Its blast spans columns 2-4 of rows
        // 4-6, so both enemies placed in row 6 fall, and the second kill comes inside the first
        // one's combo window.
        walkTo(3, 3, 0, 1);
        game.map[6][2] = 'E';
        game.map[6][4] = 'E';
        press(FIRE);
        assertEquals(0, game.bombs);
        assertEquals("both in the blast", 2, game.destroyCount);
        assertEquals("the second kill is a combo", 1, game.comboBonus);
    }

    @Test
    public void i_enemiesComeDieAndTouch() throws Exception {
        play(0);
        // From (16, 7) facing right, a shot reaches one of level 0's enemies.
        walkTo(16, 7, 1, 0);
        press(FIRE);
        waitFor("the shot kills", () -> game.destroyCount == 1);
        assertTrue(game.comboCount > 0);
        // At (7, 12) an enemy comes in range and touches: 30 - 10 leaves 20, and hitY 192 puts it
        // in row 12.
        walkTo(7, 12, 1, 0);
        waitFor("an enemy touches", () -> game.hitCount == 1);
        assertEquals(20, game.energy);
        assertEquals(12 * 16, game.hitY);
    }

    @Test
    public void j_messageTileShowsUntilDismissed() throws Exception {
        play(0);
        // Three steps down from the start reach message tile '1'.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertTrue(game.showingMessage);
        assertEquals(1, canvas.subIndex);
        press(DOWN);
        assertEquals("play waits", 4, game.playerY);
        press(FIRE);
        assertFalse(game.showingMessage);
    }

    @Test
    public void k_pauseAndPauseMenu() throws Exception {
        play(0);
        // Key 0 toggles pause, and a move made while paused is dropped.
        press(Canvas.KEY_NUM0);
        assertTrue(game.paused);
        press(RIGHT);
        assertEquals(1, game.playerX);
        press(Canvas.KEY_NUM0);
        press(RIGHT);
        assertEquals(2, game.playerX);
        // The right soft key opens the pause menu, and FIRE on entry 0 resumes with the position
        // kept.
        press(SOFT_RIGHT);
        assertEquals(2, canvas.state);
        assertEquals(6, game.currentState);
        press(FIRE);
        assertEquals(1, canvas.state);
        assertEquals(2, game.playerX);
    }

    @Test
    public void l_exitShowsSummaryThenNextLevel() throws Exception {
        game.score = 0;
        play(0);
        walkTo(16, 7, 1, 0);
        press(FIRE);
        waitFor("the shot kills", () -> game.destroyCount == 1);
        // (23, 17) is level 0's exit; one kill with no combo and no bomb adds exactly 100.
        walkTo(23, 17, 1, 0);
        waitFor("summary", () -> canvas.state == 7);
        assertEquals(5, game.currentState);
        assertEquals(100, game.score);
        // Lowered so that the summary's save must raise it to min(0 + 2, 7) = 2.
        game.bestLevel = 1;
        press(FIRE);
        waitFor("level 2 opens", () -> canvas.state == 1);
        assertEquals(1, game.level);
        assertEquals(2, restarted().bestLevel);
    }

    @Test
    public void m_levelFiveHasTwoPhases() throws Exception {
        // Level index 4 has two phases. Its first exit sets nextPhase, the wipe closes to 8, and
        // the second phase loads; nextPhase is back at 0 once the wipe opens.
        play(4);
        walkTo(18, 12, 1, 0);
        assertEquals(1, game.nextPhase);
        waitFor("LOADING", () -> canvas.loadProgress == 8);
        waitFor("second phase", () -> game.phaseCode == 1 && canvas.loadProgress == 0);
        assertEquals(0, game.nextPhase);
        walkTo(17, 12, 1, 0);
        waitFor("summary", () -> canvas.state == 7);
    }

    @Test
    public void n_lastLevelEndsWithTheEnding() throws Exception {
        play(6);
        walkTo(21, 16, 1, 0);
        waitFor("summary", () -> canvas.state == 7);
        press(FIRE);
        assertEquals(14, canvas.state);
        press(FIRE);
        // Select within the ending's first 31 frames is ignored.
        assertEquals("too early", 14, canvas.state);
        waitFor("text shown", () -> game.animFrame > 30);
        game.score = 0;
        press(FIRE);
        assertEquals("no row beaten: the table", 7, game.currentState);
        assertEquals(2, canvas.state);
    }

    @Test
    public void o_deathWithAHighScoreTakesTheName() throws Exception {
        play(0);
        // 450 falls between 500 and 400, so it takes row 1, and energy 10 lets one touch end the
        // game.
        game.score = 450;
        game.energy = 10;
        walkTo(7, 12, 1, 0);
        waitFor("name entry", () -> canvas.state == 6);
        assertEquals(1, game.scoreRow);
        assertEquals("rows below move down", 400, game.highScores[2]);
        assertEquals(200, game.highScores[4]);
        waitFor("form shown", () -> midlet.nameField != null);
        midlet.nameField.setString("ACE");
        // Runs the form's save command directly; the table then opens, and a restart reads back
        // the stored name and score.
        midlet.commandAction(midlet.saveCommand, null);
        assertEquals(7, game.currentState);
        GameLoop next = restarted();
        assertEquals("ACE", next.names[1]);
        assertEquals(450, next.highScores[1]);
    }

    @Test
    public void z_exitSavesAndEnds() throws Exception {
        game.bestLevel = 3;
        title(6);
        press(FIRE);
        // Quitting clears canvas.ready, so tick queues no more frames; the test then reads the
        // progress store directly.
        assertFalse(canvas.ready);
        assertEquals("saved progress: best level", 3, RecordStore.openRecordStore("progress", false).getRecord(1)[0]);
    }
}
