/*
 * Runs the game one frame at a time: tick takes the canvas's key flags and, by canvas.state,
 * handles the sound prompt, the menus, level loading, play, the level summary or the ending, then
 * repaints and queues the canvas again. Menus read their entries from outputStrings through
 * frameOffsets and keep the selection in canvas.cursor. Play works on a char map, read per level
 * and phase, and moves the player, one bullet, bomb blasts and enemies on it. Canvas fields such
 * as state, cursor and loadProgress are shared with MainCanvas. Progress and the high score table
 * persist in two record stores that the constructor reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameLoop {

    // ======================== Menus ========================
    /**
     * Slices of outputStrings, one per menu screen: 0 title, 1 level select, 2 settings, 3 help,
     * 4 about, 5 level summary, 6 pause menu, 7 high score table.
     */
    public final int[] frameOffsets = {0, 7, 15, 17, 34, 48, 60, 63, 64};
    /**
     * Title entries that open another screen: Levels, Settings, Help, About and Scores.
     */
    private final int[] titleScreens = {0, 1, 2, 3, 4, 7};
    /**
     * Lines of the /menu resource, sliced into screens by frameOffsets; a screen's entry count is
     * frameOffsets[s + 1] - frameOffsets[s].
     */
    public String outputStrings[];
    /**
     * Lines of the current level's /text resource, read again by each loadLevel.
     */
    public String dataStrings[];
    /**
     * Selects the outputStrings slice; also 5 while the level summary shows and 6 during play.
     */
    public int currentState;
    public int scrollRow;            // first row shown on the help and about pages
    public int stageTimer;           // intro animation frame
    public int music;                // 1 on, 0 off
    public int bestLevel = 1;        // levels unlocked, 1-7
    public boolean loaded;           // the pause menu was opened from play, so Resume returns

    // ======================== High Scores ========================
    public String names[] = {"-----", "-----", "-----", "-----", "-----"};
    /**
     * Kept in descending order by endGame's insertion and paired by index with names; saved and
     * read as name/score pairs.
     */
    public int highScores[] = {500, 400, 300, 200, 100};
    public int score;
    public int scoreRow;             // the table row that the new score takes

    // ======================== Play ========================
    public int level, phaseCode, nextPhase;
    /**
     * Energy starts at 30 each level and each enemy touch costs 10. weapon is 0 for the gun and 1
     * for bombs. attackType becomes 4 when a bomb is blocked, and 0 on any move.
     */
    public int energy, ammo, bombs, weapon, attackType;
    public boolean outOfAmmo, sceneCovered, showingMessage, paused;
    public int animFrame, outOfAmmoFrames;
    public int comboCount, comboBonus, destroyCount, bombCount, hitCount;
    public int hitX, hitY;
    public PlayerState renderer;

    /**
     * The phase being played, one char a tile: # wall, . floor, E enemy, A ammo, B bomb, 1-9
     * message, X exit.
     */
    public char map[][];
    public int playerX, playerY;
    public boolean bullet;
    public int bulletX, bulletY, blastX, blastY, blastTimer;
    /**
     * faceX and faceY hold the last move direction and aim shots and bombs. phases is the phase
     * count of the current map. exitTimer counts the frames of an exit. ticks paces the enemies.
     */
    private int faceX, faceY, bulletDx, bulletDy, phases, exitTimer, ticks;
    private final boolean keys[] = new boolean[21];

    private MainCanvas canvas;

    /**
     * Fills the defaults with whatever was saved, builds the renderer and queues the first frame;
     * a failure to load the bar images is ignored.
     */
    public GameLoop(MainCanvas canvas) {
        this.canvas = canvas;
        outputStrings = readLines("/menu");
        try {
            canvas.topbarImage = Image.createImage("/topbar");
            canvas.bottombarImage = Image.createImage("/bottombar");
        } catch (Exception e) {
        }
        try {
            // readRecord opens without creating, so a store never written throws here. A missing
            // progress record also skips the scores, and the defaults stay.
            byte[] progress = readRecord("progress");
            bestLevel = progress[0];
            music = progress[1];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("scores")));
            for (int i = 0; i < 5; i++) {
                names[i] = in.readUTF();
                highScores[i] = in.readInt();
            }
        } catch (Exception e) {
            // nothing saved yet
        }
        renderer = new PlayerState(this);
        canvas.renderer = renderer;
        // Queues the canvas on the event thread; tick queues it again after each frame only while
        // canvas.ready holds.
        Display.getDisplay(canvas.midlet).callSerially(canvas);
    }

    /**
     * One frame: acts on the keys pressed since the last frame (each press acts once), repaints
     * and schedules the next frame.
     */
    public void tick() {
        // Each flag is copied and then cleared, so a press acts on one frame only.
        for (int i = 0; i < 21; i++) {
            keys[i] = canvas.keyStates[i];
            canvas.keyStates[i] = false;
        }
        // Either the FIRE game action or the canvas's select key confirms.
        boolean select = keys[Canvas.FIRE] || keys[canvas.KEY_SELECT];
        switch (canvas.state) {
            case 13:
                // At the sound prompt only cursor 3 (music on) and 4 (off) count; select with the
                // cursor at 2 or below does nothing.
                if (keys[Canvas.UP]) {
                    canvas.cursor = 3;
                }
                if (keys[Canvas.DOWN]) {
                    canvas.cursor = 4;
                }
                if (select && canvas.cursor > 2) {
                    music = canvas.cursor == 3 ? 1 : 0;
                    stageTimer = 0;
                    canvas.state = 5;
                    canvas.playMusic(0);
                }
                break;
            case 4:
                if (select) {
                    openMenu(0, 0);
                }
                break;
            case 2:
                menu(keys, select);
                break;
            case 3:
                loadLevel();
                break;
            case 1:
                play(keys, select);
                break;
            case 7:
                if (select) {
                    // Finishing level index L unlocks level number L + 2, capped at 7. For
                    // example, index 0 with bestLevel 1 gives 2, and replaying an early level
                    // never lowers it.
                    bestLevel = Math.max(bestLevel, Math.min(level + 2, 7));
                    saveProgress();
                    // Indices 0-5 reload through state 3 with the next level; index 6 leads to the
                    // ending.
                    if (level < 6) {
                        level++;
                        canvas.state = 3;
                    } else {
                        animFrame = 0;
                        canvas.state = 14;
                    }
                }
                break;
            case 14:
                // Select counts only after 30 ending frames, and animFrame advances on every frame
                // whatever the keys.
                if (select && animFrame > 30) {
                    endGame();
                }
                animFrame++;
                break;
        }
        canvas.repaint();
        if (canvas.ready) {
            Display.getDisplay(canvas.midlet).callSerially(canvas);
        }
    }

    private void menu(boolean keys[], boolean select) {
        // Select acts first on the cursor as it stood; the cursor moves only on frames without
        // select.
        int c = canvas.cursor;
        if (select) {
            switch (currentState) {
                case 0:
                    if (c == 0) {
                        newGame(0);
                    } else if (c == 6) {
                        canvas.midlet.quit();
                    } else {
                        // Entries 1-5 map through titleScreens to screens 1, 2, 3, 4 and 7. The
                        // level select opens on entry 1 because its row 0 is a heading.
                        openMenu(titleScreens[c], c == 1 ? 1 : 0);
                    }
                    break;
                case 1:
                    // Rows 1 to bestLevel are levels and row bestLevel + 1 is Back. For example,
                    // with bestLevel 1 row 2 is Back, and row c starts level index c - 1.
                    if (c > bestLevel) {
                        openMenu(0, 1);
                    } else {
                        newGame(c - 1);
                    }
                    break;
                case 2:
                    if (c == 0) {
                        toggleMusic();
                    } else {
                        openMenu(0, 2);
                    }
                    break;
                case 6:
                    // Resume counts only when loaded says the menu came from play; otherwise entry
                    // 0 does nothing.
                    if (c == 0 && loaded) {
                        canvas.stopMusic();
                        canvas.state = 1;
                    } else if (c == 1) {
                        toggleMusic();
                    } else if (c == 2) {
                        loaded = false;
                        openMenu(0, 0);
                    }
                    break;
                default:
                    // help, about and the table return to their title entry
                    openMenu(0, currentState == 7 ? 5 : currentState);
                    break;
            }
        }
        // the help and about pages scroll; the other screens move the cursor
        boolean page = currentState == 3 || currentState == 4 || currentState == 7;
        // For example, the help screen has 34 - 17 = 17 lines.
        int count = frameOffsets[currentState + 1] - frameOffsets[currentState];
        int first = currentState == 1 ? 1 : 0;
        // Pages show 12 rows, so help scrolls from 0 to 5, and a page shorter than 12 lines gets a
        // negative last and never moves. The level select stops on its Back row.
        int last = page ? count - 12 : currentState == 1 ? bestLevel + 1 : count - 1;
        int at = page ? scrollRow : canvas.cursor;
        if (!select && keys[Canvas.UP] && at > first) {
            at--;
        }
        if (!select && keys[Canvas.DOWN] && at < last) {
            at++;
        }
        if (page) {
            scrollRow = at;
        } else {
            canvas.cursor = at;
        }
        // When select changed the screen, first and last already belong to the new one. Leaving
        // the menus, for example into a level, turns both arrows off.
        canvas.arrowUp = canvas.state == 2 && at > first;
        canvas.arrowDown = canvas.state == 2 && at < last;
    }

    private void toggleMusic() {
        music = 1 - music;
        if (music == 1) {
            canvas.playMusic(0);
        } else {
            canvas.stopMusic();
        }
        // Music is part of the progress record, so it is saved with bestLevel.
        saveProgress();
    }

    private void openMenu(int screen, int entry) {
        canvas.state = 2;
        currentState = screen;
        // endGame passes -1 to open the table with no entry under the cursor.
        canvas.cursor = entry;
        scrollRow = 0;
    }

    private void newGame(int first) {
        // Score is reset only here, so it grows across levels that follow one another.
        score = 0;
        level = first;
        canvas.state = 3;
    }

    private void loadLevel() {
        canvas.stopMusic();
        // The level's texts are read again for each level, before the map.
        dataStrings = readLines("/text" + level);
        energy = 30;
        ammo = 10;
        bombs = weapon = attackType = 0;
        comboCount = comboBonus = destroyCount = bombCount = hitCount = 0;
        paused = showingMessage = false;
        phaseCode = 0;
        readPhase();
        // the message slices of drawMenuItems need a screen other than the title and the table
        currentState = 6;
        canvas.arrowUp = canvas.arrowDown = false;
        canvas.state = 1;
    }

    /**
     * Reads phase phaseCode of the level's map (phases are separated by an empty line) and closes
     * the wipe over it.
     */
    private void readPhase() {
        // The whole map resource is read again for every phase. phases counts empty lines plus
        // one, and rows are kept while it equals phaseCode + 1, so phaseCode 1 keeps the rows
        // between the first and second empty line. When the loop ends, phases is the total, which
        // step checks at an exit.
        String lines[] = readLines("/map" + level);
        Vector rows = new Vector();
        phases = 1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
                phases++;
            } else if (phases == phaseCode + 1) {
                rows.addElement(lines[i].toCharArray());
            }
        }
        map = new char[rows.size()][];
        rows.copyInto(map);
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                // The P tile marks the start and becomes floor; with several, the last in row
                // order wins.
                if (map[y][x] == 'P') {
                    map[y][x] = '.';
                    playerX = x;
                    playerY = y;
                }
            }
        }
        // Each phase starts facing right, with no bullet and no blast.
        faceX = 1;
        faceY = 0;
        bullet = false;
        blastTimer = 0;
        // 8 covers the scene; play counts it down by one each frame, opening the wipe.
        canvas.loadProgress = 8;
    }

    private void play(boolean keys[], boolean select) {
        // Computed before this frame's changes, so it reflects the state the frame began with.
        sceneCovered = canvas.loadProgress > 0 || showingMessage;
        if (exitTimer > 0) {
            // the wipe closes, LOADING shows a while where another phase follows
            if (++exitTimer < 20) {
                // exitTimer values 1-8 close the wipe step by step and 9-19 hold it at 8, so the
                // handover happens on the exit's 20th frame.
                canvas.loadProgress = (byte) Math.min(exitTimer, 8);
            } else {
                exitTimer = 0;
                if (nextPhase != 0) {
                    phaseCode++;
                    readPhase();
                } else {
                    // For example, 2 kills, 1 combo kill and 1 bomb picked up give 50 + 200 + 20 =
                    // 270.
                    score += 50 * comboBonus + 100 * destroyCount + 20 * bombCount;
                    currentState = 5;
                    canvas.state = 7;
                }
            }
            return;
        }
        if (canvas.loadProgress > 0) {
            // nextPhase is cleared once the wipe has fully opened, so it stays nonzero only while
            // an exit to another phase runs.
            if (--canvas.loadProgress == 0) {
                nextPhase = 0;
            }
            return;
        }
        if (showingMessage) {
            // Only select dismisses a message; other keys are dropped and nothing moves.
            showingMessage = !select;
            return;
        }
        // Checked before the paused return, so the same key also unpauses.
        if (keys[canvas.KEY_HASH]) {
            paused = !paused;
        }
        if (keys[canvas.KEY_BACK]) {
            // Returns at once, so no other key acts on this frame.
            canvas.midlet.pauseApp();
            canvas.playMusic(0);
            return;
        }
        // While paused, nothing else in play runs, ticks included, so the enemies resume their
        // eight-frame rhythm where it stopped.
        if (paused) {
            return;
        }

        // keys 1, 3, 7 and 9 move diagonally, as on a keypad
        int dx = 0, dy = 0;
        // When opposite keys come together, the later check wins: down over up, right over left.
        if (keys[Canvas.UP] || keys[canvas.KEY_UP] || keys[canvas.KEY_RIGHT]) {
            dy = -1;
        }
        if (keys[Canvas.DOWN] || keys[canvas.KEY_LEFT] || keys[canvas.KEY_DOWN]) {
            dy = 1;
        }
        if (keys[Canvas.LEFT] || keys[canvas.KEY_UP] || keys[canvas.KEY_LEFT]) {
            dx = -1;
        }
        if (keys[Canvas.RIGHT] || keys[canvas.KEY_RIGHT] || keys[canvas.KEY_DOWN]) {
            dx = 1;
        }
        // Facing changes even when step is blocked, so a press against a wall only turns the
        // player.
        if (dx != 0 || dy != 0) {
            faceX = dx;
            faceY = dy;
            attackType = 0;
            step(playerX + dx, playerY + dy);
        }

        if (keys[canvas.KEY_STAR]) {
            weapon = 1 - weapon;
        }
        if (keys[Canvas.FIRE]) {
            // A shot replaces any bullet in flight. It starts on the player's tile and takes its
            // first step later in this frame.
            if (weapon == 0) {
                if (ammo > 0) {
                    ammo--;
                    bullet = true;
                    bulletX = playerX;
                    bulletY = playerY;
                    bulletDx = faceX;
                    bulletDy = faceY;
                } else {
                    outOfAmmo = true;
                }
            } else if (bombs > 0) {
                // The bomb lands two tiles ahead. A wall on the tile between or on the target
                // blocks it and keeps the bomb.
                int tx = playerX + 2 * faceX, ty = playerY + 2 * faceY;
                if (map[playerY + faceY][playerX + faceX] == '#' || map[ty][tx] == '#') {
                    attackType = 4;
                } else {
                    bombs--;
                    blastX = tx;
                    blastY = ty;
                    blastTimer = 5;
                    // i % 3 - 1 and i / 3 - 1 give offsets from -1 to 1, so i 0 is up-left, 4 the
                    // target and 8 down-right. Kills in one blast chain into combos.
                    for (int i = 0; i < 9; i++) {
                        kill(tx + i % 3 - 1, ty + i / 3 - 1);
                    }
                }
            }
        }

        if (bullet) {
            bulletX += bulletDx;
            bulletY += bulletDy;
            // One tile a frame; the bullet stops on a wall or on a kill, and kill is not called
            // when the tile is a wall.
            bullet = map[bulletY][bulletX] != '#' && !kill(bulletX, bulletY);
        }
        if (blastTimer > 0) {
            blastTimer--;
        }
        if (comboCount > 0) {
            comboCount--;
        }
        // Enemies move on every eighth play frame.
        if (++ticks % 8 == 0) {
            moveEnemies();
            // an enemy that steps onto the bullet is hit too
            bullet = bullet && !kill(bulletX, bulletY);
        }
        if (energy <= 0) {
            energy = 0;
            endGame();
        }
    }

    /**
     * The player cannot enter a wall or an enemy. Ammo adds 5, a bomb adds to both bombs and
     * bombCount, a digit opens its message and X starts the exit.
     */
    private void step(int x, int y) {
        char t = map[y][x];
        if (t == '#' || t == 'E') {
            return;
        }
        playerX = x;
        playerY = y;
        if (t == 'A') {
            ammo += 5;
        } else if (t == 'B') {
            bombs++;
            bombCount++;
        } else if (t == 'X') {
            // nextPhase is 1 while phaseCode + 1 < phases. The exit tile stays in the map, and
            // play runs the wipe from exitTimer.
            nextPhase = phaseCode + 1 < phases ? 1 : 0;
            exitTimer = 1;
            return;
        } else if (t >= '1' && t <= '9') {
            // The digit picks the message; for example, tile '3' gives subIndex 3.
            canvas.subIndex = (short) (t - '0');
            showingMessage = true;
        }
        // Pickups and message tiles turn to floor, so each works only once.
        map[y][x] = '.';
    }

    /**
     * Destroys an enemy at x, y, if there is one; a kill while the combo runs is a combo kill.
     */
    private boolean kill(int x, int y) {
        if (map[y][x] != 'E') {
            return false;
        }
        map[y][x] = '.';
        destroyCount++;
        if (comboCount > 0) {
            comboBonus++;
        }
        // The window grows by 30 frames each kill. A kill at frame 0 gives 30, and a second 10
        // frames later gives 20 + 30 = 50 and one comboBonus.
        comboCount += 30;
        return true;
    }

    /**
     * Enemies within five tiles step toward the player; one that reaches the player spends itself
     * on the touch, taking energy.
     */
    private void moveEnemies() {
        // 'e' keeps an enemy that moved right or down from being met and moved again later in the
        // same scan.
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                // The range is a square: both axis distances at most 5.
                if (map[y][x] != 'E' || Math.abs(playerX - x) > 5 || Math.abs(playerY - y) > 5) {
                    continue;
                }
                int dx = playerX > x ? 1 : playerX < x ? -1 : 0;
                int dy = playerY > y ? 1 : playerY < y ? -1 : 0;
                // The old tile is cleared first, so a touching enemy is removed and a moving one
                // leaves floor behind.
                map[y][x] = '.';
                // A touch is a step that would land on the player, diagonal neighbours included.
                // hitX and hitY hold the enemy's pixel position, at 16 per tile.
                if (x + dx == playerX && y + dy == playerY) {
                    energy -= 10;
                    hitCount++;
                    hitX = x * 16;
                    hitY = y * 16;
                } else if (map[y + dy][x + dx] == '.') {
                    map[y + dy][x + dx] = 'e';
                } else if (map[y][x + dx] == '.') {
                    map[y][x + dx] = 'e';
                } else if (map[y + dy][x] == '.') {
                    map[y + dy][x] = 'e';
                } else {
                    map[y][x] = 'e';
                }
            }
        }
        // 'e' marks an enemy that has moved this turn
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                if (map[y][x] == 'e') {
                    map[y][x] = 'E';
                }
            }
        }
    }

    /**
     * The score takes the first table row that holds a lower one and the name entry opens; with
     * no such row the table opens.
     */
    private void endGame() {
        loaded = false;
        // Ties stay above: 450 against {500, 400, 300, 200, 100} gives row 1, and 500 gives row 1
        // as well.
        for (scoreRow = 0; scoreRow < 5 && highScores[scoreRow] >= score; scoreRow++) {
        }
        if (scoreRow < 5) {
            // Rows from scoreRow to 3 move down one and the last pair drops; row scoreRow keeps
            // its old pair until the name entry fills it.
            for (int i = 4; i > scoreRow; i--) {
                names[i] = names[i - 1];
                highScores[i] = highScores[i - 1];
            }
            canvas.state = 6;
        } else {
            openMenu(7, -1);
            canvas.playMusic(0);
        }
    }

    public void saveProgress() {
        // Two bytes, bestLevel then music, in the order the constructor reads them.
        writeRecord("progress", new byte[] {(byte) bestLevel, (byte) music});
    }

    public void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Five pairs in table order, matching the constructor's reads; a failure leaves the
            // store as it was.
            for (int i = 0; i < 5; i++) {
                out.writeUTF(names[i]);
                out.writeInt(highScores[i]);
            }
            writeRecord("scores", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private void writeRecord(String store, byte data[]) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Each store holds one record. The first write adds it, which in a new store takes id
            // 1, and later writes replace record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private byte[] readRecord(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte data[] = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Reads a plain text resource, one string a line.
     */
    private String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            StringBuffer line = new StringBuffer();
            // A line is added when its '\n' is read, and '\r' is dropped. A missing resource
            // throws inside the try and gives an empty array.
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
