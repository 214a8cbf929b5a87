import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class cGame extends Canvas implements Runnable, CommandListener
{
//sprite data
	static int _int1, _int2, _int3, _int4, _buff32[];
	static byte _buff8[];
	static short _buff16[];
	static Instance _instance;
	static Random _random;
	static Graphics _g;
	static InputStream _is;
	static int _counter=0;

//sprite vector
	static Sprite _stack_sprites[];
	static Instance _stack_instances[];
	static Instance _cam_lock;
	static int _stack_current_size;
	static Stage _stage;

	static int _money_cnt, _money_bet, _crime_cnt, _stars_cnt;

	static int _track_events[]={0,0,0,0,0,0,0,0};

	static byte _nCars;
	static byte _cars[];
	static int _nbBustedTime;
	int _nbEnemyInRace;
	static int _enemyStartIndicies;
//AI
	int _enemy_inFront=-1;
	int _enemy_inBack=-1;

	int _time_limit;

	static  int _pos_current=0;
	static int _finish_state=0;
	static int _nb_opponents=0;
	// sound player

	static byte sound_buffer[] = null;
	static Player sound_player[] = null;
	static int sound_offset[] = null;
	private static cSoundServer mSoundServer;
	static int midi_sizes[] = new int[18];

	static short _font_table[][];
	static short _font_params[][];
	static int _font_color;

	static byte _text_table[][], _text_table2[][][];

	/**
	 * Draws a top-down radar of instances whose _z lies strictly between inst._z+z_min and
	 * inst._z+z_max; the nearest edge maps to y=128 and the farthest to y=0. z_max must differ
	 * from z_min or the scaling divides by zero.
	 */
	void drawTraffic(Instance inst, int z_min, int z_max)
	{
		_g.setClip(0,0,128,128);
		_g.setColor(0);
		_g.fillRect(0,0,64,128);
		for (int i=0;i<_stack_current_size;i++)
		{
			if (!_stack_instances[i]._removeMe && _stack_instances[i]._z>inst._z+z_min && _stack_instances[i]._z<inst._z+z_max )
			{
				// Negative speed wins over every other test, so an oncoming type 4 instance is
				// still drawn red.
				if (_stack_instances[i]._speed<0)
				{
					_g.setColor(0xFFFF0000);
				} else if (_stack_instances[i]._type==4)
				{
					_g.setColor(0xFFFFFF00);
				} else if (_stack_instances[i]==_cam_lock)
				{
					_g.setColor(0xFFFF7F7F);
				} else
				{
					_g.setColor(0xFF00FF00);
				}
				if (_stack_instances[i]._type==4)
				{
					// Horizontal mapping is (300-x)*128/1200, so x=300 lands at 0 and x=-300 at
					// 64, inside the 64-pixel strip cleared above; the 4 and 2 offsets centre the
					// 8 and 4 pixel boxes.
					_g.fillRect((600-_stack_instances[i]._x-300)*128/1200-4, 128-(_stack_instances[i]._z-inst._z-z_min)*128/(z_max-z_min)-4 ,8,8);
				} else if (_stack_instances[i]==_cam_lock)
				{
					_g.fillRect((600-_stack_instances[i]._x-300)*128/1200-4, 128-(_stack_instances[i]._z-inst._z-z_min)*128/(z_max-z_min)-4 ,8,8);
				} else
				{
					_g.fillRect((600-_stack_instances[i]._x-300)*128/1200-2, 128-(_stack_instances[i]._z-inst._z-z_min)*128/(z_max-z_min)-2 ,4,4);
				}

			}
		}
	}

	int init_state=0;
	int init_subState=0;
	/**
	 * Called repeatedly, one step per call; returns true once sounds are loaded.
	 */
	boolean init(int _param)
	{
	
		switch (init_state)
		{
			case 0://init
			{
				_g.setClip(0,0,128,128);
				_g.setColor(0);
				_g.fillRect(0,0,128,128);
				changeLabels("","");
				_random=new Random();
				loadSprites(0);
				Sprite.setGraphics(_g);
				_stack_sprites[0].draw(0,9,50,0,0);
				init_state++;
				return false;
			}

			case 1://load sprite
			{
				// Sprite 0 was already read in step 0. The sprites come from one sequential
				// stream, so they must be read in order 0 to 39, and loading 39 closes it.
				for (int i=0;i<40;i++)
				{
					if (i!=0)
					{
						loadSprites(i);
					}
				}
				loadArrays();
				_stack_skylines=new Sprite[8];
				packInit("/SKYLINE.pak",0);

				for (int i=0;i<8;i++)
				{
					System.out.println("SKYLINE "+i);
					_stack_skylines[i]=new Sprite();
					_stack_skylines[i].load(_is);
					_stack_skylines[i].enablePrecalcImage();
					_stack_skylines[_trackID].initSize(0);
				}
				try{_is.close(); _is=null; }catch(Exception e){}
				init_state++;
				init_subState=0;
				System.gc();
				return false;
			}

			case 2:
				{
					loadFonts();
					init_state++;
					return false;
				}
			case 3: loadSounds();
				return true;
		}

		return true;
	}

	/**
	 * Param 0 clears the previous data and switches to text table 1. Later calls step the stage
	 * loader and return true only when it finishes.
	 */
	boolean load(int param)
	{
		_buff32=new int[5];
		loadstage_ext_counter ++;
		DrawLoadingBackground();
		DrawProgressBar(loadstage_ext_counter,18);

		if (param==0)
		{
			DrawLoadingBackground();
			unload();

			_text_table=_text_table2[1];
			createStaticStringImages();
			return false;
		} else if (loadCurrentStage(_trackID,_int1++))
		{
			// In mode 1 the stage's base time becomes the limit. Otherwise the stored limit
			// overrides the stage's value.
			if (_menuState[1]==1)
			{
				_time_limit=Stage._time_attack;
			} else
			{
				Stage._time_attack=_time_limit;
			}
			_finish_state=0;
			_money_cnt=0;
			_nbBustedTime=0;

			if (_raceMode!=1)
			{
				_crime_cnt=0;
				_stars_cnt=0;
			} else
			{
				// Bet modes 0 to 2 preset crime, stars and stake. Any other value leaves them as
				// they were.
				if (_betMode==0)
				{
					_crime_cnt=400;
					_stars_cnt=2;
					_money_bet=5000;
				}else if (_betMode==1)
				{
					_crime_cnt=600;
					_stars_cnt=3;
					_money_bet=10000;
				}else if (_betMode==2)
				{
					_crime_cnt=1000;
					_stars_cnt=5;
					_money_bet=25000;
				}
			}
			for (int i=0;i<8;i++)
			{
				_track_events[i]=0;
			}
			System.out.println("Time attack base time : "+Stage._time_attack);
			return true;
		}

		return false;
	}

	static byte _arrays8[][]=new byte[2][];
	static short _arrays16[][]=new short[2][];
	static int _arrays32[][]=new int[2][];
	static int SquareRootPrecalc[]=new int[256];
	int _currentTextIndex;

	void loadArrays()
	{
		packInit("/VARIOUS.pak",0);

		int i=0,j;
		try
		{
			for (;i<2;i++)
			{
				// Counts are little-endian 16-bit. read() returns -1 at end of stream, and -1&0xFF
				// gives 255, so a short file fills entries with 255 instead of failing.
				j=(_is.read()&0xFF)|((_is.read()&0xFF)<<8);
				_arrays8[i]=new byte[j];
				for (int k=0;k<j;k++)
				{
					_arrays8[i][k]=(byte)(_is.read()&0xFF);
				}
			}
			// _arrays8[0] must hold at least 256 entries. Otherwise the exception skips the later
			// arrays and the close.
			for (i=0;i<256;i++)
			{
				SquareRootPrecalc[i]=_arrays8[0][i]&0xFF;
			}
			for (i=0;i<2;i++)
			{
				j=(_is.read()&0xFF)|((_is.read()&0xFF)<<8);
				_arrays16[i]=new short[j];
				for (int k=0;k<j;k++)
				{
					_arrays16[i][k]=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));
				}
			}
			for (i=0;i<2;i++)
			{
				j=(_is.read()&0xFF)|((_is.read()&0xFF)<<8);
				_arrays32[i]=new int[j];
				for (int k=0;k<j;k++)
				{
					_arrays32[i][k]=(_is.read()&0xFF)|((_is.read()&0xFF)<<8)|((_is.read()&0xFF)<<16)|((_is.read()&0xFF)<<24);
				}
			}
			try{_is.close(); _is=null; }catch(Exception e){}
		}catch(Exception e)
		{
			System.out.println("Error while loading arrays: "+e);
		}
		System.gc();
	}

