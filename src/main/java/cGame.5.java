import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the whole game as one state machine in update(). _state picks the screen, and
 * _counter counts that screen's frames, sometimes starting below zero to delay it.
 */
public class cGame extends Canvas implements Runnable, CommandListener {
	static int _int1;
	static int _int2;
	static int _int3;			// generic purpose
	static int _int4;
	static int _int5;
	static int [] _buff32;				// generic purpose for the creations in update
	static Instance _instance;		// generic purpose for the creations in update
	Instance _countDown = null;
	static Random _random;
	static Graphics _g;

	static int _counter = 0;			// frame counter of the current state
	
	static Sprite [] _stack_sprites;
	static Instance [] _stack_instances;
    static Instance [] _display_list;
    static Instance _cam_lock;
    static Instance _enemy_lock;
    static int _stack_current_size;
    static int _display_list_size;
   
    static Stage _stage;
    
    static int _money_total = 10000000;  // money_total = total cash, _money_cnt = money earned during the race;
	static String _money_5000_text;		// "N x 5000 $"
    static int _money_5000_cnt;
    static int _money_cnt;		// save the value (points) to calculate the final score
    static int _money_bet;		// amount of money you bet on the race 
    static int _crime_cnt;
    static int _stars_cnt;		// wanted level 0 .. 5
    static int _starsBlinktimer;	// duration of the stars' blink after get shield
    static int _money_x2_cnt;	// number of frames left of the 2X cash reward
    static boolean _money_x2;	// when money x 2 active
    int _Speed;                 // speed reached in race in display purpose

    static int _flash_speed;	// reward in cash for flashing the speed trap
    /**
     * Indices 2, 3 and 6 count collisions by kind. Index 7 holds the speed-trap cash. The results
     * screen shows indices 0 to 6 as counts and 7 as money.
     */
    static int _track_events [] = {0,0,0,0,0,0,0,0};  // save the different events happened on the current track, for the final score			
    
    static byte [] _cars;

    static int _bgFillColor;
    static int _bgFillTime = -1;
		
    int _success_state;
		
    int _ingameSel = 0;
    int _ays_nextState;			// when pressed key, go to this state
    byte [] _ays_title;			// "Are you sure ?"
    boolean _ays_ingame = true;		// asked in game: draws its own box over the race
    static boolean _speedKmh = true;	// in kmh by default
    static boolean _limitMode = false;  // limit mode : this is true when total money < 50000$
    int _limitCar = 9;		// the number of cars that player is allowed to use for a race, depends on the total money of player
    int _limitTrack = 8;		// the number of tracks that player is allowed to use for a race, depends on the total money of player
    int _onHoldType = -1;
    int _busted_money_lost;		// number of money lost when busted
    static Instance _copCar;			// moving in or out based on the "wanted" status. Hunts you down.
    static int _copCarFrequencies;		// help to determine moving out frequency of cop car.
    static int _nbBustedTime;       // number of busted when end of race
    Sprite _tmpSprite;
    int _subSelection;			// current page of the credits / legal screens
    int _nbEnemyInRace;
    static int _enemyStartIndicies;
    int _enemy_inFront = -1;
    int _enemy_inBack = -1;
    static int _removeThisFrame = 0;
    public static String _game_Version;

    static int _lap_current = 0;
    static int _pos_current = 0;
    static int _pos_final = -1;
    static int _finish_state = 0;
    static boolean _redrawFullInterface = false;	// if true then redraw all unchanged elements of the race interface
    static boolean _redrawPosition = true;
    static boolean _redrawMoney = true;
    static boolean _redrawStars = true;
    static boolean _redrawBoost = true;

    static int _text_counter;
    static int [][] _arrays32 = new int [2][];

    static int _raceMode = 0;  // 0 for singlerace, 1 for bet race
    static int _trackID = 0;		// current track
    static int _carID = 0;			// current car
    static int _carColor = 0;
		
    Sprite [] _menu_sprites;
    boolean _menu_wayBack;
    Instance _menu_sprite;
 
    int [] _menuSel = {0,0,0,0,0};
    int [] _menuState = {-1,0,0,0,0};
    int _menuDepth = 0;
    int [] _menuText;
      
    /**
     * Each row lists text-table indices, and the row number is the value kept in _menuState.
     */
    int [][] _menuTexts =	{
	{14,15,16,18,17},	// title (main menu)
	{19,20},			// challenge
	{},					// track choice
	{},					// car choice
	{181,182,183},
	{23,188,191},		// options: sound volume, speed unit, legal notice
	{30,30,30,30,30}
    };
   
    static boolean _sound_enable = true; 
    static int _sound_volume = 2;
		
    static int _font_color;
    static int _font_default;
  
    static byte [][] _text_table;
    static byte [][][] _text_table2;
		
    static int _keyPressed;
    
    static int _state = 0;
    static int _paused_state;

    static int offy = 0;
    static int last_loaded_sprite;
    static int [] load_list;
    static int loadstage_state;
    static int loadstage_ext_counter;
    static int money_5000_text_width;
    static int text_ig;
    static int [] ig_text_width;
    static byte [] text_ig_buffer;
    static int old_font_color;
    static boolean make_precalc_palette_null;
    static Sprite [] _stack_skylines;
           
    static long left_state_load_time;

    static boolean createCommand = true;

