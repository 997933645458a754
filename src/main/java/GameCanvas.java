/*
 * Draws and drives the game screens on a fixed 320 by 240 canvas. The constructor reads saved
 * progress and the sound choice through RecordStorage, seeds defaults on first run, then loads the
 * images and the MIDI player, after which run repaints forever on the thread CandyClash starts.
 * Pointer and key events go to ScreenLayout except in screen states 3, 15 and 16: state 3 is the
 * menu, handled here by hit tests and keys, while 15 and 16 react only to key code -7. All of this
 * reads and writes the static GameState fields screenState and soundOn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private MIDlet midlet;
    private ScreenLayout gameView;
            boolean[] pressedKeys = new boolean[5];
    byte[] tileData = new byte[16 * 11];
            int frameCounter = 0;
            /**
             * Menu selection from 1 to 5, or 0 after a pointer event that hit no button and after
             * a pointer release has been acted on.
             */
            int selectedButton = 2;
            int cellSize = 0;
            int columnCount;

         
    int levelNumber = 1;
    int currentLevel = levelNumber;
                    int unlockedLevels = 0;
                    int highScore = 0;
        /**
         * Stored sound choice as read in the constructor: 0 means sound on, any other value off.
         */
        private int soundSetting = 0;
                    /**
                     * Replaced in loadImages once the cell width is known.
                     */
                    float offsetX = -0.83f;
                    float offsetY = 0.73f;
            Tile[][] tileGrid;
           Point2[][] gemGrid;
                    Vector2 gravity;
                    Vector2 wind;
                    
                    
                                // Images
                    Image congratulationsImage;
                    Image logoImage;
                    Image splashImage;
                    Image menuImage;
                    Image[] backImages;
                    Image powerBackground;
                    Image helpBackground;
                    Image lockImage;
                    Image[] arrowImages;
                    Image bottomImage;
                    Image exitSelectedImage;
                    Image playSelectedImage;
                    Image soundOnImage;
                    Image soundOffImage;
                    Image aboutSelectedImage;
                    Image helpSelectedImage;
                    Image aboutusBackground;
                    Image dialogBox;
                    Image powerLockImage;
                    Image gamePlayLockImage;
                    Image rightImage;
                    Image[] bgImages;
                    Image[] congratsImages;
                    Image[] replayImages;
                    Image[] nextLevelImages;
                    Image[] menuTextImages;
                    Image[] gameOverImages;
                    Image[] continueImages;
                    Image[][] birdImages;
                    Image[] nestImages;
                    Image[] levelImages;
        private Image[][] pankImages;
                    Image[][] pankImagesAlt;
                    Image[][] fontStrips;
                    Image[][] powerImages;
                    Image boxSelImage;
                    Image exitImage;
                    Image aboutImage;
                    Image helpImage;
                    Image playImage;
                    Image soundImage1;
                    Image soundImage2;
                    Image selectImage;
                    Particle[] particles;
                             RecordStorage storage;
                        
                   /**
                    * Static so CandyClash.pauseApp can stop it; null when creating the player
                    * failed.
                    */
                   public static Player music;

    public GameCanvas(CandyClash candyClash) {
                    
        
        midlet = candyClash;
        // CandyClash.instance stays null until a canvas has been constructed.
        CandyClash.instance = candyClash;
        this.setFullScreenMode(true);
        this.gameView = new ScreenLayout(this);

        storage = new RecordStorage();

        // First run: seed every store with its default value
        if (storage.loadGame() == 0) {
                             // On first run loadGame returns 0 because the game store has no
                             // records and its cached value keeps the int default. Each save
                             // appends one record, so the loads below and on later runs see these
                             // defaults.
                             storage.saveGame("1");
                             storage.saveLevel("1");
                             storage.saveScore("0");
                             storage.saveSound("0");
                        }

                                    // Read after seeding, so a first run gets level 1 and score 0
                                    // rather than the zero defaults.
                                    currentLevel = storage.loadLevel();
                                    highScore = storage.loadScore();
                                    soundSetting = storage.loadSound();
                                    // Sound is stored as "0" for on and "1" for off, the same
                                    // encoding the menu saves.
                                    if(soundSetting == 0){
                                        GameState.soundOn = true;
                                    }else{
                                         GameState.soundOn = false;
                                    }
                                    System.out.println(" M.setValue=true; "+ GameState.soundOn+"  soundsave "+ soundSetting);
        
        try {
            // The player has its own try, so a failure there leaves music null and is reported
            // apart from image errors.
            loadImages();

                        try {
                         music = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");
                        } catch (Exception e){System.out.println("Exception e"+e);}
                                

        } catch (Exception aerr) {
            System.out.println("!!!!!!!!!1111"+aerr);
        }
    }
    
    
