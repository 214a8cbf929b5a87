import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class   cGame extends Canvas
                                  implements Runnable, CommandListener {

 static int _int1;
 static int _int2;
 Instance _countDown = null;
 static InputStream _is;
 static int _counter = 0;

 // stage
 static Sprite[] _stack_sprites;
 static Instance[] _stack_instances;
 static Instance[] _display_list;
 static int _stack_current_size;

 static int _money_total = 10000000;

 static byte[] _cars;

 int _ingameSel = 0;
 boolean _ays_ingame = true;

 static boolean _speedKmh = true;
 static boolean _limitMode = false;
 int _limitCar = 9;
 int _limitTrack = 8;

 static int _removeThisFrame = 0;

 static boolean _redrawFullInterface = false;

 static int[] SquareRootPrecalc = new int[256];

 static int _raceMode = 0;
 static int _betMode = 0;
 static int _trackID = 0;
 static int _carID = 0;

 Sprite[] _menu_sprites;
 Instance _menu_sprite;

 int[] _menuSel = {0, 0, 0, 0, 0};
 int[] _menuState = {-1, 0, 0, 0, 0};
 int _menuDepth = 0;

 int[] _menuText;
 int[][] _menuTexts = new int[][]{
  {14, 15, 16, 18, 17},
  {19, 20},
  new int[0],
  new int[0],
  {181, 182, 183},
  {23, 188, 191},
  {30, 30, 30, 30, 30}
 };

 static String _pack_filename;
 static int _pack_data_size;
 static int[] _pack_offset;
 static int _pack_start;
 static int[] _pack_sizes;

 static int _key;
 static int _keyPressed;
 static int _keyReleased;
 static int _keyCurrent;

 static int _state = 0;
 static boolean _paused = false;
 static int _paused_state;
 static int loadstage_ext_counter;

 static boolean createCommand = true;

 void validateMenu(int id) {
  System.out.println("validateMenu (" + id + ") depth " + _menuDepth);

  if (id == 14) {
   loadstage_ext_counter = 4;
   DrawLoadingBackground();
   DrawProgressBar(loadstage_ext_counter, 18);

   // Quick race picks a random car and track.
   _carID = rand(0, _limitCar);
   _trackID = rand(0, _limitTrack);

   freeMenu();
   _raceMode = 0;
   _counter = 0;
   _state = 5;
  } else if (id == 18) {
   _state = 24;
  } else if (id == 17) {
   _state = 9;
  } else {
   _menuDepth++;
   _menuSel[_menuDepth] = 0;

   if (_menuDepth == 1) {
    if (id == 15) {
     if (_limitMode) {
      _raceMode = 0;
      _menuState[_menuDepth] = 2;
     } else {
      _menuState[_menuDepth] = 1;
     }
    } else if (id == 16) {
     _menuState[_menuDepth] = 5;
    }
   } else if (_menuDepth == 2) {
    if (id == 19) {
     _raceMode = 0;
     _menuState[_menuDepth] = 2;
    } else if (id == 20) {
     _raceMode = 1;
     _menuState[_menuDepth] = 4;
    }
   } else if (_menuDepth == 3 && _menuState[2] == 4) {
    _trackID = rand(0, _limitTrack);
    // The bet is the selection made one level up.
    _betMode = _menuSel[_menuDepth - 1];
    _menuState[_menuDepth] = 3;
   }

   // _menuState values index _menuTexts. An id not handled at a depth keeps that level's previous
   // state.
   _menuText = _menuTexts[_menuState[_menuDepth]];
  }
 }

 void freeMenu() {
  // Dropping the 13 menu sprites lets gc reclaim them.
  for (int i = 0; i < 13; i++) {
   _menu_sprites[i] = null;
  }

  _menu_sprite = null;
  _countDown = null;

  System.gc();
 }

 protected void hideNotify() {
  // Entering pause is skipped in the listed states; the keys are cleared in every state.
  if (_state != 3 && _state != 4 && _state != 12 && _state != 5 && _state != 27 && _state != 1 && _state != 2
    && _state != 17) {
   _paused = true;
  }
  // A key held during the interruption must not count as still held on return.
  _key = 0;
  _keyPressed = 0;
  _keyReleased = 0;
  _keyCurrent = 0;
 }

 protected void showNotify() {
  _key = 0;
  _keyPressed = 0;
  _keyReleased = 0;
  _paused = false;
  ForceSoftkeyRelease();
  _redrawFullInterface = true;

  if (_state != 5 && _state != 27) {
   _counter = 0;
  }

  if (_state != 5 && _state != 27 && _state != 1 && _state != 2 && _state != 17 && _state != 12) {
   if (_state == 3) {
    _counter = -11;
    return;
   }
   if (_state != 10) {
    _counter = -11;
   }
   // Only states 7 and 8 switch to pause state 12 here. The frame is drawn first and the running
   // state kept in _paused_state for resuming.
   if (_state != 7 && _state != 8) {
    if (_state == 4) {
     if (_ays_ingame) {
      _counter = 0;
     } else {
      _counter = 0;
     }
     createCommand = true;
     ForceSoftkeyRelease();
     changeLabels("", "");
    } else if (_state == 19) {
     _counter = 0;
    }
   } else {
    // interrupted while racing: switch to the in-game pause
    draw();
    _paused_state = _state;
    _ingameSel = 0;
    _counter = 0;
    _state = 12;
   }
   if (_currentMusic != -1) {
    // -1 becomes a looping request.
    playSound(_currentMusic, -1, _sound_volume, 10);
   }
   return;
  }
 }

 static boolean packInit(String filename, int index) {
  // Strings are compared by reference, so only the same String object reuses the cached header and
  // just reopens the stream.
  if (filename == _pack_filename) {
   if (_is != null) {
    try {
     _is.close();
     _is = null;
    } catch (Exception e) {}
   }
   try {
    _is = _pack_filename.getClass().getResourceAsStream(_pack_filename);
    _is.skip(_pack_offset[index] + _pack_start);
    return true;
   } catch (Exception e) {
    System.out.println(e + ": existing packOpen(" + filename + ")");
    return true;
   }
  }

  _pack_filename = filename;
  try {
   _is = _pack_filename.getClass().getResourceAsStream(filename);
   // header: 16-bit entry count, then one 32-bit little-endian offset per entry
   _pack_data_size = _is.read() & 0xff | (_is.read() & 0xff) << 8;
   // Offsets count from the end of the header. With 10 entries the data starts at 2 + 10 * 4 = 42.
   _pack_start = 2 + (_pack_data_size << 2);
   _pack_offset = new int[_pack_data_size];
   _pack_sizes = new int[_pack_data_size];
   for (int i = 0; i < _pack_data_size; i++) {
    _pack_offset[i] = _is.read() & 0xff | (_is.read() & 0xff) << 8
      | ((_is.read() & 0xff) << 16 | (_is.read() & 0xff) << 24);
    if (i != 0) {
     // An entry's size is the gap to the next offset.
     _pack_sizes[i - 1] = _pack_offset[i] - _pack_offset[i - 1];
    }
   }
   if (index < 0) {
    try {
     _is.close();
     _is = null;
    } catch (Exception e) {}
    System.gc();
   } else if (index >= 0 || index < _pack_data_size) {
    _is.skip(_pack_offset[index]);
   }
   return true;
  } catch (Exception e) {
   System.out.println(e + ": packOpen(" + filename + ")");
   return false;
  }
 }

 static byte[] packRead(int index, byte[] buffer) {
  if (index >= 0 && index < _pack_data_size) {
   packOpen(index);
   try {
    // With no buffer one is allocated at the entry's size. The stream is always closed afterwards;
    // out-of-range indexes return null.
    if (buffer == null) {
     buffer = new byte[_pack_sizes[index]];
    }
    _is.read(buffer);
   } catch (Exception e) {
    System.out.println(e + ": packRead(" + _pack_filename + ")");
   }
   try {
    _is.close();
    _is = null;
   } catch (Exception e) {}
   System.gc();
   return buffer;
  }
  return null;
 }

 static void packOpen(int index) {
  if (index >= 0 && index < _pack_data_size) {
   try {
    // Each call opens a fresh stream positioned at the entry's data.
    _is = _pack_filename.getClass().getResourceAsStream(_pack_filename);
    _is.skip(_pack_offset[index] + _pack_start);
   } catch (Exception e) {
    System.out.println(e + ": packRead(" + _pack_filename + ")");
   }
   return;
  }
  System.out.println("Error packOpen: out of boundaries");
 }

 static boolean[] _sound_adpcm = {false};

 static void SetSoundVolume() {
  if (sound_player == null) {
   return;
  }
  try {
   // Volume 0 stops playback and disables further requests.
   if (_sound_volume == 0) {
    StopSound();
    _sound_enable = false;
   } else {
    _sound_enable = true;
   }
  } catch (Exception e) {
   System.out.println("ERROR: exception for SetSoundVolume:" + e);
  }
 }

 static byte[] sound_buffer = null;
 static Player[] sound_player = null;
 static int[] sound_offset = null;
 static int lastPlayedSound = -1;
 private static cSoundServer mSoundServer;
 static long last_play_time = 0L;
 static int _currentMusic = -1;
 static int[] midi_sizes = new int[18];

 // quickSort work variables
 static int _qs_j;
 static int _qs_z;
 static Instance _qs_instance;

 static void playSound(int index, int loop, int volume, int priority) {
  if (!_sound_enable) {
   return;
  }
  long current_time = System.currentTimeMillis();
  if (loop == -1) {
   loop = 0;
  }
  // Requests within 50 ms of the last played sound are dropped. The level sent is 0..100, e.g.
  // volume 2 gives 75.
  if (current_time - last_play_time >= 50L) {
   mSoundServer.addSoundRequest(index, loop, (volume + 1) * 25);
  }
 }

 boolean PlaySoundRequest(int nb_sound, int loop, int volume) {
  StopSound();
  if (loop == 0) {
   // setLoopCount does not accept 0, so a request of 0 plays in an endless loop.
   loop = -1;
  }
  long current_time = System.currentTimeMillis();
  boolean same_sound = false;
  try {
   if (lastPlayedSound != -1 && lastPlayedSound < 18) {
    if (current_time - last_play_time < 50L) {
     return false;
    }
    if (lastPlayedSound == nb_sound) {
     same_sound = true;
    }
    if (nb_sound < 18 && nb_sound >= 0) {
     synchronized (sound_player) {
      if (!same_sound) {
       // sounds 0, 4, 5 and 6 keep their player; the others are closed
       if (nb_sound != 0 && nb_sound != 4 && nb_sound != 5 && nb_sound != 6) {
        if (sound_player[lastPlayedSound] != null
          && sound_player[lastPlayedSound].getState() != 0) {
         sound_player[lastPlayedSound].close();
        }
       } else {
        sound_player[lastPlayedSound].stop();
        sound_player[lastPlayedSound].deallocate();
       }
      }
     }
     lastPlayedSound = -1;
    }
   }

   ByteArrayInputStream is = null;
   if (nb_sound < 18 && nb_sound >= 0) {
    // Sounds 0, 4, 5 and 6 are not built from the MIDI buffer here. Their players are only stopped
    // and deallocated elsewhere, never closed, so they can be restarted.
    if (nb_sound != 0 && nb_sound != 4 && nb_sound != 5 && nb_sound != 6) {
     is = new ByteArrayInputStream(sound_buffer, sound_offset[nb_sound], midi_sizes[nb_sound]);
     is.reset();
    }
    synchronized (sound_player) {
     if (!same_sound) {
      if (nb_sound != 0 && nb_sound != 4 && nb_sound != 5 && nb_sound != 6) {
       if (sound_player[nb_sound] == null) {
        sound_player[nb_sound] = Manager.createPlayer(is, "audio/midi");
       }
       sound_player[nb_sound].addPlayerListener(cMIDlet._theMIDlet);
      }
      sound_player[nb_sound].setLoopCount(loop);
      // State 0 is CLOSED; any other state gets realized and its volume set before starting.
      if (sound_player[nb_sound].getState() != 0) {
       try {
        sound_player[nb_sound].realize();
        VolumeControl SPC = (VolumeControl) sound_player[nb_sound]
          .getControl("javax.microedition.media.control.VolumeControl");
        if (SPC != null && SPC.getLevel() != volume) {
         SPC.setLevel(volume);
        }
       } catch (MediaException me) {}
      }
      // State 100 is UNREALIZED: start only once realize has succeeded.
      if (sound_player[nb_sound].getState() != 100) {
       try {
        sound_player[nb_sound].start();
       } catch (MediaException me) {}
      }
     } else if (sound_player[nb_sound] != null) {
      if (sound_player[nb_sound].getState() == 400) {
       try {
        sound_player[nb_sound].stop();
       } catch (MediaException me) {}
       try {
        sound_player[nb_sound].start();
       } catch (MediaException me) {}
      }
      if (sound_player[nb_sound].getState() == 300) {
       try {
        sound_player[nb_sound].start();
       } catch (MediaException me) {}
      }
     }
    }
   }
  } catch (Exception e) {
   // On any failure the request counts as handled, but lastPlayedSound is not recorded.
   return true;
  }
  lastPlayedSound = nb_sound;
  last_play_time = current_time;
  return true;
 }

 static void StopSound() {
  // Cleared so showNotify does not restart music that was stopped.
  _currentMusic = -1;
  try {
   if (lastPlayedSound != -1 && lastPlayedSound < 18) {
    synchronized (sound_player) {
     if (lastPlayedSound != 0 && lastPlayedSound != 4 && lastPlayedSound != 5 && lastPlayedSound != 6) {
      if (sound_player[lastPlayedSound] != null) {
       sound_player[lastPlayedSound].close();
      }
      sound_player[lastPlayedSound] = null;
     } else if (sound_player[lastPlayedSound] != null) {
      sound_player[lastPlayedSound].stop();
      sound_player[lastPlayedSound].deallocate();
     }
    }
   }
   lastPlayedSound = -1;
   // Pushed far into the past so the next request passes the 50 ms throttle at once.
   last_play_time = -1000000L;
  } catch (Exception e) {}
 }

 // sorts the display list by _z
 public static void quickSort(int left, int right) {
  if (right <= left) {
   return;
  }
  int i = left - 1;
  _qs_j = right;
  // Pivot is the last element. The scan from the left needs no bound check because it always stops
  // at the pivot, whose _z is not less than itself; the scan from the right stops at left.
  _qs_z = _display_list[right]._z;
  while (true) {
   if (_display_list[++i]._z < _qs_z) {
    continue;
   }
   while (_qs_z < _display_list[--_qs_j]._z && _qs_j != left) {}
   if (i >= _qs_j) {
    _qs_instance = _display_list[i];
    _display_list[i] = _display_list[right];
    _display_list[right] = _qs_instance;
    quickSort(left, i - 1);
    quickSort(i + 1, right);
    return;
   }
   _qs_instance = _display_list[i];
   _display_list[i] = _display_list[_qs_j];
   _display_list[_qs_j] = _qs_instance;
  }
 }

 static void removeInstance(Instance instance) {
  // Removal is deferred to deleteInstance. Flagging the same instance twice counts it twice, so
  // the early stop there is never reached.
  instance._removeMe = true;
  _removeThisFrame++;
 }

 void deleteInstance() {
  int i;
  for (i = 0; i < _stack_current_size; i++) {
   if (_stack_instances[i] == null) {
    System.out.println("!! WARNING ERROR !! deleteInstance::stack is invalid");
    int crash = 1;
    // The division throws ArithmeticException, so a stack with a gap stops here.
    crash /= 0;
   }
   if (_stack_instances[i]._removeMe) {
    // move the last instance into the freed slot
    _stack_current_size--;
    // Swap-remove: order is not kept. i is stepped back so the moved instance is checked too.
    _stack_instances[i] = _stack_instances[_stack_current_size];
    _stack_instances[_stack_current_size] = null;
    _removeThisFrame--;
    i--;
    // Once every flagged instance is gone the scan stops early and the trailing check is skipped.
    if (_removeThisFrame == 0) {
     return;
    }
   }
  }
  // The stack holds up to 1024 slots; every slot past the live size must be null.
  for (i = _stack_current_size; i < 1024; i++) {
   if (_stack_instances[i] != null) {
    System.out.println("!! WARNING ERROR !! deleteInstance::stack is invalid 2");
    int crash = 1;
    crash /= 0;
   }
  }
 }

 void resetCurrentStage(boolean reset_save) {
  _stack_instances = null;
  for (int i = 0; i < 40; i++) {
   _stack_sprites[i]._scaled = null;
  }
  System.gc();
 }

 boolean RMS(boolean save) {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("AUG", true);
   RecordEnumeration re = rs.enumerateRecords(null, null, false);
   if (save) {
    // volume, limit mode, car limit, track limit, speed unit, money (big-endian)
    byte[] record = new byte[9];
    record[0] = (byte) _sound_volume;
    record[1] = (byte) (_limitMode ? 1 : 0);
    record[2] = (byte) _limitCar;
    record[3] = (byte) _limitTrack;
    record[4] = (byte) (_speedKmh ? 1 : 0);
    record[5] = (byte) (_money_total >>> 24);
    record[6] = (byte) (_money_total >>> 16);
    record[7] = (byte) (_money_total >>> 8);
    record[8] = (byte) (_money_total & 0xff);
    // Only the first record is used; later saves overwrite it.
    if (re.hasNextElement()) {
     int recID = re.nextRecordId();
     rs.setRecord(recID, record, 0, record.length);
    } else {
     rs.addRecord(record, 0, record.length);
    }
   } else {
    System.out.println("####### RMS LOAD");
    try {
     int total = re.numRecords();
     // An empty store loads defaults, with money 0.
     if (total <= 0) {
      _sound_volume = 2;
      _limitMode = false;
      _limitCar = 2;
      _limitTrack = 2;
      _speedKmh = true;
      _money_total = 0;
      return true;
     }
     int recID = re.nextRecordId();
     byte[] record = rs.getRecord(recID);
     // A short record leaves the current settings unchanged.
     if (record.length < 9) {
      return false;
     }
     _sound_volume = record[0];
     _limitMode = record[1] != 0;
     // Bytes come back signed, so limits above 127 would load negative.
     _limitCar = record[2];
     _limitTrack = record[3];
     _speedKmh = record[4] != 0;
     _money_total = (record[5] & 0xff) << 24;
     _money_total |= (record[6] & 0xff) << 16;
     _money_total |= (record[7] & 0xff) << 8;
     _money_total |= record[8] & 0xff;
    } catch (InvalidRecordIDException ire) {
     System.out.println("ERROR: FAF failed to find the record" + ire);
     re.reset();
     return false;
    }
   }
  } catch (Exception e) {
   System.out.println("ERROR: failed " + (save ? "writing" : "loading") + " RMS " + e);
   return false;
  }
  try {
   if (rs != null) {
    rs.closeRecordStore();
    rs = null;
   }
  } catch (Exception e) {
   System.out.println("ERROR: failed closing RMS");
  }
  System.gc();
  return true;
 }

 static boolean _sound_enable = true;
 static int _sound_volume = 2;
 static int _sound_priority;
 int _carRPM;
 static int _carGear;
 static short[][] _font_table;
 static short[][] _font_params;
 static int _font_color;
 static int _font_default;
 static byte[][] _text_table;
 static byte[][][] _text_table2;

 // finds the gear for the given speed and interpolates the RPM within it
 void SpeedToRPM(int speed) {
  // Each car takes 65 bytes. Byte 4 is the last gear index, and 5-byte gear entries start at byte
  // 5 (+1 top speed, +2 and +3 RPM bytes). Gear top speeds must ascend for the search below.
  int car = _carID * 65;
  int speedMin = 0;
  int speedMax = 0;
  speed /= 2;
  _int2 = _cars[car + 4] & 0xff;
  _carGear = 0;
  while (_carGear <= _int2) {
   speedMax = _cars[car + 5 + _carGear * 5 + 1] & 0xff;
   if (speed <= speedMax) {
    break;
   }
   speedMin = speedMax;
   _carGear++;
  }
  // Speed above every gear's top: stay in the last gear with RPM pinned at 255.
  if (_carGear == _int2 + 1) {
   _carGear--;
   _carRPM = 255;
  } else {
   if (_carGear == 0) {
    speedMax = _cars[car + 5 + 5 + 1] & 0xff;
    _int1 = (_cars[car + 5 + 5 + 2] & 0xff) * 33 / 255;
    _int2 = 33;
   } else {
    _int1 = (_cars[car + 5 + _carGear * 5 + 2] & 0xff) * 33 / 255;
    _int2 = (_cars[car + 5 + _carGear * 5 + 3] & 0xff) * 33 / 255;
   }
   // Linear RPM within the gear, 0..33 scale. Example: speedMin 40, speedMax 80, bytes 102 and 255
   // give 13 and 33; speed 120 halves to 60, so RPM = 13 + 20 * 20 / 40 = 23. Equal speedMin and
   // speedMax would divide by zero.
   _carRPM = _int1 + (speed - speedMin) * (_int2 - _int1) / (speedMax - speedMin);
  }
 }

 // integer square root from the precalculated table, scaled by the magnitude of x
 static int sqrt(int x) {
  if (x >= 65536) {
   if (x >= 16777216) {
    if (x >= 268435456) {
     if (x >= 1073741824) {
      return SquareRootPrecalc[x >> 24] << 8;
     }
     return SquareRootPrecalc[x >> 22] << 7;
    }
    if (x >= 67108864) {
     return SquareRootPrecalc[x >> 20] << 6;
    }
    return SquareRootPrecalc[x >> 18] << 5;
   }
   if (x >= 1048576) {
    if (x >= 4194304) {
     return SquareRootPrecalc[x >> 16] << 4;
    }
    return SquareRootPrecalc[x >> 14] << 3;
   }
   if (x >= 262144) {
    return SquareRootPrecalc[x >> 12] << 2;
   }
   return SquareRootPrecalc[x >> 10] << 1;
  }
  if (x >= 256) {
   if (x >= 4096) {
    if (x >= 16384) {
     return SquareRootPrecalc[x >> 8];
    }
    return SquareRootPrecalc[x >> 6] >> 1;
   }
   if (x >= 1024) {
    return SquareRootPrecalc[x >> 4] >> 2;
   }
   return SquareRootPrecalc[x >> 2] >> 3;
  }
  if (x >= 0) {
   return SquareRootPrecalc[x] >> 4;
  }
  return 0;
 }

 static Image _text_buffer = null;
 static Image _text_buffer_old = null;
 static int _text_display_time;
 static int _text_anchor;
 static int _text_x;
 static int _text_y;

 static void drawString(String str, int ref_x, int ref_y, int anchor) {
  byte[] tab = new byte[str.length()];
  for (int i = 0; i < str.length(); i++) {
   // Only the low 8 bits of each char are kept.
   tab[i] = (byte) str.charAt(i);
  }
  drawString(tab, ref_x, ref_y, anchor);
 }
}
