/*
 * Entry point of the MIDlet: it hands itself to Game, builds the main canvas once at construction
 * and forwards lifecycle events to Game. On its first call startApp fetches the Display and shows
 * that canvas. Later calls show the remembered screen again only if something else has replaced
 * it. Every call ends by resuming the game. run does the background job picked by
 * Game.backgroundJob. Job 0 loads resources and strings, reads the layout tables from one binary
 * stream into Layout's static arrays, sets up HelpScreen's buffers and raises MessageBox.progress
 * in steps of 10. Jobs 2 and 3 enter a game state or load menu resources.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_DINER2_1P extends MIDlet implements Runnable {
   private static GameCanvas mainScreen;
   private static Displayable shownScreen;

   public Game_DINER2_1P() {
      // Game.midlet is assigned before Game.init runs, and the canvas that init returns is kept
      // for startApp.
      Game.midlet = this;
      mainScreen = Game.init();
   }

   public void destroyApp(boolean unconditional) {
      SoundPlayer.stop();
   }

   public void pauseApp() {
      Game.pauseGame();
   }

   public void startApp() {
      if (Game.display == null) {
         Game.display = Display.getDisplay(this);
         GameCanvas screen = mainScreen;
         if (Game.display == null && screen != null) {
            Display.getDisplay(Game.midlet).setCurrent(screen);
         } else if (screen != null) {
            shownScreen = screen;
            Game.display.setCurrent(screen);
         }
      } else if (shownScreen != null && Game.display.getCurrent() != shownScreen) {
         Game.display.setCurrent(shownScreen);
      }

      Game.resumeGame();
   }

   public void run() {
      // runDepth is raised on entry and lowered at the end, so it is non-zero while a job runs.
      ++Game.runDepth;
      switch(Game.backgroundJob) {
      case 0:
         Game.queueResources();
         ResourceCache.processPending();
         MessageBox.progress = 10;
         RandomUtils.sleep(300L);
         Game.loadStrings();
         MessageBox.progress += 10;

         try {
            // The stream is read strictly in order: 4 tile sets, 369 sprite element records, 38
            // rectangle records, then 47 entry tables. Changing any record's size shifts every
            // later read. Any Throwable is swallowed, which leaves the arrays filled only up to
            // the point of failure.
            DataInputStream stream = new DataInputStream(ResourceCache.openStream(50332224));
            Layout.tileIds = new int[10];

            for(int i = 0; i < 10; ++i) {
               // Each of the 10 tile ids is the first int of its own cached array, and those
               // arrays sit at consecutive resource ids.
               int[] values = ResourceCache.getIntArray(i + 622592742);
               Layout.tileIds[i] = values[0];
            }

            Layout.loadedFlags = new boolean[7];
            Layout.sheetCounts = new short[7];
            Layout.sheetRows = new byte[7][];
            Layout.partElements = new short[7][][];
            Layout.partX = new short[7][][];
            Layout.partY = new short[7][][];
            Layout.levelCounts = new short[7];
            Layout.levelSizes = new short[7][];
            Layout.levelRows = new short[7][][];
            Layout.levelTimes = new int[7][][];
            Layout.levelFlags = new byte[7];
            Layout.levelDone = new boolean[7][];
            Layout.levelMasks = new int[7][][];
            Layout.levelTypes = new byte[7][];
            Layout.tileSets = new byte[4][];

            for(int i = 0; i < 4; ++i) {
               // Each tile set is stored as a short byte count followed by exactly that many
               // bytes.
               Layout.tileSets[i] = new byte[stream.readShort()];
               stream.readFully(Layout.tileSets[i]);
            }

            Layout.elementTypes = new byte[407];
            Layout.elementColors = new int[407];
            Layout.elementWidths = new short[407];
            Layout.elementHeights = new short[407];
            Layout.tileLinks = new byte[369];
            Layout.tileFlags = new byte[369];
            Layout.tileRegions = new byte[369];
            Layout.sprites = new Sprite[369];

            // the first 369 elements are sprite frames, the rest are filled rectangles
            for(short index = 0; index < 369; ++index) {
               Layout.elementTypes[index] = stream.readByte();
               // The colour slot of a sprite element holds a tile id plus a byte offset; for
               // example index byte 2 and offset 5 give tileIds[2] + 5. Sprite elements read no
               // width or height here, so theirs stay 0.
               Layout.elementColors[index] = Layout.tileIds[stream.readByte()] + stream.readByte();
               Layout.tileLinks[index] = stream.readByte();
               Layout.tileFlags[index] = stream.readByte();
               Layout.tileRegions[index] = stream.readByte();
            }

            for(short index = 369; index < 407; ++index) {
               Layout.elementTypes[index] = stream.readByte();
               // Rectangle elements carry a full int colour and an explicit size, which
               // SpriteDrawer uses for fillRect and for bounds.
               Layout.elementColors[index] = stream.readInt();
               Layout.elementWidths[index] = stream.readShort();
               Layout.elementHeights[index] = stream.readShort();
            }

            Layout.entryCounts = new short[47];
            Layout.entryKeys = new short[47][];
            Layout.entryElements = new short[47][];
            Layout.entryDx = new short[47][];
            Layout.entryDy = new short[47][];

            for(short index = 0; index < 47; ++index) {
               // Each table is a count followed by records of key, element, one skipped byte, dx
               // and dy. SpriteDrawer binary-searches the keys, so each table must be sorted by
               // key in ascending order.
               short count = stream.readShort();
               Layout.entryCounts[index] = count;
               Layout.entryKeys[index] = new short[count];
               Layout.entryElements[index] = new short[count];
               Layout.entryDx[index] = new short[count];
               Layout.entryDy[index] = new short[count];

               for(int i = 0; i < count; ++i) {
                  Layout.entryKeys[index][i] = stream.readShort();
                  Layout.entryElements[index][i] = stream.readShort();
                  stream.readByte();
                  Layout.entryDx[index][i] = stream.readShort();
                  Layout.entryDy[index][i] = stream.readShort();
               }
            }

            stream.close();
         } catch (Throwable e) {
         }

         MessageBox.progress += 10;
         HelpScreen.actions = new int[2];
         HelpScreen.actionUnits = new int[2];
         HelpScreen.path = new int[50];
         HelpScreen.pathQueue = new int[20];
         HelpScreen.moveBuffer = new int[2];
         HelpScreen.altMoveBuffer = new int[3];
         // Layout set 0 is selected before the shared cursor drawer is created and pointed at set
         // 0, variant 0.
         Layout.setLayout(0, 0);
         HelpScreen.cursor = new SpriteDrawer();
         HelpScreen.cursor.setLayout(0, 0);
         MessageBox.progress += 10;
         BattleScreen.initPanels();
         break;
      case 2:
         Game.enterState(false);
         break;
      case 3:
         MenuController.loadResources();
         break;
      default:
         break;
      }

      --Game.runDepth;
   }
}
