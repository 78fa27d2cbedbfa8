/*
 * Holds the program's shared static state and the helpers every screen uses. init runs first: it
 * creates and shows the canvas, loads sound settings, creates the Ball and starts the GameLoop,
 * and the key and screen-size helpers read that canvas. Input is polled by calling updateKeys once
 * per frame, after which the key tests compare the current mask with the previous one. Text comes
 * from resource files whose sections start with '#name~' (inside '@language~' sections in the
 * messages file) and end at the next '~'; numbers and the save game are kept as record 1 of named
 * RMS stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
	Shared game state: key input, resource text and record storage
 */
public class Game extends Drawable {
	
	public static SoundManager stage;
	
	public static CobraMidlet midlet;
	public static Display display;
	public static GameLoop menu;
	public static GameScreen canvas;

	/**
	 * Bit masks for this frame and the one before; the pressed and released tests depend on both.
	 */
	public static int keyStates;
	public static int prevKeyStates;
	
	public static void updateKeys()
	{
		// The copy must come before the new read, or press and release edges are lost; calling
		// this twice in one frame makes every press vanish.
		prevKeyStates = keyStates;
		keyStates = 0;
		
	    keyStates = canvas.getKeyStates();
		
		// A held soft key replaces the whole mask, so every other key reads as released; when both
		// soft keys are held the right one wins.
		if (canvas.leftSoftHeld)
			keyStates = 0x10000;
		
		if (canvas.rightSoftHeld)
			keyStates = 0x20000;
	}
	
	public static void clearKeys()
	{
		keyStates = prevKeyStates = 0;
	}
	
	/**
	 * True for every frame the key is down; key may combine several bits, and any one of them
	 * counts.
	 */
	public static boolean isKeyHeld(int key)
	{
		if ((keyStates & key) != 0)
			return true;
		else return false;
	}
	
	public static boolean isKeyPressed(int key)
	{
		// True only on the first frame a key is down: previous clear and current set gives true,
		// and the next frame, with both set, gives false.
		if (((keyStates & key) != 0) && ((prevKeyStates & key) == 0))
			return true;
		else return false;
	}	
	
	public static boolean isKeyReleased(int key)
	{
		// Mirror of isKeyPressed, true only on the frame the key comes up.
		if (((keyStates & key) == 0) && ((prevKeyStates & key) != 0))
			return true;
		else return false;
	}	
	
	
	
	public static BaseScreen screen;
	public static void setScreen(BaseScreen s)
	{
		screen = s;
	}

	
	public static int getScreenWidth()
	{
		return canvas.getWidth();
	}
	
	public static int getScreenHeight()
	{
		return canvas.getHeight();
	}

	/**
	 * Seeded from the clock so each run gets a different sequence.
	 */
	private static java.util.Random random = new java.util.Random(System.currentTimeMillis());
	
	public static void clearScreen()
	{ 
		canvas.graphics.setColor(0x224411);
		canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}
	
	public static int randomInt(int max)
	{			
		// Gives 0..max-1 for a positive max; max of zero throws ArithmeticException.
		int ret = Math.abs(random.nextInt()) % max;	
		
		return ret;
	}

	
	public static void refresh()
	{
		midlet.refresh();
	}

	
	public static void init(CobraMidlet midlet) throws Exception
	{
		Game.midlet = midlet;
		
		// The canvas is created and shown before anything asks for the screen size, and the loop
		// starts last, once the sound manager and ball exist.
		canvas = new GameScreen();
		canvas.initGraphics();
		display = Display.getDisplay(midlet);
		display.setCurrent(canvas);
		
		stage = new SoundManager();
		stage.loadSettings();
		ball = new Ball();
		
		menu = new GameLoop();
		menu.start2();
	}

	
	public static void drawImageRegion(javax.microedition.lcdui.Graphics g, Image img,
									   int xSrc,
									   int ySrc,
									   int width,
									   int height,
									   int x, int y,
									   int anchor)
	{
		// Transform 0 copies the region with no rotation or mirroring.
		g.drawRegion(img, xSrc, ySrc, width, height, 0, x, y, anchor);
	}
	
