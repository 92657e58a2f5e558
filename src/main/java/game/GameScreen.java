/*
 * Runs a rhythm game on a full-screen MIDP canvas. The constructor starts a thread that calls
 * repaint and serviceRepaints in a loop, and each paint moves one of three nested state machines
 * (_mainState, then _menuState or _gameState) forward by one step, then sleeps to fill 40 ms. Key
 * events only mark entries of _keyMap; keyUpdate ages those entries once per pass, and the menu
 * and game code read them and consume them. In play, numbered pastilles are spawned and updated
 * each pass, and pressing the matching digit while one sits between y 110 and 130 scores points,
 * fills the gauge and animates the dancer. High scores, names and the music flag are kept in one
 * 36-byte record of the "KawaiRecord" record store, read at start and written after name entry, on
 * exit and when the canvas is hidden.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class GameScreen extends FullCanvas implements Runnable {

    game_2 midlet;
    /**
     * _paint is true for the length of a paint call so that a nested call returns at once. _ok and
     * _back are cleared and set again on every menu pass from a fresh press.
     */
    boolean _back, _ok, _paint;
    /**
     * run stamps this before each repaint, and paint sleeps until 40 ms have passed since that
     * stamp.
     */
    long last_paint = 0;
    /**
     * GameExit sets this to null, and hideNotify takes null to mean shutdown has already happened.
     * The language picker replaces it with a new instance.
     */
    MultiOutPut mu = null;
    /**
     * Goes up once per pass of the run loop. Animation frames (modulo 2, 3 or 4) and the
     * mega-combo timing are all taken from it.
     */
    int _cptMain;
    /**
     * Fills the dance and level tables, then allocates the rest through GameInit before the thread
     * starts, so run never sees a half-built object.
     */
    public GameScreen(game_2 _m) {
        super();
        _rand = null;
        _languageInit = false;
        // One frame sequence per dance id (DANCE_BASE 0 to DANCE_MISS 6), indexed as
        // _kozoMoves[_anim][_cptAnim].
        _kozoMoves = new byte[][]{
                    { 0, 1, 2, 0 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1, 0 },
                    { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0 },
                    { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0 },
                    { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0 },
                    { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0 },
                    { 0 }                  // STUMBLE
                };

        // Each entry equals the length of the matching _kozoMoves row (for example row 1 has 17
        // frames). The dance and mega-combo loops stop on these lengths.
        _kozoLength = new byte[]{
                    4, 17, 13, 11, 11, 21, 1
                };

        // The three per-level tables have 12 entries each, for levels 0 to 11. At level 5, for
        // example, pastilles get speed 6, one spawns every 25 passes, and a hit scores 8.
        _levelSpeed = new byte[]{
                    2, 3, 4, 4, 5, 6, 6, 7, 8, 8, 9, 10
                };

        _levelFreq = new byte[]{
                    30, 30, 30, 25, 25, 25, 20, 20, 20, 15, 15, 15
                };
        _scorePlus = new byte[]{
                    10, 10, 10, 8, 8, 8, 6, 6, 6, 4, 4, 4
                };
        _level = 0;
        _mainState = S_INTRO;

        midlet = _m;
        GameInit();

        // Started last, after every field the loop and paint read has been set.
        new Thread(this).start();
    }

    /**
     * Callers pass a remainder of Random.nextInt(), so the result is small and never negative.
     * Integer.MIN_VALUE itself would come back unchanged.
     */
    int Abs(int _j) {
        return (_j >= 0 ? _j : 0 - _j);
    }

    /**
     * Draws one play frame in a fixed layer order: background, message, shadow, dancer, interface,
     * pastilles, gauge, score. Each clip change limits the layers that follow it, so the clip is
     * reset to the full screen between groups.
     */
    void Draw_Game(Graphics g) {
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0xffffffff);
        g.fillRect(0, 0, SCR_W, SCR_H);

        // Draw background
        _img[EYE_CATCHER].draw(g, 0, 0, 16 | 4);
        // The four background copies all cycle through frames 0 to 3, one frame per pass of the
        // run loop.
        _img[BG].drawFrame(g, -15, -10, (_cptMain % 4), 16 | 4);
        _img[BG].drawFrame(g, 45, 10, (_cptMain % 4), 16 | 4);
        _img[BG].drawFrame(g, -12, 50, (_cptMain % 4), 16 | 4);
        _img[BG].drawFrame(g, 55, 70, (_cptMain % 4), 16 | 4);

        // Draw text
        if (_message >= 0 && _cptLevel == 0) {
            // A message is hidden while a level transition is counting (_cptLevel > 0), so the
            // transition text has the screen to itself.
            _img[MESSAGE].drawFrame(g, 50, 40, _message, 16 | 2);
        }

        g.setClip(0, 0, SCR_W, SCR_H);
        _img[SHADOW].draw(g, 50, DANCER_Y + 10, 32 | 2);

        // Draw dancer
        switch (_anim) {
            case DANCE_BASE:
                _img[KOZO_0].drawFrame(g, DANCER_X, DANCER_Y, _frameDancer, 32 | 2);
                break;
            case DANCE_1:
                _img[KOZO_1].drawFrame(g, DANCER_X, DANCER_Y, _frameDancer, 32 | 2);
                break;
            case DANCE_2:
                _img[KOZO_2].drawFrame(g, DANCER_X, DANCER_Y, _frameDancer, 32 | 2);
                break;
            case DANCE_3:
                _img[KOZO_3].drawFrame(g, DANCER_X, DANCER_Y, _frameDancer, 32 | 2);
                break;
            case DANCE_4:
                _img[KOZO_4].drawFrame(g, DANCER_X, DANCER_Y, _frameDancer, 32 | 2);
                break;
            // DANCE_COMBO has no sprite here. It is set only in the same pass that switches to
            // G_MEGA_COMBO, and that screen draws its own dancer.
            case DANCE_COMBO:
                break;
            case DANCE_MISS:
                _img[KOZO_7].drawFrame(g, DANCER_X, DANCER_Y, _frameDancer, 32 | 2);
                break;
            default:
                break;
        }
        _img[INTERFACE].drawFrame(g, 91, 0, (_cptMain % 4), 16 | 4);

        // draw interface
        _img[MEGA_COMBO].drawFrame(g, 87, 165, 0, 16 | 4);
        // This clip limits the second interface image to the 94x30 gauge box at (82,178).
        g.setClip(82, 178, 94, 30);
        _img[INTERFACE2].draw(g, 82, 178, 16 | 4);
        // Pastilles are clipped to the strip x 100 to 175, y 0 to 163, so any part drawn outside
        // it is cut off.
        g.setClip(100, 0, 76, 164);

        // draw balls

        for (byte i = 0; i < NB_PASTILLE; i++) {
            // XPLODE1, XPLODE2 and the live states each use their own sprite. DEAD slots draw
            // nothing.
            if (_past[i]._state == XPLODE1) {
                _img[EXPLOSION1].drawFrame(g, _past[i]._posX - 6, _past[i]._posY - 11, _past[i]._cptXplode, 16 | 4);
            } else if (_past[i]._state == XPLODE2) {
                _img[EXPLOSION2].drawFrame(g, _past[i]._posX, _past[i]._posY, _past[i]._cptXplode, 16 | 4);
            } else if (_past[i]._state == INIT || _past[i]._state == MOVE) {
                // Pastille values run from 1 to 9, so frame _value - 1 runs from 0 to 8.
                _img[PASTILLE].drawFrame(g, _past[i]._posX, _past[i]._posY, _past[i]._value - 1, 16 | 4);
            }
        }

        g.setClip(0, 0, SCR_W, SCR_H);

        // draw jauge
        if (_jauge > 0) {
            // The clip width shows the gauge image only in proportion to _jauge. At _jauge 40, the
            // strip from x 82 to 131 (50 px) is visible.
            g.setClip(82, 178, 10 + _jauge, 30);
            // From 84 (JAUGE_MAX - 10) the gauge counts as full, and the blinking push image
            // replaces it as the prompt for key 0.
            if (_jauge < JAUGE_MAX - 10) {
                _img[JAUGE].draw(g, 82, 178, 16 | 4);
            } else {
                _img[PUSH].drawFrame(g, 82, 178, (_cptMain % 2), 16 | 4);
            }

        }

        g.setClip(0, 0, SCR_W, SCR_H);
        _img[SCORE].drawFrame(g, 2, 2, 0, 16 | 4);
        mu.print(g, 50, 2, Integer.toString(_score));
        mu.print(g, 2, -2, 10, 32 | 4);

        // While a level transition counts, string 40 is printed over the play field.
        if (_cptLevel > 0) {
            mu.print(g, 0, 60, 40, 2);
        }
    }

    /**
     * Drops every image and pastille reference and frees the music. Setting mu to null afterwards
     * is what makes hideNotify skip a second shutdown.
     */
    void GameExit() {
        for (byte i = 0; i < NB_IMG; i++) {
            if (_img[i] != null) {
                _img[i] = null;
            }

        }
        for (byte i = 0; i < NB_PASTILLE; i++) {
            if (_past[i] != null) {
                _past[i] = null;
            }

        }
        mu.freeMusic();
        mu = null;
    }

    /**
     * Allocates the input map, image slots, output object, pastille pool and score tables, then
     * loads saved records over the default scores.
     */
    void GameInit() {
        _rand = new Random();

        _keyMap = new byte[NB_KEY];
        _img = new Image2[NB_IMG];
        // mu must exist before Load_Records returns, because every menu and game state prints
        // through it.
        mu = new MultiOutPut(SCR_W, SCR_H, 1, 1);

        // Alloc pastille
        _past = new Pastille[NB_PASTILLE];
        for (byte i = 0; i < NB_PASTILLE; i++) {
            // The pool is fixed at NB_PASTILLE objects. Spawning reuses DEAD slots and never
            // allocates.
            _past[i] = new Pastille(this);

        }
        _highScores = new int[5];
        // Three name bytes per score: the letters of entry i are at i*3, i*3+1 and i*3+2.
        _names = new byte[_highScores.length * 3];
        _tmpLetter = new byte[3];
        // The intro screen measures its 2.5 s and 5 s steps from this time.
        _begin = System.currentTimeMillis();
        Load_Records();
    }

    /**
     * Record layout, 36 bytes: bytes 0 to 19 hold five scores as four decimal digits each, bytes
     * 20 to 34 hold fifteen name letters, and byte 35 holds _isMusic. The defaults are 50, 100,
     * 150, 200 and 250 with the name "zzz", in ascending order like the stored table.
     */
    void Load_Records() {
        // Any exception is swallowed, which leaves the defaults, or whatever was read before the
        // failure, in place.
        try {
            byte[] recordData = new byte[36];
            // initialize default score
            for (byte i = 0; i < _highScores.length; i++) {
                _highScores[i] = 50 * (i + 1);
            }
            for (byte i = 0; i < _highScores.length * 3; i++) {
                _names[i] = 'z';
            }

            // Opening with create=true means a first run gets an empty store instead of an
            // exception.
            RecordStore r = RecordStore.openRecordStore("KawaiRecord", true);
            if (r.getNumRecords() > 0) {
                r.getRecord(1, recordData, 0);
                for (byte i = 0; i < _highScores.length; i++) {
                    // Rebuilds a score from its digits, for example bytes 1,2,3,4 give 1234.
                    _highScores[i] = ((recordData[i * 4] * 1000) + (recordData[i * 4 + 1] * 100) + (recordData[i * 4 + 2] * 10) + recordData[i * 4 + 3]);
                }
                for (byte i = 0; i < _highScores.length * 3; i++) {
                    _names[i] = recordData[20 + i];
                }
                _isMusic = recordData[35];
            } else {
                // On first run a blank 36-byte record is added, so that Save_Records, which opens
                // without create and only calls setRecord, finds record 1 to overwrite.
                r.addRecord(recordData, 0, 36);
            }
            r.closeRecordStore();
            r = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Activates the first DEAD pastille with a random value from 1 to 9 and the current level's
     * speed. When no slot is DEAD, nothing spawns this time.
     */
    void New_Pastille() {
        byte _indice = -1;        
        for (byte i = 0; i < NB_PASTILLE; i++) {
            if (_past[i]._state == DEAD) {
                _indice = i;
                break;
            }
        }
        if (_indice != -1 && _indice <= 9) {
            _past[_indice]._state = INIT;
            // Example: nextInt() returns -13, -13 % 9 is -4, Abs gives 4, and the value is 5. The
            // remainder lies in -8 to 8, so the value is always 1 to 9, which matches the digit
            // keys.
            _past[_indice]._value = (byte)(Abs(_rand.nextInt() % 9) + 1);
            _past[_indice]._speed = _levelSpeed[_level];
        }

    }

    /**
     * Clears the per-round dance, gauge, message and miss state. Score, level and _levelsCleared
     * are left alone, so this also runs between levels.
     */
    void Reset_Data() {
        _key = 0;
        _jauge = 0;
        _cptCombo = 0;
        _cptLevel = 0;
        _anim = DANCE_BASE;
        _cptAnim = 0;
        _cptAnimCombo = 0;
        _frameDancer = 0;
        _stumble = false;
        _message = -1;
        _scrollX = 0;
        _nbMissed = 0;
    }

    /**
     * Setting -1 puts each key in its release sequence (keyUpdate moves it to -2, then 0). A held
     * direction therefore reads as not pressed until it is pressed again.
     */
    void Reset_Direction_Keys() {
        _keyMap[KEY_UP] = -1;
        _keyMap[KEY_DOWN] = -1;
        _keyMap[KEY_LEFT] = -1;
        _keyMap[KEY_RIGHT] = -1;
        _keyMap[KEY_NUM8] = -1;
        _keyMap[KEY_NUM2] = -1;
        _keyMap[KEY_NUM4] = -1;
        _keyMap[KEY_NUM6] = -1;
    }

    /**
     * Writes the layout that Load_Records reads. Each score is split into four decimal digits, a
     * round trip that holds for scores from 0 to 9999.
     */
    void Save_Records() {
        byte[] recordData = new byte[36];
        try {
            // create=false: if the store is missing, this throws and nothing is written, because
            // the exception is swallowed.
            RecordStore r = RecordStore.openRecordStore("KawaiRecord", false);
            if (r.getNumRecords() > 0) {
                for (byte i = 0; i < _highScores.length; i++) {
                    byte j1000, j100, j10, j1;
                    // Example for 1234: j1000 = 1, j100 = (1234 - 1000) / 100 = 2, j10 = (1234 -
                    // 1200) / 10 = 3, j1 = 4.
                    j1000 = (byte)(_highScores[i] / 1000);
                    j100 = (byte) ((_highScores[i] - j1000 * 1000) / 100);
                    j10 = (byte) ((_highScores[i] - (j1000 * 1000 + j100 * 100)) / 10);
                    j1 = (byte) (_highScores[i] % 10);

                    recordData[i * 4] = j1000;
                    recordData[i * 4 + 1] = j100;
                    recordData[i * 4 + 2] = j10;
                    recordData[i * 4 + 3] = j1;
                }
                for (byte i = 0; i < _highScores.length * 3; i++) {
                    recordData[20 + i] = _names[i];
                }
                recordData[35] = _isMusic;
                r.setRecord(1, recordData, 0, 36);
            }
            r.closeRecordStore();
            r = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Runs one game pass. Overlay states (pause, lose, mega combo, level change) draw their own
     * screen and return. G_INIT and G_PLAYING go on to the play logic, which ends by drawing
     * through Draw_Game.
     */
    void Update_Game(Graphics g) {
        // Ages the key map first, so every check below sees this pass's state, and sets _key from
        // a fresh digit press.
        keyUpdate();

        switch (_gameState) {
            // The start of a new game. break, not return, lets this first pass run the play logic
            // too.
            case G_INIT:
                _gameState = G_PLAYING;
                _level = 0;
                _levelsCleared = 0;
                _score = 0;
                _enterScore = false;
                for (byte i = 0; i < NB_PASTILLE; i++) {
                    _past[i]._state = DEAD;
                }
                Reset_Data();
                // _isMusic 0 means music on, and 1 means off.
                if (_isMusic == 0) {
                    mu.startMusic(0);
                }                
                break;

            case G_PLAYING:
                // RIEN !
                break;

            // The pause menu has three items: _curs 0 resumes, 1 quits to the menu, and 2 toggles
            // music.
            case G_PAUSE:
                _img[MENU].draw(g, 0, 0, 16 | 4);
                mu.print(g, 0, 80, 10, 2);
                mu.print(g, 0, 110, 11, 2);
                mu.print(g, 0, 130, 12, 2);
                mu.print(g, 0, 150, 18, 2);
                // The soft-key label changes when the music item is selected.
                if (_curs == 2) {
                    mu.print(g, 2, -2, 21, 32 | 4);
                } else {
                    mu.print(g, 2, -2, 39, 32 | 4);
                }
                if (_isMusic == 0) {
                    mu.print(g, 20, 160, 19, 2);
                } else {
                    mu.print(g, 20, 160, 20, 2);
                }

                // Up and down wrap the cursor through 0, 1 and 2. Setting the keys to -1 consumes
                // the press, so a held key moves the cursor only once.
                if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                    _keyMap[KEY_UP] = -1;
                    _keyMap[KEY_NUM2] = -1;
                    _curs--;
                    if (_curs < 0) {
                        _curs = 2;
                    }

                } else if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                    _keyMap[KEY_DOWN] = -1;
                    _keyMap[KEY_NUM8] = -1;
                    _curs++;
                    if (_curs > 2) {
                        _curs = 0;
                    }
                }
                // The cursor is centred on the selected label: its string id is _curs + 11 for
                // items 0 and 1 (ids 11 and 12) and 18 for item 2, the same ids printed at y 110,
                // 130 and 150.
                if (_curs == 2)
                    _img[CURSOR].drawFrame(g, SCR_W / 2 - mu.getStrTradLength(_curs + 16)*mu.iCharSizeX / 2 - 29, 110 + 20 * _curs, _cptCurs, 16 | 4);
                else
                    _img[CURSOR].drawFrame(g, SCR_W / 2 - mu.getStrTradLength(_curs + 11)*mu.iCharSizeX / 2 - 29, 110 + 20 * _curs, _cptCurs, 16 | 4);

                _cptCurs++;
                if (_cptCurs > 8) {
                    _cptCurs = 0;
                }
                // OK, key 5 and the left soft key all confirm. Each is consumed so the next state
                // does not see the same press.
                if (_keyMap[KEY_OK] > 0 || _keyMap[KEY_NUM5] > 0 || _keyMap[KEY_SOFT1] > 0) {
                    _keyMap[KEY_OK] = -1;
                    _keyMap[KEY_NUM5] = -1;
                    _keyMap[KEY_SOFT1] = -1;
                    if (_curs == 0) {
                        _gameState = G_PLAYING;
                        if (_isMusic == 0) {
                            mu.startMusic(0);
                        }
                    } else if (_curs == 1) {
                        // Quitting goes through S_LOAD_MENU, which frees the game images and then
                        // opens name entry if _enterScore is set.
                        _mainState = S_LOAD_MENU;
                        _cptLoad = 0;
                        
                        mu.freeMusic();
                        // Check whether a high score was reached
                        for (byte i = 0; i < _highScores.length; i++) {
                            if (_score > _highScores[i]) {
                                _enterScore = true;
                                break;
                            }
                        }
                    } else {
                        // Toggling only flips the flag here. Music restarts on resume if the flag
                        // is 0.
                        _isMusic = (byte)(1 - _isMusic);
                    }
                }

                return;

            // The game-over screen waits for a confirm key, then leaves through S_LOAD_MENU and
            // stops and frees the music.
            case G_LOSE:
                _img[LOSE].draw(g, 0, 0, 16 | 4);
                _img[GAME_OVER].draw(g, 15, 10, 16 | 4);
                mu.print(g, 2, -2, 39, 32 | 4);
                if (_keyMap[KEY_OK] > 0 || _keyMap[KEY_NUM5] > 0 || _keyMap[KEY_SOFT1] > 0) {
                    _keyMap[KEY_OK] = -1;
                    _keyMap[KEY_NUM5] = -1;
                    _keyMap[KEY_SOFT1] = -1;
                    _mainState = S_LOAD_MENU;
                    _cptLoad = 0;
                    mu.stopMusic(0);
                    mu.freeMusic();
                    // Highscore ?
                    for (byte i = 0; i < _highScores.length; i++) {
                        if (_score > _highScores[i]) {
                            _enterScore = true;
                            break;
                        }
                    }
                }
                return;

            // Plays the mega-combo animation for a fixed number of passes counted from
            // _cptAnimComboTime, then returns to normal play.
            case G_MEGA_COMBO:
                // _anim is DANCE_COMBO (5), which has 21 frames, so the screen runs for 21*3-2 =
                // 61 passes counted from the triggering pass. _cptAnimCombo advances on every
                // third pass, about 20 steps, which keeps the frame index inside the 21-entry
                // sequence.
                if (_cptMain < _cptAnimComboTime + (_kozoLength[_anim] * 3 - 2)) {
                    g.setClip(0, 0, SCR_W, SCR_H);
                    g.setColor(0xffffffff);
                    g.fillRect(0, 0, SCR_W, SCR_H);
                    // _animCombo, chosen at random as 0 or 1, selects one of two dancer sprites
                    // and the title height.
                    if (_animCombo == 0) {
                        _img[MEGA_COMBO_BIG].drawFrame(g, 23, 25, _cptMain % 3, 16 | 4);
                        _img[KOZO_5].drawFrame(g, 88, DANCER_Y + 15, _kozoMoves[_anim][_cptAnimCombo], 2 | 32);
                    } else {
                        _img[MEGA_COMBO_BIG].drawFrame(g, 23, 10, _cptMain % 3, 16 | 4);
                        _img[KOZO_6].drawFrame(g, 88, DANCER_Y + 15, _kozoMoves[_anim][_cptAnimCombo], 2 | 32);
                    }
                    if (_cptMain % 3 == 0) {
                        _cptAnimCombo++;
                    }
                } else {
                    _anim = DANCE_BASE;
                    _gameState = G_PLAYING;
                    _cptAnim = 0;
                }
                return;

            // Runs one step per pass over four passes: draw the won screen, advance the level and
            // drop the old background, load the new background and music, then reset and resume.
            // Memory is freed and collected in one pass before the next load.
            case G_CHANGE_LEVEL:
                _cptLevel++;                
                if (_cptLevel == 1) {                    
                    _img[LEVEL_WON].draw(g, 0, 0, 16 | 4);
                    mu.print(g, -20, 40, 6, 8);
                    mu.print(g, -20, 60, 7, 8);
                    mu.print(g, -20, 80, 8, 8);
                    
                } else if (_cptLevel == 2) {
                    // Only _level wraps. The level-clear threshold in the play logic uses
                    // _levelsCleared.
                    _level++;
                    _levelsCleared++;
                    // After level 11 the game wraps back to level 0. The per-level tables have 12
                    // entries, so indexing past 11 would throw. _levelsCleared goes on counting.
                    if (_level > 11) {
                        _level = 0;
                    }
                    if (_img[BG] != null) {
                        _img[BG] = null;
                    }
                    mu.freeMusic();
                    System.gc();
                    
                } else if (_cptLevel == 3) {
                    // Backgrounds cycle every four levels: levels 0, 4 and 8 use bg_a, 1, 5 and 9
                    // use bg_b, and so on. Every level loads the same tune.
                    switch (_level) {
                        case 0:
                        case 4:
                        case 8:
                            _img[BG] = new Image2("/gfx/bg_a.png", 4, 1, true);
                            mu.loadMidiWaveFile("/level/0.mid", true, true, 0);
                            break;
                        case 1:
                        case 5:
                        case 9:
                            _img[BG] = new Image2("/gfx/bg_b.png", 4, 1, true);
                            mu.loadMidiWaveFile("/level/0.mid", true, true, 0);
                            break;
                        case 2:
                        case 6:
                        case 10:
                            _img[BG] = new Image2("/gfx/bg_c.png", 4, 1, true);
                            mu.loadMidiWaveFile("/level/0.mid", true, true, 0);
                            break;
                        case 3:
                        case 7:
                        case 11:
                            _img[BG] = new Image2("/gfx/bg_d.png", 4, 1, true);
                            mu.loadMidiWaveFile("/level/0.mid", true, true, 0);
                            break;
                    }
                    System.gc();                    
                } else if (_cptLevel == 4) {
                    // Resetting _cptLevel to 0 both ends this state and lets the level-clear check
                    // fire again.
                    _cptLevel = 0;
                    Reset_Data();
                    _gameState = G_PLAYING;
                    if (_isMusic == 0) {
                        mu.startMusic(0);
                    }
                }

                return;
            // Every other state returns as well, so the play logic below runs only for G_INIT and
            // G_PLAYING.
            default:
                return;
        }

        // Left soft key pauses the game
        if (_keyMap[KEY_SOFT1] > 0) {
            _keyMap[KEY_SOFT1] = -1;
            _gameState = G_PAUSE;
            _curs = 0;
            // The music is stopped on pause and started again on resume only if _isMusic is 0.
            mu.stopMusic(0);
            return;
        }
        // Fifteen misses end the game. _nbMissed returns to 0 only in Reset_Data, so misses build
        // up across the whole level.
        if (_nbMissed >= 15) {
            _gameState = G_LOSE;
            _curs = 0;
            return;
        }
        // The mega combo is armed only once the gauge reads full, at 84 or more, and is fired by
        // key 0.
        if (_jauge >= JAUGE_MAX - 10) {            
            if (_keyMap[KEY_NUM0] > 0) {                
                _keyMap[KEY_NUM0] = -1;
                // Reset jauge
                _jauge = 0;
                _anim = DANCE_COMBO;
                _cptAnim = 0;
                _cptLoop = 0;
                _cptCombo = 1;
                _stumble = false;
                // Picks a message frame from 0 to 4. Frame 5 is kept for the stumble message.
                _message = (byte) Abs(_rand.nextInt() % 5);
                _cptMessage = 0;
                _animCombo = Abs(_rand.nextInt() % 2);
                // Records the pass on which the combo started, which the G_MEGA_COMBO timer
                // measures from.
                _cptAnimComboTime = _cptMain;
                _cptAnimCombo = 0;
                for (byte i = 0; i < NB_PASTILLE; i++) {
                    if (_past[i] != null) {
                        if (_past[i]._state == MOVE) {
                            // Every pastille still moving pays double. At level 0 that is 2 * 10 =
                            // 20 points each.
                            _score += (_scorePlus[_level] * 2);
                            _past[i]._state = XPLODE1;
                            _past[i]._cptXplode = 0;
                        }
                    }
                }
                // _cptCombo was set to 1, so after the animation spawning stays paused until that
                // counter runs out.
                _gameState = G_MEGA_COMBO;
            }            
        }
        // A level is cleared at 400 points times (levels cleared+1): 400 for the first level, 800
        // for the second, and 5200 for level 0 again after the wrap.
        // _cptLevel==0 stops this from firing again while the transition is already counting.
        if (_score >= SCORE_MAX * (_levelsCleared + 1) && _cptLevel == 0) {
            _cptLevel = 1;
            // Moving pastilles explode without scoring, so the field clears during the 25-pass
            // countdown before G_CHANGE_LEVEL.
            for (byte i = 0; i < NB_PASTILLE; i++) {
                if (_past[i] != null) {
                    if (_past[i]._state == MOVE) {
                        _past[i]._state = XPLODE1;
                        _past[i]._cptXplode = 0;
                    }
                }
            }
        }

        // Spawns on each pass that is a multiple of the level's interval, for example every 30
        // passes at level 0. Nothing spawns while the combo counter or a level transition is
        // running.
        if (_cptPastille % _levelFreq[_level] == 0 && _cptCombo == 0 && _cptLevel == 0) {

            New_Pastille();            
        }

        // Every pastille is updated every pass, including DEAD and exploding ones.
        for (byte i = 0; i < NB_PASTILLE; i++) {
            _past[i].Update();

        }

        // _key holds the digit from keyUpdate. Every moving pastille with that value inside the
        // hit zone scores, so two pastilles showing the same digit can both be hit with one press.
        if (_key > 0) {            
            for (byte i = 0; i < NB_PASTILLE; i++) {
                if (_past[i]._state == MOVE && _past[i]._value == _key) {
                    // Both ends of the zone are inclusive: a pastille at y 110 or y 130 still
                    // counts.
                    if (_past[i]._posY >= ZONE_TOP && _past[i]._posY <= ZONE_BOTTOM) {
                        _past[i]._state = XPLODE1;
                        _past[i]._cptXplode = 0;
                        _score += _scorePlus[_level];
                        _message = (byte) Abs(_rand.nextInt() % 5);
                        _cptMessage = 0;
                        // The gauge stops growing once it reaches 84. From 0, nine hits give 10,
                        // 20 and so on up to 90.
                        if (_jauge < JAUGE_MAX - 10) {
                            _jauge += JAUGE_DIFF;
                        }
                        if (_anim == DANCE_BASE) {
                            // A new dance (1 to 4) starts only when the dancer is idle, so a
                            // running dance is never cut off by a later hit.
                            _anim = (byte) (1 + Abs(_rand.nextInt() % 4));
                            _cptAnim = 0;
                        }
                    }
                }
            }
            // Clearing _key makes each press count on one pass only, even when nothing matched.
            _key = 0;
        }
        if (_anim != DANCE_COMBO) {
            // The frame is read before _cptAnim can move past the end. The bounds check below
            // resets it in the same pass.
            _frameDancer = _kozoMoves[_anim][_cptAnim];
            if (_cptMain % 3 == 0) {
                _cptAnim++;
            }
            // When a dance finishes, the dancer goes back to the base pose.
            if (_cptAnim >= _kozoLength[_anim]) {
                _anim = DANCE_BASE;
                _cptAnim = 0;
            }
        }

        // A missed pastille (Pastille.Update) sets _stumble and puts _cptStumble back to 0.
        if (_stumble) {
            // While stumbling, the single miss frame and message 5 override the dance. Because
            // _cptStumble starts from 0, the stumble lasts four passes.
            _frameDancer = _kozoMoves[DANCE_MISS][0];
            _cptStumble++;
            _message = 5;
            _anim = DANCE_MISS;
            _cptAnim = 0;
            if (_cptStumble > 3) {
                _stumble = false;
                _cptAnim = 0;
                _anim = DANCE_BASE;
            }
        }
        // Drawing comes after all logic, so the frame shows this pass's hits, explosions and
        // dancer pose.
        Draw_Game(g);

        _cptPastille++;
        // After a mega combo, _cptCombo counts from 1 to 10 and then stops, which holds back
        // spawning for those passes.
        if (_cptCombo > 0) {
            _cptCombo++;
            if (_cptCombo > 10) {
                _cptCombo = 0;
            }
        }
        // The level-clear check sets _cptLevel to 1; after 25 more passes the game moves to
        // G_CHANGE_LEVEL, which starts its own count from 0.
        if (_cptLevel > 0) {
            _cptLevel++;
            if (_cptLevel > 25) {
                _cptLevel = 0;
                _gameState = G_CHANGE_LEVEL;
                mu.stopMusic(0);
            }
        }
        // Messages vanish after 10 passes, except during a combo dance.
        if (_message >= 0) {
            _cptMessage++;
            if (_cptMessage > 10) {
                if (_anim != DANCE_COMBO) {
                    _message = -1;
                }
            }
        }
    }

    /**
     * Runs one menu pass: draws the menu backdrop, turns this pass's confirm or back press into
     * _ok or _back, then runs the submenu in _menuState. A submenu change takes effect on the next
     * pass.
     */
    void Update_Menu(Graphics g) {
        keyUpdate();
        _img[MENU].draw(g, 0, 0, 16 | 4);

        // Both flags are cleared every pass, so a press acts only on the pass it is consumed.
        _ok = false;
        _back = false;
        if (_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0) {
            _keyMap[KEY_SOFT1] = -1;
            _keyMap[KEY_NUM5] = -1;
            _keyMap[KEY_OK] = -1;
            _ok = true;
        } else if (_keyMap[KEY_SOFT2] > 0) {
            _keyMap[KEY_SOFT2] = -1;
            _back = true;
        }

        switch (_menuState) {
            // The main menu has six items with string ids 0 to 5. _curs wraps between 0 and 5.
            case M_MAIN:
                mu.print(g, 2, -2, 39, 32 | 4);                
                if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                    _keyMap[KEY_UP] = -1;
                    _keyMap[KEY_NUM2] = -1;
                    _curs--;
                    if (_curs < 0) {
                        _curs = 5;
                    }

                } else if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                    _keyMap[KEY_DOWN] = -1;
                    _keyMap[KEY_NUM8] = -1;
                    _curs++;
                    if (_curs > 5) {
                        _curs = 0;
                    }

                }

                // print menu choice
                for (byte i = 0; i < 6; i++) {
                    // Items are drawn at y 73, 93, ... 173. The cursor below uses the same 73 +
                    // 20*_curs.
                    mu.print(g, 0, 73 + 20  * i, i, 2);
                }

                switch (_curs) {
                    case 0:
                        // Starting a game goes through S_LOAD_GAME, which loads the game images
                        // over two passes.
                        if (_ok) {
                            _mainState = S_LOAD_GAME;
                            _cptLoad = 0;
                        }
                        break;
                    case 1:
                        if (_ok) {
                            _menuState = M_HELP;                            
                            _help = 0;
                        }
                        break;
                    case 2:
                        if (_ok) {
                            _menuState = M_SCORES;
                            
                        }
                        break;
                    case 3:
                        if (_ok) {
                            _menuState = M_OPTIONS;
                            _curs = 0;
                        }

                        break;
                    case 4:
                        if (_ok) {
                            _menuState = M_CREDITS;                            
                            _credit = 0;
                        }
                        break;
                    case 5:
                        if (_ok) {
                            _mainState = S_EXIT;
                        }                        
                        break;
                    default:
                        break;
                }
                // Centres the cursor on the selected label using that label's length in
                // characters.
                _img[CURSOR].drawFrame(g, SCR_W / 2 - mu.getStrTradLength(_curs)*mu.iCharSizeX / 2 - 29, 73 + 20 * _curs, _cptCurs, 16 | 4);
                break;

            // Help has four pages (_help 0 to 3), and each page prints five strings. The last page
            // has no soft-key label.
            case M_HELP:
                mu.print(g, -2, -2, 9, 32 | 8);
                if (_help == 0) {
                    for (byte i = 0; i < 5; i++) {
                        mu.print(g, 0, 80 + 20 * i, i + 24, 2);
                    }
                    mu.print(g, 2, -2, 41, 32 | 4);
                } else if (_help == 1) {
                    for (byte i = 0; i < 5; i++) {
                        mu.print(g, 0, 80 + 20 * i, i + 29, 2);
                    }
                    mu.print(g, 2, -2, 41, 32 | 4);
                } else if (_help == 2) {
                    for (byte i = 0; i < 5; i++) {
                        mu.print(g, 0, 80 + 20 * i, i + 49, 2);
                    }
                    mu.print(g, 2, -2, 41, 32 | 4);
                } else {
                    for (byte i = 0; i < 5; i++) {
                        mu.print(g, 0, 80 + 20 * i, i + 54, 2);
                    }
                    
                }

                // OK steps through pages 0 to 2. On page 3, OK or back at any page returns to the
                // main menu.
                if ((_ok && _help < 3)) {
                    _help++;
                } else if (_back || (_ok && _help == 3)) {
                    _menuState = M_MAIN;
                    _curs = 0;
                }


                break;

            // Credits have two pages. Any direction key switches between them.
            case M_CREDITS:
                mu.print(g, -2, -2, 9, 32 | 8);
                if (_credit == 0) {
                    for (byte i = 0; i < 5; i++) {
                        mu.print(g, 0, 80 + 20 * i, 13 + i, 2);
                    }
                    mu.print(g, 2, -2, 41, 32 | 4);
                } else if (_credit == 1) {
                    for (byte i = 0; i < 4; i++) {
                        mu.print(g, 0, 80 + 20 * i, 35 + i, 2);
                    }
                    
                }
                if (_keyMap[KEY_NUM2] > 0 || _keyMap[KEY_NUM8] > 0 || _keyMap[KEY_UP] > 0 || _keyMap[KEY_DOWN] > 0) {
                    Reset_Direction_Keys();
                    _credit = (byte)(1 - _credit);
                }
                // OK on page 0 goes to page 1. OK on page 1, or back on either page, returns to
                // the main menu.
                if (_ok && _credit == 0) {
                    _credit = 1;
                } else if (_back || _ok && _credit == 1) {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
                break;

            // Rows are drawn from index 0 at y 160 up to index 4 at y 80, so the best score
            // appears at the top.
            case M_SCORES:
                mu.print(g, -2, -2, 9, 32 | 8);
                for (byte i = 0; i < 5; i++) {
                    mu.printValue(g, 120, 160 - 20 * i, _highScores[i]);
                }
                for (byte i = 0; i < 5; i++) {
                    // Stored letters are ASCII lowercase, and subtracting 97 turns 'a' to 'z' into
                    // font frames 0 to 25.
                    _img[FONT].drawFrame(g, 40, 160 - 20 * i, _names[i * 3] - 97, 16 | 4);
                    _img[FONT].drawFrame(g, 50, 160 - 20 * i, _names[i * 3 + 1] - 97, 16 | 4);
                    _img[FONT].drawFrame(g, 60, 160 - 20 * i, _names[i * 3 + 2] - 97, 16 | 4);
                }
                if (_ok || _back) {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
                break;

            // Options has two items: _curs 0 toggles music and _curs 1 opens the language picker.
            case M_OPTIONS:
                mu.print(g, -2, -2, 9, 32 | 8);
                mu.print(g, 0, 80, 18, 2);
                if (_curs == 0) {
                    mu.print(g, 2, -2, 21, 32 | 4);
                } else {
                    mu.print(g, 2, -2, 39, 32 | 4);
                }
                if (_isMusic == 0) {
                    mu.print(g, 0, 100, 19, 2);                    
                } else {                    
                    mu.print(g, 0, 100, 20, 2);                    
                }                
                mu.print(g, 0, 120, 42, 2);
                // With only two items, any vertical key flips the cursor between 0 and 1.
                if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0 || _keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                    Reset_Direction_Keys();
                    _curs = (byte) (1 - _curs);
                }
                // The cursor lines up with string 18 at y 80 or string 42 at y 120, which are the
                // two items printed above.
                _img[CURSOR].drawFrame(g, SCR_W / 2 - mu.getStrTradLength(18 + _curs * 24)*mu.iCharSizeX / 2 - 29, 80 + 40 * _curs, _cptCurs, 16 | 4);

                // The music toggle starts or stops the tune at once. The new flag is saved only at
                // the next Save_Records.
                if (_ok) {
                    if (_curs == 0) {
                        _isMusic = (byte)(1 - _isMusic);
                        if (_isMusic == 0) {
                            mu.startMusic(0);
                        } else {
                            mu.stopMusic(0);
                        }
                    } else {
                        _language = 0;
                        _menuState = M_LANGUAGE;
                    }

                } else if (_back) {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
                break;

            // Name entry picks three letters, each in 0 to 25. Down and up step through them with
            // wrap-around, and OK fixes the current letter and moves to the next.
            case M_ENTER_SCORE:
                // _cptLetter goes up here and again at the end of the case, two per pass. With %
                // 10 < 5, the active letter shows on three passes out of every five.
                _cptLetter++;
                mu.print(g, 0, 75, 22, 2);
                mu.print(g, 0, 95, 23, 2);
                mu.print(g, 2, -2, 39, 32 | 4);
                if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                    _keyMap[KEY_DOWN] = -1;
                    _keyMap[KEY_NUM8] = -1;
                    _tmpLetter[_nbLetter]++;
                    if (_tmpLetter[_nbLetter] > 25) {
                        _tmpLetter[_nbLetter] = 0;
                    }

                } else if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                    _keyMap[KEY_UP] = -1;
                    _keyMap[KEY_NUM2] = -1;
                    _tmpLetter[_nbLetter]--;
                    if (_tmpLetter[_nbLetter] < 0) {
                        _tmpLetter[_nbLetter] = 25;
                    }

                } else {
                    if (_ok) {
                        _ok = false;
                        // On the third letter, the score is placed into the table and saved.
                        if (_nbLetter >= 2) {
                            byte slot = 0;
                            // High scores are kept in ascending order, with index 4 the best. slot
                            // ends as the highest one whose score is not above the new one.
                            for (byte i = 0; i < 5; i++) {
                                if (_score >= _highScores[i]) {
                                    slot = i;
                                }

                            }
                            // Example: scores 50, 100, 150, 200, 250 and a new 170 give slot 2.
                            // Entries 0 and 1 take 100 and 150, the 170 goes into slot 2, and the
                            // old lowest score (50) is dropped.
                            if (slot > 0) {
                                // --- Shift scores and player names --
                                for (byte i = 0; i < slot; i++) {
                                    _highScores[i] = _highScores[i + 1];
                                    _names[i * 3] = _names[i * 3 + 3];
                                    _names[i * 3 + 1] = _names[i * 3 + 4];
                                    _names[i * 3 + 2] = _names[i * 3 + 5];
                                }
                            }

                            _highScores[slot] = _score;
                            // Letters 0 to 25 are stored as ASCII 'a' to 'z', the form the scores
                            // screen reads.
                            _names[slot * 3] = (byte)(_tmpLetter[0] + 97);
                            _names[slot * 3 + 1] = (byte)(_tmpLetter[1] + 97);
                            _names[slot * 3 + 2] = (byte)(_tmpLetter[2] + 97);

                            // Saving right away keeps the new entry even if the game is closed
                            // from the scores screen.
                            _menuState = M_SCORES;
                            Save_Records();
                        } else {
                            _nbLetter++;
                        }
                    }
                }
                if (_nbLetter == 0) {
                    if (_cptLetter % 10 < 5) {
                        _img[FONT].drawFrame(g, 65, 130, _tmpLetter[0], 16 | 4);
                    }
                } else if (_nbLetter == 1) {
                    _img[FONT].drawFrame(g, 65, 130, _tmpLetter[0], 16 | 4);
                    if (_cptLetter % 10 < 5) {
                        _img[FONT].drawFrame(g, 79, 130, _tmpLetter[1], 16 | 4);
                    }
                } else {
                    _img[FONT].drawFrame(g, 65, 130, _tmpLetter[0], 16 | 4);
                    _img[FONT].drawFrame(g, 79, 130, _tmpLetter[1], 16 | 4);
                    if (_cptLetter % 10 < 5) {
                        _img[FONT].drawFrame(g, 93, 130, _tmpLetter[2], 16 | 4);
                    }
                }

                _cptLetter++;

                break;

                // Six languages are laid out as two columns of three. _language 0 to 2 is the left
                // column at x 37 and 3 to 5 the right column at x 119, with rows 43 px apart.
                case M_LANGUAGE:                    

                if (!_languageInit) {
                    mu.print(g, -2, -2, 9, 32 | 8);
                }
                mu.print(g, 2, -2, 39, 32 | 4);
                for (_cptFlags = 0; _cptFlags < 6; _cptFlags++) {
                    if (_cptFlags < 3) {
                        if (_cptFlags != _language) {
                            // Each flag has two frames: frame 2n when selected and 2n+1 otherwise.
                            _img[FLAGS].drawFrame(g, 37, 70 + 43 * _cptFlags, 1 + _cptFlags * 2, 16 | 4);
                        } else {
                            _img[FLAGS].drawFrame(g, 37, 70 + 43 * _cptFlags, _cptFlags * 2, 16 | 4);
                        }
                    } else {
                        if (_cptFlags != _language) {
                            _img[FLAGS].drawFrame(g, 119, 70 + 43 * (_cptFlags - 3), 1 + _cptFlags * 2, 16 | 4);
                        } else {
                            _img[FLAGS].drawFrame(g, 119, 70 + 43 * (_cptFlags - 3), _cptFlags * 2, 16 | 4);
                        }
                    }

                }
                
                if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                    _keyMap[KEY_UP] = -1;
                    _keyMap[KEY_NUM2] = -1;
                    _language--;
                    if (_language < 0) {
                        _language = 5;
                    }

                } else if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                    _keyMap[KEY_DOWN] = -1;
                    _keyMap[KEY_NUM8] = -1;
                    _language++;
                    if (_language > 5) {
                        _language = 0;
                    }
                } else if (_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0){
                    _keyMap[KEY_RIGHT] = -1;
                    _keyMap[KEY_NUM6] = -1;
                    // Left and right jump between columns without wrapping. From 1, right gives 4;
                    // from 4, right gives 7, which is more than 5, so it falls back to 4.
                    _language += 3;
                    if (_language > 5) {
                        _language -= 3;
                    }
                } else if (_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0) {
                    _keyMap[KEY_LEFT] = -1;
                    _keyMap[KEY_NUM4] = -1;
                    _language -= 3;
                    if (_language < 0) {
                        _language += 3;
                    }
                }

                if (_language < 3) {
                    _img[CURSOR].drawFrame(g, 13, 78 + 43 * _language, _cptCurs, 16 | 4);
                } else {
                    _img[CURSOR].drawFrame(g, 95, 78 + 43 * (_language - 3), _cptCurs, 16 | 4);
                }

                // Confirming sets the shared language code and then builds a new MultiOutPut, so
                // everything printed after this goes through an instance created under the new
                // code.
                if (_ok) {                    
                    switch (_language) {
                        case 0:
                            game_2.sLang = "fr";
                            break;
                        case 1:
                            game_2.sLang = "de";
                            break;
                        case 2:
                            game_2.sLang = "en";
                            break;
                        case 3:
                            game_2.sLang = "es";
                            break;
                        case 4:
                            game_2.sLang = "it";
                            break;
                        case 5:
                            game_2.sLang = "pt";
                            break;
                        default:
                            break;
                    }
                    mu = null;
                    System.gc();
                    mu = new MultiOutPut(SCR_W, SCR_H, 1, 1);
                    _menuState = M_MAIN;
                    _curs = 0;
                    _languageInit = false;
                }
                // Back leaves without a change; only a set _languageInit would require an OK.
                if (!_languageInit && _back) {
                    _menuState = M_MAIN;
                    _curs = 0;
                    _languageInit = false;
                }
                break;

        }
        _cptCurs++;
        if (_cptCurs > 8) {
            _cptCurs = 0;
        }
    }

    /**
     * Called when the canvas is hidden. It saves records, frees resources and ends the MIDlet, the
     * same shutdown that run performs.
     */
    protected void hideNotify() {        
        // notifyDestroyed hides the canvas too; after run() or an earlier call has left, mu is null.
        if (mu == null) {
            return;
        }
        Save_Records();
        GameExit();
        System.gc();
        midlet.destroyApp(false);
    }

    /**
     * Marks a key as freshly pressed (1). The negative values are the device codes this canvas
     * handles for the arrow, select and soft keys; any other code is ignored.
     */
    protected void keyPressed(int _k) {
        switch (_k) {
            case -1:
                _keyMap[KEY_UP] = 1;
                break;
            case -2:
                _keyMap[KEY_DOWN] = 1;
                break;
            case -3:
                _keyMap[KEY_LEFT] = 1;
                break;
            case -4:
                _keyMap[KEY_RIGHT] = 1;
                break;
            case -5:
                _keyMap[KEY_OK] = 1;
                break;
            case -6:
                _keyMap[KEY_SOFT1] = 1;
                break;
            case -7:
                _keyMap[KEY_SOFT2] = 1;
                break;
            case Canvas.KEY_NUM0:
                _keyMap[KEY_NUM0] = 1;
                break;
            case Canvas.KEY_NUM1:
                _keyMap[KEY_NUM1] = 1;
                break;
            case Canvas.KEY_NUM2:
                _keyMap[KEY_NUM2] = 1;
                break;
            case Canvas.KEY_NUM3:
                _keyMap[KEY_NUM3] = 1;
                break;
            case Canvas.KEY_NUM4:
                _keyMap[KEY_NUM4] = 1;
                break;
            case Canvas.KEY_NUM5:
                _keyMap[KEY_NUM5] = 1;
                break;
            case Canvas.KEY_NUM6:
                _keyMap[KEY_NUM6] = 1;
                break;
            case Canvas.KEY_NUM7:
                _keyMap[KEY_NUM7] = 1;
                break;
            case Canvas.KEY_NUM8:
                _keyMap[KEY_NUM8] = 1;
                break;
            case Canvas.KEY_NUM9:
                _keyMap[KEY_NUM9] = 1;
                break;
            case Canvas.KEY_POUND:
                _keyMap[KEY_POUND] = 1;
                break;
            case Canvas.KEY_STAR:
                _keyMap[KEY_STAR] = 1;
                break;
        }
    }

    /**
     * Marks a key as released (-1). keyUpdate then steps it to -2 and 0 on the next two passes.
     */
    protected void keyReleased(int _k) {
        switch (_k) {
            case -1:
                _keyMap[KEY_UP] = -1;
                break;
            case -2:
                _keyMap[KEY_DOWN] = -1;
                break;
            case -3:
                _keyMap[KEY_LEFT] = -1;
                break;
            case -4:
                _keyMap[KEY_RIGHT] = -1;
                break;
            case -5:
                _keyMap[KEY_OK] = -1;
                break;
            case -6:
                _keyMap[KEY_SOFT1] = -1;
                break;
            case -7:
                _keyMap[KEY_SOFT2] = -1;
                break;
            case Canvas.KEY_NUM0:
                _keyMap[KEY_NUM0] = -1;
                break;
            case Canvas.KEY_NUM1:
                _keyMap[KEY_NUM1] = -1;
                break;
            case Canvas.KEY_NUM2:
                _keyMap[KEY_NUM2] = -1;
                break;
            case Canvas.KEY_NUM3:
                _keyMap[KEY_NUM3] = -1;
                break;
            case Canvas.KEY_NUM4:
                _keyMap[KEY_NUM4] = -1;
                break;
            case Canvas.KEY_NUM5:
                _keyMap[KEY_NUM5] = -1;
                break;
            case Canvas.KEY_NUM6:
                _keyMap[KEY_NUM6] = -1;
                break;
            case Canvas.KEY_NUM7:
                _keyMap[KEY_NUM7] = -1;
                break;
            case Canvas.KEY_NUM8:
                _keyMap[KEY_NUM8] = -1;
                break;
            case Canvas.KEY_NUM9:
                _keyMap[KEY_NUM9] = -1;
                break;
            case Canvas.KEY_POUND:
                _keyMap[KEY_POUND] = -1;
                break;
            case Canvas.KEY_STAR:
                _keyMap[KEY_STAR] = -1;
                break;
        }
    }

    /**
     * Ages each key once per pass. A held key counts 1, 2 and so on and stops at 20. A released or
     * consumed key (-1) goes to -2 and then to 0. Every reader tests > 0, so any value of 0 or
     * less counts as up.
     */
    void keyUpdate() {
        byte i;
        for (i = 0; i < NB_KEY; i++) {
            if (_keyMap[i] > 0 && _keyMap[i] < 20) {
                _keyMap[i]++;
            } else if (_keyMap[i] == -1) {
                _keyMap[i] = -2;
            } else if (_keyMap[i] == -2) {
                _keyMap[i] = 0;
            }
        }
        // KEY_NUM1 to KEY_NUM9 follow KEY_NUM0, so _key becomes the digit 1-9. Only the first two
        // frames of a hold count as a hit, which stops a held key from matching every pastille
        // that follows. When several keys qualify, the highest digit wins.
        for (i = KEY_NUM1; i <= KEY_NUM9; i++) {
            if (_keyMap[i] > 0 && _keyMap[i] < 3) {
                _key = (byte)(i - KEY_NUM0);
            }
        }
    }

    /**
     * Entry point for each frame. It draws the current main state, then sleeps so that a pass of
     * the run loop takes at least 40 ms, about 25 frames per second.
     */
    public void paint(Graphics g) {
        // Skips a nested call while a frame is still being drawn.
        if (_paint)
            return;
        _paint = true;        
        // Manage state-machine
        switch (_mainState) {
            case S_INTRO:
                g.setClip(0, 0, SCR_W, SCR_H);
                g.setColor(0xffffffff);
                g.fillRect(0, 0, SCR_W, SCR_H);
                // Both logo images load on the first intro frame and stay until S_LOAD_BEGIN drops
                // them.
                if (_media == null) {
                    _media = new Image2("/gfx/mediaplazza.png", 1, 1, true);
                }
                if (_efusion == null) {
                  _efusion = new Image2("/gfx/efusion.png", 1, 1, true);
                }
                // The first logo shows for 2.5 s, the second until 5 s, both timed from _begin set
                // in GameInit.
                if (System.currentTimeMillis() - _begin < 2500) {
                    _media.draw(g, SCR_W / 2, SCR_H / 2, 1 | 2);
                } else if (System.currentTimeMillis() - _begin < 5000) {
                    _efusion.draw(g, SCR_W / 2, SCR_H / 2, 1 | 2);
                } else {
                    _mainState = S_LOAD_BEGIN;
                    _cptLoad = 0;
                }
                
                break;

            // Takes two passes. The first frees the logos and loads only the intro image, which is
            // then shown while the second pass loads the menu and shared images.
            case S_LOAD_BEGIN:
                if (_cptLoad == 0) {
                    _cptLoad = 1;

                    if (_media != null) {
                        _media = null;

                    }
                    if (_efusion != null) {
                        _efusion = null;

                    }                    
                    System.gc();
                    _img[INTRO] = new Image2("/gfx/introscreen.png", 1, 1, true);
                } else {
                    _img[FONT] = new Image2("/gfx/RegularFont1.png", 13, 5, true);
                    _img[MENU] = new Image2("/gfx/menuscreen.png", 1, 1, true);
                    _img[CURSOR] = new Image2("/gfx/curseur.png", 1, 9, true);
                    _img[PASTILLE] = new Image2("/gfx/pastilles.png", 3, 3, true);
                    _img[EXPLOSION1] = new Image2("/gfx/pastilles_explode.png", 6, 1, true);
                    _img[EXPLOSION2] = new Image2("/gfx/pastilles_fade.png", 7, 1, true);
                    _img[JAUGE] = new Image2("/gfx/interface_3.png", 1, 1, true);
                    _img[PUSH] = new Image2("/gfx/push.png", 2, 1, true);
                    _img[SCORE] = new Image2("/gfx/interface_score.png", 1, 2, true);
                    _img[SHADOW] = new Image2("/gfx/shadow.png", 1, 1, true);
                    _img[MESSAGE] = new Image2("/gfx/messages.png", 1, 6, true);
                    _img[FLAGS] = new Image2("/gfx/flags.png", 2, 6, true);
                    _mainState = S_MENU;
                    _menuState = M_MAIN;
                    System.gc();
                }
                // INTRO is set on the first pass, so it can be drawn on both passes.
                _img[INTRO].draw(g, 0, 0, 16 | 4);
                break;

            // Takes two passes. The first frees the intro image while the menu screen and string 6
            // are shown; the second loads every play image and the level tune, then starts at
            // G_INIT.
            case S_LOAD_GAME:
                if (_cptLoad == 0) {
                    if (_img[INTRO] != null) {
                        _img[INTRO] = null;

                    }
                    System.gc();
                    _cptLoad = 1;
                } else {
                    _img[BG] = new Image2("/gfx/bg_a.png", 4, 1, true);
                    _img[KOZO_0] = new Image2("/gfx/player_E_00.png", 3, 1, true);
                    _img[KOZO_1] = new Image2("/gfx/player_E_01.png", 3, 3, true);
                    _img[KOZO_2] = new Image2("/gfx/player_E_02.png", 3, 2, true);
                    _img[KOZO_3] = new Image2("/gfx/player_E_03.png", 3, 2, true);
                    _img[KOZO_4] = new Image2("/gfx/player_E_04.png", 5, 1, true);
                    _img[KOZO_5] = new Image2("/gfx/player_E_05.png", 3, 2, true);
                    _img[KOZO_6] = new Image2("/gfx/player_E_06.png", 3, 2, true);
                    _img[KOZO_7] = new Image2("/gfx/player_E_07.png", 1, 1, true);
                    _img[INTERFACE] = new Image2("/gfx/interface.png", 4, 1, true);
                    _img[INTERFACE2] = new Image2("/gfx/interface_2.png", 1, 1, true);
                    _img[MEGA_COMBO] = new Image2("/gfx/interface_4.png", 1, 2, true);
                    _img[LOSE] = new Image2("/gfx/screen_01.png", 1, 1, true);
                    _img[LEVEL_WON] = new Image2("/gfx/screen_02.png", 1, 1, true);
                    _img[GAME_OVER] = new Image2("/gfx/gameover_big.png", 1, 1, true);
                    _img[MEGA_COMBO_BIG] = new Image2("/gfx/megacombo_big.png", 1, 3, true);
                    _img[EYE_CATCHER] = new Image2("/gfx/eye_catcher_bigbg_01.png", 1, 1, true);
                    // Frees any earlier tune before loading, so that only one tune is held at a
                    // time.
                    mu.stopMusic(0);
                    mu.freeMusic();
                    mu.loadMidiWaveFile("/level/0.mid", true, true, 0);
                    _mainState = S_GAME;
                    _gameState = G_INIT;

                    System.gc();
                }
                _img[MENU].draw(g, 0, 0, 16 | 4);
                mu.print(g, 0, 110, 6, 2);
                break;

            // Takes two passes. The first drops every image used only in play; the second opens
            // name entry when the last game qualified, or the main menu otherwise.
            case S_LOAD_MENU:
                if (_cptLoad == 0) {
                    _cptLoad++;
                    if (_img[BG] != null) {
                        _img[BG] = null;                       

                    }
                    if (_img[INTERFACE] != null) {
                        _img[INTERFACE] = null;                       

                    }
                    if (_img[INTERFACE2] != null) {
                        _img[INTERFACE2] = null;                        

                    }
                    if (_img[MEGA_COMBO] != null) {
                        _img[MEGA_COMBO] = null;

                    }
                    if (_img[KOZO_0] != null) {   
                        _img[KOZO_0] = null;                        

                    }
                    if (_img[KOZO_1] != null) {
                        _img[KOZO_1] = null;                        

                    }
                    if (_img[KOZO_2] != null) {
                        _img[KOZO_2] = null;

                    }
                    if (_img[KOZO_3] != null) {
                        _img[KOZO_3] = null;

                    }
                    if (_img[KOZO_4] != null) {
                        _img[KOZO_4] = null;

                    }
                    if (_img[KOZO_5] != null) {
                        _img[KOZO_5] = null;

                    }
                    if (_img[KOZO_6] != null) {
                        _img[KOZO_6] = null;

                    }
                    if (_img[KOZO_7] != null) {
                        _img[KOZO_7] = null;

                    }
                    if (_img[LOSE] != null) {
                        _img[LOSE] = null;

                    }
                    if (_img[LEVEL_WON] != null) {
                        _img[LEVEL_WON] = null;

                    }
                    if (_img[GAME_OVER] != null) {
                        _img[GAME_OVER] = null;

                    }
                    if (_img[MEGA_COMBO_BIG] != null) {
                        _img[MEGA_COMBO_BIG] = null;

                    }
                    if (_img[EYE_CATCHER] != null) {
                        _img[EYE_CATCHER] = null;                        

                    }
                    System.gc();
                    // This break leaves the main switch, so the second step waits for the next
                    // paint.
                    break;
                } else {
                    _mainState = S_MENU;
                    if (_enterScore) {
                        _menuState = M_ENTER_SCORE;
                        _nbLetter = 0;
                        _cptLetter = 0;
                        for (byte j = 0; j < 3; j++) {
                            _tmpLetter[j] = 0;
                        }

                    } else {
                        _menuState = M_MAIN;
                    }
                    _curs = 0;
                }
                break;

            case S_MENU:
                Update_Menu(g);
                break;

            case S_GAME:
                Update_Game(g);
                break;

            default:
                break;
        }

        // Fps handling
        if (System.currentTimeMillis() - last_paint < 40) {
            // Example: if run stamped last_paint 15 ms ago, paint sleeps 25 ms. A frame that
            // already took 40 ms or more does not sleep.
            try {
                Thread.sleep(40 - (System.currentTimeMillis() - last_paint));
            } catch (Exception e) {
            }
        }
        // Cleared last so that a repaint arriving during the sleep is still skipped.
        _paint = false;
    }

    /**
     * The game loop: each pass stamps the time, asks for a repaint and blocks in serviceRepaints
     * until paint returns, so one paint runs per pass. It ends when a menu sets S_EXIT.
     */
    public void run() {
        while (_mainState != S_EXIT) {
            last_paint = System.currentTimeMillis();
            repaint();
            // Waiting here keeps the game logic in paint from running twice for one counter step.
            serviceRepaints();
            // Until the canvas is shown nothing is painted; yielding lets the loop see it shown.
            Thread.yield();
            // Counted after each paint, so every pass of the loop adds one.
            _cptMain++;
        }
        // When the loop exits, records are saved and the MIDlet is ended. GameExit clears mu,
        // which a later hideNotify uses to return early.
        Save_Records();
        GameExit();
        System.gc();
        midlet.destroyApp(false);
    }

    // STATICS VALUES
    final static byte NB_KEY = 19;
    /**
     * Indices into _keyMap, from 0 to 18 (NB_KEY is 19). KEY_NUM0 to KEY_NUM9 must stay
     * consecutive, because keyUpdate computes digits as i - KEY_NUM0.
     */
    final static byte KEY_SOFT1 = 0, KEY_SOFT2 = 1, KEY_UP = 2, KEY_DOWN = 3, KEY_LEFT = 4, KEY_RIGHT = 5,
    KEY_NUM0 = 6, KEY_NUM1 = 7, KEY_NUM2 = 8, KEY_NUM3 = 9, KEY_NUM4 = 10, KEY_NUM5 = 11,
    KEY_NUM6 = 12, KEY_NUM7 = 13, KEY_NUM8 = 14, KEY_NUM9 = 15, KEY_STAR = 16, KEY_POUND = 17, KEY_OK = 18;
    // Dancer images
    final static byte KOZO_0 = 15, KOZO_1 = 16, KOZO_2 = 17, KOZO_3 = 18, KOZO_4 = 19, KOZO_5 = 20, KOZO_6 = 21, KOZO_7 = 22;
    // IMAGE
    final static byte FONT = 3, CURSOR = 2, MENU = 1, INTRO = 0, PASTILLE = 5, EXPLOSION1 = 6, EXPLOSION2 = 7, BG = 4, JAUGE = 8, PUSH = 9, SCORE = 10, SHADOW = 11, MESSAGE = 12, INTERFACE = 13, INTERFACE2 = 14, MEGA_COMBO = 23, LOSE = 24, LEVEL_WON = 25, GAME_OVER = 26, MEGA_COMBO_BIG = 27, FLAGS = 28, EYE_CATCHER = 29;
    // Position frames DANCER
    final static byte DANCE_BASE = 0, DANCE_1 = 1, DANCE_2 = 2, DANCE_3 = 3, DANCE_4 = 4, DANCE_COMBO = 5, DANCE_MISS = 6;
    // Pastille states
    final static byte INIT = 0, MOVE = 1, XPLODE1 = 2, XPLODE2 = 3, DEAD = 4;
    // DEFINE
    final static byte NB_PASTILLE = 9;
    /**
     * Image slots 0 to 29 are named by the constants above. Each slot is loaded and dropped by the
     * loading states that own it.
     */
    final static byte NB_IMG = 30;
    // CONST - STATE MACHINE
    final static byte S_INTRO = 0, S_LOAD_BEGIN = 1, S_LOAD_GAME = 2, S_LOAD_MENU = 3, S_MENU = 4, S_GAME = 5, S_EXIT = 6;
    /**
     * Game sub-states. Only G_INIT and G_PLAYING reach the play logic in Update_Game.
     */
    final static byte G_INIT = 0, G_PLAYING = 1, G_CHANGE_LEVEL = 2, G_PAUSE = 3, G_LOSE = 4, G_MEGA_COMBO = 5;
    // CONST - MENU
    final static byte M_MAIN = 0, M_HELP = 1, M_SCORES = 2, M_OPTIONS = 3, M_CREDITS = 4, M_ENTER_SCORE = 5, M_LANGUAGE = 6;
    // PANEL
    final static short ZONE_TOP = 110, ZONE_BOTTOM = 130; // AREA TO HIT PASTILLE TO GET POINTS
    // JAUGE
    final static byte JAUGE_MAX = 94, JAUGE_DIFF = 10; // JAUGE MAX VALUE AND ADD VALUE
    // SCORE
    final static short SCORE_MAX = 400; // SCORE SIZE TO DETECT A CHANGE LEVEL
    /**
     * Anchor point of the dancer, shared by Draw_Game and the shadow offset.
     */
    final static int DANCER_X = 50;
    final static int DANCER_Y = 173;
    private static final int SCR_W = 176;
    private static final int SCR_H = 208;
    /**
     * 0 means music on and 1 means off. It is stored in byte 35 of the record.
     */
    byte _isMusic;
    boolean _languageInit;
    Random _rand = null;
    // Dancer frame sequences per dance
    byte[][] _kozoMoves;
    // Length of each dancer frame sequence
    byte[] _kozoLength;
    // level & Speed & Freq & Plus
    byte[] _levelSpeed, _levelFreq, _scorePlus;
    /**
     * Current level, always 0 to 11 because G_CHANGE_LEVEL wraps it. It indexes the 12-entry level
     * tables.
     */
    byte _level;
    /**
     * Total levels cleared, never wrapped. It raises the score needed for each next level.
     */
    int _levelsCleared;

    /**
     * Time the intro timing is measured from.
     */
    long _begin;

    // MAIN VALUES
    int _mainState;
    // LOAD VALUES
    int _cptLoad;

    // GAME VALUES
    int _gameState;
    /**
     * 0 when idle. The play code counts it from 1 to 25 before a level change, and G_CHANGE_LEVEL
     * then counts 1 to 4 for its loading steps.
     */
    int _cptLevel;
    /**
     * _keyMap holds the per-key press counter, _names the stored letters, and _tmpLetter the three
     * letters being entered.
     */
    byte[] _keyMap, _names, _tmpLetter;
    byte _key; // Number key pressed last (1-9)
    byte _nbMissed, _nbLetter; // NUMBER OF PASTILLE NOT HITED
    /**
     * _cptCombo blocks spawning after a combo. _cptAnimCombo and _animCombo are the frame step and
     * sprite choice for the mega-combo screen.
     */
    int _cptCombo, _cptAnimCombo, _animCombo;
    int _cptAnimComboTime;
    byte _anim;
    int _cptAnim;
    /**
     * The frame from _kozoMoves that Draw_Game shows in the current dancer sprite.
     */
    byte _frameDancer;
    Image2[] _img;
    int _cptBg, _cptLoop;
    boolean _stumble;
    int _cptStumble;
    Pastille[] _past; // Pastilles
    int _score;
    /**
     * Five scores kept in ascending order, with the best at index 4.
     */
    int[] _highScores;
    int _cptPastille;
    Image2 _media;
    Image2 _efusion;
    int _scrollX;
    /**
     * -1 when no message is shown. Frames 0 to 4 are chosen at random on a hit, and 5 marks a
     * stumble.
     */
    byte _message;
    int _cptMessage, _cptCurs, _cptFlags, _cptLetter;
    // MENU
    int _menuState;
    /**
     * _curs is the selected item of whichever menu is active. It is set back to 0 whenever a menu
     * opens.
     */
    byte _curs, _jauge, _help, _credit, _language;
    boolean _enterScore;

}
