package game;

/**
 * A numbered pastille falling down the play area. GameScreen starts it (New_Pastille), explodes it
 * on a hit and calls Update once a game tick; a pastille that passes the hit zone is a miss.
 */
class Pastille {

    // Play area left edge and the width of a keypad column in it
    final static int AREA_X = 100, COLUMN_W = 25;
    // Frames of pastilles_explode.png and pastilles_fade.png
    final static byte NB_XPLODE1 = 6, NB_XPLODE2 = 7;

    GameScreen _game;
    byte _state, _value, _speed;
    int _posX, _posY;
    int _cptXplode;

    Pastille(GameScreen game) {
        _game = game;
        // A pastille stays DEAD until New_Pastille sets it to INIT.
        _state = GameScreen.DEAD;
    }

    void Update() {
        switch (_state) {
            case GameScreen.INIT:
                // Keypad column of the digit: 1, 4, 7 left; 2, 5, 8 middle; 3, 6, 9 right
                _posX = AREA_X + 1 + ((_value - 1) % 3) * COLUMN_W;
                _posY = 0;
                _state = GameScreen.MOVE;
                break;

            case GameScreen.MOVE:
                _posY += _speed;
                // A pastille exactly at ZONE_BOTTOM is still falling; only one past it is a miss.
                if (_posY > GameScreen.ZONE_BOTTOM) {
                    _game._nbMissed++;
                    _game._stumble = true;
                    _game._cptStumble = 0;
                    // A miss shows the 7-frame fade, not the explosion.
                    _state = GameScreen.XPLODE2;
                    _cptXplode = 0;
                }
                break;

            case GameScreen.XPLODE1:
                _cptXplode++;
                // The counter starts at 0, so the pastille is DEAD after NB_XPLODE1 updates.
                if (_cptXplode >= NB_XPLODE1) {
                    _state = GameScreen.DEAD;
                }
                break;

            case GameScreen.XPLODE2:
                _cptXplode++;
                if (_cptXplode >= NB_XPLODE2) {
                    _state = GameScreen.DEAD;
                }
                break;

            default:
                break;
        }
    }
}