protected final void hideNotify() {
        try {
            switch (GameState.screenState) {
                case 3:
                    GameState.screenState = 3;
                    break;

                case 5:
                    GameState.screenState = 5;
                    break;

                case 7:
                    GameState.screenState = 7;
                    break;

                case 9:
                    GameState.screenState = 9;
                    break;

                case 10:
                    GameState.screenState = 10;
                    break;

                case 11:
                    GameState.screenState = 11;
                    break;

                case 13:
                    GameState.screenState = 13;
                    break;

                case 14:
                    GameState.screenState = 14;
                    break;
            }
            // Runs when the canvas leaves the screen; like pauseApp it stops the music and
            // swallows the error raised when music is null.
            try {
                 music.stop();
			
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }
            

    /**
     * loadImage returns null instead of throwing for a missing file, so a load failure surfaces
     * only where an image is used. An exception anywhere, such as getWidth on a null first bird
     * frame, skips everything after it, including the grid, the font strips and the switch to
     * screen state 0.
     */
    private void loadImages() {
        try {
            selectImage = loadImage("select.png");
            // Fifty particles, each drawing its random velocities from GameState.random as it is
            // constructed.
            particles = new Particle[50];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
            }
            congratulationsImage = loadImage("Congratulations.png");
            aboutImage = loadImage("about-us0.png");
            exitImage = loadImage("exit0.png");
            helpImage = loadImage("help0.png");

            playImage = loadImage("play0.png");
            aboutusBackground = loadImage("aboutus.jpg");
            logoImage = loadImage("logo.jpg");
            boxSelImage = loadImage("box_sel.png");
            splashImage = loadImage("splash.jpg");
            menuImage = loadImage("menu.jpg");
            bgImages = (new Image[]{
                        loadImage("bg2.jpg"),});
            birdImages = new Image[8][3];
             pankImages = new Image[8][3];
                    pankImagesAlt = new Image[8][3];
            // Eight kinds with three frames each; for i = 3 and j = 1 the name built is "bird3
            // (2).png". Both pank arrays are filled from the same files, as separate Image
            // objects.
            for (int i = 0; i < birdImages.length; i++) {
                for (int j = 0; j < 3; j++) {
                    birdImages[i][j] = loadImage((new StringBuffer("bird")).append(i).append(" (").append(j + 1).append(").png").toString());
                        pankImages[i][j] = loadImage((new StringBuffer("pank")).append(i).append(" (").append(j + 1).append(").png").toString());
                     pankImagesAlt[i][j] = loadImage((new StringBuffer("pank")).append(i).append(" (").append(j + 1).append(").png").toString());
                }
            }
            
            soundOnImage = loadImage("soundon_0.png");
            soundImage1 = loadImage("sound1.png");
            soundImage2 = loadImage("sound2.png");
            soundOffImage = loadImage("soundoff_0.png");
            congratsImages = (new Image[]{
                        loadImage("congrats3.png"),});

            gameOverImages = (new Image[]{
                        loadImage("gameover3.png"),});

            // Six sets of eight frames named from both indices, so i = 2 and j = 5 load
            // "power25.png".
            powerImages = new Image[6][];
            for (int i = 0; i < powerImages.length; i++) {
                powerImages[i] = new Image[8];
                for (int j = 0; j < powerImages[i].length; j++) {
                    powerImages[i][j] = loadImage((new StringBuffer("power")).append(i).append(j).append(".png").toString());
                }

            }
            exitSelectedImage = loadImage("exit1.png");
            playSelectedImage = loadImage("play1.png");
            aboutSelectedImage = loadImage("about-us1.png");
            helpSelectedImage = loadImage("help1.png");
            backImages = new Image[]{
                loadImage("back.png"),
                loadImage("back1.png")
            };

            powerBackground = loadImage("Power.jpg");
            helpBackground = loadImage("help.jpg");
            lockImage = loadImage("lock.png");
            arrowImages = new Image[]{
                loadImage("arrow.png"),
                loadImage("down1.png")
            };
            bottomImage = loadImage("bottom.png");
            nestImages = (new Image[]{
                        loadImage("nest_1.png"),});

            levelImages = new Image[]{
                loadImage("level0.png"),
                loadImage("level1.png")
            };
            replayImages = new Image[]{
                loadImage("replay0.png"),
                loadImage("replay1.png")
            };
            nextLevelImages = new Image[]{
                loadImage("nextlevel0.png"),
                loadImage("nextlevel1.png")
            };
            menuTextImages = new Image[]{
                loadImage("menu_text.png"),
                loadImage("menu_text1.png")
            };
            continueImages = new Image[]{
                loadImage("continue0.png"),
                loadImage("continue1.png")
            };
            dialogBox = loadImage("dilogbox.jpg");
            powerLockImage = loadImage("powerlock1.png");
            gamePlayLockImage = loadImage("gameplaylock.png");
            rightImage = loadImage("right.png");
            gravity = new Vector2(0.0F, -0.75F);
            wind = new Vector2(0.0F, -0.9F);

            wind.mode = 1;
            gravity.mode = 1;

            // Cell size in the range where toScreenWidth maps 320 pixels onto 2.0, plus a small
            // gap: a 30-pixel frame gives 60 / 320 = 0.1875, then 0.2015. Starting offsetX half a
            // cell above -1 puts the first cell's centre half a cell in from -1.
            gameView.widthRatio = (toScreenWidth(birdImages[0][0].getWidth()) + 0.014F);
            gameView.heightRatio = toScreenHeight(birdImages[0][0].getHeight());
            offsetX = -1F + gameView.widthRatio / 2.0F;
            cellSize = 32;
            gemGrid = new Point2[16][];
            tileGrid = new Tile[16][];
            // The grid is 16 by 11: entries with j from 0 to 2 get a random kind from 1 to 8, the
            // rest start as 0, and each gets a random delay from 0 to 98.
            for (int i = 0; i < 16; i++) {
                tileGrid[i] = new Tile[11];
                gemGrid[i] = new Point2[11];
                for (int j = 0; j < 11; j++) {
                    gemGrid[i][j] = new Point2(0.0F, 0.0F);
                    if (j > 2) {
                        tileGrid[i][j] = new Tile(0);
                    } else {
                        tileGrid[i][j] = new Tile(GameState.random.nextInt(8) + 1);
                    }
                    tileGrid[i][j].delay = GameState.random.nextInt(99);
                }

            }


            loadFontStrips();
            // Screen state 0 is set only when loading got this far without an exception.
            GameState.screenState = 0;

            currentLevel = storage.loadLevel();
            highScore = storage.loadScore();
            return;
        } catch (Exception e) {
            System.out.println((new StringBuffer("err - ")).append(e).toString());
        }
    }
    
public static void checkSoundSetting(){
        try {
              boolean soundOn = GameState.soundOn;
        }catch (Exception e) {
	}
    }
    public final void toggleMusic(int s) {
		try {
                  if(GameState.soundOn){
                                 music.close();
                                 music = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");

                                 // The loop count can only be set before the player is started
                                 music.setLoopCount(-1);
                                 // The player is rebuilt so that each switch-on starts the tune
                                 // from the top. Closing the old player first releases its
                                 // resources.
                                 music.start();
                  } else {
                     // Switching off only stops the player and keeps it; the next switch-on closes
                     // and replaces it. When music is null the call throws and the error is
                     // swallowed.
                     music.stop();
                     }
		} catch (Exception e) {
		}
	}
    
public static void applySoundState(int s) {
		try {
                    boolean soundOn = GameState.soundOn;
		} catch (Exception e) {
		}
	} 
    /**
     * Two strips, fontstrip0.png and fontstrip1.png, are each cut into ten glyphs of width w / 10
     * placed at x = j * w / 10, both with integer division. For a 205-pixel strip, glyph 3 starts
     * at 61 and is 20 wide, and the rightmost leftover pixel is dropped. A missing strip makes
     * getWidth throw, which loadImages catches.
     */
    private void loadFontStrips() {
        fontStrips = new Image[2][10];

        for (int i = 0; i < fontStrips.length; i++) {
            Image strip = loadImage((new StringBuffer("fontstrip")).append(i).append(".png").toString());

            // Cut the strip into equally wide glyph images
            for (int j = 0; j < fontStrips[i].length; j++) {
                fontStrips[i][j] = Image.createImage(strip, j * strip.getWidth() / fontStrips[i].length, 0, strip.getWidth() / fontStrips[i].length, strip.getHeight(), 0);
            }
        }
    }

    /**
     * The leading slash resolves the name from the root of the JAR; a missing or unreadable file
     * prints its name and yields null, so callers must cope with null entries.
     */
    static Image loadImage(String filename) {
        try {
            return Image.createImage((new StringBuffer("/")).append(filename).toString());
        } catch (Exception e1) {
            System.out.println((new StringBuffer(" images   ")).append(filename).toString());
        }
        return null;
    }

    protected final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {

        // A release is event type 2 and a press is type 1. The menu in state 3 is handled here,
        // states 15 and 16 ignore pointers, and every other state goes to ScreenLayout.
        if (GameState.screenState != 15 && GameState.screenState != 16 && GameState.screenState != 3) {
            gameView.handlePointer(2, x, y);
        } else if (GameState.screenState == 3) {
            handleMenuPointer(2, x, y);
        }
        
        
    }

    public final void pointerPressed(int x, int y) {

        if (GameState.screenState != 15 && GameState.screenState != 16 && GameState.screenState != 3) {
            gameView.handlePointer(1, x, y);
        } else if (GameState.screenState == 3) {
            handleMenuPointer(1, x, y);
        }
       
    }

    public final void paint(Graphics g) {
        // The 320 by 240 clear matches the pixel sizes used by toScreenWidth and toScreenHeight.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 320, 240);
        gameView.paint(g);
       
        // Runs on every repaint, so the music is stopped again each frame in any screen state
        // except 5.
        if (GameState.screenState != 5) {
            try{
                music.stop();
            } catch (Exception e) {}
        }
    }

    /**
     * With a zero sleep the loop queues repaints as fast as the thread is scheduled, and it never
     * ends; MIDP may merge repaint requests that arrive before the pending paint has run.
     */
    public final void run() {
        while (true) {
            try {
                Thread.sleep(0L);
                repaint();
            } catch (InterruptedException exception) {}
        }
    }

    /**
     * Maps a pixel length onto a range where 320 pixels span 2.0; the shift doubles the value, so
     * 160 pixels give 1.0. toScreenHeight does the same for 240 pixels.
     */
    static float toScreenWidth(int pixels) {
        return (pixels << 1) / 320F;
    }

    static float toScreenHeight(int pixels) {
        return (pixels << 1) / 240F;
    }

    protected final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (GameState.screenState != 15 && GameState.screenState != 16 && GameState.screenState != 3) {
            gameView.keyPressed(keyCode);
        } else {
            if (GameState.screenState == 3) {
                handleKeyAction(keyCode, gameAction);
            } else {

                // In states 15 and 16 only key code -7 has an effect: 15 moves to state 2 and 16
                // exits. The 15 check runs first and changes the state to 2, so the 16 check
                // cannot also fire on the same key.
                if (keyCode == -7) {
                    if (GameState.screenState == 15) {
                        GameState.screenState = 2;
                    }
                    if (GameState.screenState == 16) {
                        midlet.notifyDestroyed();
                    }
                }
            }
        }
    }

    protected final void keyReleased(int i) {
        // Releases go to ScreenLayout in every screen state, unlike presses.
        gameView.keyReleased(i);
    }

    /**
     * Static, so it can be called without a canvas. It draws a black frame with a 5-pixel border
     * around an orange-red panel and a light blue box behind "Ok"; anchor 0 behaves as TOP | LEFT.
     */
    public static void drawNotEnoughCoins(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(30, 80, 245, 70);
        g.setColor(204, 51, 0);
        g.fillRect(35, 85, 235, 60);
        g.setColor(51, 204, 255);
        g.fillRect(105, 100, 65, 24);
        g.setColor(0, 0, 0);

        g.drawString("Not Enough Coins.", 76, 82, 0);

        g.drawString("Ok", 140, 105, 0);
    }

    private boolean handleMenuPointer(int eventType, int x, int y) {
        // Cleared first so a touch outside every box selects nothing. Each later test overwrites
        // the earlier ones, so where boxes overlap the later button wins.
        selectedButton = 0;

        if (hitTest(0.72F, -0.8F, -0.8F, 0.9F, x, y, 0.05F)) {
            selectedButton = 1;
        }


        if (hitTest(-0.3F, 0.45F, -0.8F, 0.9F, x, y, 0.05F)) {
            selectedButton = 2;
        }

        if (hitTest(0.3F, 0.01F, -0.7F, 0.9F, x, y, 0.05F)) {
            selectedButton = 3;
        }

        if (hitTest(-0.3F, -0.45F, -0.5F, 0.9F, x, y, 0.05F)) {
            selectedButton = 4;
        }
        if (hitTest(-0.72F, -0.8F, -0.8F, 0.9F, x, y, 0.05F)) {
            selectedButton = 5;
        }
        // Only a release acts. Button 1 exits, 2 to 4 move to states 9, 7 and 14, and 5 flips the
        // sound flag and saves "0" for on or "1" for off. The player itself is not touched here.
        if (eventType == 2) {
            switch (selectedButton) {
                case 1:

                    midlet.notifyDestroyed();
                    break;

                case 2:

                    GameState.screenState = 9;
                    break;

                case 3:

                    GameState.screenState = 7;
                    break;

                case 4:

                    GameState.screenState = 14;
                    break;
                case 5:
                   
                    GameState.soundOn = !GameState.soundOn;
                    storage.saveSound(GameState.soundOn ? "0" : "1");
                    break;
                   
            }
            selectedButton = 0;
        }
        return true;
    }

    private boolean hitTest(float buttonX, float buttonY, float textureX, float textureY, float touchX, float touchY, float threshold) {
        // A touch counts as a hit when, on each axis, its distance from the converted button
        // position is within the converted texture value plus the threshold. The y distance is
        // only computed once x passes.
        float dx = Math.abs(touchX - ScreenLayout.toScreenX(buttonX));

        if (dx <= ScreenLayout.toScreenX(textureX) + threshold) {
            float dy = Math.abs(touchY - ScreenLayout.toScreenY(buttonY));

            if (dy <= ScreenLayout.toScreenY(textureY) + threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * keyAction is a Canvas game action. UP and DOWN cycle the selection through 2 to 5 with
     * wraparound, and FIRE acts on it. Key code -7 exits after any action.
     */
    public final void handleKeyAction(int keyCode, int keyAction) {
        switch (keyAction) {
            default:
                break;

            case Canvas.UP:
                if (selectedButton > 2) {
                    selectedButton--;
                } else {
                    selectedButton = 5;
                }
                break;

            case Canvas.DOWN:
                if (selectedButton != 5) {
                    selectedButton++;
                } else {
                    selectedButton = 2;
                }
                break;

            case Canvas.FIRE:
                switch (selectedButton) {
                    case 1:
                    case 2:
                        GameState.screenState = 9;
                        // The selection becomes 1, which the UP and DOWN cycle skips: UP from 1
                        // jumps to 5 and DOWN goes to 2.
                        selectedButton = 1;
                        break;

                    case 3:
                        GameState.screenState = 7;
                        break;

                    case 4:
                        GameState.screenState = 14;
                        break;
                        
                   case 5:
                                // Saved with the same "0" for on and "1" for off encoding as the
                                // pointer path and the constructor.
                                GameState.soundOn = !GameState.soundOn;
                                storage.saveSound(GameState.soundOn ? "0" : "1");
                   break;

                }
                break;
        }
        if (keyCode == -7) {
            midlet.notifyDestroyed();
        }
    }
    
      public final void openUrl(String link) {
		try {
			// The boolean from platformRequest is discarded and errors are swallowed, so the
			// MIDlet keeps running either way.
			this.midlet.platformRequest(link);
		} catch (Exception e) {}
	}  
      
}