	/**
		return the text of a resource up to the first '~'	
	*/
	public final String readResourceText(String filename)
	{
		String file = "";
		try
		{
			InputStream is = null;
			
			is = getClass().getResourceAsStream(filename);
			
			// Byte 126 is '~'. The empty string is returned only when something throws; if the
			// stream ends with no '~', the null from readUntilDelimiter comes back.
			file = readUntilDelimiter(is, (byte)126);
			is.close();
		}
		catch(Exception e)
		{
		}

		return file;
	}
	
	/**
		return the text of a #part from a resource file	
	*/
	public final String readTextPart(String filename, String part)
	{
		String file = "";
		file = readPart(filename, part);

		return file;
	}

	/**
		return an array of strings from a #part of a resource file, seperated by a comma
	*/	
	public final String[] readTextParts(String filename, String part, int intem)
	{
		// Fields are taken in order, each ending at a comma or at the end of the text: part text
		// "a,b,,c" with intem 4 gives a, b, an empty string and c.
		final String file = readPart(filename, part);

		final StringBuffer apples = new StringBuffer();
		apples.setLength(0);
		apples.append(file);
	
		String[] guyzStrings= new String[intem];
		
		boolean stop = false;
		int pos = 0;
		for (int q = 0; q < guyzStrings.length; q++)
		{
			guyzStrings[q] = "";
			stop = false;
			
			while (! stop)
			{
				if (apples.charAt(pos) == ',')
				{	
					stop = true;
					pos++;
				}
				else
				{
					guyzStrings[q] += apples.charAt(pos);
					pos++;
					if (pos >= apples.length())
					{
						stop = true;
					}
				
				}
			}
		}

		return guyzStrings;
	}
	
	
	/**
	 * Scans byte by byte for '#', reads the name up to '~' and compares it case-insensitively with
	 * part; the result is the text after a matching name up to the next '~'. For the messages file
	 * the scan first skips to the '@' section named by languageCodes[languageIndex], so the '#'
	 * search starts inside that language. Any failure yields the empty string.
	 */
	private String readPart(String filename, String part)
	{
		String file = "";
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream(filename);
			
			int i = is.read();
			boolean found;
			
			// the messages file is split into @language sections
			if (filename == "messages.loc")
			{
				found = false;
				while ((i != -1) && (!found))
				{
					if (i == '@')
					{
						String name = readUntilDelimiter(is, (byte)126).toLowerCase();
						
						if (name.equals(languageCodes[languageIndex]))
						{
							found = true;
						}
					}
					
					if (!found)
						i = is.read();
				}
				
				// End of stream here means no language section matched; the throw is caught below.
				if (i == -1)
					throw new Exception("unknown language" + languageCodes[languageIndex] + " @ part=" + part);	
				
					
				found = false;
			}		
			
			
			found = false;
			while ((i != -1) && (!found))
			{
				if (i == '#')
				{
					
					String name = readUntilDelimiter(is, (byte)126).toLowerCase();
					
					if (name.equals(part.toLowerCase()))
					{
						found = true;
					}
				}
				
				if (!found)
					i = is.read();
			}
			
			// No header matched before end of stream; the exception is swallowed and the caller
			// gets the empty string.
			if (i == -1)
				throw new Exception("unknown part of file" + part);	
			
				
			file = readUntilDelimiter(is, (byte)126);

		}
		catch(Exception e)
		{
		}
		try
		{
			// Closed apart from the read so it runs even after a failed search; if the resource
			// was missing, is stays null and the resulting exception is swallowed.
			is.close();
		}
		catch(Exception e)
		{
		}
		
