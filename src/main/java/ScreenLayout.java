/*
 * Runs the bird-shooting game and its screens on top of GameCanvas, whose board grids, selection,
 * level, coin and image fields it reads and writes. paint first runs any due ticks, then draws by
 * GameState.screenState. The pointer and key handlers either steer and fire the shot or move the
 * selection and act through choose, which switches screens. Each tick moves a flying shot in fly.
 * land then places or detonates it, pops a same-kind group of three or more, drops birds no longer
 * joined to row 0, and ends the level when the board is empty or a bird sits in row 6 or beyond.
 * Coins are canvas.highScore: buyPower spends them and endLevel adds level points, and both save
 * through canvas.storage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen state and takes the input of all states but the menu. Game time advances in
 * 40 ms ticks, caught up on each paint. Positions are in the -1..1 space, y up.
 */
public final class ScreenLayout {

    /**
     * The nest sits at pixel y 222, which is 18 pixels above the bottom of the 240-pixel screen.
     */
    static final float NEST_Y = -0.85F;
    // The aim stays within 75 degrees of straight up; keys turn it 3 degrees a tick.
    static final float MIN_UP = (float) Math.cos(Math.toRadians(75));
    /**
     * tick uses these as a rotation matrix to turn the aim one step per tick.
     */
    static final float TURN_COS = (float) Math.cos(Math.toRadians(3));
    static final float TURN_SIN = (float) Math.sin(Math.toRadians(3));
    // Pixels the shot flies in a tick
    static final float SPEED = 8F;

    /**
     * Owner of the grids, images and selection and level fields shared with the rest of the game.
     */
    private GameCanvas canvas;
    /**
     * Column and row steps in -1..1 units; they are not set here, and startLevel derives the
     * column count from widthRatio.
     */
    float widthRatio;
    float heightRatio;
    /**
     * Time of the last tick run; 0 until the first paint.
     */
    long lastTick;
    /**
     * Unit aim vector with y up; it starts straight up.
     */
    float aimX = 0F;
    float aimY = 1F;
    float nestX;
    /**
     * Shot position in -1..1 units, and below it the velocity in units per tick.
     */
    float shotX;
    float shotY;
    float shotVX;
    float shotVY;
    boolean flying;
    /**
     * Bird kind 1 to 8 waiting in the nest.
     */
    int kind;
    /**
     * Power index 0 to 5 loaded as the current shot, or -1; armedPower is the one bought on the
     * powers screen until startLevel moves it here.
     */
    int power = -1;
    int armedPower = -1;
    /**
     * Points earned in the current level only; endLevel adds them to the coins.
     */
    int points;
    /**
     * While true, paint shows the coins notice and input only dismisses it.
     */
    boolean noCoins;
    /**
     * Feathers form a ring of 50 slots: featherIndex is the last slot written, life counts ticks
     * left with 0 meaning unused, and slot i takes its velocity from canvas.particles[i].
     */
    int featherIndex;
    float[] featherX = new float[50];
    float[] featherY = new float[50];
    int[] featherLife = new int[50];

