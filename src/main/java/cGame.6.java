import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class cGame extends Canvas implements Runnable, CommandListener
{
	static void setLight(int light)
	{
	}

	static void setVibration(int freq,int time)
	{
		if (_vibrate)
		Display.getDisplay(cMIDlet._theMIDlet).vibrate(time);
	}
	
	void quit()
	{
		mSoundServer.stopServer();
		RMS(true);		
	}
	

	static Random _random;
	/**
	 * Returns a value in [from, to) when to > from, e.g. rand(0,4) gives 0 to 3; equal bounds
	 * return to.
	 */
	public static int rand(int from, int to)
	{
		if (to != from)
		{
			int iRandom = _random.nextInt();
			if (iRandom < 0) iRandom *= -1;
			return from+(iRandom % (to-from));
		}
		return to;
	}
	
	static Graphics _g;
	static InputStream _is;
	static int _money_total = 10000000, _money_cnt, _money_bet;
	static boolean _limitMode = false;
	int _limitCar = 9, _limitTrack=8;
	static int _pos_final = -1;
	static int [][] _arrays32 = new int[2][];
	
	static int _raceMode = 0;
	static int _trackID = 0,_carID = 0;
	int [] _menuState = {-1, 0, 0, 0, 0};
	int _menuDepth = 0;
	

	private static cSoundServer mSoundServer;

	static int _font_color;
	static byte[][] _text_table;
	static byte[][][] _text_table2;
	static int _keyCurrent;

	static boolean _vibrate = false;


    static int last_loaded_sprite;
	static int[] load_list;


	static int progress_bar_value;

	// Opponents Parameters 

	static int opponents_count;

	static int traffic_count;

	//Loading state description

	static int loadstage_state;

	// Internal loading-state usage

	static int loadstage_counter;

	static int loadstage_ext_counter;	

	static int money_5000_text_width; 



	static int text_ig;
	static int ig_text_width[];


	static byte [] text_ig_buffer;	
	

	static int old_font_color;


	static boolean enable_text_pallete_change;

	static boolean make_precalc_palette_null;


	// sky line for stack race
	static Sprite[] _stack_skylines;
	static void load_stack_skyline()
	{
		boolean not_loaded = false;
		// Returns early only when all 8 skylines are present; otherwise all 8 are reloaded from
		// the pak.
		for (int m =0 ; m < 8 && !not_loaded; m++)
		{
		   if (_stack_skylines[ m ]==null)
			not_loaded = true;
		}
		if (!not_loaded)
			return;		
			
		packInit("/SKYLINE.pak", 0);
		for (int m =0 ; m < 8; m++)
		{

			System.out.println("SKYLINE "+m);
			// instantiate SKYLINES 
			_stack_skylines[ m ] = new Sprite();
			_stack_skylines[ m ].load(_is);		
			_stack_skylines[ m ].enablePrecalcImage();
			_stack_skylines[ m ].initSize(0);
		}
		try
		{
			_is.close();
			_is = null;
		}
		catch (Exception e)
		{   }
	}

	static boolean first_time_stage_load=false;
	static long left_state_load_time;

	static long current_time = 0L;

	void drawSKOptions(byte[] left, byte[] right)
	{
		changeLabels(new String(left), new String(right));
		createCommand=false;
	}

	void drawSKOptions_MenuTitle()
	{
		changeLabels(_text_table[_menuState[_menuDepth]!=0?3:5],_text_table[2]);
	}


	void drawSKOptions_MenuCar()
	{
		 if (_carID < _limitCar)
			drawSKOptions(_text_table[3], _text_table[2]);
		 else
		 {
			 changeLabels(_text_table[3], null);	
		 }
	}


	void drawSKOptions_MenuRace()
	{
		// A track is selectable below the unlock limit or when the total covers its price;
		// otherwise the right soft key is dropped.
		if (_trackID < _limitTrack || _money_total >= _arrays32[1][_trackID])
		{		
			changeLabels(_text_table[3], _text_table[2]);
			createCommand = false;
		}
		else
			changeLabels(_text_table[3], null);
	}


	void drawSKOptions_LegalNotify()
	{
		 changeLabels(new String(_text_table[3]),new String(_text_table[210]));
	}


	void drawSKOptions_About()
	{
		changeLabels(new String(_text_table[3]),new String(_text_table[210]));
	}

	void drawSKOptions_MenuInGame()
	{
		changeLabels("",new String(_text_table[0]));
	}


    static short[]rewardValues = {5000, 3000, 1500};
   /**
    * Computes the post-race totals and unlocks, saves them with RMS(true), then restores every
    * field, so the running game keeps its pre-race values and only the stored record changes.
    */
   void UpdateScore()
    {do {
        {int saved_money_total=_money_total;
        boolean saved_limitMode=_limitMode;
        int saved_money_bet=_money_bet;
        int saved_limitCar=this._limitCar;
        int saved_limitTrack=this._limitTrack;
        // assign score, rewrite RMS
        boolean success=false;
        // Mode 0 pays out for places 0 to 2, mode 1 only for first place.
        if (_raceMode==0 && _pos_final<=2 ||
        			_raceMode==1 && _pos_final==0)
            		success=true;
        if (success)
        {
            _money_total += _money_cnt;
            
            if (_raceMode==0)
            	_money_total += rewardValues[_pos_final];
            else
            	_money_total += _money_bet;
            _limitMode = _money_total<50000;
        }
        else if (_raceMode==1)
        {
        	// A lost mode-1 race takes the bet off the total; the total is floored at 0.
        	_money_bet*=-1;
        	_money_total += _money_cnt + _money_bet;
        	if (_money_total<0)
        		_money_total = 0;
            _limitMode = _money_total<50000;
        }
        _limitCar = 0;
        // Counts the leading car thresholds in _arrays32[0] that the total reaches, capped at 9;
        // the table needs at least 9 entries.
        while (_limitCar<9 && _money_total >= _arrays32[0][_limitCar])
        	_limitCar++;

        _limitTrack = 0;
        // Same count for tracks over _arrays32[1], capped at 8.
        while (_limitTrack<8 && _money_total >= _arrays32[1][_limitTrack])
        	_limitTrack++;
        
     RMS(true);
     _money_total=saved_money_total;
     _limitMode=saved_limitMode;
     _money_bet=saved_money_bet;
     _limitCar= saved_limitCar;
     _limitTrack=saved_limitTrack;
     return;}}while(false);}

	
	static boolean createCommand = true;
	static Command cmdLeft,cmdRight;	


	public void commandAction(Command cmd,Displayable s)
	{
		System.out.println("Command action called");
		
		// The right soft key is the SCREEN command and sets bit 21; the BACK command sets bit 22.
		if ( cmd.getCommandType() == Command.SCREEN )
			_keyCurrent |= 1 << ( 21 );
		else
			_keyCurrent |= 1 << ( 22 );
	}


	public void changeLabels(byte [] szLeft, byte [] szRight)
	{
		if(szLeft != null && szRight != null)
			changeLabels(new String(szLeft),new String(szRight));
		else if ( szLeft != null && szRight == null )
			changeLabels(new String(szLeft),"");
		else if ( szLeft == null && szRight != null )
			changeLabels("",new String(szRight));
		else if ( szLeft == null && szRight == null )
			changeLabels("","");
	}

	public void changeLabels(String szLeft, String szRight)
	{
		if ( szLeft == null )
			szLeft = "";
		if ( szRight == null )
			szRight = "";	
			
		boolean updatelabels = false;
		// Commands are rebuilt only when none exist yet or a label differs, and the old ones are
		// removed first so soft keys do not pile up.
		if (cmdLeft == null && cmdRight == null)
			updatelabels = true;
		else
			if (cmdLeft != null && cmdRight != null)
				if (!cmdLeft.getLabel().equals(szLeft) || !cmdRight.getLabel().equals(szRight))
				updatelabels = true;


		if (updatelabels)
		{	
			removeCommand(cmdLeft);
			removeCommand(cmdRight);
			cmdLeft = new Command(szLeft, Command.BACK, 1);
			cmdRight = new Command(szRight, Command.SCREEN, 1);
			addCommand(cmdLeft);
			addCommand(cmdRight);
		}
	}	
    
	void ForceSoftkeyRelease()
	{
		this.keyReleased(-6);
		this.keyReleased(-7);
	}

    void DrawProgressBar(int progress_done, int progress_total)
	{
		_g.setColor(0x3131);
		_g.fillRect(0,126,128,1);
		_g.setColor(0xffff);
		// Multiplying before dividing keeps the width exact, e.g. 9 of 18 gives 64 pixels;
		// progress_total must not be 0.
		_g.fillRect(0,126,128*progress_done/progress_total,1);
    }

    void DrawLoadingBackground()
	{	
		changeLabels("", "");

		_g.setClip( 0, 0, 128, 129);
		
		_g.setColor(0);
		_g.fillRect(0,0,128,129);
		old_font_color = 3;
		_font_color = 2;
		
		int s_number = 124;
	    drawString(_text_table2[0][31],s_number,122, Graphics.RIGHT|Graphics.BOTTOM);   
		
		_g.setColor( 0x3131 );
		_g.fillRect( 0, 126, 128, 1 );

		_font_color = 3;
		// Each call advances the loading bar one step out of 18.
		DrawProgressBar(loadstage_ext_counter++, 18);
	}

}