		return file;
	}
	
	/**
	 * Each byte becomes one char; returns the text before the delimiter, which is consumed, or
	 * null if the stream ends first or a read fails.
	 */
	private static String readUntilDelimiter( InputStream is, byte delimiter) 
	{
		try 
		{
			StringBuffer data = new StringBuffer();
			int i = is.read();
			while (i != -1) 
			{
				
				if (i == delimiter) 
				{
					return data.toString();
				} 
	
				data.append( (char) i);
				i = is.read();
			}
		
			return null;
		}
		catch( IOException e)
		{
			return null;
		}
	}

	
	public static int zero()
	{
		return 0;
	}
	// records
	
	public static String newline = "\n";
	

	
	/**
	 * Deleting first means the store is freshly created, so setRecord(1) throws and addRecord
	 * creates the store's first record, which RMS numbers 1. Returns false if any step throws.
	 */
	public static boolean saveInt(int i, String name)
	{	
		boolean ret = true;
		 RecordStore recordStore = null;		

		 try 
		 {
			 		 
			 try
			 {
				RecordStore.deleteRecordStore(name);
			 }
			 catch(RecordStoreNotFoundException e)
			 {	 }
			 
             recordStore = RecordStore.openRecordStore(name, true);
            

    		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		 DataOutputStream out = new DataOutputStream(baos);

    		 out.writeInt(i);

    		 out.flush();
    		 
    		 byte[] toStore = baos.toByteArray();
    		
    		 
             try
             {
            	 recordStore.setRecord( 1, toStore, 0, toStore.length );
             }
             catch(InvalidRecordIDException e)
             {
                 recordStore.addRecord( toStore, 0, toStore.length );
             }
             
    		 out.close();
    		 baos.close();
	}
		 catch(Exception e)
		 {
			 ret = false;
		 }
			
		finally 
		{
			try 
			{
                if (recordStore != null) 
                {
                    recordStore.closeRecordStore();
                }
            } 
            catch (Exception ex) 
            {   }
        }

		return ret;
    }
	
	public static int loadInt(String name)
	{
		int ret = 0;
		RecordStore recordStore = null;
				
		try 
		{
				 
			// Opening with create true makes an empty store when none exists; getRecord(1) then
			// throws and the method returns 0, as for any failure.
			recordStore = RecordStore.openRecordStore(name, true);				 
			
   		 byte[] data = recordStore.getRecord( 1 );
   		 
   		
  		ByteArrayInputStream bais = new ByteArrayInputStream( data );
  		DataInputStream in = new DataInputStream( bais );
  			
  		ret = in.readInt();
			
		 in.close();
      bais.close();
	  }
		 catch(Exception e)
		 {
		 }
			
		
		finally 
		{
			try 
			{
                if (recordStore != null) 
                {
                    recordStore.closeRecordStore();
                }
            } 
            catch (Exception ex) 
            {   }
        }

      
		return ret;
    }
	
	 /**
	  * Writes 15 single ints, then the 8, 4 and 2 slot arrays: 29 ints, 116 bytes, each big-endian
	  * as DataOutputStream writes them. Failures are silent.
	  */
	 public static void saveGame()
	{	
		 RecordStore recordStore = null;		

		 try 
		 {
			 		 
			 try
			 {
				RecordStore.deleteRecordStore("save_game");
			 }
			 catch(RecordStoreNotFoundException e)
			 {	 }
			 
             recordStore = RecordStore.openRecordStore("save_game", true);
            

    		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		 DataOutputStream out = new DataOutputStream(baos);

    		 out.writeInt(savedLives);
    		 out.writeInt(savedLevel);
    		 out.writeInt(savedCoins);
    		 out.writeInt(savedTime);
    		 out.writeInt(savedBonus);
    		 out.writeInt(savedKeys);
    		 out.writeInt(savedF);
    		 out.writeInt(savedG);
    		 out.writeInt(saveHeight);
    		 out.writeInt(savedA);
    		 out.writeInt(savedB);
    		 out.writeInt(savedC);
    		 out.writeInt(savedD);
    		 out.writeInt(savedE);
    		 out.writeInt(bestScore);
    		 for (int q = 0; q < saveSlots.length; q++)
    		 	out.writeInt(saveSlots[q]);
    		 for (int q = 0; q < saveFlagsA.length; q++)
    			out.writeInt(saveFlagsA[q]);    		 
    		 for (int q = 0; q < saveFlagsB.length; q++)
    			out.writeInt(saveFlagsB[q]);
    		 
    		 out.flush();
    		 
    		 byte[] toStore = baos.toByteArray();
    		   		
    		 
             try
             {
            	 recordStore.setRecord( 1, toStore, 0, toStore.length );
             }
             catch(InvalidRecordIDException e)
             {
                 recordStore.addRecord( toStore, 0, toStore.length );
             }
             
    		 out.close();
    		 baos.close();
	}
		 catch(Exception e)
		 {			
		 }
			
		finally 
		{
			try 
			{
                if (recordStore != null) 
                {
                    recordStore.closeRecordStore();
                }
            } 
            catch (RecordStoreNotOpenException e) 
            {}          
            catch (RecordStoreException e) 
            {   }
        }
    }
	
	 public static void loadGame()
	{
		RecordStore recordStore = null;
				
		try 
		{
				 
			recordStore = RecordStore.openRecordStore("save_game", true);				 
			
   		 byte[] data = recordStore.getRecord( 1 );
   		 
   		
  		ByteArrayInputStream bais = new ByteArrayInputStream( data );
  		DataInputStream in = new DataInputStream( bais );
  			
	    // Reads in exactly the order saveGame writes. If the record is missing or short, fields
	    // read before the failure take stored values and the rest keep their current ones.
	    savedLives = in.readInt();
   	    savedLevel = in.readInt();
   	    savedCoins = in.readInt();
   	    savedTime = in.readInt();
   	    savedBonus = in.readInt();
   	    savedKeys = in.readInt();
   	    savedF = in.readInt();
   	    savedG = in.readInt();
   	    saveHeight = in.readInt();
   	    savedA = in.readInt();
   	    savedB = in.readInt();
   	    savedC = in.readInt();
   	    savedD = in.readInt();
   	    savedE = in.readInt();
   	    bestScore = in.readInt();

   	 for (int q = 0; q < saveSlots.length; q++)
	    saveSlots[q] = in.readInt();
	
   	 for (int q = 0; q < saveFlagsA.length; q++)
		    saveFlagsA[q] = in.readInt();
	    
   	 for (int q = 0; q < saveFlagsB.length; q++)
		    saveFlagsB[q] = in.readInt();
	    
		 in.close();
        bais.close();
	}
		 catch(Exception e)
		 {
		 }
			
		
		finally 
		{
			try 
			{
                if (recordStore != null) 
                {
                    recordStore.closeRecordStore();
                }
            } 
            catch (RecordStoreNotOpenException e) 
            {}          
            catch (RecordStoreException e) 
            {   }
        }
    }
	
	/**
	 * Ten message strings shared across screens.
	 */
	public static String[] messages = new String[10];

	public static int fieldTop;
	
	/**
	 * Each of these level tables, rows, types, speeds and flags alike, has ten entries.
	 */
	public static byte levelRowA[] = {1, 1, 1, 1, 1, 1, 1, 0, 1, 1};
	public static byte levelRowB[] = {2, 4, 1, 5, 5, 5, 1, 0, 3, 1};
	public static byte levelRowC[] = {5, 1, 5, 4, 4, 4, 5, 1, 3, 5};
	
	/**
	 * Each index 0..9 appears exactly once, so this is a reordering of the ten entries.
	 */
	public static int levelOrder[] =
	{
		6, 5, 0, 2, 4, 7, 1, 9, 3, 8
	};
	
	public static int[] levelTypeA =
	{
			2, 1, 0, 0, 1, 1, 0, 2, 1, 2
	};
	
	public static int[] levelTypeB =
	{
			1, 1, 2, 0, 1, 1, 0, 2, 1, 2
	};
	
	public static int[] levelSpeedA =
	{
			8, 8, 3, 4, 8, 8, 3, 10, 6, 8
	};
	
	public static int[] levelSpeedB =
	{
			7, 6, 8, 5, 6, 7, 4, 9, 7, 8
	};
	
	public static int[] levelSpeedC =
	{
			2, 3, 4, 3, 3, 2, 3, 2, 3, 2
	};
	
	public static int[] levelSpeedD =
	{
			8, 7, 4, 6, 6, 10, 6, 9, 6, 8
	};
	
	public static boolean levelFlags[] =
	{
			false, false, false, true, false, true, false, false, true, true
	};
	
	public static int maxLevel = 8;
	public static int levelCount = 3;
	public static int noSelection = -1;
	public static int lastSelection = -1;

	public static BitmapFont font = new BitmapFont("main9pt", 0xFFFFFF);
	
	public static String textBuffer;
	public static String[] textParts = new String[3];
	public static String[] textPairs = new String[2];	
	public static String textCache;
	
	public static boolean soundOn = false;
	public static StringBuffer logBuffer = new StringBuffer();
	public static int languageIndex = 0; 
	public static int pageIndex, pageCount;
	
	public static Actor actorA, actorB, actorC, actorD, actorE;
	public static AnimationPlayer actorAData, actorBData, actorCData, actorDData;
	public static Effect effectA, effectB, effectC, effectD, effectE;
			
  // data
  public static Image imageA, imageB, imageC, imageD, imageE;
	
  public static Ball ball;
  

  /* ---- game */
	
  public static boolean paused = false;
	
	
  public static int cursor;
  
  public static int soundState,  musicState;
  
  /**
   * Indexed by languageIndex; readPart matches these against lower-cased '@' section names.
   */
  public static final String languageCodes[] =
  {
	  "english",
	  "french",
	  "german",
	  "italian",
	  "spanish"
  };	  
	
  public static boolean musicOn = true;
	

	public static int startX = 42;
	public static int startY = 42;
	
	public static int fieldLeft = 48;
	public static int fieldWidth = 79;
	public static int fieldHeight = 20;

	public static int colorR = 0x58;
	public static int colorG = 0x72;
	public static int colorB = 0x64;
	
	public static int scrollX;
	public static int scrollY;
	
	public static int highscore;
	
	public static int 	cursorX;
	
	public static boolean gameOver;
	
   public static int savedLives;
   public static int savedTime = 0;
  
   public static int savedLevel;
   public static int savedBonus = 0;
   public static int savedCoins;
   public static int savedKeys = 0;
  

   public static int saveHeight;
   /**
    * These lengths set the save record size, so changing one changes the layout saveGame writes
    * and loadGame expects.
    */
   public static int saveSlots[] = new int[8];
   
   public static int saveFlagsA[] = new int[4];
   public static int saveFlagsB[] = new int[2];

	public static int savedA;
	public static int savedB;
	public static int savedC;
	public static int savedD;
	public static int savedE;
	public static int savedX = 0;
	public static int savedF;
	public static int savedG;
	
	public static int savedH;
	public static int savedY;
	
	
	/**
	 * Like the two tables after it, three values in ascending order.
	 */
	public static final int timeLimitsA[] =
	{
			600,
			1200,
			1800
	};
	
	public static final int timeLimitsB[] =
	{
			1200,
			2400,
			3600
	};
	
	public static final int timeLimitsC[] =
	{
			1800,
			3600,
			7200
	};
	
	public static boolean debug = false;

	public static int animationTick;	
	public static int bonusLimit;
	public static int scoreA;
	public static int scoreB;
	public static int scoreC;
	public static int scoreD;
	public static int scoreE;
	public static int scoreF;
	public static int scoreG;
	public static int scoreH;
	
	public static int bestScore;
	
	public static int tickCount;
	
	public static int frameCount;
	public static int counter;
	
	/**
	 * A long, so millisecond clock values are held without overflow.
	 */
	public static long startTime;
	
}