// stage loading
	boolean loadCurrentStage(int track,int state)
	{
		System.out.println("load stage state = "+loadstage_state);
		loadstage_ext_counter ++;
		DrawLoadingBackground();
		DrawProgressBar(loadstage_ext_counter,18);

		// One step per call, so the caller can redraw the progress bar (out of 18) between steps.
		// Steps 3 and 4 repeat once per opponent or traffic item until their counters reach the
		// totals.
		switch(loadstage_state)
		{
		case 0:
			make_precalc_palette_null=true;
			loadstage_counter=0;
			loadstage_state++;
			break;
		case 1://stage without traffic cars
			_stage=new Stage(track);
			_buff32=new int[10];
			_stage.init(Stage._road);
			_buff32[1]=14;
			_cam_lock=new Instance(_stack_sprites[_cars[_carID*65+1]],1,_buff32,true);
			_cam_lock._palette=_carColor;
			Instance._shadow_instance =new Instance(_stack_sprites[37],7,null,false);

			Instance._shadow_instance._sprite.initScale(6,0,255,Stage._traffic_gradient);

			loadstage_state++;
			break;
		case 2://opponents
			_int2=Stage._speed[1];
			// Every speed entry from 0 to 4 drops by 22, except entry 1, which is saved and
			// written back unchanged.
			for (int i=0;i<5;i++){Stage._speed[i]+=-22;}
			Stage._speed[1]=(byte)_int2;
			_buff32=new int[10];

			System.out.println("race mode " + _raceMode);
			// Each opponent record is 7 bytes, so mode 0 races every record in Stage._opponents;
			// mode 1 races just one.
			if (_raceMode==0){_int1=Stage._opponents.length/7;}
			if (_raceMode==1){_int1=1;}

			_nbEnemyInRace=_int1;
			opponents_count=_int1;
			traffic_count=Stage._traffic_nbLane;
			load_list=new int[1];

			System.out.println("opponents="+opponents_count);
			System.out.println("traffic="+traffic_count);

			loadstage_counter=0;
			loadstage_state++;

			break;
		case 3://loading opponents...
			if (_buff32.length!=6)
			{
				_buff32=null;
				System.gc();
				_buff32=new int[6];
			}

			System.out.println("load opponent "+loadstage_counter);
				System.out.println("_nb_opponents = "+_nb_opponents);
				System.out.println("_buff32.length = "+_buff32.length);
					_nb_opponents++;
					_int2=loadstage_counter;
					_buff32[0]=_int2;
					// Record bytes 0 and 1 form a little-endian 16-bit value, byte 3 goes to slot
					// 4, and byte 6 is the palette.
					_buff32[3]=(Stage._opponents[_int2*7+0]&0xFF)|((Stage._opponents[_int2*7+0+1]&0xFF)<<8);
					_buff32[4]=Stage._opponents[_int2*7+3];
					_buff32[5]=_carID;
					System.out.println("a ok");
				_instance=new Instance(_stack_sprites[_cars[_buff32[5]*65+1]],4,_buff32,true);
					System.out.println("a ok 2");
				// Sprites are shared between instances, so scaling runs only for a sprite that has
				// not been scaled yet.
				if (_instance._sprite._scaled==null)
				{
					if (_carID!=_buff32[5])
					{
						_instance._palette=Stage._opponents[_int2*7+6];
						_instance._sprite.setPalette(_instance._palette);
					}
					_instance._sprite.initScale(6,0,255,Stage._traffic_gradient);
				}

			loadstage_counter++;
			if (loadstage_counter>=opponents_count)
			{
				_pos_current=_nbEnemyInRace;
				_enemy_inFront=_enemyStartIndicies+_nbEnemyInRace-2;
				_enemy_inBack=_enemyStartIndicies+_nbEnemyInRace;
				System.out.println("_enemy_inFront "+_enemy_inFront + " _enemy_inBack"+_enemy_inBack);
				loadstage_counter=0;
				loadstage_state++;
			}
			break;
		case 4://traffic
			System.out.println("Loading traffic item no. "+loadstage_counter);
			_int4=loadstage_counter;
			if (_stack_sprites[Stage._traffic[_int4][2]]==null)
			{
				System.out.println("---------------------> ERROR !!! traffic sprite is null !!! "+_int4);
			}else{
				System.out.println("Traffic sprite id = "+Stage._traffic[_int4][2]);
				// Sprite id 0 in a traffic slot is treated as a load error and that item is not
				// scaled.
				if (Stage._traffic[_int4][2]==0)
				{
					System.out.println("[!] Bug occured in Stage_load: wrong traffic sprite id loaded");
					System.out.println("Traffic ids are:");
					for (int i=0;i<traffic_count;i++)
					{
						System.out.println("Traffic["+i+"]="+Stage._traffic[i][2]);
					}
					System.out.println("...that was all");
				}
				else if (_stack_sprites[Stage._traffic[_int4][2]]._scaled==null)
				{
					System.out.println("Traffic sprite "+Stage._traffic[_int4][2]+" is being scaled");
				try {
					_stack_sprites[Stage._traffic[_int4][2]].initScale(6,0,255,Stage._traffic_gradient);}
				catch (Exception e)
				{
					System.out.println("Traffic scaling exception: "+e+" for sprite "+Stage._traffic[_int4][2]);
					System.out.println("Traffic ids are:");
					for (int i=0;i<traffic_count;i++)
					{
						System.out.println("Traffic["+i+"]="+Stage._traffic[i][2]);
					}
					System.out.println("...that was all");
				}
				if (_cars[_carID*65+1]!=Stage._traffic[_int4][2])
				{
					// Sprites 20 and 21 always get palette 0. The player's car sprite keeps its
					// palette in every case.
					if (Stage._traffic[_int4][2]!=20 && Stage._traffic[_int4][2]!=21 )
						_stack_sprites[Stage._traffic[_int4][2]].setPalette(Stage._traffic[_int4][7]);
						else
						_stack_sprites[Stage._traffic[_int4][2]].setPalette(0);
				}
				}
			}

			loadstage_counter++;
			if (loadstage_counter>=traffic_count)
			{
				loadstage_counter=0;
				loadstage_state++;
			}
			break;
		case 5:
			_stack_sprites[32].initScale(6,0,255,Stage._traffic_gradient);
			_stack_sprites[38].initScale(6,0,255,Stage._traffic_gradient);
			_stack_sprites[39].initScale(6,0,255,Stage._traffic_gradient);
			load_list=null;
			System.gc();
			make_precalc_palette_null=false;
			// Resetting to 0 lets the next stage load start again from step 0.
			loadstage_state=0;
			return true;
		}
		return false;
	}

	static int _raceMode=0;
	static int _betMode=0;
	static int _trackID=0;
	
	static int _carID=0;
	static int _carColor=0;
	static int _carIDSave,_carColorSave;

	Sprite _menu_sprites[];
	boolean _menu_wayBack;
	Instance _menu_sprite;

	/**
	 * Param 0 clears the screen and opens the pack; params 0 to 11 each read one menu sprite, and
	 * 12 reads the car table, closes the stream and returns true.
	 */
	boolean loadMenu(int param)
	{
		if (param==0)
		{
			unload();
			changeLabels("","");
			_g.setColor(0);
			_g.fillRect(0,0,128,128);
			_text_table=_text_table2[0];
			_font_color=0;
			drawString(_text_table[31],124,122,Graphics.BOTTOM|Graphics.RIGHT);
			_g.setColor(0x3131);
			_g.fillRect(0,126,128,1);
			load_stack_skyline();
			if (_menu_sprites==null){_menu_sprites=new Sprite[13];}
			packInit(
			"/MENU.pak"
			,0);
		}
		if (param==12)
		{
			try
			{
				// The car count is read as a signed byte, so it must stay below 128. Each car
				// takes 65 bytes, and byte 1 is its sprite index.
				_nCars=(byte)_is.read();
				System.out.println("load "+_nCars+" cars");
				_cars=new byte[_nCars*65];
				_is.read(_cars);
			} catch (Exception e) {System.out.println("Error loading cars... "+e);}
		}else
		{
			System.out.println("load menu sprite "+param);
			_menu_sprites[param]=new Sprite();
			_menu_sprites[param].load(_is);
			_menu_sprites[param].enablePrecalcImage();
		}
		if (param==12)
		{
			try{_is.close(); _is=null; }catch(Exception e){}
			System.gc();
			return true;
		}
		_g.setColor(0xFFFF);
		// Bar width grows as (param+2)/12 of the screen, so param 10 already gives the full 128
		// pixels.
		_g.fillRect(0,126,128*(param+2)/12,1);
		return false;
	}

	int _menuSel[]={0,0,0,0,0};
	int _menuState[]={-1,0,0,0,0};
	int _menuDepth=0;
	int _menuText[];
	int _menuTexts[][]={
	{14,15,16,18,17}
	,{19,20}
	,{}
	,{}
	,{181,182,183}
	,{23,188,191}
	,{30,30,30,30,30}
	};

	/**
	 * Forward entries slide in by 20 pixels per step; e.g. offs=7 with _counter=0 gives 40, and
	 * from _counter=2 it gives 0.
	 */
	int calcXpos(int offs)
	{
		if (_menu_wayBack)
		{
			offs=-offs-_counter;
			if(offs<0){offs=0;}
			return -offs*20;
		} else
		{
			offs=offs-5-_counter;
			if(offs<0){offs=0;}
			return offs*20;
		}
	}