    /**
     * One frame of the game. Any exception thrown during the frame is caught and printed, so the
     * next frame still runs.
     */
    void update( final Graphics g )
    {
     try {
      _g = g;
      Sprite.setGraphics( _g );

      // Every state that sets _counter to 0 sees 1 on its next frame. That is why so many blocks
      // draw only when _counter is 1.
      _counter++;

      // draw state
      switch (_state) {
      case 0: {
    	  _g.setClip(0,0,128,128);
		  _g.setColor(0x0);
		  _g.fillRect(0,0,128,128);
		  _counter = 0;
		  _state++;
		  
		  RMS( false );
    	  // init variables
    	  
    	  text_ig = -1;
    	  ig_text_width = null;
    	  text_ig_buffer = null;
    	  old_font_color = -1;
    	  last_loaded_sprite = 0;
    	  load_list = null;
    	  make_precalc_palette_null = false;
    	  
    	  // check font size works
    	  System.out.println("Font size : " + _g.getFont().getHeight());
      	}break;  

      // splash screen & texts
      case 1: {
    	  // Loading runs a step per frame. init receives 0, 1, 2 and so on, and returns true when
    	  // done.
    	  if (init( _counter - 1 ))	{
    		  _menuState[0] = -1;
    	      _counter = 0;
    	      _state = 28;
    	  }
    	  System.gc();
      }break;

      // menu screen
      case 2: {
    	  StopSound();
    	  // Keeps the loadMenu step index at 0 or above even after a negative _counter.
    	  if( _counter < 1 )
    		  _counter = 1;

    	  _font_color = 2;

    	  if( loadMenu(_counter - 1) ){
    		  System.out.println("Menu int value: "+_menuState[0]); 
    		  if( _menuState[0] == 0) {
    			  if( _finish_state == 1 ) {
    				  _success_state = 0;
    				  _state = 19; 
    				  _counter = 0;
    			  }
    			  else if( _raceMode == 1 ){
    				  _state = 20; 
				      _counter = 0;
    			  }
    			  else {
					  _money_cnt = 0;
				      _crime_cnt = 0;
			   	      _stars_cnt = 0;
					  
				      // Returning to the challenge menu. Limit mode skips straight to the track
				      // choice at depth 2.
				      if( _menuState[0] == 0 && _menuState[1] == 1 ){
					    if( _limitMode ){  // limit mode
						  _menuText = _menuTexts[2];
						  _menuSel[2] = 0;
						  _menuDepth = 2;
						  _menu_wayBack = false;
					      }
				      	  else{
					   	    _menuText = _menuTexts[1];
					    	_menuSel[1] = 0;
					        _menuDepth = 1;
					        _menu_wayBack = false;
					      }
				       _counter = -11;
				       _state = 3;
				       }
				       else{_state = 14;}
    			     }    			  
    	  } 
    	  else {
    		  playSound( 17, -1, _sound_volume, 10 );
    		  _state = 14;
    		  _counter = 1;
    	  	  }
     	  }
    	  System.gc();
 
      }break; 

      case 3: {
        if( _counter == 0 ) {
            if( _menuState[_menuDepth] == 0 )
                playSound( 17, -1, _sound_volume, 10 );
        }
        
 		ForceSoftkeyRelease(); // allow long key presses
		
	    int y = 27;
	    
	    Sprite spr = _menu_sprites[1];
	    Sprite font = _stack_sprites[1];

	    // main background
	    _g.setClip( 0, 0, 128, 128 );
	    ForceSoftkeyRelease(); 
	    
	    
	    // Compared by reference, not by contents: entries 2 and 3 of _menuTexts are both empty
	    // arrays, so only identity tells the track screen from the car screen.
	    if( _menuText == _menuTexts[2] ){	// track choice
	    	
	    	// background
	    	if( _counter == -17 || _counter == -10 ) {
	    		drawBackground(6);	

	    		_g.setColor( 0x470000 );
	    		_g.fillRect( 0, 88, 128, 32 );
                _g.setColor( 0x638484 );
                _g.fillRect( 0, 87, 128, 1 );
                _g.fillRect( 0, 120, 128, 1 );

	    		drawSKOptions_MenuRace();

	    	}

			// Adding 8 keeps the modulo results non-negative for the neighbour slots. For example,
			// track 0 gives 8, so the slots are 6, 7, 0 and 1. While sliding back, every slot
			// moves one step on.
			_int1 = _trackID + 8;
			
			if( _counter < -10 && _menu_wayBack == true ) _int1++;
			_int4 = (_int1-2) %8;
			_int3 = (_int1-1) %8;
			_int2 = (_int1) %8;
			_int1 = (_int1+1) %8;
			_int5++;
			
			_font_color = 1;
			drawString( _text_table[38], 3, 0, 0 );
			
			// track preview box in the middle of the screen
			if( _counter >= -10 && _counter <= -8 ){
				if( _counter == -10 ) {
					_g.setColor( 0xFF5E00 );
	                _g.fillRect( 0, 18, 128, 10 );
	                _g.setColor( 0x638484 );
	                _g.fillRect( 0, 17, 128, 1 );
	                _g.fillRect( 0, 28, 128, 1 );
		           	_g.setColor(0x470000);
		           	_g.drawRect( 33, 37, 61, 26 );
		           	_g.setColor(0xC5D5D5);
		           	_g.drawRect( 32, 36, 63, 28 );
				}
			    if( _counter == -10 ) {
	                spr.draw( spr.getFrame(12, 0),	10, 20, 0, 0);
	    	        spr.draw( spr.getFrame(13, 0),	116, 20, 0, 0);
			        }

				if( _counter == -10 ){
			        {
					// track name, split in two lines at the '-'
			        String s = new String( _text_table[44 + _trackID *5 +1 ] );

					// The track name must contain '-'. Without it indexOf returns -1, substring
					// throws, and the frame ends in the catch below.
					int delimiter = s.indexOf("-", 0);
	                
			        String first = s.substring(0, delimiter);
			        String second = s.substring(delimiter + 1, s.length());

					drawString( first.getBytes() , 64, 66, Graphics.TOP | Graphics.HCENTER );
					drawString( second.getBytes(), 64, 75, Graphics.TOP | Graphics.HCENTER );
			        }

     	        	Sprite._g = _g;
					_g.setClip(34, 38, 60, 25); // preview box
				    // Clipped to the preview box. The skyline's bottom row lands on the box's top
				    // edge plus its frame height.
				    _stack_skylines[_trackID].draw(0,  34, 38 + _stack_skylines[_trackID]._frames_height[0] - 1, 0, 0);
					_g.setClip( 0, 0, 128, 128 ); // restore clip
	                }

				// The preview is drawn over three frames: the box at -10, the lock mark at -9 and
				// the details at -8. Setting _counter to -11 restarts this sequence on the next
				// frame.
				if( _counter == -9 && _trackID >= _limitTrack) {
					
		         	Sprite d=_menu_sprites[1];
					d.draw( d.getFrame(22, 0),  64, 53, 0, 1 );

				}
				
				if( _counter == -8 ) {
					if( _trackID >= _limitTrack ) {
						_font_color = 3;
						drawString( _text_table[42], 4, 92, Graphics.TOP | Graphics.LEFT );
						drawString( _text_table[43], 4, 104, Graphics.TOP | Graphics.LEFT );

						_font_default = 1;
						_font_color = 0;

						String s = new StringBuffer().append(_money_total).append(" $").toString();
						drawString( s, 126, 92, Graphics.TOP | Graphics.RIGHT );
						String s1 = new StringBuffer().append(_arrays32[1][_trackID]).append(" $").toString();
						drawString( s1, 126, 105, Graphics.TOP | Graphics.RIGHT );

						_font_default = 0;
						}
					else{
						// track details labels
						_font_color = 1;

						drawString( _text_table[39], 4, 88, Graphics.TOP | Graphics.LEFT );
						drawString( _text_table[40], 4, 97, Graphics.TOP | Graphics.LEFT );
						drawString( _text_table[41], 4, 106, Graphics.TOP | Graphics.LEFT );
				
						// track details values
						_font_color = 0;

						drawString( _text_table[44 + _trackID *5 +2 ], 123, 88, Graphics.TOP | Graphics.RIGHT );
						drawString( _text_table[44 + _trackID *5 +3 ], 123, 97, Graphics.TOP | Graphics.RIGHT );
						drawString( _text_table[44 + _trackID *5 +4 ], 123, 106, Graphics.TOP | Graphics.RIGHT );

						}
					}
				}
		   
		    //set track choice text Color
		    if( _trackID >= _limitTrack ) _font_color = 3;
		    else _font_color = 2;
			drawString( _text_table[44 + _int2 *5 + 0], 64, 17, Graphics.TOP | Graphics.HCENTER );
			
			_g.setClip(26,30,82,33);   // clip choice rect
			
		    if( (_keyPressed & 0x804) != 0 )	{	// left
				playSound( 14, 1, _sound_volume, 1 );

				_trackID--;
				if( _trackID < 0 ) _trackID = 7;
				createCommand = true;
				_menu_wayBack = true;
		   	    // -11 becomes -10 after the increment at the top of the next update, which redraws
		   	    // the background and the preview.
		   	    _counter = -11;
		   	    }
		     if( (_keyPressed & 0x2008) != 0 ){	// right
				playSound( 14, 1, _sound_volume, 1 );
				_trackID++;
				if( _trackID > 7 ) _trackID = 0;
				createCommand = true;
				_menu_wayBack = false;
		   	    _counter = -11;
		   	    }
	   		 // Locked tracks (index at or above _limitTrack) can be browsed but not selected.
	   		 if( (_keyPressed & 0x201010) != 0 && _trackID < _limitTrack) {	// select
				System.out.println("Selected race " + _trackID);
				playSound( 15, 1, _sound_volume, 2 );

				_menuDepth++;
				_menuState[_menuDepth] = 3;
			    _menuText = _menuTexts[3];
			    _counter = -11;
 			    _menu_wayBack = false;
			    createCommand = true;
			    ForceSoftkeyRelease(); // allow long key presses
		   	    }
			 if( (_keyPressed & 0x400000) != 0){	// back
				playSound( 15, 1, _sound_volume, 2 );
				_menuDepth--;
				_menuText = _menuTexts[_menuState[_menuDepth]];
		   	    _counter = -11;
		   	    _menu_wayBack = true;
		   	    createCommand = true;
	    	    ForceSoftkeyRelease(); // allow long key presses
		   	    }
		   return;	
	    }
	 	
	    else if( _menuText == _menuTexts[3] ) {   // car
	    	
	    	// background
	    	if( _counter == -17 || _counter == -10 ) {
	    		drawBackground(6);	

	    		drawSKOptions_MenuCar();
	    	}
	    	
			// title: available cars
			_font_color = 1;
			drawString( _text_table[84], 3, 0, 0 );
			
			if( _counter >= -10 && _counter <= -8 ){
				if( _counter == -10 ) {
					_g.setColor( 0xFF5E00 );
	                _g.fillRect( 0, 18, 128, 10 );
	                _g.setColor( 0x638484 );
	                _g.fillRect( 0, 17, 128, 1 );
	                _g.fillRect( 0, 28, 128, 1 );
	                
	           	// car description background
		        _g.setColor(0x470000);
	           	_g.fillRect(0, 87, 128, 32);

	           // car description background outline
	           	_g.setColor(0x638484);
	           	_g.fillRect(0, 86, 128, 1);
	           	_g.fillRect(0, 119, 128, 1);

	           // car box
				_g.setColor( 0x003131 );
			    _g.fillRect( 36, 32, 66, 28 );
				_g.setColor(0xC5D5D5);
		        _g.drawRect( 36, 32, 66, 28 );

	            // car color box outline
	            _g.setColor(0xC5D5D5);
		        _g.drawRect(26, 32, 10, 28);
		        _g.setColor(0xFF5E00);
		        _g.fillRect(27, 33, 9, 27);
	            // car color box
		        _g.setColor(0x470000);
		        _g.fillRect(27, 39, 9, 15);

				if( _carID < _limitCar ) {
					spr.draw( spr.getFrame(17, 0),	28, 34, 0, 0);
					spr.draw( spr.getFrame(17, 0),	28, 59, 64, 0);
					// Each car record is 65 bytes. Bytes 53, 57 and 61 hold its three colours as
					// little-endian 32-bit values. For example, 00 5E FF 00 reads as 0x00FF5E00.
					_g.setColor( _cars[_carID*65 + 53 +0]&0xff | (( _cars[_carID*65 + 53 +1]&0xff)<<8) | ((_cars[_carID*65 + 53 +2]&0xff)<<16) | ((_cars[_carID*65 + 53 +3]&0xff)<<24) );
					_g.fillRect(27, 39, 9, 5);
					_g.setColor( _cars[_carID*65 + 57 +0]&0xff | (( _cars[_carID*65 + 57 +1]&0xff)<<8) | ((_cars[_carID*65 + 57 +2]&0xff)<<16) | ((_cars[_carID*65 + 57 +3]&0xff)<<24) );
					_g.fillRect(27, 44, 9, 5);
					_g.setColor( _cars[_carID*65 + 61 +0]&0xff | (( _cars[_carID*65 + 61 +1]&0xff)<<8) | ((_cars[_carID*65 + 61 +2]&0xff)<<16) | ((_cars[_carID*65 + 61 +3]&0xff)<<24) );
					_g.fillRect(27, 49, 9, 5);
					_g.setColor( 0xFFFFFF );
					// The white frame marks the chosen colour, with each colour row 5 pixels tall
					// starting at y 39.
					_g.drawRect( 27, 39+5*_carColor, 8, 4 );
				}
			}
			}
			
			if( _counter == -9 ) {
		        spr.draw( spr.getFrame(12, 0),	10, 20, 0, 0);
		        spr.draw( spr.getFrame(13, 0),	116, 20, 0, 0);
				_int1 = _cars[_carID*65 + 3]&0xff;
	         	// Centres the car's menu sprite: x = (128 - width)/2. Byte 3 of the car record
	         	// picks the sprite.
	         	_menu_sprites[_int1].draw( 0,	(128 - _menu_sprites[_int1]._rebuild_width)/2, 65, 0, 128 );
			    // Byte 1 of the car record indexes the car's sprite in _stack_sprites. Its palette
			    // follows _carColor, which always stays within 0 to 2.
			    spr = _stack_sprites[_cars[_carID*65 + 1]];
			    spr.setPalette(_carColor);
	            spr.draw( spr.getFrame(6, 4),	71, 55, 0, 0);
			}
			
			if( _counter == -8 ) {
				// Byte 0 of the car record is the car's base text index. The name is at +0, and
				// the detail values are at +2, +4 and +5.
				_int1 = _cars[_carID*65 + 0]&0xff;
			}
			
			
			if( _counter == -8 ) {
				if( _carID < _limitCar ){
					//car description
					_font_color = 1;

					drawString( _text_table[86], 4, 87, Graphics.TOP | Graphics.LEFT );
					drawString( _text_table[88], 4, 97, Graphics.TOP | Graphics.LEFT );
					drawString( _text_table[89], 4, 107, Graphics.TOP | Graphics.LEFT );
					
					_font_color = 0;

					drawString( _text_table[_int1+2], 124, 87, Graphics.TOP | Graphics.RIGHT );
					drawString( _text_table[_int1+4], 124, 97, Graphics.TOP | Graphics.RIGHT );
					drawString( _text_table[_int1+5], 124, 107, Graphics.TOP | Graphics.RIGHT );
					}
				else
				{
		         	Sprite d=_menu_sprites[1];
					d.draw( d.getFrame(22, 0),  64, 48, 0, 1 );

					// locked car: money owned and price
					_font_color = 3;
					drawString( _text_table[42], 4, 89, Graphics.TOP | Graphics.LEFT );
					drawString( _text_table[43], 4, 104, Graphics.TOP | Graphics.LEFT );

					_font_default = 1;
					_font_color = 0;

					
					String s = new StringBuffer().append(_money_total).append(" $").toString();
					drawString( s, 124, 91, Graphics.TOP | Graphics.RIGHT );
					String s1 = new StringBuffer().append(_arrays32[0][_carID]).append(" $").toString();
					drawString( s1, 124, 104, Graphics.TOP | Graphics.RIGHT );
					
					_font_default = 0;

					}
			}	
			
			// Adding 9 keeps the wrap non-negative. For example, car 0 has car 8 as its previous
			// car.
			_int3 = (_carID+9+1) %9;
		    _int2 = (_carID+9)%9;
		    _int1 = (_carID+9-1)%9;
		    
		    //set car choice text Color
		    if( _carID < _limitCar ) _font_color = 2;
		    else _font_color = 3;
		    
		    drawString( _text_table[(_cars[_carID*65 + 0]&0xff) +0], 64, 17, Graphics.TOP | Graphics.HCENTER );

		    
		     if( (_keyPressed & 0x201) != 0 )	{	// up: previous color
				playSound( 14, 1, _sound_volume, 1 );
				_carColor--;
				if( _carColor < 0 ) _carColor = 2;
				_counter = -11;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
			    return;

	            }
		     if( (_keyPressed & 0x8002) != 0 )	{	// down: next color
				playSound( 14, 1, _sound_volume, 1 );
				_carColor++;
				if( _carColor > 2 ) _carColor = 0;
				_counter = -11;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
			    return;
	            }  
		     // Changing car resets the colour to 0 and reapplies the palette before returning, so
		     // the next frame draws the new car.
		     if( (_keyPressed & 0x2008) != 0 ){	// right: next car
				playSound( 14, 1, _sound_volume, 1 );
				_carID++;
				createCommand = true;
				if( _carID > 8 ) _carID = 0;
				_menu_wayBack = false;
		   	    _counter = -11;
			    _carColor = 0;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
	            return;
		   	    }
			 if( (_keyPressed & 0x804) != 0 ){	// left: previous car
				playSound( 14, 1, _sound_volume, 1 );
				_carID--;
				createCommand = true;
				if( _carID < 0 ) _carID = 8;
		   	    _counter = -11;
			    _menu_wayBack = true;
			    _carColor = 0;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
	            return;
		   	    }
			 // Locked cars (index at or above _limitCar) cannot be selected. Selecting a car frees
			 // the menu and goes to state 5 to load the race.
			 if( (_keyPressed & 0x201010) != 0 && _carID < _limitCar ) {	// select
				playSound( 15, 1, _sound_volume, 2 );
				ForceSoftkeyRelease(); // allow long key presses
				//Show loading screen
				DrawLoadingBackground();
				loadstage_ext_counter = 24;
				DrawProgressBar( 1, loadstage_ext_counter );
				System.out.println("Selected car " + _carID);
				_counter = 0;
				_state = 5;
				freeMenu();
				return;
		   	    }
			 if( (_keyPressed & 0x400000) != 0){	// back
				playSound( 15, 1, _sound_volume, 2 );
				_menuDepth--;
				_menuText = _menuTexts[_menuState[_menuDepth]];
		   	    _counter = -11;
		   	    _menu_wayBack = true;
		   	    createCommand = true;
	    	    ForceSoftkeyRelease(); // allow long key presses
		   	    }
		   return;
	    }
	    else if( _menuState[_menuDepth] == 5) {  // option
	        // Full redraw only on the first frames. After a change, _counter 1 redraws just the
	        // highlighted row and its value.
	        if( _counter <= 1 )	{
			_g.setClip( 0, 0, 128, 128 );

			drawBackground(2);
			
			// The title shows the item chosen in the parent menu, found through the parent depth's
			// selection and state.
			int x = _menuSel[_menuDepth-1];
			int i = _menuState[_menuDepth-1];			

	        _font_color = 1;	// yellow
	        drawString( _text_table[_menuTexts[i][x]], 3+calcXpos( 0 )*2, 0, 0 );
        
			drawSKOptions( _text_table[3], _text_table[2] );

	        _font_color = 2;
	        for (i = 0; i < _menuText.length; ++i) {
	            x = 21 + calcXpos( i ) - 3;


				spr.draw( spr.getFrame(6, 0),	x-12, y, 0, 0);
				spr.draw( spr.getFrame(6, 0),	x+17, y, 0, 0);

	            g.setColor( 0x3131 );
		        g.fillRect( x-6, y+1, 40, 11 );
	            g.setColor( 0xAABBBB );
		        g.fillRect( x-6, y, 40, 1 );
		        g.fillRect( x-6, y+15-4, 40, 1 );
		        
		        if (i == 2) {	// Back
		        	
		            drawString( _text_table[_menuText[i]], 7+x-11, y, 0 );
		            
		        } else {	// value with arrows
				
		        drawString( _text_table[_menuText[i]], 7+x-11, y, 0 );

				spr.draw( spr.getFrame(18, 0),	63+x-(-3)-1-11, y+3, 0, 0);
				spr.draw( spr.getFrame(19, 0),	104+x-(-3)-1-11, y+3, 0, 0);
		        }
	            y += 15;
	        }
	        byte [] bs = _text_table[26+_sound_volume];
        drawString( bs, 88+x-1-11, 27, Graphics.TOP | Graphics.HCENTER );

        bs = _text_table[_speedKmh ? 190 : 189];
        drawString( bs, 88+x-1-11, 42, Graphics.TOP | Graphics.HCENTER );
        }

		if( _counter == 1 )	{
	        // draw selected item
	        int i = _menuSel[_menuDepth], x = 18;
	        y = 27 + 15 * _menuSel[_menuDepth];

			spr.draw( spr.getFrame(7, 0),	x-12, y, 0, 0);
			spr.draw( spr.getFrame(7, 0),	x+17, y, 0, 0);
	        g.setColor( 0x638484 );
		    g.fillRect( x-6, y+1, 40, 11 );
	        g.setColor( 0xAABBBB );
	        g.fillRect( x-6, y, 40, 1 );
		    g.fillRect( x-6, y+15-4, 40, 1 );
	
	        if (i != 2) {
				spr.draw( spr.getFrame(12, 0),	63+x-(-3)-1-11, y+3, 0, 0);
				spr.draw( spr.getFrame(13, 0),	104+x-(-3)-1-11, y+3, 0, 0);
		    }

	        _font_color = 0;
	        drawString( _text_table[_menuText[i]], 7+x-11, y, 0 );

	        if( i == 0 ){
	        byte [] bs = _text_table[26+_sound_volume];
	        drawString( bs, 88+x-1-11, 27, Graphics.TOP | Graphics.HCENTER );
	        }
	        if( i == 1 ){
	        byte [] bs = _text_table[_speedKmh ? 190 : 189];
	        drawString( bs, 88+x-1-11, 42, Graphics.TOP | Graphics.HCENTER );
	        }
		}

 		if( (_keyPressed & 0x201) != 0 )	{	// up
	   		playSound( 14, 1, _sound_volume, 1 );
	   		_menuSel[_menuDepth]--;
	   		// The option menu has three rows: volume, speed unit and back (index 2). The selection
	   		// wraps both ways.
	   		if( _menuSel[_menuDepth] < 0 ) _menuSel[_menuDepth] = 2;
	   		_counter = 0;
			}
        if( (_keyPressed & 0x8002) != 0 )	{	// down
           	playSound( 14, 1, _sound_volume, 1 );
           	_menuSel[_menuDepth]++;
	   		if( _menuSel[_menuDepth] > 2 ) _menuSel[_menuDepth] = 0;
           _counter = 0;
            }
		int i = _menuSel[_menuDepth];
        if( (_keyPressed & 0x804) != 0 )	{	// left: decrease value
           	if( i == 0) {
           		_sound_volume--;
           		// Volume cycles through 0 to 3 in both directions.
           		if( _sound_volume < 0 ) _sound_volume = 3;
           		SetSoundVolume();
           		RMS( true );
		   		playSound( 15, 1, _sound_volume, 2 );
           		}
           	if( i == 1 ){
           		_speedKmh = ! _speedKmh;
		   		playSound( 15, 1, _sound_volume, 2 );
           		}
           	_counter = 0;
            }
		// Right and select both raise the value. Only select on row 2 opens the legal notice.
		if( (_keyPressed & 0x201010) != 0 || (_keyPressed & 0x2008) != 0 )	{	// select or right: increase value
           	if( i == 0 ) {
           	    _sound_volume++;
 	       		if( _sound_volume > 3 ) _sound_volume = 0;
           		SetSoundVolume();
           		RMS( true );
		   		playSound( 15, 1, _sound_volume, 2 );
           		}
           	if( i == 1  ) {
           		_speedKmh = ! _speedKmh;
		   		playSound( 15, 1, _sound_volume, 2 );
		   		}
           	if( (_keyPressed & 0x201010) != 0 && i == 2) {
		   		playSound( 15, 1, _sound_volume, 2 );
           		_state = 21; //legal notify;
           		}
           	_counter = 0;
           	createCommand = true;
    	    ForceSoftkeyRelease(); // allow long key presses
            }
		 if( (_keyPressed & 0x400000) != 0){	// back
			playSound( 15, 1, _sound_volume, 2 );
			_menuDepth--;
			_menuText = _menuTexts[_menuState[_menuDepth]];
	   	    _counter = -11;
	   	    _menu_wayBack = true; // backward transition
	   	    createCommand = true;
    	    ForceSoftkeyRelease(); // allow long key presses
		   	    }

     	  return;
	    }
	    else // Title 
	    {
		// -1 marks a menu not yet opened. The first visit sets the main menu and delays input by
		// starting _counter at -10.
		if( _menuState[_menuDepth] == -1 ) {
		    _menuState[_menuDepth] = 0;
		    _menuText = _menuTexts[_menuState[_menuDepth]];
		    _counter = -10;	// delay nav. of a few frames
		    }

	    //draw title / option
	    if( _menuText == _menuTexts[4] ) y += 15;

		if( _counter <= 2 ) {
			_g.setClip( 0, 0, 128, 128 );
			if( _menuDepth == 0 ){
				drawBackground(2);
			}
			else {
				if( _menu_wayBack == false && _counter < -5 ) drawBackground(1);
				else drawBackground(2);
	
				int x = _menuSel[_menuDepth-1];
				int i = _menuState[_menuDepth-1];			
	
		        _font_color = 1;
		        drawString( _text_table[_menuTexts[i][x]], 3+calcXpos( 0 )*2, 0, 0  );
				}
			drawSKOptions_MenuTitle();

	        _font_color = 2;
	        for (int i = 0; i < _menuText.length; ++i) {
	            int x = 21 + calcXpos( i );
				spr.draw( spr.getFrame(6, 0),	x, y, 0, 0);
		        drawString( _text_table[_menuText[i]], x+16, y, 0 );
	            y += 15;
	        }
		}
        // draw selected item
        int i = _menuSel[_menuDepth];
        y = 27 + i * 15;
        int x = 21 + calcXpos( i );
        if( _menuText == _menuTexts[4] ) y += 15;
		
		// The challenge menu redraws its selected row's background every frame, because the
		// animated icon is drawn over it.
		if( _counter >= 0 && _menuText == _menuTexts[1]) {
			_g.setClip( 0, y-2, 128, 15 ); 
			drawBackground(1);
			_g.setClip( 0, 0, 128, 128 );
		}
		
		spr.draw( spr.getFrame(7, 0),	x, y, 0, 0);
        _font_color = 0;
        drawString( _text_table[_menuText[i]], x+16, y, 0 );

         if( _counter >= 0 && _menuText == _menuTexts[4]) {
        	_font_color = 0;
			byte [] bs = _text_table[21];
	        drawString( bs, 64, 27, Graphics.BOTTOM | Graphics.HCENTER );
        	}
            
         if( _counter >= 0 && _menuText == _menuTexts[1]) {
            // Inactive rows get a still icon. The selected row's position is kept in x and y for
            // the animated one.
            if( _menuSel[_menuDepth] != 0 )
            	spr.draw( spr.getFrame(0, 0),	99, 27, 0, 0);
            else{ x = 99; y = 25; }
            
            if( _menuSel[_menuDepth] != 1 )
            	spr.draw( spr.getFrame(2, 0),	99, 42, 0, 0);
            else{ x = 99; y = 40; }
            
            if( _menu_sprite == null )
            	_menu_sprite = new Instance( spr, -1, null, true );

            _menu_sprite.setAnim( 1 + _menuSel[_menuDepth] *2 );
            _menu_sprite.updateAnim();
            _menu_sprite._sprite.draw( _menu_sprite._frame, x, y, 0, 0);
            }
            
 		if( (_keyPressed & 0x201) != 0 ){	// up
	   		playSound( 14, 1, _sound_volume, 1 );
	   		_menuSel[_menuDepth]--;
	   		if( _menuSel[_menuDepth] < 0 ) _menuSel[_menuDepth] = _menuText.length-1;
            if( _counter > 1 )
                _counter = 1;
            }
        if( (_keyPressed & 0x8002) != 0 ) {	// down
           	playSound( 14, 1, _sound_volume, 1 );
           	_menuSel[_menuDepth]++;
           	
	   		if( _menuSel[_menuDepth] >= _menuText.length )
	   			_menuSel[_menuDepth] = 0;
            if( _counter > 1 )
                _counter = 1;
            }
		 if( (_keyPressed & 0x201010) != 0 ) {	// select
	   		playSound( 15, 1, _sound_volume, 2 );
            validateMenu( _menuText[_menuSel[_menuDepth]] );
            _counter = -11;
            _menu_wayBack = false;
           	ForceSoftkeyRelease(); // allow long key presses
 			}
		 
       if( (_keyPressed & 0x400000) != 0) {	// back
    	   playSound( 15, 1, _sound_volume, 2 );
			// Back at the root menu asks for confirmation to exit. A next state of -1 is handled
			// by whoever reads _state.
			if( _menuState[_menuDepth] != 0 ){
				_menuDepth--;
				_menuText = _menuTexts[_menuState[_menuDepth]];
		   	    _counter = -11;
		   	    _menu_wayBack = true; // backward transition
		   	    }
			else {
				_counter = 0;
				_ays_ingame = false;
				_ays_title = _text_table[6];
				_ays_nextState = -1;
				_state = 4;
				createCommand = true;
		   	    }
		   	  ForceSoftkeyRelease(); // allow long key presses
		   	  
		   }
      }
      }break;

      case 4: { // are you sure state
    	  
    	  ForceSoftkeyRelease(); // allow long key presses
   	    		
    	 if( _counter == 1 ) {

    	 Sprite spr = _ays_ingame ? _stack_sprites[36] : _menu_sprites[1];
		 Sprite font = _stack_sprites[1];

		_g.setClip( 0, 0, 128, 128 );
        
	    if( _ays_ingame ){
		    _g.setColor( 0xC5D5D5 );
	        _g.fillRect( 0, 28, 128, 1 );
	        _g.fillRect( 0, 100, 128, 1 );
	        _g.setColor( 0x470000 );
	        _g.fillRect( 0, 29, 128, 71 );
	    }
        _g.setColor( 0xC5D5D5 );
        _g.fillRect( 0, 53, 128, 1 );
        _g.fillRect( 0, 78, 128, 1 );
        _g.setColor( 0x470000 );
        _g.fillRect( 0, 54, 128, 24 );

        _font_color = 0;
		byte [] bs = _ays_title;
        drawString( bs, 64, 64, Graphics.VCENTER | Graphics.HCENTER );

				drawSKOptions( _text_table[ _ays_ingame ? 5 : 1 ], _text_table[ _ays_ingame ? 4 : 0 ] );
    	 }
    	 
	 if( (_keyPressed & 0x201010) != 0 ){	// yes
	   playSound( 15, 1, _sound_volume, 2 );
       // The loading background is drawn only when a state follows.
       if( _ays_nextState != -1 ) DrawLoadingBackground();
	   _counter = 0;
	   _state = _ays_nextState;
	   // Leaving a bet race for the menu scores it at position 1. The real final position is
	   // restored afterwards.
	   if (_state == 2 && _raceMode == 1) {
		   int pos_final =_pos_final;
		   _pos_final = 1;
		   UpdateScore();
		   _pos_final = pos_final;
	   }
	   
	   createCommand = true;
	   ForceSoftkeyRelease(); // allow long key presses
	   changeLabels("", "" );
		}
	 
	 if( (_keyPressed & 0x400000) != 0  ){	// no
	   playSound( 15, 1, _sound_volume, 2 );
	   // Answering no returns to the screen that asked: the in-game pause menu or the main menu.
	   if( _ays_ingame ) {
		   _counter = 1;
		   _ingameSel = 0;
		   _state = 12;
		   }
	   else {
		   _counter = 0;
		   _state = 3;
		   }
	   createCommand = true;
	   ForceSoftkeyRelease(); // allow long key presses
	   changeLabels("", "" );
		}
	  
	    
      }break;  // end are you sure state

      case 5: {
    	  StopSound();
	      _counter = 1;
		  _state = 27;
    	  loadstage_ext_counter = 6;
		  DrawLoadingBackground();
		  DrawProgressBar( loadstage_ext_counter, 18 );
      }
      // falls through to the race loading
      
      case 27:{
		  changeLabels("", "" );
		  StopSound();
    	  loadstage_ext_counter++;
    	  
 		  DrawLoadingBackground();
 		  DrawProgressBar( loadstage_ext_counter, 18 );
  	  
 		  if( load( _counter - 1 ) ) {
	    	    
	    	    _nbBustedTime = 0;
	    	  	_counter = 0;
	    	  	_state = 7;
	    		loadstage_ext_counter++;
	    		
	    		DrawLoadingBackground();
	    		DrawProgressBar( loadstage_ext_counter, 18 );

		  loadstage_state = 0;
	    		
	      left_state_load_time = System.currentTimeMillis();
	      System.out.println( "left_state_load_time = " + left_state_load_time );
	      	 }
    	  else {
		
	    	  	loadstage_ext_counter++;
	    	  		
	    	   	DrawLoadingBackground();
 		  		DrawProgressBar( loadstage_ext_counter, 18 );

    	  	}
      }break;

      case 7: {  

	      changeLabels( "", "Menu" );
	      
    	  if( (_keyPressed & 0x600000) != 0 ) {
    	        _counter = 0;
    	        _paused_state = _state;
    	        _ingameSel = 0;
    	        _state = 12;
    	      }
    	      
			// show the countdown
			if( _countDown == null ) {
				_countDown = new Instance( _stack_sprites[36], -1, null, false );
				_countDown.setAnim( 3 );
				_countDown._x = 64; _countDown._y = 64;
				// draw one frame of the race behind the countdown
				_state = 8;
				update(_g);
				_state = 7;
			    _redrawFullInterface = true;
				}
  	      
        if( _counter == 10 ||_counter == 20 || _counter == 30 ){

            playSound( 7, 1, _sound_volume, 10 );
        }
        
    	  // The player is held still for the whole countdown.
    	  _cam_lock._speed = 0;   
    	  
          draw();

			// countdown finished: start the race
			if( _countDown == null ) {
				_countDown = new Instance( _stack_sprites[36], -1, null, false );
				_countDown.setAnim( 4 );
				_countDown._x = 64; _countDown._y = 64;
				_counter = 0;
				
				_state++;
				_cam_lock._speed = 0;
		        playSound( 8, 1, _sound_volume, 10 );
		        
		        // free the skylines of the other tracks
		        for(int m = 0 ; m<8 ; m++)
		        {
		        // Only the current track's skyline is kept for the race.
		        if(m!=_trackID) _stack_skylines[m]=null;
		        }
				}          
    	  }break;

      case 8: {  
    	
          // While _bgFillTime is 0 the frame is only drawn, and the race logic does not run.
          if(_bgFillTime == 0 )
          { 
        	  draw();
        	  return; 
          }
    	  
        // Spawns at most one stage item per frame: the next item in _items_z order appears once
        // the camera plus the draw depth (shifted left by 11 into z units) passes its z.
        if (Stage._items_start < Stage._items_z.length && !Stage._items_generated[Stage._items_start] && ((_cam_lock._z + (Stage._cam_depth << 11)) > Stage._items_z[Stage._items_start]) ) {
            // Items of type 2 are not marked generated here. They are marked only when the player
            // picks them up, using the index stored in _data[1].
            if( Stage._items[(Stage._items_start * 5) + 0] != 2 ) {
                Stage._items_generated[Stage._items_start] = true;
            }
            if( _buff32 == null )
                _buff32 = new int[10];
            // Stage._items holds 5 ints per item, so item n starts at n*5. _buff32 is reused as
            // the creation buffer for every instance made this frame.
            System.arraycopy( Stage._items, (Stage._items_start * 5), _buff32, 0, 5);
            _instance = new Instance(_stack_sprites[Stage._items[(Stage._items_start * 5) + 1]], 12, _buff32, true);
            System.out.println("INST1");
            _instance._z = Stage._items_z[Stage._items_start];
            _instance._data[1] = Stage._items_start;
            Stage._items_start++;
            if( _instance._data[0] == 0 ) {
                if( _lap_current + 1 == 2 ){
					_money_5000_text = null;
                	 	text_ig = 49;
                	 	_text_counter = 10;
					}
   				}
            }

        // Pausing is possible only while the race is unfinished (_pos_final is -1).
        if( (_keyPressed & 0x200000) != 0 && _pos_final == -1 ) {
        	_counter = 0;
        	_paused_state = _state;
        	_ingameSel = 0;
        	_state = 12;
           deleteInstance();
           }      

        _int2 = 0;
        _enemy_lock = null;
        _cam_lock._flags &= ~(1<<22);
        // Enemies sit in the contiguous slots _enemyStartIndicies up to _enemyStartIndicies +
        // _nbEnemyInRace - 1, and every one of them must be type 4.
        for (_int1 = _enemyStartIndicies; _int1 < _enemyStartIndicies + _nbEnemyInRace; _int1++) {
            if( _stack_instances[_int1] == null 
            ||  _stack_instances[_int1]._type != 4 ){
            	System.out.println("!! ERROR !! cGameUpdate_StateRun.h :: enemy not present in game" );
            	int crash = 1;
            	// Integer division by zero throws ArithmeticException. The catch at the end of
            	// update prints it, and the rest of this frame is skipped.
            	crash = crash / 0;
            }
            // _enemy_lock ends up as the nearest enemy ahead of the player. Bit 22 of the player's
            // flags is set only when such an enemy exists.
            if( _stack_instances != null &&  
            		_stack_instances[_int1] != null &&
                    _stack_instances[_int1]._z > _cam_lock._z &&
            (_enemy_lock == null || _stack_instances[_int1]._z - _cam_lock._z < _enemy_lock._z - _cam_lock._z)) {
                _enemy_lock = _stack_instances[_int1];
                _cam_lock._flags |= 1<<22;
                }
            // Keeps enemies in the same z order as their slots. A car that falls behind the next
            // slot is pushed to that car's z plus its speed plus 2048000.
            if ( _int1 + 1 < _enemyStartIndicies + _nbEnemyInRace && _stack_instances[_int1]._z < _stack_instances[_int1 + 1]._z ) {
                _stack_instances[_int1]._z = _stack_instances[_int1 + 1]._z + _stack_instances[_int1 + 1]._speed + 2048000;
            	}
 
            if( _int1 > _enemyStartIndicies && _int1 > _enemy_inBack ) _stack_instances[_int1]._z = _stack_instances[_int1-1]._z - 1280000;

            // swap race positions when the player overtakes or is overtaken
            if( _pos_final == -1 ) {
                // Swap bands in z: an enemy less than 12800 + 27392 = 40192 ahead counts as
                // passed, and one more than 67840 ahead counts as ahead. Between the two values
                // nothing swaps, which stops the positions flickering back and forth.
                if (_stack_instances[_int1]._z < _cam_lock._z + 12800 + 27392) {
                    if( _pos_current > _stack_instances[_int1]._nmy_currentPos ) {
                        _int2 = _stack_instances[_int1]._nmy_currentPos;
                        _stack_instances[_int1]._nmy_currentPos = _pos_current;
                        _pos_current = _int2;
                        _enemy_inFront = _int1-2;
                        if( _enemy_inFront < _enemyStartIndicies ) _enemy_inFront = _enemyStartIndicies;
                        _enemy_inBack = _int1;
                        _redrawPosition = true;
                        }
                    }
                else if (_stack_instances[_int1]._z > _cam_lock._z + 12800 + 55040){
                	if( _pos_current < _stack_instances[_int1]._nmy_currentPos ) {
                        _int2 = _stack_instances[_int1]._nmy_currentPos;
                        _stack_instances[_int1]._nmy_currentPos = _pos_current;
                        _pos_current = _int2;
                        _redrawPosition = true;
                        _enemy_inFront = _int1-1;
                        if( _enemy_inFront < _enemyStartIndicies ) _enemy_inFront = _enemyStartIndicies;
                        if( _int1+1 < _enemyStartIndicies + _nbEnemyInRace )
                        	_enemy_inBack = _int1+1;
                        else
                        	_enemy_inBack = _enemyStartIndicies + _nbEnemyInRace;
                        }
                	}
             }
			}

        _cam_lock.updateAnim();
        _cam_lock.update(0);
        
        _stage.move(_cam_lock);
        
        // show the next track warning
		if( _stage._warning_pos != null && _stage._warning_pos.length > 0 && _stage._warning_curPos < _stage._warning_pos.length && _stage._warning_pos[_stage._warning_curPos] < (_cam_lock._z >> 11) + (Stage._cam_depth >> 2) ) {
            _countDown = new Instance( _stack_sprites[36], -1, null, false );
            _countDown.setAnim( _stage._warning_type[_stage._warning_curPos] );
            _countDown._x = 64; _countDown._y = 33;
            _stage._warning_curPos ++;
			}       
      
      // load the traffic patterns of the next lane section
      if (_stage._lanesCurPos < _stage._lanePosZ.length) {
          // _lanePosZ is in z>>11 units. A _laneDef entry of -1 keeps that lane's current pattern.
          // Element 0 of each 8-int pattern is an index into _lanePosX, and it is replaced here by
          // that X value.
          if (_stage._lanePosZ[_stage._lanesCurPos] < (_cam_lock._z >> 11)) {
              _int1 = 0;
              while (_int1 < _stage._traffic_nbLane) {
            	  _int2 = _stage._laneDef[_int1 + _stage._lanesCurPos * _stage._traffic_nbLane];
                  if ( _int2 != -1 ) {
                      System.arraycopy( _stage._lanePatterns, (_int2 & 0xff) * 8, _stage._traffic[_int1], 0, 8);
                      _stage._traffic[_int1][0] = _stage._lanePosX[_stage._traffic[_int1][0]];
                      }
                _int1++;
                		}
              Stage._lanesCurPos++;
        	} 
          }
      _cam_lock = _cam_lock;
      // Traffic is spawned only while no cop car is out. Each lane uses three _traffic_speed
      // entries at lane*3: an accumulator, a lower bound and an upper bound.
      if (_copCar == null) {
        _buff32[0] = 0;
          _buff32[1] = 30;
          _int4 = 0;
          while (_int4 < Stage._traffic_nbLane) {
              if (Stage._traffic[_int4][1] != -1) {
                  _int1 = _int4 * 3;
                  // The accumulator grows with the player's speed and shrinks with the lane's own
                  // speed term (byte 5 shifted left by 1). Lane types 2 and 3 slow it further, by
                  // speed>>9 and speed>>10.
                  Stage._traffic_speed[_int1] += ((_cam_lock._speed >> 8) - (Stage._traffic[_int4][5] << 1));
                  if (Stage._traffic[_int4][1] == 2) {
                      Stage._traffic_speed[_int1] -= (_cam_lock._speed >> 9);
                  } else if (Stage._traffic[_int4][1] == 3) {
                      Stage._traffic_speed[_int1] -= (_cam_lock._speed >> 10);
                  }
                  // When the accumulator passes the upper bound, the player is outrunning the
                  // traffic. The window is recentred at ±(byte 6 << 8), and a car is spawned ahead
                  // at the far edge of the draw depth.
                  if (Stage._traffic_speed[_int1] > Stage._traffic_speed[_int1 + 2]) {
                      Stage._traffic_speed[_int1 + 2] = Stage._traffic_speed[_int1] + ((Stage._traffic[_int4][6] & 255) << 8);
                      Stage._traffic_speed[_int1 + 1] = Stage._traffic_speed[_int1] - ((Stage._traffic[_int4][6] & 255) << 8);
                      _buff32[1] = Stage._traffic[_int4][4];
                      _buff32[2] = (Stage._traffic[_int4][5] << 9);
                      _instance = new Instance(_stack_sprites[Stage._traffic[_int4][2]], Stage._traffic[_int4][1], _buff32, true);
                      _instance._palette = 0;
                      _instance.setAnim( Stage._traffic[_int4][3]);
                      _instance._x = Stage._traffic[_int4][0] << 2;
                      _instance._z = (_cam_lock._z - _cam_lock._speed) + (Stage._cam_depth << 11) - Math.abs((Stage._traffic[_int4][5] << 10));
                  }
                  // When the accumulator falls below the lower bound, the traffic is outrunning
                  // the player. The window is recentred and the new car starts level with the
                  // player's z.
                  if (Stage._traffic_speed[_int1] < Stage._traffic_speed[_int1 + 1]) {
                      Stage._traffic_speed[_int1 + 2] = Stage._traffic_speed[_int1] + ((Stage._traffic[_int4][6] & 255) << 8);
                      Stage._traffic_speed[_int1 + 1] = Stage._traffic_speed[_int1] - ((Stage._traffic[_int4][6] & 255) << 8);
                      _buff32[1] = Stage._traffic[_int4][4];
                      _buff32[2] = (Stage._traffic[_int4][5] << 9);
                      _instance = new Instance(_stack_sprites[Stage._traffic[_int4][2]], Stage._traffic[_int4][1], _buff32, true);
                      _instance._palette = 0;
                      _instance.setAnim( Stage._traffic[_int4][3]);
                      _instance._x = Stage._traffic[_int4][0] << 2;
                      _instance._z = _cam_lock._z;
                  }
              }
              _int4++;
          }
      }
// The cop timer runs only while the player is wanted. The spawns below reset or use it.
if (_stars_cnt > 0) {
  _copCarFrequencies++;
  }      

// cops depending on the wanted level
if( _pos_final == -1 )
{
      switch(_stars_cnt){
      case 2:{
        if (_copCar == null && _copCarFrequencies > 150) {
        	_copCar = new Instance( _stack_sprites[22], 5, null, true );
            playSound( 11, 1, _sound_volume, 4 );
        }
        }break;
        
      case 3:{
            // roadblocks on both sides
            if (_copCarFrequencies > 200) {
                _copCarFrequencies = 0;
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
            	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 11));
            	    // Roadblocks sit 1.3 sizes from the centre on the right (positive x) and on
            	    // the left (negative x). For example, a size of 100 gives x ±130.
            	    _instance._x = _instance._size*13/10;
            	    _instance.setAnim( 0 );
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
          	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 11)) + 200000;
          	    _instance._x = _instance._size*13/10;
          	    _instance.setAnim( 0 );
          	    _instance = new Instance( _stack_sprites[39], 11, null, true );
           	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 12));
           	    _instance._x = - _instance._size*13/10;
           	    _instance.setAnim( 0 );
           	  _instance = new Instance( _stack_sprites[39], 11, null, true );
         	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 12)) + 200000;
         	    _instance._x = - _instance._size*13/10;
         	    _instance.setAnim( 0 );
               }
              }break;
              
      case 4:{
          // Cop cars of type 10 never appear inside tunnels.
          if (_copCar == null && _copCarFrequencies > 150 && !Stage._inside_tunnel) {
              _copCar = new Instance( _stack_sprites[23], 10, null, true );
          playSound( 10, 1, _sound_volume, 4 );
              }
             }break;
      case 5:{
          if (_copCar == null && _copCarFrequencies > 150 && !Stage._inside_tunnel) {
              _copCar = new Instance( _stack_sprites[23], 10, null, true );
          playSound( 10, 1, _sound_volume, 4 );
              }
            if (_copCarFrequencies > 200) {
                _copCarFrequencies = 0;
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
            	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 11));
            	    _instance._x = _instance._size*13/10;
            	    _instance.setAnim( 0 );
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
         	      _instance._z = (_cam_lock._z + (Stage._cam_depth << 11)) + 40000;
         	      _instance._x = - _instance._size*13/10;
         	      _instance.setAnim( 0 );
                }
              }break;  
}
}
      int old_display_list_size = _display_list_size;
      _display_list_size = 0;
      _int2 = _cam_lock._z >> 8;
      // Rebuilds the display list every frame from scratch. Instances flagged _removeMe are
      // skipped, and the player car is left out.
      for (_int1 = 0; _int1 < _stack_current_size; _int1++) {
    	  if( _stack_instances[_int1]._removeMe )
    		  continue;
    	  
    	  // roadblocks only live at wanted level 3 and 5 during the race
    	  if( _stack_instances[_int1]._type == 11
    		  && !((_stars_cnt == 3 || _stars_cnt == 5)
    				  && _pos_final == -1 )
    		  ){
    		  removeInstance( _stack_instances[_int1] );
    	      continue;
    	      }
          if (_stack_instances[_int1] != null && _stack_instances[_int1] != _cam_lock) {
              _stack_instances[_int1].update(_int1);

              _int3 = _stack_instances[_int1]._z >> 8;
              if (_stack_instances[_int1]._type == 4) { // nmy car
            	  if( _enemy_inFront >= _enemyStartIndicies ) {
            		// enemies cannot go further than the car they run behind
            		  if( _pos_current - _stack_instances[_int1]._nmy_currentPos > 2){
		                  int tmp =  _stack_instances[_enemy_inFront]._z + ((_stack_instances[_enemy_inFront]._speed + Stage._cam_depth) << 3);
	                	  _stack_instances[_int1]._z = tmp;
            		  }
            	  }
                  // No enemy may run more than 2048000 z units ahead of the player.
                  if( _stack_instances[_int1]._z > _cam_lock._z + 2048000 )
                      _stack_instances[_int1]._z = _cam_lock._z + 2048000;  

                  // Visible window in z>>8 units runs from 100 behind the camera to cam_depth*8
                  // ahead. Cop cars (types 5 and 10) skip this test and are always listed.
                  if ((_int3 > _int2 - 100) && (_int3 < _int2 + (Stage._cam_depth << 3))) {
                      _display_list[_display_list_size++] = _stack_instances[_int1];
                      }
              } else if (_stack_instances[_int1]._type != 5 && _stack_instances[_int1]._type != 10) {
                  if ((_int3 > _int2 - 100) && (_int3 < _int2 + (Stage._cam_depth << 3))) {
                      _display_list[_display_list_size++] = _stack_instances[_int1];
                      }
                  } else {
                	  // cop cars are always displayed
                	  _display_list[_display_list_size++] = _stack_instances[_int1];
                	}
              }
          }
      // Clears the slots left over from last frame's longer list so they no longer hold
      // references.
      for (_int1 = _display_list_size; _int1 < old_display_list_size; _int1++) {
          _display_list[_int1] = null;
      }
      // Sorts only the filled part of the list. An empty list gives the range (0, -1).
      quickSort(0, _display_list_size - 1);

	  // collisions of the player car
	  if ( (_cam_lock._flags & (1<<18)) != 0 &&  _pos_final == -1 ) {
			// _int2 is the player's front in z>>8 units. The x test widens the player by |turn
			// speed|, so a car that is steering hard also hits what it is sweeping past.
			_int2 = (_cam_lock._z >> 8) + 50;
			for (_int1 = 0; _int1 < _display_list_size; _int1++) {
				if (_display_list[_int1]._type != 9) {
					_int3 = _cam_lock._size + Math.abs( Instance._turn_speed );
					
					if ( (_display_list[_int1]._flags & (1<<0)) == 0 &&
					  ( _cam_lock._x - _int3 ) < ( _display_list[_int1]._x + _display_list[_int1]._size ) &&
					  ( _cam_lock._x + _int3 ) > ( _display_list[_int1]._x - _display_list[_int1]._size ) ) {
						_int3 = _display_list[_int1]._z >> 8;
						// An object counts as hit if it is ahead and within 256 units, or if the
						// player's front will pass it this frame at the current speeds.
						if (_int2 < _int3 && (_int3 - _int2 < 256 || (_int2 + (_cam_lock._speed >> 8) + 50) > (_int3 + (_display_list[_int1]._speed >> 8)))) {
							// Objects more than 200 ahead and nearly centred give a front hit.
							// Objects between 100 and 200 ahead give a side hit. Objects 100 or
							// less ahead give neither.
							boolean frontCollision = _int3 - _int2 > 200 && Math.abs( _cam_lock._x - _display_list[_int1]._x ) < _cam_lock._size;
							boolean sideCollision = frontCollision ? false : _int3 - _int2 > 100;
							if (frontCollision || sideCollision) {
                                if( _display_list[_int1]._type == 12 || _display_list[_int1]._type == 11) {
									if(_display_list[_int1]._data[0] == 0){
										// speed trap
										if( _lap_current + 1 == 2){
									        // _int4 is speed/512. At 180 or more the player is
									        // flashed. For example, speed 102400 gives 200, so
									        // _flash_speed is 70, and state 13 turns that into
									        // 70*70 = 4900 $.
									        _int4 = _cam_lock._speed/512;
									        
									        // Displayed speed uses /512 for km/h and /824 for mph.
									        // The ratio 824/512 is about 1.61, the number of km in
									        // a mile.
									        if( _speedKmh ) 
									          _Speed = _cam_lock._speed/512;
									        else 
									          _Speed = _cam_lock._speed/824;
									        
									        if( _int4 >= 180 ) {
									          // Going to state 13 with _bgFillTime 0 makes the
									          // next frames only draw the white flash (see the
									          // check at the top of state 8) until state 13 runs.
									          _state = 13;
									          _flash_speed = (_int4-130);
							                  _bgFillColor = 0xFFFFFF;
							                  _bgFillTime = 0;
									          }
								          }
									  } 
									else if( _display_list[_int1]._data[0] == 4 ) {
                                        playSound( 6, 1, _sound_volume, 4 );
                                        _money_5000_text = null;
                                        _money_x2_cnt = 120;
                                        _money_x2 = true;
                                        text_ig = 48;
                                        _text_counter = 10;
									  }
                                    else if( _display_list[_int1]._data[0] == 2 ) {
                                        playSound( 6, 1, _sound_volume, 4 );
                                        // Collected type-2 items are marked so they are not
                                        // spawned again. The pickup also clears the crime count
                                        // and sends any cop car into state 98.
                                        Stage._items_generated[_display_list[_int1]._data[1]] = true;
	                                	_redrawStars = true;
	                                	_starsBlinktimer=10;
	                                	_crime_cnt = 0; 
                                        _money_5000_text = null;
                		        	 	text_ig = 47;
                		        	 	_text_counter = 10;
                		        	 	if( _copCar != null ){
                		        	 		_copCar._cop_state = 98;
                		        	 		}
									}
									else if( _display_list[_int1]._data[0] == 3 ) {
                                        playSound( 6, 1, _sound_volume, 4 );
										_cam_lock._data[3]++;  // nitro
										// Nitro stock is capped at 5.
										if( _cam_lock._data[3] >= 5 ) {
                                            _cam_lock._data[3] = 5;
                                        }
                                        _money_5000_text = null;
                                        _redrawBoost = true;
                                        text_ig = 46;
                                        _text_counter = 10;
									}
									else if( _display_list[_int1]._data[0] == 1 ) {
                                        playSound( 5, 1, _sound_volume, 4 );
										// Type 1 adds 65535 to the car's error and takes a quarter
										// off _data[1]. Type 11 halves _data[1] and plays a
										// different sound.
										_cam_lock._error += 65535;
										_cam_lock._data[1] -= (_cam_lock._data[1] / 4 );
 										_money_5000_text = null;
                    		        	text_ig = 45;
                    		        	_text_counter = 10;
 									}
									else if( _display_list[_int1]._data[0] == 11 ) {
										_cam_lock._data[1] -= (_cam_lock._data[1] / 2);
										if((_cam_lock._flags & (1 << 26)) == 0) Instance._resistance_counter -= 48;
                                        playSound( 9, 1, _sound_volume, 4 );
										
									}
									// Every pickup, speed trap and roadblock of type 11 or 12 is
									// removed as soon as it is touched, whatever its _data[0]
									// kind.
									removeInstance(_display_list[_int1]);
								}
                                else if (_display_list[_int1]._type == 6) {
									_track_events[6]++;
				            		_money_cnt += _money_x2 ? 600 : 300;
				            		_crime_cnt += 25;
				            		_redrawMoney=true;
				            		addHint(43,12);

	                            	_bgFillColor = 0xAFE5F0;
	                            	_bgFillTime = 1;
	                            	if (frontCollision && _display_list[_int1]._current_anim == 0) {
	                            		// A front hit on such an object in animation 0 costs 1/32
	                            		// of the speed, but only above 3/4 of _max_speed. For
	                            		// example, 40000 loses 1250.
	                            		if (_cam_lock._speed > Instance._max_speed * 3 / 4) {
	                            			_cam_lock._speed -= _cam_lock._speed >> 5;
	                            		}
	                            	}
	                            	// knock the hit object away
	                            	_display_list[_int1]._flags |= 1;
	                            	// Marks the object as hit through flag bit 0, which the x test
	                            	// above checks, so it collides only once. It is then thrown
	                            	// forward and sideways at random, away from the player's side.
	                            	_display_list[_int1]._data[1] += _cam_lock._speed * 4 / 3;
	                            	_display_list[_int1]._vel_y = 255 + (_random.nextInt() & 0xff);
	                            	_display_list[_int1]._flags |= 0x20000;
	                            	if (_cam_lock._x > _display_list[_int1]._x) {
	                            		_display_list[_int1]._data[0] += _random.nextInt() & 0xf;
	                            	} else {
	                            		_display_list[_int1]._data[0] -= _random.nextInt() & 0xf;
	                            	}
                                }
                                else {
									if (frontCollision) {
										_cam_lock._flags |= 3<<11;
										}
									if (_display_list[_int1]._type == 4) {
										if (sideCollision) {
										_display_list[_int1]._data[3] = _display_list[_int1]._z + 65535;
										_display_list[_int1]._flags |= 1<<18;
										}
										_track_events[3]++;
					            		_money_cnt += _money_x2 ? 1000 : 500;
					            		_crime_cnt += 20;
					            		_redrawMoney=true;
					            		addHint(33,12);
		                			
		                            	_bgFillColor = 0xF0C8AF;
		                            	_bgFillTime = 1;
									}
									else if (_display_list[_int1]._type == 5) {
										if (sideCollision) {
										  _display_list[_int1]._flags |= 1<<18;
									  }
										else{
										_track_events[3]++;
					            		_money_cnt += _money_x2 ? 1000 : 500;
					            		_crime_cnt += 20;
					            		_redrawMoney=true;
					            		addHint(33,12);
			                			
			                        	_bgFillColor = 0xF0C8AF;
			                        	_bgFillTime = 1;
										}
									}
									else if (_display_list[_int1]._type == 2 || sideCollision) {
										_track_events[2]++;
					            		_money_cnt += _money_x2 ? 400 : 200;
					            		_crime_cnt += 15;
					            		_redrawMoney=true;
					            		addHint(35,12);
									}
									if (frontCollision) {
										_cam_lock._flags |= 1<<21;
										_cam_lock._flags &= ~(1<<23);
	                					// Hitting something moving forward hands the speed
	                					// difference to it and costs the player a quarter of the
	                					// speed. Hitting something moving backwards stops the
	                					// player dead.
	                					if (_display_list[_int1]._speed > 0) {
	                						_cam_lock._error += Stage._error[3];
		            						_display_list[_int1]._data[1] += (_cam_lock._speed - _display_list[_int1]._speed);
		            						_display_list[_int1]._flags |= 1<<18;
	                						_cam_lock._speed -= (_cam_lock._speed >> 2);
		            					}
										else if (_display_list[_int1]._speed < 0) {
		            						_display_list[_int1]._speed = -1;
											_cam_lock._error += Stage._error[4];
											_cam_lock._speed = 0;
											_cam_lock._data[1] = 0;
											if( (_cam_lock._flags & (1 << 26)) == 0 ) {
											  _cam_lock.setAnim( 10 );
											  _cam_lock._current_frame = 3;
											  Instance._resistance_counter = 0;
											}
										}
									}
									else if( sideCollision ) {
										_int2 = _cam_lock._x - _display_list[_int1]._x;
										_int3 = (_cam_lock._size+_display_list[_int1]._size - Math.abs(_int2)) >> 1;  // half the overlap
										
										if( _int3 > 0 ) {
										_cam_lock._x += (_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * _int3;
		                                _display_list[_int1]._x += (_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * _int3;
										}
										if( _int2 < 0 ) {
											_cam_lock._flags |= (1<<11);
											}
										else {
											_cam_lock._flags |= (1<<12);
											}
			                			// Steering kick scales inversely with weight. For example,
			                			// a weight of 1200 gives ±48*600/1200 = ±24.
			                			Instance._turn_timer += (_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * 48 * 600 / Instance._weight;
			                			
                                        _display_list[_int1]._data[0] -= ((_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * 48)>>1;
			                			_cam_lock._flags |= (1<<13);
										if( _display_list[_int1]._type == 5) _display_list[_int1]._data[0] = -Instance._turn_timer;
									}
								}
							}
						}
					}
				}
			}
        }
        for (_int1 = 0; _int1 < _display_list_size; _int1++) {
            _display_list[_int1].updateAnim();
        }
      draw();

// Raises the counter by only one step per frame, so a jump of several 5000 $ steps is shown over
// several frames. The text is skipped while nitro is at its maximum of 5.
if( _money_cnt / 5000 > _money_5000_cnt ) {  // display 'N x 5000 $' effect
  _money_5000_cnt++;
  if( _cam_lock._data[3] < 5 ){           // (if not max nitro)
  _text_counter = 10;
  _money_5000_text = new String( new StringBuffer().append(_money_5000_cnt).append(" x 5000 $").toString() );
  money_5000_text_width = GetTextPixWidth( _money_5000_text.getBytes(), 1);
  }
}
// _money_x2 clears on the frame the count drops below zero. The count then stays at -1, so this
// block stops.
if( _money_x2_cnt >= 0 ) {
  _money_x2_cnt--;
  if( _money_x2_cnt < 0 ) {
	  _money_x2 = false;
	   }
    }
		// Drops the static reference to the last instance created this frame.
		_instance = null;
		
		//check instance can be remove this frame or not
		if( _removeThisFrame > 0 )
			deleteInstance();
		checkInstance();		
      }break;   
      case 9: {
    	drawSKOptions_About();
      	_subSelection = 0;
      	_state = 10;
      	_counter = 0;
      	offy = 0;
      	_text_table = _text_table2[2];
      	}break;  
      
      // credits screen
      case 10: {
    	      	  
      if( (_keyPressed & 0x201010) != 0 ) {
   		 playSound( 15, 1, _sound_volume, 2 );
  		  // The credits have 13 pages of 5 lines each, which is why lines stop below 65.
  		  if( _subSelection < 12 ) _subSelection++; else _state = 11;
    		}
      else if( (_keyPressed & 0x400000) != 0 ) {
   		 _state = 11;
    		}

  		Sprite spr = _menu_sprites[1];
  		Sprite font = _stack_sprites[1];

  		// main background
  	    _g.setClip( 0, 0, 128, 128 );
  	    drawBackground(3);

  		// text area
  		_g.setClip( 0, 15, 128, 98 ); 

		int line = _subSelection * 5;
		offy= 15;
	  
		for(; line < (_subSelection+1) * 5 && line < 65 && offy <= 113; line++ ) {

	      _font_color = 3;
	    
		  // Section headings get an extra 15 pixels of space above them, in colour 0. Line 3 is
		  // replaced by the version string.
		  switch( 0+line ) {
		  case 62:
			_font_color = 0;
  			break;
		  case 0:
			_font_color = 3;
			offy += 15;
	  		break;
		  case 61:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 56:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 52:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 50:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 46:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 42:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 40:
			offy += 15;
			_font_color = 0;
	  		break;
		  case 37:
			offy += 15;
			_font_color = 0;
  		break;
		  case 35:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 30:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 27:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 25:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 20:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 15:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 12:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 10:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 6:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 1:
			_font_color = 3;
	  		break;
		  }
		  
if( offy > 0 && offy < 128 ) {
		  if (0+line == 3) {
		    	  String s = _game_Version;
		    	  drawString( s, 64, offy, Graphics.HCENTER );
		    	  } else {
		              String s = new String(_text_table[0+line]);
		              // A "~" entry is left blank but still takes up its row.
		              if( s.compareTo( "~" ) != 0 )
		            	  drawString( s, 64, offy, Graphics.HCENTER );
		              }
			  }
			  offy += 15;
		      }
		if( offy < 0 ) _counter =0;

      
		}break;  // draw credit screen - end

      case 11: {
     	  _text_table = _text_table2[0];
    	  _menuDepth = 0;
    	  _menuState[_menuDepth] = 0;
    	  _menuText = _menuTexts[_menuState[_menuDepth]];
    	  _state = 3;
          _counter = -11;
          _menu_wayBack = true; // backward transition

    	  }break;

	    	  case 12: {  // pause screen
	    		  StopSound();
	    	  Sprite spr = _stack_sprites[36];
	  		  Sprite font = _stack_sprites[1];
	    	  _font_default = 0;
	    	  
	    	  // The race is redrawn behind the pause box only once, after entering or resuming.
	    	  if( _redrawFullInterface ) { // only redraw if necessary
		    		_state = 8;
		    		draw();
		    	  	_state = 12;
		    	  	_redrawFullInterface = false;
		    	  	}
	    	  
	    	  // pause background
	    	  _g.setClip( 0, 0, 128, 128 );	
	    	  _g.setColor(0x3131);
	    	  _g.fillRect( 0, 0, 128, 128 );
			  
	    	  _g.setColor( 0xC5D5D5 );
	    	  _g.fillRect( 0, 28, 128, 1 );
	    	  _g.fillRect( 0, 100, 128, 1 );
	    	  _g.setColor( 0x470000 );
	    	  _g.fillRect( 0, 29, 128, 71 );
	   
	    	  // selected item highlight
	    	  _g.setColor(0xFF5E00);
	    	  _g.fillRect( 0, 32 + _ingameSel*13, 128, 13);   
	    	 
	 	      // _int2 maps the selection to text indices 8 to 12, the same rows drawn below. Row
	 	      // 10 is the volume, with its value appended.
	 	      _int2 = 8+_ingameSel;
	 	      _int3 = 32;

	 	      font.setPalette(4);
	 	      String str_name = new String();
	 	     
		        for (int _int1 = 8; _int1 <= 12; _int1++) {
		        	font.setPalette(0);
		        	str_name = new String(_text_table[_int1]);
	 	            if( _int1 == 10 ) 
	 	            	str_name = new StringBuffer().append(str_name).append(" ").append(new String(_text_table[13 + _sound_volume])).toString();
					
					drawString( str_name, 64, _int3, Graphics.TOP | Graphics.HCENTER );
					_int3+=13;
		        }
		        str_name = null;
		        System.gc();
	    	  ForceSoftkeyRelease(); // allow long key presses
	    	  
	    	  drawSKOptions_MenuInGame();
	    	  
	    	   if( _counter == 1 ) {
	    		   _ingameSel = 0;
	    	   	  }
	    	  
			  if( (_keyPressed & 0x200000) != 0 && _ingameSel == 0) {
				  _redrawFullInterface = true;
				  _state = 8;
			      createCommand = true;
				  ForceSoftkeyRelease(); // allow long key presses
			  	  }	 
			  
			 if( (_keyPressed & 0x201) != 0 ) {	// up
				 _ingameSel--;
				if( _ingameSel < 0 ) _ingameSel = 4;
			  	}	 
			 if( (_keyPressed & 0x8002) != 0 ) {	// down
				_ingameSel++;
				if( _ingameSel > 4 ) _ingameSel = 0;
			  	}	
			
			 if( _int2 ==10 ) {  // sound volume
			 if( (_keyPressed & 0x804) != 0 ) {
      		_sound_volume--;
      		if( _sound_volume < 0 ) _sound_volume = 3;
      		SetSoundVolume();
    	    playSound( 14, 1, _sound_volume, 1 );
      		}
			 // 0x203018 is the select mask (0x201010) together with the right mask (0x2008).
			 if( (_keyPressed & 0x203018) != 0 ) {
       		_sound_volume++;
 	       	if( _sound_volume > 3 ) _sound_volume = 0;
       		ForceSoftkeyRelease(); // allow long key presses 
      		SetSoundVolume();
     	    playSound( 14, 1, _sound_volume, 1 );
       		}
			 }

			  if( ( _keyPressed & 0x201010) != 0 ) {
					playSound( 15, 1, _sound_volume, 2 );
					  // Resume returns to the state saved when pausing. The other items go through
					  // the "are you sure" state with their own next state.
					  if( _int2 == 8 ) {	// Resume
						  _redrawFullInterface = true;
						  _state = _paused_state;
						  changeLabels("", "Menu" );
					  	  }
					  else if( _int2 == 9 ) {	// restart race
						  _counter = 0;
						  _ays_ingame = true;
						  _ays_nextState = 5;
						  _state = 4;
						  _ays_title = _text_table[1];
					  	  }
					  else if( _int2 == 11 ) {	// back to menu
						  _counter = 0;
						  loadstage_ext_counter = 0;
						  _ays_title = _text_table[3];
						  _ays_ingame = true;
						  _ays_nextState = 2;
						  _state = 4;
					  	  }
					  else if( _int2 == 12 ) {	// exit
						  _counter = 0;
						  _ays_title = _text_table[2];
						  _ays_ingame = true;
						  _ays_nextState = -1;
						  _state = 4;
					  	  }
					  createCommand = true;
					  ForceSoftkeyRelease(); // allow long key presses 
			    	  }
			 
	    }break;

      case 13: {
          // Turns the speed excess into cash at 70 $ per unit. It is stored as track event 7 and
          // added to the race money.
          _flash_speed *= 70;
          _track_events[7] = _flash_speed;
          _money_cnt += _flash_speed;
          _counter = 0;
          _onHoldType = 3;
    	  _state = 17;
          }break;

      case 14: {
    	  if( _counter == 0 ) playSound( 17, -1, _sound_volume, 10 );
          drawBackground(0);         
          _g.setColor( 0xFF5E00 );
          _g.drawLine( 0, 106, 128, 106 );
          _g.drawLine( 0, 108, 128, 108 );
          _g.drawLine( 0, 110, 128, 110 );

          old_font_color = 3;
          // Blinks the prompt, on for 4 frames and off for 4.
          if( ((_counter/4) &1) != 0 ) {
        	  _font_default = 0;
        	  _font_color = 4;
	          drawString( _text_table[212], 112, 112, 8+32 );
	          _font_default = 1;
	          drawString( "5", 122, 112, 8+32 );
	          _font_default = 0;
          }
          if( (_keyPressed & 0x201010) != 0 ) {
	    	  _menuText = _menuTexts[0];
	          _menuSel[0] = 0;
	          _menuState[0] = -1;
	          _menuDepth = 0;
	          _menu_wayBack = false;
	
	       	  _counter = -13;
	          _state = 3;  // main menu
	          createCommand = true;
	          ForceSoftkeyRelease();
	          }
          }break;

      case 15: 
    	  _nbBustedTime++;
    	  // Busted costs half the race money, rounded down to a multiple of 10. For example, 12345
    	  // gives 617250/100 = 6172, then 617*10 = 6170. The multiply stays within int range only
    	  // while _money_cnt is below 42949672.
    	  _busted_money_lost = ( 50 * _money_cnt /100 / 10 * 10 );
          _money_cnt -= _busted_money_lost;
          
          _counter = 0;
          _starsBlinktimer = 10;
          _crime_cnt = 0; 
          _onHoldType = 1;
          // Clears flag bits 8 to 14 of the player car.
          _cam_lock._flags &= ~(127 << 8);
          _state = 17;
          break;

      case 16: {
    	  
    	  _nbBustedTime++;
    	  _busted_money_lost = ( 50 * _money_cnt /100 / 10 * 10 );
          _money_cnt -= _busted_money_lost;
          
          _counter = 0;
          _starsBlinktimer = 10;
          _crime_cnt = 0;
          _onHoldType = 2;
          _state = 17;
          }break;
          
   case 17: {  
	   changeLabels("", "" );
       _g.setColor( 0x292929 );
  	   _g.setClip( 0, 0, 128, 128 );
  	   _g.fillRect( 0, 0, 128, 128 );

       _g.setColor(Stage._ground_color);
        
       _g.setClip( 0, 32, 128, 64 );
       _g.fillRect( 0, 32, 128, 64 );
       
       _tmpSprite = Stage._skyline;
       _tmpSprite.initSize( 0);
	   _tmpSprite.draw( 0, 0, 32 + _tmpSprite._height, 0, 0);

       int f;
       
       // Type 1 is a busted scene with the sprite approaching diagonally. Type 2 is a bust with a
       // fixed sprite. Type 3 is the speed-trap flash.
       if( _onHoldType == 1 ) {
 	      _tmpSprite = _stack_sprites[23];
 	      f = _tmpSprite.getFrame(0, _counter % _tmpSprite._aframes_count);
	      _tmpSprite.initSize( f );
          _tmpSprite.draw( f, 34-_counter/2, 46-_counter/2, 0, 0xFF );
       	  }
       else if( _onHoldType == 2 ) {
  	      _tmpSprite = _stack_sprites[22];
  	      f = _tmpSprite.getFrame(0, _counter % _tmpSprite._aframes_count);
  	      _tmpSprite.initSize( f );
          _tmpSprite.draw( f, 34, 76, 0, 0xFF );
       }
       
       _tmpSprite = _cam_lock._sprite;
       f = _tmpSprite.getFrame(9, 0);
	   _tmpSprite.initSize( f );
       _tmpSprite.draw( 0, 64, 86, 0, 0xFF );

       if( _onHoldType == 1 ) {
    	   _tmpSprite = _stack_sprites[35];
    	   f = _tmpSprite.getFrame(0+ _counter % 5, 0);
		   _tmpSprite.initSize( f );
    	   _tmpSprite.draw(f, 64, 86, 0, 0xFF);
       }
       
       _g.setColor( 0xFFFFFF );
       _g.drawRect(  0, 32, 127, 63 );
       _g.drawRect(  1, 33, 125, 61 );
	   _g.setClip( 0, 0, 128, 128 );
	   
       if( _onHoldType == 3 ) {	// flashed by the speed trap
    	   _font_default = 0;
    	   byte [] bs = _text_table[50];
    	   drawString( bs, 64, 16, Graphics.TOP | Graphics.HCENTER );
    	   _font_default = 1;
    	   _font_color = 0;
    	   String s = new StringBuffer().append("$ +").append( int2Str(_flash_speed) ).append(" $").toString();
    	   drawString( s, 64, 112, Graphics.BOTTOM | Graphics.HCENTER );
    	   _font_default = 0;
    	   
           _g.setColor( 0xFFFFFF );
           _g.fillRect( 87, 76, 41, 20 );
           _g.setColor( 0x000000 ); //black
           _g.fillRect( 89, 78, 37, 16 );

 	       // flashed speed, digit by digit from the right
 	       _tmpSprite = _stack_sprites[36];
	       // Draws up to three digits from the right, 6 pixels apart, starting at x 100. For
	       // example, 215 puts 5 at 100, 1 at 94 and 2 at 88. A speed of 1000 or more shows only
	       // its last three digits.
	       int sspeed = _Speed;
	       int frame = _tmpSprite.getFrame(0, 0);
		   _int3 = 100;
 		   _tmpSprite.draw( frame + ( sspeed % 10 ), _int3, 94, 0, 0 );
		   sspeed/=10;
		   if( sspeed > 0 ) {
				_int3-=6;
 			   _tmpSprite.draw( frame + ( sspeed % 10 ), _int3, 94, 0, 0 );
			   sspeed/=10;
			   if( sspeed > 0 ) {
					_int3-=6;
	 			    _tmpSprite.draw( frame + ( sspeed % 10 ), _int3, 94, 0, 0 );
					}
		       }

		    if( _speedKmh )
 		       frame = _tmpSprite.getFrame(13, 0);
		    else
	 		   frame = _tmpSprite.getFrame(14, 0);
				           
		    _tmpSprite.draw(frame, 128, 94, 0, 0);
	   		_g.setClip( 0, 0, 128, 128 );
	   			} else if( _nbBustedTime < 2 && _raceMode != 1 ){
	   				byte [] bs = _text_table[51];
 					drawString( bs, 64, 16, Graphics.TOP | Graphics.HCENTER );
		         if( _busted_money_lost > 0 ){
	   				 _font_default = 1;
	 	  	    	 _font_color = 0;
		 	   	     String s = new StringBuffer().append("$ -").append( int2Str(_busted_money_lost) ).append(" $").toString();
					 drawString( s, 64, 112, Graphics.BOTTOM | Graphics.HCENTER );
					 _font_default = 0;
		         }
	   	       } else {
	   	    	    byte [] bs = _text_table[51];
	  		    	drawString( bs, 64, 16, Graphics.TOP | Graphics.HCENTER );
	  		    	
	  	   	     if( (_counter&1) == 0 ) {
	  	   	    	bs = _text_table[26];
	  			    drawString( bs, 64, 112, Graphics.TOP | Graphics.HCENTER );
	  	   	     	}
               }

        // After 10 frames any key skips ahead. Setting _counter to 31 passes the check below in
        // the same frame.
        if( _counter > 10 && _keyPressed != 0 ) {
            _counter = 31;
            }
        if( _counter > 30 ){
           _state = 18;
           _tmpSprite = null;
           System.gc();
        	}
    }break;              
   
    case 18: {

    	_cam_lock._flags &= ~(1 << 25);
    	if( _onHoldType != 3 ) {
	        if( _raceMode == 1 ) {
	        	// A bust in a bet race, or a second bust otherwise, ends the race at once with a
	        	// forced final position.
	        	_pos_final = 1;
		        UpdateScore();
	        	}
	        else if( _nbBustedTime >= 2 ) {
	        	_pos_final = 7;
		        UpdateScore();
	        	}
    	}
 		if( _onHoldType != 3 ) {
 			_cam_lock._x = 0;
 			Instance._flash_car = 20;
 			_cam_lock._flags &= ~(1 << 26);
 			}
    	// Resyncs the 5000 $ milestone with the reduced money, so the counter does not replay the
    	// steps that were lost.
    	if( _onHoldType != 3 ) _money_5000_cnt = _money_cnt / 5000; // resync the 5000 $ milestone counter with the money left
    	_state = 8;

      // The Menu softkey is restored only if the race goes on. That means a first bust outside bet
      // mode, or a speed-trap flash.
      if( _nbBustedTime < 2 && (_raceMode != 1 || _onHoldType == 3) ) {
	      changeLabels("", "Menu" );
      } 
      
 	   _redrawFullInterface = true;		// draw once
    }break;  

      // race results
      case 19: {
    	  changeLabels("", new String(_text_table[210]) );
    	   
    	  // The results have two pages: _success_state 0 shows the event counts, and 1 shows the
    	  // unlocks and total money.
    	  if( _success_state == 0 ) {
    	  if( _counter == 1 ) {
		        	  
		    	  	  drawBackground(7);
		        	  
		        	  _font_default = 0;
		        	  _font_color = 3;
		        	  byte [] bs = _text_table[157];
		        	   drawString( bs, 64, 1, Graphics.TOP | Graphics.HCENTER );
		    	    	
		    	   for(_int1 = 0; _int1<7; _int1++)	{
		    	   			_font_default = 0;
		    	            _font_color = 3;
		    	            bs = _text_table[158 + 2 * _int1];
		    	            drawString( bs, 1, 16 + _int1 * 11, Graphics.TOP | Graphics.LEFT );

		    	            _font_default = 1;
		    	            _font_color = 0;
		    	            
		    	            String s = new String("" + _track_events[_int1]);
		    	            drawString( s, 72, 16 + _int1 * 11, Graphics.TOP | Graphics.RIGHT );
		    	            s = new String("x");
		    	            drawString( s, 74, 16 + _int1 * 11, Graphics.TOP | Graphics.LEFT );
			        	    	    
				        	  bs = _text_table[158 + 2 * _int1+1];
				        	  drawString( bs, 127, 16 + _int1 * 11, Graphics.TOP | Graphics.RIGHT );
				        	    
		    	        	  }
		    	    // speed trap money
		    	    	 _font_default = 0;
			        	  _font_color = 3;
			        	  bs = _text_table[172];
			        	  drawString( bs, 1, 93, Graphics.TOP | Graphics.LEFT );
		    	            
			        	    _font_default = 1;
			 	            _font_color = 0;
	
			 	            String s = new String("" + _track_events[7] + " $");
			 	            // After the loop _int1 is 7, so y is 16 + 77 = 93, the same row as the
			 	            // label above.
			 	            drawString( s, 127, 16 + _int1 * 11, Graphics.TOP | Graphics.RIGHT );
			 	        
			        	  //win or lose
			        	  if( _raceMode == 0)
			        	  {
				        	  _font_default = 0;
				        	  _font_color = 3;
				        	  bs = _text_table[174];
				        	  drawString( bs, 1, 120, Graphics.VCENTER | Graphics.LEFT );
				        	  
				        	  _font_default = 1;
				 	          _font_color = 0;
				 	            
		    	              s = new String( "" + int2Str(_money_cnt) +" $");
		    	              drawString( s, 127, 120, Graphics.VCENTER | Graphics.RIGHT );
		    	             
	    	              }
			        	  	else
			        	  	{

				        	  _font_default = 0;
				        	  _font_color = 3;
				        	  bs = _text_table[173];
				        	  drawString( bs, 1, 109, Graphics.VCENTER | Graphics.LEFT );
				        	  
				        	  _font_default = 1;
				 	          _font_color = 0;
				 	            
		    	             s = new String( "" + int2Str(_money_bet) +" $");
		    	              drawString( s, 127, 109, Graphics.VCENTER | Graphics.RIGHT );
		    	             
				        	  _font_default = 0;
				        	  _font_color = 3;
				        	  bs = _text_table[174];
				        	  drawString( bs, 1, 120, Graphics.VCENTER | Graphics.LEFT );
				        	  
				        	  _font_default = 1;
				 	          _font_color = 0;
				 	            
		    	              s = new String( "" + int2Str(_money_cnt+_money_bet) +" $");
		    	              drawString( s, 127, 120, Graphics.VCENTER | Graphics.RIGHT ); 
		    	              
			        	  	}
			        	  }
		      else if( (_keyPressed & 0x201010) != 0 ) {
				  		_success_state = 1;
		        	  	_counter = 0;
		        	  	ForceSoftkeyRelease(); // allow long key presses
				  	}	
		    	 if( _counter == 1 ) {
		    		 	playSound( 16, 1, _sound_volume, 10 );
		        	  		}
			  	break;
			  }	
    	  
    	 if( _success_state == 1 ) {
   	  		if( _counter == 1 ) {
   	  		// unlock new cars and tracks, show completion
  	        	   drawBackground(7);
 		        	  
   		        	  _font_default = 0;
   		        	  _font_color = 3;
   		        	  
   		        	  // previous car count and track count
   	                  _int1 = _limitCar;
 	                  _int2 = _limitTrack;
  	                  // _int3 is the total after this race, computed before it is saved, so the
  	                  // unlock counts can be shown on this page.
  	                  if( _raceMode == 0 )
  	                	_int3 = _money_total + _money_cnt;  // after win single race
  	                  else
  	                	_int3 = _money_total + _money_cnt + _money_bet;  // after win bet race
  	                  
             	      // Counts prices from the start of the list until the first one the money
             	      // cannot cover. Entries after that stop are never counted, even if they are
             	      // cheaper.
             	      for (_int4 = 0; _int4 < 9 && _int3 >= _arrays32[0][_int4]; _int4++);  // cars
 	                  _limitCar = _int4;
 	                  for (_int4 = 0; _int4 < 8 && _int3 >= _arrays32[1][_int4]; _int4++);  // tracks
 	                  _limitTrack = _int4;
 	                  
   		              // completion percentage
   		              _int4 = (_limitTrack + _limitCar - 4);
   		              _int4 = _int4 *100/(13);
   		              
			          if (_raceMode == 0) _int5 = _money_cnt;
			          else _int5 = _money_cnt + _money_bet;  // bet earn money
   		        	  
   		        	  _font_default = 0;
   		        	  _font_color = 3;
 	            	  byte bs [] = _text_table[175];
   		        	  drawString( bs, 2, 1, Graphics.TOP | Graphics.LEFT );
   		        	    
		        	    _font_default = 1;
		 	            _font_color = 0;
		    	        String s = new String( "" + int2Str(_int4) +" %");
		    	        drawString( s, 126, 1, Graphics.TOP | Graphics.RIGHT );

		  		        _font_default = 0;
			        	_font_color = 3;
			        	bs = _text_table[176];
			    	  drawString( bs, 4, 30, Graphics.TOP | Graphics.LEFT );
   		          		        
			    	  _font_default = 1;
			          _font_color = 0;
			    	  s = new String( "+ " + int2Str(_int5) +" $");
				      drawString( s, 126, 30, Graphics.TOP | Graphics.RIGHT );

	     		        _font_default = 0;
		        	    _font_color = 3;
		        	    bs = _text_table[177];
		    	        drawString( bs, 4, 120,  Graphics.VCENTER | Graphics.LEFT );
  	                  
	    	 		      _font_default = 1;
	 		     	      _font_color = 0;
	 		    		  s = new String( "" + int2Str(_int3) +" $");
	 		     	      drawString( s, 126, 120,  Graphics.VCENTER | Graphics.RIGHT );
  	                  
	 		     	     _font_default = 0;
	 		        	 _font_color = 3;
	 		        	    // Limit mode ends once the projected total reaches 50000 $.
	 		        	    if( _int3 >= 50000 && _limitMode ){
 	 		        	    	_limitMode = false;
				        	    bs = _text_table[180];
				    	        drawString( bs, 64, 48,  Graphics.TOP | Graphics.HCENTER );
	 		        	    }
	 		      	 
	 		     	     _int1 =  _limitCar - _int1;	// newly unlocked cars
	 		     	    if( _int1>0 ) {
	 		     	    	String str = new StringBuffer().append(_int1).append(" x ").append(new String( _text_table[178] )).toString();
	 		     	    	drawString( str, 64, 48+18, Graphics.TOP | Graphics.HCENTER );
	 		     	    	}								

	 		     	    _int2 =  _limitTrack - _int2;	// newly unlocked tracks
	     	    		if( _int2>0 ) {
	     	    			String str = new StringBuffer().append(_int2).append(" x ").append(new String( _text_table[179] )).toString();
	     	    			drawString( str, 64, 48+36, Graphics.TOP | Graphics.HCENTER );
	     	    			}
	     	    		break;
	 		      }
   	  		if( (_keyPressed & 0x201010) != 0 ) {
				    	  _font_default = 0; 
				    	  _font_color = 0;
				    	  _counter = 0;
  						  //save reward money in total money
						  if( _raceMode == 0 )
						  {
							  // The race money is added to the total only when the player leaves
							  // this page.
							  _money_total += _money_cnt;
						  } else {
							  _money_total += _money_cnt + _money_bet;
						  }
						  if( _money_total  < 0 ) _money_total = 0;
						  //clean player's current money and track record
						  _money_cnt = 0;
				          _crime_cnt = 0;
				   	      _stars_cnt = 0;
				   	      
						  for (int _int1 = 0; _int1 < 8; _int1++) {
							  _track_events[_int1] = 0;
						  }
						  						  
						  // Frees memory before the menu is loaded again.
						  _menu_sprites[2].removePrecalcImgPals(); //free memory before reloading
						  
						   if( _menuState[0] == 0 && _menuState[1] == 1 ){
							  if( _limitMode ){	// it is not possible to select car first in limit mode
								  _menuText = _menuTexts[2];
								  _menuSel[2] = 0;
								  _menuDepth = 2;
								  _menu_wayBack = false;
							  }
							  else{
								  _menuText = _menuTexts[1];
								  _menuSel[1] = 0;
								  _menuDepth = 1;
								  _menu_wayBack = false;
							  }
							  _counter = -11;
							  _state = 3;
				          }
				   	      else{
				   	    	  _state = 14;
				          	}
						changeLabels("", "" );
			          	  
					    createCommand = true;
					    ForceSoftkeyRelease(); // allow long key presses
	
					  }
    	 		}
    	 break;
      }
 
      // bet race lost
      case 20: {
    	  changeLabels("", new String(_text_table[210]) );
    	   
    	  if( _counter == 1 ) {
        	  	drawBackground(4);
  	  			
   	            _font_default = 0;
 	            _font_color = 3;
 	            
    	         // Runs only on the frame where _counter is 1, so the bet is subtracted once.
    	         // _money_bet stays negative afterwards and is shown that way.
    	         _money_bet *= -1;

     			 _money_total += _money_bet;
     		      if( _money_total  < 0 ) _money_total = 0;
     		     // Falling below 50000 $ turns limit mode back on. The unlocked cars and tracks
     		     // are then recounted against the reduced total.
     		     if( _money_total  < 50000 ) _limitMode = true;
     		     
     		      	  for (_int4 = 0; _int4 < 9 && _money_total >= _arrays32[0][_int4]; _int4++);  // cars
     		     	  _limitCar = _int4;

  	                 for (_int4 = 0; _int4 < 8 && _money_total >= _arrays32[1][_int4]; _int4++);  // tracks
  	                 _limitTrack = _int4;
 	            		  
    	         //Bet money
        			  _font_default = 0;
	        	  _font_color = 0;
	        	  byte [] bs = _text_table[184];
	        	  drawString( bs, 64, 30, Graphics.VCENTER | Graphics.HCENTER );

	        	  bs = _text_table[185];
	        	  drawString( bs, 64, 41, Graphics.VCENTER | Graphics.HCENTER );
	        	  
	        	    _font_default = 0;
	 	            _font_color = 0;
	
	        	  bs = _text_table[186];
	        	  drawString( bs, 10, 52, Graphics.VCENTER | Graphics.LEFT );
       	          
	 	            _font_default = 1;
	 	            _font_color = 0;
	        	  String s = new StringBuffer().append("").append(_money_bet).append(" $").toString();
	              drawString( s, 118, 52, Graphics.VCENTER | Graphics.RIGHT );
	        	  
	        	    _font_default = 0;
	 	            _font_color = 0;
	 	            
	        	  bs = _text_table[187];
	        	  drawString( bs, 10, 63, Graphics.VCENTER | Graphics.LEFT );

	        	  _font_default = 1;
	 	            _font_color = 0;
	 	            
	        	  s = new StringBuffer().append("").append(_money_total).append(" $").toString();
	              drawString( s, 118, 63, Graphics.VCENTER | Graphics.RIGHT );
	        	  
    	  	}
    	  else if( _counter > 72 || _keyPressed != 0 ) {
			  _font_default = 0; 
	    	  _font_color = 0;
	    	  _counter = 0;

			  //clean player's current money and track record
			  _money_cnt = 0;
	          _crime_cnt = 0;
	   	      _stars_cnt = 0;
	   	      
			  for (_int1 = 0; _int1 < 8; _int1++) {
				  _track_events[_int1] = 0;
			  }
			  
              if( _menuState[0] == 0 && _menuSel[0] == 1 ){
				  if( _limitMode )
				  {
					  _state = 14;
				  }
				  else
				  {
					  _menuDepth = 1;
					  _menuState[1] = 1;
					  _menuText = _menuTexts[1];
					  _menuSel[1] = 0;
					  _menu_wayBack = false;
					  _counter = -11;
					  _state = 3;
				  }	  
           	  }
   	      	else {
 				  _state = 14;
   	      	      } 
  	     		}
    	 break;
      }            
      // legal notice
      case 21: { 
      	drawSKOptions_LegalNotify();
    	_state = 22;
    	_subSelection = 0;
    	
        // Clears the keys so the press that opened the notice does not also turn the first page.
        _keyPressed = 0;
        System.gc();
      	}break;  
	    	  
      case 22: {
      if( (_keyPressed & 0x201010) != 0 ) {
		 playSound( 15, 1, _sound_volume, 2 );
		  // The legal notice has 9 pages. Page p uses text 192+2p as its title and 193+2p as its
		  // body, so the last pair is 208 and 209.
		  if( _subSelection < 8 ) _subSelection++; else _state = 23;
			  }
		  else if( (_keyPressed & 0x400000) != 0 ) {
			    playSound( 15, 1, _sound_volume, 2 );
			 _state = 23;
				}

		  Sprite spr = _menu_sprites[1];
		  Sprite font = _stack_sprites[1];

		  // main background
		  _g.setClip( 0, 0, 128, 128 );
		  drawBackground(3);

		  _font_color = 3;
		  byte []bs = _text_table[192+2*_subSelection];
		   drawString( bs, 64, 5, Graphics.HCENTER | Graphics.VCENTER );

		   _font_color = 0;
		   bs = _text_table[193+2*_subSelection];
		   drawString( bs, 64, 64, Graphics.HCENTER | Graphics.VCENTER );

	    	  }break;  // draw Legal Notify screen - end
      case 23: {
    	System.gc();  
		_state = 3;
    	_counter = -11;
      	}break;
      	
      case 24: {
        	drawSKOptions_LegalNotify();
        	_state = 25;
        	_subSelection = 0;
        	
        	_counter = 0;
        	System.gc();
        	
            _keyPressed = 0;
          	}break;

      case 25: {
       if( (_keyPressed & 0x201010) != 0 ) {
   		 playSound( 15, 1, _sound_volume, 2 );
  		  // Five pages of text 145 to 149.
  		  if( _subSelection < 4 ) _subSelection++; else _state = 26;
    		}
      else if( (_keyPressed & 0x400000) != 0 ) {
    	    playSound( 15, 1, _sound_volume, 2 );
   		 _state = 26;
    		}

  		  Sprite spr = _menu_sprites[1];
  		  Sprite font = _stack_sprites[1];

  		// main background
  	    _g.setClip( 0, 0, 128, 128 );
  	    drawBackground(3);

 	  	_font_color = 0;
 	  	byte[] bs = _text_table[145+_subSelection];
 		   drawString( bs, 64, 64, Graphics.HCENTER | Graphics.VCENTER );
    	  }break;
      case 26: {
    	  System.gc();
    	  _menuDepth = 0;
    	  _menuState[_menuDepth] = 0;
    	  _menuText = _menuTexts[_menuState[_menuDepth]];
    	  _state = 3;

          _counter = -11;
          _menu_wayBack = true; // backward transition
    	  }break;
    
      // Falls through to the sound prompt in the same frame once the texts are loaded.
      case 28: {
    	// Init loading
    	loadTexts();
    	_text_table = _text_table2[0];
    	_state = 29;
      }
      // falls through
      case 29: {  // sound on/off choice
    	  _g.setClip( 0, 0, 128, 128 );
		  _g.setColor( 0x000000 );
		  _g.fillRect( 0, 0, 128, 128 );
		
    	  _font_color = 2;
    	  byte [] bs = _text_table[213];
    	  drawString( bs, 64, 64, Graphics.HCENTER | Graphics.VCENTER );

		  _font_color = 0;
		  bs = _text_table[0];
		  drawString( bs, 2, 126, Graphics.BOTTOM | Graphics.LEFT );
		  bs = _text_table[1];
		  drawString( bs, 126, 126, Graphics.BOTTOM | Graphics.RIGHT );
		 // Back turns sound on at volume 2, and select turns it off. Both then go to the menu
		 // state.
		 if( (_keyPressed & 0x400000) != 0 ) {
	    	_sound_enable = true;
 			_sound_volume = 2;

	  	  	_counter = 0;
    	    _state = 2;
			 }			
		 else if( (_keyPressed & 0x201010) != 0 ) {
    	    _sound_enable = false;
	    	_sound_volume = 0;

		  	_counter = 0;
    		_state = 2;
			}

      }break;
      }

	// Not reached when an exception ends the frame early.
	ForceSoftkeyRelease();
	}catch(Exception ex){
		ex.printStackTrace();
	}

}

}
