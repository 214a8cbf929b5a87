/*
 * Loads one stage's track data from STAGE.pak and renders it as a pseudo-3D road on a
 * 128-pixel-wide screen. load fills the static height, curve, tunnel, traffic, item and warning
 * tables. init pre-scales the road sprite into stripe images, move advances the camera cursors
 * along the tables each frame, and draw projects row pairs and instances back to front. Track
 * tables hold cumulative z values and wrap once past their end by adding the last z to the wrapped
 * entry. Most state is static and shared, and the _int1.._int5 scratch fields carry values from
 * draw into drawTunnel; load must run before init, which reads the _ground_color and _id it sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//*****************************************************************************************************
//	STAGE
//*****************************************************************************************************        
final class Stage
//*****************************************************************************************************
{
	/**
	 * Scratch values shared by every method: draw leaves the current row in _int1, the shake
	 * offsets in _int3/_int4 and the tunnel cursor in _int5 for drawTunnel to read, so any other
	 * call between those steps overwrites them.
	 */
	static int 			_int1, _int2, _int3, _int4, _int5;
	static byte 		_buff8[]; 
	static short 		_buff16[];
	static int 			_buff32[];

	static Instance 	_instance;

	static int 			_id;

	// RENDER
	static int 			_render_scale[];
	/**
	 * Filled by compute at even indexes only (one entry per row pair): the stripe scale index, or
	 * -1 when the row is beyond the stripe table, the stripe's left x, and the track z the row's
	 * view ray hit.
	 */
	static int 			_render_x[], _render_z[];

	// CAM
	static int 			_x, _z, _cam_angle_x;
	/**
	 * _height_z holds cumulative track distances and _height_y the ground height at each;
	 * _height_start is the segment under the camera, advanced by move, and _height_max the row
	 * where compute reached its far limit.
	 */
	static int 			_height_y[], _height_z[], _height_start, _height_max;
	/**
	 * Curve tables use the same cumulative z layout; _curve_value is a signed bend per segment.
	 */
	static int 			_curve_value[], _curve_z[], _curve_start;
	static byte 		_opponents[];
	/**
	 * Five ints per item in _items; _items_z holds each item's z shifted left by 11.
	 */
	static int 			_items_start, _items[], _items_z[];
	static boolean 		_items_generated[];
	static Sprite 		_skyline;
	static int 			_cam_x, _cam_y, _cam_z, _sky_offset;
	static int 			_offroad;
	static int 			_time_attack;
	/**
	 * Length of the view ray used by compute; its far limit is 8 times this and move's tunnel
	 * lookahead is 16 times this.
	 */
	static int 			_cam_depth = 500;
	static int 			_cam_dist = 264;
	static int 			_cam_height = 58;

	static int 			_coll_x, _coll_y;
	static int 			_nLanePattern; 
	/**
	 * Lane patterns are 8 bytes each; _laneDef holds one row of _traffic_nbLane pattern indexes
	 * per lane usage, and _lanePosZ holds the z of each row.
	 */
	static byte 		_lanePatterns[];
	static byte 		_lanePosX[];
	static int 			_lanePosZ[];
	static byte 		_laneDef[]; 

	static int 			_lanesCurPos;

	int 				_warning_pos[];
	byte 				_warning_type[];
	int 				_warning_curPos;

	static byte 		_horizon;
	static int 			_sky_color, _ground_color, _traffic_gradient;
	static byte 		_road;

	static byte 		_traffic_nbLane;
	/**
	 * One 8-byte pattern copy per lane, with byte 0 replaced by the lane's x; _traffic_speed holds
	 * 3 ints per lane.
	 */
	static byte 		_traffic[][];
	static int 			_traffic_speed[];

	static byte 		_speed[] 		= new byte[5]; 
	static int 			_error[] 	= new int[7];

	static int 			_tunnel_color_start;
	static int 			_tunnel_color1, _tunnel_color2, _tunnel_start;
	static boolean 		_inside_tunnel;
	/**
	 * Six ints per tunnel section: extents at 0..3, color at 4 and start z at 5.
	 */
	static int 			_tunnels[];

	// SEGMENT INTERSECTION
	int 				_x2_x1, _y2_y1, _x1_x3, _y1_y3, _x4_x3, _y4_y3;
	int 				_long1, _long2, _long3;

	// Intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4); the hit point goes to _coll_x/_coll_y
	boolean 			collSegment(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// Both parameters are solved in 8-bit fixed point, where 256 is the segment's far end, so
		// a hit exactly at the end point is rejected as well as one before the start.
		_x2_x1 				= x2 - x1; 
		_y2_y1 				= y2 - y1;
		_x1_x3 				= x1 - x3; 
		_y1_y3 				= y1 - y3;
		_x4_x3 				= x4 - x3; 
		_y4_y3 				= y4 - y3;
		// Cross product of the two directions; zero means parallel or degenerate segments, which
		// report no hit.
		_long1 				= _y4_y3*_x2_x1 - _x4_x3*_y2_y1;

		if(_long1==0) return false;

		// Position along the second segment times 256; the shift applies to the whole difference
		// because << binds looser than -.
		_long2 				= (_x2_x1*_y1_y3 - _y2_y1*_x1_x3<<8)/_long1;
		if(_long2<0||_long2>=256) return false;

		// Position along the first segment, reused to place the hit. Example: (0,0)-(0,100)
		// against (-10,50)-(10,50) gives 128 in both checks and a hit at (0,50).
		_long2 				= (_x4_x3*_y1_y3 - _y4_y3*_x1_x3<<8)/_long1;
		if(_long2<0||_long2>=256) return false;

		_coll_x 			= x1+(_long2*_x2_x1>>8);
		_coll_y 			= y1+(_long2*_y2_y1>>8);		
		return true;
	} 

	// COMPUTE CAM/SCENE	
	int 				_curve_angle, _curve_result, _curve_offset;
	/**
	 * Casts one view ray per row pair through the height profile, then accumulates the curve shift
	 * up to each hit, and stores scale, x and z for draw. It returns early at the far limit,
	 * leaving _height_max as the number of rows filled.
	 */
	void compute()
	{
		// _cam_y is 8.8 fixed point; the rays work in whole units.
		int y  				= _cam_y>>8;
		int height_start 	= _height_start;
		int curve_start 	= _curve_start;
		// The first ray is offset 43 table steps from the view angle, and each row pair turns it 2
		// more steps.
		int angle 			= 1024+_cam_angle_x -43;
		_curve_angle 		= _curve_result = 0;
		_curve_offset 		= _z>>8;

		// Treated as a periodic table of 1024 steps: every index is masked with 1023, and index
		// minus 256 gives the value a quarter turn away.
		_buff16 		= cGame._arrays16[0]; 
		for(int i=0; i<128; i+=2)
		{
			// Past the end, an index reads from the start again with its z shifted by the last z.
			// For example, with 100 entries, index 101 reads entry 1 at
			// _height_z[99]+_height_z[1]. Only one lap is covered this way.
			if(height_start+1>=_height_z.length)
			{
				if(height_start>=_height_z.length)
				{
					_int1 	= _height_y[height_start-_height_y.length];
					_int2 	= _height_z[_height_z.length-1]+_height_z[height_start-_height_z.length];
				} else
				{
					_int1 	= _height_y[height_start];
					_int2 	= _height_z[height_start];
				}

				_int3 	= _height_y[height_start+1-_height_y.length];
				_int4 	= _height_z[_height_z.length-1]+_height_z[height_start+1-_height_z.length];
			} else
			{
				_int1 	= _height_y[height_start];
				_int2 	= _height_z[height_start];

				_int3 	= _height_y[height_start+1];
				_int4 	= _height_z[height_start+1];
			}

			// Moves to the next height segment until the ray from the camera to its far end
			// crosses one; _coll_y then holds the track z of the hit.
			while(!collSegment(y, _cam_z, y+(_cam_depth*_buff16[(angle-256)&1023]/4095), _cam_z+(_cam_depth*_buff16[angle&1023]/4095), _int1, _int2, _int3, _int4))
			{
				// The ray found no ground within 8×_cam_depth (4000 at the default 500) past the
				// camera's segment, so the remaining rows are left unfilled.
				if(_int2 - _height_z[_height_start]  > ((_cam_depth<<3))) {_height_max = i; return;}
				height_start++;			

				if(height_start+1>=_height_z.length)
				{
					if(height_start>=_height_z.length)
					{
						_int1 	= _height_y[height_start-_height_y.length];
						_int2 	= _height_z[_height_z.length-1]+_height_z[height_start-_height_z.length];
					} else
					{
						_int1 	= _height_y[height_start];
						_int2 	= _height_z[height_start];
					}

					_int3 	= _height_y[height_start+1-_height_y.length];
					_int4 	= _height_z[_height_z.length-1]+_height_z[height_start+1-_height_z.length];
				} else
				{
					_int1 	= _height_y[height_start];
					_int2 	= _height_z[height_start];

					_int3 	= _height_y[height_start+1];
					_int4 	= _height_z[height_start+1];
				}
			}

			// Rescales the hit distance by the table entries at angle and at 43+angle, both taken
			// against 32767; the result divides both the stripe scale and the lateral offset
			// below.
			_long1 	= (_coll_y-_cam_z)*32767/_buff16[Math.abs(43+angle)&1023];
			_long1 	= _long1*_buff16[angle&1023]/32767;

			// Nearer rows give larger indexes, e.g. 48·264/528 = 24.
			_int1 	= 48*_cam_dist/_long1;

			if(curve_start+1>=_curve_z.length)
			{
				if(curve_start>=_curve_z.length)
					_int2 	= _curve_value[curve_start-_curve_value.length];
				else
					_int2 	= _curve_value[curve_start];

				_int3 	= _curve_z[_curve_z.length-1]+_curve_z[curve_start+1-_curve_z.length];
			} else
			{
				_int2 	= _curve_value[curve_start];
				_int3 	= _curve_z[curve_start+1];
			}

			// Each whole curve segment up to the hit adds its bend (value times covered length),
			// turned into a shift of 50·sqrt((32767−a)²+b²)/4095 from the table at bend>>9, signed
			// like the bend. _curve_offset records how far this has got, so later rows add only
			// the extra length.
			while(_coll_y > _int3)
			{
				_curve_angle 	= _int2*(_int3-_curve_offset);
				_curve_offset 	= _int3;
				_int2 			= 32767-_buff16[(_curve_angle>>9)&1023];
				_int3 			= _buff16[((_curve_angle>>9)-256)&1023];
				_curve_result 	+= (50*(_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*cGame.sqrt(_int2*_int2+_int3*_int3))/4095;			

				curve_start++;
				if(curve_start+1>=_curve_z.length)
				{
					if(curve_start>=_curve_z.length)
					{
						_int2 	= _curve_value[curve_start-_curve_value.length];
					} else
					{
						_int2 	= _curve_value[curve_start];
					}

					_int3 	= _curve_z[_curve_z.length-1]+_curve_z[curve_start+1-_curve_z.length];
				} else
				{
					_int2 	= _curve_value[curve_start];
					_int3 	= _curve_z[curve_start+1];
				}
			}

			// Adds the partial segment from the last boundary up to the hit itself.
			_curve_angle = _int2*(_coll_y-_curve_offset);
			_curve_offset = _coll_y;

			_int2 		= 32767-_buff16[_curve_angle>>9&1023];
			_int3 		= _buff16[(_curve_angle>>9)-256&1023];
			_curve_result += (50*(_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*cGame.sqrt(_int2*_int2+_int3*_int3))/4095;

			// Rows whose scale is past the table get -1, which ends draw's row loop.
			if(_int1 < _stripe0.length)
			{
				// skipped stripe scales are null, fall back to the next smaller one
				while(_stripe0[_int1]==null && _int1>0) _int1--;

				_render_scale[i]	= _int1;
				// Centres the stripe on the 128-pixel screen, e.g. width 64 gives 32, then shifts
				// by the camera's x and the accumulated curve divided by 16.
				_render_x[i] 		= ((128 - _stripe0[_int1].getWidth())>>1)+(_x*_cam_dist/_long1)+(_curve_result>>4);
				_render_z[i] 		= _coll_y;
			} else
			{
				_render_scale[i] 	= -1;
			}

			angle+=2;
		}
	}

	/**
	 * Places each instance on the track the way compute places rows. The height and curve cursors
	 * only move forward and _curve_result carries over, so instances must come in ascending z,
	 * each building its lateral offset on the previous one's.
	 */
	void computeInstances(Instance instances[], int size)
	{
		Instance ins;
		int height_start = _height_start, curve_start = _curve_start;
		// −1024 is one whole turn of the table, so lookups use _cam_angle_x itself.
		int angle = -1024+_cam_angle_x;
		_curve_result = 0;
		_curve_offset = _z>>8;

		_buff16 = cGame._arrays16[0]; 
		for(int i=0; i<size; i++)
		{
			ins = instances[i];

			_coll_y = ins._z>>8;

			if(height_start+1>=_height_z.length)
			{
				_int4 	= _height_z[_height_z.length-1]+_height_z[height_start+1-_height_z.length];
			} else
			{
				_int4 	= _height_z[height_start+1];
			}

			// Advances to the height segment containing the instance's z.
			while(_coll_y > _int4)
			{
				height_start++;

				if(height_start+1>=_height_z.length)
				{
					_int4 	= _height_z[_height_z.length-1]+_height_z[height_start+1-_height_z.length];
				} else
				{
					_int4 	= _height_z[height_start+1];
				}
			}

			// 8.8 height: the ground at the instance's z, minus 40, plus its own offset.
			_int1 = (getValue(_height_z, _height_y, height_start, _coll_y)<<8)-(40<<8)+(ins._offset_y<<8);

			ins._y 	= _int1;

			_long1 	= (_coll_y-_cam_z)*32767/_buff16[Math.abs(43+angle)&1023];
			_long1 	= _long1*_buff16[angle&1023]/32767;

			// Keeps an instance at zero projected distance from dividing by zero.
			if(_long1==0) _long1 = 1;

			_int1 	= 48*_cam_dist/_long1;

			if(curve_start+1>=_curve_z.length)
			{
				if(curve_start>=_curve_z.length)
					_int2 	= _curve_value[curve_start-_curve_value.length];
				else
					_int2 	= _curve_value[curve_start];

				_int3 	= _curve_z[_curve_z.length-1]+_curve_z[curve_start+1-_curve_z.length];
			} else
			{
				_int2 	= _curve_value[curve_start];
				_int3 	= _curve_z[curve_start+1];
			}

			while(_coll_y > _int3)
			{
				_curve_angle 	= _int2*(_int3-_curve_offset);
				_curve_offset 	= _int3;

				// split large curve angles into steps of 1<<17
				while(Math.abs(_curve_angle>>7) > 1024)
				{
					// The signed 131072 (131072>>9 is 256 steps, a quarter of the table) is
					// applied first and the rest kept in _int4. For example, 300000 is taken as
					// two steps of 131072, leaving 37856 for after the loop.
					_int4 			= _curve_angle - (_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*131072;
					_curve_angle 	= (_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*131072;

					_int2 			= 32767-_buff16[(_curve_angle>>9)&1023];
					_int3 			= _buff16[((_curve_angle>>9)-256)&1023];
					_curve_result 	+= (50*(_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*cGame.sqrt(_int2*_int2+_int3*_int3))/4095;			

					_curve_angle = _int4;
				}

				_int2 			= 32767-_buff16[(_curve_angle>>9)&1023];
				_int3 			= _buff16[((_curve_angle>>9)-256)&1023];
				_curve_result 	+= (50*(_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*cGame.sqrt(_int2*_int2+_int3*_int3))/4095;			

				curve_start++;
				if(curve_start+1>=_curve_z.length)
				{
					if(curve_start>=_curve_z.length)
					{
						_int2 	= _curve_value[curve_start-_curve_value.length];
					} else
					{
						_int2 	= _curve_value[curve_start];
					}

					_int3 	= _curve_z[_curve_z.length-1]+_curve_z[curve_start+1-_curve_z.length];
				} else
				{
					_int2 	= _curve_value[curve_start];
					_int3 	= _curve_z[curve_start+1];
				}
			}

			// flag 0x10000 is cleared only on straight segments while the race is running
			if(_int2==0 && cGame._pos_final==-1)
			{ins._flags &= ~0x10000;}else {ins._flags |= 0x10000;}

			_curve_angle = _int2*(_coll_y-_curve_offset);
			_curve_offset = _coll_y;

			while(Math.abs(_curve_angle>>7) > 1024)
			{
				_int4 			= _curve_angle - (_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*131072;
				_curve_angle 	= (_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*131072;

				_int2 			= 32767-_buff16[(_curve_angle>>9)&1023];
				_int3 			= _buff16[((_curve_angle>>9)-256)&1023];
				_curve_result 	+= (50*(_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*cGame.sqrt(_int2*_int2+_int3*_int3))/4095;			

				_curve_angle = _int4;
			}

			_int2 			= 32767-_buff16[(_curve_angle>>9)&1023];
			_int3 			= _buff16[((_curve_angle>>9)-256)&1023];
			_curve_result 	+= (50*(_curve_angle>0 ? 1 : _curve_angle<0 ? -1 : 0)*cGame.sqrt(_int2*_int2+_int3*_int3))/4095;			

			// Screen offset is the curve shift /16 minus the instance's x relative to the camera
			// target, scaled by distance; its angle follows the curve shift /4.
			ins._render_x = (_curve_result>>4)-((ins._x-cGame._cam_lock._x)*_cam_dist/_long1);
			ins._angle_x = (_curve_result>>2);
		}
	}

	// DRAW ROAD/SCENE

	Image _stripes[][];
	Image _stripe0[];
	Image _stripe1[];
	Image _stripe[];
	int _old_nAnim;

	/**
	 * Per frame it runs compute and computeInstances, then draws the skyline. It then draws rows
	 * far to near with tunnels and farther instances drawn first, then the ground below, then the
	 * nearer instances, and finally a second pass over type 4 instances.
	 */
	void draw(Graphics g, Instance[] instances, int size)
	{
		compute();  
		computeInstances(instances, size);

		// After computeInstances _curve_offset holds the last instance's z, or _z>>8 when size is
		// 0, so the skyline height follows the ground there.
		_int1 				= getValue(_height_z, _height_y, _height_start, _curve_offset)>>8;
		_int2 				= 64+_int1+4+14-(cGame._cam_lock._data[2]&1) -16;	

		g.setClip(0,23,128,128-_height_max-39);
		// Drawn twice, 128 apart, so the scrolling skyline always covers the screen width; move
		// keeps _sky_offset within 0..127.
		_skyline.draw(0, _sky_offset%256, _int2, 0, 0);
		_skyline.draw(0, _sky_offset%256 - 128, _int2, 0, 0);

		// RENDER ROAD/OBJECTS
		g.setClip(0,23,128,89);
		_int2  				= size-1;

		// shake the road while the camera target is in collision
		if(cGame._cam_lock._data[2]!=0 && (cGame._cam_lock._flags&0x100)!=0)
		{
			// nextInt()%2 is -1, 0 or 1, so the road jitters by -2, 0 or 2 pixels per axis.
			_int3 = cGame._random.nextInt()%2<<1;
			_int4 = cGame._random.nextInt()%2<<1;
		} else
		{
			_int4 = 0;
			_int3 = 0;
		}

		_int5 				= _tunnel_start;
		_inside_tunnel 		= false;
		_int2 				= size-1;

		// Walks rows from the farthest filled one down to row 0 in steps of 2, stopping early at
		// the first row marked -1.
		for(_int1=_height_max-2; _int1>=0 && _render_scale[_int1]>=0; _int1-=2)
		{
			// DRAW TUNNELS
			while(_int5>=0 && _int5*6+5 < _tunnels.length && _tunnels[_int5*6+5] > _render_z[_int1]) 
			{
				drawTunnel(g);
				_int5--;
			}

			// DRAW OBJECTS
			while(_int2>=0 && (instances[_int2]._z >>8) > _render_z[_int1]) 
			{
				instances[_int2--].drawInstance(cGame._cam_lock);
			}

			// DRAW STRIPES
			if(((_render_z[_int1]>>9)&1)==0) _stripe = _stripe0;
			else _stripe = _stripe1;

			// Anchor 20 is Graphics.TOP|Graphics.LEFT; the y is 128−row−1−16 plus the vertical
			// shake.
			g.drawImage(_stripe[_render_scale[_int1]], _render_x[_int1]+_int3, 128-_int1-1+_int4-16, 20);
		}

		// After a full loop _int1 is -2 and the height is negative, so nothing is filled. If the
		// loop stopped at row 10 without shake, the fill starts at y 101 and is 11 high, reaching
		// the clip bottom at 112.
		g.setColor(_ground_color);
		g.fillRect(0, 128-_int1-1+_int4-16, 128, _int1+1-_int4);

		// Instances nearer than the nearest row are drawn last.
		while(_int2>=0) 
		{
			instances[_int2--].drawInstance(cGame._cam_lock);
		}

		// draw type 4 instances once more with flag 0x100 set
		_int2 = size-1;
		// Type 4 instances are drawn again on top with flag 0x100 set just for that call.
		while(_int2>= 0)
		{
			if(instances[_int2]._type == 4)
			{
				instances[_int2]._flags |= 0x100;
				instances[_int2].drawInstance(cGame._cam_lock);
				instances[_int2]._flags &= ~0x100;
			}
			--_int2;
		}
	}

	/**
	 * Draws the tunnel section at _int5 on the row draw is at, using draw's shake values.
	 */
	void drawTunnel(Graphics g)
	{
		// Extents shrink with distance to the camera target, e.g. extent 200 at distance 192
		// becomes 100 pixels.
		int y 			= _tunnels[_int5*6+5]-(cGame._cam_lock._z>>8);
		int xl 			= _tunnels[_int5*6+0]*96/y, 
		yt 				= _tunnels[_int5*6+1]*96/y, 
		xr 				= _tunnels[_int5*6+2]*96/y, 
		yb 				= _tunnels[_int5*6+3]*96/y;
		// Centre of the road stripe on this row.
		int x 			= _render_x[_int1]+_int3+(_stripe0[_render_scale[_int1]].getWidth()>>1);

		// Counts as inside only when the section has height and lies within 8×_cam_depth.
		if(yt!=yb && y < _cam_depth<<3) {_inside_tunnel = true;}

		g.setClip(0, 23, 128, 89);
		g.setColor(_tunnels[_int5*6+4]);
		y 			= 128-_int1-1+_int4-16;

		g.fillRect(x-xr, y-yt, xr<<1, yt-yb);

		// Sections in any other color get side walls 2·yt tall. A section in _tunnel_color_start
		// draws its walls only above the row and fills the full width below with ground color.
		if(_tunnels[_int5*6+4]!=_tunnel_color_start)
		{	
			g.fillRect(x-xl, y-yt, xl-xr, yt<<1);
			g.fillRect(x+xr, y-yt, xl-xr, yt<<1);		
		} else
		{
			g.fillRect(x-xl, y-yt, xl-xr, yt);
			g.fillRect(x+xr, y-yt, xl-xr, yt);		
			g.setColor(_ground_color);
			g.fillRect(x-xl, y, xl<<1, yt);		
		}
	}

	/**
	 * Side view of the whole track for inspection, scaled so the last z spans 128 pixels, with
	 * heights shifted down 6 bits from y 42. It draws the view ray, a 20-pixel camera-height
	 * marker, rays at −43 and +44 steps (after −43, then +87), and the height profile.
	 */
	void drawHeightMap(Graphics g)
	{   
		int angle = 1024+_cam_angle_x;
		_buff16 = cGame._arrays16[0]; 

		_int2 = _height_z[_height_z.length-1];

		g.setColor(0xFFFFFF00);
		g.drawLine(   _cam_z*128/_int2, 42-(_cam_y 				>> 6)
				, (_cam_z+(500*_buff16[angle&1023   ]/4095))*128/_int2, 42-((_cam_y	+(500*_buff16[(angle-256)&1023 ]/4095))>> 6));			

		// CAM HEIGHT
		angle -= 43;
		g.setColor(0xFFFF3F00);
		g.drawLine((_cam_z+(264*_buff16[angle&1023   ]/32767))*128/_int2, 42-((_cam_y+(264*_buff16[(angle-256)&1023]/32767))>>6)-20
				,  (_cam_z+(264*_buff16[angle&1023   ]/32767))*128/_int2, 42-((_cam_y+(264*_buff16[(angle-256)&1023]/32767))>>6));

		// ANGLES
		g.setColor(0xFF7F7F00);
		g.drawLine(   _cam_z*128/_int2, 42-(_cam_y 				>> 6)
				, (_cam_z+(500*_buff16[angle&1023   ]/4095))*128/_int2, 42-((_cam_y	+(500*_buff16[(angle-256)&1023]/4095))>> 6));
		angle += 87;
		g.drawLine(   _cam_z*128/_int2, 42-(_cam_y 				>> 6)
				, (_cam_z+(500*_buff16[angle&1023   ]/4095))*128/_int2, 42-((_cam_y	+(500*_buff16[(angle-256)&1023]/4095))>> 6));	

		// HEIGHT MAP
		g.setColor(0xFF00FF00);
		for(int i=0; i<_height_y.length-1; i++)
		{
			g.drawLine( _height_z[i  ]*128/_int2, 42-(_height_y[i  ]>>6)
					, _height_z[i+1]*128/_int2, 42-(_height_y[i+1]>>6));
		}
	}

	/**
	 * Linear interpolation of value inside the segment at start, with the same one-lap wrap. For
	 * example, offsets {0,80}, values {100,140} and position 40 give 100+40·40/80 = 120; positions
	 * outside the segment extrapolate.
	 */
	int getValue(int offset[], int value[], int start, int position)
	{
		int x1, y1, x2, y2;
		if(start + 1 >= offset.length)
		{
			if(start >= offset.length)
			{
				x1 = value[start - value.length];
				y1 = offset[offset.length - 1] + offset[start - offset.length];
			} else
			{
				x1 = value[start];
				y1 = offset[start];
			}

			x2 = value[start + 1 - value.length];
			y2 = offset[offset.length - 1] + offset[start + 1 - offset.length];
		} else
		{
			x1 = value[start];
			y1 = offset[start];

			x2 = value[start + 1];
			y2 = offset[start + 1];
		}
		return x1 + (x2 - x1) * (position - y1) / (y2 - y1);
	}

	/**
	 * Slope of the segment times length; equal z values are bumped by 1 to avoid dividing by zero.
	 * For example, 100→140 over 80 with length 20 gives 10.
	 */
	int getVectorHeight(int offset[], int value[], int start, int length)
	{
		int x1, y1, x2, y2;
		if(start + 1 >= offset.length)
		{
			if(start >= offset.length)
			{
				x1 = value[start - value.length];
				y1 = offset[offset.length - 1] + offset[start - offset.length];
			} else
			{
				x1 = value[start];
				y1 = offset[start];
			}

			x2 = value[start + 1 - value.length];
			y2 = offset[offset.length - 1] + offset[start + 1 - offset.length];
		}

		else
		{
			x1 = value[start];
			y1 = offset[start];
			x2 = value[start + 1];
			y2 = offset[start + 1];		        
		}

		if(y2 == y1) y2++;
		return ((x2 - x1) * (length)) / (y2 - y1);
	}

	/**
	 * For each sprite animation, builds 48 slots of two-row RGB images. Each even _int2 from 0 to
	 * 46 is recoloured and resampled into slot 47−_int2, so only odd slots are filled, and slots
	 * for multiples of 4 up to 24 stay null. _stripe0/_stripe1 need at least two animations.
	 */
	void init(int sprite_used)
	{
		Sprite sprite = cGame._stack_sprites[sprite_used];	
		if (sprite == null)
		{System.out.println("FATAL ERROR: Can't find road sprite ["+sprite_used+"]");}
		if (sprite._anim_start == null)
		{System.out.println("FATAL ERROR: The road sprite ["+sprite_used+"] isn't properly loaded");}
		int nAnim = sprite._anim_start.length;

		int palReplace[] = sprite._pal[0];
		int palDest[] = sprite._pal[1];

		// Drops the previous stage's stripe arrays before building new ones.
		if(_stripes != null){
			for(_int1=0; _int1<_old_nAnim; _int1++)
			{
				_stripes[_int1] = null;
			}
			_stripes = null;
		}
		_old_nAnim = nAnim;
		_stripes = new Image[nAnim][];

		for(_int1=0; _int1<nAnim; _int1++)
		{
			sprite.initSize(_int1);

			// Four ints per source pixel: two rows of at most 2W−2 pixels.
			_buff32 = new int[Sprite._width*2*2];
			_stripes[_int1] = new Image[48];
			_stripe = _stripes[_int1];
			int tmp[] = new int[sprite._pal[0].length];

			for(_int2=0; _int2<48; _int2+=2)
			{
				for(_int3=(Sprite._width*2)-1; _int3>=0; _int3--)
				{
					_buff32[_int3]=0;
				}

				int percent;
				// Palette blends by _int2. For example, 10 is 41% ground→palReplace, 30 is 42%
				// palReplace→palDest, and 46 is 88% palDest→ground.
				if(_int2 <= 24)
				{
					if((_int2&3)==0)
					{
						_stripe[48-_int2-1] = null;
						continue;
					} else
					{	
						percent = (100*(_int2))/24;
						if(percent > 100) percent = 100;
						for(_int3=0; _int3<tmp.length; _int3++)
						{
							tmp[_int3]  = cGame.colorGradient(_ground_color, palReplace[_int3], percent);
						}
					}
				} else if(_int2 <= 38)
				{
					percent = (100*(_int2-24))/14;
					if(percent > 100) percent = 100;
					for(_int3=0; _int3<tmp.length; _int3++)
					{
						tmp[_int3]  = cGame.colorGradient(palReplace[_int3], palDest[_int3], percent);
					}
				}
				else
				{
					percent = (100*(_int2-38))/9;
					if(percent > 100) percent = 100;
					for(_int3=0; _int3<tmp.length; _int3++)
					{
						tmp[_int3]  = cGame.colorGradient(palDest[_int3], _ground_color, percent);
					}
				}

				// Animation 0 is blended toward 0 and the others toward 0xFFFFFFFF, by amounts
				// from the pair in cGame._arrays8[1] for stage _id.
				if(_int1!=0)
				{
					for(_int3=0; _int3<tmp.length; _int3++)
					{
						tmp[_int3]  = cGame.colorGradient(tmp[_int3], 0xFFFFFFFF, cGame._arrays8[1][_id*2]);
					}
				} else
				{
					for(_int3=0; _int3<tmp.length; _int3++)
					{
						tmp[_int3]  = cGame.colorGradient(tmp[_int3], 0, cGame._arrays8[1][_id*2+1]);
					}
				}

				sprite.setPalette(tmp, null);
				sprite.buildRLE8bfrm(_int1, Sprite._width*Sprite._height);

				// horizontal step (8.8 fixed point) through the source line for this stripe width
				_int3 = (Sprite._width << 8)/((((Sprite._width*(48-_int2)) + (1*_int2))/48));
				int t = _int3*((8*_int2)/240);
				if(t>=256)
					_int3 = t;
				if(_int3<256)System.out.println("warning !!! "+_int2);
				int index = 0;
				// a walks the decoded source line from its last pixel to its first in 8.8 steps,
				// written out symmetrically around b. With W=64 and _int2=24 the step is 512 and b
				// is 31: 32 pixels go each way from the centre, and the image is 62 wide.
				int a = ((Sprite._width-1)<<8);
				int b = ((Sprite._width << 8)/(_int3))-1;

				// mirror the sampled line around its middle
				while(a>=0) 
				{
					_buff32[b-index] = Sprite._buffer[a>>8];
					_buff32[b+index] = Sprite._buffer[a>>8];
					a -= _int3;
					index++;
				}
				// Duplicates the first row into the second, so the image is b·2 wide and 2 high
				// with no alpha.
				System.arraycopy(_buff32, 0, _buff32, b<<1, b<<1);
				_stripe[48-_int2-1] = Image.createRGBImage(_buff32, b*2, 2, false);
			}
		}

		_stripe0 = _stripes[0]; 
		_stripe1 = _stripes[1];
	}

	int _old_traffic_nbLane = 0;
	/**
	 * Reads stage id's record from STAGE.pak in a fixed field order, with multi-byte values low
	 * byte first. Any exception is printed and ends loading, keeping the tables read so far.
	 */
	void load(int id)
	{	    
		_id = id;

		// Row arrays are allocated once; reset nulls them so the next load makes new ones.
		if(_render_scale==null)
		{
			_render_scale 	= new int[128];
			_render_x 		= new int[128];
			_render_z 		= new int[128];
		}

		try
		{
			cGame.packInit("/STAGE.pak", id);

			// Traffic
			_traffic_nbLane = (byte)cGame._is.read();
			System.out.println("traffic_nbLane "+_traffic_nbLane);
			_lanePosX = new byte[_traffic_nbLane];
			for(int i = 0; i < _traffic_nbLane; i++)
			{
				_lanePosX[i] = (byte)cGame._is.read();
			}

			// Lanes patterns
			_nLanePattern 	= cGame._is.read()&0xff;
			_lanePatterns 	= new byte[_nLanePattern*8];

			cGame._is.read(_lanePatterns);

			// Height
			_long1 	= cGame._is.read()&0xff;
			System.out.println("height min "+_long1);
			_int1 =(cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8); 
			System.out.println("height "+_int1);

			_height_y 	= new int[_int1];
			_height_z 	= new int[_int1];
			_buff8 		= new byte[_int1];
			_int3 = 0;
			cGame._is.read(_buff8);
			// Unsigned deltas accumulate and are multiplied by 8, e.g. bytes 10 and 20 give 80 and
			// 240.
			for(int i=0; i<_int1; i++) {_height_z[i] = (_int3+=(_buff8[i]&0xff))<<3;}

			_int3 = 0;
			cGame._is.read(_buff8);
			for(int i=0; i<_int1; i++)
			{_height_y[i] = _long1+(_int3+=(_buff8[i]))<<3;}

			// Curve
			_int1 =(cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8); 
			_curve_z 		= new int[_int1];
			_curve_value 	= new int[_int1];
			_buff8 			= new byte[_int1];
			_int3 = 0;
			cGame._is.read(_buff8);
			for(int i=0; i<_int1; i++) {_curve_z[i] = (_int3+=(_buff8[i]&0xff))<<3;}

			cGame._is.read(_buff8);
			// Curve values are taken as signed bytes.
			for(int i=0; i<_int1; i++) _curve_value[i] = _buff8[i];

			// Tunnel
			int nTunnel = 0, tunnel[] = new int[5];
			_tunnel_color_start =  (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24); 
			_tunnel_color1 		=  (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24);  
			_tunnel_color2 		=  (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24);
			// Sized as the count times 10 ints, though each section uses 6.
			_int1 = ((cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8))*5*2;
			_tunnels = new int[_int1];
			_int1 =(cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8); 
			_int3 = 0; 

			int i = 0;
			// Records of type 0 are gaps whose 32-bit length ×8 moves the running z. Any other
			// type is a tunnel split into sections, and type 1 gives its first section
			// _tunnel_color_start.
			while(i<_int1)
			{
				_int4 = cGame._is.read();
				if(_int4==0)
				{
					// gaps between tunnels
					do
					{
						i++;
						_int3 += ((cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24))<<3;
						if(i<_int1) _int4 = cGame._is.read();
					} while(_int4==0 && i<_int1);

					if(i>=_int1) break;
				}

				// Sets the color of this tunnel's first slot; each pass below then sets the color
				// of the next slot after nTunnel advances, alternating by the parity of _int5.
				if(_int4==1) _tunnels[nTunnel+4] = _tunnel_color_start;
				_int4 =  (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24);
				tunnel[0] = (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8);
				tunnel[1] = (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8);
				tunnel[2] = (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8);
				tunnel[3] = (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8);
				tunnel[4] = (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8);

				// split the tunnel into sections of tunnel[0] length with alternating colors
				do
				{
					_tunnels[nTunnel+5] = _int3;
					_tunnels[nTunnel+0] = tunnel[1];
					_tunnels[nTunnel+1] = tunnel[2];
					_tunnels[nTunnel+2] = tunnel[3];
					_tunnels[nTunnel+3] = tunnel[4];
					nTunnel += 6;
					if((_int5&1)==0) _tunnels[nTunnel+4] = _tunnel_color1;
					else _tunnels[nTunnel+4] = _tunnel_color2;
					_int5++;
					_int4 -= tunnel[0];

					// The last section absorbs the remainder. For example, length 25 with sections
					// of 10 gives two sections advancing z by 80 and 120, 200 in all (25×8).
					if(_int4 < tunnel[0])
					{
						_int3+= (_int4+tunnel[0])<<3;
						i++;
						break;
					} else
					{
						_int3+= (tunnel[0]<<3);
					}
				} while(true);
			}

			// Opponents
			_int1 =  cGame._is.read()&0xff;	
			System.out.println("opponent "+_int1);
			// Seven bytes per opponent.
			_int1 *= 7;
			_opponents = new byte[_int1];
			cGame._is.read(_opponents);	

			// Items
			_int1 =  cGame._is.read()&0xff;
			System.out.println("items "+_int1);
			_items = new int[_int1*5];_items_z = new int[_int1];_items_generated = new boolean[_int1];
			for(int j=0; j<_int1; j++)
			{
				_items[j*5 + 0] = ((cGame._is.read()&0xff));
				_items[j*5 + 1] = (cGame._is.read()&0xff);
				_items[j*5 + 2] = (cGame._is.read()&0xff);
				// Three unsigned bytes, a signed byte doubled, an unsigned byte doubled, then a
				// 32-bit z multiplied by 2048.
				_items[j*5 + 3] = ((byte)cGame._is.read()<<1);
				_items[j*5 + 4] = ((cGame._is.read()&0xff)<<1);
				_items_z[j] = ((cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24))<<11;
			}

			// Warnings
			_int1 =(cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8); 
			System.out.println("Loading warnings "+_int1);
			_warning_pos = new int[_int1];
			_warning_type = new byte[_int1];

			_int3=0;
			for(int j=0; j<_int1; j++)
			{
				// Positions are delta-encoded 16-bit values, e.g. 100 and 50 give 100 and 150.
				_int3 += ((cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8));
				_warning_pos[j] = _int3;
			}

			cGame._is.read(_warning_type);
			_warning_curPos = 0;

			_int1 =(cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8); 
			_horizon 		= (byte)cGame._is.read();
			System.out.println("horizon "+_horizon);
			_sky_color 		=  (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24);
			_ground_color 	=  (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24);
			_traffic_gradient =  (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24);

			_road 			= (byte)cGame._is.read();
			_offroad 		= (cGame._is.read()&0xff);
			_time_attack 	= ((cGame._is.read()&0xff))*100;
			cGame._is.read(_speed);

			// Read errors
			for(int j=0; j<7; j++)
			{_error[j] = (cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8);}

			// Race mode 1 halves _error[5].
			if(cGame._raceMode == 1) _error[5]/=2;

			// Init traffic
			if(_traffic != null)
			{
				for(int j = 0; j < _old_traffic_nbLane; j++)
				{
					_traffic[j] = null;
				} 

				_traffic = null;
			}

			_old_traffic_nbLane = _traffic_nbLane;
			_traffic 		= new byte[_traffic_nbLane][];
			for(int j=0; j<_traffic_nbLane; j++)
			{_traffic[j] 		= new byte[8];}

			_traffic_speed 	= new int[_traffic_nbLane*3];

			_int2 = (cGame._is.read());
			System.out.println(_int2+" lane usages");
			_lanePosZ = new int[_int2];
			for(int j = 0; j < _int2; j++)
			{
				_lanePosZ[j] = ((cGame._is.read()&0xff)|((cGame._is.read()&0xff)<<8)|((cGame._is.read()&0xff)<<16)|((cGame._is.read()&0xff)<<24));
			}

			// One row per lane usage, _traffic_nbLane bytes per row.
			_laneDef = new byte[_int2*_traffic_nbLane];
			cGame._is.read(_laneDef);

			for(int j = 0; j < _int2; j++)
			{
				String s = "Def at " + _lanePosZ[j] + " ";
				for(int iLane = 0; iLane < _traffic_nbLane; iLane++)
				{
					s += _laneDef[iLane + (j*_traffic_nbLane)] + " ";
				}
				System.out.println(s);
			}

			// Applies the first usage row now: the pattern is copied and its byte 0, a lane
			// position index, is swapped for that position's x; -1 leaves the lane with byte 1 set
			// to -1.
			for(int iLane = 0; iLane < _traffic_nbLane; iLane++)
			{
				if(_laneDef[iLane] != -1){
					System.out.println("Using pattern " + (_laneDef[iLane]&0xff) + " for lane " + iLane); 
					System.arraycopy(_lanePatterns, (_laneDef[iLane]&0xff)*8, _traffic[iLane], 0, 8); 
				        _traffic[iLane][0] = _lanePosX[_traffic[iLane][0]]; 
				} else
					_traffic[iLane][1] = -1; 
			}

			// The next usage row to apply is row 1.
			_lanesCurPos = 1;
			_buff8 = null;

			for(int j=0; j<_traffic_nbLane; j++)
			{
				// Slots 2 and 1 get plus and minus pattern byte 6 shifted by 8, e.g. 12 gives
				// ±3072; slot 0 stays 0.
				_traffic_speed[j*3+2] = (_traffic[j][6]&0xff)<<8; 
				_traffic_speed[j*3+1] = -(_traffic[j][6]&0xff)<<8;
			}

			try{ 
				cGame._is.close();
				cGame._is=null;
			}catch(Exception e){} 
			System.out.println("load skyline "+_horizon);

			// The horizon byte indexes the skylines held in cGame.
			_skyline = cGame._stack_skylines[_horizon]; 
		} catch (Exception e)
		{
			System.out.println("Error Stage_load: "+e);
		}
	}

	/**
	 * Per frame, puts the camera 50 units behind _z, advances the height, tunnel and curve
	 * cursors, and moves ins vertically. Flag 0x20000 is set when a step would lift ins over 10<<8
	 * above ground, and cleared when it reaches ground, which also sets 0x4000. 0x40000 is set
	 * within 20<<8 of the ground.
	 */
	void move(Instance ins)
	{
		_int1 =(_z>>8)-50;

		// Stops two entries before the end; this cursor does not wrap.
		while(_height_start+2<_height_z.length && _int1 > _height_z[_height_start+1])
		{
			_height_start++;
		}   

		_cam_z 	= _int1;

		// Advances the tunnel cursor while the next section starts within 16×_cam_depth past ins;
		// a start z of 0, as in unfilled slots, stops it.
		while((_tunnel_start+1)*6+5 < _tunnels.length && _tunnels[(_tunnel_start+1)*6+5] != 0 && _tunnels[(_tunnel_start+1)*6+5] <= (((ins._z))>>8)+(_cam_depth<<4))
		{
			_tunnel_start++;
		}

		// Ground heights in 8.8 at ins (_int2) and at the camera (_int3).
		_int2 = getValue(_height_z, _height_y, _height_start, ins._z>>8)<<8;
		_int3 = getValue(_height_z, _height_y, _height_start, _int1)<<8;

		Instance._shadow = _int2;

		if((ins._flags&0x20000)==0)
		{
			// The vertical speed follows the previous segment's slope over half the forward speed.
			if(_height_start-1>=0)
				ins._vel_y = getVectorHeight(_height_z, _height_y, _height_start-1, ins._speed>>1);

			if(ins._y + ins._vel_y > _int2 + 10*(1<<8))
			{
				ins._flags |= 0x20000;
				ins._flags &= ~0x40000;
			} else
			{
				ins._y = _int2;
				_cam_y 	= _int3+(_cam_height<<8);
			}
		}

		// Gravity grows with speed, e.g. speed 2560 and weight 100 give 6·2561·100/100 = 15366,
		// shifted to 60.
		ins._vel_y -= ((6*(1+(ins._speed))*Instance._weight)/100)>>8;
		ins._y += ins._vel_y;

		// The camera takes 3/4 of an upward speed and 19·weight/2000 of a downward one, e.g. 0.95
		// at weight 100.
		if(ins._vel_y > 0) 
			_cam_y += (ins._vel_y*3)/4;	
		else
			_cam_y += (ins._vel_y*19*Instance._weight)/2000;	

		if((ins._flags&0x20000)!=0) 
		{
			// While the flag holds, ins moves forward one unit (256) and the camera stays at least
			// _cam_height above the ground.
			ins._z += 256;
			if(_cam_y < _int3+(_cam_height<<8)) {_cam_y = _int3+(_cam_height<<8);}
			if(ins._speed==0) {ins._y = _int2;}
		}

		// 5120 is 20<<8 above the ground.
		if(ins._y-_int2 < 5120)
		{
			ins._flags |= 0x40000;

			if(ins._y <= _int2)
			{
				_cam_y 	= _int3+(_cam_height<<8);
				ins._y 	= _int2;
				ins._vel_y = 0;

				if((ins._flags&0x20000)!=0) 
				{
					ins._flags |= 0x4000;
				}

				ins._flags &= ~0x20000;
			}
		}

		// No end check here; the curve table must extend past the camera.
		while(_int1 > _curve_z[_curve_start+1])
		{
			_curve_start++;
		}

		// Scrolls by −v·(240+_turn_speed)·(speed>>8)>>20 for positive curve values, otherwise by
		// v·(_turn_speed−240)·(speed>>8)>>20.
		if(_curve_value[_curve_start] > 0)
			_sky_offset += ((-_curve_value[_curve_start]*((240+Instance._turn_speed)*((ins._speed)>>8)))>>20);
		else
			_sky_offset += ((_curve_value[_curve_start]*((Instance._turn_speed-240)*((ins._speed)>>8)))>>20);

		// A single correction each way brings the offset back within 0..127 when a shift is under
		// 128.
		if(_sky_offset < 0) _sky_offset += 128;

		if(_sky_offset >= 128) _sky_offset -= 128;

		_cam_angle_x = 0;

		ins._angle_x = _cam_angle_x;
	}

	// ****************************************************************************************************
	void reset()
	// ****************************************************************************************************
	{	
		// Releases what load built and zeroes the cursors; the null _render_scale makes the next
		// load allocate the row arrays again.
		_buff8=null; _buff16=null; _buff32=null; _stripes=null; _curve_value = null; _curve_z = null; _tunnels=null; _height_z=null; _height_y=null; _render_scale=null; _render_x=null; _render_z=null;
		_skyline=null; _opponents=null; 
		_lanePatterns = null;
		_lanePosX = null;
		_lanePosZ = null;
		_laneDef = null;

		_warning_pos = null;
		_warning_type = null;

		_traffic=null; _traffic_speed=null;
		_items=null; _items_z = null; _items_generated = null; _items_start=0;
		_x=0; _z=0; _cam_angle_x=0; _height_start=0; _height_max=0; _curve_start=0;
		_cam_x=0; _cam_y=0; _cam_z=0; _sky_offset=0; _offroad=0; _time_attack=0;
		_coll_x=0; _coll_y=0;

		_nLanePattern = 0; _lanesCurPos = 0;
		_warning_curPos = 0;

		_tunnel_start=0;
	}

	Stage(int id)
	{
		// Only loads the tables; init must be called before draw to build the stripes.
		load(id);
	}
}
