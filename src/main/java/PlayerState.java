import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerState {

    /**
     * tiles[0] are the map tiles (floor, wall, exit) and tiles[1] the sprites, one kind of actor a
     * row of 15 cells; all cells are 16x16.
     */
    public Image tiles[][];
    public int offsetX, offsetY;
    public GameLoop game;

    public PlayerState(GameLoop game) {
        this.game = game;
        tiles = new Image[][] {cutTiles("/tiles0"), cutTiles("/tiles1")};
    }

    private Image[] cutTiles(String name) {
        try {
            Image sheet = Image.createImage(name);
            int columns = sheet.getWidth() / 16;
            Image[] cells = new Image[columns * (sheet.getHeight() / 16)];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = Image.createImage(sheet, i % columns * 16, i / columns * 16, 16, 16, 0);
            }
            return cells;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Paints the map and the actors in the 240x288 area above the HUD, scrolled so that the player
     * stays in view without showing anything past the map's edges.
     */
    public void drawScene(Graphics g, int x, int y) {
        char[][] map = game.map;
        offsetX = Math.max(0, Math.min(game.playerX * 16 - 112, map[0].length * 16 - 240));
        offsetY = Math.max(0, Math.min(game.playerY * 16 - 136, map.length * 16 - 288));
        g.setClip(x, y, 240, 288);
        for (int row = 0; row < map.length; row++) {
            for (int col = 0; col < map[row].length; col++) {
                char t = map[row][col];
                int sx = x + col * 16 - offsetX, sy = y + row * 16 - offsetY;
                g.drawImage(tiles[0][t == '#' ? 1 : t == 'X' ? 2 : 0], sx, sy, 20);
                int sprite = t == 'E' ? 15 : t == 'A' ? 60 : t == 'B' ? 75 : t >= '1' && t <= '9' ? 90 : -1;
                if (sprite >= 0) {
                    g.drawImage(tiles[1][sprite], sx, sy, 20);
                }
            }
        }
        g.drawImage(tiles[1][0], x + game.playerX * 16 - offsetX, y + game.playerY * 16 - offsetY, 20);
        if (game.bullet) {
            g.drawImage(tiles[1][30], x + game.bulletX * 16 - offsetX, y + game.bulletY * 16 - offsetY, 20);
        }
        // a blast covers the eight tiles around where the bomb lands
        for (int i = 0; i < 9 && game.blastTimer > 0; i++) {
            g.drawImage(tiles[1][45], x + (game.blastX + i % 3 - 1) * 16 - offsetX, y + (game.blastY + i / 3 - 1) * 16 - offsetY, 20);
        }
        g.setClip(0, 0, 240, 320);
    }
}