// sound player

	static void loadSounds()
	{
		try{
			System.gc();
			sound_player=new Player[20];
			sound_offset=new int[21];
			int SoundID,SoundOffset=0;
			sound_offset[0]=0;
			packInit("/SOUNDS.pak",0);
			for(SoundID=0;SoundID<18;SoundID++)
			{
				// sound_offset[n+1] is the running sum of pack sizes, so sound n occupies
				// sound_buffer from sound_offset[n] for midi_sizes[n] bytes.
				SoundOffset+=_pack_sizes[SoundID];
				midi_sizes[SoundID]=_pack_sizes[SoundID];
				sound_offset[SoundID+1]=SoundOffset;
			}
			sound_buffer = new byte[SoundOffset];
			_is.read(sound_buffer,0,SoundOffset);
			for (int nb_sound=0; nb_sound<18; nb_sound++)
			{
				// Only sounds 0, 4, 5 and 6 get MIDI players; the rest stay as raw bytes in the
				// buffer.
				if (  (nb_sound==0)
				 || (nb_sound==4)
				 || (nb_sound==5)
				 || (nb_sound==6) )
				{
					if (nb_sound>=18) return;
					if (nb_sound<0) return;
					ByteArrayInputStream bais = new ByteArrayInputStream(sound_buffer, sound_offset[nb_sound], midi_sizes[nb_sound]);
		    		bais.reset();
		    		if (sound_player[nb_sound]==null) sound_player[nb_sound]=Manager.createPlayer(bais, "audio/midi");
		    		sound_player[nb_sound].addPlayerListener(cMIDlet._theMIDlet);
		    	}
    		}
		}catch(Exception e){}
    	
		// The sound server starts even if reading or player creation failed above.
		mSoundServer.startServer();
	}

	boolean loadSprites(int param)
	{
		if (param==0)
		{
			if (_stack_sprites==null){_stack_sprites=new Sprite[40];}
			packInit("/SPRITE.pak",0);
		}
		System.out.println("load sprite "+param);
		_stack_sprites[param]=new Sprite();
		_stack_sprites[param].load(_is);
		if (make_precalc_palette_null==true) _stack_sprites[param]._precalc_images_pal=null;
		_stack_sprites[param].enablePrecalcImage();
		if (param==39)
		{
			try{_is.close(); _is=null; }catch(Exception e){}
			System.gc();
			return true;
		}
		return false;
	}

	void loadFonts()
	{
		int i=0,j;

		_font_table=new short[2][];
		_font_params=new short[2][3];

		packInit("/VARIOUS.pak",3);

		try{
			for (;i<2;i++)
			{
				short nb_symbols=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));
				// The table is sized to the largest character code plus one and maps codes to
				// glyph indices; codes not listed map to glyph 0.
				_font_table[i]=new short[((_is.read()&0xFF)|((_is.read()&0xFF)<<8))+1];
				for (j=0;j<3;j++){_font_params[i][j]=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));}
				for (j=0;j<nb_symbols;j++) {_font_table[i][(_is.read()&0xFF)|((_is.read()&0xFF)<<8)]=(short)j;}
			}
		} catch(Exception e){System.out.println("Error loadFonts: "+e);}
		try{_is.close(); _is=null; }catch(Exception e){}
		System.gc();
	}


	void loadTexts()
	{
		packInit("/TEXT_EN.pak",0);
		// Three tables, each stored as a count, then 16-bit lengths, then the text bytes.
		_text_table2=new byte[3][][];
		int i,j;
		for (i=0;i<3;i++)
		{
			try
			{
				_int1=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));
				_text_table2[i]=new byte[_int1][];
				_buff16=new short[_int1];
				for (j=0;j<_int1;j++){_buff16[j]=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));}
				for (j=0;j<_int1;j++)
				{
					_buff8=new byte[_buff16[j]];
					_is.read(_buff8);
					_text_table2[i][j]=_buff8;
				}
			} catch(Exception e){System.out.println("Error loadFonts: "+e);}
		}
		try{_is.close(); _is=null; }catch(Exception e){}
		System.gc();
	}
	static String _pack_filename;
	static int _pack_data_size;
	static int _pack_offset[];
	static int _pack_start;
	static int _pack_sizes[];
	static int opponents_count;
	static int traffic_count;
	static int loadstage_state;
	static int loadstage_counter, loadstage_ext_counter;
	static int[] load_list;
	static boolean make_precalc_palette_null;
	static Sprite _stack_skylines[];


}
