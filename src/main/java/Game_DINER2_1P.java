import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_DINER2_1P extends MIDlet implements Runnable {
   private static MainScreen mainScreen;
   private static Displayable shownScreen;

   public Game_DINER2_1P() {
      Game.midlet = this;
      mainScreen = Game.createMainScreen();
   }

   public void destroyApp(boolean unconditional) {
      SoundPlayer.stop();
   }

   public void pauseApp() {
      Game.pause();
   }

   public void startApp() {
      if (Game.display == null) {
         Game.display = Display.getDisplay(this);
         MainScreen screen = mainScreen;
         // Display.getDisplay never returns null for a running MIDlet, so this branch cannot be
         // reached once the line above has run.
         if (Game.display == null && screen != null) {
            Display.getDisplay(Game.midlet).setCurrent(screen);
         } else if (screen != null) {
            shownScreen = screen;
            Game.display.setCurrent(screen);
         }
      } else if (shownScreen != null && Game.display.getCurrent() != shownScreen) {
         Game.display.setCurrent(shownScreen);
      }

      Game.resume();
   }

   public void run() {
      // runDepth counts nested or concurrent entries into run, so every path must reach the
      // decrement at the end of the method.
      ++Game.runDepth;
      switch(Game.runState) {
      case 0:
         Game.loadConfig();
         ResourceCache.processPending();
         MessageBox.progress = 10;
         RandomUtils.sleep(300L);
         Game.loadSlots();
         MessageBox.progress += 10;

         try {
            // The reads below must follow the stream's byte order exactly; a count change in one
            // table shifts every field after it.
            DataInputStream stream = new DataInputStream(ResourceCache.openStream(50332224));
            Layout.tileIds = new int[10];

            for(int i = 0; i < 10; ++i) {
               // Each of the ten resource arrays contributes only its first value as a tile base
               // id.
               int[] values = ResourceCache.getIntArray(i + 622592742);
               Layout.tileIds[i] = values[0];
            }

            Layout.levelFlags = new boolean[7];
            Layout.levelStarts = new short[7];
            Layout.segmentCounts = new byte[7][];
            Layout.segmentEntries = new short[7][][];
            Layout.segmentDx = new short[7][][];
            Layout.segmentDy = new short[7][][];
            Layout.levelWidths = new short[7];
            Layout.levelRows = new short[7][];
            Layout.stateRoots = new short[7][][];
            Layout.frameTables = new int[7][][];
            Layout.levelModes = new byte[7];
            Layout.levelMask = new boolean[7][];
            Layout.levelData = new int[7][][];
            Layout.columnSlots = new byte[7][];
            Layout.rawBlocks = new byte[4][];

            for(int i = 0; i < 4; ++i) {
               // Each raw block is prefixed by a signed short length, so a block of 32768 bytes or
               // more cannot be encoded.
               Layout.rawBlocks[i] = new byte[stream.readShort()];
               stream.read(Layout.rawBlocks[i]);
            }

            Layout.elementTypes = new byte[407];
            Layout.elementColors = new int[407];
            Layout.elementWidths = new short[407];
            Layout.elementHeights = new short[407];
            Layout.elementOffsetX = new byte[369];
            Layout.elementFlags = new byte[369];
            Layout.elementGroups = new byte[369];
            Layout.elementSprites = new Sprite[369];

            // the first 369 elements are sprite frames, the rest are filled rectangles
            for(short index = 0; index < 369; ++index) {
               Layout.elementTypes[index] = stream.readByte();
               // The stored colour is a tile base plus a signed byte offset; the first byte must
               // index one of the ten tile bases.
               Layout.elementColors[index] = Layout.tileIds[stream.readByte()] + stream.readByte();
               Layout.elementOffsetX[index] = stream.readByte();
               Layout.elementFlags[index] = stream.readByte();
               Layout.elementGroups[index] = stream.readByte();
            }

            for(short index = 369; index < 407; ++index) {
               Layout.elementTypes[index] = stream.readByte();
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
               short count = stream.readShort();
               Layout.entryCounts[index] = count;
               Layout.entryKeys[index] = new short[count];
               Layout.entryElements[index] = new short[count];
               Layout.entryDx[index] = new short[count];
               Layout.entryDy[index] = new short[count];

               for(int i = 0; i < count; ++i) {
                  Layout.entryKeys[index][i] = stream.readShort();
                  Layout.entryElements[index][i] = stream.readShort();
                  // One byte per entry is read and discarded to keep the stream aligned with the
                  // next field.
                  stream.readByte();
                  Layout.entryDx[index][i] = stream.readShort();
                  Layout.entryDy[index][i] = stream.readShort();
               }
            }

            stream.close();
         } catch (Throwable e) {
         }

         // Progress climbs in steps of ten, from 10 up to 40 before the panels are built.
         MessageBox.progress += 10;
         HelpScreen.slotTypes = new int[2];
         HelpScreen.slotIndices = new int[2];
         HelpScreen.cellValues = new int[50];
         HelpScreen.hintCells = new int[20];
         HelpScreen.lastSlots = new int[2];
         HelpScreen.turnCounts = new int[3];
         Layout.setOrigin(0, 0);
         HelpScreen.spriteDrawer = new SpriteDrawer();
         HelpScreen.spriteDrawer.setPosition(0, 0);
         MessageBox.progress += 10;
         BattleScreen.initPanels();
         break;
      case 2:
         Game.updateState(false);
         break;
      case 3:
         MenuController.initResources();
         break;
      default:
         break;
      }

      --Game.runDepth;
   }
}