    public ScreenLayout(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Maps -1, 0 and 1 to pixels 0, 160 and 320.
     */
    static float toScreenX(float x) {
        return (x + 1F) * 160F;
    }

    /**
     * Flips y so that 1 maps to pixel 0 and -1 maps to pixel 240.
     */
    static float toScreenY(float y) {
        return (1F - y) * 120F;
    }

    float cellX(int column) {
        return canvas.offsetX + column * widthRatio;
    }

    /**
     * Rows step downward from offsetY, so row 0 is the top row.
     */
    float cellY(int row) {
        return canvas.offsetY - row * heightRatio;
    }

    public void paint(Graphics g) {
        long now = System.currentTimeMillis();
        // Without this, the first paint would run one tick for every 40 ms since the epoch.
        if (lastTick == 0) {
            lastTick = now;
        }
        // Runs every tick that is due and keeps the remainder: after 100 ms it runs two ticks and
        // carries 20 ms to the next paint.
        while (now - lastTick >= 40) {
            lastTick += 40;
            tick();
        }
        int s = GameState.screenState;
        int sel = canvas.selectedButton;
        if (s == 0) {
            // Anchor 20 is Graphics.TOP | LEFT.
            g.drawImage(canvas.logoImage, 0, 0, 20);
        } else if (s == 1) {
            g.drawImage(canvas.splashImage, 0, 0, 20);
        } else if (s == 3) {
            g.drawImage(canvas.menuImage, 0, 0, 20);
            drawCentered(g, sel == 2 ? canvas.playSelectedImage : canvas.playImage, -0.3F, 0.45F);
            drawCentered(g, sel == 3 ? canvas.helpSelectedImage : canvas.helpImage, 0.3F, 0.01F);
            drawCentered(g, sel == 4 ? canvas.aboutSelectedImage : canvas.aboutImage, -0.3F, -0.45F);
            drawCentered(g, sel == 1 ? canvas.exitSelectedImage : canvas.exitImage, 0.72F, -0.8F);
            drawCentered(g, GameState.soundOn ? (sel == 5 ? canvas.soundImage1 : canvas.soundOnImage) : (sel == 5 ? canvas.soundImage2 : canvas.soundOffImage), -0.72F, -0.8F);
        } else if (s == 7) {
            g.drawImage(canvas.helpBackground, 0, 0, 20);
        } else if (s == 14) {
            g.drawImage(canvas.aboutusBackground, 0, 0, 20);
        } else if (s == 9) {
            for (int n = 1; n <= 12; n++) {
                float[] p = pos(9, n);
                if (sel == n) {
                    drawCentered(g, canvas.boxSelImage, p[0], p[1]);
                }
                // Image 0 marks an open level and image 1 a locked one.
                drawCentered(g, canvas.levelImages[n <= canvas.currentLevel ? 0 : 1], p[0], p[1]);
                if (n <= canvas.currentLevel) {
                    // The number is centred on the box, raised by half a glyph height so it sits
                    // in the middle vertically.
                    drawNumber(g, canvas.fontStrips[1], n, (int) toScreenX(p[0]), (int) toScreenY(p[1]) - canvas.fontStrips[1][0].getHeight() / 2);
                } else {
                    drawCentered(g, canvas.lockImage, p[0], p[1]);
                }
            }
        } else if (s == 4) {
            g.drawImage(canvas.powerBackground, 0, 0, 20);
            // The coin total (highScore) is shown at the top of the powers screen.
            drawNumber(g, canvas.fontStrips[0], canvas.highScore, 160, 4);
            for (int k = 0; k < 7; k++) {
                float[] p = pos(4, k);
                // The armed power is marked separately from the box under the selection.
                if (k == armedPower) {
                    drawCentered(g, canvas.selectImage, p[0], p[1]);
                }
                if (k == sel) {
                    drawCentered(g, canvas.boxSelImage, p[0], p[1]);
                }
                if (k < 6) {
                    // Power k animates over 8 frames once currentLevel > k; before that it shows
                    // the lock.
                    drawCentered(g, canvas.currentLevel > k ? canvas.powerImages[k][canvas.frameCounter % 8] : canvas.powerLockImage, p[0], p[1]);
                }
            }
        } else if (s == 5 || s == 13) {
            drawGame(g);
            if (s == 13) {
                drawCentered(g, canvas.dialogBox, 0F, 0F);
            }
        } else if (s == 10) {
            drawCentered(g, canvas.congratulationsImage, 0F, 0.75F);
            drawCentered(g, canvas.congratsImages[0], 0F, 0.45F);
        } else if (s == 11) {
            drawCentered(g, canvas.gameOverImages[0], 0F, 0.5F);
        }
        if (s == 10 || s == 11) {
            drawNumber(g, canvas.fontStrips[0], points, 160, 100);
        }
        // Draws the buttons that pair returns; the selected one uses image 1 of its pair.
        for (int i = 0; i < count(s); i++) {
            Image[] pair = pair(s, i);
            if (pair != null) {
                float[] p = pos(s, i);
                drawCentered(g, pair[sel == i ? 1 : 0], p[0], p[1]);
            }
        }
        // Drawn last, so the notice covers every screen.
        if (noCoins) {
            GameCanvas.drawNotEnoughCoins(g);
        }
    }

    private void drawGame(Graphics g) {
        g.drawImage(canvas.bgImages[0], 0, 0, 20);
        for (int i = 0; i < canvas.columnCount; i++) {
            for (int j = 0; j < 11; j++) {
                Tile t = canvas.tileGrid[i][j];
                if (t.type != 0) {
                    // The flap frame changes every 4 ticks, and delay staggers the birds so they
                    // are out of step.
                    drawCentered(g, canvas.birdImages[t.type - 1][(canvas.frameCounter / 4 + t.delay) % 3], cellX(i), cellY(j));
                }
                Point2 pop = canvas.gemGrid[i][j];
                // Pop frames: clear sets y to 9 and tick counts it down, so y 9..7 shows frame 0,
                // 6..4 frame 1 and 3..1 frame 2.
                if (pop.y > 0) {
                    drawCentered(g, canvas.pankImagesAlt[(int) pop.x - 1][2 - ((int) pop.y - 1) / 3], cellX(i), cellY(j));
                }
            }
        }
        g.setColor(255, 255, 255);
        for (int i = 0; i < featherLife.length; i++) {
            if (featherLife[i] > 0) {
                g.fillRect((int) toScreenX(featherX[i]) - 1, (int) toScreenY(featherY[i]) - 1, 3, 3);
            }
        }
        g.drawImage(canvas.bottomImage, 0, 240, Graphics.LEFT | Graphics.BOTTOM);
        drawCentered(g, canvas.nestImages[0], nestX, NEST_Y);
        // Four aim dots 20, 40, 60 and 80 pixels from the nest; aimY is subtracted because screen
        // y grows downward.
        for (int i = 1; i <= 4; i++) {
            g.drawImage(canvas.arrowImages[0], (int) (toScreenX(nestX) + aimX * i * 20), (int) (toScreenY(NEST_Y) - aimY * i * 20), Graphics.HCENTER | Graphics.VCENTER);
        }
        Image shot = power >= 0 ? canvas.powerImages[power][canvas.frameCounter % 8] : canvas.birdImages[kind - 1][canvas.frameCounter / 4 % 3];
        // A shot that is not flying is drawn in the nest.
        drawCentered(g, shot, flying ? shotX : nestX, flying ? shotY : NEST_Y);
        drawNumber(g, canvas.fontStrips[0], points, 160, 0);
    }

    private void drawCentered(Graphics g, Image image, float x, float y) {
        g.drawImage(image, (int) toScreenX(x), (int) toScreenY(y), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the digits of value from a font strip, centred on x.
     */
    private void drawNumber(Graphics g, Image[] digits, int value, int x, int y) {
        String text = String.valueOf(value);
        int w = digits[0].getWidth();
        for (int i = 0; i < text.length(); i++) {
            // Starts half the string width left of x: for 305 with 10-pixel digits at x 160, the
            // digits go at 145, 155 and 165.
            g.drawImage(digits[text.charAt(i) - '0'], x - text.length() * w / 2 + i * w, y, 20);
        }
    }

    // Buttons of a state. Level select: 0 back, 1 to 12 the levels. Powers: 0 to 5 the powers,
    // 6 start, 7 back.
    private int count(int s) {
        switch (s) {
            case 7:
            case 14:
                return 1;
            case 9:
                return 13;
            case 4:
                return 8;
            case 10:
                return 3;
            case 11:
            case 13:
                return 2;
        }
        return 0;
    }

    private float[] pos(int s, int i) {
        if (s == 9 && i > 0) {
            // Levels sit in 4 columns 0.4 apart and rows 0.45 apart: level 6 lands at (-0.2, 0).
            return new float[]{-0.6F + (i - 1) % 4 * 0.4F, 0.45F - (i - 1) / 4 * 0.45F};
        }
        if (s == 4 && i < 6) {
            // Powers sit 3 per row: power 4 lands at (0, -0.2).
            return new float[]{-0.5F + i % 3 * 0.5F, 0.3F - i / 3 * 0.5F};
        }
        if (s == 4 && i == 6) {
            return new float[]{0.75F, -0.85F};
        }
        if (s == 10 || s == 11 || s == 13) {
            // Stacked buttons 0.27 apart; on the win screen Next is at -0.2, Replay at -0.47 and
            // Menu at -0.74.
            return new float[]{0F, (s == 13 ? 0.15F : s == 10 ? -0.2F : -0.35F) - i * 0.27F};
        }
        // Default corner for back buttons, including button 7 on the powers screen.
        return new float[]{-0.75F, -0.85F};
    }

    /**
     * The plain and selected images of a button, or null where the screen draws it itself.
     */
    private Image[] pair(int s, int i) {
        if (s == 13) {
            return i == 0 ? canvas.continueImages : canvas.menuTextImages;
        }
        if (s == 10) {
            return i == 0 ? canvas.nextLevelImages : i == 1 ? canvas.replayImages : canvas.menuTextImages;
        }
        if (s == 11) {
            return i == 0 ? canvas.replayImages : canvas.menuTextImages;
        }
        if (s == 4 && i == 6) {
            return new Image[]{canvas.rightImage, canvas.rightImage};
        }
        return (s == 9 && i > 0) || (s == 4 && i < 6) ? null : canvas.backImages;
    }

    /**
     * Hit box is the plain image's size around the button centre; the first button hit in index
     * order wins, and the result is -1 for none.
     */
    private int buttonAt(int s, int x, int y) {
        for (int i = 0; i < count(s); i++) {
            Image[] pair = pair(s, i);
            // Level and power tiles have no pair, so the level box and power frame 0 give their
            // size.
            Image image = pair != null ? pair[0] : s == 9 ? canvas.levelImages[0] : canvas.powerImages[i][0];
            float[] p = pos(s, i);
            if (Math.abs(x - toScreenX(p[0])) <= image.getWidth() / 2 && Math.abs(y - toScreenY(p[1])) <= image.getHeight() / 2) {
                return i;
            }
        }
        return -1;
    }

    public void handlePointer(int type, int x, int y) {
        int s = GameState.screenState;
        if (noCoins) {
            // The Ok box of GameCanvas.drawNotEnoughCoins
            noCoins = !(type == 2 && x >= 105 && x <= 170 && y >= 100 && y <= 124);
        } else if (s == 5) {
            // Every pointer event re-aims from the nest, with dy flipped to y up; only type 2 also
            // fires.
            setAim(x - toScreenX(nestX), toScreenY(NEST_Y) - y);
            if (type == 2) {
                shoot();
            }
        } else if (s == 1) {
            if (type == 2) {
                toMenu();
            }
        } else {
            int b = buttonAt(s, x, y);
            if (b >= 0) {
                canvas.selectedButton = b;
            }
            // A type 2 event on a button acts on it; on the about screen a type 2 event anywhere
            // else opens more games.
            if (type == 2 && b >= 0) {
                choose(b);
            } else if (type == 2 && s == 14) {
                moreGames();
            }
        }
    }

    public void keyPressed(int keyCode) {
        int s = GameState.screenState;
        int action = canvas.getGameAction(keyCode);
        int sel = canvas.selectedButton;
        if (noCoins) {
            // Of all keys, only FIRE dismisses the notice.
            noCoins = action != Canvas.FIRE;
        } else if (s == 1) {
            toMenu();
        } else if (s == 5) {
            // Key code -7 pauses play with Continue selected.
            if (keyCode == -7) {
                GameState.screenState = 13;
                canvas.selectedButton = 0;
            } else if (action == Canvas.FIRE) {
                shoot();
            } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                // Slots 2 and 3 hold left and right while down; tick turns the aim until
                // keyReleased clears them.
                canvas.pressedKeys[action == Canvas.LEFT ? 2 : 3] = true;
            }
        } else if (keyCode == -7) {
            if (s == 13) {
                resume();
            } else if (s == 4) {
                toLevels();
            } else if (s == 7 || s == 9 || s == 14) {
                toMenu();
            }
        } else if (action == Canvas.FIRE) {
            if (s == 14) {
                moreGames();
            } else if (s != 0) {
                choose(sel);
            }
        } else if (s == 9) {
            // Moves across the 4-wide grid and clamps to 0..12: from 10, DOWN gives 14, clamped to
            // 12.
            int d = action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : action == Canvas.UP ? -4 : action == Canvas.DOWN ? 4 : 0;
            canvas.selectedButton = Math.max(0, Math.min(12, sel + d));
        } else if (count(s) > 0) {
            int d = action == Canvas.LEFT || action == Canvas.UP ? -1 : action == Canvas.RIGHT || action == Canvas.DOWN ? 1 : 0;
            // Wraps both ways; Java's % keeps the sign, so with 8 buttons, 0 LEFT gives -1 % 8 =
            // -1, then +8, which is 7.
            canvas.selectedButton = ((sel + d) % count(s) + count(s)) % count(s);
        }
    }

    public void keyReleased(int keyCode) {
        int action = canvas.getGameAction(keyCode);
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            canvas.pressedKeys[action == Canvas.LEFT ? 2 : 3] = false;
        }
    }

    /**
     * Acts on button b of the current state.
     */
    private void choose(int b) {
        int s = GameState.screenState;
        if (s == 9) {
            if (b == 0) {
                toMenu();
            } else if (b <= canvas.currentLevel) {
                canvas.levelNumber = b;
                toPowers();
            }
        } else if (s == 4) {
            if (b == 7) {
                toLevels();
            } else if (b == 6) {
                startLevel();
            } else {
                buyPower(b);
            }
        } else if (s == 13 && b == 0) {
            resume();
        } else if (s == 10 && b == 0) {
            // After level 12, Next replays 12.
            if (canvas.levelNumber < 12) {
                canvas.levelNumber++;
            }
            toPowers();
        } else if ((s == 10 && b == 1) || (s == 11 && b == 0)) {
            toPowers();
        } else {
            toMenu();
        }
    }

    private void toMenu() {
        GameState.screenState = 3;
        // Selects Play, which is index 2 in the menu drawing.
        canvas.selectedButton = 2;
    }

    private void toLevels() {
        GameState.screenState = 9;
        // The selection starts on the level last chosen.
        canvas.selectedButton = canvas.levelNumber;
    }

    private void toPowers() {
        GameState.screenState = 4;
        // Preselects the start button, so FIRE starts the level at once.
        canvas.selectedButton = 6;
    }

    private void resume() {
        GameState.screenState = 5;
        canvas.toggleMusic(0);
    }

    private void moreGames() {
        ((CandyClash) CandyClash.instance).moreGames();
    }

    /**
     * Power k opens once currentLevel > k and costs (k + 1) x 100 coins; one can be armed at a time.
     */
    void buyPower(int k) {
        // Power 2 costs 300 coins and needs currentLevel 3 or more.
        int price = (k + 1) * 100;
        // A locked power or a second purchase is ignored with no message.
        if (canvas.currentLevel <= k || armedPower >= 0) {
            return;
        }
        if (canvas.highScore < price) {
            noCoins = true;
            return;
        }
        // The coins are spent and saved before arming.
        canvas.highScore -= price;
        canvas.storage.saveScore(String.valueOf(canvas.highScore));
        armedPower = k;
    }

    /**
     * Seeds the board of levelNumber as loadImages does, over rows 0 to 2 + (n - 1) / 3 (at most
     * 4), and starts the game with the armed power, if any, as the first shot.
     */
    void startLevel() {
        // The column count is truncated: a widthRatio of 0.22 gives 9 columns.
        canvas.columnCount = (int) (2F / widthRatio);
        // The nest sits midway between the first and last column centres.
        nestX = cellX(0) + (canvas.columnCount - 1) * widthRatio / 2F;
        // Level 5 gives 2 + 4 / 3 = 3, so rows 0 to 3 are filled.
        int rows = Math.min(4, 2 + (canvas.levelNumber - 1) / 3);
        // Covers all 16 columns, so cells past columnCount are emptied for nextBird's full-grid
        // scan.
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 11; j++) {
                canvas.tileGrid[i][j].type = i >= canvas.columnCount || j > rows ? 0 : GameState.random.nextInt(8) + 1;
                canvas.tileGrid[i][j].delay = GameState.random.nextInt(99);
                canvas.gemGrid[i][j].y = 0F;
            }
        }
        for (int i = 0; i < featherLife.length; i++) {
            featherLife[i] = 0;
        }
        points = 0;
        flying = false;
        aimX = 0F;
        aimY = 1F;
        // The armed power becomes the first shot and is used up, so another can be bought next
        // time.
        power = armedPower;
        armedPower = -1;
        // Picks the nest bird before play resumes, so the first shot is a kind still on the board.
        nextBird();
        resume();
    }

    /**
     * The nest gets a random kind among those still on the board, unless it holds a power.
     */
    private void nextBird() {
        int[] kinds = new int[8];
        int n = 0;
        // Each kind present is listed once, so the pick is uniform over kinds, not birds; with no
        // birds, kind is unchanged.
        for (int k = 1; k <= 8; k++) {
            for (int i = 0; i < 16 * 11; i++) {
                if (canvas.tileGrid[i / 11][i % 11].type == k) {
                    kinds[n++] = k;
                    break;
                }
            }
        }
        if (n > 0) {
            kind = kinds[GameState.random.nextInt(n)];
        }
    }

    /**
     * Points the aim along (dx, dy), in pixels with y up, kept within 75 degrees of straight up.
     */
    void setAim(float dx, float dy) {
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length vector, such as a tap exactly on the nest, keeps the previous aim.
        if (length == 0F) {
            return;
        }
        aimX = dx / length;
        aimY = dy / length;
        // Below the limit, the aim snaps to 75 degrees on the same side: dx -100, dy 0 gives aimY
        // 0.259 and aimX -0.966.
        if (aimY < MIN_UP) {
            aimY = MIN_UP;
            aimX = aimX < 0 ? -(float) Math.sqrt(1 - MIN_UP * MIN_UP) : (float) Math.sqrt(1 - MIN_UP * MIN_UP);
        }
    }

    private void shoot() {
        // Fire is ignored while a shot is in the air.
        if (!flying) {
            shotX = nestX;
            shotY = NEST_Y;
            // Each axis is scaled by its own pixels per unit, so the shot moves 8 pixels a tick in
            // any direction: straight up, shotVY is 8 / 120, about 0.067.
            shotVX = aimX * SPEED / 160F;
            shotVY = aimY * SPEED / 120F;
            flying = true;
        }
    }

    private void tick() {
        // The counter runs on every screen and drives all animations.
        canvas.frameCounter++;
        // The logo gives way to the splash after 50 ticks, which is 2 seconds.
        if (GameState.screenState == 0 && canvas.frameCounter > 50) {
            GameState.screenState = 1;
        }
        if (GameState.screenState != 5) {
            return;
        }
        // Only one held key turns the aim; both keys held cancel out.
        if (canvas.pressedKeys[2] != canvas.pressedKeys[3]) {
            float sin = canvas.pressedKeys[2] ? TURN_SIN : -TURN_SIN;
            // Rotates by +3 degrees for left (counterclockwise with y up) or -3 for right; setAim
            // then renormalises and clamps the result.
            setAim(aimX * TURN_COS - aimY * sin, aimX * sin + aimY * TURN_COS);
        }
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 11; j++) {
                if (canvas.gemGrid[i][j].y > 0) {
                    canvas.gemGrid[i][j].y--;
                }
            }
        }
        for (int i = 0; i < featherLife.length; i++) {
            if (featherLife[i] > 0) {
                Particle p = canvas.particles[i];
                // Feathers move 0.02 of their particle velocity per tick while fallSpeed bends
                // them, for 25 ticks.
                featherX[i] += p.velocityX * 0.02F;
                featherY[i] += p.velocityY * 0.02F;
                p.velocityY += p.fallSpeed * 5;
                featherLife[i]--;
            }
        }
        if (flying) {
            fly();
        }
    }

    /**
     * Moves the shot one tick, off the side walls, and lands it at the top row or on touching a
     * bird.
     */
    void fly() {
        shotX += shotVX;
        shotY += shotVY;
        float right = cellX(canvas.columnCount - 1);
        // Reflects past the wall and reverses direction: with right at 0.8, x 0.84 becomes 0.76.
        if (shotX < canvas.offsetX || shotX > right) {
            shotX = 2 * (shotX < canvas.offsetX ? canvas.offsetX : right) - shotX;
            shotVX = -shotVX;
        }
        // Reaching row 0's line stops the shot even with no bird near.
        boolean stop = shotY >= canvas.offsetY;
        for (int i = 0; i < canvas.columnCount; i++) {
            for (int j = 0; j < 11; j++) {
                // Stops within about 0.89 cells of any bird (squared distance 0.8).
                if (canvas.tileGrid[i][j].type != 0 && distance(i, j) < 0.8F) {
                    stop = true;
                }
            }
        }
        if (stop) {
            land();
        }
    }

    // Squared distance from the shot to a cell centre, in cells
    private float distance(int column, int row) {
        // Scaling by the cell size makes rows and columns weigh alike.
        float dx = (shotX - cellX(column)) / widthRatio;
        float dy = (shotY - cellY(row)) / heightRatio;
        return dx * dx + dy * dy;
    }

    /**
     * Puts the shot in the nearest empty cell, pops what it joins or reaches, drops what is cut
     * off from row 0, then ends the level or loads the next bird.
     */
    void land() {
        int column = 0;
        int row = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < canvas.columnCount; i++) {
            for (int j = 0; j < 11; j++) {
                // Nearest empty cell to the shot; on ties, the earlier column and row win.
                if (canvas.tileGrid[i][j].type == 0 && distance(i, j) < best) {
                    best = distance(i, j);
                    column = i;
                    row = j;
                }
            }
        }
        flying = false;
        boolean[][] marks = new boolean[16][11];
        boolean popped = true;
        // A power clears a square of half-width power + 1 around the landing cell: 3 by 3 for
        // power 0, 13 by 13 for power 5. The shot itself is never placed.
        if (power >= 0) {
            for (int i = 0; i < canvas.columnCount; i++) {
                for (int j = 0; j < 11; j++) {
                    marks[i][j] = Math.abs(i - column) <= power + 1 && Math.abs(j - row) <= power + 1;
                }
            }
            power = -1;
        } else {
            canvas.tileGrid[column][row].type = kind;
            // A normal shot takes the cell and pops only if its same-kind group has 3 or more
            // birds.
            popped = mark(marks, column, row, kind) >= 3;
        }
        if (popped) {
            // Popped birds score 10 each; then everything still joined to any row 0 bird is
            // marked, and the rest drop for 20 each. Without a pop, nothing drops.
            clear(marks, true, 10);
            marks = new boolean[16][11];
            for (int i = 0; i < canvas.columnCount; i++) {
                mark(marks, i, 0, 0);
            }
            clear(marks, false, 20);
        }
        boolean empty = true;
        boolean lost = false;
        for (int i = 0; i < canvas.columnCount; i++) {
            for (int j = 0; j < 11; j++) {
                if (canvas.tileGrid[i][j].type != 0) {
                    empty = false;
                    // Any bird left in row 6 or beyond loses; a win needs an empty board, so the
                    // two cannot both hold.
                    lost |= j >= 6;
                }
            }
        }
        if (empty || lost) {
            endLevel(empty);
        } else {
            nextBird();
        }
    }

    /**
     * Marks the birds joined side by side to (column, row) that are of the given kind, or of any
     * kind for 0, and returns how many it marked.
     */
    private int mark(boolean[][] marks, int column, int row, int type) {
        // Out-of-range and already marked cells count 0, so each bird is counted once.
        if (column < 0 || column >= canvas.columnCount || row < 0 || row > 10 || marks[column][row]) {
            return 0;
        }
        int t = canvas.tileGrid[column][row].type;
        if (t == 0 || (type != 0 && t != type)) {
            return 0;
        }
        // Marking before recursing keeps the flood fill from cycling.
        marks[column][row] = true;
        return 1 + mark(marks, column + 1, row, type) + mark(marks, column - 1, row, type)
                + mark(marks, column, row + 1, type) + mark(marks, column, row - 1, type);
    }

    /**
     * Removes every bird whose mark equals marked, with its pank frames and feathers, for the
     * given points each.
     */
    private void clear(boolean[][] marks, boolean marked, int each) {
        for (int i = 0; i < canvas.columnCount; i++) {
            for (int j = 0; j < 11; j++) {
                Tile t = canvas.tileGrid[i][j];
                if (t.type != 0 && marks[i][j] == marked) {
                    // Starts the pop animation with the bird's kind and 9 frames.
                    canvas.gemGrid[i][j].x = t.type;
                    canvas.gemGrid[i][j].y = 9F;
                    for (int f = 0; f < 3; f++) {
                        // Three feathers per bird go into the ring and overwrite the oldest once
                        // all 50 are used.
                        featherIndex = (featherIndex + 1) % featherLife.length;
                        canvas.particles[featherIndex] = new Particle();
                        featherX[featherIndex] = cellX(i);
                        featherY[featherIndex] = cellY(j);
                        featherLife[featherIndex] = 25;
                    }
                    t.type = 0;
                    points += each;
                }
            }
        }
    }

    /**
     * Adds the level's points to the Score store; a win of the highest open level opens the next.
     */
    private void endLevel(boolean won) {
        // Points count as coins whether the level is won or lost.
        canvas.highScore += points;
        canvas.storage.saveScore(String.valueOf(canvas.highScore));
        // Only a win of the highest open level opens another; replays of older levels don't.
        if (won && canvas.levelNumber == canvas.currentLevel && canvas.levelNumber < 12) {
            canvas.currentLevel++;
            canvas.storage.overwriteLevel(String.valueOf(canvas.currentLevel));
        }
        GameState.screenState = won ? 10 : 11;
        // Button 0 is Next after a win and Replay after a loss.
        canvas.selectedButton = 0;
    }
}
